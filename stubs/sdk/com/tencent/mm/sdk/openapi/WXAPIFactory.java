// Plain stand-in for the legacy WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory: WeChat installed on
// this machine, sending nothing anywhere. Its API registers app ids, takes each request it is sent (the last
// one stays in lastRequest for tests) and answers a PayReq as WeChat does, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the payment's answer. That answer is unpaid (errCode -2, the user
// cancelled); only a test's own call to setPayResultForTest may set another.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.HashSet;
import java.util.Set;

public class WXAPIFactory {

    private static final String ERR_CODE = "_wxapi_baseresp_errcode";
    private static final Set<String> registered = new HashSet<String>();
    private static int payResult = -2;

    /** The last request WeChat took. */
    public static BaseReq lastRequest;

    /** For tests only: the errCode that the next payments answer with. */
    public static void setPayResultForTest(int errCode) {
        payResult = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registered.add(id);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered.contains(appId)) {
                    return false;
                }
                lastRequest = req;
                if (req instanceof PayReq) {
                    Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                    if (!(context instanceof Activity)) {
                        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(answer.putExtra(ERR_CODE, payResult));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -2);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

/*
 * Receives the WeChat Pay result: onCreate hands the launching intent to the WeChat API, which
 * calls back onResp. On success it opens AddMeetingRoomActivity with booking details read from the
 * "userInfo" cache, so those must be stored before payment starts. In both outcomes the activity
 * then finishes.
 */
package com.seltara.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.seltara.R;
import com.seltara.activity.AddMeetingRoomActivity;
import com.seltara.util.Constant;
import com.seltara.util.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：成功后进入预订成功界面（订单信息取自确认订单时的缓存），否则提示支付未完成
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);
        // handleIntent dispatches the intent to onReq or onResp on this object.
        WXAPIFactory.createWXAPI(this, Constant.wx_APPID).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 is success; any other code takes the incomplete branch.
        if (resp.errCode == 0) {
            Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, AddMeetingRoomActivity.class);
            // Missing cache keys arrive as "" rather than null.
            intent.putExtra("startTime", Util.getParamFromCache(this, "startTime"));
            intent.putExtra("endTime", Util.getParamFromCache(this, "endTime"));
            intent.putExtra("roomName", Util.getParamFromCache(this, "roomName"));
            // Read from the "openDoorTime" cache key but passed under the extra name
            // "opendoorTime", which the target must use.
            intent.putExtra("opendoorTime", Util.getParamFromCache(this, "openDoorTime"));
            intent.putExtra("succeed", false);
            startActivity(intent);
        } else {
            Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        }
        // Finishes after either branch, so this screen does not stay on the back stack.
        finish();
    }
}

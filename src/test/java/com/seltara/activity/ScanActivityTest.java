/*
 * Scans invitation passes from the home tabs' scan icon. The test reads a seeded invitation from
 * the server, rebuilds the link its inviter shares, and shows that link to the camera as a QR
 * code. ScanResultActivity then shows four outcomes: a valid pass, a failed check when the code in
 * the link is changed, an invalid pass for a foreign link, and an invalid, cancelled pass once the
 * invitation is cancelled.
 */
package com.seltara.activity;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.stubdevice.CameraStandIn;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Built in the test before scan is called; scan taps its title icon.
     */
    private MainFragmentActivity home;

    /** Taps the home scan icon, shows the QR code of link to the camera, returns the result screen. */
    private ScanResultActivity scan(String link) throws Exception {
        click(home, R.id.title_rightTv);
        ScanActivity activity = TestSupport.waitForScreen(home, ScanActivity.class);
        SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.scan_window);
        // Each surfaceCreated registered on the fake holder is called by hand, as a ready surface
        // would call it, before the camera is given the code.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        CameraStandIn.showCode(activity.camera, link);
        return TestSupport.waitForScreen(activity, ScanResultActivity.class);
    }

    private static String post(String url, String body) {
        return HttpRequestUtil.sendPost(url, body, RuntimeEnvironment.getApplication());
    }

    @Test
    public void aPassFromHomeIsValidThenCancelledUnknownOrNoPassAtAll() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
        home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The first record found for the keyword 李四 on page 0. Its url and id are used below.
        JSONObject lisi = new JSONObject(JsonUtil.getServerResult(post(Constant.invitationRecordUrl,
                "{\"keyword\":\"李四\",\"page\":\"0\",\"size\":\"10\"}")).getResponseData())
                .getJSONArray("list").getJSONObject(0);
        // Keeps the query from the ? up to the last &, dropping that & and everything after it.
        // For a url ending ?id=5&code=ab&t=1, the link gets ?id=5&code=ab.
        String url = lisi.getString("url");
        // the link as the inviter shares it (InviteResultActivity)
        String link = Constant.shareAddressUrl + url.substring(url.indexOf("?"), url.lastIndexOf("&"));

        ScanResultActivity valid = scan(link);
        // The expected date is tomorrow's, formatted yyyy-MM-dd.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("扫描成功", text(valid, R.id.scanresult_tv));
        assertEquals("张三于" + day + "邀请访客", text(valid, R.id.scanresult_strTv1));
        assertEquals("李四入园，请放行!", text(valid, R.id.scanresult_strTv2));

        // Only the code parameter is replaced, so the same pass fails its check.
        assertEquals("验证失败", text(scan(link.replaceAll("code=\\w+", "code=000000")), R.id.scanresult_tv));
        assertEquals("通行证无效", text(scan("http://127.0.0.1/elsewhere?id=1"), R.id.scanresult_tv));
        // Cancels the invitation by its id. The very link that was valid is then refused with the
        // cancellation text.
        post(Constant.cancelInvitationUrl, "{\"id\":\"" + lisi.getLong("id") + "\"}");
        ScanResultActivity cancelled = scan(link);
        assertEquals("通行证无效", text(cancelled, R.id.scanresult_tv));
        assertEquals("该通行证已被取消，请联系邀请人", text(cancelled, R.id.scanresult_strTv1));
    }
}

package com.seltara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltara.R;
import com.seltara.dao.InvitationDao;
import com.seltara.stubdevice.CameraStandIn;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Opens ScanActivity, shows the QR code of link to its camera, returns the screen it starts. */
    private InvitationDao scan(String link) throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.scan_window);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        CameraStandIn.showCode(activity.camera, link);
        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("ScanResultActivity was not started", next);
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        return (InvitationDao) next.getSerializableExtra("invitation");
    }

    @Test
    public void aCodeThatIsNoPassShowsTheInvalidResult() throws Exception {
        assertEquals(2, scan("http://127.0.0.1/elsewhere?id=1").getState());
    }

    @Test
    public void aPassIsCheckedWithTheServer() throws Exception {
        StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        String login = HttpRequestUtil.sendPost(Constant.loginUrl,
                "{\"username\":\"13800000000\",\"password\":\"abc123\",\"code\":\"\"}", ctx);
        String sessionId = JsonUtil.getStringValue(JsonUtil.getServerResult(login).getResponseData(), "sessionId");
        ctx.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("sessionId", sessionId).commit();
        String records = HttpRequestUtil.sendPost(Constant.invitationRecordUrl,
                "{\"keyword\":\"李四\",\"page\":\"0\",\"size\":\"10\"}", ctx);
        String url = new JSONObject(JsonUtil.getServerResult(records).getResponseData())
                .getJSONArray("list").getJSONObject(0).getString("url");
        // the link as the inviter shares it (InviteResultActivity)
        InvitationDao dao = scan(Constant.shareAddressUrl + url.substring(url.indexOf("?"), url.lastIndexOf("&")));
        assertEquals(1, dao.getState());
        assertEquals("李四", dao.getVisitorName());
    }
}

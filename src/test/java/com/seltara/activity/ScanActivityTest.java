package com.seltara.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.dao.InvitationDao;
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

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** Opens ScanActivity, shows the QR code of link to its camera, returns the result it opens. */
    private InvitationDao scan(String link) throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.scan_window);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        CameraStandIn.showCode(activity.camera, link);
        ScanResultActivity result = TestSupport.waitForScreen(activity, ScanResultActivity.class);
        return (InvitationDao) result.getIntent().getSerializableExtra("invitation");
    }

    @Test
    public void aCodeThatIsNoPassShowsTheInvalidResult() throws Exception {
        assertEquals(2, scan("http://127.0.0.1/elsewhere?id=1").getState());
    }

    @Test
    public void aPassIsCheckedWithTheServer() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
        String records = HttpRequestUtil.sendPost(Constant.invitationRecordUrl,
                "{\"keyword\":\"李四\",\"page\":\"0\",\"size\":\"10\"}", RuntimeEnvironment.getApplication());
        String url = new JSONObject(JsonUtil.getServerResult(records).getResponseData())
                .getJSONArray("list").getJSONObject(0).getString("url");
        // the link as the inviter shares it (InviteResultActivity)
        InvitationDao dao = scan(Constant.shareAddressUrl + url.substring(url.indexOf("?"), url.lastIndexOf("&")));
        assertEquals(1, dao.getState());
        assertEquals("李四", dao.getVisitorName());
    }
}

package com.seltara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltara.R;
import com.seltara.dao.InvitationDao;
import com.seltara.stubdevice.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void aCodeThatIsNoPassShowsTheInvalidResult() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.scan_window);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);

        CameraStandIn.showCode(activity.camera, "http://127.0.0.1/elsewhere?id=1");

        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("ScanResultActivity was not started", next);
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((InvitationDao) next.getSerializableExtra("invitation")).getState());
    }
}

/*
 * Scans visitor-pass QR codes: the camera preview is drawn on a SurfaceView and frames are decoded
 * on worker threads, one at a time. The first decoded text is checked: a share link has its id and
 * code posted to the server with an MD5 token. The resulting InvitationDao, or one holding only a
 * failure state, is passed to ScanResultActivity, and this screen then finishes.
 */
package com.seltara.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltara.R;
import com.seltara.dao.InvitationDao;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫描访客通行证二维码
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    /**
     * Taken from the camera's preview size in surfaceCreated; the decoder reads each frame as
     * exactly this width and height.
     */
    int previewWidth, previewHeight;
    /**
     * Set when a frame is handed to a worker and cleared only when that frame had no code, so
     * after a successful read no further frames are decoded.
     */
    volatile boolean isDecoding = false;//一次只解析一帧，解析成功后不再解析
    QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        findViewById(R.id.scan_backImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //扫描线在扫描框内上下移动
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0.98f);
        // The line moves from the top of its parent to 98% of the parent's height over 2 seconds,
        // repeating without end.
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.scanner_line).startAnimation(animation);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.scan_window);
        // The camera opens only once the surface exists, in surfaceCreated, and is released in
        // surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when the camera lists it; otherwise the camera keeps
            // its default focus mode.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The size is read after setParameters, so it matches the settings now in force.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
            Util.MyToast(this, "无法打开相机，请检查相机权限");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches onPreviewFrame
            // after release. The field is set to null, so a second call, from surfaceDestroyed and
            // then onDestroy, does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    //相机的每一帧(NV21)在子线程中解析
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while a decode is running are dropped, not queued.
        if (isDecoding)
            return;
        isDecoding = true;
        new Thread() {
            @Override
            public void run() {
                String text = null;
                try {
                    // The whole frame is used as the crop. In NV21 the first width × height bytes
                    // are the luminance plane, which is what this source reads.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                            previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
                    text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                } catch (Exception e) {
                    //这一帧没有二维码
                } finally {
                    // The same reader serves successive worker threads, so its state is reset
                    // after every attempt, whether it succeeded or not.
                    reader.reset();
                }
                // With no code, the flag is cleared so a later frame is tried. With a code, the
                // flag stays set and the server check runs on this worker thread.
                if (text == null)
                    isDecoding = false;
                else
                    checkInvitation(text);
            }
        }.start();
    }

    //向服务器验证通行证，子线程中调用
    private void checkInvitation(String text) {
        InvitationDao invitation = null;
        // Text that does not start with the share address followed by "?" is rejected without a
        // request, as state 2.
        if (!text.startsWith(Constant.shareAddressUrl + "?")) {
            invitation = failed(2);//不是通行证，无效
        } else {
            Uri uri = Uri.parse(text);
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", uri.getQueryParameter("id"));
            map.put("code", uri.getQueryParameter("code"));
            String param = new Gson().toJson(map);
            // The token is the MD5 of the JSON body with "android" appended, sent as a query
            // parameter while that same JSON is the POST body: for a body B, the token is MD5(B +
            // "android").
            String url = Constant.checkInvitationUrl + "?token=" + MD5Utils.MD5Encode(param + "android", "UTF-8");
            String result = HttpRequestUtil.sendPost(url, param, this);
            ServerResultDao dao = JsonUtil.getServerResult(result);
            // Only notify code "0001" can yield an invitation; any other code, or a reply with no
            // invitation, ends as state 0.
            if ("0001".equals(dao.getNotifyCode()))
                invitation = new Gson().fromJson(JsonUtil.getStringValue(dao.getResponseData(), "invitation"), InvitationDao.class);
            if (invitation == null)
                invitation = failed(0);//验证失败
        }
        final Intent intent = new Intent(this, ScanResultActivity.class);
        intent.putExtra("invitation", invitation);
        // Starting the result screen and finishing must happen on the UI thread, since this method
        // runs on a worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        });
    }

    private InvitationDao failed(int state) {
        // The object is built through Gson from one-field JSON, so only its state is set.
        return new Gson().fromJson("{\"state\":" + state + "}", InvitationDao.class);
    }

    @Override
    protected void onDestroy() {
        // Closing here as well covers a screen destroyed without surfaceDestroyed; closeCamera
        // does nothing if the camera is already released.
        closeCamera();
        super.onDestroy();
    }

    @Override
    protected void getData(String result, int dataId) {

    }
}

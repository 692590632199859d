// Stand-in for the phone's camera (android.hardware.Camera): no camera exists under Robolectric, so
// this turns a link into a QR code and delivers it as one NV21 preview frame through Robolectric's
// ShadowCamera to the preview callback the app set on the camera.
package com.seltara.stubdevice;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Shadows;

public class CameraStandIn {

    /** Shows the QR code of link to the camera: one preview frame of the camera's preview size. */
    public static void showCode(Camera camera, String link) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h);
        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, side, side);
        // NV21: w*h luminance bytes, then w*h/2 interleaved V/U bytes (128 = no colour).
        byte[] frame = new byte[w * h * 3 / 2];
        int left = (w - side) / 2, top = (h - side) / 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && matrix.get(x - left, y - top);
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
    }
}

/*
 * Uploads an image file as a multipart POST to the configured upload URL. The file is decoded,
 * scaled to the requested size and JPEG-compressed in memory, then sent after width and height
 * text fields, with the stored session id in a header. The server's reply body is returned as a
 * string, and every failure path yields null.
 */
package com.seltara.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传图片（multipart/form-data，阻塞，须在子线程调用）
 */
public class UpLoadUtil {

    private static final String BOUNDARY = "----SeltaraUpload7d4a6d158c9";

    /** 返回服务器的原始回复，失败时为 null */
    public static String multiPart(String imagePath, Context context, int width, int height) {
        HttpURLConnection conn = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            // An undecodable path or a non-positive size returns null before any connection is
            // opened.
            if (bitmap == null || width <= 0 || height <= 0) {
                return null;
            }
            // Scales to exactly width × height, so the aspect ratio is not kept.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);

            conn = (HttpURLConnection) new URL(Constant.upLoadUrl).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The session id comes from the same "userInfo" preferences that Util's cache methods
            // use.
            conn.setRequestProperty("sessionId", context.getSharedPreferences("userInfo",
                    Context.MODE_PRIVATE).getString("sessionId", " "));
            conn.setRequestProperty("source", "android");

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            writeField(out, "width", String.valueOf(width));
            writeField(out, "height", String.valueOf(height));
            // The file part follows the two text fields; each part starts with "--" plus the
            // boundary, and the body ends with the boundary followed by "--".
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"image.jpeg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            jpeg.writeTo(out);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.flush();
            out.close();

            // Any status other than 200 is treated as failure, and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads the whole response into memory in 4 KB chunks before decoding it as UTF-8.
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path once the connection exists, including early returns and
            // exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one text part: the boundary line, a Content-Disposition with the field name, a blank
     * line, then the value and CRLF.
     */
    private static void writeField(DataOutputStream out, String name, String value) throws Exception {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }
}

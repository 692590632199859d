package com.cynerix.edoor.extras;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client of the door-key service. The config (from getkeytUrl) or query (from
 * addMeetingRoomOrderUrl) is a JSON text whose "keyService" names the service; each call POSTs
 * that text unchanged to keyService + "/" + the call's name and returns (HTTP status, body).
 * Success is status 200 with "result":1200 in the body. Failures never throw: a network error
 * gives (-1, "{\"result\":-1}").
 */
public class GCKJExtrasFor898 {

    private static final Pattern SERVICE = Pattern.compile("\"keyService\"\\s*:\\s*\"([^\"]*)\"");

    public static Pair<Integer, String> makeToken(String config) {
        return post(config, "makeToken");
    }

    public static Pair<Integer, String> listKeys(String config) {
        return post(config, "listKeys");
    }

    public static Pair<Integer, String> dropKey(String config) {
        return post(config, "dropKey");
    }

    public static Pair<Integer, String> makeKey(String query) {
        return post(query, "makeKey");
    }

    private static Pair<Integer, String> post(String arg, String op) {
        HttpURLConnection conn = null;
        try {
            Matcher m = SERVICE.matcher(arg == null ? "" : arg);
            if (!m.find()) {
                return new Pair<Integer, String>(-1, "{\"result\":-1}");
            }
            // org.json writes "/" as "\/" in the texts the app passes on.
            String service = m.group(1).replace("\\/", "/");
            conn = (HttpURLConnection) new URL(service + "/" + op).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(arg.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            return new Pair<Integer, String>(code, buf.toString("UTF-8"));
        } catch (Exception e) {
            return new Pair<Integer, String>(-1, "{\"result\":-1}");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

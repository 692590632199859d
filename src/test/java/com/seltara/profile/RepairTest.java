/*
 * One Robolectric test of the repair flow through two WebView screens. RepairActivity loads the
 * apply form, and once the page finishes the app loads a javascript: URL that passes the session
 * id to the page. The test answers the page's file chooser, then sends the form's multipart
 * request itself through post(), using the fields the page's script sends. It then checks the list
 * screen, the records and the detail page served by the stub server. Last, it checks the title
 * bar's back button from a detail page, from the list, and on a fresh list screen.
 */
package com.seltara.profile;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.RepairActivity;
import com.seltara.activity.RepairListActivity;
import com.seltara.util.Constant;
import com.seltara.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RepairTest {

    /**
     * Multipart boundary: each part starts with "--" + B, and the body ends with "--" + B + "--".
     */
    private static final String B = "----repair";

    /**
     * Reads the whole response body as UTF-8.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the form's script posts (FormData, multipart) to its action "submit". */
    private static String post(String sessionId, String content, byte[] picture) throws Exception {
        // Sends the same kind of request the page's script makes to its "submit" action.
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.BASE + "/web/repair/submit").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + B);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each text field becomes one part: boundary line, Content-Disposition header, blank line,
        // value, CRLF.
        String[][] fields = { { "sessionId", sessionId }, { "source", "android" }, { "type", "水电" },
                { "address", "A座101" }, { "content", content } };
        for (String[] f : fields) {
            body.write(("--" + B + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The file part declares image/jpeg; the raw picture bytes follow the blank line.
        body.write(("--" + B + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpeg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(picture);
        // The leading CRLF ends the file bytes before the closing boundary.
        body.write(("\r\n--" + B + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // Reading the input stream completes the request; the reply is expected to hold the new
        // request's id.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The WebView finishes loading the page it was asked for; the app then hands the page the session. */
    private static String pageLoaded(WebView web) {
        // Pushing the URL to history and calling the app's own onPageFinished acts out a finished
        // load; the app's reply shows up as the new last loaded URL.
        ShadowWebView w = shadowOf(web);
        String url = w.getLastLoadedUrl();
        w.pushEntryToHistory(url);
        w.getWebViewClient().onPageFinished(web, url);
        return w.getLastLoadedUrl();
    }

    @Test
    public void aRequestPostedFromTheFormShowsInItsListAndDetail() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
        // The session id cached at login is the value the app is expected to inject into the page.
        String sid = Util.getParamFromCache(org.robolectric.RuntimeEnvironment.getApplication(), "sessionId");
        Activity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.main_repair);
        RepairActivity repair = TestSupport.waitForScreen(home, RepairActivity.class);
        WebView form = (WebView) repair.findViewById(R.id.main_repair_webview);
        assertEquals(Constant.repairApplyUrl, shadowOf(form).getLastLoadedUrl());
        assertEquals("javascript:setSessionId('" + sid + "', 'android')", pageLoaded(form));
        String page = get(Constant.repairApplyUrl);
        // The served form has setSessionId, a file input and a POST to 'submit', which is the
        // request post() reproduces.
        assertTrue(page.contains("function setSessionId(") && page.contains("type=\"file\"")
                && page.contains("x.open('POST','submit')"));

        // the page's file field asks for a picture: the app's chooser answers with one
        Uri[] chosen = new Uri[1];
        // Calls the app's chooser handler with a callback that records the first Uri it receives.
        shadowOf(form).getWebChromeClient().onShowFileChooser(form, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value[0];
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(repair).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File file = new File(repair.getCacheDir(), "leak.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The Uri in the chooser's result must reach the page's callback unchanged.
        shadowOf(repair).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Uri.fromFile(file), chosen[0]);

        String reply = post(sid, "卫生间漏水", Files.readAllBytes(new File(chosen[0].getPath()).toPath()));
        // Keeps only the digits of the reply, so a reply such as {"id":12} yields "12"; this works
        // only while the reply carries no other digits.
        String id = reply.replaceAll("\\D", "");
        assertTrue(reply, !id.isEmpty());

        // The title's right button opens the request list.
        click(repair, R.id.title_rightTv);
        RepairListActivity list = TestSupport.waitForScreen(repair, RepairListActivity.class);
        WebView web = (WebView) list.findViewById(R.id.repair_list_webview);
        assertEquals(Constant.repairListUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:setSessionId('" + sid + "', 'android')", pageLoaded(web));
        assertTrue(get(Constant.repairListUrl).contains("repair_detail.html?id="));
        // The records are fetched directly with the session id and must include the new id and
        // text.
        String records = get(Constant.BASE + "/web/repair/records?sessionId=" + sid);
        assertTrue(records, records.contains("\"id\":" + id) && records.contains("卫生间漏水"));
        String detail = Constant.BASE + "/web/repair/repair_detail.html?id=" + id + "&sessionId=" + sid;
        String shown = get(detail);
        assertTrue(shown, shown.contains("卫生间漏水") && shown.contains("A座101") && shown.contains("<img"));

        // back paths: from a detail link back to the list; from a list link out; before any link to the form
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A detail link is handled by the app, which returns true instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, detail));
        // loaded (no onPageFinished here: Robolectric's WebView takes the injected javascript: URL for the page's)
        shadowOf(web).pushEntryToHistory(detail);
        // Once the detail page is in history, the title reads 报修详情.
        assertEquals("报修详情", text(list, R.id.title_titleTv));
        // Back from the detail returns the WebView to the list and restores the 报修记录 title.
        click(list, R.id.title_leftTv);
        assertEquals(Constant.repairListUrl, web.getOriginalUrl());
        assertEquals("报修记录", text(list, R.id.title_titleTv));
        assertTrue(client.shouldOverrideUrlLoading(web, Constant.repairListUrl));
        // Back at the list finishes the activity.
        click(list, R.id.title_leftTv);
        assertTrue(list.isFinishing());
        // A fresh list screen has no history, so back starts RepairActivity instead.
        RepairListActivity fresh = Robolectric.buildActivity(RepairListActivity.class).setup().get();
        click(fresh, R.id.title_leftTv);
        assertEquals(RepairActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the feedback screen, reached from the home screen's Me tab. Before each
 * test, openFeedback starts the stub server, logs in, walks to FeedbackActivity and keeps it in
 * the feedback field that both tests use. One test types overlong text, attaches a camera photo
 * and submits. It then reads back the text and picture that StubServer stored, fetching the
 * picture through the server's picture endpoint. The other test submits with no text and checks
 * the refusal toast and that nothing was stored.
 */
package com.seltara.profile;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.FeedbackActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.stubdevice.MediaScannerStandIn;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    /**
     * Set by openFeedback before each test; both tests act on this instance.
     */
    private FeedbackActivity feedback;

    /** Home tabs → Me tab → 意见反馈. */
    @Before
    public void openFeedback() {
        TestSupport.startServer();
        TestSupport.login();
        Activity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.me_radiobutton);
        // The feedback row is clicked only once the Me tab's content holds it; before that,
        // findViewById would return null.
        TestSupport.waitFor("the Me tab", () -> home.findViewById(R.id.me_feedbackTv) != null);
        click(home, R.id.me_feedbackTv);
        feedback = TestSupport.waitForScreen(home, FeedbackActivity.class);
    }

    @Test
    public void feedbackWithAPhotoIsKept() throws Exception {
        StringBuilder s = new StringBuilder("空调太冷");
        // Pads "空调太冷" (4 chars) with 226 '。' to 230 chars, 30 over the 200 that the counter and
        // the stored text are expected to hold.
        while (s.length() < 230) {
            s.append('。');
        }
        ((EditText) feedback.findViewById(R.id.feedback_contentEt)).setText(s);
        TestSupport.waitFor("the count 200", () -> "200".equals(text(feedback, R.id.feedback_contentNoTv)));

        // Registers MediaScannerStandIn under the "media" authority before the photo is taken, so
        // content requests to that authority have a provider to answer them here.
        Robolectric.setupContentProvider(MediaScannerStandIn.class, "media");
        click(feedback, R.id.feedback_chooseImg);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pictrue_takePhotoTv).performClick();
        // The camera intent is captured instead of run; its EXTRA_OUTPUT Uri names the file the
        // app expects the photo in, which the test then writes itself.
        ShadowActivity.IntentForResult camera = shadowOf(feedback).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 64x48 = 3072 pixels; the first 64*24 = 1536 fill the top 24 rows green and the remaining
        // rows stay blue.
        int[] px = new int[64 * 48];
        Arrays.fill(px, Color.BLUE);
        Arrays.fill(px, 0, 64 * 24, Color.GREEN); // the photo taken: green over blue
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(px, 64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with no data Intent, so the app has to read the photo from the
        // EXTRA_OUTPUT file.
        shadowOf(feedback).receiveResult(camera.intent, Activity.RESULT_OK, null);

        click(feedback, R.id.title_rightTv);
        TestSupport.waitForToast("意见反馈成功！");
        TestSupport.waitFor("the feedback screen closes", feedback::isFinishing);
        String[] kept = StubServer.lastFeedback(TestSupport.USER);
        // The stored text is the first 200 chars of the 230 typed, so the extra 30 are cut.
        assertEquals(s.substring(0, 200), kept[0]);
        // kept[1] is used as the picture id on the server's picture endpoint.
        Bitmap picture = BitmapFactory.decodeStream(new URL(Constant.BASE + "/api/picture?id=" + kept[1]).openStream());
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
        // The 0xC0C0C0 mask keeps the top two bits of each channel, so JPEG noise does not fail
        // the check; (32,8) lies in the green top half and (32,40) in the blue bottom half.
        assertEquals(Color.GREEN & 0xC0C0C0, picture.getPixel(32, 8) & 0xC0C0C0);
        assertEquals(Color.BLUE & 0xC0C0C0, picture.getPixel(32, 40) & 0xC0C0C0);
    }

    @Test
    public void anEmptyTextIsRefused() {
        click(feedback, R.id.title_rightTv);
        assertEquals("请输入您对我们的意见和建议", ShadowToast.getTextOfLatestToast());
        // A null result means no feedback was stored for the user.
        assertNull(StubServer.lastFeedback(TestSupport.USER));
    }
}

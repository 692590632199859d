/*
 * Robolectric tests of the profile screen, UserInfoActivity. openProfile opens it from the Me tab
 * and also pauses and stops the home activity, so a test can later restart it and see the Me tab
 * reload. One test edits fields and the place, confirms the save prompt on back and checks the new
 * values on the Me tab and on a reopened profile. Another registers a user with no email and
 * checks that back closes without a prompt. The last picks and crops a gallery picture, saves, and
 * reads the new picture back from the server.
 */
package com.seltara.profile;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.UserInfoActivity;
import com.seltara.stubserver.StubServer;
import com.seltara.dao.UserDao;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.view.WheelView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Kept across openProfile calls so the editing test can restart and resume the same home
     * activity after the profile closes.
     */
    private ActivityController<MainFragmentActivity> home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
    }

    /** Home tabs → Me tab → its profile row opens UserInfoActivity. */
    private UserInfoActivity openProfile(String nickname) {
        // Each call builds a fresh home activity; a second call replaces the controller kept in
        // home.
        home = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        Activity a = home.get();
        click(a, R.id.me_radiobutton);
        // Waiting for the given nickname makes sure the user's data has loaded before the profile
        // row is clicked.
        TestSupport.waitFor("the Me tab", () -> nickname.equals(text(a, R.id.me_nameTv)));
        click(a, R.id.me_userInfoLayout);
        UserInfoActivity info = TestSupport.waitForScreen(a, UserInfoActivity.class);
        // Pausing and stopping home puts it in the background behind the profile, as a real launch
        // would; home.restart() later depends on this stopped state.
        home.pause().stop();
        return info;
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void editedProfileIsSavedAndShownOnTheMeTab() {
        UserInfoActivity info = openProfile("小张");
        type(info, R.id.myinfo_nameEt, "李4");
        // The name field keeps nothing of "李4", while "李 Lee" with a space and Latin letters is
        // kept, as the reopened profile shows.
        assertEquals("", text(info, R.id.myinfo_nameEt));
        type(info, R.id.myinfo_nameEt, "李 Lee");
        // "小李" typed into this field later shows as the Me tab's name, and openProfile("小李") waits
        // for it.
        type(info, R.id.myinfo_addressEt, "小李");
        click(info, R.id.myinfo_femailImg);
        type(info, R.id.myinfo_companyEt, "新公司");
        type(info, R.id.myinfo_positionEt, "经理");
        type(info, R.id.myinfo_introduceEt, "爱读书");
        click(info, R.id.myinfo_locationLayout);
        // Wheel items 4 and 0 select the place; the screen then shows 杭州, and the reopened profile
        // shows 浙江 as the city.
        View popup = popup();
        ((WheelView) popup.findViewById(R.id.invitetime_dateWv)).setCurrentItem(4);
        ((WheelView) popup.findViewById(R.id.invitetime_timeWv)).setCurrentItem(0);
        popup.findViewById(R.id.invitetime_sureTv).performClick();
        TestSupport.waitFor("the place", () -> "杭州".equals(text(info, R.id.myinfo_zoonTv)));

        // With unsaved edits, back opens a save prompt instead of closing.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您已修改了个人资料，是否保存?",
                ((TextView) ask.findViewById(R.id.dialog_titleTv)).getText().toString());
        ask.findViewById(R.id.dialog_confirmTv).performClick();
        TestSupport.waitForToast("信息修改成功");
        TestSupport.waitFor("the profile closes", info::isFinishing);

        // Restarting and resuming home makes the Me tab show the saved values.
        home.restart().resume();
        Activity a = home.get();
        TestSupport.waitFor("the Me tab's new values", () -> "小李".equals(text(a, R.id.me_nameTv)));
        assertEquals("新公司", text(a, R.id.me_companyTv));
        assertEquals("经理", text(a, R.id.me_positionTv));
        UserInfoActivity again = openProfile("小李");
        assertEquals("李 Lee", text(again, R.id.myinfo_nameEt));
        assertEquals("浙江", text(again, R.id.myinfo_cityTv));
        assertEquals("爱读书", text(again, R.id.myinfo_introduceEt));
    }

    @Test
    public void aProfileWithoutAnEmailClosesWhenNothingChanged() {
        String mobile = "13600001111"; // newly registered: no email
        // Registers the number and then completes it with the code StubServer recorded for it, so
        // the login below succeeds.
        HttpRequestUtil.sendPost(Constant.registerUrl, "{\"username\":\"" + mobile + "\"}", RuntimeEnvironment.getApplication());
        HttpRequestUtil.sendPost(Constant.phoneAuthCodeUrl, "{\"username\":\"" + mobile + "\",\"password\":\"abc123\","
                + "\"name\":\"王明\",\"code\":\"" + StubServer.lastCode(mobile) + "\"}", RuntimeEnvironment.getApplication());
        TestSupport.login(mobile, "abc123");
        // The Me tab is expected to show 用户 followed by the mobile's last four digits, 1111, not
        // the posted name 王明.
        UserInfoActivity info = openProfile("用户1111");
        // With no email, the email field holds this prompt text instead of an address.
        assertEquals("请登录www.userportal.example修改", text(info, R.id.myinfo_emailEt));
        // Nothing was edited, so back finishes the screen straight away, with no save dialog.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(info.isFinishing());
    }

    @Test
    public void aCroppedGalleryPictureBecomesTheUsersPicture() throws Exception {
        UserInfoActivity info = openProfile("小张");
        click(info, R.id.muinfo_avatarLayout);
        popup().findViewById(R.id.pictrue_galleryTv).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery choice is a blank 640x480 JPEG in the cache dir; the picture that gets saved
        // comes from the crop result instead.
        File file = new File(info.getCacheDir(), "picked.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // After the pick, the app starts a crop on the picked file's Uri.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(file), crop.intent.getData());
        // 150x150 pixels; the first 150*75 = 11250 fill the top 75 rows red and the rest stay
        // blue.
        int[] px = new int[150 * 150];
        Arrays.fill(px, Color.BLUE);
        Arrays.fill(px, 0, 150 * 75, Color.RED); // the picked picture: red over blue
        Bitmap cropped = Bitmap.createBitmap(px, 150, 150, Bitmap.Config.ARGB_8888);
        // The crop result carries its bitmap in the "data" extra.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        click(info, R.id.title_rightTv);
        TestSupport.waitForToast("信息修改成功");
        TestSupport.waitFor("the profile closes", info::isFinishing);
        // Reads the user back from userInfoUrl with no body and parses the "user" member of the
        // response data as UserDao.
        String user = JsonUtil.getStringValue(JsonUtil.getServerResult(HttpRequestUtil.sendPost(Constant.userInfoUrl,
                null, info)).getResponseData(), "user");
        String url = new Gson().fromJson(user, UserDao.class).getHeadImgPath();
        // The head image URL must use the picture endpoint and must not end with id=1.
        assertTrue(url, url.startsWith(Constant.BASE + "/api/picture?id=") && !url.endsWith("id=1"));
        // With s=150 appended, the served image is expected to decode at 150x150.
        Bitmap served = BitmapFactory.decodeStream(new URL(url + "&s=150").openStream());
        assertEquals(150, served.getWidth());
        assertEquals(150, served.getHeight());
        // (75,30) lies in the red top half and (75,120) in the blue bottom half; the same 0xC0C0C0
        // mask absorbs JPEG noise.
        assertEquals(Color.RED & 0xC0C0C0, served.getPixel(75, 30) & 0xC0C0C0);
        assertEquals(Color.BLUE & 0xC0C0C0, served.getPixel(75, 120) & 0xC0C0C0);
    }
}

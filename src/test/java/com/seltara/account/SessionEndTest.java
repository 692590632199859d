/*
 * Covers the ways a logged-in session ends: the logout dialog, the clear-cache action, a session
 * replaced on the server by another login of the same account, and Back on the home tabs. A
 * replaced session is made with Session.login, which gets a new session from the server while the
 * app keeps its old sessionId. The screen's next call therefore meets the replaced session and
 * must return to LoginActivity with the other-device toast.
 */
package com.seltara.account;

import static com.seltara.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.SetPwdActivity;
import com.seltara.activity.SettingActivity;
import com.seltara.util.Util;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Log out, clear the cache, the forced return to login, and leaving the app from the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        TestSupport.startServer();
        // Every test starts logged in, with sessionId, userName and pwd cached.
        TestSupport.login();
    }

    /** The same account logs in on another device: the cached session is replaced on the server. */
    private void loginElsewhere() {
        // Session.login caches nothing, so the app still holds the sessionId it had before.
        assertEquals("0001", Session.login(context, TestSupport.USER, TestSupport.PWD));
    }

    @Test
    public void logOutEndsTheSession() {
        // Kept because logout empties the cached sessionId.
        String session = Util.getParamFromCache(context, "sessionId");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.setting_logoutBtn);
        // Logout first asks in a dialog, and its confirm view carries the logout out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmTv).performClick();
        TestSupport.waitForScreen(setting, LoginActivity.class);
        // Polled rather than read once, so the cache may be emptied after the screen change.
        TestSupport.waitFor("the cached session to go", () -> Util.getParamFromCache(context, "sessionId").isEmpty());
        assertTrue(setting.isFinishing());
        // Puts the old session back so that userInfo sends it again; the asserted code is the
        // server's answer to that ended session.
        Util.setParamToCache(context, "sessionId", session);
        assertEquals("0003", Session.userInfo(context).getNotifyCode());
    }

    @Test
    public void clearTheCacheDeletesItsFiles() throws IOException {
        // Seeds the files the action removes: volley/picture under the cache directory, and
        // avata.jpg and feedback.jpg in external storage.
        File cached = new File(context.getCacheDir(), "volley/picture");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        File avatar = new File(Environment.getExternalStorageDirectory(), "avata.jpg");
        File feedback = new File(Environment.getExternalStorageDirectory(), "feedback.jpg");
        avatar.getParentFile().mkdirs();
        avatar.createNewFile();
        feedback.createNewFile();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.setting_clearcacheTv);
        // The toast is read without waiting, so the deletion happens during the click.
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        // The volley directory goes too, not only the file inside it.
        assertFalse(cached.exists() || cached.getParentFile().exists());
        assertFalse(avatar.exists() || feedback.exists());
    }

    @Test
    public void aReplacedSessionSendsAnActivityBackToLogin() {
        // Built while the session is still valid, so only the submit below meets the replaced
        // session.
        SetPwdActivity set = Robolectric.buildActivity(SetPwdActivity.class).setup().get();
        loginElsewhere();
        ((EditText) set.findViewById(R.id.setpwd_oldpwdEt)).setText(TestSupport.PWD);
        ((EditText) set.findViewById(R.id.setpwd_newpwdEt)).setText("newpass1");
        ((EditText) set.findViewById(R.id.setpwd_affirmpwdEt)).setText("newpass1");
        click(set, R.id.title_rightTv);
        TestSupport.waitForToast("您的账号已在其他设备上登录");
        TestSupport.waitForScreen(set, LoginActivity.class);
        assertTrue(set.isFinishing());
    }

    @Test
    public void aReplacedSessionSendsAFragmentBackToLogin() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The home tabs cache user as they open. Waiting for it keeps that first fetch on the
        // still-valid session.
        TestSupport.waitFor("the home tabs' user", () -> !Util.getParamFromCache(context, "user").isEmpty());
        loginElsewhere();
        // the Me tab asks for the user when none is cached
        Util.setParamToCache(context, "user", "");
        // With no cached user, tapping Me makes the tab ask the server, using the replaced
        // session.
        click(home, R.id.me_radiobutton);
        TestSupport.waitForToast("您的账号已在其他设备上登录");
        TestSupport.waitForScreen(home, LoginActivity.class);
        TestSupport.waitFor("the home tabs to close", home::isFinishing);
    }

    @Test
    public void aReplacedSessionSendsTheReloadedHomeTabBackToLogin() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Switching to services first, while the session is still valid, means the later tap on
        // the first tab creates that tab anew.
        click(home, R.id.server_radiobutton);
        TestSupport.waitFor("services", () -> ((ViewGroup) home.findViewById(R.id.server_listview)).getChildCount() > 0);
        loginElsewhere();
        click(home, R.id.first_radiobutton); // a new home tab loads its banners, activities and keys
        TestSupport.waitForToast("您的账号已在其他设备上登录");
        TestSupport.waitForScreen(home, LoginActivity.class);
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // No looper time passes between the two presses, so the second falls within the two
        // seconds. The first press only warns with a toast.
        back(home);
        assertEquals("再按一次,退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        back(home);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Sends Back straight to onKeyDown, as a key press would.
     */
    private static void back(MainFragmentActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}

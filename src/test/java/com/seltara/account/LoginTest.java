/*
 * Drives LoginActivity against a fresh StubServer in each test. Typing into its two fields and
 * tapping login leads to one of three outcomes: the home tabs open with the account cached, the
 * server's error toast appears, or the screen refuses the input before any call. What was cached
 * is then checked against the server through Session.userInfo, which sends whatever sessionId the
 * cache holds. The password eye and the two clear icons are checked through input types and
 * visibility, and Back through the finished screen and the killed process.
 */
package com.seltara.account;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Logging in on the login screen, its own checks, its icons, and Back there. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    @Before
    public void open() {
        // Started before the screen is built, so the seeded USER and PWD exist when a test logs
        // in.
        TestSupport.startServer();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets both fields, then taps login. Refusals on the screen show their toast during the click
     * itself, so callers read it without waiting.
     */
    private void type(String phone, String pwd) {
        ((EditText) login.findViewById(R.id.login_phoneEt)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwdEt)).setText(pwd);
        click(login, R.id.login_loginBt);
    }

    @Test
    public void loginCachesTheSessionAndOpensTheHomeTabs() {
        type(TestSupport.USER, TestSupport.PWD);
        TestSupport.waitForScreen(login, MainFragmentActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(TestSupport.USER, Util.getParamFromCache(context, "userName"));
        assertEquals(TestSupport.PWD, Util.getParamFromCache(context, "pwd"));
        // userInfo posts with the sessionId this login cached, so this checks that the cached
        // session is one the server knows.
        assertEquals("0001", Session.userInfo(context).getNotifyCode());
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        type(TestSupport.USER, "wrong12");
        TestSupport.waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        // The failed login caches no session, and an unset key reads back as an empty string.
        assertEquals("", Util.getParamFromCache(context, "sessionId"));
    }

    @Test
    public void theScreenRefusesMissingOrMalformedInput() {
        // Each refusal is read straight after its click, with no waiting. The last assert shows
        // that none of the three started another screen.
        type("", TestSupport.PWD);
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        type("12345", TestSupport.PWD);
        assertEquals("您的手机号不正确", ShadowToast.getTextOfLatestToast());
        type(TestSupport.USER, "");
        assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eyeShowsAndHidesThePasswordAndTheCrossesClear() {
        EditText pwd = (EditText) login.findViewById(R.id.login_pwdEt);
        pwd.setText("secret1");
        ((EditText) login.findViewById(R.id.login_phoneEt)).setText(TestSupport.USER);
        // Hidden means the text class plus the password variation, while shown is the
        // visible-password variation alone. A second tap restores the first value.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, pwd.getInputType());
        click(login, R.id.login_seePwdImg);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        click(login, R.id.login_seePwdImg);
        assertEquals(hidden, pwd.getInputType());

        // Clearing the password also hides the eye, and clearing the number hides its own clear
        // icon.
        click(login, R.id.login_deletePwdImg);
        assertEquals("", text(login, R.id.login_pwdEt));
        assertEquals(View.GONE, login.findViewById(R.id.login_seePwdImg).getVisibility());
        click(login, R.id.login_deletePhoneImg);
        assertEquals("", text(login, R.id.login_phoneEt));
        assertEquals(View.GONE, login.findViewById(R.id.login_deletePhoneImg).getVisibility());
    }

    @Test
    public void backOnTheLoginScreenExitsTheApp() {
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

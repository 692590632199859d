/*
 * Walks the three password flows as a user reaches them: register from the login screen, reset
 * from its forgotten-password link, and change from Me, Settings and Account safety on the home
 * tabs. Each flow is first fed a wrong code or old password and shown the server's refusal, then
 * fed the right one. StubServer.lastCode supplies the code the server issued. Session.login then
 * checks which password the server accepts, without touching the app's cache.
 */
package com.seltara.account;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.AccountSafeActivity;
import com.seltara.activity.ClauseActivity;
import com.seltara.activity.ForgetPwdActivity;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.RegisterActivity;
import com.seltara.activity.SetPwdActivity;
import com.seltara.activity.SettingActivity;
import com.seltara.dao.ServerResultDao;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;
import com.seltara.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, reset a forgotten password and change the password, each from the screen leading to it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * The number the register test signs up. It differs from USER.
     */
    private static final String NEW = "13900000001";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        // No login here: only the change tests need a session, and they call TestSupport.login
        // themselves.
        TestSupport.startServer();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The register and reset screens share one layout: number, code, password. */
    private static void fill(Activity a, String code, String pwd) {
        // The number field is typed beforehand and left as is. This sets the code and password and
        // submits.
        type(a, R.id.register_authCodeEt, code);
        type(a, R.id.register_pwdEt, pwd);
        click(a, R.id.register_registerBt);
    }

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void registerANewNumberWithItsCode() {
        LoginActivity login = loginScreen();
        click(login, R.id.login_registerBt);
        RegisterActivity reg = TestSupport.waitForScreen(login, RegisterActivity.class);
        type(reg, R.id.register_phoneEt, NEW);
        click(reg, R.id.register_authBt);
        TestSupport.waitForToast("发送成功");
        assertTrue(text(reg, R.id.register_authBt).endsWith("秒后可重新发送"));
        // The code the server issued to NEW on the auth tap, read back from StubServer.
        String code = StubServer.lastCode(NEW);

        // Picks a code that cannot match: 000000, unless the real code is 000000, in which case
        // 111111. A real code of 482913, for example, gets 000000.
        fill(reg, code.equals("000000") ? "111111" : "000000", "newpass1");
        TestSupport.waitForToast("获取验证码失败");
        assertFalse(reg.isFinishing());

        // The right code registers NEW and moves to MainActivity. The user data containing the
        // number shows that the cached session now belongs to that account.
        fill(reg, code, "newpass1");
        TestSupport.waitForScreen(reg, MainActivity.class);
        assertTrue(reg.isFinishing());
        ServerResultDao me = Session.userInfo(context);
        assertEquals("0001", me.getNotifyCode());
        assertTrue(me.getResponseData().contains(NEW));
    }

    @Test
    public void theTermsLinkOpensTheServersTermsPage() throws IOException {
        // Built directly, because the terms link needs neither a session nor the login screen.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(reg, R.id.register_clauseLayout);
        ClauseActivity clause = TestSupport.waitForScreen(reg, ClauseActivity.class);
        WebView web = (WebView) clause.findViewById(R.id.action_detail_webview);
        assertEquals(Constant.clauseUrl, shadowOf(web).getLastLoadedUrl());
        // The WebView is only checked for its URL, so the page is also fetched here to check that
        // the server serves the terms text at that URL.
        try (InputStream in = new URL(Constant.clauseUrl).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("注册协议"));
        }
    }

    @Test
    public void resetAForgottenPasswordWithItsCode() {
        LoginActivity login = loginScreen();
        click(login, R.id.login_forgetPwdTv);
        ForgetPwdActivity forget = TestSupport.waitForScreen(login, ForgetPwdActivity.class);
        type(forget, R.id.register_phoneEt, TestSupport.USER);
        click(forget, R.id.register_authBt);
        // The reset screen counts down as digits followed by s, for example 59s, unlike the
        // register screen's wording. The button stays unclickable meanwhile.
        TestSupport.waitFor("the countdown", () -> text(forget, R.id.register_authBt).matches("\\d+s"));
        assertFalse(forget.findViewById(R.id.register_authBt).isClickable());
        String code = StubServer.lastCode(TestSupport.USER);
        assertNotNull(code);

        // Same mismatch trick as in register; this screen words the server's refusal differently.
        fill(forget, code.equals("000000") ? "111111" : "000000", "newpass1");
        TestSupport.waitForToast("验证码错误或已过期");

        fill(forget, code, "newpass1");
        TestSupport.waitForToast("重置密码成功");
        TestSupport.waitForScreen(forget, LoginActivity.class);
        // The reset rewrites the cached password. The server then answers PWD with 0004 and
        // newpass1 with 0001, and since Session.login caches nothing, these checks leave the cache
        // as it is.
        assertEquals("newpass1", Util.getParamFromCache(context, "pwd"));
        assertEquals("0004", Session.login(context, TestSupport.USER, TestSupport.PWD));
        assertEquals("0001", Session.login(context, TestSupport.USER, "newpass1"));
    }

    /** Me tab, Settings, Account safety, then the password screen. */
    private SetPwdActivity setPwdScreen() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.me_radiobutton);
        // The Me tab's views exist only once its fragment is shown, hence the poll for
        // me_settingTv. Each waitForScreen takes the intent that the previous screen started.
        TestSupport.waitFor("the Me tab", () -> home.findViewById(R.id.me_settingTv) != null);
        click(home, R.id.me_settingTv);
        SettingActivity setting = TestSupport.waitForScreen(home, SettingActivity.class);
        click(setting, R.id.setting_accountsafeTv);
        AccountSafeActivity safe = TestSupport.waitForScreen(setting, AccountSafeActivity.class);
        click(safe, R.id.accountsafe_setpwdTv);
        return TestSupport.waitForScreen(safe, SetPwdActivity.class);
    }

    /**
     * Fills old, new and confirm, then taps the title's right text, which submits the form.
     */
    private static void change(SetPwdActivity a, String old, String pwd, String confirm) {
        type(a, R.id.setpwd_oldpwdEt, old);
        type(a, R.id.setpwd_newpwdEt, pwd);
        type(a, R.id.setpwd_affirmpwdEt, confirm);
        click(a, R.id.title_rightTv);
    }

    @Test
    public void changeThePasswordFromSettings() {
        // The change is made with the cached session, so the test logs in first.
        TestSupport.login();
        SetPwdActivity set = setPwdScreen();
        // A wrong old password passes the screen's own checks and is refused by the server, hence
        // the wait for the toast.
        change(set, "wrong12", "newpass1", "newpass1");
        TestSupport.waitForToast("原密码错误");

        change(set, TestSupport.PWD, "newpass1", "newpass1");
        TestSupport.waitForToast("密码修改成功");
        TestSupport.waitFor("the screen to close", set::isFinishing);
        assertEquals("newpass1", Util.getParamFromCache(context, "pwd"));
        assertEquals("0001", Session.login(context, TestSupport.USER, "newpass1"));
    }

    @Test
    public void thePasswordScreenRefusesBadInputBeforeAnyCall() {
        TestSupport.login();
        SetPwdActivity set = Robolectric.buildActivity(SetPwdActivity.class).setup().get();
        // each refusal is shown at once, on the click itself: no reply is awaited
        change(set, TestSupport.PWD, "short", "short");
        // "short" has 5 letters, under the minimum of 6.
        assertEquals("新密码字数小于6位", ShadowToast.getTextOfLatestToast());
        // This new password has 21 characters, one over the limit of 20.
        change(set, TestSupport.PWD, "newpass1234567890abcd", "newpass1234567890abcd");
        assertEquals("新密码字数超过20位", ShadowToast.getTextOfLatestToast());
        change(set, TestSupport.PWD, "newpass1", "newpass2");
        assertEquals("确认密码和新密码不一致", ShadowToast.getTextOfLatestToast());
        // With valid new values, a 3-character old password is also refused on the screen.
        change(set, "abc", "newpass1", "newpass1");
        assertEquals("密码最小为6位", ShadowToast.getTextOfLatestToast());
        // Since no refusal reached the server, the original password still logs in.
        assertEquals("0001", Session.login(context, TestSupport.USER, TestSupport.PWD));
    }
}

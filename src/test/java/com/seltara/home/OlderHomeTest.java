/*
 * Covers the older home screen, MainActivity, which a new user reaches by registering. The first
 * test registers with an SMS code read from the stub server and lands on MainActivity, then checks
 * the update prompt, the banners, the hot activities, the four tiles and the Me screen that the
 * title's left button opens. The second test reuses HomeTest's reseed and paging helpers on
 * MainActivity. The opens helper clicks each view in a table and waits for the screen it starts.
 */
package com.seltara.home;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.home.HomeTest.loadedUrl;
import static com.seltara.home.HomeTest.row;
import static com.seltara.home.HomeTest.rows;
import static com.seltara.home.HomeTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.ActionDetailActivity;
import com.seltara.activity.FeedbackActivity;
import com.seltara.activity.InviteActivity;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainActivity;
import com.seltara.activity.MeActivity;
import com.seltara.activity.MeetingActivity;
import com.seltara.activity.MyKeyActivity;
import com.seltara.activity.OrderActivity;
import com.seltara.activity.ParkListActivity;
import com.seltara.activity.RegisterActivity;
import com.seltara.activity.RentCarActivity;
import com.seltara.activity.SettingActivity;
import com.seltara.activity.ShareActivity;
import com.seltara.activity.UpDateActivity;
import com.seltara.activity.UserInfoActivity;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older home screen that registering leads to, and its Me screen. */
@RunWith(RobolectricTestRunner.class)
public class OlderHomeTest {

    @Test
    public void registeringLeadsToTheOlderHomeWhereBannersActivitiesUpdateTilesAndMeWork() {
        TestSupport.startServer();
        // A newer release is set before registering, so the update screen opens as soon as
        // MainActivity comes up.
        StubServer.setLatestVersion("1.1", "修复已知问题");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_registerBt);
        RegisterActivity register = waitForScreen(login, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.register_phoneEt)).setText("13911112222");
        click(register, R.id.register_authBt);
        // The stub server records the code it would text to this number; the test waits for it and
        // types it in, instead of receiving an SMS.
        waitFor("the SMS code", () -> StubServer.lastCode("13911112222") != null);
        ((EditText) register.findViewById(R.id.register_authCodeEt)).setText(StubServer.lastCode("13911112222"));
        ((EditText) register.findViewById(R.id.register_pwdEt)).setText("abc123");
        click(register, R.id.register_registerBt);
        // A successful registration must lead straight to MainActivity, not to the fragment-based
        // home.
        MainActivity main = waitForScreen(register, MainActivity.class);

        // waitForScreen is called from main because the update prompt is started by MainActivity.
        assertEquals("最新版本：1.1", text(waitForScreen(main, UpDateActivity.class), R.id.update_versionTv));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_banner);
        waitFor("banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        pager.getChildAt(0).performClick();
        assertEquals(Constant.actionDetailUrl + "1",
                loadedUrl(waitForScreen(main, ActionDetailActivity.class), R.id.action_detail_webview));
        waitFor("hot activities", () -> rows(main, R.id.main_listview) == 10);
        // The older rows are checked only for title and status, with position 2 showing the
        // finished event.
        assertEquals("创业沙龙|进行中", row(main, R.id.main_listview, 0, R.id.main_li_titleTv, R.id.action_status));
        assertEquals("新春联欢会|已结束", row(main, R.id.main_listview, 2, R.id.main_li_titleTv, R.id.action_status));
        tap(main, R.id.main_listview, 2);
        assertEquals(Constant.actionDetailUrl + "3",
                loadedUrl(waitForScreen(main, ActionDetailActivity.class), R.id.action_detail_webview));
        Object[][] tiles = {{R.id.main_meetingLayout, MeetingActivity.class}, {R.id.main_inviteLayout, InviteActivity.class},
                {R.id.main_park, ParkListActivity.class}, {R.id.main_rentCarLayout, RentCarActivity.class}};
        opens(main, tiles);

        click(main, R.id.title_leftTv);
        MeActivity me = waitForScreen(main, MeActivity.class);
        // The new user's display name is expected to end with the last four digits of the
        // registered phone number.
        waitFor("the user", () -> "用户2222".equals(text(me, R.id.me_nameTv)));
        Object[][] rows = {{R.id.me_userInfoLayout, UserInfoActivity.class}, {R.id.me_myOrderTv, OrderActivity.class},
                {R.id.me_mykeyTv, MyKeyActivity.class}, {R.id.me_feedbackTv, FeedbackActivity.class},
                {R.id.me_settingTv, SettingActivity.class}, {R.id.me_aboutTv, ShareActivity.class}};
        opens(me, rows);
    }

    @Test
    public void loadingMoreHotActivitiesPastTheLastPageKeepsTheList() throws Exception {
        HomeTest.seedMore(17); // 20 hot activities
        // With 17 extra activities there are exactly 20, two full pages, so the pull onto the
        // third page must keep all 20 rows.
        HomeTest.loadPastTheLastPage(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.main_refresh_view,
                R.id.main_listview, R.id.main_hotNoDataLayout);
    }

    /** Clicks each view and waits for the screen it opens. */
    private static void opens(Activity from, Object[][] clicks) {
        // Every click is sent to the same starting activity, and each wait must see the screen
        // that click started.
        for (Object[] c : clicks) {
            click(from, (Integer) c[0]);
            waitForScreen(from, ((Class<?>) c[1]).asSubclass(Activity.class));
        }
    }
}

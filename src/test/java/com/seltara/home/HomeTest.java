/*
 * Drives the logged-in home screen under Robolectric against the local stub server. Each test
 * starts the server, logs in, builds MainFragmentActivity and waits for the first page of hot
 * activities, then clicks, pulls and taps through the tabs and the screens they open. The static
 * helpers read list rows through each adapter's own getView, tap rows, read a WebView's last
 * loaded URL and fetch pages over HTTP, so the tests can check both what is shown and what the
 * server serves. OlderHomeTest reuses these helpers, including seedMore and loadPastTheLastPage.
 * Expected rows and counts follow the stub server's seed, and expected dates are built relative to
 * today by day.
 */
package com.seltara.home;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.pull;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltara.activity.ActionDetailActivity;
import com.seltara.activity.FeedbackActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.MyKeyActivity;
import com.seltara.activity.OrderActivity;
import com.seltara.activity.ParkListActivity;
import com.seltara.activity.ParkListDetailActivity;
import com.seltara.activity.RentCarActivity;
import com.seltara.activity.ServerDetailActivity;
import com.seltara.activity.SettingActivity;
import com.seltara.activity.ShareActivity;
import com.seltara.activity.UpDateActivity;
import com.seltara.activity.UserInfoActivity;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;
import com.seltara.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The home tabs after a login: banners, hot activities, update, services, parks, Me, about, car rental. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Set only by startHome, so it stays null in tests that never call it, such as the
     * network-failure test.
     */
    private MainFragmentActivity home;
    /**
     * Kept so the Me tab test can drive this same activity through pause, stop, restart and
     * resume.
     */
    private ActivityController<MainFragmentActivity> controller;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The server and the login come before any activity is built, because the home screen
        // sends its first requests while it is being set up.
        TestSupport.login();
        // The static user survives between tests in the same run, so it is cleared here; the tests
        // that wait for it then see the profile fetched in their own run.
        MainFragmentActivity.user = null;
    }

    private void startHome() {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first requests are sent.
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        home = controller.get();
        // Every test that calls this starts with the first page of hot activities already in the
        // list.
        waitFor("hot activities", () -> rows(home, R.id.main_listview) > 0);
    }

    static int rows(Activity a, int list) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        // Returns 0 instead of throwing while the list isn't in the layout or has no adapter yet,
        // so waitFor conditions can poll it before data arrives.
        return v == null || v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    /** The texts of one row as the list's own adapter draws it. */
    static String row(Activity a, int list, int position, int... ids) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        // A fresh view built by the adapter, so rows below the visible part can be read and the
        // result doesn't depend on view recycling.
        View item = v.getAdapter().getView(position, null, v);
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            TextView t = (TextView) item.findViewById(id);
            // A label whose container is hidden reads "-"; for example, service row 0 has two
            // labels and shows "财税|注册|-" for its three label slots.
            sb.append(sb.length() == 0 ? "" : "|").append(((View) t.getParent()).getVisibility() == View.VISIBLE
                    ? t.getText() : "-");
        }
        return sb.toString();
    }

    static void tap(Activity a, int list, int position) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        // Position is also passed as the row id, and the freshly built view stands in for the
        // clicked child.
        v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
    }

    static String loadedUrl(Activity a, int webview) {
        // The shadow records the last URL passed to the WebView, so the test sees the address
        // without any page being rendered.
        return shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String day(int days) {
        // The long constant is one day in milliseconds, so day(10) is the local date ten days
        // ahead, as in "yyyy/MM/dd"; the multiply is done in long, so it cannot overflow int.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(new Date().getTime() + days * 86400000L));
    }

    private Fragment shown() {
        // Tab clicks commit fragment transactions asynchronously, so without this flush
        // findFragmentById could still return the previous tab's fragment.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_switch);
    }

    @Test
    public void tabsSwitchAndTheUserIsKept() {
        startHome();
        assertEquals("FirstHomeFragment", shown().getClass().getSimpleName());
        click(home, R.id.server_radiobutton);
        assertEquals("ServerHomeFragment", shown().getClass().getSimpleName());
        click(home, R.id.me_radiobutton);
        assertEquals("MeHomeFragment", shown().getClass().getSimpleName());
        click(home, R.id.first_radiobutton);
        assertEquals("FirstHomeFragment", shown().getClass().getSimpleName());
        // The profile request finishes after the tabs have loaded, so the static user is polled
        // for rather than read at once.
        waitFor("the user", () -> MainFragmentActivity.user != null);
        assertEquals("张三", MainFragmentActivity.user.getName());
        // The cache holds the raw profile JSON, so the nickname is checked as a JSON fragment.
        assertTrue(Util.getParamFromCache(home, "user").contains("\"nickname\":\"小张\""));
    }

    @Test
    public void bannersShowTheServersPicturesAndOpenTheirPage() throws Exception {
        startHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager_banner);
        waitFor("banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        ImageView first = (ImageView) pager.getChildAt(0);
        // The pager's first child holds a placeholder until the picture downloads and becomes a
        // BitmapDrawable.
        waitFor("the banner picture", () -> first.getDrawable() instanceof BitmapDrawable);
        int pixel = ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5);
        // Masking with 0xF0F0F0 drops the alpha byte and the low four bits of each channel, so
        // small decoding or scaling shifts still match: #2176D6 becomes 0x2070D0.
        assertEquals(Color.parseColor("#2176D6") & 0xF0F0F0, pixel & 0xF0F0F0); // picture 2's colour
        first.performClick();
        ActionDetailActivity detail = waitForScreen(home, ActionDetailActivity.class);
        assertEquals("园区开放日", TestSupport.text(detail, R.id.title_titleTv));
        String url = loadedUrl(detail, R.id.action_detail_webview);
        assertEquals(Constant.actionDetailUrl + "1", url);
        // The page is fetched from the server as well, to check its content and not only its
        // address.
        assertTrue(get(url).contains("A座一层大厅"));
    }

    @Test
    public void hotActivitiesShowTheirStateAndPageAndOpen() throws Exception {
        startHome();
        int[] ids = {R.id.main_li_titleTv, R.id.main_li_timeTv, R.id.main_li_positionTv, R.id.action_status};
        assertEquals(10, rows(home, R.id.main_listview));
        assertEquals("创业沙龙|" + day(10) + "|北京 北京|进行中", row(home, R.id.main_listview, 0, ids));
        // Position 2 is an event twenty days in the past, so its status reads as finished, while
        // position 0, ten days ahead, reads as in progress.
        assertEquals("新春联欢会|" + day(-20) + "|北京 北京|已结束", row(home, R.id.main_listview, 2, ids));
        View refresh = home.findViewById(R.id.main_refresh_view);
        // Pulling up loads the next page (10 rows become 12), a second pull up finds nothing more
        // and shows the toast, and pulling down reloads only the first 10.
        pull(refresh, true);
        waitFor("the second page", () -> rows(home, R.id.main_listview) == 12);
        pull(refresh, true);
        waitForToast("暂无更多数据");
        pull(refresh, false);
        waitFor("the first page again", () -> rows(home, R.id.main_listview) == 10);
        tap(home, R.id.main_listview, 2);
        ActionDetailActivity detail = waitForScreen(home, ActionDetailActivity.class);
        assertEquals("新春联欢会", TestSupport.text(detail, R.id.title_titleTv));
        // The row at position 2 carries id 3 in its detail URL.
        assertEquals(Constant.actionDetailUrl + "3", loadedUrl(detail, R.id.action_detail_webview));
    }

    @Test
    public void anUpdateOpensOnlyForANewerReleaseAndGoesToTheInstaller() throws Exception {
        startHome();
        // waitFor is used here as a timed pause of 1.5 seconds, giving the first version check
        // time to answer before the started screens are drained.
        long end = System.nanoTime() + 1500000000L;
        waitFor("the version check", () -> System.nanoTime() > end);
        // Every activity started so far is drained, and none of them may be the update screen,
        // because the server's latest release is not newer.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertNotEquals(UpDateActivity.class.getName(), i.getComponent().getClassName());
        }
        StubServer.setLatestVersion("1.1", "修复已知问题\n优化开门速度");
        // A new home instance is built so that its version check sees release 1.1.
        startHome();
        UpDateActivity update = waitForScreen(home, UpDateActivity.class);
        assertEquals("最新版本：1.1", TestSupport.text(update, R.id.update_versionTv));
        // The two lines of release notes, split on the newline, become two list rows.
        assertEquals(2, rows(update, R.id.update_listview));
        click(update, R.id.update_button);
        // A one-element array lets the lambda store the intent it found, since captured locals
        // must be effectively final.
        Intent[] install = new Intent[1];
        waitFor("the installer", () -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The downloaded file is read as a zip archive, and its first entry must mention version
        // 1.1.
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(install[0].getData().getPath()))) {
            apk.getNextEntry();
            assertTrue(new String(apk.readAllBytes(), StandardCharsets.UTF_8).contains("version 1.1"));
        }
    }

    @Test
    public void servicesListWithTheirLabelsPageAndOpen() {
        startHome();
        click(home, R.id.server_radiobutton);
        waitFor("services", () -> rows(home, R.id.server_listview) == 10);
        int[] ids = {R.id.server_name, R.id.server_provider, R.id.server_city, R.id.server_label1, R.id.server_label2,
                R.id.server_label3};
        assertEquals("工商注册|园区财税服务中心|北京|财税|注册|-", row(home, R.id.server_listview, 0, ids));
        assertEquals("人才招聘|园区人力资源部|北京|招聘|培训|社保", row(home, R.id.server_listview, 2, ids));
        // Unlike row, this reads the laid-out first child, so the wait checks that the image
        // loader fills the view that is actually shown.
        ImageView logo = (ImageView) ((ViewGroup) home.findViewById(R.id.server_listview)).getChildAt(0)
                .findViewById(R.id.server_img);
        waitFor("the logo", () -> logo.getDrawable() != null);
        View refresh = home.findViewById(R.id.server_refersh_view);
        pull(refresh, true);
        waitFor("the second page", () -> rows(home, R.id.server_listview) == 12);
        pull(refresh, true);
        waitForToast("暂无更多数据");
        pull(refresh, false);
        waitFor("the first page again", () -> rows(home, R.id.server_listview) == 10);
        tap(home, R.id.server_listview, 1);
        ServerDetailActivity detail = waitForScreen(home, ServerDetailActivity.class);
        assertEquals("法律咨询", TestSupport.text(detail, R.id.title_titleTv));
        assertEquals(Constant.serverDetailUrl + "2", loadedUrl(detail, R.id.server_detail_webview));
    }

    @Test
    public void parksListPageAndOpen() throws Exception {
        startHome();
        click(home, R.id.main_park);
        ParkListActivity parks = waitForScreen(home, ParkListActivity.class);
        waitFor("parks", () -> rows(parks, R.id.park_listview) == 10);
        assertEquals("示例科技园|北京市海淀区示例路1号", row(parks, R.id.park_listview, 0, R.id.park_name, R.id.park_address));
        View refresh = parks.findViewById(R.id.parklist_refersh_view);
        pull(refresh, true);
        // Parks have one fewer than activities and services, so the second page adds only 1 row,
        // giving 11.
        waitFor("the second page", () -> rows(parks, R.id.park_listview) == 11);
        pull(refresh, true);
        waitForToast("暂无更多数据");
        pull(refresh, false);
        waitFor("the first page again", () -> rows(parks, R.id.park_listview) == 10);
        tap(parks, R.id.park_listview, 1);
        ParkListDetailActivity detail = waitForScreen(parks, ParkListDetailActivity.class);
        assertEquals("示例创新港", TestSupport.text(detail, R.id.title_titleTv));
        String url = loadedUrl(detail, R.id.main_repair_webview);
        assertEquals(Constant.parkDetailUrl + "2", url);
        assertTrue(get(url).contains("北京市朝阳区示例街88号"));
    }

    /** A fresh server whose seed adds this many numbered activities, services and parks, logged in. */
    static void seedMore(int more) throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // Rewrites the seed's "more" count in a temporary copy; by the counts these tests expect,
        // the default of 9 gives 12 activities and 11 parks, so 17 gives 20 activities and 18
        // gives 20 parks. If the seed lacks that exact text, the copy is unchanged.
        Files.writeString(seed, Files.readString(Paths.get("stubs/server/seed.json")).replace("\"more\": 9", "\"more\": " + more));
        // The property is set only while the server starts and is cleared right after, so later
        // startServer calls go back to the default seed.
        System.setProperty("stubserver.seed", seed.toString());
        TestSupport.startServer();
        System.clearProperty("stubserver.seed");
        TestSupport.login();
    }

    /** Loads two full pages, then pulls up onto the empty third: the 20 rows stay, no "no data" view. */
    static void loadPastTheLastPage(Activity a, int refresh, int list, int noData) {
        View r = a.findViewById(refresh);
        waitFor("the first page", () -> rows(a, list) == 10);
        pull(r, true);
        waitFor("the second page", () -> rows(a, list) == 20);
        pull(r, true);
        // The load-more progress view going hidden marks the answer for the empty third page; the
        // list must still hold the first two pages and the no-data view must stay hidden.
        waitFor("the empty page", () -> !r.findViewById(R.id.pull_to_load_progress).isShown());
        assertEquals(View.GONE, a.findViewById(noData).getVisibility());
        assertEquals(20, rows(a, list));
    }

    @Test
    public void loadingMorePastTheLastPageKeepsTheList() throws Exception {
        seedMore(17); // 20 hot activities
        startHome();
        loadPastTheLastPage(home, R.id.main_refresh_view, R.id.main_listview, R.id.main_hotNoDataLayout);
        // The home screen stays open while the server is reseeded; the park list opened next
        // queries the reseeded server.
        seedMore(18); // 20 parks
        click(home, R.id.main_park);
        loadPastTheLastPage(waitForScreen(home, ParkListActivity.class), R.id.parklist_refersh_view, R.id.park_listview,
                R.id.park_noresultLayout);
    }

    @Test
    public void aNetworkFailureOnTheFirstTabIsTold() {
        // With the server stopped, the first tab's request fails and the network-error toast must
        // appear.
        StubServer.stop();
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        waitForToast("您的网络异常，请检查您的网络！");
    }

    @Test
    public void meTabShowsTheUserAndItsRowsOpenTheirScreens() {
        startHome();
        click(home, R.id.me_radiobutton);
        waitFor("the user", () -> "小张".equals(TestSupport.text(home, R.id.me_nameTv)));
        assertEquals("工程师", TestSupport.text(home, R.id.me_positionTv));
        assertEquals("示例科技有限公司", TestSupport.text(home, R.id.me_companyTv));
        // The gender icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.male, shadowOf(home.findViewById(R.id.me_genderIv).getBackground()).getCreatedFromResId());
        ImageView avatar = (ImageView) home.findViewById(R.id.me_avatarIv);
        // picture 1's colour, not the default's that shows while it loads
        waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable && (((BitmapDrawable) avatar
                .getDrawable()).getBitmap().getPixel(5, 5) & 0xF0F0F0) == (Color.parseColor("#8AB4F8") & 0xF0F0F0));
        // Three returns to the tab must add fewer than four to the thread count that
        // TestSupport.volleyThreads reports, so repeated resumes don't keep adding threads.
        long threads = TestSupport.volleyThreads();
        for (int i = 0; i < 3; i++) {
            controller.pause().stop().restart().resume(); // back on the tab: it shows the cached user again
            // Idling the main looper runs what each resume posted before the next cycle begins.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TestSupport.volleyThreads() < threads + 4);
        Object[][] rows = {{R.id.me_userInfoLayout, UserInfoActivity.class}, {R.id.me_myOrderTv, OrderActivity.class},
                {R.id.me_mykeyTv, MyKeyActivity.class}, {R.id.me_settingTv, SettingActivity.class},
                {R.id.me_feedbackTv, FeedbackActivity.class}, {R.id.me_aboutTv, ShareActivity.class}};
        for (Object[] r : rows) {
            click(home, (Integer) r[0]);
            // Each row is clicked from the home activity itself, so the order of the table doesn't
            // matter.
            waitForScreen(home, ((Class<?>) r[1]).asSubclass(Activity.class));
        }
    }

    @Test
    public void aboutShowsTheCodeAndShares() throws Exception {
        startHome();
        click(home, R.id.me_radiobutton);
        waitFor("the Me tab", () -> home.findViewById(R.id.me_aboutTv) != null);
        click(home, R.id.me_aboutTv);
        ShareActivity about = waitForScreen(home, ShareActivity.class);
        Bitmap code = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.aboutShare_codeIv)).getDrawable()).getBitmap();
        int[] px = new int[code.getWidth() * code.getHeight()];
        // Pixels are copied out as ARGB ints, and ZXing's luminance source and binarizer turn them
        // into the bit matrix the QR reader decodes.
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(Constant.appDownloadUrl, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText());
        click(about, R.id.aboutShare_friendLayout);
        // The request handed to the WeChat API is read back from WXAPIFactory.lastRequest; the
        // timeline scene and the download URL are checked.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(Constant.appDownloadUrl, req.message.mediaObject.webpageUrl);
        // The other two share rows go through the system chooser, whose wrapped send intent must
        // carry the download URL in its text.
        for (int id : new int[] {R.id.aboutShare_qqLayout, R.id.aboutShare_wbLayout}) {
            click(about, id);
            Intent chooser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Constant.appDownloadUrl));
        }
    }

    @Test
    public void carRentalOpensTheServersPage() throws Exception {
        startHome();
        click(home, R.id.main_rentCarLayout);
        RentCarActivity rent = waitForScreen(home, RentCarActivity.class);
        String url = loadedUrl(rent, R.id.action_detail_webview);
        assertEquals(Constant.rentCarUrl, url);
        // The car-rental page is fetched to confirm the server serves it, not only that the
        // WebView got the right address.
        assertTrue(get(url).contains("七座商务车"));
    }
}

package com.seltara.home;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.pull;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.ActionDetailActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.util.Constant;
import com.seltara.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home tabs after a login: banners, hot activities, update, services, parks, Me, about, car rental. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private MainFragmentActivity home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
        MainFragmentActivity.user = null;
    }

    private void startHome() {
        home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor("hot activities", () -> rows(home, R.id.main_listview) > 0);
    }

    static int rows(Activity a, int list) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        return v == null || v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    /** The texts of one row as the list's own adapter draws it. */
    static String row(Activity a, int list, int position, int... ids) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        View item = v.getAdapter().getView(position, null, v);
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            TextView t = (TextView) item.findViewById(id);
            sb.append(sb.length() == 0 ? "" : "|").append(((View) t.getParent()).getVisibility() == View.VISIBLE
                    ? t.getText() : "-");
        }
        return sb.toString();
    }

    static void tap(Activity a, int list, int position) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
    }

    static String loadedUrl(Activity a, int webview) {
        return shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String day(int days) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(new Date().getTime() + days * 86400000L));
    }

    private Fragment shown() {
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
        waitFor("the user", () -> MainFragmentActivity.user != null);
        assertEquals("张三", MainFragmentActivity.user.getName());
        assertTrue(Util.getParamFromCache(home, "user").contains("\"nickname\":\"小张\""));
    }

    @Test
    public void bannersShowTheServersPicturesAndOpenTheirPage() throws Exception {
        startHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager_banner);
        waitFor("banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        ImageView first = (ImageView) pager.getChildAt(0);
        waitFor("the banner picture", () -> first.getDrawable() instanceof BitmapDrawable);
        int pixel = ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5);
        assertEquals(Color.parseColor("#2176D6") & 0xF0F0F0, pixel & 0xF0F0F0); // picture 2's colour
        first.performClick();
        ActionDetailActivity detail = waitForScreen(home, ActionDetailActivity.class);
        assertEquals("园区开放日", TestSupport.text(detail, R.id.title_titleTv));
        String url = loadedUrl(detail, R.id.action_detail_webview);
        assertEquals(Constant.actionDetailUrl + "1", url);
        assertTrue(get(url).contains("A座一层大厅"));
    }

    @Test
    public void hotActivitiesShowTheirStateAndPageAndOpen() throws Exception {
        startHome();
        int[] ids = {R.id.main_li_titleTv, R.id.main_li_timeTv, R.id.main_li_positionTv, R.id.action_status};
        assertEquals(10, rows(home, R.id.main_listview));
        assertEquals("创业沙龙|" + day(10) + "|北京 北京|进行中", row(home, R.id.main_listview, 0, ids));
        assertEquals("新春联欢会|" + day(-20) + "|北京 北京|已结束", row(home, R.id.main_listview, 2, ids));
        View refresh = home.findViewById(R.id.main_refresh_view);
        pull(refresh, true);
        waitFor("the second page", () -> rows(home, R.id.main_listview) == 12);
        pull(refresh, true);
        waitForToast("暂无更多数据");
        pull(refresh, false);
        waitFor("the first page again", () -> rows(home, R.id.main_listview) == 10);
        tap(home, R.id.main_listview, 2);
        ActionDetailActivity detail = waitForScreen(home, ActionDetailActivity.class);
        assertEquals("新春联欢会", TestSupport.text(detail, R.id.title_titleTv));
        assertEquals(Constant.actionDetailUrl + "3", loadedUrl(detail, R.id.action_detail_webview));
    }
}

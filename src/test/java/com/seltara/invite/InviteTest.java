/*
 * Tests the visitor-invitation screens against the stub server after a login that has loaded the
 * user's profile. An invitation is filled in and its date chosen on the popup wheels, and the
 * invite, record and result screens are then checked through the pass's SMS, copy and WeChat
 * sharing. They also cover paging, search, cancel and call actions by a record's state, and rows
 * tapped while the list reloads. Helpers drive real touch events (drag, tapRow) and wait on the
 * record list until both its adapter and its laid-out children show the expected rows. Server-side
 * state is read back through HttpRequestUtil.sendPost.
 */
package com.seltara.invite;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.InviteActivity;
import com.seltara.activity.InviteRecordActivity;
import com.seltara.activity.InviteResultActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private MainFragmentActivity home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
        // Cleared so the wait below sees this run's profile, which the invite form appears to need
        // before it can be used.
        MainFragmentActivity.user = null;
        home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor("the user's profile", () -> MainFragmentActivity.user != null);
    }

    /** Drags a view's content upwards by dy pixels, slowly enough not to fling. */
    static void drag(View v, float y0, float dy) {
        // DOWN, four MOVE events spaced 500 ms apart, then UP at 2.5 s; with dy = 100 the finger
        // goes to y0-25, -50, -75 and -100, which keeps the velocity too low to fling.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 50, y0 - dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 50, y0 - dy, 0));
        // Two seconds of looper time let the wheel or list settle and run what the gesture posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void refused(Activity a, String toast) {
        // Submitting an incomplete form must show the given toast and stay on the screen.
        click(a, R.id.invite_startInviteBtn);
        waitForToast(toast);
    }

    @Test
    public void aVisitorIsInvitedForADayChosenOnTheWheels() {
        click(home, R.id.main_inviteLayout);
        InviteActivity invite = waitForScreen(home, InviteActivity.class);
        refused(invite, "请输入邀请人 姓名");
        ((EditText) invite.findViewById(R.id.invite_namedEt)).setText("赵六");
        ((EditText) invite.findViewById(R.id.invite_phoneEt)).setText("1391111222");
        refused(invite, "您的手机号不正确");
        ((EditText) invite.findViewById(R.id.invite_phoneEt)).setText("13911112222");
        refused(invite, "请选择邀约时间");

        click(invite, R.id.invite_timeTv);
        // The time picker opens as a popup window on the application, so its content view is taken
        // from there rather than from the activity.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle();
        View dates = picker.findViewById(R.id.invitetime_dateWv);
        // Dragging by 0.24 of the wheel's height is the distance the test expects to move the
        // selection by one day.
        drag(dates, dates.getHeight() / 2f, dates.getHeight() / 5f * 1.2f); // the next day, not today
        picker.findViewById(R.id.invitetime_sureTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = text(invite, R.id.invite_timeTv); // e.g. "6月16日周日 0:00"
        // In the example text, the part before the month marker gives 6 and the part between it
        // and the first day marker gives 16; the first day marker comes before the weekday's, so
        // indexOf finds the right one.
        int month = Integer.parseInt(chosen.substring(0, chosen.indexOf("月")));
        int day = Integer.parseInt(chosen.substring(chosen.indexOf("月") + 1, chosen.indexOf("日")));

        click(invite, R.id.invite_startInviteBtn);
        InviteResultActivity result = waitForScreen(invite, InviteResultActivity.class);
        assertEquals("赵六", text(result, R.id.invitesucess_nameTv));
        assertEquals("13911112222", text(result, R.id.invitesucess_phoneTv));
        String date = text(result, R.id.invitesucess_dateTv);
        // The result's ISO date must end in "-06-16" in that example and must not be today's date.
        assertTrue(date, date.endsWith(String.format("-%02d-%02d", month, day))
                && !date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }

    @Test
    public void aVisitorIsInvitedOnTheWheelsLastDayNextYear() {
        click(home, R.id.main_inviteLayout);
        InviteActivity invite = waitForScreen(home, InviteActivity.class);
        ((EditText) invite.findViewById(R.id.invite_namedEt)).setText("赵六");
        ((EditText) invite.findViewById(R.id.invite_phoneEt)).setText("13911112222");
        // The last entry of the twelve-month list is set directly, not scrolled to, to test the
        // year carried into the result.
        List<String> days = InviteActivity.get12MonthData();
        String last = days.get(days.size() - 1); // yesterday's date next year, e.g. "2026年6月14日"
        ((TextView) invite.findViewById(R.id.invite_timeTv)).setText(last.substring(5) + "周日 9:00");
        click(invite, R.id.invite_startInviteBtn);
        String date = text(waitForScreen(invite, InviteResultActivity.class), R.id.invitesucess_dateTv);
        // The result date must start with the year taken from that last entry, not the current
        // year.
        assertTrue(date, date.startsWith(last.substring(0, 4)));
    }

    /** Home, the invite screen's right title button, and the records once they show n rows. */
    private InviteRecordActivity records(int n) {
        click(home, R.id.main_inviteLayout);
        InviteActivity invite = waitForScreen(home, InviteActivity.class);
        click(invite, R.id.title_rightTv);
        InviteRecordActivity records = waitForScreen(invite, InviteRecordActivity.class);
        // The returned list is not needed here; the call only waits until n rows are shown.
        rows(records, n);
        return records;
    }

    private static ListView rows(Activity records, int n) {
        return rows(records, n, null);
    }

    /** Waits until the list shows n rows, the first one of the given visitor if named. */
    private static ListView rows(Activity records, int n, String first) {
        ListView list = (ListView) records.findViewById(R.id.inviterecordrefresh_gridView1);
        // Both the adapter count and the laid-out child count must equal n, and the first row must
        // match when given, so a list left from a previous load or search can't pass early.
        waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n
                && list.getChildCount() == n && (first == null || first.equals(name(list, 0))));
        return list;
    }

    private static String name(ListView list, int row) {
        return text2(list.getChildAt(row), R.id.inviterecord_item_nameTv);
    }

    private static String text2(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    private static void search(Activity records, String keyword) {
        EditText et = (EditText) records.findViewById(R.id.inviterecordrefresh__et);
        et.setText(keyword);
        // The search is fired through the IME search action, as the keyboard's search key does.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void confirm() {
        // The confirm button of the most recent dialog is clicked; callers open that dialog right
        // before.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmTv).performClick();
    }

    private View sharePopup(Activity result) {
        click(result, R.id.invitesucess_shareBtn);
        // A fresh popup is opened for each share channel.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void thePassIsSharedBySmsByLinkAndThroughWeChat() throws Exception {
        InviteRecordActivity records = records(2);
        ListView list = rows(records, 2);
        // Row 0 of the two seeded records is the visitor whose pass is valid tomorrow.
        list.performItemClick(list.getChildAt(0), 0, 0); // 李四, tomorrow
        InviteResultActivity result = waitForScreen(records, InviteResultActivity.class);

        sharePopup(result).findViewById(R.id.inviteshare_msLayout).performClick();
        Intent sms = shadowOf(result).getNextStartedActivity();
        assertEquals("smsto:13900000000", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // Tomorrow's date in the pass's month and day format must appear in the SMS body's
        // validity text.
        String day = new SimpleDateFormat("MM月dd日").format(new Date(System.currentTimeMillis() + 86400000L));
        assertTrue(body, body.startsWith("示例智慧园区通行证") && body.contains("有效期为" + day + "整天"));
        // The pass link is the last line of the SMS body, and fetching it must return a valid pass
        // page for that visitor.
        String link = body.substring(body.lastIndexOf("\n") + 1);
        try (InputStream in = new URL(link).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("访客：李四") && page.contains("有效"));
        }

        sharePopup(result).findViewById(R.id.inviteshare_copyLayout).performClick();
        ClipboardManager clip = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy option must put the same link on the clipboard.
        assertEquals(link, clip.getText().toString());

        sharePopup(result).findViewById(R.id.inviteshare_wxLayout).performClick();
        assertEquals(link, ((SendMessageToWX.Req) WXAPIFactory.lastRequest).message.mediaObject.webpageUrl);

        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the result must return to the records still showing their two rows.
        rows(waitForScreen(result, InviteRecordActivity.class), 2);
    }

    @Test
    public void recordsArePagedSearchedCancelledAndActedOnByState() {
        // Nine invitations two days ahead are posted straight to the server; with the 2 seeded
        // records that makes 11, one more than a page of 10.
        String day = new SimpleDateFormat("yyyy-M-d").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        for (int i = 0; i < 9; i++) {
            HttpRequestUtil.sendPost(Constant.invitationUrl, "{\"visitorName\":\"访客" + i
                    + "\",\"visitorMobile\":\"1360000000" + i + "\",\"visitTime\":\"" + day + " 9:30\"}",
                    RuntimeEnvironment.getApplication());
        }
        InviteRecordActivity records = records(10);
        // The list's grandparent is the scrolling container, which is scrolled far down so the
        // pull-up that follows starts at the bottom.
        View scroll = (View) records.findViewById(R.id.inviterecordrefresh_gridView1).getParent().getParent();
        scroll.scrollTo(0, 100000);
        drag(records.findViewById(R.id.inviterecordrefresh_view), 700, 500); // pull up at the bottom
        // Pulling up at the bottom loads the 11th record.
        rows(records, 11);

        search(records, "王五"); // expired: the icon invites again
        // A search for the expired record narrows the list to one row, and its icon opens the
        // invite form filled with that visitor's name and phone.
        rows(records, 1, "王五").getChildAt(0).findViewById(R.id.inviterecord_item_imgLayout).performClick();
        InviteActivity again = waitForScreen(records, InviteActivity.class);
        assertEquals("王五", text(again, R.id.invite_namedEt));
        assertEquals("13700000000", text(again, R.id.invite_phoneEt));

        // Searching by a phone prefix finds the still-valid record, whose icon asks for
        // confirmation and then starts a call to that number.
        search(records, "1390000"); // 李四, still valid: the icon calls
        ListView list = rows(records, 1, "李四");
        list.getChildAt(0).findViewById(R.id.inviterecord_item_imgLayout).performClick();
        confirm();
        Intent call = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000000", call.getDataString());

        // A long press and a confirm cancel that record, and the single-row search result then
        // shows the no-data view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        waitFor("no records", () -> records.findViewById(R.id.inviterecordrefresh_noDataLayout)
                .getVisibility() == View.VISIBLE);
        records.findViewById(R.id.inviterecordrefresh__img).performClick();
        // Clicking the search bar's image brings back a full list of 10, which is 11 minus the
        // cancelled record, and none of them may be the cancelled visitor.
        list = rows(records, 10);
        for (int i = 0; i < 10; i++) {
            assertTrue(!"李四".equals(name(list, i)));
        }
    }

    /** A finger's tap on a shown row, left of its call button. */
    private static void tapRow(ListView list, int row) {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events are sent to the list itself, so the tap goes through its own touch handling
        // rather than performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
    }

    private static int rowOf(ListView list, String visitor) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visitor.equals(name(list, i))) {
                return i;
            }
        }
        // Fails the test when no laid-out row shows that visitor.
        throw new AssertionError("no row " + visitor);
    }

    @Test
    public void theRecordsHoldWhileTheyReload() throws Exception {
        InviteRecordActivity records = records(2);
        ListView list = rows(records, 2);
        // back on the screen, a row is tapped before the records come again
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start are called through Instrumentation to reproduce returning to the
        // screen, which the test's comment says reloads the records.
        i.callActivityOnStop(records);
        i.callActivityOnRestart(records);
        i.callActivityOnStart(records);
        tapRow(list, 0);
        // After the early tap the list must still settle on the same two rows.
        rows(records, 2);

        // 王五 is deleted; a row is tapped after the answer empties the list and before the reload
        int row = rowOf(list, "王五");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        confirm();
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // The main looper runs one task at a time, sleeping 5 ms when it is idle so the network
        // answer can be posted, and stops as soon as the list is empty. This catches the moment
        // between the delete's answer and the reload, which waitFor could run past; the loop gives
        // up after 20 seconds.
        while (list.getAdapter().getCount() > 0 && System.nanoTime() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        tapRow(list, 0);
        // After the tap on the empty list, the reload must show only the remaining visitor.
        rows(records, 1, "李四");

        // a search is sent, and before its answer the shown 李四 is deleted
        search(records, "李");
        // The cancel is sent while the search's answer is still outstanding.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        // The server is queried directly with an empty keyword until the cancelled visitor is gone
        // from its records.
        waitFor("李四 cancelled", () -> !HttpRequestUtil.sendPost(Constant.invitationRecordUrl,
                "{\"keyword\":\"\",\"page\":\"0\",\"size\":\"10\"}", records).contains("李四"));
    }
}

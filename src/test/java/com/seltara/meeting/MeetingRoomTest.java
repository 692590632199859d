/*
 * Robolectric tests that drive the meeting-room booking screens against a stub server: opening
 * today's rooms from home, choosing a day and a zone, picking half-hour slots with synthetic
 * touches, booking paid, free and disabled rooms, and paying by WeChat or Alipay. setUp starts the
 * server and logs in before each test. api and book act on the server beside the screens, as
 * another user would, so that slots can be taken while the list is shown. The row lookups, touch
 * helpers and wheel drags locate and drive the views. tearDown puts back the payment results that
 * a test may have set, so one test's simulated payment outcome does not reach the next.
 */
package com.seltara.meeting;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.AddMeetingRoomActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.MeetingActivity;
import com.seltara.activity.MeetingRoomInviteResultActivity;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.view.ScheduleTaskView;
import com.seltara.view.WheelView;
import com.seltara.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingRoomTest {

    /**
     * Room names as the list rows show them; book takes numeric ids instead, where the tests use 1
     * for PAID, 2 for FREE and 3 for HALL.
     */
    static final String PAID = "A座301会议室", FREE = "A座302洽谈室", HALL = "B座101路演厅", DISABLED = "B座205小会议室";

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
    }

    @After
    public void tearDown() {
        // Null for Alipay and -2 for WeChat are the results under which payWithWeChatOrAlipay
        // first sees 用户取消 and 支付未完成.
        PayTask.setResultForTest(null);
        WXAPIFactory.setPayResultForTest(-2);
    }

    /** A call to the server with the user's session, as another screen or user would make it. */
    static String api(String url, String... keyValues) {
        // Arguments are read as key/value pairs: api(url, "id", "7") posts {"id":"7"}. An odd
        // count throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps
        // its later value.
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return HttpRequestUtil.sendPost(url, new com.google.gson.Gson().toJson(m), RuntimeEnvironment.getApplication());
    }

    /** Books room (id) tomorrow from..to ("HH:mm") through the server; returns the order id. */
    static long book(int room, String from, String to) {
        // Tomorrow is now plus 86,400,000 ms (24 hours), formatted in the default time zone.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 86400000L));
        // Only id 2 goes to the free-room order URL; every other id is booked as a paid room.
        String url = room == 2 ? Constant.addFreeMeetingRoomOrderUrl : Constant.addMeetingRoomOrderUrl;
        // Times become full timestamps, e.g. "10:00" turns into "<tomorrow> 10:00:00".
        String r = api(url, "roomId", room + "", "startTime", day + " " + from + ":00", "endTime", day + " " + to + ":00");
        // The raw response is the failure message, so a refused booking shows why the server
        // refused it.
        assertEquals(r, "0001", JsonUtil.getServerResult(r).getNotifyCode());
        // The id is taken from the stub server's record of the user's latest order, not parsed
        // from the response.
        return StubServer.lastOrderId(TestSupport.USER);
    }

    /** Home → 会议室: the booking screen with today's rooms. */
    static MeetingActivity openRooms() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.main_meetingLayout);
        MeetingActivity m = waitForScreen(home, MeetingActivity.class);
        // The list has children only once the server's rooms have been bound, so callers can look
        // up rows right away.
        waitFor("room list", () -> rows(m).getChildCount() > 0);
        return m;
    }

    static ListView rows(MeetingActivity m) {
        return (ListView) m.findViewById(R.id.meeting1_listview);
    }

    /** Taps a day of the date strip (0 today, 1 tomorrow...) and waits for its list. */
    static void chooseDay(MeetingActivity m, int position) {
        RecyclerView strip = (RecyclerView) m.findViewById(R.id.meeting1_recyclerView);
        // The old adapter is kept so that the wait below needs a new one; without this, the
        // previous day's rows would already satisfy the wait.
        Object before = rows(m).getAdapter();
        // The day's cell must be laid out; otherwise the view-holder lookup returns null and this
        // line throws.
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor("day " + position, () -> rows(m).getAdapter() != before && rows(m).getChildCount() > 0);
    }

    static View row(MeetingActivity m, String room) {
        ListView list = rows(m);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Only laid-out children whose item layout is visible count, so the blank row under a
            // list is skipped. A room scrolled out of view is not found either.
            if (v.findViewById(R.id.meeting_ml_item_linearLayout).getVisibility() == View.VISIBLE
                    && room.equals(((TextView) v.findViewById(R.id.meeting_ml_item_nameTv)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no row " + room);
    }

    static String rowText(MeetingActivity m, String room, int id) {
        return ((TextView) row(m, room).findViewById(id)).getText().toString();
    }

    /**
     * Chooses slots on the room's schedule as a finger does: a tap on the first half hour (0 = 08:00),
     * then the selection's right handle dragged over the further ones. The view is drawn before each
     * touch, as the screen shows it.
     */
    static void chooseSlots(MeetingActivity m, String room, int first, int count) {
        // Columns are 100 px per half hour. For chooseSlots(m, PAID, 6, 2), a tap at x 620 selects
        // 11:00, and the drag from 700 to 800 moves the right handle over 11:30, giving
        // 11:00-12:00.
        ScheduleTaskView s = (ScheduleTaskView) row(m, room).findViewById(R.id.meeting_ml_item_scheduleTaskView);
        // A tap is a down, move and up at the same point, at y 100.
        touch(s, first * 100 + 20, 100, first * 100 + 20);
        if (count > 1) {
            // The drag starts at y 115 on the selection's right edge, (first + 1) * 100, and ends
            // on the right edge of the last slot wanted.
            touch(s, (first + 1) * 100, 115, (first + count) * 100);
        }
    }

    /** Drags the chosen slots (held inside, left of the middle) to start at another half hour. */
    static void moveSlots(MeetingActivity m, String room, int from, int to) {
        ScheduleTaskView s = (ScheduleTaskView) row(m, room).findViewById(R.id.meeting_ml_item_scheduleTaskView);
        // The press lands 40 px into the slot, left of its 50 px middle, and the whole move is the
        // slot distance: moveSlots(…, 4, 6) goes from 440 to 640, 200 px, so 10:00 becomes 11:00.
        touch(s, from * 100 + 40, 100, to * 100 + 40);
    }

    private static void touch(ScheduleTaskView s, float x, float y, float toX) {
        // The 3200 px wide bitmap leaves room for every column at 100 px each.
        s.draw(new Canvas(Bitmap.createBitmap(3200, 400, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // Callers give content coordinates. With scrollX 300, content x 620 is sent as 320, so a
        // scrolled view still gets the intended slot.
        float dx = -s.getScrollX();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + dx, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX + dx, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX + dx, y, 0));
        // The condition is already true, so the wait stands only for the redraw its label names,
        // not for any state.
        waitFor("the list redrawn", () -> true);
    }

    /** Chooses tomorrow's slots of a room and taps 预订. */
    static void bookTomorrow(MeetingActivity m, String room, int first, int count) {
        chooseSlots(m, room, first, count);
        row(m, room).findViewById(R.id.meeting_ml_item_inviteBtn).performClick();
    }

    /** Home → a paid room tomorrow 10:00-11:00 → its confirm screen. */
    static MeetingRoomInviteResultActivity confirmPaid() {
        // Day 1 is needed because book-style slots here are tomorrow's. Slots 4 and 2 cover
        // 10:00-11:00.
        MeetingActivity m = openRooms();
        chooseDay(m, 1);
        bookTomorrow(m, PAID, 4, 2);
        return waitForScreen(m, MeetingRoomInviteResultActivity.class);
    }

    static void drag(WheelView wheel, int items) {
        // a row is twice the 16sp text high; a slow drag, so that it doesn't fling
        float h = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, wheel.getResources().getDisplayMetrics());
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 2000, MotionEvent.ACTION_MOVE, 50, y - items * h * i / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 8000, MotionEvent.ACTION_UP, 50, y - items * h, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it settles on the row
        // The wheel starts at item 0, so after the drag it must stand exactly on items.
        assertEquals(items, wheel.getCurrentItem());
    }

    @Test
    public void findARoomByDayAndZone() {
        // The slot is taken before the list loads, so the hall's first list already shows 10:00 as
        // taken.
        book(3, "10:00", "11:00"); // the hall's 10:00-11:00 tomorrow is taken
        MeetingActivity m = openRooms();
        RecyclerView strip = (RecyclerView) m.findViewById(R.id.meeting1_recyclerView);
        assertEquals(30, strip.getAdapter().getItemCount());
        assertEquals(4, rows(m).getAdapter().getCount());
        assertEquals("25.0元/0.5小时", rowText(m, PAID, R.id.meeting_ml_item_priceTv));
        assertEquals("免费", rowText(m, FREE, R.id.meeting_ml_item_priceTv));
        // The thread count before the day and zone reloads is kept; the check further down allows
        // fewer than four new threads.
        long threads = TestSupport.volleyThreads();
        if (new Date().getHours() >= 9) { // today's 08:00 has passed
            chooseSlots(m, PAID, 0, 1);
            waitForToast("您选择的时间有误,请重新选择");
        }

        chooseDay(m, 1);
        click(m, R.id.meeting1_zoonNameTv);
        waitFor("zone picker", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        drag((WheelView) picker.findViewById(R.id.choosepark_parkWv), 2); // 全部, A座, B座
        drag((WheelView) picker.findViewById(R.id.choosepark_roomWv), 1); // 全部, B座101路演厅
        Object before = rows(m).getAdapter();
        picker.findViewById(R.id.choosepark_sureTv).performClick();
        assertEquals("B座 B座101路演厅", text(m, R.id.meeting1_zoonNameTv));
        waitFor("the hall alone", () -> rows(m).getAdapter() != before && rows(m).getChildCount() > 0);
        assertEquals(2, rows(m).getAdapter().getCount()); // the hall and the blank row under it
        assertTrue(TestSupport.volleyThreads() < threads + 4); // the lists of each day and zone share a queue

        // The earlier toast is cleared, so waitForToast and the count below see only this one.
        ShadowToast.reset();
        chooseSlots(m, HALL, 4, 1); // 10:00, taken
        waitForToast("您选择的时间有误,请重新选择");
        // The count is kept so that the move below is shown to raise no error toast.
        int toasts = ShadowToast.shownToastCount();
        moveSlots(m, HALL, 4, 6); // 11:00, free
        assertEquals("11:00:00-11:30:00", rowText(m, HALL, R.id.meeting_ml_item_timeTv));
        assertEquals("共0.5小时", rowText(m, HALL, R.id.meeting_ml_item_totleTimeTv));
        assertEquals(toasts, ShadowToast.shownToastCount());

        chooseSlots(m, HALL, 28, 1); // 22:00
        ScheduleTaskView s = (ScheduleTaskView) row(m, HALL).findViewById(R.id.meeting_ml_item_scheduleTaskView);
        s.draw(new Canvas(Bitmap.createBitmap(3200, 400, Bitmap.Config.ARGB_8888))); // a frame shows its handle
        touch(s, 2900, 115, 3600); // the right handle dragged past the day's last half hour
        assertEquals("22:00:00-23:00:00", rowText(m, HALL, R.id.meeting_ml_item_timeTv));
        // Moving the handle back to 2900, the right edge of the 22:00 column, shortens the
        // selection to one half hour.
        touch(s, 3000, 115, 2900); // and back
        assertEquals("22:00:00-22:30:00", rowText(m, HALL, R.id.meeting_ml_item_timeTv));
    }

    @Test
    public void bookAPaidRoomAndATakenSlotIsRefused() {
        MeetingActivity m = openRooms();
        chooseDay(m, 1);
        // Slots 10:00-11:00 are taken on the server after the list was loaded, so the screen still
        // offers them; the tap below is refused with the toast 该会议室已被禁用 and the list reloads.
        book(1, "10:00", "11:00"); // someone takes it while the list is shown
        bookTomorrow(m, PAID, 4, 2);
        waitForToast("该会议室已被禁用");
        waitFor("the list reloaded", () -> rows(m).getChildCount() > 0 && !row(m, PAID).findViewById(
                R.id.meeting_ml_item_frameLayout).isShown());

        // Slots 6 and 2 are 11:00-12:00, which nobody holds.
        bookTomorrow(m, PAID, 6, 2);
        MeetingRoomInviteResultActivity c = waitForScreen(m, MeetingRoomInviteResultActivity.class);
        assertTrue("door key made", c.getIntent().getBooleanExtra("result", false));
        assertEquals(PAID, text(c, R.id.me_order_confirm_name));
        assertTrue(text(c, R.id.me_order_confirm_time).endsWith(" 11:00- 12:00"));
        assertEquals("¥25.0/0.5h", text(c, R.id.me_order_confirm_per));
        // ¥50.0 is two half hours at ¥25.0 each.
        assertEquals("¥50.0", text(c, R.id.pay_sum));
        // Reaching the confirm screen leaves the order at orderStatus 0, the same value
        // payWithWeChatOrAlipay sees after a cancelled payment.
        String order = api(Constant.orderDetailUrl, "id", StubServer.lastOrderId(TestSupport.USER) + "");
        assertEquals("0", JsonUtil.getStringValue(JsonUtil.getStringValue(
                JsonUtil.getServerResult(order).getResponseData(), "query"), "orderStatus"));
    }

    @Test
    public void bookAFreeRoomAndADisabledOneIsRefused() {
        MeetingActivity m = openRooms();
        chooseDay(m, 1);
        bookTomorrow(m, FREE, 4, 2);
        MeetingRoomInviteResultActivity c = waitForScreen(m, MeetingRoomInviteResultActivity.class);
        assertEquals("免费", text(c, R.id.pay_sum));
        assertEquals("立即预定", text(c, R.id.me_order_confirm_pay_btn));
        click(c, R.id.me_order_confirm_pay_btn);
        AddMeetingRoomActivity done = waitForScreen(c, AddMeetingRoomActivity.class);
        assertEquals("预订成功", text(done, R.id.mettinginvite_result_resultTv));
        assertTrue(text(done, R.id.mettinginvite_result_nameTv).endsWith("成功预订封闭式" + FREE));
        assertTrue(text(done, R.id.mettinginvite_result_timeTv).endsWith(" 09:50- 11:00"));

        // The disabled room can still be chosen; it is refused only when the confirm screen's
        // button is tapped.
        bookTomorrow(m, DISABLED, 4, 2);
        MeetingRoomInviteResultActivity d = waitForScreen(m, MeetingRoomInviteResultActivity.class);
        click(d, R.id.me_order_confirm_pay_btn);
        waitForToast("该会议室已被禁用");
    }

    @Test
    public void payWithWeChatOrAlipay() {
        MeetingRoomInviteResultActivity c = confirmPaid();
        // Under tearDown's WeChat result of -2, the pay screen opens and then ends with 支付未完成.
        click(c, R.id.me_order_confirm_pay_btn); // WeChat is chosen first
        waitForScreen(c, WXPayEntryActivity.class);
        waitForToast("支付未完成");
        // A result of 0 makes the WeChat screen go on to the success screen.
        WXAPIFactory.setPayResultForTest(0);
        click(c, R.id.me_order_confirm_pay_btn);
        AddMeetingRoomActivity wx = waitForScreen(waitForScreen(c, WXPayEntryActivity.class), AddMeetingRoomActivity.class);
        assertTrue(text(wx, R.id.mettinginvite_result_nameTv).endsWith(PAID));
        // The switch to Alipay uses PayTask's result, still null here, which is reported as 用户取消.
        click(c, R.id.iszhifuSelected);
        click(c, R.id.me_order_confirm_pay_btn);
        waitForToast("用户取消");
        String order = api(Constant.orderDetailUrl, "id", StubServer.lastOrderId(TestSupport.USER) + "");
        assertTrue(order, order.contains("\"orderStatus\":\"0\""));

        Map<String, String> paid = new HashMap<String, String>();
        // A resultStatus of 9000 is reported as 支付成功 and leads to the success screen.
        paid.put("resultStatus", "9000");
        PayTask.setResultForTest(paid);
        click(c, R.id.me_order_confirm_pay_btn);
        waitForToast("支付成功");
        AddMeetingRoomActivity done = waitForScreen(c, AddMeetingRoomActivity.class);
        assertEquals("预订成功", text(done, R.id.mettinginvite_result_resultTv));
    }
}

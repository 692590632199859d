/*
 * Robolectric tests of the user's meeting-room orders: the list with its status tabs,
 * pull-to-reload and load-more, the detail screen, paying, cancelling, deleting and booking again.
 * setUp starts the stub server, logs in and builds five orders in different states with
 * MeetingRoomTest.book, cancel calls and StubServer's markPaid and shiftOrder. The ids are kept in
 * fields, and rows are matched by the Query items of the list's adapter. Helpers open the list
 * from home, switch tabs, make pull gestures on the refresh view, open details, and read an
 * order's status straight from the server, so that a screen's result can be checked beside it.
 */
package com.seltara.meeting;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static com.seltara.meeting.MeetingRoomTest.api;
import static com.seltara.meeting.MeetingRoomTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.AddMeetingRoomActivity;
import com.seltara.activity.CancleOrderActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.MeetingActivity;
import com.seltara.activity.MeetingRoomInviteResultActivity;
import com.seltara.activity.OrderActivity;
import com.seltara.activity.OrderDetailActivity;
import com.seltara.dao.Query;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Order ids filled in by setUp, one for each state a tab shows.
     */
    long unpaid, toUse, refunding, cancelled, done;

    /** One order of each kind, all tomorrow but the done one (newest first: done ... unpaid). */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
        // An unpaid order for the paid room 1, tomorrow 09:00-10:00.
        unpaid = book(1, "09:00", "10:00");
        // A free-room order, shown as 待使用 with no payment.
        toUse = book(2, "10:00", "11:00");
        refunding = book(3, "11:00", "12:00");
        // Paid and then cancelled, the order is refunding; cancelFromTheAllTabOrTheDetail reads
        // status 5 for such an order.
        StubServer.markPaid(refunding);
        api(Constant.cancleOrderUrl, "id", refunding + "", "reason", "");
        cancelled = book(2, "12:00", "13:00");
        api(Constant.cancleOrderUrl, "id", cancelled + "", "reason", "");
        done = book(1, "14:00", "15:00");
        StubServer.markPaid(done);
        // shiftOrder moves an order's times back by the given seconds; 172,800 s (two days) turns
        // tomorrow's order into yesterday's, so the paid order is done.
        StubServer.shiftOrder(done, 2 * 86400);
    }

    /** Home → 我的 → 会议室订单: the all tab. */
    static OrderActivity openOrders() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.me_radiobutton);
        // The order entry exists only once the me tab has been created, so it is waited for before
        // the click.
        waitFor("me tab", () -> home.findViewById(R.id.me_myOrderTv) != null);
        click(home, R.id.me_myOrderTv);
        OrderActivity o = waitForScreen(home, OrderActivity.class);
        waitFor("orders", () -> list(o).getChildCount() > 0);
        return o;
    }

    static ListView list(Activity o) {
        return (ListView) o.findViewById(R.id.myorder_listview);
    }

    /**
     * Each tab gives a new ListView. The wait needs a different instance with rows, so a tab with
     * no orders never returns; emptyThenReloaded clicks those tabs directly.
     */
    static void tab(OrderActivity o, int id) {
        Object before = list(o);
        click(o, id);
        waitFor("tab", () -> list(o) != before && list(o) != null && list(o).getChildCount() > 0);
    }

    /**
     * Only laid-out children are read, and statuses are joined by single spaces, e.g. "已完成 已取消".
     */
    static String statuses(Activity o) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list(o).getChildCount(); i++) {
            sb.append(((TextView) list(o).getChildAt(i).findViewById(R.id.myorder_item_status)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /** The row of the order with this bill number's id. */
    static View row(Activity o, long id) {
        // Adapter item i is paired with child i, which holds only while the list's first visible
        // row is item 0.
        for (int i = 0; i < list(o).getChildCount(); i++) {
            if (((Query) list(o).getAdapter().getItem(i)).getId() == id) {
                return list(o).getChildAt(i);
            }
        }
        throw new AssertionError("no row " + id);
    }

    static void pull(OrderActivity o, boolean down) {
        PullToRefreshView v = (PullToRefreshView) o.findViewById(R.id.myorder_refersh_view);
        // Loading more needs the end of the list, so the enclosing ScrollView (the list's
        // grandparent) is scrolled well past any height first.
        if (!down) { // scrolled to the end of the list first
            ((ScrollView) list(o).getParent().getParent()).scrollTo(0, 100000);
        }
        // Down pulls from y 100 to 600 and up pulls from 600 to 100, 500 px in five moves 50 ms
        // apart.
        float y0 = down ? 100 : 600, y1 = down ? 600 : 100;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    static OrderDetailActivity detail(OrderActivity o, long id) {
        row(o, id).findViewById(R.id.order_detail_layout).performClick();
        OrderDetailActivity d = waitForScreen(o, OrderDetailActivity.class);
        // The status text fills only once the detail has come from the server.
        waitFor("detail", () -> text(d, R.id.myorder_item_status).length() > 0);
        return d;
    }

    static String status(long id) {
        String r = api(Constant.orderDetailUrl, "id", id + "");
        // The single-digit orderStatus is pulled out of the response. If no match is found, the
        // whole response is returned, so a later comparison fails and shows it.
        return r.replaceAll(".*\"orderStatus\":\"(\\d)\".*", "$1");
    }

    @Test
    public void myOrdersByTabWithReloadAndMore() {
        OrderActivity o = openOrders();
        // Newest first, this is the reverse of setUp's booking order.
        assertEquals("已完成 已取消 退款中 待使用 未支付", statuses(o));
        tab(o, R.id.order_no_pay);
        assertEquals("未支付", statuses(o));
        // This adds one more unpaid order.
        book(3, "15:00", "15:30");
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 2 * 86400000L));
        // With the 2 unpaid orders there are 21 in total. k runs over half hours from 08:00: k = 0
        // gives 08:00-08:30, and k = 18 gives 17:00-17:30.
        for (int k = 0; k < 19; k++) { // 21 unpaid orders: a page of 20 and one more
            api(Constant.addMeetingRoomOrderUrl, "roomId", "1", "startTime", day + String.format(" %02d:%02d:00", 8 + k / 2, k % 2 * 30),
                    "endTime", day + String.format(" %02d:%02d:00", 8 + (k + 1) / 2, (k + 1) % 2 * 30));
        }
        pull(o, true);
        waitFor("reloaded", () -> list(o).getAdapter().getCount() == 20);
        // After the reload the newest order, the last one booked, heads the list.
        assertEquals(StubServer.lastOrderId(TestSupport.USER), ((Query) list(o).getAdapter().getItem(0)).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the header folds back
        pull(o, false);
        waitFor("the next page", () -> list(o).getAdapter().getCount() == 21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(o, false);
        waitForToast("暂无更多数据");
        tab(o, R.id.order_no_retu);
        assertEquals("退款中", statuses(o));
        tab(o, R.id.order_completed);
        assertEquals("已完成", statuses(o));
        tab(o, R.id.order_cancled);
        assertEquals("已取消", statuses(o));
        assertEquals(cancelled, ((Query) list(o).getAdapter().getItem(0)).getId());
    }

    @Test
    public void orderDetailShowsStatusRoomTimeAmountsPaymentAndRefund() {
        OrderActivity o = openOrders();
        OrderDetailActivity d = detail(o, unpaid);
        assertEquals("待支付", text(d, R.id.myorder_item_status));
        assertEquals("A座301会议室", text(d, R.id.myorder_item_nameTv));
        assertTrue(text(d, R.id.myorder_item_timeTv).endsWith(" 09:00-10:00"));
        assertEquals("¥50.0", text(d, R.id.pay_sum));
        // An unpaid order has no payment method yet, so 暂无 is shown.
        assertEquals("暂无", text(d, R.id.pay_method));

        // The refund comes after the cancel, and the refunding order now reads 已取消 with its
        // refund.
        StubServer.shiftOrder(refunding, 120); // the refund is made a minute after the cancel
        d = detail(o, refunding);
        assertEquals("已取消", text(d, R.id.myorder_item_status));
        assertEquals("100.00", text(d, R.id.sum_pay));
        assertEquals("100.00", text(d, R.id.return_pay));
        assertEquals("支付宝", text(d, R.id.return_way));
        assertEquals("已退款", text(d, R.id.return_way1));
    }

    @Test
    public void payAnUnpaidOrderFromTheListOrTheDetailWithinItsWindow() {
        OrderActivity o = openOrders();
        row(o, unpaid).findViewById(R.id.myorder_item_reserveagainBtn).performClick();
        MeetingRoomInviteResultActivity c = waitForScreen(o, MeetingRoomInviteResultActivity.class);
        assertEquals("A座301会议室", text(c, R.id.me_order_confirm_name));
        assertEquals("¥50.0", text(c, R.id.pay_sum));
        // Alipay is picked and PayTask still returns null, giving 用户取消. With 9000 set, the next
        // tap succeeds.
        click(c, R.id.iszhifuSelected);
        click(c, R.id.me_order_confirm_pay_btn);
        waitForToast("用户取消");
        PayTask.setResultForTest(Collections.singletonMap("resultStatus", "9000"));
        click(c, R.id.me_order_confirm_pay_btn);
        AddMeetingRoomActivity paid = waitForScreen(c, AddMeetingRoomActivity.class);
        assertTrue(text(paid, R.id.mettinginvite_result_nameTv).endsWith("A座301会议室"));

        OrderDetailActivity d = detail(o, unpaid);
        click(d, R.id.detail_item_againBtn); // 去支付
        c = waitForScreen(d, MeetingRoomInviteResultActivity.class);
        assertEquals("¥50.0", text(c, R.id.pay_sum));
        click(c, R.id.iszhifuSelected);
        click(c, R.id.me_order_confirm_pay_btn);
        paid = waitForScreen(c, AddMeetingRoomActivity.class);
        assertTrue(text(paid, R.id.mettinginvite_result_timeTv).endsWith(" 08:50- 10:00"));
        // The result is put back to null, so the late tap below is refused by the time check.
        PayTask.setResultForTest(null);

        // with eight seconds of its window left the order is offered again; the pay tap comes too late
        String payEnd = query(o, unpaid).getPayEndTime();
        // This leaves 8 s to pay: if payEnd is 300 s away, the order moves back 292 s.
        StubServer.shiftOrder(unpaid, (time(payEnd) - new Date().getTime()) / 1000 - 8);
        pull(o, true);
        waitFor("reloaded", () -> !query(o, unpaid).getPayEndTime().equals(payEnd));
        long end = time(query(o, unpaid).getPayEndTime());
        row(o, unpaid).findViewById(R.id.myorder_item_reserveagainBtn).performClick();
        MeetingRoomInviteResultActivity late = waitForScreen(o, MeetingRoomInviteResultActivity.class);
        click(late, R.id.iszhifuSelected);
        // The wait follows the real clock until the reloaded pay end has passed, and only then
        // taps pay.
        waitFor("the pay window passes", () -> new Date().getTime() > end);
        click(late, R.id.me_order_confirm_pay_btn);
        waitForToast("请在规定的时间内完成支付");
    }

    /**
     * This searches every adapter item, not only laid-out rows, and returns the Query the list was
     * bound with.
     */
    static Query query(Activity o, long id) {
        for (int i = 0; i < list(o).getAdapter().getCount(); i++) {
            if (((Query) list(o).getAdapter().getItem(i)).getId() == id) {
                return (Query) list(o).getAdapter().getItem(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    static long time(String s) {
        try {
            // The timestamp is parsed in the default time zone to epoch milliseconds. A malformed
            // value fails the test as an AssertionError.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cancelFromTheAllTabOrTheDetail() {
        OrderActivity o = openOrders();
        row(o, toUse).findViewById(R.id.myorder_item_cancledbtn).performClick();
        CancleOrderActivity c = waitForScreen(o, CancleOrderActivity.class);
        ((EditText) c.findViewById(R.id.edit_reasons)).setText("行程变更");
        click(c, R.id.title_rightTv);
        waitForToast("订单取消成功");
        // Cancelling the free order gives status 4.
        assertEquals("4", status(toUse));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 86400000L));
        // The room list for room 2 tomorrow shows an empty ordertime, so the cancelled slots are
        // free again.
        String rooms = api(Constant.getMeetingRoomListUrl, "buildingId", "1", "roomId", "2",
                "chooseTime", day + " 00:00:00", "page", "0", "size", "10");
        assertTrue(rooms, rooms.contains("\"ordertime\":[]")); // its slots are free again

        long paid = book(3, "16:00", "17:00");
        StubServer.markPaid(paid);
        pull(o, true);
        // Six rows: setUp's five plus the new paid order.
        waitFor("reloaded", () -> list(o).getChildCount() == 6);
        OrderDetailActivity d = detail(o, paid);
        assertEquals("取消订单", text(d, R.id.detail_del));
        click(d, R.id.detail_del);
        c = waitForScreen(d, CancleOrderActivity.class);
        // The earlier 订单取消成功 toast is cleared, so the wait below needs a new one.
        ShadowToast.reset();
        click(c, R.id.title_rightTv);
        waitForToast("订单取消成功");
        assertEquals("5", status(paid)); // refunding
    }

    /** Confirms the delete of an order: the list keeps it until the server has answered. */
    static void delete(OrderActivity o, long id) {
        // The count is read before the confirm, so the count check shows the row is still listed
        // right after the tap.
        int n = list(o).getAdapter().getCount();
        row(o, id).findViewById(R.id.myorder_itemdelimg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmTv).performClick();
        assertEquals(n, list(o).getAdapter().getCount());
    }

    static void noOrders(OrderActivity o) {
        waitFor("no orders", () -> o.findViewById(R.id.myorder_noresultLayout).isShown() && !list(o).isShown());
    }

    @Test
    public void deleteFromTheListsOrTheDetail() {
        OrderActivity o = openOrders();
        delete(o, cancelled);
        waitFor("row gone", () -> list(o).getChildCount() == 4);
        String all = api(Constant.getUserMeetingRoomOrderUrl, "status", "10", "page", "0", "size", "10");
        // The trailing comma keeps id 12 from matching "id":123.
        assertFalse(all.contains("\"id\":" + cancelled + ","));

        OrderDetailActivity d = detail(o, refunding);
        click(d, R.id.detail_del);
        // A refunding order cannot be deleted from its detail.
        waitForToast("该订单不可删除");

        tab(o, R.id.order_no_pay);
        delete(o, unpaid);
        noOrders(o);
        tab(o, R.id.order_completed);
        delete(o, done);
        noOrders(o);
        // After the refund the order counts as cancelled, so it appears under the cancelled tab.
        StubServer.shiftOrder(refunding, 120); // refunded: cancelled
        tab(o, R.id.order_cancled);
        delete(o, refunding);
        noOrders(o);
    }

    @Test
    public void theDetailsDeleteWaitsForTheDetail() {
        // With the server stopped, the detail never arrives, and a delete tap must open neither a
        // dialog nor another screen.
        StubServer.stop(); // the detail does not come
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("id", unpaid + "").putExtra("price", "25.00")).setup().get();
        click(d, R.id.detail_del);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    /** The tab shows no orders; after the change a pull down shows the order. */
    static void emptyThenReloaded(OrderActivity o, int tab, Runnable change, long[] id) {
        click(o, tab);
        // Pending fragment transactions are run so that the tab's list is attached before it is
        // checked for being empty.
        o.getSupportFragmentManager().executePendingTransactions();
        noOrders(o);
        change.run();
        pull(o, true);
        waitFor("the order", () -> list(o).isShown() && list(o).getChildCount() == 1);
        assertEquals(id[0], ((Query) list(o).getAdapter().getItem(0)).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the header folds back
    }

    @Test
    public void aTabFirstShownEmptyShowsTheOrdersOfAReload() {
        // The server is started again after setUp, so the store has no orders.
        TestSupport.startServer(); // no orders
        TestSupport.login();
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        click(home, R.id.me_radiobutton);
        waitFor("me tab", () -> home.findViewById(R.id.me_myOrderTv) != null);
        click(home, R.id.me_myOrderTv);
        OrderActivity o = waitForScreen(home, OrderActivity.class);
        // One-element arrays let the lambdas store the ids they create.
        long[] x = new long[1], y = new long[1], z = new long[1];
        emptyThenReloaded(o, R.id.order_all, () -> x[0] = book(1, "09:00", "10:00"), x);
        // Once paid, x leaves 未支付, so that tab starts empty.
        StubServer.markPaid(x[0]);
        emptyThenReloaded(o, R.id.order_no_pay, () -> y[0] = book(3, "09:00", "10:00"), y);
        // Cancelling the paid x makes it refunding.
        emptyThenReloaded(o, R.id.order_no_retu, () -> api(Constant.cancleOrderUrl, "id", x[0] + "", "reason", ""), x);
        emptyThenReloaded(o, R.id.order_completed, () -> {
            StubServer.markPaid(y[0]);
            StubServer.shiftOrder(y[0], 2 * 86400);
        }, y);
        emptyThenReloaded(o, R.id.order_cancled, () -> {
            z[0] = book(1, "12:00", "13:00");
            StubServer.shiftOrder(z[0], 86400); // unpaid past its pay window
        }, z);
    }

    @Test
    public void aRecycledRowShowsItsOwnOrdersDeleteIconAndButton() {
        ListView l = list(openOrders());
        // Positions follow setUp's order: 0 done, 1 cancelled, 2 refunding, 3 toUse, 4 unpaid.
        // Refunding and unpaid views are passed back as the reused view to check that nothing is
        // carried over from them.
        View refundingRow = l.getAdapter().getView(2, null, l); // 退款中: no delete icon
        View v = l.getAdapter().getView(1, refundingRow, l); // 已取消
        assertEquals(View.VISIBLE, v.findViewById(R.id.myorder_itemdelimg).getVisibility());
        View unpaidRow = l.getAdapter().getView(4, null, l); // 未支付: 去支付
        v = l.getAdapter().getView(2, unpaidRow, l); // 退款中
        assertEquals("再次预订", ((TextView) v.findViewById(R.id.myorder_item_reserveagainBtn)).getText().toString());
    }

    @Test
    public void theCancelledTabTotalsAnOrderAtItsUnitPrice() {
        // Room 1 costs ¥25.0 a half hour. 10:30-12:00 is three half hours, ¥75.0; 08:00-09:00 is
        // two, ¥50.0; 12:00-13:30 is three, ¥75.0.
        long c = book(1, "10:30", "12:00"); // ¥25.0 a half hour
        long whole = book(1, "08:00", "09:00");
        long half = book(1, "12:00", "13:30");
        for (long id : new long[] {c, whole, half})
            StubServer.shiftOrder(id, 86400); // unpaid past its pay window: cancelled
        OrderActivity o = openOrders();
        tab(o, R.id.order_cancled);
        assertEquals("¥75.0", ((TextView) row(o, c).findViewById(R.id.myorder_all_price)).getText().toString());
        assertEquals("¥50.0", ((TextView) row(o, whole).findViewById(R.id.myorder_all_price)).getText().toString());
        assertEquals("¥75.0", ((TextView) row(o, half).findViewById(R.id.myorder_all_price)).getText().toString());
    }

    @Test
    public void bookAgainFromTheListOrTheDetail() {
        OrderActivity o = openOrders();
        // Booking again from the done order's row and from its detail each opens the room screen.
        row(o, done).findViewById(R.id.myorder_item_reserveagainBtn).performClick();
        waitForScreen(o, MeetingActivity.class);
        OrderDetailActivity d = detail(o, done);
        assertEquals("再次预订", text(d, R.id.detail_item_againBtn));
        click(d, R.id.detail_item_againBtn);
        waitForScreen(d, MeetingActivity.class);
    }
}

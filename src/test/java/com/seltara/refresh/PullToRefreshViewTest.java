/*
 * Robolectric tests of PullToRefreshView's touch handling. setUp builds the view in code around a
 * ScrollView holding a 5000px-tall child, inside a 480x800 layout, so the content can sit at its
 * top or its bottom. pull() sends one vertical drag, and the header and footer listeners append
 * "header;" or "footer;" to calls, which each test compares.
 */
package com.seltara.refresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshViewTest {

    private PullToRefreshView view;
    private ScrollView scroll;
    /**
     * Records listener calls in order, so one string checks both count and kind.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshView(activity, null);
        scroll = new ScrollView(activity);
        View tall = new View(activity);
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Called directly because the view is built in code, not inflated from XML, so the
        // framework never calls it.
        view.onFinishInflate();
        view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView v) {
                calls.append("header;");
            }
        });
        view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView v) {
                calls.append("footer;");
            }
        });
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        // Runs pending main-looper work so layout is done before any pull.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down at y0, five moves 50 ms apart in equal steps, then an up at y1 at 300 ms;
     * pull(100, 600) moves through 200, 300, 400, 500 and 600.
     */
    private void pull(float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100,
                    y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownAtTopRefreshesHeader() {
        pull(100, 600);
        assertEquals("header;", calls.toString());
        // Ends the header refresh, with and without a label, and also calls footer completion,
        // before the next pull.
        view.onHeaderRefreshComplete("更新于:now");
        view.onHeaderRefreshComplete();
        view.onFooterRefreshComplete();
        // Dragging up while the scroll is at its top must not reach the footer listener.
        pull(600, 100);
        assertEquals("header;", calls.toString()); // not at the bottom: the ScrollView scrolls instead
    }

    @Test
    public void pullUpAtBottomLoadsFooter() {
        // ScrollView clamps this to its bottom position, so an upward drag starts at the bottom
        // edge.
        scroll.scrollTo(0, 5000);
        pull(600, 100);
        assertEquals("footer;", calls.toString());
        pull(100, 600); // still loading: no new pull
        assertEquals("footer;", calls.toString());
    }
}

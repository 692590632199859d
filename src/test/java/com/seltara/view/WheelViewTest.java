/*
 * Robolectric tests of WheelView's touch scrolling over a 20-item ArrayWheelAdapter that starts at
 * item 2. setUp lays the wheel out 200 px wide in an Activity and records each index the listener
 * reports. drag feeds one down event, four moves and one up event, then lets the main looper run
 * so the scroll settles. The tests check where a slow drag lands, the clamping at both ends, and a
 * fast fling.
 */
package com.seltara.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private WheelView wheel;
    private final List<Integer> selected = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelView(activity, null);
        activity.setContentView(wheel, new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.WRAP_CONTENT));
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            items.add("item" + i);
        }
        wheel.setAdapter(new ArrayWheelAdapter<String>(items));
        wheel.setCurrentItem(2);
        wheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selected.add(index);
            }
        });
        // Running the pending layout gives the wheel a real height before the tests divide it into
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags from y0 to y1 in steps taking stepMs each, then settles. */
    private void drag(float y0, float y1, long stepMs) {
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 100,
                    y0 + (y1 - y0) * i / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * stepMs, MotionEvent.ACTION_UP, 100, y1, 0));
        // Five seconds of looper time let any scroll or fling animation finish, and let the
        // listener fire, before the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void slowDragSettlesOnItemAndNotifies() {
        // A row is a fifth of the wheel's height. Dragging 3.2 rows up from item 2 reaches 5.2,
        // which should settle on item 5.
        float itemHeight = wheel.getHeight() / 5f;
        drag(200, 200 - 3.2f * itemHeight, 500);
        assertEquals(5, wheel.getCurrentItem());
        assertEquals(5, (int) selected.get(selected.size() - 1));
    }

    @Test
    public void dragPastEndsIsClamped() {
        // Both drags go thousands of pixels past the list, so the index must stop at 19 and then
        // at 0.
        drag(200, -5000, 500);
        assertEquals(19, wheel.getCurrentItem());
        drag(0, 5000, 500);
        assertEquals(0, wheel.getCurrentItem());
        assertEquals(0, (int) selected.get(selected.size() - 1));
    }

    @Test
    public void flingGoesFurtherThanTheDrag() {
        float itemHeight = wheel.getHeight() / 5f;
        // With 5 ms steps the release velocity is high. The drag alone moves from item 2 to item
        // 4, so an index above 4 shows that the fling carried the wheel further.
        drag(200, 200 - 2 * itemHeight, 5);
        assertTrue("index " + wheel.getCurrentItem(), wheel.getCurrentItem() > 4);
        assertEquals(wheel.getCurrentItem(), (int) selected.get(selected.size() - 1));
    }
}

/*
 * A vertical picker that draws adapter items as text rows, follows drags, flings with a Scroller
 * and then snaps to the nearest row, reporting the row under the centre through its listener.
 * Position is kept as offset in rows, while the Scroller works in pixels; scrollTask converts
 * between them every 16 ms until the motion ends. A fling runs first, then settle starts a short
 * snap scroll, and the final pass of scrollTask rounds the offset and notifies the listener if the
 * selection changed. In cyclic mode the offset is unbounded and wraps onto item indices; otherwise
 * it is clamped between the first and last rows.
 */
package com.seltara.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.seltara.R;

/**
 * 竖直滚动的选择器，拖动或滑动后停在某一项上
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    /**
     * Items are drawn with String.valueOf, so any element type works.
     */
    private ArrayWheelAdapter adapter;
    private OnItemSelectedListener listener;
    private boolean cyclic;
    private int gravity;
    private final Paint paintOut = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDivider = new Paint();

    /** 滚动位置，单位为条目 */
    private float offset;
    /**
     * The last index reported to the listener; comparing against it reports each change once.
     */
    private int selected;
    /**
     * Touch y of the previous event, used to turn finger movement into offset changes.
     */
    private float lastY;
    /**
     * Tells scrollTask that the running Scroller motion is a fling, so a snap must follow when it
     * ends.
     */
    private boolean flinging;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                // Converts Scroller pixels back to rows: with a row height of 64 px, y 160 gives
                // offset 2.5.
                offset = scroller.getCurrY() / itemHeight();
                clampOffset();
                invalidate();
                postDelayed(this, 16);
            } else if (flinging) {
                flinging = false;
                // The fling ended between rows; settle starts a snap scroll and reposts this task.
                settle();
            } else {
                // The snap motion has finished; rounding removes any leftover fraction before the
                // selected index is read.
                offset = Math.round(offset);
                invalidate();
                int index = getCurrentItem();
                if (index != selected) {
                    selected = index;
                    if (listener != null) {
                        listener.onItemSelected(index);
                    }
                }
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wheelview);
        gravity = a.getInt(R.styleable.wheelview_gravity, Gravity.CENTER);
        paintOut.setColor(a.getColor(R.styleable.wheelview_textColorOut,
                getResources().getColor(R.color.pickerview_wheelview_textcolor_out)));
        paintCenter.setColor(a.getColor(R.styleable.wheelview_textColorCenter,
                getResources().getColor(R.color.pickerview_wheelview_textcolor_center)));
        paintDivider.setColor(a.getColor(R.styleable.wheelview_dividerColor,
                getResources().getColor(R.color.pickerview_wheelview_textcolor_divider)));
        a.recycle();
        // Text size also sets the row height, so it must be set before measuring.
        setTextSize(16);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int h = (int) itemHeight();
                // Cyclic wheels get bounds of half the int range, so a fling has effectively no
                // end; otherwise it stops between the first and last rows.
                int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                int max = cyclic ? Integer.MAX_VALUE / 2 : (count() - 1) * h;
                // Velocity is negated because moving the finger up must scroll towards later rows,
                // which have larger y.
                scroller.fling(0, Math.round(offset * h), 0, (int) -velocityY, 0, 0, min, max);
                flinging = true;
                post(scrollTask);
                return true;
            }
        });
    }

    public void setAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        // Cancels any running motion so an old scroll cannot set the offset for the new items.
        stop();
        offset = 0;
        selected = 0;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        stop();
        // Clamped to 0..count-1; with no items it becomes 0. No listener call is made here.
        selected = Math.max(0, Math.min(index, count() - 1));
        offset = selected;
        invalidate();
    }

    public int getCurrentItem() {
        int n = count();
        if (n == 0) {
            return 0;
        }
        int index = Math.round(offset);
        // Cyclic offsets wrap, including negative ones: with 5 items, offset -1.4 rounds to -1 and
        // gives 4. Non-cyclic offsets are clamped.
        return cyclic ? (index % n + n) % n : Math.max(0, Math.min(index, n - 1));
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** size单位为sp */
    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        paintOut.setTextSize(px);
        paintCenter.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        // Rows are twice the text height: 16 sp at density 2 is 32 px text and 64 px rows.
        return paintCenter.getTextSize() * 2;
    }

    private void clampOffset() {
        if (!cyclic) {
            // Keeps the offset between 0 and the last row; with no items it is held at 0.
            offset = Math.max(0, Math.min(offset, Math.max(0, count() - 1)));
        }
    }

    private void stop() {
        // Stops the Scroller and pending frames, e.g. when a finger lands during a fling.
        scroller.forceFinished(true);
        flinging = false;
        removeCallbacks(scrollTask);
    }

    /** 滚到最近的一项 */
    private void settle() {
        float h = itemHeight();
        int from = Math.round(offset * h);
        // Scrolls from the current pixel to the nearest row in 200 ms: offset 2.3 with 64 px rows
        // goes from 147 to 128, a delta of -19.
        scroller.startScroll(0, from, 0, Math.round(Math.round(offset) * h) - from, 200);
        post(scrollTask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows tall unless the parent forces another height: 64 px rows give 320 px.
        int height = resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel consumes touches without moving.
        if (count() == 0) {
            return true;
        }
        // The detector sees every event first, so on ACTION_UP it can start a fling before the
        // switch decides whether to settle.
        boolean fling = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            stop();
            lastY = event.getY();
            // Keeps scrolling parents from taking over the drag once the wheel is touched.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging up by one row height increases the offset by exactly one.
            offset += (lastY - event.getY()) / itemHeight();
            lastY = event.getY();
            clampOffset();
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A detected fling has already posted scrollTask, which settles after it ends; calling
            // settle here would replace the fling with a snap.
            if (!fling) {
                settle();
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float h = itemHeight();
        float center = getHeight() / 2f;
        // The divider lines, one row height apart, mark the centre row and are drawn even with no
        // items.
        canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, paintDivider);
        canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, paintDivider);
        if (n == 0) {
            return;
        }
        float x;
        Paint.Align align;
        if (gravity == Gravity.LEFT) {
            x = getPaddingLeft();
            align = Paint.Align.LEFT;
        } else if (gravity == Gravity.RIGHT) {
            x = getWidth() - getPaddingRight();
            align = Paint.Align.RIGHT;
        } else {
            x = getWidth() / 2f;
            align = Paint.Align.CENTER;
        }
        // Enough rows to fill half the height on each side: a centre of 160 px with 64 px rows
        // gives 3 rows above and below the rounded offset.
        int rows = (int) (center / h) + 1;
        int base = Math.round(offset);
        for (int i = base - rows; i <= base + rows; i++) {
            // Non-cyclic rows outside 0..n-1 are left blank at the ends.
            int index = cyclic ? (i % n + n) % n : i;
            if (index < 0 || index >= n) {
                continue;
            }
            // Only the row nearest the centre uses the centre colour.
            Paint paint = i == base ? paintCenter : paintOut;
            paint.setTextAlign(align);
            // Row i sits (i - offset) rows from the centre; subtracting half of descent plus
            // ascent centres the text vertically on that point.
            float y = center + (i - offset) * h - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(adapter.getItem(index)), x, y, paint);
        }
    }
}

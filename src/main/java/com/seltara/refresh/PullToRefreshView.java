/*
 * A vertical LinearLayout that adds pull-down refresh and pull-up load around its XML content. The
 * header is added above the content with a negative top margin that hides it, and the footer is
 * appended after the content. A drag starts in onInterceptTouchEvent or onTouchEvent through
 * startPull, and moveHeader then shifts the header's top margin, which moves the whole column. On
 * release, crossing a threshold enters a refreshing state and calls the listener. The listener's
 * owner must later call onHeaderRefreshComplete or onFooterRefreshComplete to return the view to
 * rest.
 */
package com.seltara.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltara.R;

/**
 * 下拉刷新、上拉加载更多。内容是头部和底部之间的子View，
 * 其中的第一个ScrollView或AdapterView（没有时用内容本身）决定是否到顶或到底。
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * State moves from IDLE to PULL_DOWN or PULL_UP during a drag. On release it goes to one of
     * the refreshing states or back to IDLE; reset is the only way back to IDLE.
     */
    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, HEADER_REFRESHING = 3, FOOTER_REFRESHING = 4;

    private int state = IDLE;
    private View header, footer;
    private int headerHeight, footerHeight;
    private ImageView headerImage, footerImage;
    private View headerProgress, footerProgress;
    private TextView headerText, footerText, updatedText;
    /**
     * Y of the last handled touch. Set on ACTION_DOWN and advanced after each drag step, so each
     * step applies only the new distance.
     */
    private float lastY;
    /**
     * Minimum movement before a drag counts as a pull, so taps and small jitters still reach the
     * children.
     */
    private final int touchSlop;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view without attaching, only so the header gets
        // LinearLayout.LayoutParams that can be cast below.
        header = inflater.inflate(R.layout.refresh_header, this, false);
        headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        headerProgress = header.findViewById(R.id.pull_to_refresh_progress);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        updatedText = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        // Read from the layout's fixed height, so the header layout must declare an exact height;
        // match_parent or wrap_content would give a negative value here.
        headerHeight = params.height;
        // Hides the header just above the visible area; -headerHeight is the resting margin used
        // throughout.
        params.topMargin = -headerHeight;
        addView(header, 0, params);
        footer = inflater.inflate(R.layout.refresh_footer, this, false);
        footerImage = (ImageView) footer.findViewById(R.id.pull_to_load_image);
        footerProgress = footer.findViewById(R.id.pull_to_load_progress);
        footerText = (TextView) footer.findViewById(R.id.pull_to_load_text);
        // Also read as a fixed layout height. The footer is only inflated here; it is added in
        // onFinishInflate.
        footerHeight = footer.getLayoutParams().height;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML children are added between the constructor and this call, so appending here places
        // the footer after all the content.
        addView(footer);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        updatedText.setText(lastUpdated);
        // A null timestamp hides the line instead of showing an empty one.
        updatedText.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
    }

    public void onHeaderRefreshComplete(CharSequence lastUpdated) {
        setLastUpdated(lastUpdated);
        onHeaderRefreshComplete();
    }

    /**
     * Ignored unless a header refresh is running, so a late or repeated call cannot cancel a drag
     * or a footer load.
     */
    public void onHeaderRefreshComplete() {
        if (state == HEADER_REFRESHING) {
            reset();
        }
    }

    /**
     * Ignored unless a footer load is running, for the same reason as the header variant.
     */
    public void onFooterRefreshComplete() {
        if (state == FOOTER_REFRESHING) {
            reset();
        }
    }

    /** 显示头部的刷新状态并开始刷新 */
    public void showRefreshingIndicator() {
        // Skipped while either refresh runs. Otherwise it enters a header refresh directly, even
        // from PULL_DOWN or PULL_UP, and calls the header listener just as a completed pull would.
        if (state != HEADER_REFRESHING && state != FOOTER_REFRESHING) {
            headerRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children keep the events until startPull accepts a move. Returning true then routes the
        // rest of the gesture to onTouchEvent. lastY is not advanced here, so the first drag step
        // there measures from the down position and includes the slop distance.
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            return startPull(ev.getY() - lastY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = y;
            // Returning true keeps the rest of the gesture here when no child took the down event.
            return true;
        case MotionEvent.ACTION_MOVE:
            // If no pull is under way yet, startPull may begin one here, for example over content
            // with no touchable children. The header moves by half the finger distance, so a 120
            // px drag moves it 60 px.
            if (state == PULL_DOWN || state == PULL_UP || startPull(y - lastY)) {
                moveHeader((y - lastY) / 2);
                lastY = y;
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Thresholds match moveHeader. Take headerHeight 60 and footerHeight 50: a pull-down
            // refreshes at margin ≥ 0, after dragging 120 px, and a pull-up loads at margin ≤
            // -110, after dragging 100 px up. ACTION_CANCEL is treated like a release, so a
            // cancelled drag past the threshold still starts a refresh.
            int margin = headerMargin();
            if (state == PULL_DOWN && margin >= 0) {
                headerRefresh();
            } else if (state == PULL_UP && margin <= -headerHeight - footerHeight) {
                footerRefresh();
            } else if (state == PULL_DOWN || state == PULL_UP) {
                // A pull that stops short of its threshold springs back to rest without calling a
                // listener.
                reset();
            }
            return true;
        }
        // Other actions, such as extra pointers, fall through to the default handling.
        return super.onTouchEvent(ev);
    }

    /** 内容在顶部下拉或在底部上拉时开始拖动 */
    private boolean startPull(float dy) {
        // Only from IDLE, and only once the move exceeds touchSlop in either direction.
        if (state != IDLE || Math.abs(dy) < touchSlop) {
            return false;
        }
        View content = scrollingView();
        // Pulling down needs a header listener and content that cannot scroll further up. Pulling
        // up needs a footer listener and content that cannot scroll further down. Without content,
        // either pull is allowed; without a listener, that direction is ignored.
        if (dy > 0 && headerListener != null && (content == null || !content.canScrollVertically(-1))) {
            state = PULL_DOWN;
        } else if (dy < 0 && footerListener != null && (content == null || !content.canScrollVertically(1))) {
            state = PULL_UP;
        }
        return state != IDLE;
    }

    /**
     * Takes the first child that is neither header nor footer, and returns the first ScrollView or
     * AdapterView inside it, or else that child itself; later content children are never checked.
     */
    private View scrollingView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                View found = find(child);
                return found != null ? found : child;
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and the first
     * match wins.
     */
    private static View find(View view) {
        if (view instanceof ScrollView || view instanceof AdapterView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The header's top margin is the single position for both pull directions. Values below
     * -headerHeight shift the content up and reveal the footer.
     */
    private int headerMargin() {
        return ((LayoutParams) header.getLayoutParams()).topMargin;
    }

    private void setHeaderMargin(int margin) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = margin;
        // Setting the params again is what requests a new layout; changing topMargin alone would
        // not move anything.
        header.setLayoutParams(params);
    }

    /**
     * Clamping stops a pull-down from going above rest and a pull-up from going below it, so
     * dragging back past the start halts at rest instead of switching direction. The text and
     * arrow flip at the same thresholds onTouchEvent checks on release.
     */
    private void moveHeader(float delta) {
        int margin = headerMargin() + (int) delta;
        if (state == PULL_DOWN) {
            margin = Math.max(margin, -headerHeight);
            boolean ready = margin >= 0;
            headerText.setText(ready ? "松开后刷新" : "下拉刷新");
            headerImage.setRotation(ready ? 180 : 0);
        } else {
            margin = Math.min(margin, -headerHeight);
            boolean ready = margin <= -headerHeight - footerHeight;
            footerText.setText(ready ? "松开后加载" : "上拉加载更多");
            footerImage.setRotation(ready ? 180 : 0);
        }
        setHeaderMargin(margin);
    }

    /**
     * Pins the header fully open and swaps the arrow for the progress view. The listener is called
     * last, so it already sees HEADER_REFRESHING, and a listener that completes synchronously
     * resets at once.
     */
    private void headerRefresh() {
        state = HEADER_REFRESHING;
        setHeaderMargin(0);
        headerImage.setVisibility(View.GONE);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText("正在刷新…");
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    /**
     * Holds the column shifted up by exactly footerHeight so the footer stays visible, then calls
     * the listener last, as headerRefresh does.
     */
    private void footerRefresh() {
        state = FOOTER_REFRESHING;
        setHeaderMargin(-headerHeight - footerHeight);
        footerImage.setVisibility(View.GONE);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText("加载中…");
        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }
    }

    /**
     * Restores both header and footer, whichever was active, and returns the margin to the hidden
     * resting position.
     */
    private void reset() {
        state = IDLE;
        setHeaderMargin(-headerHeight);
        headerImage.setRotation(0);
        headerImage.setVisibility(View.VISIBLE);
        headerProgress.setVisibility(View.GONE);
        headerText.setText("下拉刷新");
        footerImage.setRotation(0);
        footerImage.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
        footerText.setText("上拉加载更多");
    }
}

/*
 * A RecyclerView that watches scrolling and calls its listener with the first laid-out child and
 * that child's adapter position whenever the position differs from the last one reported.
 */
package com.seltara.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 第一个可见条目改变时通知监听者的RecyclerView
 */
public class MyRecyclerView extends RecyclerView {

    public interface OnItemScrollChangeListener {
        void onChange(View view, int position);
    }

    private OnItemScrollChangeListener listener;
    /**
     * Starts as NO_POSITION, so the first scroll with a valid first child always reports.
     */
    private int firstPosition = NO_POSITION;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        View first = getChildAt(0);
        // While there is no child or no listener, nothing is reported and firstPosition is not
        // updated.
        if (first == null || listener == null) {
            return;
        }
        int position = getChildAdapterPosition(first);
        // Children without an adapter position are skipped, and scrolls that stay within the same
        // first item report nothing.
        if (position != NO_POSITION && position != firstPosition) {
            firstPosition = position;
            listener.onChange(first, position);
        }
    }
}

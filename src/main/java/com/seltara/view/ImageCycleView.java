/*
 * A banner view that shows BannerDao pictures in a ViewPager, with a row of indicator dots, and
 * advances one page every three seconds. setImageResources supplies the banners and a listener
 * that loads each image and handles clicks. startImageCycle and pushImageCycle start and stop the
 * timer, and touching the view pauses it until the finger lifts. Page changes from swipes or from
 * the timer both go through the page listener, which updates the dots.
 */
package com.seltara.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seltara.R;
import com.seltara.dao.BannerDao;

import java.util.ArrayList;

/**
 * 广告轮播：ViewPager加指示点，每3秒翻一页
 */
public class ImageCycleView extends LinearLayout {

    /**
     * Callbacks supplied by the host: one loads a picture URL into the given view, the other
     * receives clicks with the banner and its position.
     */
    public interface ImageCycleViewListener {
        void displayImage(String imageURL, ImageView imageView);

        void onImageClick(BannerDao info, int position, View imageView);
    }

    private static final long DELAY = 3000;

    private ViewPager pager;
    private LinearLayout dots;
    private ArrayList<BannerDao> list = new ArrayList<BannerDao>();
    private ImageCycleViewListener listener;
    /**
     * Bound to the looper of the thread that builds the view, which for views is the main thread,
     * so the cycle task may touch the pager.
     */
    private final Handler handler = new Handler();

    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            // Wraps from the last page back to the first: with 4 banners, page 3 goes to 0.
            int n = list.size();
            if (n > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % n);
            }
            // Reposts itself even with one or no banners, so the loop keeps running until
            // pushImageCycle removes it.
            handler.postDelayed(this, DELAY);
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_banner_content, this);
        pager = (ViewPager) findViewById(R.id.pager_banner);
        dots = (LinearLayout) findViewById(R.id.viewGroup);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(position);
            }
        });
    }

    public void setImageResources(ArrayList<BannerDao> banners, ImageCycleViewListener l) {
        // The banners are copied, so later changes to the caller's list cannot change the adapter
        // count behind its back.
        list = new ArrayList<BannerDao>(banners);
        listener = l;
        dots.removeAllViews();
        // Each banner gets one dot, 8 dp square with a 4 dp margin on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < list.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = params.rightMargin = size / 2;
            dots.addView(dot, params);
        }
        // The listener is set before the adapter because instantiating pages calls it right away.
        pager.setAdapter(new BannerAdapter());
        showDot(0);
    }

    public void startImageCycle() {
        // Removing first prevents a second copy of the task when start is called repeatedly, e.g.
        // on each ACTION_UP.
        handler.removeCallbacks(cycleTask);
        handler.postDelayed(cycleTask, DELAY);
    }

    /** 停止轮播 */
    public void pushImageCycle() {
        handler.removeCallbacks(cycleTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Pausing on touch down and resuming on up or cancel keeps the timer from flipping pages
        // during a manual swipe.
        if (action == MotionEvent.ACTION_DOWN) {
            pushImageCycle();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startImageCycle();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Marks only the dot at position as focused; all others get the unfocused image.
     */
    private void showDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(
                    i == position ? R.drawable.point_focused : R.drawable.point_unfocused);
        }
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A placeholder shows until the listener's displayImage fills in the picture.
            image.setImageResource(R.drawable.defalt_pictrue);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the page is created, so clicks report the banner
                    // at that index.
                    listener.onImageClick(list.get(position), position, v);
                }
            });
            container.addView(image);
            listener.displayImage(list.get(position).getPicPath(), image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

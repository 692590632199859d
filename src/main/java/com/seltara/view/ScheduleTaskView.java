/*
 * Shows a horizontally scrolling day timeline of thirty half-hour slots, each 100 px wide and
 * labelled by hour from 8 to 23, on which the user picks one run of slots. The outer scroll view
 * owns the inner drawing view and reads and writes its fields directly. index (first slot) and
 * size (slot count) hold the selection, and mSelectRect is its pixel form, rebuilt as left = index
 * * 100 and right = left + size * 100. Touches on the inner view create, drag or stretch the
 * selection, and short taps it declines fall through to the outer view, which moves the selection
 * to the tapped slot. addTime, delTime and gestures report the new range through
 * changeTextListener, and gestures also call changeTextListener1, so both must be registered
 * first, while a Scroller animates the outer scroll position to keep the edited edge visible.
 */
package com.seltara.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleTaskView extends HorizontalScrollView {

	/**
	 * The scroll view's content; created in init before any other member reads it.
	 */
	InnerTimeView view;
	private String TAG = "TimeTaskView";
	/**
	 * Receives the inner view, not this one, when a touch starts a new selection.
	 */
	View.OnClickListener clickListener;
	/**
	 * Called without null checks from addTime, delTime and touch handling.
	 */
	changeTextListener cText;
	changeTextListener1 cText1;
	
	public ScheduleTaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ScheduleTaskView(Context context, AttributeSet attrs) {
		this(context, attrs ,0);
	}
	
	public ScheduleTaskView(Context context) {
		this(context, null);
	}
	
	/**
	 * The inner view measures itself at a fixed 3100 x 200, wider than the screen, which gives the
	 * scroll view something to scroll.
	 */
	private void init(Context context) {
		initInnertimeview(context);
		view.setFocusableInTouchMode(true);
		view.setFocusable(true);
		LinearLayout containerView = new LinearLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		containerView.setLayoutParams(params);
		containerView.addView(view);
		addView(containerView);
	}

	/**
	 * Grows the selection by one slot at its end while index + size stays below 30, the slot
	 * count, so the end never passes 3000 px. Example: index 28, size 1 gives 29 < 30, so size
	 * becomes 2 and right becomes 3000; the next call does nothing. When the new end lies past the
	 * visible part, a 500 ms scroll brings it into view plus 40 px, the handle's diameter.
	 */
	public void addTime(){
		if(getStartTime()+getDuring()<30){
			view.size++;
			view.mSelectRect.top = (view.mHeight - 20) / 4;
			view.mSelectRect.left = (view.index) * view.mHalfHourWidth;
			view.mSelectRect.right = view.mSelectRect.left + view.size * view.mHalfHourWidth;
			view.postInvalidate();
			cText.changetext(view.index, view.size);
			cText.isAblechange(view.isAbleSelect1(view.index, view.size));
			// A selection starting at slot 0 fails this test, so it gets no scroll and no index
			// update.
			if(view.mSelectRect.left>0&&view.mSelectRect.right<view.mWidth){
				this.getLocalVisibleRect(view.mVisiableRect);
				if(view.mSelectRect.right > view.mVisiableRect.right) {
					int dx = view.mSelectRect.right - view.mVisiableRect.right;
					view.mScroller.startScroll(view.mVisiableRect.left, view.mVisiableRect.top, dx + (int) (2 * view.mRadiusOut), 0, 500);
				}
				// Rounds left to the nearest 100 px slot; left is already a multiple of 100 here,
				// so index keeps its value.
				view.index = view.mSelectRect.left % 100 < 50 ? view.mSelectRect.left / 100 : (view.mSelectRect.left / 100) + 1;
			}else{
				view.isAllowedDraw = false;
			}
		}
	}
	/**
	 * Shrinks by one slot from the end, never below one slot, and scrolls back one slot width when
	 * the start lies left of the visible area.
	 */
	public void delTime(){
		if(view.size>1){
			view.size--;
			view.mSelectRect.top = (view.mHeight - 20) / 4;
			view.mSelectRect.left = (view.index) * view.mHalfHourWidth;
			view.mSelectRect.right = view.mSelectRect.left + view.size * view.mHalfHourWidth;
			view.postInvalidate();
			cText.changetext(view.index, view.size);
			cText.isAblechange(view.isAbleSelect1(view.index, view.size));
			if(view.mSelectRect.left>0&&view.mSelectRect.right<view.mWidth){
				this.getLocalVisibleRect(view.mVisiableRect);
				if(view.mSelectRect.left < view.mVisiableRect.left) {
					int dx = view.mHalfHourWidth;
					view.mScroller.startScroll(view.mVisiableRect.left, view.mVisiableRect.top, -dx, 0, 500);
				}
				view.index = view.mSelectRect.left % 100 < 50 ? view.mSelectRect.left / 100 : (view.mSelectRect.left / 100) + 1;
			}else{
				view.isAllowedDraw = false;
			}
		}
	}
	
	/**
	 * Clears isShow so the inner view's next onDraw takes its else branch, which empties the
	 * selection rectangle and also clears isTouch.
	 */
	public void setDisappear(){
		this.view.isShow=false;
		this.postInvalidate();
	}
	
	/**
	 * Turns "H:mm" strings into slot numbers counted from 8:00: hour minus 8, doubled, plus one
	 * when the minutes end in 30; any other minutes count as the full hour. Example: "9:30" gives
	 * (9-8)*2+1 = 3 and "11:00" gives 6, so left 300, right 600, index 3, size 3. Each string
	 * needs a colon and a numeric hour or split and parseInt throw; null or empty input does
	 * nothing, and listeners are not told.
	 */
	public void setString(String start,String stop){
		Log.e(TAG, "setString start::" + start);
		Log.e(TAG, "setString stop::" + stop);
		if(!TextUtils.isEmpty(start) && !TextUtils.isEmpty(stop)){
			String[] startStrs = start.split(":");
			String[] endStrs = stop.split(":");

			int startIndex = 0;
			int endIndex = 0;

			if (startStrs[1].endsWith("30")) {
				startIndex = (Integer.parseInt(startStrs[0]) - 8) * 2 + 1;
			} else {
				startIndex = (Integer.parseInt(startStrs[0]) - 8) * 2;
			}

			if (endStrs[1].endsWith("30")) {
				endIndex = (Integer.parseInt(endStrs[0]) - 8) * 2 + 1;
			} else {
				endIndex = (Integer.parseInt(endStrs[0]) - 8) * 2;
			}
			int startX = startIndex * view.mHalfHourWidth;
			int endX = endIndex * view.mHalfHourWidth;
			view.mSelectRect.top = (view.mHeight - 20) / 4;
			view.mSelectRect.left = startX;
			view.mSelectRect.right = endX;
			view.mSelectRect.bottom = view.mHeight - 20;
			// The rectangle is drawn only while isTouch and isShow are both true; otherwise the
			// next onDraw replaces it with an empty one.
			view.postInvalidate();
			
			// Scrolls from 0 so the start lands at the left edge, or one slot earlier for a
			// half-hour start: "9:30" scrolls to 200.
			if(start.endsWith("00")){
				view.mScroller.startScroll(0, 0, startX, 0, 500);
			}else{
				view.mScroller.startScroll(0, 0, startX - view.mHalfHourWidth, 0, 500);
			}
			view.index = startIndex;
			view.size = endIndex - startIndex;
		}
	}
	
	/**
	 * Values are 1-based slot numbers: m blocks pixels (m-1)*100 to m*100, the slot with index
	 * m-1. Elements must be Integer, as drawing and isAbleSelect1 unbox them.
	 */
	public void setList(List list){
		this.view.list=list;
		this.view.postInvalidate();
	}

	/**
	 * Slot 0 is 8:00 and each step adds 30 minutes.
	 */
	public int getStartTime(){
		return view.index;
	}

	public int getDuring(){
		return view.size;
	}

	private InnerTimeView initInnertimeview(Context context) {
		view = new InnerTimeView(context, this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Keeps the listener for the inner view to fire instead of handing it to View, so the scroll
	 * view's own click handling is not set up.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		clickListener = onClickListener;
	}

	public interface changeTextListener1 {
		void onshowOutSide();
	}

	public void setchangeLintener1(changeTextListener1 cListener) {
		cText1 = cListener;
	}

	/**
	 * changetext gets the new index and size; isAblechange gets isAbleSelect1's result for that
	 * range.
	 */
	public interface changeTextListener {
		void isAblechange(boolean able);
		void changetext(int index, int size);
	}

	public void setchangeLintener(changeTextListener cListener) {
		cText = cListener;
	}

	/**
	 * Stops an enclosing parent from taking over the gesture from its first event. Each move also
	 * steps the scroll animation through computeScroll, besides the steps taken while drawing.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);// 阻止父视图拦截
				break;
			case MotionEvent.ACTION_MOVE:
				view.computeScroll();
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Tells a tap from a longer press by the time between down and up, taken from the wall clock
	 * and parsed back to milliseconds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String date = sdf.format(System.currentTimeMillis());
				Date d1 = sdf.parse(date);
				view.time1 = d1.getTime();
				System.out.println("当前手指按下的时间是" + view.time1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String date = sdf.format(System.currentTimeMillis());
				Date d2 = sdf.parse(date);
				view.time2 = d2.getTime();
				System.out.println("当前手指抬起的时间是" + view.time2);
				// Under 170 ms counts as a tap: index becomes the slot under the inner view's last
				// touch x, truncated rather than rounded (x = 250 gives slot 2), and
				// isAllowClickMoveSelectArea makes onDraw draw a one-slot rectangle there. size is
				// read from the rectangle before that redraw.
				if((view.time2 - view.time1) < 170){
					System.out.println("时间差值是===" + (view.time2 - view.time1));
					view.index =(int) (view.x/100f);
					view.size = view.mSelectRect.right / 100 - view.mSelectRect.left / 100;
					view.isAllowClickMoveSelectArea = true;
					cText.changetext(view.index, view.size);
					cText1.onshowOutSide();
					cText.isAblechange(view.isAbleSelect1(view.index, view.size));
					view.postInvalidate();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Draws the timeline and selection and lets the user drag or stretch the selection directly.
	 */
	public class InnerTimeView extends View {

		private List<Integer> list = new ArrayList<Integer>();

		
		/**
		 * Pixel width of one slot; index rounding divides by the literal 100 and onDraw clamps at
		 * 3000 (mWidth minus one slot), both of which assume this value.
		 */
		private int mHalfHourWidth = 100;
		/**
		 * Number of divider lines, one more than the 30 slots.
		 */
		private int mIndex = 30 + 1;
		private int mWidth = mHalfHourWidth * (mIndex);
		private int mHeight = 200;
		private ScheduleTaskView mOutClassView;
		
		int index = 1;
		int size = 1;

	

		/**
		 * 100 / 5 = 20 px for the outer handle radius, 16 px for the inner.
		 */
		private float mRadiusOut = mHalfHourWidth / 5;
		 private float mRadiusIn = (4 * mRadiusOut / 5) ;
		 boolean isTouchRectLeft;
		 boolean isTouchRectRight;
		boolean isTouch = false;
		boolean isShow = false;

		boolean isAllowedDraw = false;
		boolean isAllowOperateSelectRect = false;
		boolean isAllowMoveSelectRect = false;
		boolean isAllowClickMoveSelectArea = false;

		/**
		 * Last touch point in content coordinates; the outer view's tap handling reads x too.
		 */
		float x = 0;
		float y = 0;
		long time1,time2;
		/**
		 * Filled by getLocalVisibleRect to find which part of the content is on screen.
		 */
		Rect mVisiableRect = new Rect();

		public InnerTimeView(Context context) {
			super(context, null);
			init(context);
		}

		public InnerTimeView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		/**
		 * The only constructor that sets mOutClassView, which computeScroll needs to move the
		 * scroll view.
		 */
		public InnerTimeView(Context context, ScheduleTaskView timeTaskView) {
			super(context, null);
			mOutClassView = timeTaskView;
			init(context);
		}
		public InnerTimeView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		/**
		 * Ignores the measure specs and always reports 3100 x 200.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int wm = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(mWidth, mHeight);

		}

		/**
		 * Places the first selection at index 1, size 1: left 100, right 200, top 45, bottom 180.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mSelectRect.top = (mHeight - 20) / 4;
			mSelectRect.left = (index) * mHalfHourWidth;
			mSelectRect.right = mSelectRect.left + size * mHalfHourWidth;
			mSelectRect.bottom = mHeight - 20;
		}

		private Paint mDividePaint;
		private TextPaint mTimePaint;
		private Paint mSelectPaint;

		private Paint mUnableSelectPaint;
		private Paint mSelectStatusPaint;
		private Rect mSelectRect;
		private Paint mOperateSelectOutPaint;
		private Paint mOperateSelectInPaint;
		private float mLeftOperateCX;
		private float mLeftOperateCY;
		private float mRightOperateCX;
		private float mRightOperateCY;

		private Scroller mScroller;

		/**
		 * Called from every constructor, so all paints, the rectangle and the Scroller exist
		 * before the first draw.
		 */
		public void init(Context context) {

			mDividePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mDividePaint.setStrokeCap(Paint.Cap.ROUND);
			mDividePaint.setStyle(Paint.Style.FILL);
			mDividePaint.setStrokeWidth(3f);
			mDividePaint.setColor(0xff999999);

			mTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTimePaint.setStrokeCap(Paint.Cap.ROUND);
			mTimePaint.setStyle(Paint.Style.FILL);
			mTimePaint.setTextSize(20);
			mTimePaint.setStrokeWidth(5f);

			mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mSelectPaint.setDither(true);
			mSelectPaint.setColor(0xaef59a73);
			mSelectPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			mSelectStatusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mSelectStatusPaint.setDither(true);
			mSelectStatusPaint.setColor(0xff4ec2df);
			mSelectStatusPaint.setStrokeWidth(5f);
			mSelectStatusPaint.setStyle(Paint.Style.STROKE);

			mUnableSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mUnableSelectPaint.setDither(true);
			mUnableSelectPaint.setColor(0x69696973);
			mUnableSelectPaint.setStyle(Paint.Style.FILL);

			mSelectRect = new Rect();
			mOperateSelectOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mOperateSelectOutPaint.setDither(true);
			mOperateSelectOutPaint.setColor(Color.RED);
			mOperateSelectOutPaint.setStyle(Paint.Style.FILL);

			mOperateSelectInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mOperateSelectInPaint.setDither(true);
			mOperateSelectInPaint.setColor(Color.WHITE);
			mOperateSelectInPaint.setStyle(Paint.Style.FILL);

			mScroller = new Scroller(context);
		}

		
		public String start;
		public String stop;



		/**
		 * Draws dividers and blocked slots, then the selection only while one is active. A
		 * rectangle past either end is shifted back inside 0..3000 with its width kept: left -50,
		 * right 250 becomes 0..300, and left 2900, right 3100 becomes 2800..3000.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawDivide(canvas);

			drawUnableselectArea(canvas);
			if (isTouch && isShow) {
				
				if(mSelectRect.left>=0&&mSelectRect.right<3000){
					drawSelectArea(canvas);
				}else{
					int left = mSelectRect.left;
					int right = mSelectRect.right;
					int top =mSelectRect.top;
					int bottom = mSelectRect.bottom;
					mSelectRect = new Rect();
					if(left<0){
						mSelectRect.left = 0;
						mSelectRect.right = right-left;
					}else{
						mSelectRect.right = 3000;
						mSelectRect.left = 3000-(right-left);
					}
					mSelectRect.top = top;
					mSelectRect.bottom = bottom;
					canvas.drawRect(mSelectRect, mSelectPaint);
					drawSelectAreaOperate(canvas, mSelectRect);
				}
			}else {
				mSelectRect = new Rect();
				canvas.drawRect(mSelectRect, mSelectPaint);
				drawSelectAreaOperate(canvas, mSelectRect);
				isShow = false;
				isTouch = false;
			}
			// After a tap, sets a one-slot rectangle at index and posts another redraw so it
			// appears; this repeats until resetTouchStatus clears the flag on a later ACTION_UP of
			// this view.
			if(isAllowClickMoveSelectArea){
				mSelectRect = new Rect();
				int startSwapArea = (index) * mHalfHourWidth;
				int stopSwapArea = (index +1) * mHalfHourWidth;
				mSelectRect.left = startSwapArea;
				mSelectRect.right = stopSwapArea;
				mSelectRect.top = (ScheduleTaskView.this.view.mHeight - 20) / 4;
				mSelectRect.bottom = ScheduleTaskView.this.view.mHeight - 20;
				this.postInvalidate();
				
			}
			
		}



		/**
		 * Even lines are full-height hour marks labelled (16 + i) / 2, so i = 0 shows 8 and i = 30
		 * shows 23; odd lines are half-hour marks from mid-height down.
		 */
		private void drawDivide(Canvas canvas) {

			for (int i = 0; i < mIndex; i++) {
				if (i % 2 == 0) { // 整点
					canvas.drawLine(i * mHalfHourWidth,
							0, i * mHalfHourWidth  ,
							mHeight - 20, mDividePaint);
					float y = (mHeight - 20) / 4;
					canvas.drawText(((16 + i) / 2) + "时",
							i * mHalfHourWidth + 20,
							y / 3, mTimePaint);
				} else {
					canvas.drawLine(i * mHalfHourWidth,
							(mHeight - 20) / 2,
							i * mHalfHourWidth,
							mHeight - 20, mDividePaint);
				}

			}
			canvas.drawLine(0, mHeight, mWidth, mHeight, mDividePaint);

		}

		private void drawUnableselectArea(Canvas canvas) {

			for (int i = 0; i < list.size(); i++) {
				int m = list.get(i);
				canvas.drawRect(((m - 1) * mHalfHourWidth)
						, (mHeight - 20) / 4, m * mHalfHourWidth
						, mHeight - 20, mUnableSelectPaint);
			}
		}

		private void drawSelectArea(Canvas canvas) {
			canvas.drawRect(mSelectRect, mSelectPaint);

			drawSelectAreaOperate(canvas, mSelectRect);
		}

		/**
		 * Draws only the right-edge handle and stores its centre for hit testing in onTouchEvent;
		 * cy is the rectangle's height minus the radius, so height 135 gives 115.
		 */
		private void drawSelectAreaOperate(Canvas canvas, Rect rect) {

			float cx = rect.right;
			float cy = (rect.bottom - rect.top) - mRadiusOut;
			mRightOperateCX = cx;
			mRightOperateCY = cy;
			canvas.drawCircle(cx, cy, mRadiusOut, mOperateSelectOutPaint);
			canvas.drawCircle(cx, cy, mRadiusIn, mOperateSelectInPaint);

		}

		/**
		 * Returns true for every event it does not pass on, so it keeps the rest of that gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // 0
				x = event.getX();
				y = event.getY();
				// On the first touch of a new selection, snaps index to the nearest divider: x =
				// 260 gives 3 and x = 240 gives 2. The rectangle follows on ACTION_UP.
				if (!isTouch) {
					index = x%100f<50?(int)(x/100):(int)(x/100)+1;
					isTouch = true;
					isShow = true;
					if(clickListener!=null){
						clickListener.onClick(this);
					}
				}
				float operateRadius = mRadiusOut;
				float distanceLeft = Math.abs(x - mSelectRect.left);
				float distanceRight = Math.abs(x - mSelectRect.right);
				// The nearer edge picks the test: within 20 px of that handle's centre resizes,
				// inside the rectangle drags, anything else goes to View so the scroll view can
				// take it. With an empty rectangle both distances are equal, neither branch runs
				// and the touch is kept.
				if (distanceRight < distanceLeft) {// 点靠近右边

					float toRightCircleDistance = getDistanceForPoints(x, y,
							mRightOperateCX, mRightOperateCY);
					if (toRightCircleDistance <= operateRadius){ // 点在右圆内，可以拖动。
						isAllowOperateSelectRect = true;
						isTouchRectRight = true;
					}else if(isInSelectRect(x, y, mSelectRect)) {// 点在矩形内，而矩形允许移动
						isAllowMoveSelectRect = true;
						break;
					}
					else {
						 return super.onTouchEvent(event);
					}
				} else if (distanceLeft < distanceRight) {// 点靠近左边
					float toLeftCircleDistance = getDistanceForPoints(x, y,
							mLeftOperateCX, mLeftOperateCY);
					// The left grab sets only isAllowOperateSelectRect, so ACTION_MOVE redraws
					// without changing the rectangle.
					if (toLeftCircleDistance <= operateRadius) {
						isAllowOperateSelectRect = true;
					}else if(isInSelectRect(x, y, mSelectRect)) {// 点在矩形内，而矩形允许移动
						isAllowMoveSelectRect = true;
						break;
					}
					else{
						return super.onTouchEvent(event);
					}
				}
				
				break;

			case MotionEvent.ACTION_MOVE: // 2

				float movedX = event.getX();
				float movedY = event.getY();

				// 手指间移动距离
				int deltX = (int) (movedX - x);
				x = movedX;
				y = movedY;

				if (isAllowOperateSelectRect) {
					if (isTouchRectRight) {
						// The right edge only moves while the selection stays at least one slot
						// wide and the edge is still inside the content. It is then clamped to
						// the last divider, the end of the last slot.
						if (mSelectRect.right + deltX >= mSelectRect.left+
								mHalfHourWidth&& mSelectRect.right < mWidth) {
							mSelectRect.right += deltX;
						}
						if (mSelectRect.right > mWidth - mHalfHourWidth) {
							mSelectRect.right = mWidth - mHalfHourWidth;
						}
						// Rounds the new right edge to the nearest divider and derives size from
						// it: index 2 with right dragged to 560 gives 6, so size 4.
						int tempSize = mSelectRect.right%100<50?(mSelectRect.right/100):
							(mSelectRect.right/100)+1;
						size = tempSize-index;
					}
					invalidate();
				}

				// The shift is applied either way, but only a rectangle with 0 < left and right <
				// mWidth gets a redraw, scroll or index update here.
				if (isAllowMoveSelectRect ) {
					mSelectRect.left += deltX;
					mSelectRect.right += deltX;
					
					
					if(mSelectRect.left>0&&mSelectRect.right<mWidth){
						
						invalidate();
						this.getLocalVisibleRect(mVisiableRect);
						// Scrolls over 500 ms so the dragged edge plus a handle's width comes into
						// view; a negative distance scrolls left.
						if(mSelectRect.right > mVisiableRect.right) {
							int dx = mSelectRect.right - mVisiableRect.right;
							mScroller.startScroll(mVisiableRect.left, mVisiableRect.top, dx + (int) (2 * mRadiusOut), 0, 500);
						}
						if(mSelectRect.left < mVisiableRect.left) {
							int dx = mSelectRect.left - mVisiableRect.left;
							mScroller.startScroll(mVisiableRect.left, mVisiableRect.top, dx- (int) (2 * mRadiusOut), 0, 500);
						}
						index = mSelectRect.left % 100 < 50 ? mSelectRect.left / 100 : (mSelectRect
								.left / 100) + 1;
					}else 
						isAllowedDraw = false;
				}

				break;

			// Snaps the rectangle to whole slots from index and size and reports the range.
			// isTouch stays set, so the next down keeps index.
			case MotionEvent.ACTION_UP:// 1
				mSelectRect.top = (mHeight - 20) / 4;
				mSelectRect.left = (index) * mHalfHourWidth;
				mSelectRect.right = mSelectRect.left + size * mHalfHourWidth;
				mSelectRect.bottom = mHeight - 20;
				cText.changetext(index, size);
				cText1.onshowOutSide();
				cText.isAblechange(isAbleSelect1(index, size));

				invalidate();
				resetTouchStatus();

				break;
			}

			return true;
		}

		/**
		 * Moves the outer scroll view to the animation's current position and asks for another
		 * frame until the Scroller finishes.
		 */
		@Override
		public void computeScroll() {
			if (mScroller.computeScrollOffset()) {
				mOutClassView.scrollTo(mScroller.getCurrX(),
						mScroller.getCurrY());
				postInvalidate();
			}
			super.computeScroll();
		}

		/**
		 * Clears only the gesture modes; isTouch and isShow stay set, so the selection remains
		 * visible.
		 */
		private void resetTouchStatus() {
			isAllowOperateSelectRect = false;
			isAllowMoveSelectRect = false;
			isAllowClickMoveSelectArea = false;
			isTouchRectRight = false;
		}

		private float getDistanceForPoints(float x1, float y1, float x2,
				float y2) {
			return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
					* (y1 - y2));
		}

		private boolean isInSelectRect(float x, float y, Rect rect) {

			return x > rect.left && x < rect.right && y > rect.top
					&& y < rect.bottom;
		}

		/**
		 * True when no slot in [index, index + size) is blocked; slot i is blocked when list holds
		 * i + 1. Example: list {3} with index 2, size 1 gives false, and with index 3, size 2
		 * gives true. A size of 0 or less gives true.
		 */
		private boolean isAbleSelect1(int index,int size){
			for(int i = index;i<index+size;i++){
				for(int j=0;j<list.size();j++){
					if(i+1 == list.get(j)){
						return false;
					}
				}
			}
			return true;
		}
	}
}

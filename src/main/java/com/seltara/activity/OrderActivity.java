/*
 * Shows meeting-room orders split into five tabs (all, unpaid, refund, completed, cancelled). Each
 * tab is a clickable LinearLayout with a label TextView and an underline view. A click swaps the
 * fragment in the R.id.order_switch container, restyles the labels and shows only the matching
 * underline. Fragments are looked up by the string tags "all", "nopay", "noretu", "completed" and
 * "cancled", and one is created only when the FragmentManager holds none under that tag. onCreate
 * must set manager before init() runs, because init() opens the first transaction.
 */
package com.seltara.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.dao.SelectOrderList;
import com.seltara.fragment.OrderAllFragMent;
import com.seltara.fragment.OrderCancledMent;
import com.seltara.fragment.OrderCompletedMent;
import com.seltara.fragment.OrderNoPayFragment;
import com.seltara.fragment.OrderNoRetuFragment;
import com.seltara.refresh.MyListView;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity implements View.OnClickListener {
	TextView leftTv;
	MyListView listview;
	LinearLayout noresultLayout;
	EditText edittext;
	ImageView deleteImg;
	LinearLayout order_all, order_no_pay, order_no_retu, order_completed,
			order_cancled;
	TextView order_quanbu, order_daizhifu, order_daituikuan, order_yiwancheng,
			order_yiquxiao;
	ViewPager order_page_vp;
	View line_view1, line_view2, line_view3, line_view4, line_view5;
	private FragmentManager manager;
	/**
	 * Text color of the active tab label; normalColor below is used for the other four.
	 */
	int selectedColor = Color.parseColor("#00AAEF");
	int normalColor = Color.parseColor("#494949");
	int page = 0;
	List<SelectOrderList> list = new ArrayList<SelectOrderList>();
	List<SelectOrderList> tempList = new ArrayList<SelectOrderList>();
	List<SelectOrderList> orderList = new ArrayList<SelectOrderList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button starts MainFragmentActivity with a plain Intent rather than
				// calling finish().
				Intent intent = new Intent(OrderActivity.this,MainFragmentActivity.class);
				startActivity(intent);
			}
		});
		TextView title = (TextView) findViewById(R.id.title_titleTv);
		title.setText("会议室订单");
		// Must be assigned before init(), which begins a FragmentTransaction on it.
		manager = getSupportFragmentManager();
		init();
	}

	/**
	 * Binds the five tab containers, labels and underlines, registers this activity as their click
	 * listener, and shows the "all" tab's fragment.
	 */
	private void init() {
		order_all = (LinearLayout) findViewById(R.id.order_all);
		order_no_pay = (LinearLayout) findViewById(R.id.order_no_pay);
		order_no_retu = (LinearLayout) findViewById(R.id.order_no_retu);
		order_completed = (LinearLayout) findViewById(R.id.order_completed);
		order_cancled = (LinearLayout) findViewById(R.id.order_cancled);

		order_quanbu = (TextView) findViewById(R.id.order_quanbu);
		order_daizhifu = (TextView) findViewById(R.id.order_daizhifu);
		order_daituikuan = (TextView) findViewById(R.id.order_daituikuan);
		order_yiwancheng = (TextView) findViewById(R.id.order_yiwancheng);
		order_yiquxiao = (TextView) findViewById(R.id.order_yiquxiao);

		line_view1 = findViewById(R.id.line_view1);
		line_view2 = findViewById(R.id.line_view2);
		line_view3 = findViewById(R.id.line_view3);
		line_view4 = findViewById(R.id.line_view4);
		line_view5 = findViewById(R.id.line_view5);

		order_all.setOnClickListener(this);
		order_no_pay.setOnClickListener(this);
		order_no_retu.setOnClickListener(this);
		order_completed.setOnClickListener(this);
		order_cancled.setOnClickListener(this);
		// Shows the "all" list first. If a fragment tagged "all" is already registered, for
		// example one restored after recreation, it is reused instead of adding a second one.
		FragmentTransaction transaction = manager.beginTransaction();
		if (manager != null && manager.findFragmentByTag("all") != null) {
			transaction.replace(R.id.order_switch,
					manager.findFragmentByTag("all"));
		} else {
			transaction.replace(R.id.order_switch, new OrderAllFragMent(),
					"all");
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// Each click builds one transaction and commits it after the switch. A view id matching no
		// case commits an empty transaction.
		FragmentTransaction transaction = manager.beginTransaction();
		switch (v.getId()) {
		case R.id.order_all:
			// Reuses the tagged fragment if the manager has one; otherwise it creates one under
			// that tag so later clicks find it. The other four cases follow the same pattern with
			// their own tag and fragment class.
			if (manager != null && manager.findFragmentByTag("all") != null) {
				transaction.replace(R.id.order_switch,
						manager.findFragmentByTag("all"));
			} else {
				transaction.replace(R.id.order_switch,
						new OrderAllFragMent(), "all");
			}
			// Sizes and shows this tab's underline before the label colors are updated.
			getwidthSetViewWidthAndCancel(order_quanbu, line_view1);
			order_quanbu.setTextColor(selectedColor);
			order_daizhifu.setTextColor(normalColor);
			order_daituikuan.setTextColor(normalColor);
			order_yiwancheng.setTextColor(normalColor);
			order_yiquxiao.setTextColor(normalColor);
			break;

		case R.id.order_no_pay:
			if (manager != null && manager.findFragmentByTag("nopay") != null) {
				transaction.replace(R.id.order_switch,
						manager.findFragmentByTag("nopay"));
			} else {
				transaction.replace(R.id.order_switch,
						new OrderNoPayFragment(), "nopay");
			}
			getwidthSetViewWidthAndCancel(order_daizhifu, line_view2);
			order_quanbu.setTextColor(normalColor);
			order_daizhifu.setTextColor(selectedColor);
			order_daituikuan.setTextColor(normalColor);
			order_yiwancheng.setTextColor(normalColor);
			order_yiquxiao.setTextColor(normalColor);
			break;

		case R.id.order_no_retu:
			if (manager != null && manager.findFragmentByTag("noretu") != null) {
				transaction.replace(R.id.order_switch,
						manager.findFragmentByTag("noretu"));
			} else {
				transaction.replace(R.id.order_switch,
						new OrderNoRetuFragment(), "noretu");
			}
			getwidthSetViewWidthAndCancel(order_daituikuan, line_view3);
			order_quanbu.setTextColor(normalColor);
			order_daizhifu.setTextColor(normalColor);
			order_daituikuan.setTextColor(selectedColor);
			order_yiwancheng.setTextColor(normalColor);
			order_yiquxiao.setTextColor(normalColor);
			break;

		case R.id.order_completed:
			if (manager != null && manager.findFragmentByTag("completed") != null) {
				transaction.replace(R.id.order_switch,
						manager.findFragmentByTag("completed"));
			} else {
				transaction.replace(R.id.order_switch,
						new OrderCompletedMent(), "completed");
			}
			getwidthSetViewWidthAndCancel(order_yiwancheng, line_view4);
			order_quanbu.setTextColor(normalColor);
			order_daizhifu.setTextColor(normalColor);
			order_daituikuan.setTextColor(normalColor);
			order_yiwancheng.setTextColor(selectedColor);
			order_yiquxiao.setTextColor(normalColor);
			break;

		case R.id.order_cancled:
			if (manager != null && manager.findFragmentByTag("cancled") != null) {
				transaction.replace(R.id.order_switch,
						manager.findFragmentByTag("cancled"));
			} else {
				transaction.replace(R.id.order_switch,
						new OrderCancledMent(), "cancled");
			}
			getwidthSetViewWidthAndCancel(order_yiquxiao, line_view5);
			order_quanbu.setTextColor(normalColor);
			order_daizhifu.setTextColor(normalColor);
			order_daituikuan.setTextColor(normalColor);
			order_yiwancheng.setTextColor(normalColor);
			order_yiquxiao.setTextColor(selectedColor);
			break;
		}
		transaction.commit();
	}

	/**
	 * Measures view1 with UNSPECIFIED specs to get its natural, unconstrained width. view2 gets a
	 * new LinearLayout.LayoutParams of that width and 4 pixels high. Example: a label measuring 96
	 * px gives a 96 x 4 underline. The new params replace any margins or gravity view2 had from
	 * its layout.
	 */
	public void getwidthSetViewWidthAndCancel(View view1, View view2) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view1.measure(w, h);
		int measuredWidthTicketNum = view1.getMeasuredWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				measuredWidthTicketNum, 4);
		view2.setLayoutParams(params);
		// Shows only the underline belonging to the label passed in and hides the other four. A
		// view1 that is none of the five labels gets its width set, but no visibility changes.
		if (view1 == order_quanbu) {
			line_view1.setVisibility(View.VISIBLE);
			line_view2.setVisibility(View.GONE);
			line_view3.setVisibility(View.GONE);
			line_view4.setVisibility(View.GONE);
			line_view5.setVisibility(View.GONE);
		} else if (view1 == order_daizhifu) {
			line_view1.setVisibility(View.GONE);
			line_view2.setVisibility(View.VISIBLE);
			line_view3.setVisibility(View.GONE);
			line_view4.setVisibility(View.GONE);
			line_view5.setVisibility(View.GONE);
		} else if (view1 == order_daituikuan) {
			line_view1.setVisibility(View.GONE);
			line_view3.setVisibility(View.VISIBLE);
			line_view2.setVisibility(View.GONE);
			line_view4.setVisibility(View.GONE);
			line_view5.setVisibility(View.GONE);
		} else if (view1 == order_yiwancheng) {
			line_view1.setVisibility(View.GONE);
			line_view4.setVisibility(View.VISIBLE);
			line_view2.setVisibility(View.GONE);
			line_view3.setVisibility(View.GONE);
			line_view5.setVisibility(View.GONE);
		} else if (view1 == order_yiquxiao) {
			line_view1.setVisibility(View.GONE);
			line_view5.setVisibility(View.VISIBLE);
			line_view2.setVisibility(View.GONE);
			line_view4.setVisibility(View.GONE);
			line_view3.setVisibility(View.GONE);
		}
	}

	/**
	 * Required by BaseActivity; this screen sends no requests, so there are no responses to
	 * handle.
	 */
	@Override
	protected void getData(String result, int dataId) {
	}

	/**
	 * Adds a new fragment for the given tag with transaction.add. The fragment gets no tag, so
	 * onClick's findFragmentByTag will not find it, and each call stacks another instance in the
	 * container. An unrecognised tag commits an empty transaction.
	 */
	public void switchfragment(String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		// Never changes from false, so every branch below always creates a new fragment.
		boolean isAdded = false;
		if ("all".equals(tag)) {
			if (!isAdded) {
				Fragment f1 = new OrderAllFragMent();
				transaction.add(R.id.order_switch, f1);
			}
		} else if ("nopay".equals(tag)) {
			if (!isAdded) {
				Fragment f1 = new OrderNoPayFragment();
				transaction.add(R.id.order_switch, f1);
			}
		} else if ("noretu".equals(tag)) {
			if (!isAdded) {
				Fragment f1 = new OrderNoRetuFragment();
				transaction.add(R.id.order_switch, f1);
			}
		} else if ("completed".equals(tag)) {
			if (!isAdded) {
				Fragment f1 = new OrderCompletedMent();
				transaction.add(R.id.order_switch, f1);
			}
		} else if ("cancled".equals(tag)) {
			if (!isAdded) {
				Fragment f1 = new OrderCancledMent();
				transaction.add(R.id.order_switch, f1);
			}
		}

		transaction.commit();

	}
}

/*
 * Shows the order-confirmation screen for a meeting-room booking and starts payment for it.
 * onCreate reads the booking, the WeChat and Alipay parameter JSON and a jumpType from the
 * launching Intent. initData then parses the payment fields. setShow fills the summary, computes
 * the duration and amount, caches the start, end, room name and door-opening time via Util, and
 * installs a pay-button listener for that jumpType. For jumpType 0, 1, 2 and 4 the button calls
 * setPay once a payment deadline check passes, while jumpType 3 posts a free booking request
 * instead. Results arrive through getData or the Alipay thread and are routed through mHandler,
 * which opens AddMeetingRoomActivity with the booking details.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.MeetingRoomDao;
import com.seltara.dao.PayResult;
import com.seltara.dao.Query;
import com.seltara.dao.QueryDetail;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.OrderInfoUtil2_0;
import com.seltara.util.Util;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for the two payment-method icons, while the pay button gets its
 * listener per jumpType in setShow. Most of its state is set once in onCreate and read later by
 * the click handlers and mHandler.
 */
public class MeetingRoomInviteResultActivity extends BaseActivity implements
		OnClickListener {
	LinearLayout choose_pay, weixin_pay, zhifu_pay;
	ImageLoader mImageLoader;
	RequestQueue mQueue;
	/**
	 * The what code of the Message that the Alipay thread posts with the payV2 result map. It must
	 * differ from 1 and 3, which mHandler uses for the free-booking outcomes.
	 */
	public static final int SDK_PAY_FLAG = 2;
	/**
	 * Alipay fields parsed by initData, keyed by their parameter names.
	 */
	HashMap<String, String> map;
	/**
	 * Holds a single deadline-expired Toast. The pay listeners cancel the previous one before
	 * making a new one, so repeated taps do not queue up several messages.
	 */
	Toast toast;
	ImageView me_order_confirm_img, iszhifuSelected, isweixinSelected,
			me_order_confirm_to;
	TextView me_order_confirm_name, me_order_confirm_time,
			me_order_confirm_per, me_order_confirm_hour,
			me_order_confirm_discount, me_order_confirm_count,
			me_order_confirm_due, me_order_confirm_reduce, pay_sum,
			me_order_pay_sum;
	LinearLayout me_order_reduce;
	Button me_order_confirm_pay_btn;
	MeetingRoomDao dao;
	Query querys;
	/**
	 * Raw JSON strings from the Intent: alimap holds the Alipay order parameters and wxmap the
	 * WeChat prepay parameters, both read with JsonUtil.getStringValue.
	 */
	String alimap, wxmap;
	/**
	 * Static so the static buildOrderParamMap can read them. They are therefore shared by every
	 * instance of this activity, and each initData call overwrites them. price holds the
	 * per-half-hour rate string taken from the univalence extra.
	 */
	static String app_id, out_trade_no, product_code, seller_id, subject,
			timeout_express, total_amount, charset, version, format, method,
			alisign, notify_url, sign_type, timestamp, price;
	String roomName, startTime, endTime, biz_content, urlimg;
	/**
	 * Whole hours of the booking; the half-hour cases display and charge hours + 0.5.
	 */
	int hours = 0;
	IWXAPI api;
	TextView leftTv, nameTv, timeTv, resultTv;
	boolean result;
	UserDao user;
	/**
	 * Rate per half hour, rounded to two decimals. It stays 0 for jumpType 0 with price "0.00",
	 * because the branch that sets it is skipped.
	 */
	float per_price;
	/**
	 * Amount due: per_price times the number of half hours booked.
	 */
	float due;
	/**
	 * Selects where the booking data comes from: 1 and 4 use querys, 0 uses dao plus the time
	 * extras, 2 uses queryDetail and urlimg, and 3 is a free room described by dao. It is -1 when
	 * the extra is missing, and then setShow writes nothing into the views.
	 */
	int jumpType;
	QueryDetail queryDetail;

	/**
	 * Reads every extra before initData, because initData parses wxmap, alimap and biz_content and
	 * setShow then needs both the parsed values and the fields set here. Views must be looked up
	 * before setShow writes into them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mettinginvite_result);
		result = getIntent().getBooleanExtra("result", false);
		roomName = getIntent().getStringExtra("roomName");
		wxmap = getIntent().getStringExtra("wxmap");
		alimap = getIntent().getStringExtra("alimap");
		startTime = getIntent().getStringExtra("startTime");
		endTime = getIntent().getStringExtra("endTime");
		System.out.println("预定的开始的时间是:" + startTime + "    预定的结束的时间是:===" + endTime);

		biz_content = getIntent().getStringExtra("biz_content");
		price = getIntent().getStringExtra("univalence");
		jumpType = getIntent().getIntExtra("jumpType", -1);
		// Each of these may be null if its extra is absent. setShow and mHandler dereference only
		// the object that matches jumpType.
		dao = (MeetingRoomDao) getIntent().getSerializableExtra("dao");
		querys = (Query) getIntent().getSerializableExtra("query");
		queryDetail = (QueryDetail) getIntent().getSerializableExtra(
				"queryDetail");
		urlimg = getIntent().getStringExtra("urlimg");


		// Must run before setShow and before any tap: the jumpType 0 pay listener reads the static
		// timestamp parsed here, and setPay reads the static Alipay fields.
		initData();
		result = getIntent().getBooleanExtra("result", false);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		TextView titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("确认订单");
		me_order_confirm_img = (ImageView) findViewById(R.id.me_order_confirm_img);
		me_order_confirm_name = (TextView) findViewById(R.id.me_order_confirm_name);
		me_order_confirm_time = (TextView) findViewById(R.id.me_order_confirm_time);
		me_order_confirm_per = (TextView) findViewById(R.id.me_order_confirm_per);
		me_order_confirm_hour = (TextView) findViewById(R.id.me_order_confirm_hour);
		me_order_confirm_discount = (TextView) findViewById(R.id.me_order_confirm_discount);
		me_order_confirm_count = (TextView) findViewById(R.id.me_order_confirm_count);
		me_order_confirm_to = (ImageView) findViewById(R.id.me_order_confirm_to);
		me_order_confirm_due = (TextView) findViewById(R.id.me_order_confirm_due);
		me_order_reduce = (LinearLayout) findViewById(R.id.me_order_reduce);
		me_order_confirm_reduce = (TextView) findViewById(R.id.me_order_confirm_reduce);
		pay_sum = (TextView) findViewById(R.id.pay_sum);
		choose_pay = (LinearLayout) findViewById(R.id.choose_pay);
		weixin_pay = (LinearLayout) findViewById(R.id.weixin_pay);
		isweixinSelected = (ImageView) findViewById(R.id.isweixinSelected);
		zhifu_pay = (LinearLayout) findViewById(R.id.zhifu_pay);
		iszhifuSelected = (ImageView) findViewById(R.id.iszhifuSelected);
		me_order_pay_sum = (TextView) findViewById(R.id.me_order_pay_sum);
		me_order_confirm_pay_btn = (Button) findViewById(R.id.me_order_confirm_pay_btn);
		// For now, both icons and the pay button route to onClick. setShow replaces the pay
		// button's listener for jumpType 0 to 4; for any other value a tap reaches onClick, which
		// has no case for the button.
		isweixinSelected.setOnClickListener(this);
		iszhifuSelected.setOnClickListener(this);
		me_order_confirm_pay_btn.setOnClickListener(this);
		// WeChat starts out selected, matching the default selectway of 0.
		isweixinSelected.setImageResource(R.drawable.select);
		iszhifuSelected.setImageResource(R.drawable.noselect);

		setShow();

	}
	/**
	 * Returns startTime minus ten minutes in the same yyyy-MM-dd HH:mm:ss format; for example, a
	 * start at 13:30:00 gives 13:20:00 on the same day. Returns null if startTime does not parse.
	 * Used as the door-opening time for jumpType 0.
	 */
	public String openDoorTime() {
		String openDoor = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = simpleDateFormat.parse(startTime);
			long time = date.getTime() - 10 * 60 * 1000;
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			 openDoor = simpleDateFormat2.format(new Date(time));
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("TAG", "支付宝成功后跳转到支付成功的错误信息是::" + e.getMessage());
		}
		return openDoor;
	}
	/**
	 * Applies the same ten-minute offset to querys.getBeginTime() for jumpType 1 and 4. It is also
	 * called from mHandler after a successful Alipay payment.
	 */
	public String canopenDoorTime() {
		String canopenDoor = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = simpleDateFormat.parse(querys.getBeginTime());
			long time = date.getTime() - 10 * 60 * 1000;
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			canopenDoor = simpleDateFormat2.format(new Date(time));
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("TAG", "支付宝成功后跳转到支付成功的错误信息是::" + e.getMessage());
		}
		return canopenDoor;
	}
	/**
	 * Applies the same offset for jumpType 2, where the start is assembled from the order date and
	 * the first eight characters of the order time string.
	 */
	public String canopenDoorTime1() {
		String canopenDoor = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// getOrderTime is read as a start HH:mm:ss in characters 0 to 7, one separator, then
			// the end time. A shorter string throws StringIndexOutOfBoundsException, which this
			// ParseException catch does not handle.
			Date date = simpleDateFormat.parse(queryDetail.getOrderDate()
					+ " " + queryDetail.getOrderTime().substring(0, 8));
			long time = date.getTime() - 10 * 60 * 1000;
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			canopenDoor = simpleDateFormat2.format(new Date(time));
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("TAG", "支付宝成功后跳转到支付成功的错误信息是::" + e.getMessage());
		}
		return canopenDoor;
	}


	public void setDoorInfo() {

	}

	/**
	 * Builds the Volley queue and image loader, then for the given jumpType fills the summary
	 * views, derives the charged duration from the start and end times, and sets the pay button's
	 * listener. Times are expected as yyyy-MM-dd HH:mm:ss strings. Minutes are only told apart as
	 * :00 or anything else, by checking whether the HH:mm ends in 00.
	 */
	private void setShow() {
		// A fresh request queue and loader are created on every setShow call; here that happens
		// once, from onCreate.
		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		if (jumpType == 1 || jumpType == 4) {
			// After an Alipay success, mHandler parses the cached startTime for every jumpType.
			// For types other than 1 and 4 it also passes the cached end time and room name on to
			// the next screen.
			Util.setParamToCache(this, "startTime", querys.getBeginTime());
			Util.setParamToCache(this, "endTime", querys.getEndTime());
			Util.setParamToCache(this, "roomName",
					querys.getBuildingRoomName());
			Util.setParamToCache(this, "openDoorTime", canopenDoorTime());

			// The tag is set to the URL before the request. The Volley listener then fills the
			// image view, showing the default picture while loading and on error.
			me_order_confirm_img.setTag(querys.getCoverPicId());
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(me_order_confirm_img,
							R.drawable.defalt_pictrue,
							R.drawable.defalt_pictrue);
			mImageLoader.get(querys.getCoverPicId(), listener);
			me_order_confirm_name.setText(querys.getBuildingRoomName());
			System.out.println("传递到支付页的订单的名称是"
					+ querys.getBuildingRoomName() + "传递到支付页的订单的价格是:"
					+ querys.getUnivalence());
			// Rounds the rate to two decimals: "30.456" becomes 3045.6, rounds to 3046, and is
			// divided by 100 to give 30.46.
			per_price = (float) (Math.round(Float.valueOf(querys.getUnivalence())
					.floatValue() * 100)) / 100;
			me_order_confirm_per.setText("¥" + per_price + "/0.5h");

			// substring(5, 16) keeps the MM-dd HH:mm part of the start and substring(10, 16) the
			// HH:mm of the end, so both must be full timestamps of at least 16 characters.
			me_order_confirm_time.setText(querys.getBeginTime()
					.substring(5, 16)
					+ "-"
					+ querys.getEndTime().substring(10, 16));
			// substring(10, 16) includes the space before the hour, which trim removes.
			String start = querys.getBeginTime().substring(10, 16).trim();// 截取成13:30
			String end = querys.getEndTime().substring(10, 16).trim();
			// There are four duration cases. If both times are on the hour, or neither is, the
			// count is end hour minus start hour. A :00 start with a :30 end adds a half hour. A
			// :30 start with a :00 end subtracts one hour and adds a half hour. Only the hour
			// digits before the colon are parsed.
			if (start.endsWith("00")) {
				if (end.endsWith("00")) {
					// Example: 13:00 to 15:00 gives hours 2 and due per_price * 4, one charge per
					// half hour.
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(start.substring(0,
									start.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					// Example: 13:00 to 15:30 gives hours 2, shown as ×2.5h, and due per_price *
					// 5.
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(start.substring(0,
									start.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}
			} else {
				if (end.endsWith("00")) {
					// Example: 13:30 to 15:00 gives 15 - 13 - 1 = 1, shown as ×1.5h, and due
					// per_price * 3.
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(start.substring(0,
									start.indexOf(":")).trim()) - 1;
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					// Example: 13:30 to 15:30 gives hours 2 and due per_price * 4.
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(start.substring(0,
									start.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}

			}
			System.out.println("从全部订单列表中传递的支付信息是:===" + alimap
					+ ",,,,微信是:===" + wxmap);
			// Replaces the listener set in onCreate.
			me_order_confirm_pay_btn
					.setOnClickListener(new OnClickListener() {
						String payEndTime1;

						@Override
						public void onClick(View arg0) {
							try {
								// 订单的支付截止时间
								String payEndTime = querys.getPayEndTime();
								long currentTimeMillis = System
										.currentTimeMillis();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								System.out.println("支付结束的时间是333:===" + payEndTime);
								System.out.println("当前时间的时间戳是:===" + currentTimeMillis);
								Date date = simpleDateFormat
										.parse(payEndTime);
								payEndTime1 = date.getTime() + "";
								System.out
										.println("支付结束时间的时间戳是:=="
												+ payEndTime1);
								// Payment is allowed only while the current epoch millis are
								// strictly before the deadline; otherwise a toast asks the user to
								// pay within the time limit.
								if (currentTimeMillis < Long
										.parseLong(payEndTime1)) {
									setPay();
								} else {
									if (toast == null) {
										toast = Toast.makeText(
												MeetingRoomInviteResultActivity.this,
												"请在规定的时间内完成支付",
												Toast.LENGTH_SHORT);
									} else {
										toast.cancel();
								toast = Toast.makeText(
										MeetingRoomInviteResultActivity.this,
										"请在规定的时间内完成支付",
										Toast.LENGTH_SHORT);
									}
								toast.show();
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					});
		} else if (jumpType == 0) {
			// jumpType 0 books a room from dao, with the time strings passed as extras. The values
			// cached here feed mHandler after an Alipay payment.
			Util.setParamToCache(this, "startTime", startTime);
			Util.setParamToCache(this, "endTime", endTime);
			Util.setParamToCache(this, "roomName", dao.getName());
			Util.setParamToCache(this, "openDoorTime", openDoorTime());

			me_order_confirm_img.setTag(dao.getPictureUrl());
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(me_order_confirm_img,
							R.drawable.defalt_pictrue,
							R.drawable.defalt_pictrue);
			mImageLoader.get(dao.getPictureUrl(), listener);
			me_order_confirm_name.setText(roomName);
			// A rate of exactly "0.00" hides the payment choices and labels the order as free. The
			// duration block below still runs with per_price left at 0, so it writes ¥0.0 into the
			// due and total views.
			if (price.equals("0.00")) {
				choose_pay.setVisibility(View.GONE);
				weixin_pay.setVisibility(View.GONE);
				zhifu_pay.setVisibility(View.GONE);
				me_order_confirm_per.setText("免费");
				me_order_confirm_hour.setText("×");
				me_order_confirm_due.setText("免费");
				me_order_reduce.setVisibility(View.GONE);
				me_order_confirm_count.setVisibility(View.GONE);
				pay_sum.setText("免费");
				me_order_pay_sum.setText("免费");
				me_order_confirm_pay_btn.setText("立即预定");
			} else {
				per_price = (float) (Math.round(Float.valueOf(price)
						.floatValue() * 100)) / 100;
				me_order_confirm_per.setText("¥" + per_price + "/0.5h");
			}

			// Same substring layout as jumpType 1 and 4, applied to the startTime and endTime
			// extras.
			me_order_confirm_time.setText(startTime.substring(5, 16) + "-"
					+ endTime.substring(10, 16));
			String start = startTime.substring(10, 16).trim();// 截取成13:30
			String end = endTime.substring(10, 16).trim();
			if (start.endsWith("00")) {
				if (end.endsWith("00")) {
					// Here the start hour is cut from the full startTime. The first colon sits
					// right after HH, so substring(10, indexOf(":")) yields " HH", and trim leaves
					// the same hour the other branches take from start.
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}
			} else {
				if (end.endsWith("00")) {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim()) - 1;
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}

			}
			// No deadline comes with this case, so the limit is derived from the Alipay timestamp
			// parsed in initData: that time plus 15 minutes.
			me_order_confirm_pay_btn
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// 下单后15分钟内允许支付
							try {
								String createOrderTime = timestamp;
								long currentTimeMillis = System
										.currentTimeMillis();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								System.out.println("当前时间的时间戳是:===" + currentTimeMillis);
								// Example: a timestamp of 10:00:00 allows payment until just
								// before 10:15:00.
								long payEndTime1 = simpleDateFormat
										.parse(createOrderTime).getTime()
										+ 15 * 60 * 1000;
								System.out
										.println("支付结束时间的时间戳是:=="
												+ payEndTime1);
								if (currentTimeMillis < payEndTime1) {
									setPay();
								} else {
									if (toast == null) {
										toast = Toast.makeText(
												MeetingRoomInviteResultActivity.this,
												"请在规定的时间内完成支付",
												Toast.LENGTH_SHORT);
									} else {
										toast.cancel();
										toast = Toast.makeText(
												MeetingRoomInviteResultActivity.this,
												"请在规定的时间内完成支付",
												Toast.LENGTH_SHORT);
									}
									toast.show();
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					});
		} else if (jumpType == 2) {
			// jumpType 2 builds the start and end from the order date plus the two halves of
			// getOrderTime: characters 0 to 7, and everything from character 9 on.
			Util.setParamToCache(this, "startTime", queryDetail.getOrderDate()
					+ " " + queryDetail.getOrderTime().substring(0, 8));
			Util.setParamToCache(this, "endTime", queryDetail.getOrderDate()
					+ " " + queryDetail.getOrderTime().substring(9));
			Util.setParamToCache(this, "roomName", queryDetail.getRoomName());
			Util.setParamToCache(this, "openDoorTime",
					canopenDoorTime1());

			me_order_confirm_img.setTag(urlimg);
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(me_order_confirm_img,
							R.drawable.defalt_pictrue,
							R.drawable.defalt_pictrue);
			mImageLoader.get(urlimg, listener);

			me_order_confirm_name.setText(queryDetail.getRoomName());
			System.out.println("传递到支付页面的得到的价格是:===" + price);
			per_price = (float) (Math.round(Float.valueOf(price)
					.floatValue() * 100)) / 100;
			me_order_confirm_per.setText("¥" + per_price + "/0.5h");

			// Shows the MM-dd of the order date with the HH:mm of the start (characters 0 to 4)
			// and of the end (characters 9 to 13).
			me_order_confirm_time.setText(queryDetail.getOrderDate()
					.substring(5, 10)
					+ " "
					+ queryDetail.getOrderTime().substring(0, 5)
					+ "-"
					+ queryDetail.getOrderTime().substring(9, 14));
			// start1 and end1 are already HH:mm with no leading space. The duration cases and
			// their examples match those for jumpType 1 and 4.
			String start1 = queryDetail.getOrderTime().substring(0, 5).trim();// 截取成13:30
			String end1 = queryDetail.getOrderTime().substring(9, 14).trim();
			if (start1.endsWith("00")) {
				if (end1.endsWith("00")) {
					hours = Integer.parseInt(end1.substring(0,
							end1.indexOf(":")).trim())
							- Integer.parseInt(start1.substring(0,
									start1.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					hours = Integer.parseInt(end1.substring(0,
							end1.indexOf(":")).trim())
							- Integer.parseInt(start1.substring(0,
									start1.indexOf(":")).trim());
				me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}
			} else {
				if (end1.endsWith("00")) {
					hours = Integer.parseInt(end1.substring(0,
							end1.indexOf(":")).trim())
							- Integer.parseInt(start1.substring(0,
									start1.indexOf(":")).trim()) - 1;
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
					// 计算应付金额
					due = (float) (per_price * (2 * (hours + 0.5)));
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				} else {
					hours = Integer.parseInt(end1.substring(0,
							end1.indexOf(":")).trim())
							- Integer.parseInt(start1.substring(0,
									start1.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
					// 计算应付金额
					due = per_price * (hours * 2);
					me_order_confirm_due.setText("¥" + due);
					// 合计金额
					pay_sum.setText("¥" + due);
					me_order_pay_sum.setText("¥" + due);
					System.out.println("应付金额是:===" + due);
				}

			}

			me_order_confirm_pay_btn
					.setOnClickListener(new OnClickListener() {
						String payEndTime1, payEndTime;

						@Override
						public void onClick(View arg0) {
							// 下单后15分钟内允许支付
							try {
								// The deadline is the order's creation time plus 15 minutes. It is
								// computed as epoch millis, kept as a string, and parsed back to a
								// long for the comparison.
								payEndTime = queryDetail.getCreateOrderTime();
								long currentTimeMillis = System
										.currentTimeMillis();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								System.out.println("当前时间的时间戳是:===" + currentTimeMillis);
								Date date = simpleDateFormat
										.parse(payEndTime);
								payEndTime1 = date.getTime() + 15 * 60 * 1000
										+ "";
								System.out
										.println("支付结束时间的时间戳是:=="
												+ payEndTime1);
								if (currentTimeMillis < Long
										.parseLong(payEndTime1)) {
									setPay();
								} else {
									if (toast == null) {
										toast = Toast.makeText(
												MeetingRoomInviteResultActivity.this,
												"请在规定的时间内完成支付",
												Toast.LENGTH_SHORT);
									} else {
										toast.cancel();
										toast = Toast.makeText(
												MeetingRoomInviteResultActivity.this,
												"请在规定的时间内完成支付",
												Toast.LENGTH_SHORT);
									}
									toast.show();
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}

						}
					});
		} else if (jumpType == 3) {
			// jumpType 3 is a free room: no price is read, the payment views are hidden, and only
			// the duration is shown. Unlike the other types, nothing is cached through Util here.
			System.out.println("传递过来的免费会议室的详情是:===" + dao.toString());
			me_order_confirm_img.setTag(dao.getPictureUrl());
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(me_order_confirm_img,
							R.drawable.defalt_pictrue,
							R.drawable.defalt_pictrue);

			mImageLoader.get(dao.getPictureUrl(), listener);
			me_order_confirm_name.setText(dao.getName());
			choose_pay.setVisibility(View.GONE);
			weixin_pay.setVisibility(View.GONE);
			zhifu_pay.setVisibility(View.GONE);
			me_order_confirm_per.setText("免费");
			me_order_confirm_hour.setText("×");
			me_order_confirm_due.setText("免费");
			me_order_reduce.setVisibility(View.GONE);
			me_order_confirm_count.setVisibility(View.GONE);
			pay_sum.setText("免费");
			me_order_pay_sum.setText("免费");
			me_order_confirm_pay_btn.setText("立即预定");

			me_order_confirm_time.setText(startTime.substring(5, 16) + "-"
					+ endTime.substring(10, 16));
			// Same duration cases as jumpType 0, but only the hour label is set, so due stays 0.
			String start = startTime.substring(10, 16).trim();// 截取成13:30
			String end = endTime.substring(10, 16).trim();
			if (start.endsWith("00")) {

				if (end.endsWith("00")) {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");
				} else {

					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");
				}
			} else {
				if (end.endsWith("00")) {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim()) - 1;
					me_order_confirm_hour.setText("×" + (hours + 0.5) + "h");

				} else {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer.parseInt(startTime.substring(10,
									startTime.indexOf(":")).trim());
					me_order_confirm_hour.setText("×" + hours + "h");

				}

			}
			me_order_confirm_pay_btn
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// map2 goes to sendDataToServer, and its reply comes back to getData
							// with dataId 1.
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("roomId", dao.getId() + "");
							map2.put("startTime", startTime);
							map2.put("endTime", endTime);
							Gson gson = new Gson();
							String json = gson.toJson(map2);
							// The token is the MD5 of the Gson JSON of map2 with "android"
							// appended, so any change to map2's contents changes the token as
							// well.
							String url = Constant.addFreeMeetingRoomOrderUrl
									+ "?token="
									+ MD5Utils.MD5Encode(json + "android",
											"UTF-8");
							sendDataToServer(map2, url, 1);

						}
					});

		}

	}

	/**
	 * Parses the WeChat and Alipay parameters from the JSON extras. The WeChat values are only
	 * logged here; setPay reads wxmap again when it builds the request. The Alipay values go into
	 * the static fields used by buildOrderParamMap and setPay.
	 */
	private void initData() {
		// 截取微信支付的参数

		String appid = JsonUtil.getStringValue(wxmap, "appid");
		String noncestr = JsonUtil.getStringValue(wxmap, "noncestr");
		String package1 = JsonUtil.getStringValue(wxmap, "package");
		String partnerid = JsonUtil.getStringValue(wxmap, "partnerid");
		String prepayid = JsonUtil.getStringValue(wxmap, "prepayid");
		String wxsign = JsonUtil.getStringValue(wxmap, "sign");
		String wxtimestamp = JsonUtil.getStringValue(wxmap, "timestamp");
		Log.e("TAG", "解析过的微信支付的数据是:===" + appid + " " + noncestr + " "
				+ package1 + " " + partnerid + " " + prepayid + "  " + wxsign
				+ " " + wxtimestamp);
		// 解析过的支付宝支付参数
		app_id = JsonUtil.getStringValue(alimap, "app_id");
		// The order fields are read from the separate biz_content extra; the envelope fields that
		// follow are read from alimap.
		out_trade_no = JsonUtil.getStringValue(biz_content, "out_trade_no");
		product_code = JsonUtil.getStringValue(biz_content, "product_code");
		seller_id = JsonUtil.getStringValue(biz_content, "seller_id");
		subject = JsonUtil.getStringValue(biz_content, "subject");
		timeout_express = JsonUtil.getStringValue(biz_content,
				"timeout_express");
		total_amount = JsonUtil.getStringValue(biz_content, "total_amount");

		charset = JsonUtil.getStringValue(alimap, "charset");
		version = JsonUtil.getStringValue(alimap, "version");
		format = JsonUtil.getStringValue(alimap, "format");
		method = JsonUtil.getStringValue(alimap, "method");
		alisign = JsonUtil.getStringValue(alimap, "sign");
		notify_url = JsonUtil.getStringValue(alimap, "notify_url");
		sign_type = JsonUtil.getStringValue(alimap, "sign_type");
		timestamp = JsonUtil.getStringValue(alimap, "timestamp");
		map = new HashMap<String, String>();
		map.put("app_id", app_id);
		map.put("out_trade_no", out_trade_no);
		map.put("product_code", product_code);
		map.put("seller_id", seller_id);
		map.put("subject", subject);
		map.put("timeout_express", timeout_express);
		map.put("total_amount", total_amount);
		map.put("charset", charset);
		map.put("version", version);
		map.put("format", format);
		map.put("method", method);
		map.put("sign", alisign);
		map.put("notify_url", notify_url);
		map.put("sign_type", sign_type);
		map.put("timestamp", timestamp);
		Log.e("TAG", "seller_id的值是:" + seller_id);
		Log.e("TAG", "解析过的支付宝支付的数据是:===" + app_id + " " + out_trade_no + " "
				+ product_code + " " + "seller_id的值是:" + seller_id + " " + subject + " "
				+ timeout_express + " " + total_amount + " " + charset + " "
				+ format + " " + method + " " + alisign + " " + sign_type
				+ " " + timestamp + " " + version+" "+"notify_url=="+notify_url);
	}

	/**
	 * Parsed reply to the free-booking request.
	 */
	private ServerResultDao dao2;

	/**
	 * Callback for requests sent with sendDataToServer, where dataId 1 is the free booking from
	 * jumpType 3. The outcome is handed to mHandler, which was created on the main thread with the
	 * activity, so navigation and toasts run there.
	 */
	@Override
	protected void getData(String result, int dataId) {
		System.out.println("免费会议室预订的结果是aaaa:==" + result);
		switch (dataId) {
		case 1:
			dao2 = JsonUtil.getServerResult(result);
			System.out.println("免费会议室预订的结果是:==" + dao2.toString());
			// Notify code "0001" carries responseData holding a query object. "0002" leads to the
			// disabled-room toast, and any other code is ignored.
			if (dao2.getNotifyCode().equals("0001")) {
				// An empty responseData shows a toast and returns before anything reaches
				// mHandler.
				if (TextUtils.isEmpty(dao2.getResponseData())) {
					Util.MyToast(MeetingRoomInviteResultActivity.this,
							"数据为空");
					return;
				}
				String query = JsonUtil.getStringValue(
						dao2.getResponseData(), "query");
				boolean succeed = JsonUtil.getBooleanValue(
						dao2.getResponseData(), "succeed");
				System.out.println("免费会议室预订的结果是00000:==" + succeed);
				// Only the query JSON string travels in the message; mHandler reads succeed and
				// opendoorTime from it again.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = query;
				mHandler.sendMessage(msg);
			} else if (dao2.getNotifyCode().equals("0002")) {
				mHandler.sendEmptyMessage(3);
			}
			break;

		}
	}

	/**
	 * Handles three message codes: SDK_PAY_FLAG with the Alipay result map, 1 with the
	 * free-booking query JSON, and 3 for a disabled room. Both success paths start
	 * AddMeetingRoomActivity without finishing this activity.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// obj is the map returned by PayTask.payV2 on the payment thread.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(MeetingRoomInviteResultActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
					
					String opendoorTime=null;
					try {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// Recomputes the door-opening time as ten minutes before the startTime
						// cached in setShow. If that value does not parse, the catch logs it and
						// the next screen is never opened.
						Date date = simpleDateFormat.parse(Util.getParamFromCache(MeetingRoomInviteResultActivity.this, "startTime"));
						long time = date.getTime() - 10 * 60 * 1000;
						SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						opendoorTime = simpleDateFormat2.format(new Date(time));
						Intent intent = new Intent(
								MeetingRoomInviteResultActivity.this,
								AddMeetingRoomActivity.class);
						// jumpType 1 and 4 read the times straight from querys, while other types
						// use what setShow cached. succeed is false on both paths.
						if (jumpType == 1 || jumpType == 4) {
							intent.putExtra("startTime", querys.getBeginTime());
							intent.putExtra("endTime", querys.getEndTime());
							intent.putExtra("roomName",
									querys.getBuildingRoomName());
							intent.putExtra("opendoorTime",
									canopenDoorTime());
							intent.putExtra("succeed", false);
						} else {
							intent.putExtra("startTime", Util.getParamFromCache(MeetingRoomInviteResultActivity.this, "startTime"));
							intent.putExtra("endTime", Util.getParamFromCache(MeetingRoomInviteResultActivity.this, "endTime"));
							intent.putExtra("roomName", Util.getParamFromCache(MeetingRoomInviteResultActivity.this, "roomName"));
							intent.putExtra("opendoorTime", opendoorTime);
							intent.putExtra("succeed", false);
						}

						startActivity(intent);
					} catch (ParseException e) {
						e.printStackTrace();
						Log.e("TAG", "支付宝成功后跳转到支付成功的错误信息是::" + e.getMessage());
					}
				} else {
					// For any status other than 9000, the memo from the result is shown and the
					// user stays on this screen.
					Toast.makeText(MeetingRoomInviteResultActivity.this,
							payResult.getMemo(), Toast.LENGTH_SHORT).show();
				}
			
				break;
			}
			case 1:

				// On this path opendoorTime comes from the server reply, not from the local
				// ten-minute rule.
				String query = msg.obj + "";
				boolean succeed = JsonUtil
						.getBooleanValue(query, "succeed");
				String opendoorTime = JsonUtil.getStringValue(
						query, "opendoorTime");
				Intent intent = new Intent(
						MeetingRoomInviteResultActivity.this,
						AddMeetingRoomActivity.class);

				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				// dao is set for jumpType 3, the only type that sends request 1.
				intent.putExtra("roomName", dao.getName());
				intent.putExtra("opendoorTime", opendoorTime);
				intent.putExtra("succeed", succeed);
				startActivity(intent);
				break;
			case 3:
				Toast.makeText(MeetingRoomInviteResultActivity.this,
						"该会议室已被禁用", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Builds the unsigned Alipay order parameters from the static fields set in initData, so the
	 * values are null if initData has not run. biz_content is written by string concatenation as a
	 * JSON object with five order fields in a fixed order.
	 */
	public static Map<String, String> buildOrderParamMap(String app_id) {
		Map<String, String> keyValues = new HashMap<String, String>();

		keyValues.put("app_id", app_id);

		keyValues
				.put("biz_content", "{\"timeout_express\":\"" + timeout_express
						+ "\",\"product_code\":\"" + product_code
						+ "\",\"total_amount\":\"" + total_amount
						+ "\",\"subject\":\"" + subject
						+ "\",\"out_trade_no\":\"" + out_trade_no + "\"}");

		keyValues.put("charset", charset);

		// format is fixed to JSON here, while the other envelope values come from the parsed
		// fields.
		keyValues.put("format", "JSON");

		keyValues.put("method", method);

		keyValues.put("notify_url", notify_url);

		keyValues.put("sign_type", sign_type);

		keyValues.put("timestamp", timestamp);

		keyValues.put("version", version);

		System.out.println("请求的map集合参数是:===" + keyValues.toString());
		return keyValues;
	}

	/**
	 * 0 pays with WeChat and 1 with Alipay; only onClick changes it.
	 */
	int selectway = 0;// 0默认微信

	/**
	 * Handles the two payment-method icons: each one sets selectway and swaps the select and
	 * noselect images so exactly one shows as selected.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.isweixinSelected:
			selectway = 0;
			isweixinSelected.setImageResource(R.drawable.select);
			iszhifuSelected.setImageResource(R.drawable.noselect);
			break;
		case R.id.iszhifuSelected:
			selectway = 1;
			iszhifuSelected.setImageResource(R.drawable.select);
			isweixinSelected.setImageResource(R.drawable.noselect);
			break;

		}
	}

	/**
	 * Starts payment with the method held in selectway. Reached only through the deadline checks
	 * in the pay listeners.
	 */
	public void setPay() {
		if (selectway == 0) {
			// The WeChat API object is created and registered on first use, then reused on later
			// taps.
			if (api == null) {
				api = WXAPIFactory.createWXAPI(this, Constant.wx_APPID, true);
				api.registerApp(Constant.wx_APPID);
			}
			// Without the WeChat app installed, the user only sees a toast and no request is sent.
			if (!api.isWXAppInstalled()) {
				Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
				return;

			} else {
				// Each PayReq field is read from wxmap by name, and the server's sign is passed
				// through unchanged.
				PayReq request = new PayReq();
				request.appId = JsonUtil.getStringValue(wxmap, "appid");
				request.partnerId = JsonUtil.getStringValue(wxmap,
						"partnerid");
				request.prepayId = JsonUtil.getStringValue(wxmap,
						"prepayid");
				request.packageValue = JsonUtil.getStringValue(wxmap,
						"package");
				request.nonceStr = JsonUtil.getStringValue(wxmap, "noncestr");
				request.timeStamp = JsonUtil.getStringValue(wxmap,
						"timestamp");
				request.sign = JsonUtil.getStringValue(wxmap, "sign");
				api.sendReq(request);
			}

		} else {
			// Alipay: the order string from buildOrderParamMap gets the server-provided sign
			// appended, URL-encoded as UTF-8.
			Map<String, String> params = buildOrderParamMap(Constant.alipay_APPID);
			String orderParam = OrderInfoUtil2_0.buildOrderParam(params);
			System.out.println("生成签名的集合数据是:===" + params.toString());
			try {
				String sign = URLEncoder.encode(alisign, "utf-8");
				System.out
						.println("签名是:后台===" + alisign + "||" + sign);
				final String orderInfo = orderParam + "&sign=" + sign;
				System.out.println("请求参数是:===" + orderInfo);
				// payV2 blocks until the Alipay flow ends, so it runs on its own thread. The
				// result map is posted to mHandler under SDK_PAY_FLAG.
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(MeetingRoomInviteResultActivity.this);
						Map<String, String> result = alipay.payV2(orderInfo, true);

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};

				Thread payThread = new Thread(payRunnable);
				payThread.start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}

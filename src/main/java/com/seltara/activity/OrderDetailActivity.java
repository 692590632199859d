/*
 * Shows one meeting-room order fetched from the server by the id passed in the starting Intent,
 * and lets the user pay for it, cancel it or delete it. onCreate sends the detail request, getData
 * turns each server reply into a Handler message by request id (1 detail, 2 payment, 3 delete),
 * and the handler updates the screen on the activity's thread. The raw detail JSON is kept in
 * query, and getshowDetail rebuilds a QueryDetail from it whenever one is needed. setShowDetail
 * then sets the visible rows and button actions by order status and works out the duration and
 * amount due from the booked time range.
 */
package com.seltara.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.QueryDetail;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;
import com.seltara.view.UnifyDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class OrderDetailActivity extends BaseActivity implements OnClickListener{
	TextView leftTv;
	private  RequestQueue mQueue;
	private ImageLoader mImageLoader; 
	ImageView order_detail_img;
	TextView detail_status_desc,detail_status_text;
	TextView myorder_item_num,myorder_item_status;
	ImageView myorder_itemImg;
	TextView myorder_item_nameTv,myorder_item_timeTv;
	TextView myorder_item_price,myorder_item_time,me_order_confirm_due;
	TextView  pay_sum,add_order_time;
	TextView  pay_method,sum_pay,return_way,handle_pay,return_pay,return_way1;
	TextView detail_del;
	LinearLayout  retu_due_detail,retu_line,retu_payall,retu_handle_pay,retu_return_pay,retu_return_way,retu_return_way1;
	LinearLayout order_pay_method;
	RelativeLayout order_detail_rel;
	LinearLayout return_money;
	Button detail_item_againBtn;
	
	/**
	 * Amount due, worked out in setShowDetail as the per-slot price times the number of half-hour
	 * slots booked.
	 */
	float due;
	String urlimg;
	String price;
	TextView noCancle_remind;
	/**
	 * Whole-hour part of the booked duration; it stays -1 until setShowDetail parses the time
	 * range.
	 */
	int hours = -1;
	 /**
	  * Read from the "isCancled" extra, with -1 when the extra is absent; for status 4, a value of
	  * 0 picks the user-cancelled text.
	  */
	 int isCancled;  
	String id;
	String orderListbeginTime;
	/**
	 * Runs each reply on the activity's looper so that views are only touched there; msg.obj holds
	 * the query JSON string for cases 1 and 2 and a Boolean for case 3.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Detail reply: the JSON is kept in query first, because setShowDetail and
			// getshowDetail both read that field.
			case 1:
				query=""+msg.obj;
				setShowDetail();
				break;
			// Payment reply: the Alipay and WeChat parameter blocks are sent on as strings, with
			// biz_content read from inside the Alipay block.
			case 2:
				 queryToPay=""+msg.obj;
				String alimap = JsonUtil.getStringValue(queryToPay, "androidAlimap");
				String wxmap = JsonUtil.getStringValue(queryToPay, "wxmap");
				String biz_content = JsonUtil.getStringValue(alimap, "biz_content");
				int jumpType = 2;
				System.out.println("将要传递的价格000000000.....:==="+price);
		    	
				// Builds a new QueryDetail from the detail JSON so that the payment screen gets
				// the order as a Serializable extra.
				QueryDetail queryDetail=getshowDetail();
				Bundle bundle=new Bundle();
				Intent intent=new Intent(OrderDetailActivity.this,MeetingRoomInviteResultActivity.class);
				intent.putExtra("jumpType", jumpType);
				intent.putExtra("urlimg", urlimg);
				intent.putExtra("univalence",price);
				intent.putExtra("wxmap", wxmap);
				intent.putExtra("alimap", alimap);
				intent.putExtra("biz_content", biz_content);
				bundle.putSerializable("queryDetail",queryDetail);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			// Delete reply: the screen closes only when the server reports succeed as true.
			case 3:
				boolean isSucceed= (Boolean) msg.obj;
				if(isSucceed){
					finish();
				}else{
					Toast.makeText(OrderDetailActivity.this, "订单删除失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};
	String query;
	String queryToPay;
	
	private QueryDetail queryDetail;
	/**
	 * Reads the order id, cancel flag, image URL, unit price and start time from the Intent, then
	 * sends the detail request before init binds the views. This order works because the reply
	 * reaches setShowDetail through a queued Handler message, which cannot run until onCreate has
	 * returned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		id=getIntent().getStringExtra("id");
		isCancled=getIntent().getIntExtra("isCancled", -1);
		System.out.println("接收到的订单取消状态的结果是:=="+isCancled);
	 	urlimg = getIntent().getStringExtra("imgurl");
	 	price=getIntent().getStringExtra("price");
	 	orderListbeginTime = getIntent().getStringExtra("beginTime");
	 	System.out.println("传递过来的会议室开始的时间是::"+orderListbeginTime);
	 	
		leftTv=(TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title_titleTv=(TextView) findViewById(R.id.title_titleTv);
		title_titleTv.setText("订单详情");
		
		sendDataTo();
		init();
	}
	
	/**
	 * Asks for the order detail under request id 1; the token is the MD5 of the JSON-encoded
	 * parameter map with "android" appended, and the payment and delete requests sign their
	 * parameters the same way.
	 */
	private void sendDataTo() {
		Map<String,String> map=new HashMap<String,String>();
		map.put("id", String.valueOf(id));
		String params=new Gson().toJson(map);
		String reqStr=Constant.orderDetailUrl+"?token="+MD5Utils.MD5Encode(params+"android","UTF-8");
		sendDataToServer(map, reqStr, 1);
	}
	/**
	 * Binds every view that setShowDetail writes to; only the delete/cancel text gets its click
	 * listener here, while the main button's listener is set once the detail arrives.
	 */
	private void init() {
		order_detail_img=(ImageView) findViewById(R.id.order_detail_img);
		
		detail_status_desc=(TextView) findViewById(R.id.detail_status_desc);
		detail_status_text=(TextView) findViewById(R.id.detail_status_text);
		myorder_item_num=(TextView) findViewById(R.id.myorder_item_num);
		myorder_item_status=(TextView) findViewById(R.id.myorder_item_status);
		myorder_itemImg=(ImageView) findViewById(R.id.myorder_itemImg);
		myorder_item_nameTv=(TextView) findViewById(R.id.myorder_item_nameTv);
		myorder_item_timeTv=(TextView) findViewById(R.id.myorder_item_timeTv);
		myorder_item_price=(TextView) findViewById(R.id.myorder_item_price);
		myorder_item_time=(TextView) findViewById(R.id.myorder_item_time);
		me_order_confirm_due=(TextView) findViewById(R.id.me_order_confirm_due);
		noCancle_remind=(TextView) findViewById(R.id.noCancle_remind);
		pay_sum=(TextView) findViewById(R.id.pay_sum);
		add_order_time=(TextView) findViewById(R.id.add_order_time);
		  
		pay_method=(TextView) findViewById(R.id.pay_method);
		 
		sum_pay=(TextView) findViewById(R.id.sum_pay);
		handle_pay=(TextView) findViewById(R.id.handle_pay);
		 
		 
		return_pay=(TextView) findViewById(R.id.return_pay);
		return_way=(TextView) findViewById(R.id.return_way);
		return_way1=(TextView) findViewById(R.id.return_way1);
		detail_del=(TextView) findViewById(R.id.detail_del);
		detail_item_againBtn=(Button) findViewById(R.id.detail_item_againBtn);
		
		retu_due_detail=(LinearLayout) findViewById(R.id.retu_due_detail);
		retu_line=(LinearLayout) findViewById(R.id.retu_line);
		retu_payall=(LinearLayout) findViewById(R.id.retu_payall);
		retu_handle_pay=(LinearLayout) findViewById(R.id.retu_handle_pay);
		retu_return_pay=(LinearLayout) findViewById(R.id.retu_return_pay);
		retu_return_way=(LinearLayout) findViewById(R.id.retu_return_way);
		retu_return_way1=(LinearLayout) findViewById(R.id.retu_return_way1);
		order_pay_method=(LinearLayout) findViewById(R.id.order_pay_method);
		order_detail_rel=(RelativeLayout) findViewById(R.id.order_detail_rel);
		return_money=(LinearLayout) findViewById(R.id.return_money);
		detail_del.setOnClickListener(this);
	};
	/**
	 * Sorts server replies by the request id given to sendDataToServer; "0001" is the success
	 * code, and only a failed detail request shows the server's message, while failed payment or
	 * delete replies are dropped.
	 */
	@Override
	protected void getData(String result, int dataId) {
		Message msg=new Message();
		switch (dataId) {
		case 1:
			ServerResultDao dao1=JsonUtil.getServerResult(result);
			System.out.println("点击的订单详情是:==="+dao1.toString());
			if(dao1.getNotifyCode().equals("0001")){
				String query=JsonUtil.getStringValue(dao1.getResponseData(), "query");
				System.out.println("点击的订单的详情是00000"+query);
				msg.what=1;
				msg.obj=query;
				handler.sendMessage(msg);
			}else{
				Util.MyToast(OrderDetailActivity.this, dao1.getNotifyInfo());
			}
			break;
        case 2:
			
			ServerResultDao dao2=JsonUtil.getServerResult(result);
			System.out.println("点击去支付请求下来的数据是:==="+dao2.toString());
			if(dao2.getNotifyCode().equals("0001")){
				String query=JsonUtil.getStringValue(dao2.getResponseData(), "query");
				System.out.println("点击去支付的数据是00000"+query);
				msg.what=2;
				msg.obj=query;
				handler.sendMessage(msg);
			}
			break;
        case 3:
			
			ServerResultDao dao3=JsonUtil.getServerResult(result);
			if(dao3.getNotifyCode().equals("0001")){
				boolean isSucceed=JsonUtil.getBooleanValue(dao3.getResponseData(), "succeed");
				msg.what=3;
				msg.obj=isSucceed;
				handler.sendMessage(msg);
			}
			
			break;
			
		default:
			break;
		}
	};
	
	 
	/**
	 * Sets the default "book again" action first, and the status-0 branch then replaces it with a
	 * payment action. A new Volley queue is created on each call and is the one onDestroy stops.
	 */
	public void setShowDetail() {
		queryDetail=getshowDetail();
		System.out.println("点击的订单的详情是MMM=="+query);
		myorder_item_num.setText("订单号:"+queryDetail.getBillNo());
		myorder_item_nameTv.setText(queryDetail.getRoomName());
		detail_item_againBtn.setText("再次预订");
		detail_item_againBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			 
				Intent intent=new Intent(OrderDetailActivity.this,MeetingActivity.class);
				startActivity(intent);
			}
		});
		// Status 0, awaiting payment: the deadline is 15 minutes after createOrderTime, read as
		// hour from characters 11–12 and minute from 14–15 of a "yyyy-MM-dd HH:mm" style string.
		if(queryDetail.getOrderStatus()==0){
			detail_status_desc.setText("等待买家付款");
		   	int order_min=Integer.valueOf(queryDetail.getCreateOrderTime().substring(14, 16));
		   	int order_hour=Integer.valueOf(queryDetail.getCreateOrderTime().substring(11, 13));
		   	// Worked examples: created 10:20 gives 10:35; created 10:50 gives 50+15-60=5, which is
		   	// padded to 11:05; created 10:58 gives 11:13.
		   	if(order_min<45){
			   	detail_status_text.setText("请在"+order_hour+":"+(order_min+15)+"前完成支付");
		   	}else if(order_min+15-60<10){
			   	detail_status_text.setText("请在"+(order_hour+1)+":0"+(order_min+15-60)+"前完成支付");
		   	}else{
		   		detail_status_text.setText("请在"+(order_hour+1)+":"+(order_min+15-60)+"前完成支付");
		   	}
		   	
		    myorder_item_status.setText("待支付");
			order_detail_img.setImageResource(R.drawable.nopay);
			pay_method.setText("暂无");
			 
			detail_item_againBtn.setText("去支付");
			
			retu_due_detail.setVisibility(View.GONE);
			retu_line.setVisibility(View.GONE);
			retu_payall.setVisibility(View.GONE);
			retu_handle_pay.setVisibility(View.GONE);
			retu_return_pay.setVisibility(View.GONE);
			retu_return_way.setVisibility(View.GONE);
			retu_return_way1.setVisibility(View.GONE);
			//去支付跳转点击事件
			detail_item_againBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Sends the payment request under id 2; on success the handler opens the
				    // payment result screen.
				    Map<String,String> map=new HashMap<String,String>();
					map.put("id", String.valueOf(id));
					String params=new Gson().toJson(map);
					String reqStr=Constant.payMeetingRoomOrder+"?token="+MD5Utils.MD5Encode(params+"android","UTF-8");
					sendDataToServer(map, reqStr, 2);
				}
			});
		}else if(queryDetail.getOrderStatus()==1){
			// Status 1, not yet used: the delete text turns into "cancel order", and the
			// payment-method row comes back only for a paid order ("0.00" means free).
			myorder_item_status.setText("待使用");
			order_detail_rel.setVisibility(View.GONE);
			order_pay_method.setVisibility(View.GONE);
			return_money.setVisibility(View.GONE);
			detail_del.setText("取消订单");
			
			noCancle_remind.setVisibility(View.VISIBLE);
			noCancle_remind.setText("*会议室开始十五分钟内不可取消");
			
			if(!price.equals("0.00")){
				order_pay_method.setVisibility(View.VISIBLE);
			}
			
		}else if(queryDetail.getOrderStatus()==2){
			// Status 2, in use: the reminder is shown, and onClick refuses to delete the order.
			myorder_item_status.setText("使用中");
			order_detail_rel.setVisibility(View.GONE);
			return_money.setVisibility(View.GONE);
			order_pay_method.setVisibility(View.GONE);
			     
			noCancle_remind.setVisibility(View.VISIBLE);
			
		}else if(queryDetail.getOrderStatus()==3){
			// Status 3, completed: as with status 1, the payment row is shown again only when the
			// order was not free.
			myorder_item_status.setText("已完成");
			order_detail_rel.setVisibility(View.GONE);
			order_pay_method.setVisibility(View.GONE);
			return_money.setVisibility(View.GONE);
			if(!price.equals("0.00")){
				order_pay_method.setVisibility(View.VISIBLE);
			}
		}else if(queryDetail.getOrderStatus()==4){
			// Status 4, cancelled: a cancel flag of 0 or a free order counts as cancelled by the
			// user, and anything else as closed by the system for non-payment. Payment type "1" is
			// WeChat and "2" is Alipay; refund status "0" means not refunded and "1" means
			// refunded.
			if(isCancled == 0 || price.equals("0.00")){
				detail_status_text.setText("订单已取消,用户自主取消");
			}else{
				detail_status_text.setText("订单超时未支付,系统自动关闭");
			}
			myorder_item_status.setText("已取消");
			if(price.equals("0.00")){
				order_pay_method.setVisibility(View.GONE);
				return_money.setVisibility(View.GONE);
			}
			
			sum_pay.setText(queryDetail.getTotalFee());
			return_pay.setText(queryDetail.getRefundFee());
			
			if(queryDetail.getPayType().equals("1")){
				return_way.setText("微信");
			}else if(queryDetail.getPayType().equals("2")){
				return_way.setText("支付宝");
			}
			if(queryDetail.getRefundstatus().equals("0")){
				return_way1.setText("未退款");
			}else if(queryDetail.getRefundstatus().equals("1")){
				return_way1.setText("已退款");
			}
			 
			
			
		}else if(queryDetail.getOrderStatus()==5){
			// Status 5, refunding: shows the total and the refund amounts; onClick also refuses to
			// delete in this state.
			order_detail_rel.setVisibility(View.GONE);
			myorder_item_status.setText("退款中");
			
			sum_pay.setText(queryDetail.getTotalFee());
			 
			return_pay.setText(queryDetail.getRefundFee());
			 
			
		}else if(queryDetail.getOrderStatus()==6){
			
			myorder_item_status.setText("已取消");
		}
	 
		// orderTime is expected to have the start time at characters 0–4 and the end time at 9–13,
		// and orderDate is shown as MM-dd taken from characters 5–9.
		String time=queryDetail.getOrderTime().substring(0, 5)+"-"+queryDetail.getOrderTime().substring(9, 14);
		myorder_item_timeTv.setText(queryDetail.getOrderDate().substring(5, 10)+" "+time);
		add_order_time.setText(queryDetail.getCreateOrderTime());
	 
		
		//myorder_itemImg
		mQueue = Volley.newRequestQueue(this);
		// The image view is tagged with its URL, and the default picture is used both while
		// loading and on error.
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		myorder_itemImg.setTag(urlimg);
		ImageListener listener = ImageLoader.getImageListener(myorder_itemImg,
				R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
		mImageLoader.get(urlimg, listener);
	 
	    // per_price is set only for paid orders, so for a free order it stays 0 and due comes out
	    // as 0.
	    if(price.equals("0.00")){
	    	myorder_item_price.setText("免费");
	    }else{
	    	// Rounds to two decimals: "12.345" becomes 1234.5, rounds to 1235 and gives 12.35.
	    	per_price=(float)(Math.round(Float.valueOf(price) * 100)) / 100;	    
	    	myorder_item_price.setText("¥"+price);
	    }
	     
	    // The price is per half-hour slot, and any start or end not ending in "00" is treated as
	    // half past the hour.
	    String beginTime=queryDetail.getOrderTime().substring(0, 5).trim();
	    System.out.println("会议室开始的时间是::"+queryDetail.getOrderTime());
	    String endTime=queryDetail.getOrderTime().substring(9, 14).trim();
	    if(beginTime.endsWith("00")){
	    	if(endTime.endsWith("00")){
				// Both ends on the hour: 09:00–11:00 gives hours=2, which is 4 slots, so due is
				// per_price*4; due is also stored in the cache under "due".
				hours =Integer.parseInt(endTime.substring(0, endTime.indexOf(":")).trim())
						-Integer.parseInt(beginTime.substring(0, beginTime.indexOf(":")).trim());
				myorder_item_time.setText("×"+hours+"h");
				due = per_price * (hours* 2);
				Util.setParamToCache(OrderDetailActivity.this, "due",String.valueOf(due));
				if(price.equals("0.00")){
					me_order_confirm_due.setText("免费");
					pay_sum.setText("免费");
				}else{
					me_order_confirm_due.setText("¥"+due);
					pay_sum.setText("¥"+due);
				}
				System.out.println("应付金额是:==="+due);
			}else{
				// Start on the hour and end at half past: 09:00–11:30 gives hours=2, shown as
				// 2.5h, which is 5 slots.
				hours =Integer.parseInt(endTime.substring(0, endTime.indexOf(":")).trim())
						-Integer.parseInt(beginTime.substring(0, beginTime.indexOf(":")).trim());
				myorder_item_time.setText("×"+(hours+0.5)+"h");
				due = (float) (per_price * (2*(hours + 0.5)));
				Util.setParamToCache(OrderDetailActivity.this, "due",String.valueOf(due));
				if(price.equals("0.00")){
					me_order_confirm_due.setText("免费");
					pay_sum.setText("免费");
				}else{
					me_order_confirm_due.setText("¥"+due);
					pay_sum.setText("¥"+due);
				}
				System.out.println("应付金额是:==="+due);
			}
	    }else{
	    	if(endTime.endsWith("00")){
				// Start at half past and end on the hour: 09:30–11:00 gives 11-9-1=1, shown as
				// 1.5h, which is 3 slots.
				hours =Integer.parseInt(endTime.substring(0, endTime.indexOf(":")).trim())
						-Integer.parseInt(beginTime.substring(0, beginTime.indexOf(":")).trim())-1;
				myorder_item_time.setText("×"+(hours+0.5)+"h");
				due = (float) (per_price * (2*(hours + 0.5)));
				if(price.equals("0.00")){
					me_order_confirm_due.setText("免费");
					pay_sum.setText("免费");
				}else{
					me_order_confirm_due.setText("¥"+due);
					pay_sum.setText("¥"+due);
				}
				System.out.println("应付金额是:==="+due);
			}else{
				// Both ends at half past: 09:30–11:30 gives hours=2, shown as 2h, which is 4
				// slots.
				hours =Integer.parseInt(endTime.substring(0, endTime.indexOf(":")).trim())
						-Integer.parseInt(beginTime.substring(0, beginTime.indexOf(":")).trim());
				myorder_item_time.setText("×"+hours+"h");
				due = per_price * (hours* 2);
				if(price.equals("0.00")){
					me_order_confirm_due.setText("免费");
					pay_sum.setText("免费");
				}else{
					me_order_confirm_due.setText("¥"+due);
					pay_sum.setText("¥"+due);
				}
				System.out.println("应付金额是:==="+due);
			}
	    }
		// Runs after the status branches, so it replaces any earlier "none" text whenever payType
		// is "1" or "2".
		if(queryDetail.getPayType().equals("1")){
			pay_method.setText("微信");
		}else if(queryDetail.getPayType().equals("2")){
			pay_method.setText("支付宝");
		}else{
			pay_method.setText("暂无");
		}
	}
	/**
	 * Per-slot unit price rounded to cents; it is written only by setShowDetail.
	 */
	private float per_price;
	/**
	 * Builds a new QueryDetail from the query JSON on every call. id and orderStatus must be
	 * numeric strings, or parsing throws before anything is returned.
	 */
	public QueryDetail getshowDetail(){
		
		//把JSON字符串转换为QueryDetail类
		long id=Long.parseLong(JsonUtil.getStringValue(query, "id"));
		 
		int orderStatus=Integer.valueOf(JsonUtil.getStringValue(query, "orderStatus"));
		String billNo=JsonUtil.getStringValue(query, "billNo");
		String createOrderTime=JsonUtil.getStringValue(query, "createOrderTime");
		String payType=JsonUtil.getStringValue(query, "payType");
		String roomName=JsonUtil.getStringValue(query, "roomName");
		String orderDate=JsonUtil.getStringValue(query, "orderDate");
		String orderTime=JsonUtil.getStringValue(query, "orderTime");
		
		String totalFee=JsonUtil.getStringValue(query, "totalFee");
		String refundFee=JsonUtil.getStringValue(query, "refundFee");
		String refundRate=JsonUtil.getStringValue(query, "refundRate");
		
		String refundstatus=JsonUtil.getStringValue(query, "refundstatus");
		
		QueryDetail querydetail=new QueryDetail();
		querydetail.setId(id);
		querydetail.setOrderStatus(orderStatus);
		querydetail.setBillNo(billNo);
		querydetail.setCreateOrderTime(createOrderTime);
		querydetail.setPayType(payType);
		querydetail.setRoomName(roomName);
		querydetail.setOrderDate(orderDate);
		querydetail.setOrderTime(orderTime);
		
		
		querydetail.setTotalFee(totalFee);
		querydetail.setRefundFee(refundFee);
		querydetail.setRefundRate(refundRate);
		
		querydetail.setRefundstatus(refundstatus);
		
		return querydetail;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_del:
			// queryDetail is set only by setShowDetail, so taps that come before the detail reply
			// do nothing.
			if(queryDetail == null){// 详情还未返回
				break;
			}
			// Statuses 2 (in use) and 5 (refunding) cannot be removed; status 1 goes to
			// cancellation, and every other status asks for confirmation before deleting.
			if(queryDetail.getOrderStatus()==2 ||queryDetail.getOrderStatus()==5){
				Toast.makeText(OrderDetailActivity.this, "该订单不可删除", Toast.LENGTH_SHORT).show();
			}else{
				if(queryDetail.getOrderStatus()==1){
					 try {
						// Adds 900000 ms (15 minutes) to now, then compares against the start time
						// passed from the list. For example, a start of 14:00 tapped at 13:50
						// gives 14:05, which is not earlier than 14:00, so cancelling is refused.
						long nowTime = System.currentTimeMillis() + 900000;
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						long begintime = format.parse(orderListbeginTime).getTime();
						if(nowTime < begintime){
							Intent intent=new Intent(OrderDetailActivity.this,CancleOrderActivity.class);
							intent.putExtra("id", String.valueOf(queryDetail.getId()));
							// FORWARD_RESULT makes the cancel screen's result go to whoever
							// started this activity instead of coming back here.
							intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);// 取消的结果交给打开详情的订单列表
							startActivity(intent);
						}else{
							Toast.makeText(OrderDetailActivity.this, "会议室开始前15分钟不能取消订单", Toast.LENGTH_SHORT).show();
						}
					} catch (ParseException e) {
						e.printStackTrace();
						Log.e("TAG", "ParseException::"+e.getMessage());
					}
					
				}else{
					// The confirm dialog sends the delete request under id 3, and the handler
					// closes this screen only when the server reports success.
					UnifyDialog.Builder builder=new UnifyDialog.Builder(this);
					builder.setMessage("您确定要删除订单吗?");
					builder.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, 
												final int which) {
								dialog.dismiss();
								// The id is read again from the raw detail JSON instead of from
								// queryDetail.
								long id=Long.parseLong(JsonUtil.getStringValue(query, "id"));
								Map<String,String> map=new HashMap<String,String>();
								map.put("id", ""+id);
								String params=new Gson().toJson(map);
								String reqStr=Constant.deleteOrderUrl+"?token="+MD5Utils.MD5Encode(params+"android","UTF-8");
								sendDataToServer(map, reqStr, 3);
							}
					});
					builder.setNegativeButton("取消", 
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, 
												int which) {
								dialog.dismiss();
							}
					});
					builder.create().show();
				}
			}
			break;
		
		default:
			break;
		}
		
		
		
	}

	/**
	 * Stops the Volley queue that setShowDetail created; it is null if the detail never arrived.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mQueue != null)
			mQueue.stop();
	}

}

/*
 * Loads a paged list of meeting-room orders into a pull-to-refresh list and shows each order with
 * a fixed status label. onActivityCreated calls sendDataTo, which sends request id 1 through
 * sendDataToServer. getData parses the reply into tempList and signals the handler. The handler
 * appends tempList to list, copies list into orderList and creates or refreshes OrderAdapter.
 * Pulling down resets page and list before reloading. Pulling up loads again only while the
 * accumulated count is a multiple of 20. sendDataToser sends a separate key request as id 4, whose
 * config string getData forwards as message 4.
 */
package com.seltara.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.activity.MeetingActivity;
import com.seltara.activity.OrderActivity;
import com.seltara.activity.OrderDetailActivity;
import com.seltara.dao.Query;
import com.seltara.dao.ServerResultDao;
import com.seltara.refresh.MyListView;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：我的订单（退款中）
 */
public class OrderNoRetuFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView myorder_refersh_view;
	private MyListView myorder_listview;
	private LinearLayout oresultLayout;
	/**
	 * Set from getActivity only on the first onCreateView; the adapter, toasts and every Intent in
	 * this class use it.
	 */
	OrderActivity context;
	Query query;
	/**
	 * beginTime, endTime and hours are shared fields that each getView call overwrites, so they
	 * only hold the values of the most recently bound row.
	 */
	String beginTime,endTime;
	int hours;
	String keyword = "";
	/**
	 * Zero-based page number sent with each list request; only the handler advances it, and
	 * onHeaderRefresh resets it.
	 */
	int page = 0;
	/**
	 * list accumulates every page received, tempList holds only the latest page, and orderList is
	 * the adapter's backing list, refilled from list.
	 */
	List<Query> list = new ArrayList<Query>();
	List<Query> tempList = new ArrayList<Query>();
	List<Query> orderList = new ArrayList<Query>();
	Query order;
	OrderAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, null);
		myorder_refersh_view = (PullToRefreshView) view.findViewById(R.id.myorder_refersh_view);
		myorder_listview = (MyListView) view.findViewById(R.id.myorder_listview);
		oresultLayout = (LinearLayout) view.findViewById(R.id.myorder_noresultLayout);
		if(context == null){
			context = (OrderActivity) getActivity();
		}
		myorder_refersh_view.setOnHeaderRefreshListener(this);
        myorder_refersh_view.setOnFooterRefreshListener(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// First load, sent with page 0.
		sendDataTo();
	
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void getData(String result, int requestId) {
		switch (requestId) {
		case 1:
			//加载订单列表信息
			ServerResultDao listDao = JsonUtil.getServerResult(result);
			System.out.println("请求下来的订单列表的信息是:==="+listDao.toString());
			// Any notify code other than "0001" only shows a toast, but message 1 is still sent so
			// the refresh indicators finish; tempList then keeps whatever the caller left in it,
			// which is empty after a refresh.
			if (listDao.getNotifyCode().equals("0001")) {
				// tempList may end up null when the "query" value is absent, which is why the
				// handler checks for null before using it.
				tempList = new Gson().fromJson(
						JsonUtil.getStringValue(listDao.getResponseData()+"", "query"),
						new TypeToken<List<Query>>() {
						}.getType());
				for(int i=0;i<tempList.size();i++){
					Log.e("TAG", "解析后的订单信息的数据是:=="+tempList.get(i).getCoverPicId());
				}
				// The list and views are changed in the handler, not here.
				handler.sendEmptyMessage(1);
			} else {
				Util.MyToast(context, listDao.getNotifyInfo());
				handler.sendEmptyMessage(1);
			}
			break;
		
		case 4:
			// 获取秘钥
			ServerResultDao keyDao = JsonUtil.getServerResult(result);
			Message message;
			if(keyDao.getNotifyCode().equals("0001"))
			{
				String config = JsonUtil.getStringValue(keyDao.getResponseData(), "config");
				System.out.println("获取到的钥匙信息是:"+config.toString());
				message = new Message();
				message.what = 4;
				message.obj = config;
				handler.sendMessage(message);
			}
			else
			{
				Util.MyToast(context, keyDao.getNotifyInfo());
			}
			
			break;
		}
	}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Completion of the header and footer indicators is delayed by 1000 ms. The first
				// header call records an update label and the second closes the header.
				myorder_refersh_view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						myorder_refersh_view.onHeaderRefreshComplete("更新于:"+Calendar.getInstance().getTime().toLocaleString());
						myorder_refersh_view.onHeaderRefreshComplete();
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
				// An empty page shows the no-result layout only on the first page; an empty later
				// page leaves the current rows visible.
				if(tempList == null || tempList.size()<=0){
					if(page == 0){
						oresultLayout.setVisibility(View.VISIBLE);
						myorder_listview.setVisibility(View.GONE);
					}
				}else{
					oresultLayout.setVisibility(View.GONE);
					myorder_listview.setVisibility(View.VISIBLE);
					// The size is tested before appending. For example, the first load starts with
					// 0 rows, so page goes from 0 to 1 and 20 rows are added; a footer load then
					// asks for page 1. If the first load returned 7 rows, page still becomes 1,
					// but 7 is not a multiple of 20, so onFooterRefresh stops loading.
					if(list.size()%20 == 0){
						page++;
					}
					
					list.addAll(tempList);
					// The adapter keeps a reference to orderList, so later pages refill that same
					// list object instead of replacing it.
					if(adapter == null){
						orderList.addAll(list);
						adapter = new OrderAdapter(context, orderList);
						myorder_listview.setAdapter(adapter);
					}else{
						orderList.clear();
						orderList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}
				
				break;
				
			default:
				break;
			}
		};
	};
	/**
	 * 下拉刷新
	 */
	@Override
	public void  onHeaderRefresh(PullToRefreshView view) {
		// Resetting page and clearing list makes the handler rebuild the rows from the first page,
		// not append to the old ones.
		if(isNetworkConnected()){
			page = 0;
			if(tempList != null){
				tempList.clear();
			}
			list.clear();
			sendDataTo();
		}else{
			myorder_refersh_view.postDelayed(new Runnable() {
				@Override
				public void run() {
					myorder_refersh_view.onHeaderRefreshComplete();
				}
			}, 1000);
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(isNetworkConnected()){
			// A count that is not a multiple of 20 means the last page came back short, so there
			// is nothing more to request. A count of 0 passes this test and triggers a load.
			if(list.size()%20 != 0){
				Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				myorder_refersh_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
			}else{
				if(tempList != null){
					tempList.clear();
				}
				sendDataTo();
			}
		}else{
			myorder_refersh_view.postDelayed(new Runnable() {
				@Override
				public void run() {
					myorder_refersh_view.onFooterRefreshComplete();
				}
			}, 1000);
		}
	}
	class OrderAdapter extends BaseAdapter{
		List<Query> orderList;
		RequestQueue mQueue;
		ImageLoader mImageLoader;
		
		public OrderAdapter(Context context,List<Query> orderList) {
			// Each adapter creates its own Volley queue; onDestroy stops it.
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new  ImageLoader(mQueue,new BitmapCache());
			this.orderList = orderList;
		}
		@Override
		public int getCount() {
			return orderList!=null?orderList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;
			if (convertView == null) {
				viewholder = new ViewHolder();
				convertView = View.inflate(context, R.layout.myorder_item, null);
				viewholder.myorder_item_num = (TextView) convertView.findViewById(R.id.myorder_item_num);
				viewholder.myorder_item_status = (TextView) convertView.findViewById(R.id.myorder_item_status);
				viewholder.order_detail_layout = (RelativeLayout) convertView.findViewById(R.id.order_detail_layout);
				viewholder.myorder_itemdelimg = (ImageView) convertView.findViewById(R.id.myorder_itemdelimg);
				viewholder.myorder_itemImg = (ImageView) convertView.findViewById(R.id.myorder_itemImg);
				viewholder.myorder_item_nameTv = (TextView) convertView.findViewById(R.id.myorder_item_nameTv);
				viewholder.myorder_item_timeTv = (TextView) convertView.findViewById(R.id.myorder_item_timeTv);
				viewholder.myorder_item_price = (TextView) convertView.findViewById(R.id.myorder_item_price);
				viewholder.myorder_item_time = (TextView) convertView.findViewById(R.id.myorder_item_time);
				viewholder.myorder_all_price = (TextView) convertView.findViewById(R.id.myorder_all_price);
				viewholder.myorder_item_reserveagainBtn = (Button) convertView.findViewById(R.id.myorder_item_reserveagainBtn);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			final Query query= orderList.get(position);
			viewholder.myorder_item_num.setText("订单号:"+query.getBillNo());
			viewholder.myorder_item_status.setText("退款中");
			// ImageLoader shows the default drawable while the cover image loads and also when the
			// load fails.
			viewholder.myorder_itemImg.setTag(query.getCoverPicId());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewholder.myorder_itemImg,R.drawable.defalt_pictrue,R.drawable.defalt_pictrue);
			System.out.println("图片的URL是:=="+query.getCoverPicId());
			mImageLoader.get(query.getCoverPicId(), listener);
			
			viewholder.myorder_itemdelimg.setVisibility(View.GONE);
			
			// Both times must be at least 16 characters long, with the hour and minute in
			// characters 10 to 16 and the first colon right after the hour. A minute value ending
			// in "00" counts as a whole hour; any other value counts as a half hour.
			beginTime = query.getBeginTime();
			endTime = query.getEndTime();
			String beginMins = beginTime.substring(10, 16).trim();
			String endMins = endTime.substring(10, 16).trim();
			if(beginMins.endsWith("00")){
				if(endMins.endsWith("00")){
					int endhours = Integer.parseInt(endMins.substring(0, endMins.indexOf(":")).trim());
					int beginhours = Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					hours = endhours-beginhours;
					viewholder.myorder_item_time.setText("×"+hours+"h");
				}else{
					int endhours = Integer.parseInt(endMins.substring(0, endMins.indexOf(":")).trim());
					int beginhours = Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					hours = endhours-beginhours;
					viewholder.myorder_item_time.setText("×"+(hours+0.5)+"h");
				}
			}else{//开始时间为半点
				// For a half-hour start and a whole-hour end, a start of 09:30 and an end of 11:00
				// give 11 - 9 - 1 = 1, shown as 1.5h. A start of 09:00 and an end of 10:30 give 1
				// + 0.5, also 1.5h. A start of 10:30 and an end of 12:30 give 2h.
				if(endMins.endsWith("00")){
					int endhours = Integer.parseInt(endMins.substring(0, endMins.indexOf(":")).trim());
					int beginhours = Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					hours = endhours-beginhours-1;
					viewholder.myorder_item_time.setText("×"+(hours+0.5)+"h");
				}else{
					int endhours = Integer.parseInt(endMins.substring(0, endMins.indexOf(":")).trim());
					int beginhours = Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					hours = endhours-beginhours;
					viewholder.myorder_item_time.setText("×"+hours+"h");
				}	
			}
			
			viewholder.myorder_item_nameTv.setText(query.getBuildingRoomName());
			// Shows characters 5 to 16 of the start time, then the time part of the end time.
			viewholder.myorder_item_timeTv.setText(beginTime.substring(5, 16)+"-"+endTime.substring(10, 16));
			viewholder.myorder_item_price.setText("￥"+query.getUnivalence());
			
			viewholder.order_detail_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The detail screen receives the order id as a string, the cover image URL and
					// the unit price.
					Intent intent = new Intent(context, OrderDetailActivity.class);
					intent.putExtra("id", query.getId()+"");
					intent.putExtra("imgurl", query.getCoverPicId());
					intent.putExtra("price", query.getUnivalence());
					startActivity(intent);
				}
			});
			
			// Orders with status 0 get a listener that does nothing; any other status opens
			// MeetingActivity.
			if(query.getStatus() == 0){
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
					}
				});
			}else{
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intents = new Intent(context, MeetingActivity.class);
						startActivity(intents);
					}
				});
			}
			return convertView;
		}
		class ViewHolder{
			TextView myorder_item_num;
			TextView myorder_item_status;
			RelativeLayout order_detail_layout;
			ImageView myorder_itemdelimg;
			ImageView myorder_itemImg;
			TextView myorder_item_nameTv;
			TextView myorder_item_timeTv;
			TextView myorder_item_price;
			TextView myorder_item_time;
			TextView myorder_all_price;
			Button myorder_item_reserveagainBtn;
		}
	}

	//获取秘钥请求
	public void sendDataToser(){
		// Asks for a key with keytype "token" and an empty accountId under request id 4; getData
		// forwards the returned config string in message 4.
		Map<String, String> parms = new HashMap<String, String>();
        
        parms.put("keytype", "token");
        parms.put("accountId", "");
        String keyparams = new Gson().toJson(parms);
        String MD5md5 = MD5Utils.MD5Encode(keyparams+"android", "UTF-8");
        String url = Constant.getkeytUrl + "?token=" + MD5md5;
        sendDataToServer(parms, url, 4);
		
	}
	
	public void sendDataTo(){
		Map<String, String> parms = new HashMap<String, String>();
        parms.put("status", "5");
        parms.put("size", "20");
        parms.put("page", page+"");
        // The token is the MD5 of this exact JSON text with "android" appended, so any change to
        // the keys or values changes the token sent in the URL.
        String params = new Gson().toJson(parms);
        String MD5md5 = MD5Utils.MD5Encode(params+"android", "UTF-8");
        String url = Constant.getUserMeetingRoomOrderUrl +"?token=" + MD5md5;
        sendDataToServer(parms, url, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// The adapter exists only after a non-empty page has arrived; before that there is no
			// queue to stop.
			adapter.mQueue.stop();
		}
	}
}

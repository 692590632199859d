/*
 * Shows the user's cancelled meeting-room orders in a pull-to-refresh list, twenty rows per page.
 * Each request builds a parameter map and signs it with a URL token, the MD5 of the map's JSON
 * plus "android". It is sent through sendDataToServer with a data id, and getData parses the reply
 * and posts a message to the handler under that same id. The handler appends each page to list,
 * copies it into orderList (which the adapter shows) and advances page. A header refresh resets
 * list and page, and a confirmed deletion from a row runs the same reset.
 */
package com.seltara.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.seltara.view.UnifyDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示已取消的订单
 */
public class OrderCancledMent extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	private PullToRefreshView myorder_refersh_view;
	private MyListView myorder_listview;
	OrderActivity context;
	OrderAdapter adapter;
	private LinearLayout oresultLayout;
	Query query;
	/**
	 * due, hours and per_price are scratch values that getView overwrites for every row it binds.
	 */
	float due;
	String beginTime;
	String endTime;
	String keyword = "";
	int hours;
	/**
	 * Zero-based page index sent with the next list request; only the handler advances it and only
	 * onHeaderRefresh resets it.
	 */
	int page = 0;
	/**
	 * Row whose deletion request was sent most recently from the confirm dialog.
	 */
	Query order;
	float per_price;
	/**
	 * Every row loaded so far, in page order; orderList is refilled from it so the adapter never
	 * holds a partial page.
	 */
	List<Query> list = new ArrayList<Query>();
	/**
	 * Only the page most recently parsed by getData; it is cleared before each new request so an
	 * empty or failed reply leaves it empty.
	 */
	List<Query> tempList = new ArrayList<Query>();
	List<Query> orderList = new ArrayList<Query>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, null);
		myorder_refersh_view = (PullToRefreshView)view.findViewById(R.id.myorder_refersh_view);
		myorder_listview = (MyListView)view.findViewById(R.id.myorder_listview);
		oresultLayout = (LinearLayout)view.findViewById(R.id.myorder_noresultLayout);
		// The cast requires the host activity to be an OrderActivity; the value is kept for
		// toasts, inflation and intents.
		if(context == null){
			context = (OrderActivity)getActivity();
		}
		myorder_refersh_view.setOnHeaderRefreshListener(this);
		myorder_refersh_view.setOnFooterRefreshListener(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the first page (page 0) as soon as the host activity exists.
		sendDataTo();
		
	}
	
	@Override
	protected void getData(String result, int dataId) {
		// The dataId is the third argument given to sendDataToServer: 1 for the order list, 2 for
		// a deletion, 4 for the key config.
		switch(dataId){
		case 1: //获取订单列表
			ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
			System.out.println("请求下来的订单列表的信息是:===" + serverResultDao.toString());
			if(serverResultDao.getNotifyCode().equals("0001")){
				Gson gson = new Gson();
				// The page's rows sit under the "query" key inside the response data and are read
				// as a list of Query.
				tempList= gson.fromJson(JsonUtil.getStringValue(serverResultDao.getResponseData()+"", "query"), new TypeToken<List<Query>>() {}.getType());
				for(int i=0;i<tempList.size();i++){
					Log.e("TAG", "解析后的订单信息的数据是:=="+tempList.get(i).getCoverPicId());
				}
				
				handler.sendEmptyMessage(1);
			} else {
				Util.MyToast(context, serverResultDao.getNotifyInfo());
				// Message 1 is still posted on failure so the refresh indicators close; after a
				// refresh tempList is empty, so page 0 then shows the no-result layout.
				handler.sendEmptyMessage(1);
			}
			break;
		case 2:
			ServerResultDao serverResultDao1 = JsonUtil.getServerResult(result);
			if(serverResultDao1.getNotifyCode().equals("0001")){
				// A success code with empty data counts as a failed deletion; data whose "succeed"
				// is false changes nothing and shows no message.
				if(TextUtils.isEmpty(serverResultDao1.getResponseData())) {
					
					Util.MyToast(context, "删除订单失败");
				}else{
					boolean isSucceed = JsonUtil.getBooleanValue(serverResultDao1.getResponseData(), "succeed");
					if(isSucceed){
						handler.sendEmptyMessage(2);
					}
				}
			}else{
				Util.MyToast(context, serverResultDao1.getNotifyInfo());
			}
			break;
		
		case 4: 
			ServerResultDao serverResultDao4 = JsonUtil.getServerResult(result);
				if(serverResultDao4.getNotifyCode().equals("0001")){
					String config = JsonUtil.getStringValue(serverResultDao4.getResponseData(), "config");
					System.out.println("获取到的钥匙信息是:"+config.toString());
					// The config string goes to the handler as msg.obj under what 4.
					Message msg=new Message();
					msg.what=4;
					msg.obj=config;
					handler.sendMessage(msg);
				}else{
					Util.MyToast(context, serverResultDao4.getNotifyInfo());
				}
			break;
		}
		
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(isNetworkConnected()){
			// Only a full last page can have more rows behind it. For example, 20 loaded rows give
			// 20 % 20 == 0, so page 1 is requested; 33 rows give 13 and the "no more data" toast.
			if(list.size() % 20 == 0){
				if(tempList != null){
					tempList.clear();
				}
				sendDataTo();
			} else {
				Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				myorder_refersh_view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
					
			}
		} else{
			myorder_refersh_view.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myorder_refersh_view.onFooterRefreshComplete();
				}
			}, 1000);
		}
	
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(isNetworkConnected()){
			// Resets paging so the handler rebuilds list from the first page.
			page = 0;
			if(tempList != null){
				tempList.clear();
			}
			list.clear();
			sendDataTo();
		} else {
			myorder_refersh_view.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					myorder_refersh_view.onHeaderRefreshComplete();
				}
			}, 1000);
		}
		
	}
	
	//发送请求订单列表的信息
	public void sendDataTo(){
		Map<String,String> map = new HashMap<String,String>();
		// Requests status 4, one of the two statuses the adapter labels as cancelled, twenty rows
		// per page.
		map.put("status", "4");
		map.put("size", "20");
		map.put("page",page+"");
		Gson gson = new Gson();
		String json = gson.toJson(map);
		
		// The token is the MD5 of the map's JSON with "android" appended, so it changes with every
		// parameter value, page included.
		String urlString = Constant.getUserMeetingRoomOrderUrl+"?token="+MD5Utils.MD5Encode(json + "android", "UTF-8");
		sendDataToServer(map, urlString, 1);
	}
	
	//获取钥匙的信息
	public void sendDataToser() {
		Map<String,String> map = new HashMap<String,String>();	
		map.put("keytype", "token");
		map.put("accountId", "");
		String json = new Gson().toJson(map);
		String urlString = Constant.getkeytUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
		sendDataToServer(map, urlString, 4);
		// Installs a fresh adapter over orderList, replacing the one the list view held.
		adapter = new OrderAdapter(context,orderList);
		myorder_listview.setAdapter(adapter);
		
	}
	
	//发送删除订单请求
	public void sendDataDel(){
		Map<String,String> map = new HashMap<String,String>();	
		// Reads the query field, which no code shown here assigns.
		map.put("id", query.getId() + "");
		Gson gson=new Gson();
		String json = gson.toJson(map);
		String urlString=Constant.deleteOrderUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
		sendDataToServer(map, urlString, 2);
	}
	
	class OrderAdapter extends BaseAdapter{
		RequestQueue mQueue;
		ImageLoader mImageLoader;
		List<Query> orderList;
		/**
		 * Each adapter builds its own Volley request queue and an image loader cached through
		 * BitmapCache; onDestroy stops that queue.
		 */
		public OrderAdapter(Context context,List<Query> orderList){
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue,new BitmapCache());
			this.orderList = orderList;
		}
		@Override
		public int getCount() {
			return orderList != null ? orderList.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return orderList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
			
		}
		
		class ViewHolder{
			TextView myorder_item_num,myorder_item_status,myorder_item_nameTv,myorder_item_timeTv,myorder_item_time,myorder_all_price,myorder_item_price;
			ImageView myorder_itemImg,myorder_itemdelimg;
			RelativeLayout order_detail_layout;
			Button myorder_item_reserveagainBtn;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewholder;
			View view;
			// View-holder pattern: views are looked up once per inflated row, then taken back from
			// the tag when a view is recycled.
			if(convertView == null){
				viewholder = new ViewHolder();
				view = View.inflate(context, R.layout.myorder_item, null);
				viewholder.myorder_item_num = (TextView)view.findViewById(R.id.myorder_item_num);
				viewholder.myorder_item_status = (TextView)view.findViewById(R.id.myorder_item_status);
				viewholder.order_detail_layout = (RelativeLayout)view.findViewById(R.id.order_detail_layout);
				viewholder.myorder_itemdelimg = (ImageView)view.findViewById(R.id.myorder_itemdelimg);
				viewholder.myorder_itemImg = (ImageView)view.findViewById(R.id.myorder_itemImg);
				viewholder.myorder_item_nameTv = (TextView)view.findViewById(R.id.myorder_item_nameTv);
				viewholder.myorder_item_timeTv= (TextView)view.findViewById(R.id.myorder_item_timeTv);
				viewholder.myorder_item_price = (TextView)view.findViewById(R.id.myorder_item_price);
				viewholder.myorder_item_time = (TextView)view.findViewById(R.id.myorder_item_time);
				viewholder.myorder_all_price= (TextView)view.findViewById(R.id.myorder_all_price);
				viewholder.myorder_item_reserveagainBtn= (Button)view.findViewById(R.id.myorder_item_reserveagainBtn);
				view.setTag(viewholder);
			} else {
				view = convertView;
				viewholder = (ViewHolder)view.getTag();
			}
			final Query query = orderList.get(position);
			viewholder.myorder_item_num.setText("订单号:" + query.getBillNo());
			// Statuses 6 and 4 both show as cancelled.
			if(query.getStatus() == 6 || query.getStatus() == 4){ 
				viewholder.myorder_item_status.setText("已取消");
			}
			
			// The image URL is set as the tag, and the listener shows the default picture while
			// loading and on error.
			viewholder.myorder_itemImg.setTag(query.getCoverPicId());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewholder.myorder_itemImg, R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
			System.out.println("图片的URL是:=="+query.getCoverPicId());
			mImageLoader.get(query.getCoverPicId(), listener);
			// Rounds the unit price to two decimals, e.g. "12.345" gives 1234.5, which rounds to
			// 1235 and becomes 12.35.
			per_price=(float)(Math.round(Float.valueOf(query.getUnivalence()) * 100)) / 100;
			beginTime = query.getBeginTime();
			endTime = query.getEndTime();
			// Characters 10 to 16 of a "yyyy-MM-dd HH:mm" timestamp are " HH:mm", trimmed to
			// "HH:mm".
			String beginStr = beginTime.substring(10, 16).trim();
			String endStr = endTime.substring(10,16).trim();
			// Minutes are taken to be either :00 or :30, and the price counts half-hour units
			// (hours times 2). Each branch picks whole hours and whether a half hour is added.
			if(beginStr.endsWith("00")){
				if(endStr.endsWith("00")){
					// Both on the hour, e.g. 09:00 to 11:00: 11 - 9 = 2, shown "×2h", due =
					// per_price * 4. The start hour comes from the full timestamp, cut at its
					// first colon.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10,beginTime.indexOf(":")).trim());
					viewholder.myorder_item_time.setText("×"+ hours+"h");
					if(query.getUnivalence().equals("0.00")){
						viewholder.myorder_all_price.setText("免费");
					}else{
					due = per_price*(hours*2);
					viewholder.myorder_all_price.setText("¥"+due);
					}
				}else{
					// Start on the hour and end at :30, e.g. 09:00 to 11:30: hours = 2, shown
					// "×2.5h", due = per_price * 5.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10,beginTime.indexOf(":")).trim());
					viewholder.myorder_item_time.setText("×"+ (hours +0.5)+"h");
					if(query.getUnivalence().equals("0.00")){
						viewholder.myorder_all_price.setText("免费");
					}else{
					due = (float) (per_price*(2*(hours+0.5)));
					viewholder.myorder_all_price.setText("¥"+due);
					}
				}
			} else if(endStr.endsWith("00")) {
				// Start at :30 and end on the hour, e.g. 09:30 to 11:00: 11 - 9 - 1 = 1, shown
				// "×1.5h", due = per_price * 3.
				hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10,beginTime.indexOf(":")).trim()) -1;
				viewholder.myorder_item_time.setText("×"+ (hours +0.5)+"h");
				if(query.getUnivalence().equals("0.00")){
					viewholder.myorder_all_price.setText("免费");
				}else{
					due = (float) (per_price*(2*(hours+0.5)));
					viewholder.myorder_all_price.setText("¥"+due );
				}
			}else {
				// Both at :30, e.g. 09:30 to 11:30: hours = 2, shown "×2h".
				hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10,beginTime.indexOf(":")).trim());
				viewholder.myorder_item_time.setText("×"+ hours+"h" );
				if(query.getUnivalence().equals("0.00")){
					viewholder.myorder_all_price.setText("免费");
				}else{
					due = (float) (per_price*(2*(hours+0.5)));
					viewholder.myorder_all_price.setText("¥"+due );
				}
				// This second block writes last, so the price left on screen is per_price * hours
				// * 2, e.g. per_price * 4 for two hours.
				if(query.getUnivalence().equals("0.00")){
					viewholder.myorder_all_price.setText("免费");
				}else{
					due = per_price*(hours*2);
					viewholder.myorder_all_price.setText("¥"+ due);
				}
			}
			
			viewholder.myorder_item_nameTv.setText(query.getBuildingRoomName());
			// Shows the start as "MM-dd HH:mm", followed by the end's " HH:mm".
			viewholder.myorder_item_timeTv.setText(beginTime.substring(5, 16) + "-" +endTime.substring(10, 16) );
			if(query.getUnivalence().equals("0.00")){
				viewholder.myorder_item_price.setText("免费");
			}else{
				viewholder.myorder_item_price.setText("¥"+query.getUnivalence());
			}
			viewholder.order_detail_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,OrderDetailActivity.class);
          			intent.putExtra("id", query.getId() + "");
          			// The detail screen receives the order id, cover image and unit price, with
          			// isCancled set to 0.
          			intent.putExtra("isCancled", 0);
          			intent.putExtra("imgurl", query.getCoverPicId());
          			intent.putExtra("price", query.getUnivalence());
          			startActivity(intent);
					
				}
			});
	//仍然打开已取消订单的预定按钮
			if(query.getStatus()==0){
				// A status of 0 gives the reserve button a listener that does nothing; any other
				// status opens MeetingActivity.
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			else{
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, MeetingActivity.class);
						startActivity(intent);
					}
				});
			}
			viewholder.myorder_itemdelimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
						UnifyDialog.Builder builder = new UnifyDialog.Builder(context);
				 		builder.setMessage("您确定要删除订单吗?");
				 		// On confirm the deletion is sent under dataId 2 for this row's id;
				 		// success comes back through getData and handler message 2.
				 		builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int arg1) {
								// 直接进入删除订单记录 
								d.dismiss();
								Map<String,String> map = new HashMap<String,String>();	
								map.put("id",""+ query.getId());
								Gson gson=new Gson();
								String json = gson.toJson(map);
								String urlString=Constant.deleteOrderUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
								sendDataToServer(map, urlString, 2);
				    			// Records the row being deleted once its request has been sent.
				    			order = query;
							   }
						  });
							builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.dismiss();
								}
							});
							builder.create().show();
				}
			});
			
			return view;
		}
		
	}
	/**
	 * The handler is created with the fragment, so list and view updates from getData run on the
	 * handler's thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				//结束刷新
				myorder_refersh_view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						//刷新完成
		            	myorder_refersh_view.onHeaderRefreshComplete("更新于:"+Calendar.getInstance().getTime().toLocaleString());
		            	myorder_refersh_view.onHeaderRefreshComplete();
		            	myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
				
				//有数据返回
				if(tempList != null && tempList.size() > 0){
					oresultLayout.setVisibility(View.GONE);
					myorder_listview.setVisibility(View.VISIBLE);
					// page advances only when list held whole pages before this one is added. The
					// first reply always moves page from 0 to 1, even with five rows.
					if(list.size() % 20 == 0){
						page++;
					}
					list.addAll( tempList );
					// The first data creates the adapter; later pages refill orderList in place
					// and notify it, so the adapter keeps the same list object.
					if(adapter == null){
						orderList.addAll(list);
						adapter = new OrderAdapter(context, orderList);
						myorder_listview.setAdapter(adapter);
					} else {
						orderList.clear();
						orderList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				} else{//无数据返回
					// An empty reply hides the list only on the first page; an empty later page
					// keeps the rows already shown.
					if(page == 0){
						oresultLayout.setVisibility(View.VISIBLE);
						myorder_listview.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				// Assumes an adapter exists, which holds after any row has been shown, since
				// deletion starts from a row.
				adapter.notifyDataSetChanged();
				// 删除成功后从第一页重新加载
				onHeaderRefresh(myorder_refersh_view);
				break;
			
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the adapter's Volley queue so no requests or image loads continue after the
		// fragment is destroyed.
		if (adapter != null) {
			adapter.mQueue.stop();
		}
	}
}

/*
 * Lists the user's unpaid meeting-room orders with pull-to-refresh paging, and lets the user open,
 * pay for or delete each order. Requests go out through sendDataToServer with an integer tag, and
 * getData parses each reply by that tag. It then posts a message to the handler, which fills the
 * list, opens the payment screen or reloads after a delete. Paging state lives in page, list,
 * tempList and orderList: each reply lands in tempList, is appended to list, and is copied into
 * orderList, the very list object the adapter reads. OrderAdapter binds each row, works out the
 * booked duration from the begin and end times, and sends pay and delete requests itself, keeping
 * the order being paid in queryPay until the payment reply arrives.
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
import com.seltara.activity.MeetingRoomInviteResultActivity;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderNoPayFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	
	private PullToRefreshView myorder_refersh_view;
	private MyListView myorder_listview;
	private LinearLayout oresultLayout;
	/**
	 * Page index sent with the next list request; it starts at 0, is reset to 0 by a header
	 * refresh and is raised by the handler as full pages arrive.
	 */
	String keyword ="";
	int page = 0;
	OrderAdapter adapter;
	/**
	 * Every order loaded so far across pages; its size, checked against the page size of 20,
	 * decides whether more pages may exist.
	 */
	List<Query> list = new ArrayList<Query>();
	/**
	 * Holds only the latest page parsed in getData; it is cleared before each new request so a
	 * failed reply leaves it empty.
	 */
	List<Query> tempList = new ArrayList<Query>();
	/**
	 * Shown rows, rebuilt from list on each load; the adapter keeps this same reference, so it
	 * must be cleared and refilled rather than replaced.
	 */
	List<Query> orderList = new ArrayList<Query>();
	OrderActivity context;
	Query query;
	/**
	 * Order whose pay button was tapped; the pay reply in handler case 2 passes it to the payment
	 * screen, so it must be set before that request is sent.
	 */
	Query queryPay;
	Query order;
	String beginTime;
	/**
	 * Written by the adapter while binding each row, so after binding they hold the times of the
	 * last bound row.
	 */
	String endTime;
	int hours;
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1:    //成功请求下订单列表
				// The pull indicators are closed after a one-second delay whatever the reply held.
				myorder_refersh_view.postDelayed(new Runnable() {

					@Override
					public void run() {
						myorder_refersh_view.onHeaderRefreshComplete("更新于:" + Calendar.getInstance().getTime().toLocaleString());
						myorder_refersh_view.onHeaderRefreshComplete();
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
				if(tempList != null&&tempList.size()>0){
					oresultLayout.setVisibility(View.GONE);
					myorder_listview.setVisibility(View.VISIBLE);
					// The page counter is raised before appending, so it moves only while every
					// page so far was full. For example, with 20 orders loaded, 20 % 20 == 0 gives
					// page 1 → 2 and the list grows to 40; after a short page of 7 (27 loaded)
					// page stays and later footer pulls stop.
					if (list.size() % 20 == 0) {
						page += 1;
					}
					list.addAll(tempList);
					// The first load creates the adapter; later loads refill the shared orderList
					// and notify, keeping the same adapter and its image queue.
					if(adapter == null){
						orderList.addAll(list);
						adapter = new OrderAdapter(context,orderList);
						myorder_listview.setAdapter(adapter);
					}else{                          //重新加载
						orderList.clear();
						orderList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}else{
					// The empty layout is shown only when the first page came back empty; an empty
					// later page leaves the rows already shown.
					if(page == 0){
						oresultLayout.setVisibility(View.VISIBLE);
						myorder_listview.setVisibility(View.GONE);
					}
				}
				break;
			case 2:      //成功去支付
				String responseData = ""+msg.obj;
				 System.out.println("去支付要传递的值是:==="+responseData.toString());
				 String alimap = JsonUtil.getStringValue(responseData, "androidAlimap");
				 String wxmap = JsonUtil.getStringValue(responseData, "wxmap");
				 System.out.println("去支付要传递的支付需要的信息是是:==="+alimap+",,,,微信是:==="+wxmap);
				 // biz_content is read out of the alimap JSON itself, then handed over with both
				 // payment maps, jump type 4 and the serialized order being paid.
				 String biz_content = JsonUtil.getStringValue(alimap, "biz_content");	
				 Bundle bundle = new Bundle();
				 int jumpType =4;
				 Intent intent = new Intent(context,MeetingRoomInviteResultActivity.class);
				 System.out.println("将要传递的订单的名称是"+queryPay.getBuildingRoomName()+"将要传递的订单的价格是:"+queryPay.getUnivalence());
				 intent.putExtra("wxmap", wxmap);
				 intent.putExtra("alimap",alimap);
				 intent.putExtra("biz_content", biz_content);
				 intent.putExtra("jumpType", jumpType);
				 bundle.putSerializable("query",queryPay);
				 intent.putExtras(bundle);
				 startActivity(intent);
				break;
			case 3:    //成功删除订单
				// Reached after the server confirms a delete; the header refresh below resets page
				// and list, so the whole list is fetched again from page 0.
				adapter.notifyDataSetChanged();
				// 从第一页重新加载
				onHeaderRefresh(myorder_refersh_view);
				break;
			default:
				break;
			
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, null);
		myorder_refersh_view = (PullToRefreshView) view.findViewById(R.id.myorder_refersh_view);
		myorder_listview = (MyListView) view.findViewById(R.id.myorder_listview);
		oresultLayout = (LinearLayout) view.findViewById(R.id.myorder_noresultLayout);
		// The host is cast to OrderActivity, so this fragment can only be attached to that
		// activity.
		if(context == null)
			context = (OrderActivity) getActivity();
		myorder_refersh_view.setOnHeaderRefreshListener(this);
		myorder_refersh_view.setOnFooterRefreshListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first page is requested once the host activity exists, since getData and the toasts
		// use it as context.
		sendDataTo();
	}
	
	
	/**
	 * Parses a server reply by the tag given to sendDataToServer: 1 is the order list, 2 a delete,
	 * 3 a pay request and 4 key configuration. Each case accepts only notify code "0001" and
	 * otherwise shows the server's notifyInfo, except case 3, which does nothing.
	 */
	@Override
	protected void getData(String json, int tag) {
		switch (tag) {
			case 1:    //请求下来的列表的信息
				ServerResultDao listDao = JsonUtil.getServerResult(json);
				 System.out.println("请求下来的订单列表的信息是:==="+listDao.toString());
				if(listDao.getNotifyCode().equals("0001")){
					// The order array sits under "query" inside responseData and is decoded with
					// Gson into Query objects.
					tempList = new Gson().fromJson(JsonUtil.getStringValue(listDao.getResponseData()+"", "query"), 
							new TypeToken<List<Query>>() {}.getType());
					for (int i = 0; i < tempList.size(); i++) {
						Log.e("TAG", "解析后的订单信息的数据是:=="+tempList.get(i).getCoverPicId());
					}		
					handler.sendEmptyMessage(1);
				}else{
					Util.MyToast(context, listDao.getNotifyInfo());
					// Message 1 is sent even on failure so the pull indicators still close;
					// tempList is unchanged in that path.
					handler.sendEmptyMessage(1);
				}
				break;
			case 2:   //删除订单
				ServerResultDao dao = JsonUtil.getServerResult(json);
				if(dao.getNotifyCode().equals("0001")){
					if(TextUtils.isEmpty(dao.getResponseData())){
						Util.MyToast(context, "删除订单失败");
					}else{
						 // Only an explicit "succeed" true triggers the reload; false or missing
						 // leaves the list as it is without a message.
						 boolean isSucceed = JsonUtil.getBooleanValue(dao.getResponseData(), "succeed");
						if(isSucceed){
							 handler.sendEmptyMessage(3);
						}
					}
				}else{
					Util.MyToast(context, dao.getNotifyInfo());
				}
				break;
			case 3:
				ServerResultDao payDao = JsonUtil.getServerResult(json);
				 System.out.println("请求下来的订单列表的信息是hhhhh:==="+payDao.toString());
				if(payDao.getNotifyCode().equals("0001")){
					 if(TextUtils.isEmpty(payDao.getResponseData())){
						 Toast.makeText(context, "  ", Toast.LENGTH_SHORT).show();
					 }else{
						Boolean isSucceed = JsonUtil.getBooleanValue(payDao.getResponseData()+"", "succeed");
						String query = JsonUtil.getStringValue(payDao.getResponseData(), "query");
						Log.e("TAG", "去支付的订单信息是:"+query.toString());
						// On success the "query" JSON string becomes msg.obj, and handler case 2
						// reads androidAlimap and wxmap from it.
						if(isSucceed){
							Message msg = new Message();
							msg.what = 2;
							msg.obj = query;
							handler.sendMessage(msg);
						}
					 }
				}
				break;
			case 4:    //密钥信息
				ServerResultDao keyDao = JsonUtil.getServerResult(json);
					if(keyDao.getNotifyCode().equals("0001")){
						 String config = JsonUtil.getStringValue(keyDao.getResponseData(), "config");
						 System.out.println("获取到的钥匙信息是:"+config.toString());
						 Message msg = new Message();
						 msg.what = 4;
						 msg.obj = config;
						 handler.sendMessage(msg);
					}else{
						Util.MyToast(context, keyDao.getNotifyInfo());
					}
				
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the next page only when the loaded count is a multiple of 20; otherwise it reports no
	 * more data. With no network it just closes the footer indicator after one second.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(isNetworkConnected()){
			if(list.size()%20 != 0){
				Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				myorder_refersh_view.postDelayed(new Runnable() {
	
					@Override
					public void run() {
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
			}else{
				// The previous page is cleared so a failed reply cannot re-append stale orders
				// when message 1 arrives.
				if(tempList!=null)
					tempList.clear();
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
	
	
	/**
	 * Resets paging to the first page and drops all loaded orders before re-requesting; without a
	 * network it only closes the header indicator.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(isNetworkConnected()){
			page = 0;
			if(tempList!=null)
				tempList.clear();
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
	
	
	/**
	 * Asks for page `page` of 20 orders with status "0", using reply tag 1.
	 */
	public void sendDataTo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", "0");
		map.put("size", "20");
		map.put("page", page+"");	
		String request = new Gson().toJson(map);
		// The token is the MD5 digest of the request's JSON text followed by "android"; the
		// request maps in this class all sign themselves this way.
		String url = Constant.getUserMeetingRoomOrderUrl+ "?token="+            //token传给服务器
		MD5Utils.MD5Encode(request+"android", "UTF-8");
		sendDataToServer(map, url ,1);
	}
	
	/**
	 * Requests key configuration under tag 4 with the same token scheme.
	 */
	public void sendDataToser() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("keytype","token");
		map.put("accountId","");
		String request = new Gson().toJson(map);
		String url = Constant.getkeytUrl + "?token="+  
				MD5Utils.MD5Encode(request+"android", "UTF-8");
		sendDataToServer(map, url ,4);
	}	
	
	public void sendDataDel() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", query.getId()+"");
		String request = new Gson().toJson(map);
		String url = Constant.deleteOrderUrl+ "?token="+  
				MD5Utils.MD5Encode(request+"android", "UTF-8");
		sendDataToServer(map, url ,2);
	}				
	
	
	/**
	 * Binds each order in the shared list to a row and owns the Volley queue and image loader for
	 * cover images; onDestroy stops that queue.
	 */
	class OrderAdapter extends BaseAdapter{
		
		RequestQueue mQueue;
		ImageLoader mImageLoader;
		List<Query> orderList;
		
	
		public OrderAdapter(Context context,List<Query> orderList) {
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
			this.orderList = orderList;
		}

		@Override
		public int getCount() {
			return orderList != null ? orderList.size():0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView==null){
				viewHolder= new ViewHolder();
				convertView = View.inflate(context, R.layout.myorder_item, null);
				viewHolder.myorder_item_num = (TextView) convertView.findViewById(R.id.myorder_item_num);
				viewHolder.myorder_item_status = (TextView) convertView.findViewById(R.id.myorder_item_status);
				viewHolder.order_detail_layout =(RelativeLayout) convertView.findViewById(R.id.order_detail_layout);
				viewHolder.myorder_itemdelimg = (ImageView) convertView.findViewById(R.id.myorder_itemdelimg);
				viewHolder.myorder_itemImg = (ImageView) convertView.findViewById(R.id.myorder_itemImg);
				viewHolder.myorder_item_nameTv = (TextView) convertView.findViewById(R.id.myorder_item_nameTv);
				viewHolder.myorder_item_timeTv = (TextView) convertView.findViewById(R.id.myorder_item_timeTv);
				viewHolder.myorder_item_price = (TextView) convertView.findViewById(R.id.myorder_item_price);
				viewHolder.myorder_item_time = (TextView) convertView.findViewById(R.id.myorder_item_time);
				viewHolder.myorder_all_price = (TextView) convertView.findViewById(R.id.myorder_all_price);
				viewHolder.myorder_item_reserveagainBtn = (Button) convertView.findViewById(R.id.myorder_item_reserveagainBtn);
				convertView.setTag(viewHolder);
				
			}else{				
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Declared final so the click listeners below act on the order bound at this moment,
			// even if the row view is later recycled.
			final Query query = orderList.get(position);
			viewHolder.myorder_item_num.setText("订单号:"+query.getBillNo());
			viewHolder.myorder_item_status.setText("未支付");
			viewHolder.myorder_item_reserveagainBtn.setText("去支付");
			// The cover URL is fetched through the shared loader, with the default picture shown
			// while loading and on error.
			viewHolder.myorder_itemImg.setTag(query.getCoverPicId());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.myorder_itemImg, R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
			System.out.println("图片的URL是:=="+query.getCoverPicId());
			mImageLoader.get(query.getCoverPicId(), listener);
			
			beginTime = query.getBeginTime();
			 endTime = query.getEndTime();
			 // Characters 10–16 of a "yyyy-MM-dd HH:mm:ss" time are " HH:mm", trimmed to "HH:mm";
			 // the hour parts are then subtracted to get the duration.
			 String beginTime1 = beginTime.substring(10, 16).trim();            //以"20:30"为样式
			 String endTime1 = endTime.substring(10, 16).trim();
			 // Times are assumed to fall on the hour or half hour. Examples: 14:00–16:00 gives
			 // ×2h, 14:00–16:30 gives ×2.5h, 14:30–16:00 gives 16−14−1 = 1 plus 0.5 = ×1.5h, and
			 // 14:30–16:30 gives ×2h.
			 if(beginTime1.endsWith("00")){                      //持续的开始时段为整时
				 if(endTime1.endsWith("00")){                   //持续的结束时段为整时
					 hours = Integer.parseInt(endTime1.substring(0,endTime1.indexOf(":")).trim() )-
						     Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					 viewHolder.myorder_item_time.setText("×"+(hours)+"h");
				 }else{                                //持续的结束时段为半时
					 hours = Integer.parseInt(endTime1.substring(0,endTime1.indexOf(":")).trim() )-
						     Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					 viewHolder.myorder_item_time.setText("×"+(hours+0.5)+"h");					 
				 }
			 }else{                  //持续的开始时段为半时
				 if(endTime1.endsWith("00")){                   //持续的结束时段为整时
					 hours = (Integer.parseInt(endTime1.substring(0,endTime1.indexOf(":")).trim() )-
						     Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim())-1);
					 viewHolder.myorder_item_time.setText("×"+(hours+0.5)+"h");
				 }else{                                //持续的结束时段为半时
					 hours = Integer.parseInt(endTime1.substring(0,endTime1.indexOf(":")).trim() )-
						     Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());
					 viewHolder.myorder_item_time.setText("×"+hours+"h");					 
				 }
			 }
			viewHolder.myorder_item_nameTv.setText(query.getBuildingRoomName());   			
			// Characters 5–16 of the begin time give "MM-dd HH:mm" and characters 10–16 of the end
			// time give " HH:mm".
			viewHolder.myorder_item_timeTv.setText(beginTime.substring(5, 16)+"-"+endTime.substring(10, 16));   //以"07-27 14:00-16:00"为样式
			viewHolder.myorder_item_price.setText("￥"+query.getUnivalence());
			// Opens the detail screen with the order id as a string, plus the cover URL and unit
			// price.
			viewHolder.order_detail_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			
					Intent intent = new Intent(context,OrderDetailActivity.class);
					intent.putExtra("id", query.getId()+"");
					intent.putExtra("imgurl", query.getCoverPicId());
					intent.putExtra("price", query.getUnivalence());
					startActivity(intent);
				}
			});
			
				// Status 0 gets the pay action; any other status sends the button to the meeting
				// screen instead.
				if(query.getStatus() == 0){    //未支付的状态
					viewHolder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							try {
								long nowTime = System.currentTimeMillis();
								String payEndTime = query.getPayEndTime();
								// payEndTime must match this pattern; a parse failure is caught
								// and printed, and no request is sent.
								SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");        
								long time = format.parse(payEndTime).getTime();
								 // Pay is requested only up to and including the deadline; after
								 // it the tap does nothing.
								 if(nowTime<= time){     //现在的时间是否小于支付的截止的时间
									 // queryPay is set before sending so the tag-3 reply can pass
									 // this order on to the payment screen.
									 queryPay = orderList.get(position);
									 Map<String, String> map = new HashMap<String, String>();
									 map.put("id", query.getId()+"");
									 String request = new Gson().toJson(map);
									 String url = Constant.payMeetingRoomOrder+ "?token="+            //token传给服务器
									 MD5Utils.MD5Encode(request+"android", "UTF-8");
									 sendDataToServer(map, url , 3);             //去支付
								 }
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					});
			}else{//其他状态跳转到会议室界面
				viewHolder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,MeetingActivity.class);
						startActivity(intent);
					}
				});
				
		}
			
			// Delete asks for confirmation first; only the positive button sends the tag-2
			// request, whose confirmed reply triggers a full reload.
			viewHolder.myorder_itemdelimg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UnifyDialog.Builder builder = new UnifyDialog.Builder(context);
					builder.setMessage("您确定要删除订单吗?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", query.getId()+"");
							String request = new Gson().toJson(map);
							String url = Constant.deleteOrderUrl+ "?token="+  
									MD5Utils.MD5Encode(request+"android", "UTF-8");
							sendDataToServer(map, url ,2);
							order = query;
							 
						}
					});
					builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
					builder.create().show();					
				}
			});

			return convertView;
		}
		
		class ViewHolder{
			TextView myorder_item_num;
			TextView myorder_item_status;
			RelativeLayout 	order_detail_layout;
			ImageView myorder_itemdelimg;
			ImageView myorder_itemImg;
			TextView myorder_item_nameTv;
			TextView myorder_item_timeTv;
			TextView myorder_item_price;
			TextView myorder_item_time;
			TextView myorder_all_price;
			Button myorder_item_reserveagainBtn;  //支付按钮
		}
		
	}

	/**
	 * Stops the adapter's Volley queue when the fragment is destroyed; there is nothing to stop if
	 * no page was ever loaded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.mQueue.stop();
		}
	}
}

/*
 * Loads meeting-room orders from the server in pages of 20 and shows them in a pull-to-refresh
 * list, with row actions to pay, cancel, delete, re-book or open details. Requests are signed and
 * sent with an id; getData switches on that id, parses the reply and posts a message to the
 * handler, which updates the lists and views or opens the payment screen. The rows live in three
 * lists: list accumulates every row loaded, tempList holds the newest page, and orderList is the
 * copy the adapter reads, while page counts the pages already fetched. onCreateView drops the old
 * adapter and onActivityCreated resets state before loading page 0. Pulling down, a successful
 * delete, or an OK result from the cancel or detail screen reloads from page 0.
 */
package com.seltara.fragment;

import android.app.Activity;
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
import com.seltara.activity.CancleOrderActivity;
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

/**
 * Acts as its own header and footer pull listener, so pulling down reloads from page 0 and pulling
 * up asks for the next page.
 */
public class OrderAllFragMent extends BaseFragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView myorder_refersh_view;
	private MyListView myorder_listview;
	private LinearLayout oresultLayout;
	/**
	 * Created on the first non-empty result and set back to null in onCreateView, so a rebuilt
	 * list view gets a new adapter.
	 */
	OrderAdapter adapter;
	String keyword = "";
	/**
	 * Zero-based page index sent with each list request; the handler advances it only while the
	 * rows already held fill whole pages of 20.
	 */
	int page = 0;
	/**
	 * All rows loaded since the last reset, in server order; its size decides both paging and
	 * whether more data may exist.
	 */
	List<Query> list = new ArrayList<Query>();
	/**
	 * Rows from the latest list response; getData replaces it with the Gson result and it is
	 * cleared before each new request.
	 */
	List<Query> tempList = new ArrayList<Query>();
	/**
	 * Backing list handed to OrderAdapter; the handler refills this same instance from list, so
	 * the adapter keeps reading the object it was built with.
	 */
	List<Query> orderList = new ArrayList<Query>();
	OrderActivity context;
	/**
	 * Per-row scratch values written in getView; they hold whatever row was bound last, not any
	 * particular order.
	 */
	String beginTime;
	String endTime;
	int hours;
	float per_price;
	float due;
	/**
	 * Read from the fragment arguments in onResume, -1 when the key is absent, and forwarded
	 * unchanged to the detail screen.
	 */
	int isCancled;
	/**
	 * Order whose pay button was tapped; it is set before the payment request, so message 5 can
	 * pass it on.
	 */
	Query queryPay;
	/**
	 * Last order confirmed for deletion; assigned right after its delete request is sent.
	 */
	Query order;
	/**
	 * Bound to the looper of the thread that constructs the fragment; getData posts to it by what
	 * code: 1 for a list page, 2 after a delete, 5 with payment data.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Ends both refresh indicators after one second whatever the outcome, so a failed
				// or empty load still stops the spinner.
				myorder_refersh_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						myorder_refersh_view.onHeaderRefreshComplete("更新于:"
								+ Calendar.getInstance().getTime().toLocaleString());
						myorder_refersh_view.onHeaderRefreshComplete();
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
				// A non-empty page shows the list and is merged in. On an empty page, the
				// empty-state layout replaces the list only when page is still 0; an empty later
				// page leaves the shown rows in place.
				if (tempList != null && tempList.size() > 0) {
					oresultLayout.setVisibility(View.GONE);
					myorder_listview.setVisibility(View.VISIBLE);
					// Checked before the merge, so it tests the rows held so far: with 0 rows page
					// goes from 0 to 1 and 20 rows are added; a second full page makes it 2 with
					// 40 rows; a third page of 7 makes it 3 with 47 rows, which stops later footer
					// pulls.
					if (list.size() % 20 == 0) {
						page = page + 1;
					}
					list.addAll(tempList);
					// On the first result after the view was built, fill orderList and attach a
					// new adapter; later results rebuild orderList from list and notify.
					if(adapter == null)
					{
						orderList.addAll(list);
						adapter = new OrderAdapter(context,orderList);
						myorder_listview.setAdapter(adapter);
					}else{
						orderList.clear();
						orderList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (page == 0) {
						oresultLayout.setVisibility(View.VISIBLE);
						myorder_listview.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				adapter.notifyDataSetChanged();
				// 删除成功后从第一页重新加载
				onHeaderRefresh(myorder_refersh_view);
				break;
			case 5:
				/*****************************获取到去支付所需要的值信息,跳转去支付******************************/
				String map=msg.obj+"";//获取到的订单信息
				System.out.println("去支付要传递的值是:==="+map.toString());
				String alimap=JsonUtil.getStringValue(map, "androidAlimap");//支付宝
				String wxmap=JsonUtil.getStringValue(map, "wxmap");//微信
				System.out.println("去支付要传递的支付需要的信息是是:==="+alimap+",,,,微信是:==="+wxmap);
					// biz_content is read from inside the Alipay JSON string, not from the
					// top-level map.
					String biz_content=JsonUtil.getStringValue(alimap, "biz_content");//支付宝的biz_content,下面设置进Intent里
					Bundle bundle=new Bundle();
					int jumpType=1;
					// jumpType 1 and the serialized queryPay travel with the payment strings;
					// queryPay is set by the pay click before that request goes out.
					Intent intent=new Intent(context, MeetingRoomInviteResultActivity.class);
					System.out.println("将要传递的订单的名称是"+queryPay.getBuildingRoomName()+"将要传递的订单的价格是:"+queryPay.getUnivalence());
					intent.putExtra("wxmap", wxmap);
					intent.putExtra("alimap", alimap);
					intent.putExtra("biz_content", biz_content);
					intent.putExtra("jumpType", jumpType);
					bundle.putSerializable("query", queryPay);
					intent.putExtras(bundle);
					startActivity(intent);
			
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, null);
		myorder_refersh_view = (PullToRefreshView) view
				.findViewById(R.id.myorder_refersh_view);
		myorder_listview = (MyListView) view
				.findViewById(R.id.myorder_listview);
		oresultLayout = (LinearLayout) view.findViewById(R.id.myorder_noresultLayout);
		// Only the first creation reads the host activity; the cast requires the fragment to sit
		// inside OrderActivity.
		if (context == null) {
			context = (OrderActivity) getActivity();
		}
		myorder_refersh_view.setOnHeaderRefreshListener(this);
		myorder_refersh_view.setOnFooterRefreshListener(this);
		// 视图重建后要给新的列表设置适配器
		adapter = null;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			// Each new view starts from empty lists and page 0 before its first request.
			resetData();
			sendDataTo();
	}

	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao serverDao = JsonUtil.getServerResult(result);
			System.out.println("全部的订单信息是::" + serverDao.toString());
			// "0001" is the only code treated as success here; any other code shows the server's
			// notify message.
			if (serverDao.getNotifyCode().equals("0001")) {
				Gson gson = new Gson();
				String query = JsonUtil.getStringValue(
						serverDao.getResponseData() + "", "query");
				// The "query" field inside responseData is parsed as a JSON array of Query rows,
				// replacing tempList with a new list.
				tempList = gson.fromJson(query, new TypeToken<List<Query>>() {
				}.getType());
	
				for (int i = 0; i < tempList.size(); i++) {
					Log.e("TAG", "解析后的订单信息的数据是:==" + tempList.get(i).getCoverPicId());
				}
					handler.sendEmptyMessage(1);
			} else {
				Util.MyToast(context, serverDao.getNotifyInfo());
				// Message 1 is still sent on failure so the refresh indicators finish; tempList
				// was cleared before the request, so the empty-page logic applies.
				handler.sendEmptyMessage(1);
			}
			break;
		case 2:
			serverDao = JsonUtil.getServerResult(result);
			if (serverDao.getNotifyCode().equals("0001")) {
				// Empty responseData is reported as a failed delete; a body whose succeed flag is
				// false does nothing.
				if (TextUtils.isEmpty(serverDao.getResponseData())) {
					Util.MyToast(context, "删除订单失败");
				} else {
					boolean succeed = JsonUtil.getBooleanValue(
							serverDao.getResponseData(), "succeed");
					if (succeed)
						handler.sendEmptyMessage(2);
				}
			} else {
				Util.MyToast(context, serverDao.getNotifyInfo());
			}
			break;
		case 3:/***************************请求调取去支付的界面**********************************/
			serverDao=JsonUtil.getServerResult(result);
			System.out.println("请求下来的订单列表的信息是hhhhh:==="+serverDao.toString());
			if (serverDao.getNotifyCode().equals("0001")) {
				if (TextUtils.isEmpty(serverDao.getResponseData())) {
					Toast.makeText(context, "  ", Toast.LENGTH_SHORT);
				} else {
					// Only a true succeed flag forwards the payment "query" string to message 5;
					// otherwise nothing happens.
					Boolean succeed = JsonUtil.getBooleanValue(
							serverDao.getResponseData()+"", "succeed");
					String map = JsonUtil.getStringValue(serverDao.getResponseData(), "query");//获取到的订单的支付信息
					Log.e("TAG", "去支付的订单信息是:"+map.toString());
					if (succeed) {
						Message msg = new Message();
						msg.what = 5;
						msg.obj = map;
						handler.sendMessage(msg);
					}
				}
			}
			break;
		case 4:
			serverDao=JsonUtil.getServerResult(result);
			if (serverDao.getNotifyCode().equals("0001")) {
				String config = JsonUtil.getStringValue(serverDao.getResponseData(), "config");
				System.out.println("获取到的钥匙信息是:"+config.toString());
				Message msg=new Message();
				msg.what=4;
				msg.obj=config;
				handler.sendMessage(msg);
			} else {
				Util.MyToast(context, serverDao.getNotifyInfo());
			}
			break;
		}

	}

	/**
	 * Returns paging to page 0 and empties all three row lists; an existing adapter still holds
	 * orderList, which is now empty.
	 */
	public void resetData()
	{
		page=0;
		if (list.size() > 0) {
			list.clear();
		}
		if (tempList != null && tempList.size() > 0) {
			tempList.clear();
		}
		if(orderList.size() > 0)
		{
			orderList.clear();
		}
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (isNetworkConnected()) {
			if (list.size() % 20 != 0) {
				Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				myorder_refersh_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
				return;
			} else {
				if (tempList != null) {
					tempList.clear();
				}
				sendDataTo();
			}
		} else {
			// Without a network connection nothing is requested, and the footer closes after one
			// second.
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
		if (isNetworkConnected()) {
			// Rewinds to page 0 and empties the accumulated rows; orderList keeps the old rows
			// until the handler rebuilds it from the new result.
			page = 0;
			if (tempList != null) {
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

	public void sendDataTo() {
		// Asks for status 10, 20 rows, and the current page; page is read at call time, so callers
		// set it first.
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", "10");
		map.put("size", "20");
		map.put("page", page + "");
		String param = new Gson().toJson(map);
		// The token is the MD5Utils digest of the JSON parameters followed by the suffix android,
		// so it changes with every page value.
		String url = Constant.getUserMeetingRoomOrderUrl + "?token="
				+ MD5Utils.MD5Encode(param + "android", "UTF-8");
		sendDataToServer(map, url, 1);

	}
	/********************************************获取支付密钥配置********************************/
	public void sendDataToser()
	{
		// Uses the same signing scheme as sendDataTo and is sent with id 4, so getData reads the
		// "config" field.
		Map<String, String> map=new HashMap<String,String>();
		map.put("keytype","token");
		map.put("accountId","");
		String param=new Gson().toJson(map);
		String url=Constant.getkeytUrl+"?token="+MD5Utils.MD5Encode(param+"android", "UTF-8");
		sendDataToServer(map, url, 4);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, so changed arguments are picked up before a row opens the
		// detail screen.
		Bundle bundle=getArguments();
		if(bundle != null)
		{
			isCancled=bundle.getInt("isCancled", -1);
			System.out.println("fragment中获取到的取消订单状态的判断是:=="+isCancled);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cancel screen and the detail screen are both started with request code 1; any
		// RESULT_OK reloads from page 0 whatever the request code.
		if (resultCode == Activity.RESULT_OK) {// 订单已取消，从第一页重新加载
			onHeaderRefresh(myorder_refersh_view);
		}
	}
	/**
	 * Binds Query rows to myorder_item views. It keeps a reference to the fragment's orderList
	 * rather than a copy, so the handler's clear, refill and notifyDataSetChanged update it. Each
	 * instance creates its own Volley queue, which onDestroy stops.
	 */
	class OrderAdapter extends BaseAdapter {
		List<Query> orderList;
		RequestQueue mQueue;
		ImageLoader mImageLoader;

		public OrderAdapter(Context context, List<Query> orderList) {
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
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
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its ViewHolder when present, so each status branch must set
			// every state it relies on, or a recycled row keeps the previous row's state.
			ViewHolder viewholder = null;
			View view = null;
			
			if (convertView == null) {
				viewholder = new ViewHolder();
				view = View.inflate(context, R.layout.myorder_item, null);
				viewholder.myorder_item_num = (TextView) view
						.findViewById(R.id.myorder_item_num);
				viewholder.myorder_item_status = (TextView) view
						.findViewById(R.id.myorder_item_status);
				
				viewholder.order_detail_layout=(RelativeLayout) view.findViewById(R.id.order_detail_layout);
				
				viewholder.myorder_itemdelimg = (ImageView) view
						.findViewById(R.id.myorder_itemdelimg);
				viewholder.myorder_itemImg = (ImageView) view
						.findViewById(R.id.myorder_itemImg);
				viewholder.myorder_item_nameTv = (TextView) view
						.findViewById(R.id.myorder_item_nameTv);
				viewholder.myorder_item_timeTv = (TextView) view
						.findViewById(R.id.myorder_item_timeTv);
				viewholder.myorder_item_price = (TextView) view
						.findViewById(R.id.myorder_item_price);
				viewholder.myorder_item_time = (TextView) view
						.findViewById(R.id.myorder_item_time);
				viewholder.myorder_all_price = (TextView) view
						.findViewById(R.id.myorder_all_price);
				viewholder.myorder_item_reserveagainBtn = (Button) view
						.findViewById(R.id.myorder_item_reserveagainBtn);
				viewholder.myorder_item_cancledbtn = (Button) view
						.findViewById(R.id.myorder_item_cancledbtn);
				view.setTag(viewholder);
			} else {
				view = convertView;
				viewholder = (ViewHolder) view.getTag();
			}
			
			final Query query = orderList.get(position);
			viewholder.myorder_item_num.setText("订单号:"+query.getBillNo());//订单的编号
			// The delete icon is made visible before the status branches, some of which hide it
			// again, so every recycled row starts from the same state.
			viewholder.myorder_itemdelimg.setVisibility(View.VISIBLE);
			// Status codes map to these labels: 0 unpaid, 5 refunding, 4 and 6 cancelled, 3
			// completed, 1 waiting to be used, 2 in use. Only status 1 shows the cancel button.
			if (query.getStatus() == 0 ) {
				Util.setParamToCache(context, "payEndTime", query.getPayEndTime());//缓存支付结束时间
				viewholder.myorder_item_status.setText("未支付");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
				viewholder.myorder_item_reserveagainBtn.setText("去支付");
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("订单信息的ID是:=="+query.getId());
						queryPay=orderList.get(position);//获取到订单的信息,方便在handler中把这个信息通过带bundle的Intent传递过去;
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", query.getId()+"");
						String param = new Gson().toJson(map);
						String url = Constant.payMeetingRoomOrder + "?token="
								+ MD5Utils.MD5Encode(param + "android", "UTF-8");
						sendDataToServer(map, url, 3);//请求支付信息,然后通过handler进行跳转;
					}
				});
				try {
					long nowTime=System.currentTimeMillis();
					String payEndTime=query.getPayEndTime();
					// The pay end time is parsed as yyyy-MM-dd HH:mm:ss; a string in another
					// format throws ParseException, which is caught and leaves the row shown as
					// unpaid.
					long psTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(payEndTime).getTime();//支付结束时间;
					if(nowTime > psTime)//如果当前的时间大于支付的结束时间,那么就把订单状态设为已取消
					{
						// The status is changed on the Query object itself, so later code in this
						// call and later binds of the same row see 4; the check near the end then
						// attaches the re-book listener in place of the pay listener.
						query.setStatus(4);
						viewholder.myorder_item_status.setText("已取消");
						viewholder.myorder_item_reserveagainBtn.setText("再次预订");
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				
			}else if (query.getStatus() == 5) {
				viewholder.myorder_item_status.setText("退款中");
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
				viewholder.myorder_itemdelimg.setVisibility(View.GONE);
			} else if (query.getStatus() == 4) {
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				viewholder.myorder_item_status.setText("已取消");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
			}else if(query.getStatus() == 3){
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				viewholder.myorder_item_status.setText("已完成");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
				
			}else if (query.getStatus() == 6) {
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				viewholder.myorder_item_status.setText("已取消");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
			} else if (query.getStatus() == 1) {
				viewholder.myorder_itemdelimg.setVisibility(View.GONE);
				viewholder.myorder_item_status.setText("待使用");
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, MeetingActivity.class);
						startActivity(intent);
					}
				});
				viewholder.myorder_item_cancledbtn.setVisibility(View.VISIBLE);
				query.getBeginTime();
				
				viewholder.myorder_item_cancledbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long buginTime=sdf.parse(query.getBeginTime()).getTime();
							// Cancelling is allowed only when the start is more than 15 minutes
							// (900000 ms) away: for a 10:00 start, a tap at 09:40 opens the cancel
							// screen, while a tap at 09:50 shows the toast because 10:05 is not
							// before 10:00.
							long nowTimeTemp=System.currentTimeMillis()+15*60*1000;
							if(nowTimeTemp < buginTime)
							{
								Intent intent=new Intent(context,CancleOrderActivity.class);
								intent.putExtra("id", query.getId()+"");
								// Request code 1 routes the outcome to onActivityResult, which
								// reloads the list on RESULT_OK.
								startActivityForResult(intent, 1);
							}else{
								Toast.makeText(context, "会议室开始前15分钟不能取消订单", Toast.LENGTH_SHORT).show();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
				
			} else if (query.getStatus() == 2) {
				viewholder.myorder_itemdelimg.setVisibility(View.GONE);
				viewholder.myorder_item_reserveagainBtn.setText("再次预订");
				viewholder.myorder_item_status.setText("使用中");
				viewholder.myorder_item_cancledbtn.setVisibility(View.GONE);
			}
			
			// The image view is tagged with the cover URL; ImageLoader shows defalt_pictrue while
			// loading and on error.
			viewholder.myorder_itemImg.setTag(query.getCoverPicId());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewholder.myorder_itemImg, R.drawable.defalt_pictrue,
		                R.drawable.defalt_pictrue);
		        mImageLoader.get(query.getCoverPicId(), listener);
			// Univalence is a decimal string; it is rounded to two places, e.g. 12.3456 becomes
			// 12.35, before any multiplication.
			per_price=Float.valueOf(query.getUnivalence());
			per_price=Math.round(per_price * 100) / 100f;
			beginTime=query.getBeginTime();
			endTime=query.getEndTime();
			// Characters 10 to 16 of yyyy-MM-dd HH:mm:ss are " HH:mm", which trims to HH:mm, and
			// the end hour is the text before its colon. The begin hour uses
			// beginTime.indexOf(":"), which in the full string is the colon after HH.
			String begin=beginTime.substring(10, 16).trim();
			String end=endTime.substring(10, 16).trim();
			// There are four cases, by whether each end falls on the hour, with per_price as a
			// half-hour price: 09:00-11:00 gives 2h at 4 units; 09:00-11:30 gives hours 2, shown
			// as 2.5h at 5 units; 09:30-11:00 subtracts one, so hours 1 is shown as 1.5h at 3
			// units; 09:30-11:30 gives 2h at 4 units.
			if (begin.endsWith("00")) {
				if (end.endsWith("00")) {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer
									.parseInt(beginTime.substring(10,
											beginTime.indexOf(":")).trim());
					viewholder.myorder_item_time.setText("×" + hours + "h");
					// A free booking is detected by the exact string 0.00; any other spelling of
					// zero is priced normally.
					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = per_price * (hours * 2);// 单价是指半个小时的价格,所以每个小时是价格的2倍
						viewholder.myorder_all_price.setText("¥" + due );//单价已经四舍五入过,这里乘整数后不需要再四舍五入
					}
				} else {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer
									.parseInt(beginTime.substring(10,
											beginTime.indexOf(":")).trim());
					viewholder.myorder_item_time.setText("×" + (hours + 0.5)+ "h");
					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						// For example, per_price 25.5 over 2.5h gives 25.5 × 5 = 127.5.
						due = (float)(per_price *(2*(hours+0.5)));
						viewholder.myorder_all_price.setText("¥" +due);
					}
				}
			}else{
				if (end.endsWith("00")) {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer
									.parseInt(beginTime.substring(10,
											beginTime.indexOf(":")).trim())-1;
					viewholder.myorder_item_time.setText("×" + (hours + 0.5)+ "h");
					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = (float)(per_price *(2*(hours+0.5)));
						viewholder.myorder_all_price.setText("¥" +due);
					}
				} else {
					hours = Integer.parseInt(end.substring(0,
							end.indexOf(":")).trim())
							- Integer
									.parseInt(beginTime.substring(10,
											beginTime.indexOf(":")).trim());
					viewholder.myorder_item_time.setText("×" + hours + "h");
					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = per_price * (hours * 2);// 单价是指半个小时的价格,所以每个小时是价格的2倍
						viewholder.myorder_all_price.setText("¥" + due);
					}
				}
						
			}
			viewholder.myorder_item_nameTv.setText(query.getBuildingRoomName());
			// Shows characters 5 to 16 of the start (MM-dd HH:mm), a dash, then characters 10 to
			// 16 of the end, which keep their leading space.
			viewholder.myorder_item_timeTv.setText(beginTime.substring(5,16)+"-"+endTime.substring(10, 16));
			if (query.getUnivalence().equals("0.00")) {
				viewholder.myorder_item_price.setText("免费");
			} else {
				// Shows the raw unit price string, not the rounded per_price.
				viewholder.myorder_item_price.setText("¥" + query.getUnivalence());
			}
			viewholder.order_detail_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intent=new Intent(context, OrderDetailActivity.class);
					// Request code 1 means a cancellation made on the detail screen reloads this
					// list through onActivityResult.
					intent.putExtra("id",query.getId()+"");
					intent.putExtra("imgurl", query.getCoverPicId());
					intent.putExtra("isCancled", isCancled);//用于把判断是否取消订单的状态进行传递
					intent.putExtra("beginTime", query.getBeginTime());//传递到订单详情界面的开始时间
					System.out.println("要传递到订单详情的取消状态的判断结果是:=="+isCancled);
					intent.putExtra("price",query.getUnivalence());
					startActivityForResult(intent, 1);//去订单详情界面，在那里取消订单也会交回结果
				}
			});
			// Rows with status 0 or 1 keep the listeners set in their own branches. Every other
			// status, including an unpaid row just marked 4 after its pay deadline, gets a re-book
			// listener that opens MeetingActivity.
			if (query.getStatus() == 0||query.getStatus() == 1) {
			}else{
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, MeetingActivity.class);
						startActivity(intent);
					}
				});
			}
				
			viewholder.myorder_itemdelimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only status 2 blocks deletion here; any other status goes to the
					// confirmation dialog.
					if (query.getStatus() == 2 && query.getStatus()!=5) {
						Toast.makeText(context, "该订单不能删除", Toast.LENGTH_SHORT).show();
					} else {
						UnifyDialog.Builder builder=new UnifyDialog.Builder(context);
						builder.setMessage("您确定要删除订单吗?");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", query.getId()+"");
								String param = new Gson().toJson(map);
								String url = Constant.deleteOrderUrl + "?token="
										+ MD5Utils.MD5Encode(param + "android", "UTF-8");
								// Request id 2 leads to getData case 2, which on success posts
								// message 2 and reloads from page 0.
								sendDataToServer(map, url, 2);
								order = query;
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			});
				
			return view;
		}
		/**
		 * Stored as the row view's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView myorder_item_num, myorder_item_status,  myorder_item_nameTv,
					myorder_item_timeTv, myorder_item_time, myorder_item_price,
					myorder_all_price;
			Button myorder_item_reserveagainBtn, myorder_item_cancledbtn;
			ImageView myorder_itemdelimg;
			ImageView myorder_itemImg;
			RelativeLayout order_detail_layout ;

		}
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.mQueue.stop();
		}
	}
}

/*
 * Shows the user's completed meeting-room orders as a paged, pull-to-refresh list, with per-order
 * price, duration, delete and re-booking actions. Each refresh or page load goes out through
 * sendDataTo, whose reply comes back into getData with id 1, which fills tempList and posts
 * message 1 to the handler. The handler appends tempList to list, copies that into the adapter's
 * orderList and updates the empty-state view. A delete goes out with id 2; when the reply reports
 * success, the handler reloads from page 0. The page counter, the three lists and the price
 * scratch fields are fields shared by the fragment, its handler and the adapter.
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
 * Acts as both header and footer listener of the refresh view, so pulls from either end come back
 * into this fragment.
 */
public class OrderCompletedMent extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView myorder_refersh_view;// 刷新View
	private MyListView myorder_listview;// 订单listview
	OrderAdapter adapter;// 订单适配器
	Query query;// 订单实例
	String keyword = "";// 关键字
	/**
	 * Next page number to request; it starts at 0 and is advanced by the handler, not by the
	 * request methods.
	 */
	int page = 0;// 分页
	OrderActivity context;// 订单活动
	/**
	 * Every order loaded since the last header refresh, in page order; its size decides whether
	 * more pages may exist.
	 */
	List<Query> list = new ArrayList<Query>();// 订单集合
	/**
	 * Holds only the orders parsed from the latest reply; each refresh clears it before a new
	 * request, so a failed reply leaves it empty.
	 */
	List<Query> tempList = new ArrayList<Query>();
	/**
	 * The list the adapter reads; the handler refills it from list so the adapter keeps the same
	 * list object.
	 */
	List<Query> orderList = new ArrayList<Query>();
	private LinearLayout oresultLayout;// 搜索数据为空时要显示的界面
	/**
	 * Scratch values overwritten by getView for each row; they carry no state from one row to the
	 * next.
	 */
	float due;
	Query order;// 订单实例
	float per_price;// 单价
	int hours;
	String beginTime;
	String endTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item, null);
		myorder_refersh_view = (PullToRefreshView) view.findViewById(R.id.myorder_refersh_view);// 刷新view
		myorder_listview = (MyListView) view.findViewById(R.id.myorder_listview);// 我的订单列表
		oresultLayout = (LinearLayout) view.findViewById(R.id.myorder_noresultLayout);// 暂无数据要显示的布局文件

		// The cast requires the hosting activity to be an OrderActivity.
		if (context == null) {
			context = (OrderActivity) getActivity();
		}

		myorder_refersh_view.setOnHeaderRefreshListener(this);
		myorder_refersh_view.setOnFooterRefreshListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the first page once the host activity exists; page is still 0 here.
		sendDataTo();// 获取数据集合
	}

	/** 处理成功的handler **/
	Handler handler = new Handler() {

		// Runs on the main thread. Message 1 comes from getData, whether the list reply succeeded
		// or not. Message 2 comes after a successful delete.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			/* 加载数据 */
			case 1:
				// Ends both refresh indicators one second later, whichever end started the load,
				// so the spinner stops even when no data came back.
				myorder_refersh_view.postDelayed(new Runnable() {

					@Override
					public void run() {
						myorder_refersh_view.onHeaderRefreshComplete("更新于:" + Calendar.getInstance().getTime().toLocaleString());// 更新头部刷新时间
						myorder_refersh_view.onHeaderRefreshComplete();
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);

				if (tempList != null && tempList.size() > 0) {
					oresultLayout.setVisibility(View.GONE);
					myorder_listview.setVisibility(View.VISIBLE);
					// The page advances only when list was a multiple of 20 before this batch. For
					// example, 0 items plus 20 loaded gives page 1, and 20 plus 20 gives page 2;
					// once a short batch arrives, onFooterRefresh stops asking.
					if (list.size() % 20 == 0) {
						page++;
					}
					list.addAll(tempList);

					// On the first data, the adapter is built over orderList. Later loads change
					// that same list in place and notify the adapter.
					if (adapter == null) {// 获取适配器的数据
						orderList.addAll(list);
						adapter = new OrderAdapter(context, orderList);
						myorder_listview.setAdapter(adapter);
					} else {
						orderList.clear();
						orderList.addAll(list);
						adapter.notifyDataSetChanged();
					}

				} else {// 显示为空时的界面
					// The empty-state layout is shown only before any page has loaded. An empty
					// later page keeps the rows already shown.
					if (page == 0) {
						oresultLayout.setVisibility(View.VISIBLE);
						myorder_listview.setVisibility(View.GONE);
					}
				}
				break;

			case 2:// 删除订单成功
				// Reloads from page 0 after a delete, so the removed order disappears and the
				// paging is recomputed from scratch.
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
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			// Reply to the list request: the orders sit under the "query" key of the response data
			// and are parsed into a Query list.
			ServerResultDao dao = JsonUtil.getServerResult(result);

			System.out.println("请求下来的订单列表的信息是:===" + dao.toString());

			if (dao.getNotifyCode().equals("0001")) {
				tempList = new Gson().fromJson(JsonUtil.getStringValue(dao.getResponseData() + "", "query"), new TypeToken<List<Query>>() {
				}.getType());
				for (int i = 0; i < tempList.size(); i++) {
					Log.e("TAG", "解析后的订单信息的数据是:==" + tempList.get(i).getCoverPicId());
				}

				handler.sendEmptyMessage(1);
			} else {
				Util.MyToast(context, dao.getNotifyInfo());
				// Message 1 is still sent on failure so the refresh indicators are completed;
				// tempList is empty then, so no rows are added.
				handler.sendEmptyMessage(1);
			}
			break;
		case 2:
			// Reply to a delete: the list reloads only when the code is "0001" and the response
			// data carries succeed true. Empty response data produces a failure toast.
			ServerResultDao dao2 = JsonUtil.getServerResult(result);
			if (dao2.getNotifyCode().equals("0001")) {
				if (TextUtils.isEmpty(dao2.getResponseData())) {
					Util.MyToast(context, "删除订单失败");
					return;
				}
				boolean isSucceed = JsonUtil.getBooleanValue(dao2.getResponseData(), "succeed");
				if (isSucceed) {
					handler.sendEmptyMessage(2);
				}
			} else {
				Util.MyToast(context, dao2.getNotifyInfo());
			}
			break;

		case 4: {
			// Reply to sendDataToser: the "config" string is posted as the obj of a message with
			// what 4.
			ServerResultDao dao4 = JsonUtil.getServerResult(result);// 封装传过来的JSON串
			if (dao4.getNotifyCode().equals("0001")) {
				String config = JsonUtil.getStringValue(dao4.getResponseData(), "config");
				System.out.println("获取到的钥匙信息是:" + config.toString());

				Message msg = new Message();
				msg.what = 4;
				msg.obj = config;
				handler.sendMessage(msg);
			} else {
				Util.MyToast(context, dao4.getNotifyInfo());
			}
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (isNetworkConnected()) {// 网络可用
			// A list size that is not a multiple of 20 means the last page was short, so no
			// request is sent and the footer is just closed after a second. A last page of exactly
			// 20 still triggers one more request, which returns empty.
			if (list.size() % 20 != 0) {
				Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				myorder_refersh_view.postDelayed(new Runnable() {

					@Override
					public void run() {
						myorder_refersh_view.onFooterRefreshComplete();
					}
				}, 1000);
			} else {
				if (tempList != null) {
					tempList.clear();
				}
				sendDataTo();
			}
		} else {
			// Without a network, only the footer indicator is closed, after a one-second delay.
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

		if (isNetworkConnected()) {// 网络可用
			// Starts over: page 0 and an empty list, so the handler's modulo check sees 0 and
			// moves page to 1 after the first batch.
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

	// 查询数据源
	public void sendDataTo() {
		// Requests page `page` of up to 20 orders with status "3". The handler's modulo-20 checks
		// depend on this page size.
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", "3");// 会议室状态
		map.put("size", "20");// 每页数据
		map.put("page", page + "");// 每页页码

		String json = new Gson().toJson(map);
		// The token is the MD5 of the JSON form of the parameters with "android" appended. Any
		// change to the map changes the token.
		String url = Constant.getUserMeetingRoomOrderUrl + "?token=" + MD5Utils.MD5Encode(json + "android", "UTF-8");
		sendDataToServer(map, url, 1);
	}

	/* 获取钥匙接口 */
	public void sendDataToser() {
		// Asks for a key of type "token" with an empty account id. The reply returns through
		// getData with id 4.
		Map<String, String> map = new HashMap<String, String>();
		map.put("keytype", "token");
		map.put("accountId", "");
		String json = new Gson().toJson(map);
		String url = Constant.getkeytUrl + "?token=" + MD5Utils.MD5Encode(json + "android", "UTF-8");
		sendDataToServer(map, url, 4);
	}

	// 适配器
	class OrderAdapter extends BaseAdapter {

		/**
		 * The adapter owns a single Volley queue for its cover images; onDestroy stops it.
		 */
		RequestQueue mQueue;
		ImageLoader mImageLoader;

		List<Query> orderList;

		public OrderAdapter(Context context, List<Query> orderList) {
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
			this.orderList = orderList;

		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows.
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

			final ViewHolder viewholder;
			// View-holder pattern: the child views are looked up once per inflated row and reused
			// when the ListView recycles it.
			if (convertView == null) {
				viewholder = new ViewHolder();
				convertView = View.inflate(context, R.layout.myorder_item, null);
				viewholder.myorder_item_num = (TextView) convertView.findViewById(R.id.myorder_item_num);// 订单号
				viewholder.myorder_item_status = (TextView) convertView.findViewById(R.id.myorder_item_status);// 订单状态
				viewholder.order_detail_layout = (RelativeLayout) convertView.findViewById(R.id.order_detail_layout);// 点击后进入订单详细页
				viewholder.myorder_itemdelimg = (ImageView) convertView.findViewById(R.id.myorder_itemdelimg);// 删除订单
				viewholder.myorder_itemImg = (ImageView) convertView.findViewById(R.id.myorder_itemImg);// 预览图
				viewholder.myorder_item_nameTv = (TextView) convertView.findViewById(R.id.myorder_item_nameTv);// 名字
				viewholder.myorder_item_timeTv = (TextView) convertView.findViewById(R.id.myorder_item_timeTv);// 会议室使用时间
				viewholder.myorder_item_price = (TextView) convertView.findViewById(R.id.myorder_item_price);// 耗费的钱
				viewholder.myorder_item_time = (TextView) convertView.findViewById(R.id.myorder_item_time);// 使用的时间
				viewholder.myorder_all_price = (TextView) convertView.findViewById(R.id.myorder_all_price);// 实应付
				viewholder.myorder_item_reserveagainBtn = (Button) convertView.findViewById(R.id.myorder_item_reserveagainBtn);// 重新预约

				convertView.setTag(viewholder);// 绑定视图
			} else {
				viewholder = (ViewHolder) convertView.getTag();// 取出
			}

			// Final so the click listeners below refer to this row's order, not one left from an
			// earlier binding of the recycled view.
			final Query query = orderList.get(position);
			viewholder.myorder_item_num.setText("订单号:" + query.getBillNo());// 订单号
			viewholder.myorder_item_status.setText("已完成");// 订单状态
			// The image URL tag marks which image the row expects; the default picture shows while
			// the image loads and if it fails.
			viewholder.myorder_itemImg.setTag(query.getCoverPicId());// 预览图
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewholder.myorder_itemImg, R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
			mImageLoader.get(query.getCoverPicId(), listener);
			// Rounds the unit price to two decimals, for example "25.005" becomes 25.01.
			per_price = Math.round(Float.valueOf(query.getUnivalence()) * 100) / 100f;

			beginTime = query.getBeginTime();// 开始时间
			endTime = query.getEndTime();// 结束时间
			// Takes characters 10 to 16 of the timestamp and trims them to "HH:mm". endsWith("00")
			// then tells whole-hour times from half-hour ones.
			String beginStr = beginTime.substring(10, 16).trim();// 开始分钟
			String endStr = endTime.substring(10, 16).trim();// 结束分钟
			// The unit price is charged per half hour, which is why each total below multiplies
			// the hours by 2.
			if (beginStr.endsWith("00")) {// 如果是:00
				if (endStr.endsWith("00")) {// 如果是:00
					// Whole hour to whole hour, for example 09:00 to 11:00, gives 2 h; at 25.00
					// per half hour that is 25 × 4 = 100.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());// 一共用多少个小时
					viewholder.myorder_item_time.setText("×" + hours + "h");// 共用多少小时

					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = per_price * (hours * 2F);
						viewholder.myorder_all_price.setText("¥" + due);
					}

				} else {// 如果是:30
					// 09:00 to 11:30: the hour difference is 2 and the half hour is added, giving
					// 2.5 h and 5 half-hour units.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());// 一共用多少个小时
					viewholder.myorder_item_time.setText("×" + (hours + 0.50) + "h");// 共用多少小时

					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = (float) (per_price * (2d * (hours + 0.50)));
						viewholder.myorder_all_price.setText("¥" + due);
					}

				}
			} else {// 如果是:30
				if (endStr.endsWith("00")) {// 如果是:00
					// 09:30 to 11:00: 11 − 9 − 1 = 1, shown as 1.5 h, which is 3 half-hour units.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim()) - 1;// 一共用多少个小时
					viewholder.myorder_item_time.setText("×" + (hours + 0.50) + "h");// 共用多少小时

					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = (float) (per_price * (2d * (hours + 0.50)));
						viewholder.myorder_all_price.setText("¥" + due);
					}

				} else {// 如果是:30
					// Half hour to half hour, for example 09:30 to 11:30, is a whole number of
					// hours: 2 h.
					hours = Integer.parseInt(endStr.substring(0, endStr.indexOf(":")).trim()) - Integer.parseInt(beginTime.substring(10, beginTime.indexOf(":")).trim());// 一共用多少个小时
					viewholder.myorder_item_time.setText("×" + hours + "h");// 共用多少小时

					if (query.getUnivalence().equals("0.00")) {
						viewholder.myorder_all_price.setText("免费");
					} else {
						due = per_price * (hours * 2F);
						viewholder.myorder_all_price.setText("¥" + due);
					}

				}
			}

			viewholder.myorder_item_nameTv.setText(query.getBuildingRoomName());// 名字

			// Shows the start's month, day and time, then only the end's time, for example "05-12
			// 09:00-11:00".
			viewholder.myorder_item_timeTv.setText(beginTime.substring(5, 16) + "-" + endTime.substring(10, 16));// 使用时间

			// A unit price of exactly "0.00" is shown as free in the price fields. Any other text,
			// such as "0", is displayed as money.
			if (query.getUnivalence().equals("0.00")) {
				viewholder.myorder_item_price.setText("免费");// 花费
			} else {
				viewholder.myorder_item_price.setText("¥" + query.getUnivalence());
			}

			viewholder.order_detail_layout.setOnClickListener(new View.OnClickListener() {// 点击后进入详细页面

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, OrderDetailActivity.class);// 订单详情页面
							intent.putExtra("id", query.getId() + "");// 订单id
							intent.putExtra("imgurl", query.getCoverPicId());// 预览图
							intent.putExtra("price", query.getUnivalence());// 价格
							startActivity(intent);
						}
					});
			// Only orders whose status is not 0 get a listener that opens MeetingActivity to book
			// again.
			if (query.getStatus() == 0) {
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

					}
				});
			} else {
				viewholder.myorder_item_reserveagainBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {// 重新预约
								Intent intent = new Intent(context, MeetingActivity.class);
								startActivity(intent);
							}
						});
			}

			viewholder.myorder_itemdelimg.setOnClickListener(new View.OnClickListener() {// 删除订单

						@Override
						public void onClick(View view) {

							UnifyDialog.Builder builder = new UnifyDialog.Builder(context);
							builder.setMessage("您确定要删除订单吗?");
							// The delete request is sent only after the user confirms in the
							// dialog. Its reply is handled by getData case 2.
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Map<String, String> map = new HashMap<String, String>();
									map.put("id", query.getId() + "");
									String json = new Gson().toJson(map);
									String url = Constant.deleteOrderUrl + "?token=" + MD5Utils.MD5Encode(json + "android", "UTF-8");
									sendDataToServer(map, url, 2);// 2为删除订单
									// Keeps the order that was last chosen for deletion.
									order = query;
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					});
			return convertView;
		}

		/**
		 * Caches the child views of one row, stored in the row's tag.
		 */
		class ViewHolder {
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Stops the adapter's image queue when the fragment is destroyed; if nothing was ever
			// loaded, there is no adapter and no queue.
			adapter.mQueue.stop();
		}
	}
}

/*
 * Shows a paged list of services fetched from the server, ten per page, with pull-down to reload
 * from the first page and pull-up to fetch the next one. Each request sends page and size along
 * with a token built from them. getData parses the reply into tempList and posts message 1 to
 * handler. The handler appends that page to serverList, copies it into serverAdapterList (the list
 * the adapter reads) and advances page. Tapping a row opens ServerDetailActivity with that row's
 * fields, and tapping the title either scrolls to the top or starts a refresh.
 */
package com.seltara.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.activity.ServerDetailActivity;
import com.seltara.dao.ServerItem;
import com.seltara.dao.ServerResultDao;
import com.seltara.refresh.MyListView;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.GlideRoundTransform;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerHomeFragment extends BaseFragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	TextView title_leftTv, title_titleTv, title_rightTv;
	BitmapTypeRequest<String> bitmap;
	ServerItem server;

	private PullToRefreshView server_refersh_view;
	private MyListView server_listview;
	private LinearLayout server_hotNoDataLayout;
	ServerAdapter serverAdapter;
	/**
	 * serverList gathers every page loaded since the last header refresh, and tempList holds only
	 * the latest page. serverAdapterList is the same instance the adapter reads, so it is refilled
	 * in place rather than replaced.
	 */
	List<ServerItem> serverList = new ArrayList<ServerItem>();
	List<ServerItem> tempList = new ArrayList<ServerItem>();
	List<ServerItem> serverAdapterList = new ArrayList<ServerItem>();
	ScrollView server_scroll;
	Context context;
	/**
	 * Zero-based index of the next page to request; it rises only when a reply brings at least one
	 * item, and a header refresh resets it to 0.
	 */
	int page = 0;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.serverhome, null);
		// 标题栏
		title_leftTv = (TextView) view.findViewById(R.id.title_leftTv);
		title_titleTv = (TextView) view.findViewById(R.id.title_titleTv);
		title_rightTv = (TextView) view.findViewById(R.id.title_rightTv);
		title_titleTv.setText("服务");
		if (context == null)
			context = getActivity();
		server_refersh_view = (PullToRefreshView) view
				.findViewById(R.id.server_refersh_view);
		server_listview = (MyListView) view.findViewById(R.id.server_listview);
		server_hotNoDataLayout = (LinearLayout) view
				.findViewById(R.id.server_hotNoDataLayout);
		server_scroll = (ScrollView) view.findViewById(R.id.server_scroll);
		title_titleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 点击标题栏时，判断自己要执行的是哪个操作
				boolean scrollUp = server_scroll.canScrollVertically(-1);
				boolean scrollDown = server_scroll.canScrollVertically(1);
				boolean listScrollUp = server_listview.canScrollVertically(-1);
				boolean listScrollDown = server_listview.canScrollVertically(1);
				// 如果已经在最顶部，那么执行刷新操作
				if (scrollUp) {
					scrollToTop(server_scroll, server_listview);
				} else {
					// 刷新操作
					server_refersh_view.showRefreshingIndicator();
				}
			}
		});
		server_refersh_view.setOnHeaderRefreshListener(this);
		server_refersh_view.setOnFooterRefreshListener(this);
		server_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, ServerDetailActivity.class);
				// The position indexes serverAdapterList directly, the same list the adapter draws
				// rows from.
				ServerItem server = serverAdapterList.get(position);
				intent.putExtra("serverId", server.getId());
				intent.putExtra("name", server.getName());
				intent.putExtra("provider", server.getProvider());
				intent.putExtra("logo", server.getLogo());
				startActivity(intent);
			}
		});
		// A recreated view gets a new list view, which needs an adapter of its own.
		serverAdapter = null;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 加载服务列表
		// 请求接口需要携带的数据
		Map<String, String> map = new HashMap<String, String>();
		// page is 0 here on a fresh fragment, so the first load asks for the first ten items.
		map.put("page", page + "");
		map.put("size", "10");
		// 将map转换成json形式
		String jsonString = new Gson().toJson(map);
		// The token is the MD5 of the map's JSON text followed by "android", so it changes with
		// page and size; the map itself is also handed to sendDataToServer.
		String url = Constant.serverListUrl
				+ "?token="
				+ MD5Utils.MD5Encode(jsonString + "android", "UTF-8");
		// dataId 1 routes the reply to case 1 in getData.
		sendDataToServer(map, url, 1);
	}

	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1: // 服务列表
			ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
			System.out.println("服务列表的全部信息是::" + serverResultDao.toString());
			// Only a "0001" reply is parsed, reading the "list" field of the response data as
			// ServerItem objects. Both branches send message 1 so the refresh indicators close; a
			// refresh clears tempList before its request, so a failed reply adds no rows.
			if (serverResultDao.getNotifyCode().equals("0001")) {
				tempList = new Gson()
						.fromJson(
								JsonUtil.getStringValue(
										serverResultDao.getResponseData(),
										"list"),
								new TypeToken<List<ServerItem>>() {
								}.getType());
				handler.sendEmptyMessage(1);

			} else {
				// Closes the refresh indicators.
				handler.sendEmptyMessage(1);
			}
			break;
		}
	}

	/**
	 * Each message schedules the header and footer indicators to close one second later, whatever
	 * the result.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			server_refersh_view.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The first call sets the "updated at" text with the current local time; the
					// plain calls after it finish the header and footer states.
					server_refersh_view.onHeaderRefreshComplete("更新于:"
							+ Calendar.getInstance().getTime().toLocaleString());
					server_refersh_view.onHeaderRefreshComplete();
					server_refersh_view.onFooterRefreshComplete();
				}
			}, 1000);
			switch (msg.what) {
			case 1: // 获取服务列表
				// Example: a first load of 10 items makes page 1, serverList 10 and creates the
				// adapter; a pull-up returning 10 more makes page 2, serverList 20 and refreshes
				// the existing adapter. The null check covers a parse that yields no list.
				if (tempList != null && tempList.size() > 0) {
					// 如果有服务
					server_hotNoDataLayout.setVisibility(View.GONE);
					server_listview.setVisibility(View.VISIBLE);
					page++;
					serverList.addAll(tempList);
					// A null adapter means the current list view has none yet, either on the first
					// load or after onCreateView reset it.
					if (serverAdapter == null) {
						// 进行首次加载
						serverAdapterList.clear();
						serverAdapterList.addAll(serverList);
						serverAdapter = new ServerAdapter(serverAdapterList,
								context);
						server_listview.setAdapter(serverAdapter);
					} else {
						// 已经初始化过了,上拉刷新
						serverAdapterList.clear();
						serverAdapterList.addAll(serverList);
						serverAdapter.notifyDataSetChanged();
					}

				} else {
					// 如果没有服务
					if(page == 0){
						server_hotNoDataLayout.setVisibility(View.VISIBLE);
						server_listview.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (Util.isNetworkConnected(context)) {
			page = 0;
			if (tempList != null) {
				tempList.clear();
			}
			if(serverList!=null){
				serverList.clear();
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("page", page + "");
			map.put("size", "10");
			// 将map转换成json形式
			String jsonString = new Gson().toJson(map);
			String url = Constant.serverListUrl
					+ "?token="
					+ MD5Utils.MD5Encode(jsonString + "android", "UTF-8");
			sendDataToServer(map, url, 1);
		} else {
			server_refersh_view.postDelayed(new Runnable() {
				@Override
				public void run() {
					server_refersh_view.onHeaderRefreshComplete();
				}
			}, 1000);
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (Util.isNetworkConnected(context)) {
			 // A total that is not a multiple of 10 means the last page came back short, so no
			 // request is sent. Example: 25 items gives 5 and a toast, while 30 items asks for
			 // page 3. An exact multiple such as 20 still sends a request, and an empty reply then
			 // just closes the indicators.
			 if(serverList.size()%10!=0){
				 Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
				 server_refersh_view.postDelayed(new Runnable() {
					 @Override
					 public void run() {
					 server_refersh_view.onFooterRefreshComplete();
					 }
					 }, 1000);
			 }else{
				 if (tempList != null) {
						tempList.clear();
					}
					Map<String, String> map = new HashMap<String, String>();
					// page already points at the next page, because the handler raised it after
					// the previous reply.
					map.put("page", page + "");
					map.put("size", "10");
					// 将map转换成json形式
					String jsonString = new Gson().toJson(map);
					String url = Constant.serverListUrl
							+ "?token="
							+ MD5Utils.MD5Encode(jsonString + "android", "UTF-8");
					sendDataToServer(map, url, 1);
			 }
		} else {
			server_refersh_view.postDelayed(new Runnable() {
				@Override
				public void run() {
					server_refersh_view.onFooterRefreshComplete();
				}
			}, 1000);
		}

	}

	/**
	 * Posting to a Handler on the calling thread's looper runs the scroll after work already
	 * queued there. Only the outer view is moved, to offset 0,0; null views are ignored.
	 */
	public static void scrollToTop(final View scroll, final View inner) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				final int offset = inner.getMeasuredHeight() - scroll.getHeight();
				scroll.scrollTo(0, 0);
			};
		});
	}

	/**
	 * Binds each ServerItem to a row showing its logo, name, provider, location and up to three
	 * labels.
	 */
	class ServerAdapter extends BaseAdapter {
		Context context;
		List<ServerItem> serverAdapterList;
		RequestQueue mQueue;
		ImageLoader mImageLoader;

		public ServerAdapter(List<ServerItem> serverAdapterList, Context context) {
			super();
			this.context = context;
			this.serverAdapterList = serverAdapterList;
			// The adapter is built once for each view, because serverAdapter stays non-null after
			// the first load; onDestroy stops this Volley queue.
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return serverAdapterList != null ? serverAdapterList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return serverAdapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With no recycled view, a row is inflated and its subviews are stored in a ViewHolder
			// through setTag; a recycled view reuses that holder, so findViewById runs only once
			// per inflated row.
			ViewHolder viewholder = null;
			View view = null;
			if (convertView == null) {
				view = View.inflate(context, R.layout.server_item, null);
				viewholder = new ViewHolder();
				viewholder.server_img = (ImageView) view
						.findViewById(R.id.server_img);
				viewholder.server_name = (TextView) view
						.findViewById(R.id.server_name);
				viewholder.server_provider = (TextView) view
						.findViewById(R.id.server_provider);
				viewholder.server_city = (TextView) view
						.findViewById(R.id.server_city);
				viewholder.server_label1 = (TextView) view
						.findViewById(R.id.server_label1);
				viewholder.server_label2 = (TextView) view
						.findViewById(R.id.server_label2);
				viewholder.server_label3 = (TextView) view
						.findViewById(R.id.server_label3);
				viewholder.serverlist_label1 = (LinearLayout) view
						.findViewById(R.id.serverlist_label1);
				viewholder.serverlist_label2 = (LinearLayout) view
						.findViewById(R.id.serverlist_label2);
				viewholder.serverlist_label3 = (LinearLayout) view
						.findViewById(R.id.serverlist_label3);
				view.setTag(viewholder);

			} else {
				view = convertView;
				viewholder = (ViewHolder) view.getTag();
			}

			server = serverAdapterList.get(position);
			// The logo is loaded with GlideRoundTransform given 10; Glide cancels any earlier load
			// aimed at the same ImageView, so a recycled row does not show the previous item's
			// logo.
			Glide.with(context)
					.load(serverAdapterList.get(position).getLogo())
					.transform(new GlideRoundTransform(context, 10))
					.into(viewholder.server_img);
			bitmap = Glide.with(context)
					.load(serverAdapterList.get(position).getLogo()).asBitmap();

			viewholder.server_name.setText(serverAdapterList.get(position)
					.getName());
			viewholder.server_provider.setText(serverAdapterList.get(position)
					.getProvider());
			viewholder.server_city.setText(serverAdapterList.get(position)
					.getLoaction());
			int labelSize = serverAdapterList.get(position).getLabels().size();
			// The number of labels decides how many of the three label slots are shown; labels past
			// the third are not shown. Because rows are recycled, slots 2 and 3 are set explicitly
			// on every call.
			if (labelSize <= 1) {
				viewholder.server_label1.setText(labelSize == 0 ? "" : serverAdapterList
						.get(position).getLabels().get(0));
				viewholder.serverlist_label2.setVisibility(View.GONE);
				viewholder.serverlist_label3.setVisibility(View.GONE);

			} else if (labelSize == 2) {
				viewholder.server_label1.setText(serverAdapterList
						.get(position).getLabels().get(0));
				viewholder.server_label2.setText(serverAdapterList
						.get(position).getLabels().get(1));
				// 复用的条目可能隐藏过标签，需重新显示
				viewholder.serverlist_label2.setVisibility(View.VISIBLE);
				viewholder.serverlist_label3.setVisibility(View.GONE);
			} else if (labelSize >= 3) {
				viewholder.server_label1.setText(serverAdapterList
						.get(position).getLabels().get(0));
				viewholder.server_label2.setText(serverAdapterList
						.get(position).getLabels().get(1));
				viewholder.server_label3.setText(serverAdapterList
						.get(position).getLabels().get(2));
				viewholder.serverlist_label2.setVisibility(View.VISIBLE);
				viewholder.serverlist_label3.setVisibility(View.VISIBLE);
			}
			return view;
		}

	}

	/**
	 * Caches one row's subviews so getView can reach them without searching the layout again.
	 */
	class ViewHolder {
		ImageView server_img;
		TextView server_name;
		TextView server_provider;
		TextView server_city;

		TextView server_label1;
		TextView server_label2;
		TextView server_label3;
		LinearLayout serverlist_label1;
		LinearLayout serverlist_label2;
		LinearLayout serverlist_label3;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serverAdapter != null) {
			serverAdapter.mQueue.stop();
		}
	}
}

/*
 * Shows a paged, pull-to-refresh list of parks loaded from the server. sendData requests one page
 * of 10, and BaseActivity passes the response to getData with id 1. getData parses the page into
 * parklist and messages handler, which appends it to list and copies list into parkrefershlist,
 * the list the adapter draws. Pulling down resets to page 0. Pulling up requests the next page
 * only while the row count is a multiple of 10. Tapping a row opens ParkListDetailActivity with
 * that park's id, name and image URL.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.dao.ParkListDao;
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

/*园区列表*/
public class ParkListActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
	TextView leftTv;
	private MyListView park_listview;
	private LinearLayout park_noresultLayout;
	/**
	 * The most recently received page; it is replaced on each successful parse.
	 */
	private List<ParkListDao> parklist=new ArrayList<ParkListDao>();
	/**
	 * Every row received since the last header refresh, in page order.
	 */
	private List<ParkListDao> list=new ArrayList<ParkListDao>();
	/**
	 * The list bound to the adapter and indexed by item clicks; it is refilled from list rather
	 * than replaced, so the adapter's reference stays valid.
	 */
	private List<ParkListDao> parkrefershlist=new ArrayList<ParkListDao>();
	ParkListAdapter adapter;
	/**
	 * Number of the next page to request; it advances only when a page comes back non-empty.
	 */
	int page=0;
	String sessionId;
	private PullToRefreshView parkrefershview;

	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message, success or failure, schedules the header and footer spinners to stop
			// one second later.
			parkrefershview.postDelayed(new Runnable() {
				@Override
				public void run() {
					parkrefershview.onHeaderRefreshComplete("更新于:"+Calendar.getInstance().getTime().toLocaleString());
					parkrefershview.onHeaderRefreshComplete();
					parkrefershview.onFooterRefreshComplete();
				}
			}, 1000);
				
			switch (msg.what) {
			case 1:
				// Example: page 0 returns 10 rows, so list holds 10 and page becomes 1, and the
				// next footer refresh asks for page 1.
				if(parklist!=null&&parklist.size()>0){
					park_listview.setVisibility(View.VISIBLE);
					park_noresultLayout.setVisibility(View.GONE);
					page++;
					list.addAll(parklist);
					if(adapter==null){
						// The adapter is created once; later pages only refill parkrefershlist and
						// notify it.
						parkrefershlist.clear();
						parkrefershlist.addAll(list);
						adapter=new ParkListAdapter(ParkListActivity.this, parkrefershlist);
						park_listview.setAdapter(adapter);
					}else{
						parkrefershlist.clear();
						parkrefershlist.addAll(list);
						adapter.notifyDataSetChanged();
					}
					
				}else if(page==0){
					park_noresultLayout.setVisibility(View.VISIBLE);
					park_listview.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_park_list);
		leftTv=(TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParkListActivity.this.finish();
			}
		});
		TextView title=(TextView) findViewById(R.id.title_titleTv);
		title.setText("入驻园区");
		park_listview=(MyListView) findViewById(R.id.park_listview);
		park_noresultLayout=(LinearLayout) findViewById(R.id.park_noresultLayout);
		parkrefershview = (PullToRefreshView) findViewById(R.id.parklist_refersh_view);
		
		// When offline at start, the no-result layout is shown, and no refresh listeners or item
		// click handler are registered.
		if(!isNetworkConnected()){
			park_listview.setVisibility(View.GONE);
			park_noresultLayout.setVisibility(View.VISIBLE);
		}else{
			sendData();
			parkrefershview.setOnHeaderRefreshListener(this);
			parkrefershview.setOnFooterRefreshListener(this);
			park_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes parkrefershlist, the same list the adapter draws; the id is
					// sent as a string extra.
					long parkid=parkrefershlist.get(position).getId();
					String name=parkrefershlist.get(position).getName();
					String imgUrl=parkrefershlist.get(position).getImgUrl();
					Intent intent=new Intent(ParkListActivity.this,ParkListDetailActivity.class);
					intent.putExtra("id", parkid+"");
					intent.putExtra("name", name);
					System.out.println("传递的园区名字是:==="+name);
					intent.putExtra("imgUrl", imgUrl);
					System.out.println("传递的园区图片是:==="+imgUrl);
					startActivity(intent);
				}
			});
		}
		
	}
	/**
	 * Builds the request for the current page with a fixed size of 10. The token is the MD5 of the
	 * Gson JSON of the parameters followed by "android", so it depends on the exact JSON text,
	 * including the key order HashMap iteration produces.
	 */
	private void sendData(){
		String url=Constant.parkListUrl;
		Map<String, String> map=new HashMap<String, String>();
		map.put("page", page + "");
		map.put("size", "10");
		Gson gson=new Gson();
		String str=gson.toJson(map);
		String token = MD5Utils.MD5Encode(str+ "android", "UTF-8");
		url=url+"?token="+token;
		// Request id 1 routes the response back to getData's case 1.
		sendDataToServer(map, url, 1);
	}
	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao serverResultDao=JsonUtil.getServerResult(result);
			System.out.println("园区列表的数据是:=="+serverResultDao.toString());
			// Only notify code "0001" parses a new page. Otherwise the handler is still messaged
			// so the spinners stop, and parklist keeps whatever it held.
			if(serverResultDao.getNotifyCode().equals("0001")){
				String parkliststr=JsonUtil.getStringValue(serverResultDao.getResponseData(), "parklist");
				parklist = new Gson().fromJson(parkliststr,new TypeToken<List<ParkListDao>>() {}.getType());
				handler.sendEmptyMessage(1);
			}else{
				//结束刷新
				handler.sendEmptyMessage(1);
			}
		default:
			break;
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		boolean b=Util.isNetworkConnected(this);
		if(b){
			// A count that is not a multiple of 10 means the last page was short, so there is
			// nothing more to load. Example: 23 rows gives 3, so it stops; 20 rows gives 0, so it
			// requests page 2. An empty list also gives 0 and sends a request.
			if(list.size()%10!= 0){
				Toast.makeText(ParkListActivity.this, "暂无更多数据", Toast.LENGTH_SHORT).show();
				parkrefershview.postDelayed(new Runnable() {
					@Override
					public void run() {
						parkrefershview.onFooterRefreshComplete();
					}
				}, 1000);
			}else{
				// Cleared first so that a failed request leaves nothing for the handler to append
				// a second time.
				if(parklist!=null){
					parklist.clear();
				}
				sendData();
			}
		}else{
			parkrefershview.postDelayed(new Runnable() {
				@Override
				public void run() {
					parkrefershview.onFooterRefreshComplete();
				}
			}, 1000);
		}
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		boolean b = isNetworkConnected();
		if (b) {
			// 初始化分页
			page = 0;
			if (parklist != null) {
				parklist.clear();
			}
			list.clear();
			sendData();
		}else{
			parkrefershview.postDelayed(new Runnable() {
	 			@Override
	 			public void run() {
	 				parkrefershview.onHeaderRefreshComplete();
	 			}
	 		}, 1000);
		}
	}
	/**
	 * Each adapter instance owns its own Volley queue and ImageLoader with a BitmapCache.
	 */
	class ParkListAdapter extends BaseAdapter{
		RequestQueue mQueue = Volley.newRequestQueue(getApplicationContext());
		ImageLoader mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		List<ParkListDao> parkrefershlist;
		public ParkListAdapter(Context context, List<ParkListDao> parkrefershlist) {
			this.parkrefershlist = parkrefershlist;
		}

		@Override
		public int getCount() {
			// Reports zero rows for a null list instead of failing.
			return parkrefershlist!=null ? parkrefershlist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return parkrefershlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position,View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			View view;
			// Inflates a row only when there is no recycled view; recycled rows reuse the
			// ViewHolder stored in the tag.
			if(convertView==null){
				viewholder=new ViewHolder();
				view=View.inflate(ParkListActivity.this, R.layout.parklist_item, null);
				viewholder.park_img=(ImageView) view.findViewById(R.id.park_img);
				viewholder.park_name=(TextView) view.findViewById(R.id.park_name);
				viewholder.park_address=(TextView) view.findViewById(R.id.park_address);
				view.setTag(viewholder);
			}else{
				view=convertView;
				viewholder=(ViewHolder) view.getTag();
			}
			viewholder.park_name.setText(parkrefershlist.get(position).getName());
			if(parkrefershlist.get(position).getAddress()!=null){
				viewholder.park_address.setText(parkrefershlist.get(position).getAddress());
			}else{
				// Clears the address explicitly so a recycled row does not keep a previous park's
				// address.
				viewholder.park_address.setText("");
			}
			if(parkrefershlist.get(position).getImgUrl()!=null){
				viewholder.park_img.setTag(parkrefershlist.get(position).getImgUrl());
				// The listener shows parkdefault while loading and on error. The URL is trimmed
				// before the request, while the view's tag keeps the untrimmed value.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewholder.park_img, R.drawable.parkdefault, R.drawable.parkdefault);
				final String str=parkrefershlist.get(position).getImgUrl().trim();
				mImageLoader.get(str, listener);
			}
			return view;
		}
		class ViewHolder{
			ImageView park_img;
			TextView park_name;
			TextView park_address;
		}
	}
}

/*
 * Lists meeting rooms for a chosen day and shows each room's half-hour schedule, starting at 8:00,
 * with booked and past slots grayed, then lets the user pick a span and book it. A horizontal date
 * strip, a building/room picker popup and pull-to-refresh all build the same room request:
 * buildingId, roomId, chooseTime at midnight of the chosen day, page, and size 10. Each request
 * goes through sendDataToServer with an MD5 token made from its JSON parameters plus a fixed
 * suffix. Replies arrive in getData, which parses them and posts messages to the handler so that
 * list and popup changes run on the main thread. Shared fields tie the date strip, the list
 * adapter and the conflict check in setBtnColor together, so a day or filter change must reset
 * page and the room lists before requesting again.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cynerix.edoor.extras.GCKJExtrasFor898;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.dao.BuildingDao;
import com.seltara.dao.DateDao;
import com.seltara.dao.MeetingRoomDao;
import com.seltara.dao.Ordertime;
import com.seltara.dao.ServerResultDao;
import com.seltara.refresh.MyListView;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.DensityUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.MyRecyclerViewMyAdapter;
import com.seltara.util.Util;
import com.seltara.view.ArrayWheelAdapter;
import com.seltara.view.MyRecyclerView;
import com.seltara.view.OnItemSelectedListener;
import com.seltara.view.ScheduleTaskView;
import com.seltara.view.WheelView;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *  功能描述：预定会议室页面
 */
public class MeetingActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener 
{

	TextView zoonTv, monthTv;
	LinearLayout nodataLayout;
	MyRecyclerViewMyAdapter recycleAdapter;// 水平滚动栏的适配器
	MeetingRoomDao selectRoomDao;						//选中的会议室dao
	PopupWindow popWindow, popWindowTime;
	/**
	 * Parsed as epoch milliseconds in getView to gray out the slots of today that have already
	 * passed.
	 */
	String nowtime;										//后台传回的当前时间
	DisplayMetrics dm;									//屏幕密度类
	ScrollView scrollView;
	WheelView parkView, roomView;
	WheelView choosetime_start, choosetime_stop;
	ArrayWheelAdapter<String> parkAdapter, roomAdapter;
	ArrayList<String> parkNameList;// 选择园区弹窗中园区列表的名字
	ArrayList<ArrayList<String>> roomNameList;// 选择园区弹窗中房间列表的名字
	ArrayWheelAdapter<String> startAdapter, stopAdapter;// wheelview适配器
	ArrayList<String> showStartTimeList, showStopTimeList;// 要在WheelView中显示的时间
	TextView leftTv, titleTv;// 标题栏
	PullToRefreshView pullToRefreshView;
	int year, month, day;
	private int i;
	/**
	 * Read by setBtnColor to pick the room whose bookings are checked; set when a row's schedule
	 * view is tapped.
	 */
	public int clickIndex1 = -1;        					//点击的会议室的索引
	String price;
	MyListView myListview;
	MyAdapter adapter;
	RequestQueue roomQueue;// 各个适配器共用的图片请求队列
	String startTime, endTime;
	/**
	 * Built as year-month-day 00:00:00 without zero padding; trans normalizes it before it is
	 * sent.
	 */
	String nowTime;										//传给后台的当前时间
	String dataStr;
	List<BuildingDao> buildingList = null;
	String startTime2, stopTime2;
	private String selTime;
	String e = "", s = "";
	TextView meeting_ml_item_totleTimeTv;
	List<DateDao> dateList;
	String roomName;
	List<String> areaList = new ArrayList<String>();
	/**
	 * buildingId and roomId are 0 while the zone label reads 全部 全部; page is the next page index to
	 * request and is advanced in handler case 2.
	 */
	int buildingId = 0, roomId = 0, page = 0;
	/**
	 * True when the first date-strip entry is chosen; only then does getView gray the slots before
	 * the server's current time.
	 */
	boolean isPosition0 = true;
	MyRecyclerView recyclerView;
	List<MeetingRoomDao> roomList = null;
	/**
	 * Holds the latest page parsed in getData until handler case 2 appends it to roomList.
	 */
	List<MeetingRoomDao> tempRList = null;
	/**
	 * When set, a placeholder row with id -1 follows the single real room and is drawn as filler
	 * sized to the rest of the screen.
	 */
	boolean isOneData = false;						//判断是否是一条数据
	/**
	 * Guards handler case 4 so a second park-list reply does not open another popup.
	 */
	boolean islocationPopWinShow = false;			// 选择园区PopupWindow是否显示
	private Toast toast;

	DisplayMetrics display;
	float density;
	float densityTime;

	/**
	 * 主线程更新UI
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// msg.what values: 0 updates the month label for the strip position in msg.obj, 2
			// applies a fetched page, 3 rebuilds the adapter with one row expanded, 4 opens the
			// park picker, 5 passes a successful paid order to the result screen, 6 reports a
			// disabled room.
			switch (msg.what) {
				case 0 :
					// 滑动水平滚动栏时，更新月份
					int position = Integer.parseInt(msg.obj + "");
					monthTv.setText(dateList.get(position).mouth + "月份");
					break;
				case 2 :
					// 下拉刷新 加载数据
					pullToRefreshView.postDelayed(new Runnable() {

								@Override
								public void run() {
									pullToRefreshView
											.onHeaderRefreshComplete("更新于:" + Calendar.getInstance().getTime()
													.toLocaleString());
									pullToRefreshView.onHeaderRefreshComplete();
									pullToRefreshView.onFooterRefreshComplete();
								}
							}, 1000);

					if (tempRList != null && tempRList.size() > 0) {
						// page advances only when the list held a whole number of pages before
						// this append. The first reply on an empty list moves page from 0 to 1, so
						// the next footer refresh asks for page 1.
						if (roomList.size() % 10 == 0) {
							page++;
						}
						roomList.addAll(tempRList);
						// A single room gets a placeholder with id -1 appended; getView draws that
						// row as blank filler instead of a room.
						if (roomList.size() == 1) {
							isOneData = true;
							MeetingRoomDao dao = new MeetingRoomDao();
							dao.setId(-1);
							roomList.add(dao);
						} else {
							isOneData = false;
						}
						myListview.setVisibility(View.VISIBLE);
						nodataLayout.setVisibility(View.GONE);
						// list, not roomList, backs the adapter, so it is refilled from roomList
						// and a new adapter is built each time.
						list.clear();
						list.addAll(roomList);
						if (adapter != null) {
							adapter = null;
						}
						adapter = new MyAdapter(MeetingActivity.this, list);
						myListview.setAdapter(adapter);

					} else {
						// An empty reply on the first page shows the no-data view; on later pages
						// the rooms already shown stay.
						if (page == 0) {
							myListview.setVisibility(View.GONE);
							nodataLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 3 :
					// msg.obj carries the row to expand; a fresh adapter over the same list is set
					// with that row as indexPosition.
					int position3 = Integer.parseInt(msg.obj + "");
					adapter = new MyAdapter(MeetingActivity.this, list);
					adapter.setIndexPosition(position3);
					myListview.setAdapter(adapter);
					break;
				case 4 :
					// Skipped while the picker is already up, so repeated taps on the zone label
					// do not stack popups.
					if (!islocationPopWinShow) {
						showPopWindow(zoonTv);
					}
					break;
				case 5 :// 预定成功的情况
					// msg.obj is the query string from the booking reply; alimap and wxmap are
					// read from it, and biz_content is read from inside alimap.
					final String query = msg.obj + "";
					final String alimap = JsonUtil.getStringValue(query, "androidAlimap");// 支付宝订单
					final String wxmap = JsonUtil.getStringValue(query, "wxmap");
					final String biz_content = JsonUtil.getStringValue(alimap,"biz_content");
					
					new AsyncTask() {
						@Override
						protected Object doInBackground(Object[] params) {
							
							// Runs off the main thread. The second value from
							// GCKJExtrasFor898.makeKey(query) is read as JSON, and only a result
							// of 1200 is passed on as success.
							String s = GCKJExtrasFor898.makeKey(query).second;
							int result = JsonUtil.getIntValue(s,"result");// 1200表示成功
							Intent intent = new Intent(MeetingActivity.this, MeetingRoomInviteResultActivity.class);
							Bundle bundle = new Bundle();
							
							intent.putExtra("result", result == 1200);// 1200是成功
							intent.putExtra("roomName", roomName);
							intent.putExtra("startTime", startTime);
							intent.putExtra("endTime", endTime);
							intent.putExtra("wxmap", wxmap);
							intent.putExtra("alimap", alimap);
							intent.putExtra("biz_content", biz_content);
							intent.putExtra("univalence", price);
							bundle.putSerializable("dao", selectRoomDao);
							intent.putExtras(bundle);
							// jumpType 0 marks the paid-booking path; the free-room path in the
							// adapter sends 3.
							intent.putExtra("jumpType", 0);
							startActivity(intent);
							
							return null;
						}
						
					}.execute();
					break;
				case 6 :
					Util.MyToast(MeetingActivity.this, "该会议室已被禁用");
			}
		}
	};

	/**
	 * Binds the title bar, refresh container, horizontal date strip and room list, and creates the
	 * three room lists; data loading waits for onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting1);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("会议室预定");

		pullToRefreshView = (PullToRefreshView) findViewById(R.id.meeting1_refresh_view);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setLastUpdated(new Date().toLocaleString());
		scrollView = (ScrollView) findViewById(R.id.meeting1_scrollView);
		monthTv = (TextView) findViewById(R.id.meeting1_monthTv);
		//滑动时间月份
		recyclerView = (MyRecyclerView) findViewById(R.id.meeting1_recyclerView);
		// 水平滚动
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(linearLayoutManager);// 必须要有

		recyclerView
				.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {

							@Override
							public void onChange(View view, int position) {
								// Keeps the month label in step with the date item scrolled into
								// place.
								monthTv.setText(dateList.get(position).mouth
										+ "月份");
							}
						});
		
		zoonTv = (TextView) findViewById(R.id.meeting1_zoonNameTv);
		zoonTv.setOnClickListener(this);
		myListview = (MyListView) findViewById(R.id.meeting1_listview);
		nodataLayout = (LinearLayout) findViewById(R.id.meeting1_noDataLayout);
		roomList = new ArrayList<MeetingRoomDao>();
		tempRList = new ArrayList<MeetingRoomDao>();
		list = new ArrayList<MeetingRoomDao>();

		recyclerView.setFocusable(true);
		myListview.setFocusable(false);

	}

	/**
	 * Each start rebuilds the date strip, resets filters, paging and list state, then requests
	 * today's first page, so the list is reloaded whenever the screen becomes visible again.
	 */
	@Override
	protected void onStart() {

		dateList = new ArrayList<DateDao>();
		dateList = Util.getDateList();

		monthTv.setText(dateList.get(0).mouth + "月份");

		zoonTv.setText("全部 全部");
		recycleAdapter = new MyRecyclerViewMyAdapter(this, dateList, handler);
		recycleAdapter.setOnItemClickLitener(new MyRecyclerViewMyAdapter.OnItemClickLitener() {

			@Override
			public void onItemClick(View view, int position) {

				// Only the first strip entry counts as today when graying past slots.
				isPosition0 = (position == 0);
				recycleAdapter.setSelect(position);
				recycleAdapter.notifyDataSetChanged();
				year = Integer.parseInt(dateList.get(position).year);

				String month1 = dateList.get(position).mouth;
				MyLog.e(MeetingActivity.this, "month1::" + month1);
				// HanziToNumber maps the month text to an int; 0 is treated as 12, matching the
				// wrap used in onStart.
				month = Util.HanziToNumber(dateList.get(position).mouth);
				if (month == 0) {
					month = 12;
				}
				day = Integer.parseInt(dateList.get(position).day);
				MyLog.e(MeetingActivity.this, "year:" + year);
				MyLog.e(MeetingActivity.this, "month:" + month);
				MyLog.e(MeetingActivity.this, "day:" + day);

				String time = year + "-" + month + "-" + day+" 00:00:00";
				// A new day starts paging over: page, both room lists and isOneData are reset
				// before page 0 is requested.
				page = 0;
				tempRList.clear();
				roomList.clear();
				isOneData = false;
				// 当日信息请求
				Map<String, String> map = new HashMap<String, String>();
				map.put("buildingId", buildingId + "");
				map.put("roomId", roomId + "");
				map.put("chooseTime", trans(time));
				map.put("page", page + "");
				map.put("size", 10 + "");
				String param = new Gson().toJson(map);
				String url = Constant.getMeetingRoomListUrl + "?token="
						+ MD5Utils.MD5Encode(param + "android", "UTF-8");
				sendDataToServer(map, url, 2);

			}
		});

		recyclerView.setAdapter(recycleAdapter);

		isPosition0 = true;
		isOneData = false;
		page = 0;
		buildingId = 0;
		roomId = 0;
		tempRList.clear();
		roomList.clear();
		list.clear();
		// The old adapter is told about the cleared list before it is dropped, so it stops showing
		// stale rows until the new reply arrives.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		adapter = null;

		Calendar ca = Calendar.getInstance();
		year = ca.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based. Adding 1 gives 1 to 12, the modulo turns 12 into 0, and the
		// next check restores it, so December still yields 12.
		month = (ca.get(Calendar.MONTH) + 1) % 12;
		if (month == 0) {
			month = 12;
		}
		day = ca.get(Calendar.DAY_OF_MONTH);

		nowTime = year + "-" + month + "-" + day+" 00:00:00";
		Map<String, String> map = new HashMap<String, String>();

		map.put("buildingId", buildingId + "");
		map.put("roomId", roomId + "");
		map.put("chooseTime", trans(nowTime));
		map.put("page", page + "");
		map.put("size", 10 + "");
		String param = new Gson().toJson(map);
		
		String url = Constant.getMeetingRoomListUrl + "?token="
				+ MD5Utils.MD5Encode(param + "android", "UTF-8");
		sendDataToServer(map, url, 2);

		super.onStart();
	}

	/**
	 * 数据返回
	 */
	@Override
	protected void getData(String result, int dataId) {

		// dataId matches the third argument given to sendDataToServer: 1 is the park list, 2 a
		// room page, 3 and 4 booking replies. On a notify code other than 0001, cases 1, 2 and 4
		// show the server's message, while case 3 posts message 6.
		MyLog.e(this, "dataId:" + dataId + ",result:" + result);
		switch (dataId) {
			case 1 :// 获取要选择的园区列表
				ServerResultDao resultDao = JsonUtil.getServerResult(result);
				// A non-empty responseData is required; an empty one only shows a toast, and no
				// popup opens.
				if (resultDao.getNotifyCode().equals("0001")) {

					if (TextUtils.isEmpty(resultDao.getResponseData())) {
						Util.MyToast(MeetingActivity.this, "数据为空");
						return;
					}
					buildingList = new ArrayList<BuildingDao>();
					// Reads the builinglist key. Each building's room names are copied into a
					// parallel list, so roomNameList.get(i) belongs to parkNameList.get(i).
					buildingList = new Gson().fromJson(JsonUtil
							.getStringValue(resultDao.getResponseData() + "", "builinglist"),
							new TypeToken<List<BuildingDao>>() {}.getType());

					parkNameList = new ArrayList<String>();
					roomNameList = new ArrayList<ArrayList<String>>();
					for (int i = 0; i < buildingList.size(); i++) {
						BuildingDao buildingDao = buildingList.get(i);
						parkNameList.add(buildingDao.getName());
						ArrayList<String> tempList = new ArrayList<String>();
						for (int j = 0; j < buildingDao.getRoomlist().size(); j++) {
							tempList.add(buildingDao.getRoomlist().get(j)
									.getName());
						}
						roomNameList.add(tempList);
					}

					// Opening the popup is deferred to the handler through message 4.
					handler.sendEmptyMessage(4);
				} else {
					Util.MyToast(this, resultDao.getNotifyInfo());
				}
				break;
			case 2 :
				// 获取所有会议室
				ServerResultDao resultDao1 = JsonUtil.getServerResult(result);
				System.out.println("所有会议室的数据是:===" + resultDao1.toString());
				if (resultDao1.getNotifyCode().equals("0001")) {

					// Message 2 is still posted on empty or failed replies so that the refresh
					// indicators close.
					if (TextUtils.isEmpty(resultDao1.getResponseData())) {
						Util.MyToast(MeetingActivity.this, "数据为空");
						handler.sendEmptyMessage(2);
						return;
					}
					// nowtime is kept for today's graying in getView; the parsed room list
					// replaces tempRList as a whole.
					nowtime = JsonUtil.getStringValue(resultDao1.getResponseData(),"nowtime");
					String roomlist = JsonUtil.getStringValue(resultDao1.getResponseData(),"meetRoomlist");
					Type type = new TypeToken<List<MeetingRoomDao>>() {}.getType();
					tempRList = new Gson().fromJson(roomlist, type);
					handler.sendEmptyMessage(2);
				} else {
					Util.MyToast(this, resultDao1.getNotifyInfo());
					handler.sendEmptyMessage(2);
				}
				break;
			case 3 :
				// 预定会议
				ServerResultDao resultDao3 = JsonUtil.getServerResult(result);
				System.out.println("预订会议室后台返回的结果是:===" + resultDao3.toString());
				if (resultDao3.getNotifyCode().equals("0001")) {

					if (TextUtils.isEmpty(resultDao3.getResponseData())) {
						Util.MyToast(MeetingActivity.this, "数据为空");
						return;
					}

					// Only a reply whose succeeded flag is true moves on to message 5; otherwise
					// nothing further happens in this branch.
					Boolean isSucceed = JsonUtil.getBooleanValue(resultDao3.getResponseData() + "", "succeed");// 布尔值，代表是否成功
					String query = JsonUtil.getStringValue(resultDao3.getResponseData(),"query");

					if (isSucceed) {

						Message msg = new Message();
						msg.what = 5;
						msg.obj = query;
						handler.sendMessage(msg);
					}

				} else {
					// A refused order reports the room as disabled and reloads page 0 for the
					// current day and filter.
					handler.sendEmptyMessage(6);
					page = 0;
					isOneData = false;
					if (tempRList != null)
						tempRList.clear();
					isOneData = false;
					roomList.clear();
					nowTime = year + "-" + month + "-" + day+" 00:00:00";
					Map<String, String> map = new HashMap<String, String>();
					map.put("buildingId", buildingId + "");
					map.put("roomId", roomId + "");
					map.put("chooseTime", trans(nowTime));
					map.put("page", page + "");
					map.put("size", 10 + "");
					String param = new Gson().toJson(map);
					String url = Constant.getMeetingRoomListUrl + "?token="
							+ MD5Utils.MD5Encode(param + "android", "UTF-8");
					sendDataToServer(map, url, 2);
				}
				break;
			case 4 :
				// 预定会议
				ServerResultDao resultDao4 = JsonUtil.getServerResult(result);
				System.out.println("预订会议室后台返回的结果是:===" + resultDao4.toString());
				if (resultDao4.getNotifyCode().equals("0001")) {

					if (TextUtils.isEmpty(resultDao4.getResponseData())) {
						Util.MyToast(MeetingActivity.this, "数据为空");
						return;
					}

					Boolean isSucceed = JsonUtil.getBooleanValue(resultDao4.getResponseData() + "", "succeed");// 布尔值，代表是否成功
					String query = JsonUtil.getStringValue(resultDao4.getResponseData(),"query");

					if (isSucceed) {

						Message msg = new Message();
						msg.what = 5;
						msg.obj = query;
						handler.sendMessage(msg);
					}

				} else {

					// Differs from case 3 only in showing the server's own notify text on failure.
					Util.MyToast(this, resultDao4.getNotifyInfo());

					page = 0;
					isOneData = false;
					if (tempRList != null)
						tempRList.clear();
					isOneData = false;
					roomList.clear();
					nowTime = year + "-" + month + "-" + day+" 00:00:00";
					Map<String, String> map = new HashMap<String, String>();
					map.put("buildingId", buildingId + "");
					map.put("roomId", roomId + "");
					map.put("chooseTime", trans(nowTime));
					map.put("page", page + "");
					map.put("size", 10 + "");
					String param = new Gson().toJson(map);
					String url = Constant.getMeetingRoomListUrl + "?token="
							+ MD5Utils.MD5Encode(param + "android", "UTF-8");
					sendDataToServer(map, url, 2);
				}
				break;

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.title_leftTv :
				finish();
				break;
			case R.id.choosepark_cancleTv :
			// choosepark_view closes the picker the same way as cancel.
			case R.id.choosepark_view :
				popWindow.dismiss();
				islocationPopWinShow = false;
				break;
			case R.id.choosepark_sureTv :
				popWindow.dismiss();
				islocationPopWinShow = false;
				// Wheel positions index buildingList directly, because parkNameList and
				// roomNameList were built from it in the same order; the label shows the building
				// and room names.
				zoonTv.setText(buildingList.get(parkView.getCurrentItem()).getName()+" "+buildingList.get(parkView.getCurrentItem()).getRoomlist().get(roomView.getCurrentItem()).getName());
				
				buildingId = buildingList.get(parkView.getCurrentItem()).getId();
				roomId = buildingList.get(parkView.getCurrentItem()).getRoomlist().get(roomView.getCurrentItem()).getId();
				page = 0;
				tempRList.clear();
				roomList.clear();
				isOneData = false;
				adapter = null;
				// The reload keeps the currently chosen day.
				nowTime = year + "-" + month + "-" + day + " 00:00:00";
				Map<String, String> map = new HashMap<String, String>();
				map.put("buildingId", buildingId + "");
				map.put("roomId", roomId + "");
				map.put("chooseTime", trans(nowTime));
				map.put("page", page + "");
				map.put("size", 10 + "");
				String param = new Gson().toJson(map);
				String url = Constant.getMeetingRoomListUrl + "?token="
						+ MD5Utils.MD5Encode(param + "android", "UTF-8");
				sendDataToServer(map, url, 2);

				break;
			case R.id.choosetime_cancleTv :
			case R.id.choosetime_view :
				popWindowTime.dismiss();
				break;
			case R.id.choosetime_sureTv :
				popWindowTime.dismiss();

				break;
			case R.id.meeting1_zoonNameTv :
				Map<String, String> zooMap = new HashMap<String, String>();
				// The park list request carries parkid 0; its reply arrives as dataId 1 and opens
				// the picker through handler message 4.
				zooMap.put("parkid", 0 + "");
				String param1 = new Gson().toJson(zooMap);
				String url1 = Constant.getParkSelectListUrl + "?token="
						+ MD5Utils.MD5Encode(param1 + "android", "UTF-8");
				sendDataToServer(zooMap, url1, 1);

				break;

		}

	}

	/**
	 * 弹窗显示的是要选择的园区和房间
	 * 
	 * @param parent
	 */
	public void showPopWindow(View parent) {

		// Set first so handler message 4 does not open a second popup. Needs parkNameList and
		// roomNameList filled by getData case 1 with at least one building, since the room wheel
		// starts on roomNameList.get(0).
		islocationPopWinShow = true;
		View view = LayoutInflater.from(this).inflate(R.layout.choosepark, null, false);
		popWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		TextView choosepark_cancleTv = (TextView) view.findViewById(R.id.choosepark_cancleTv);
		choosepark_cancleTv.setOnClickListener(this);
		TextView choosepark_sureTv = (TextView) view.findViewById(R.id.choosepark_sureTv);

		choosepark_sureTv.setOnClickListener(this);
		View choosepark_view = view.findViewById(R.id.choosepark_view);
		choosepark_view.setOnClickListener(this);
		parkView = (WheelView) view.findViewById(R.id.choosepark_parkWv);
		roomView = (WheelView) view.findViewById(R.id.choosepark_roomWv);
		dm = new DisplayMetrics();
		dm = this.getResources().getDisplayMetrics();
		density = dm.density;
		parkAdapter = new ArrayWheelAdapter<String>(parkNameList);
		roomAdapter = new ArrayWheelAdapter<String>(roomNameList.get(0));
		parkView.setAdapter(parkAdapter);
		roomView.setAdapter(roomAdapter);
		parkView.setCurrentItem(0);
		roomView.setCurrentItem(0);
		parkView.setCyclic(false);
		roomView.setCyclic(false);
		parkView.setTextSize(16);
		roomView.setTextSize(16);
		// Choosing a building swaps in that building's room names and resets the room wheel to its
		// first entry, keeping both wheel indexes valid for buildingList.
		parkView.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(int index) {
						roomAdapter = new ArrayWheelAdapter<String>(roomNameList
										.get(index));
						roomView.setAdapter(roomAdapter);
						roomView.setCurrentItem(0);

					}
				});

		popWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup reach it and dismiss it.
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public static String trans(String str) {
		// Parses with the pattern and formats back, which zero-pads the fields: a month of 3
		// becomes 03 and an hour of 9 becomes 09. Input that cannot be parsed returns an empty
		// string.
		String returnString = "";
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = time.parse(str);
			returnString = time.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnString;
	}

	/**
	 * 会议室列表的适配器
	 * 
	 * 
	 */
	class MyAdapter extends BaseAdapter {

		boolean isOverlap;
		/**
		 * clickIndex is the row that isButtonGary applies to; indexPosition is the row whose
		 * schedule panel is expanded. Both start at -1, meaning none.
		 */
		int clickIndex = -1;
		int indexPosition = -1;
		boolean isButtonGary = false;
		List<MeetingRoomDao> list;
		RequestQueue mQueue;// 请求队列
		ImageLoader mImageLoader;// 用于加载图片

		public void setButtonGary(boolean isButtonGary) {

			this.isButtonGary = isButtonGary;
		}

		public int getClickIndex() {

			return clickIndex;
		}

		public void setClickIndex(int clickIndex) {

			this.clickIndex = clickIndex;
		}

		public int getIndexPosition() {

			return indexPosition;
		}

		public void setIndexPosition(int indexPosition) {

			this.indexPosition = indexPosition;
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		public MyAdapter(Context context, List<MeetingRoomDao> list) {

			// All adapters share the activity's roomQueue, which is created on first use and
			// stopped in onDestroy; each adapter gets its own ImageLoader and BitmapCache.
			if (roomQueue == null) {
				roomQueue = Volley.newRequestQueue(context);
			}
			mQueue = roomQueue;
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
			this.list = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MeetingActivity.this).inflate(
								R.layout.meeting_ml_item, null, false);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.meeting_ml_item_linearLayout);
				holder.notShowLayout = (LinearLayout) convertView.findViewById(R.id.meeting_ml_item_notShowLayout);
				holder.nameTv = (TextView) convertView.findViewById(R.id.meeting_ml_item_nameTv);
				holder.priceTv = (TextView) convertView.findViewById(R.id.meeting_ml_item_priceTv);
				holder.timeTv = (TextView) convertView.findViewById(R.id.meeting_ml_item_timeTv);
				holder.totleTimeTv = (TextView) convertView.findViewById(R.id.meeting_ml_item_totleTimeTv);
				holder.scheduleTaskView = (ScheduleTaskView) convertView.findViewById(R.id.meeting_ml_item_scheduleTaskView);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.meeting_ml_item_frameLayout);
				holder.roomImg = (ImageView) convertView.findViewById(R.id.meeting_ml_item_roomImg);
				holder.inviteBtn = (Button) convertView.findViewById(R.id.meeting_ml_item_inviteBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the row at indexPosition shows its schedule panel.
			if (indexPosition == position) {
				holder.layout.setVisibility(View.VISIBLE);
			} else {
				holder.layout.setVisibility(View.GONE);
				holder.scheduleTaskView.setDisappear();
			}

			// 获取布局所在的位置
			int[] location = new int[2];
			myListview.getLocationOnScreen(location);
			// y is the list's top on screen plus a fixed 290dp; the filler row fills what is left
			// of the screen height below that point.
			int y = location[1] + DensityUtil.dip2px(MeetingActivity.this, 290);// 算出应该占用的高度
			// 获取手机屏幕的高
			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight();

			// For the placeholder row, an expanded row gets height - y plus 5dp and a collapsed
			// one height - y minus 105dp. With a 1920px screen, y of 1200px and density 3.0, a
			// collapsed filler is 1920 - 1200 - 315 = 405px. No size is set when the result is not
			// positive.
			if (isOneData && position != 0) {// 在只有一条数据的情况下，占屏幕空白的位置
				holder.linearLayout.setVisibility(View.GONE);
				holder.notShowLayout.setVisibility(View.VISIBLE);
				if (indexPosition == position) {
					if (height - y > 0) {

						ViewGroup.LayoutParams params = holder.notShowLayout.getLayoutParams();
						params.height = height - y + DensityUtil.dip2px(MeetingActivity.this, 5);
						holder.notShowLayout.setLayoutParams(params);
					}
				} else {
					if (height - y - DensityUtil.dip2px(MeetingActivity.this, 105) > 0) {

						ViewGroup.LayoutParams params = holder.notShowLayout.getLayoutParams();
						params.height = height - y - DensityUtil.dip2px(MeetingActivity.this, 105);
						holder.notShowLayout.setLayoutParams(params);
					}
				}
			} else {

				holder.linearLayout.setVisibility(View.VISIBLE);
				holder.notShowLayout.setVisibility(View.GONE);
			}

			final MeetingRoomDao roomDao = list.get(position);
			// price is overwritten for every drawn row; the button handler reloads it from its own
			// row before booking.
			price = roomDao.getUnivalence();
			if (roomDao.getId() != -1) {
				holder.nameTv.setText(roomDao.getName());
				// A price of exactly "0.0" is shown as free; any other text is shown as a price
				// per half hour.
				if (price.equals("0.0")) {
					holder.priceTv.setText("免费");
				} else {
					holder.priceTv.setText(roomDao.getUnivalence() + "元/0.5小时");
				}

				MyLog .e(MeetingActivity.this, "PictureUrl::" + roomDao.getPictureUrl());
				// The tag holds the image URL; the loader shows the default picture while loading
				// and on error.
				holder.roomImg.setTag(roomDao.getPictureUrl());
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						holder.roomImg, R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
				mImageLoader.get(roomDao.getPictureUrl(), listener);

				// 底下时间选择器
				List<Integer> grayList = new ArrayList<Integer>();
				// For today, slots 0 through indexNo are grayed, where slot k starts 30k minutes
				// after 8:00. At 9:15 indexNo is (9-8)*2+1 = 3, and at 9:45 it is 4.
				if (isPosition0) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// nowtime is server time in epoch milliseconds; the hour and minute are cut
					// from its formatted text.
					String time = sdf.format(new Date(Long.parseLong(nowtime)));

					int Hour = Integer.parseInt(time.substring(
							time.indexOf(" ") + 1, time.indexOf(":")));
					int minute = Integer.parseInt(time.substring(
							time.indexOf(":") + 1, time.lastIndexOf(":")));

					int indexNo = 0;
					if (minute <= 30) {
						indexNo = (Hour - 8) * 2 + 1;
					} else {
						indexNo = (Hour - 8) * 2 + 2;
					}

					for (int i = 0; i <= indexNo; i++) {
						grayList.add(i);
					}
				}

				// 设置灰色部分的数据
				if (roomDao.getOrdertime().size() != 0) {
					for (int i = 0; i < roomDao.getOrdertime().size(); i++) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

						// Each booking's start and length are turned into slot indexes. A 10:30
						// start gives index 5 and 60 minutes gives 2, so slots 6 and 7 are grayed.
						String hour = sdf.format(new Date(Long.parseLong(roomDao.getOrdertime().get(i).getBeginTime())));
						String Hours = hour.substring(hour.indexOf(" ") + 1, hour.lastIndexOf(":"));

						int index = 0;
						if (hour.endsWith("30")) {
							index = (Integer.parseInt(Hours) - 8) * 2 + 1;
						} else {
							index = (Integer.parseInt(Hours) - 8) * 2;
						}
						int during = Integer.parseInt(roomDao.getOrdertime().get(i).getDuration()) / 30;

						for (int j = index + 1; j <= during + index; j++) {
							if (!grayList.contains(j)) {
								grayList.add(j);
							}
						}
					}
				}
				grayList.add(31);
				holder.scheduleTaskView.setList(grayList);
				// The first listener makes this row the expanded one and redraws the list.
				holder.scheduleTaskView.setchangeLintener1(new ScheduleTaskView.changeTextListener1() {

					@Override
					public void onshowOutSide() {

						indexPosition = position;
						notifyDataSetChanged();
					}
				});
				// 点击item选中
				holder.scheduleTaskView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Records the row for setBtnColor and expands it.
						clickIndex1 = position;
						indexPosition = position;
						notifyDataSetChanged();

					}
				});

				holder.scheduleTaskView.setchangeLintener(new ScheduleTaskView.changeTextListener() {

					@Override
					public void changetext(int start, int during) {
						System.out.println("选中区域开始的索引值是:===" + start);

						// Converts slot indexes to clock times: start 4 with during 3 gives
						// 10:00-11:30, and start 5 with during 3 gives 10:30-12:00. The results go
						// into the activity's tempStartTime and tempEndTime, which setBtnColor
						// reads next.
						if (start % 2 == 0) {
							tempStartTime = (start / 2 + 8) + ":00:00";

							if (during % 2 == 0) {
								tempEndTime = ((start + during) / 2 + 8) + ":00:00";
							} else {
								tempEndTime = ((start + during) / 2 + 8) + ":30:00";
							}

						} else {
							tempStartTime = (start / 2 + 8) + ":30:00";
							if (during % 2 == 1) {
								tempEndTime = ((start + during) / 2 + 8) + ":00:00";
							} else {
								tempEndTime = ((start + during) / 2 + 8) + ":30:00";
							}
						}

						setBtnColor();

						holder.timeTv.setText(tempStartTime + "-" + tempEndTime);
						// Each slot is half an hour, so during 3 shows 1.5 hours.
						holder.totleTimeTv.setText("共" + (during * 0.5) + "小时");
					}

					@Override
					public void isAblechange(boolean b) {

						// The button starts disabled and is re-enabled in blue only when the view
						// reports a valid span on the row set as clickIndex; otherwise it turns
						// gray and a toast asks for a new time.
						holder.inviteBtn.setClickable(false);
						if (b && clickIndex == position) {
							holder.inviteBtn.setBackgroundResource(R.drawable.rect_blue);
							holder.inviteBtn.setClickable(true);
						} else {
							holder.inviteBtn.setBackgroundResource(R.drawable.rect_gray);

							if (toast == null) {
								Toast.makeText(MeetingActivity.this,
										"您选择的时间有误,请重新选择", Toast.LENGTH_SHORT).show();
							} else {
								toast.cancel();
								Toast.makeText(MeetingActivity.this,
										"您选择的时间有误,请重新选择", Toast.LENGTH_SHORT).show();
							}
							holder.inviteBtn.setClickable(false);
						}

					}
				});

				// Initial state for each drawn row: gray and unclickable only for the clicked row
				// when setBtnColor found a conflict.
				if (isButtonGary && clickIndex == position) {
					holder.inviteBtn.setBackgroundResource(R.drawable.rect_gray);
					holder.inviteBtn.setClickable(false);
				} else {
					holder.inviteBtn.setBackgroundResource(R.drawable.rect_blue);
					holder.inviteBtn.setClickable(true);
				}

				holder.inviteBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								// The click is ignored for the row that setBtnColor marked as
								// conflicting.
								if (!(isButtonGary && clickIndex == position)) {

									price = list.get(position).getUnivalence();
									selectRoomDao = list.get(position);
									// Reads the span from the view itself rather than from the
									// last changetext values, then repeats the same slot-to-clock
									// conversion.
									startIndex = holder.scheduleTaskView.getStartTime();// 开始的索引值
									during = holder.scheduleTaskView.getDuring();// 从开始到结束共多少个小单位

									String tempStartTime;
									String tempEndTime;
									if (startIndex % 2 == 0) {

										tempStartTime = (startIndex / 2 + 8)
												+ ":00:00";

										if (during % 2 == 0) {

											tempEndTime = ((startIndex + during) / 2 + 8)
													+ ":00:00";

										} else {
											tempEndTime = ((startIndex + during) / 2 + 8)
													+ ":30:00";
										}

									} else {

										tempStartTime = (startIndex / 2 + 8)
												+ ":30:00";

										if (during % 2 == 1) {
											tempEndTime = ((startIndex + during) / 2 + 8)
													+ ":00:00";

										} else {
											tempEndTime = ((startIndex + during) / 2 + 8)
													+ ":30:00";
										}
									}
									roomName = roomDao.getName();
									// startTime and endTime use the chosen day, are normalized by
									// trans, and are passed to the result screen.
									startTime = MeetingActivity.trans(year + "-"
													+ month + "-" + day + " "
													+ tempStartTime);
									endTime = MeetingActivity.trans(year + "-" + month
													+ "-" + day + " "
													+ tempEndTime);
									Map<String, String> map = new HashMap<String, String>();
									map.put("roomId", roomDao.getId() + "");
									map.put("startTime", MeetingActivity.trans(year + "-"
															+ month + "-" + day + " "
															+ tempStartTime));
									map.put("endTime", MeetingActivity.trans(year + "-"
															+ month + "-" + day + " "
															+ tempEndTime));
									// Free rooms skip the order request and open the result screen
									// with jumpType 3; paid rooms post an order whose reply is
									// handled as dataId 3.
									if (roomDao.getUnivalence().equals("0.0")) {
										System.out.println("要预定的免费会议室的详情是:==="
														+ selectRoomDao.toString());
										price = selectRoomDao.getUnivalence();
										Intent intent = new Intent(MeetingActivity.this,
														MeetingRoomInviteResultActivity.class);
										Bundle bundle = new Bundle();
										intent.putExtra("price", price);
										intent.putExtra("jumpType", 3);
										intent.putExtra("startTime", startTime);
										intent.putExtra("endTime", endTime);
										bundle.putSerializable("dao", selectRoomDao);
										intent.putExtras(bundle);
										startActivity(intent);
									} else {
										String param = new Gson().toJson(map);
										String url = Constant.addMeetingRoomOrderUrl
												+ "?token="
												+ MD5Utils.MD5Encode(param + "android","UTF-8");
										sendDataToServer(map, url, 3);
									}
								}
							}
						});

			}

			return convertView;
		}
	}

	/**
	 * 比较两个时间（只比较时和分），time1早于time2返回-1，相同返回0，晚于返回1
	 */
	public int compareTime(String time1, String time2) {

		// Only the first two colon fields are used, so "10:30:00" and "10:30" compare as equal. -1
		// is returned unless the hour, or the minute within the same hour, shows time1 is later or
		// equal; compareTime("9:30:00", "10:00") gives -1.
		String[] tempTime1 = time1.split(":");
		String[] tempTime2 = time2.split(":");
		int tempHour = Integer.parseInt(tempTime1[0]);
		int hour = Integer.parseInt(tempTime2[0]);
		int compareValue = -1;
		if (tempHour > hour) {

			compareValue = 1;
		} else if (tempHour == hour) {
			int tempMinute = Integer.parseInt(tempTime1[1]);
			int minute = Integer.parseInt(tempTime2[1]);
			if (tempMinute > minute) {

				compareValue = 1;
			} else if (tempMinute == minute) {
				compareValue = 0;
			}
		}

		return compareValue;
	}

	/**
	 * Set by the adapter's changetext listener and read by setBtnColor; both hold H:mm:ss text
	 * such as 10:30:00 with an unpadded hour.
	 */
	String tempStartTime, tempEndTime;
	/**
	 * Filled from the schedule view when a booking button is pressed.
	 */
	int startIndex, during;// 起始索引值，和持续时间值
	/**
	 * Caches the views of one room row and is stored as the row view's tag.
	 */
	public static class ViewHolder {

		LinearLayout linearLayout;
		LinearLayout notShowLayout;
		TextView nameTv, priceTv, timeTv, totleTimeTv;
		Button inviteBtn;
		ScheduleTaskView scheduleTaskView;
		LinearLayout layout;
		ImageView reduceImg, addImg;
		ImageView roomImg;

	}

	public void setButtonColor() {}

	/**
	 * Decides whether the book button of row clickIndex1 is grayed for the span in tempStartTime
	 * and tempEndTime, then redraws the list. Needs clickIndex1 set by a tap on a schedule view,
	 * the times set by changetext, and a non-null adapter.
	 */
	public void setBtnColor() {

		List<String> lockedList = new ArrayList<String>();
		// 判断是否可以预定
		List<Ordertime> timeTempList = list.get(clickIndex1).getOrdertime();

		boolean iscoincide = false;// 是否冲突
		if (timeTempList != null && timeTempList.size() != 0) {

			for (Ordertime ordertime : timeTempList) {

				String tempBeginTime = ordertime.getBeginTime();
				int tempDuration = Integer.parseInt(ordertime.getDuration());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				String tempbeginTime = sdf.format(new Date(Long.parseLong(tempBeginTime)));

				String beginTime = tempbeginTime.substring(tempbeginTime.indexOf(" ") + 1, tempbeginTime.length());
				
				MyLog.e(this, "beginTime::" + beginTime);
				String hourStart = beginTime.substring(0,beginTime.indexOf(":"));
				// Builds the booking's end as HH:mm from its HH:mm start and its length in
				// minutes.
				String endTime1 = getEndTime(beginTime, tempDuration);// 时:分 格式的结束时间
				MyLog.e(this,"endTime1::" + endTime1);

				// A selection starting at or after the booking's end is clear; one starting inside
				// the booking, or starting before it and ending after its begin, conflicts. With a
				// 10:00-11:00 booking and a 9:00-10:00 selection, the end equals the begin, so
				// there is no conflict.
				if (compareTime(tempStartTime, endTime1) >= 0) {
					continue;
				} else if (compareTime(tempStartTime, beginTime) >= 0) {
					MyLog.e(this,"compareTime(startTime2, beginTime) >= 0");
					iscoincide = true;
					break;
				} else if (compareTime(tempEndTime, beginTime) > 0) {
					MyLog.e(this,"compareTime(tempEndTime, beginTime) > 0");
					iscoincide = true;
					break;
				}
			}

			// dayTime is zero-padded to match the first ten characters of the yyyy-MM-dd HH:mm
			// text.
			String dayTime = String.format("%d-%02d-%02d", year, month, day);

			long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String instanceTime = format.format(new Date(time));
			String instanceTimes = instanceTime.substring(instanceTime.indexOf(" ") + 1, instanceTime.length());
			String todayTime = instanceTime.substring(0, 10);
			// 如果预定的是当前天，且已经过了当前时间，不能再预定
			if (dayTime.equals(todayTime)
					&& compareTime(tempStartTime, instanceTimes) < 0) {

				iscoincide = true;
			}

			MyLog.e(this, "iscoincide::" + iscoincide);
			adapter.setButtonGary(iscoincide);
		} else {
			adapter.setButtonGary(false);
		}
		adapter.setClickIndex(clickIndex1);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rows backing the adapter: a copy of roomList, including the placeholder row when only one
	 * room came back.
	 */
	List<MeetingRoomDao> list;

	/**
	 * 下拉刷新
	 */
	public void onHeaderRefresh(PullToRefreshView view) {

		// Without a network the indicator is closed after a second and nothing is requested;
		// otherwise paging restarts at page 0 for the current day and filter.
		if (!isNetworkConnected()) {

			Toast.makeText(MeetingActivity.this, "暂无更多数据",
					Toast.LENGTH_SHORT).show();
			pullToRefreshView.postDelayed(new Runnable() {

						@Override
						public void run() {
							pullToRefreshView.onHeaderRefreshComplete();
						}
					}, 1000);
		} else {

			page = 0;
			isOneData = false;
			if (tempRList != null)
				tempRList.clear();
			isOneData = false;
			roomList.clear();
			nowTime = year + "-" + month + "-" + day + " 00:00:00";
			Map<String, String> map = new HashMap<String, String>();
			map.put("buildingId", buildingId + "");
			map.put("roomId", roomId + "");
			map.put("chooseTime", trans(nowTime));
			map.put("page", page + "");
			map.put("size", 10 + "");
			String param = new Gson().toJson(map);
			String url = Constant.getMeetingRoomListUrl + "?token="
					+ MD5Utils.MD5Encode(param + "android", "UTF-8");
			sendDataToServer(map, url, 2);
		}

	}

	/**
	 * 上拉刷新
	 */
	public void onFooterRefresh(PullToRefreshView view) {

		if (!isNetworkConnected()) {
			pullToRefreshView.postDelayed(new Runnable() {

						@Override
						public void run() {
							pullToRefreshView.onFooterRefreshComplete();
						}
					}, 1000);
		} else {
			// A size that is not a multiple of 10 means the last page came back short, so no
			// further page is requested; the placeholder case gives size 2 and also stops here.
			// page is not reset, so the request continues from where handler case 2 left it.
			if (roomList.size() % 10 != 0) {
				Toast.makeText(MeetingActivity.this, "暂无更多数据",
						Toast.LENGTH_SHORT).show();
				pullToRefreshView.postDelayed(new Runnable() {

							@Override
							public void run() {
								pullToRefreshView.onFooterRefreshComplete();
							}
						}, 1000);
			} else {

				if (tempRList != null)
					tempRList.clear();
				nowTime = year + "-" + month + "-" + day + " 00:00:00";

				Map<String, String> map = new HashMap<String, String>();
				map.put("buildingId", buildingId + "");
				map.put("roomId", roomId + "");
				map.put("chooseTime", trans(nowTime));
				map.put("page", page + "");
				map.put("size", 10 + "");
				String param = new Gson().toJson(map);
				String url = Constant.getMeetingRoomListUrl + "?token="
						+ MD5Utils.MD5Encode(param + "android", "UTF-8");
				sendDataToServer(map, url, 2);

			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image queue shared by all list adapters.
		if (roomQueue != null) {
			roomQueue.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 根据开始时间，和持续的分钟数，算出结束时间
	 * 
	 * @param startTime
	 *            开始时间
	 * @param during
	 *            持续分钟数
	 */
	public String getEndTime(String startTime, int during) {

		// startTime must be HH:mm with a two-digit hour, and any minutes beyond whole half hours
		// are dropped. From 09:00, 90 minutes gives duringNo 3 and an end of 10:30; from 09:30 the
		// same length gives 11:00.
		String endTime = "";

		int hourStart = Integer.parseInt(startTime.substring(0, 2));// 获取开始时间的小时
		System.out.println("hourStart:" + hourStart);
		int duringNo = during / 30;

		System.out.println("duringNo:" + duringNo);
		// A start ending in 00 ends on :30 for an odd slot count; a :30 start with an odd count
		// rolls over to the next full hour.
		if (startTime.endsWith("00")) {
			// 00结束
			if (duringNo % 2 == 0) {

				if (duringNo / 2 + hourStart < 10) {
					endTime = "0" + (duringNo / 2 + hourStart) + ":00";
				} else {
					endTime = (duringNo / 2 + hourStart) + ":00";
				}

			} else {
				if (duringNo / 2 + hourStart < 10) {
					endTime = "0" + (duringNo / 2 + hourStart) + ":30";
				} else {
					endTime = (duringNo / 2 + hourStart) + ":30";
				}
			}
		} else {

			if (duringNo % 2 == 0) {

				if (duringNo / 2 + hourStart < 10) {
					endTime = "0" + (duringNo / 2 + hourStart) + ":30";
				} else {
					endTime = (duringNo / 2 + hourStart) + ":30";
				}

			} else {
				if (duringNo / 2 + hourStart < 10) {
					// The padding check uses the hour before 1 is added, so 08:30 plus 90 minutes
					// builds 010:00, and the length check trims it to 10:00.
					endTime = "0" + (duringNo / 2 + hourStart + 1) + ":00";
					if (endTime.length() > 5) {
						endTime = endTime.substring(1, endTime.length());
					}
				} else {
					endTime = (duringNo / 2 + hourStart + 1) + ":00";
				}
			}
		}

		return endTime;
	}

}

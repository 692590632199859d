/*
 * Drives the home screen. Each start clears its lists and starts background HTTP posts for
 * banners, one page of hot activities, user data, door-access configuration and a version check.
 * Each worker thread reports back to handler with a message code, so views change on the main
 * thread. Message 7 turns the door configuration into a token and a flat key list. A tap on the
 * door area then starts a Bluetooth scan whose callbacks fill deviceAddresses and canOpenKeyList
 * at matching indexes. One second later the code unlocks a single match directly or shows a
 * chooser popup, and the unlock callback posts a success or failure message that shows a toast and
 * plays a sound.
 */
package com.seltara.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cynerix.edoor.DeviceController;
import com.cynerix.edoor.extras.GCKJExtrasFor898;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.dao.BannerDao;
import com.seltara.dao.DoorKey;
import com.seltara.dao.HotActionDao;
import com.seltara.dao.Keys;
import com.seltara.dao.LockIdDao;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.refresh.MyListView;
import com.seltara.refresh.PullToRefreshView;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MyLog;
import com.seltara.util.Util;
import com.seltara.view.ImageCycleView;
import com.seltara.view.UnifyDialog;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves as the click listener and also receives DeviceController's scan and unlocking callbacks,
 * so those callbacks read and write the same fields that the door-tap path resets.
 */
@SuppressLint({ "Override", "SimpleDateFormat" })
public class MainActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener,
		DeviceController.ScanResultHandler,
		DeviceController.UnlockingResultHandler {
	// Message codes for handler. They share the what values with the literal codes 0 to 5, 7, 13
	// and 14 used elsewhere in the class, so any new code must avoid all of those numbers.
	private static final int DROPKEY = 8;
	private static final int DELDROPKEY = 9;
	private static final int OPENDOOR_SUCCESS = 10;
	private static final int OPENDOOR_FAIL = 11;
	/** 没门禁权限 */
	private static final int OPENDOR_NOKEY = 12;
	// Set by getUserData's worker thread from the "user" field of the response and read by handler
	// case 5. Being static, it outlives this activity instance.
	public static UserDao user = null;
	private TextView backTv;
	private TextView rightTv;
	// Created once in onCreate. Each door tap starts a scan with it, unlocks go through it, and
	// onStop stops its scan.
	private DeviceController deviceController;
	// Serial numbers accepted during the current scan, mapped to their RSSI. It is replaced by an
	// empty map on each door tap, so a controller advertising many times in one scan joins the
	// lists only once.
	private Map<String, Integer> knownDevices;
	// Kept so that a new message cancels the one still showing instead of queueing behind it.
	private Toast toast;
	ImageCycleView cycleView;
	LinearLayout main_linearLayout;
	ImageView nodata_banaImg;
	ScrollView scrollView;
	PullToRefreshView pullToRefreshView;
	LinearLayout doorLayout;
	/** 获取到的盒子的地址 */
	String address;
	/** 盒子对应的秘钥 */
	String hexKey;
	/** 门禁令牌 */
	String token;
	String sessionId;
	Runnable timeadv;
	/** 蓝牙地址集合 */
	private List<String> deviceAddresses = new ArrayList<String>();

	// Door-key groups parsed from the listKeys result in handler case 7. Each DoorKey carries an
	// inner list of Keys, and those lists are flattened into allKeyList.
	List<DoorKey> keyList = new ArrayList<DoorKey>();
	boolean isFirstScan = true;
	/** 背景图片网络请求对象句柄 */
	RequestQueue mQueue;
	// Used by the banner cycle view through mAdCycleViewListener.displayImage. Hot-activity rows
	// use their adapter's own loader instead.
	ImageLoader mImageLoader;
	MyListView listview;

	HttpHandler<File> httpHandler;

	Dialog dialog;

	// Flat list of every key that handleScanResult checks each scanned serial against. In this
	// class it is only ever replaced whole, in handler case 7, and never edited in place.
	List<Keys> allKeyList = new ArrayList<Keys>();
	// Keys matched to a controller during the current scan, in the same order as deviceAddresses,
	// so index i in one list pairs with index i in the other. The synchronized wrapper makes each
	// single add, get, size or clear atomic. Iteration is not covered by it.
	List<Keys> canOpenKeyList = Collections
			.synchronizedList(new ArrayList<Keys>());
	// Set when a serial of the controller pattern is seen and reset on each door tap.
	boolean hasScanResult = false;
	// Guards showPopWindow so the one-second decision cannot stack a second popup. The popup's
	// dismiss listener clears it.
	boolean ispopupWindowShow = false;
	PopupWindow popupWindow;

	// Row views of one hot-activity item, looked up again on every bind in
	// HotActionAdapter.getView.
	public static class ViewHolder {
		ImageView img;
		TextView titleTv;
		TextView positionTv;
		TextView timeTv;
		Button action_status;
	}

	/** 声音 */
	SoundPool pool;

	/** 设置声音播放muiscID */
	HashMap<Integer, Integer> musicId = new HashMap<Integer, Integer>();

	// Time of the last back press that showed the exit hint. It starts at 0, so the first press
	// always shows the hint.
	private long mExitTime;
	// Millisecond timestamps used only for logging: time1 at the door tap, time3 when a
	// single-door unlock is sent, and time2 when the unlock result arrives.
	long time1, time2, time3;

	// Binds the title bar, menu tiles, refresh view, banner and hot-activity list, and creates the
	// door controller and sound pool. Data loading is left to onStart so it repeats each time the
	// screen returns to view.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Log.e("", "onCreate");
		backTv = (TextView) findViewById(R.id.title_leftTv);
		backTv.setBackgroundResource(R.drawable.me);
		backTv.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("898创新空间");
		rightTv = (TextView) findViewById(R.id.title_rightTv);
		rightTv.setBackgroundResource(R.drawable.scan);
		rightTv.setOnClickListener(this);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.main_refresh_view);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setLastUpdated(new java.util.Date().toLocaleString());
		scrollView = (ScrollView) findViewById(R.id.main_scrollView);
		/** 布局 */
		LinearLayout main_meetingLayout = (LinearLayout) findViewById(R.id.main_meetingLayout);
		main_meetingLayout.setOnClickListener(this);
		LinearLayout main_park = (LinearLayout) findViewById(R.id.main_park);
		main_park.setOnClickListener(this);
		LinearLayout main_inviteLayout = (LinearLayout) findViewById(R.id.main_inviteLayout);
		main_inviteLayout.setOnClickListener(this);
		LinearLayout main_rentCarLayout = (LinearLayout) findViewById(R.id.main_rentCarLayout);
		main_rentCarLayout.setOnClickListener(this);
		doorLayout = (LinearLayout) findViewById(R.id.main_doorLayout);
		doorLayout.setOnClickListener(this);
		// Volley queue behind the banner image loader. onDestroy stops it.
		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		cycleView = (ImageCycleView) findViewById(R.id.main_cycleView);
		/** 热门活动布局 */
		main_linearLayout = (LinearLayout) findViewById(R.id.main_lin);
		nodata_banaImg = (ImageView) findViewById(R.id.main_cycleView_Img);
		listviewLayout = (LinearLayout) findViewById(R.id.main_hotHasDataLayout);
		nodataLayout = (LinearLayout) findViewById(R.id.main_hotNoDataLayout);
		listview = (MyListView) findViewById(R.id.main_listview);

		// A row tap opens the detail screen only when a network is available. The row position
		// indexes hotList directly; handler case 2 copies hotList into the adapter's actionList,
		// so both lists hold the same items in the same order.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isNetworkConnected()) {
					if (toast == null) {
						toast = Toast.makeText(MainActivity.this, "网络不可用",
								Toast.LENGTH_SHORT);
					} else {
						toast.cancel();
						toast = Toast.makeText(MainActivity.this, "网络不可用",
								Toast.LENGTH_SHORT);
					}
					toast.show();
				} else {
					Intent intent = new Intent(MainActivity.this,
							ActionDetailActivity.class);
					// jumpType 1 with index "2" marks a tap from the list. A banner tap sends
					// jumpType 0 with index "1" instead.
					int jumpType = 1;
					intent.putExtra("id",
							hotList.get(position).getId() + "");
					intent.putExtra("action", hotList.get(position));
					intent.putExtra("jumpType", jumpType);
					intent.putExtra("index", "2");
					startActivity(intent);
				}
			}
		});

		cycleView.setFocusable(true);
		listview.setFocusable(false);
		/** 门禁控制 */
		deviceController = new DeviceController(this);
		/** 声音播放控制 */
		pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// musicId maps key 1 to the success sample and key 2 to the failure sample. The
		// OPENDOOR_SUCCESS, OPENDOOR_FAIL and OPENDOR_NOKEY cases play them by these keys.
		// SoundPool loads samples asynchronously, so a play before loading finishes may be silent.
		musicId.put(1, pool.load(this, R.raw.open_success, 1));
		musicId.put(2, pool.load(this, R.raw.open_fail, 1));
	}

	// Runs every time the screen becomes visible. It clears paging and lists, then starts four
	// background requests whose results reach handler in any order. The version check is skipped
	// once handler case 13 has set isUpdateDialogShow.
	@Override
	protected void onStart() {
		super.onStart();
		Log.e("", "onStart");
		resetData();
		/** 获取banner数据 */
		getBannerList();
		getHotActionList();
		getUserData();
		/** 获取门禁秘钥和令牌 */
		getkeyt();
		/** 请求服务器是否有新版本 */
		if (!isUpdateDialogShow) {
			getVersionFromServer();
		}
	}

	/**
	 * 首页轮播图片的请求json数据的方法
	 */
	public void getBannerList() {
		// Clears list on the main thread, then posts to the banner URL on a worker thread. An
		// "error" result shows a network toast, and code 0003 opens login and finishes. Code 0001
		// with data replaces list and sends message 1, while any other code sends 3, which hides
		// the cycle view. Code 0001 with empty data only shows a toast, so the banner keeps what
		// it showed before.
		if (list != null && list.size() > 0) {
			list.clear();
		}
		new Thread() {
			@Override
			public void run() {
				String result = HttpRequestUtil.sendPost(Constant.bannerImgUrl,
						null, MainActivity.this);
				MyLog.e(MainActivity.this, "banner result:" + result);
				System.out.println("首页banner的最新数据是:===" + result);
				if (result.equals("error")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (toast == null) {
								toast = Toast.makeText(
										MainActivity.this,
										"您的网络异常，请检查您的网络！",
										Toast.LENGTH_SHORT);
							} else {
								toast.cancel();
								toast = Toast.makeText(
										MainActivity.this,
										"您的网络异常，请检查您的网络！",
										Toast.LENGTH_SHORT);
							}
							toast.show();
						}
					});
				} else {
					ServerResultDao dao = JsonUtil.getServerResult(result);
					if (dao.getNotifyCode().equals("0003")) {// 别设备同时登录
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (toast == null) {
									toast = Toast.makeText(MainActivity.this,
											"您的账号已在其他设备上登录",
											Toast.LENGTH_SHORT);
								} else {
									toast.cancel();
									toast = Toast.makeText(MainActivity.this,
											"您的账号已在其他设备上登录",
											Toast.LENGTH_SHORT);
								}
								toast.show();
							}
						});
						startActivity(new Intent(MainActivity.this,
								LoginActivity.class));
						finish();
					} else if (dao.getNotifyCode().equals("0001")) {
						if (TextUtils.isEmpty(dao.getResponseData())) {
							Util.MyToast(MainActivity.this, "banner无数据");
						} else {
							String listStr = JsonUtil.getStringValue(
									dao.getResponseData(), "list");
							// list is replaced rather than added to. Handler case 1 copies it into
							// bannerList, so the cycle view never holds the object that a later
							// clear empties.
							list = new Gson()
									.fromJson(
											listStr,
											new TypeToken<List<BannerDao>>() {
											}.getType());
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				}
			}
		}.start();
	}

	/** 获取热门活动列表 */
	public void getHotActionList() {
		// Requests page number page with size 10 as a JSON body. Code 0001 with data stores the
		// page in tempList and sends 2, and other codes send 4. Message 0 follows every response,
		// including "error", and the handler's shared prefix uses it to close the refresh header
		// and footer.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				// page is read when the thread runs. After the first page arrives handler case 2
				// has raised it to 1, so the next pull-up asks for page 1 of size 10.
				map.put("page", page + "");
				map.put("size", "10");
				String param = new Gson().toJson(map);
				String result = HttpRequestUtil.sendPost(
						Constant.hotActivityUrl, param, MainActivity.this);
				System.out.println("热门活动列表数据是:===" + result);
				if (result.equals("error")) {
					Util.MyToast(MainActivity.this, "您的网络异常，请检查您的网络！");
					handler.sendEmptyMessage(0);
				} else {
					ServerResultDao dao = JsonUtil.getServerResult(result);
					if (dao.getNotifyCode().equals("0003")) {// 别设备同时登录
						Util.MyToast(MainActivity.this, "您的账号已在其他设备上登录");
						startActivity(new Intent(MainActivity.this,
								LoginActivity.class));
						finish();
					} else if (dao.getNotifyCode().equals("0001")) {
						if (TextUtils.isEmpty(dao.getResponseData())) {
							Util.MyToast(MainActivity.this, "热门活动无数据");
						} else {
							String listStr = JsonUtil.getStringValue(
									dao.getResponseData(), "list");
							tempList = new Gson().fromJson(
									listStr,
									new TypeToken<List<HotActionDao>>() {
									}.getType());
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(4);
					}
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	// Fetches the current user. On code 0001 with data, it parses the "user" field into the static
	// user and caches that user's JSON under "user". Transport errors and other codes are ignored,
	// which leaves user unchanged.
	public void getUserData() {
		new Thread() {
			@Override
			public void run() {
				String result = HttpRequestUtil.sendPost(Constant.userInfoUrl,
						null, MainActivity.this);
				MyLog.e(MainActivity.this, "用户result::" + result);
				if (result.equals("error")) {
				} else {
					ServerResultDao dao = JsonUtil.getServerResult(result);
					if (dao.getNotifyCode().equals("0003")) {// 别设备同时登录
					} else if (dao.getNotifyCode().equals("0001")) {
						if (TextUtils.isEmpty(dao.getResponseData())) {
							Util.MyToast(MainActivity.this, "用户数据为空");
						} else {
							Gson gson = new Gson();
							user = gson
									.fromJson(
											JsonUtil.getStringValue(
													dao.getResponseData(),
													"user"), UserDao.class);

							Util.setParamToCache(MainActivity.this, "user",
									new Gson().toJson(user));
						}
					}
				}
			}
		}.start();
	}

	/** 获取门禁秘钥和令牌 */
	public void getkeyt() {
		// Requests the door-access configuration with keytype "token". Code 0001 hands the
		// "config" string to handler as message 7, which derives the token and keys from it. Other
		// codes show the server's notify info, and a transport error does nothing, so the previous
		// token and key lists stay in use.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("keytype", "token");
				map.put("accountId", "");
				String param = new Gson().toJson(map);
				String result = HttpRequestUtil.sendPost(Constant.getkeytUrl,
						param, MainActivity.this);
				if (result.equals("error")) {

				} else {
					ServerResultDao dao = JsonUtil.getServerResult(result);
					if (dao.getNotifyCode().equals("0001")) {
						String config = JsonUtil.getStringValue(
								dao.getResponseData(), "config");
						Message msg = new Message();
						msg.what = 7;
						msg.obj = config;
						handler.sendMessage(msg);
					} else {
						Util.MyToast(MainActivity.this, dao.getNotifyInfo());
					}
				}
			}
		}.start();
	}

	/** 重置广告页、热门活动列表 */
	public void resetData() {
		// Restarts paging at 0 and empties the hot-activity and banner lists so the requests from
		// onStart rebuild them. The adapter is notified only when actionList held rows. hotAdapter
		// is non-null in that case because handler case 2 fills both at the same time.
		page = 0;
		if (hotList.size() > 0) {
			hotList.clear();
		}
		if (tempList != null && tempList.size() > 0) {
			tempList.clear();
		}
		if (actionList.size() > 0) {
			actionList.clear();
			hotAdapter.notifyDataSetChanged();
		}
		if (list.size() > 0) {
			list.clear();
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches taps on the title bar and the tiles. Of these, only the door and parking
		// paths check the network first.
		switch (v.getId()) {
		case R.id.title_leftTv:
			Intent intent = new Intent(this, MeActivity.class);
			startActivity(intent);
			break;
		case R.id.title_rightTv:
			Intent intent1 = new Intent(this, ScanActivity.class);
			startActivity(intent1);
			break;
		case R.id.main_doorLayout:
			/** 蓝牙开门 */
			if (!isNetworkConnected()) {
				if (toast == null) {
					toast = Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT);
				} else {
					toast.cancel();
					toast = Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT);
				}
				toast.show();
			} else {
				// Unlocking needs a network and an enabled Bluetooth adapter. With no adapter the
				// code shows a toast, and with a disabled one it shows a dialog that leads to the
				// Bluetooth settings.
				BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
				if (blueadapter == null) {
					Toast.makeText(this, "您的手机不支持蓝牙", Toast.LENGTH_SHORT).show();
				} else if (blueadapter.isEnabled()) {
					time1 = System.currentTimeMillis();
					/** 在此半蓝牙地址进行赋空 */
					address = null;
					hexKey = null;
					// Both parallel lists are emptied together so deviceAddresses and
					// canOpenKeyList stay index-aligned for the new scan.
					if (canOpenKeyList.size() > 0) {
						canOpenKeyList.clear();
					}
					if (deviceAddresses.size() > 0) {
						deviceAddresses.clear();
					}

					int currentapiVersion = Build.VERSION.SDK_INT;
					// On API 23 and above the code requests coarse location with request code 1.
					// The scan below starts at once, whatever the user answers.
					if (currentapiVersion >= 23) {
						ActivityCompat.requestPermissions(this,
								new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
								1);
						MyLog.e(this, "当前版本大于等于23");
					}
					System.out.println("钥匙集合的长度是====:" + keyList.size());
					if (keyList != null && keyList.size() > 0) {
					}
					/** 设置门禁按钮不可点击 */
					doorLayout.setClickable(false);
					if (hasScanResult) {
						hasScanResult = false;
					}
					// A fresh map for this attempt, so controllers found in the previous scan are
					// accepted again.
					knownDevices = new HashMap<String, Integer>();
					// The decision runs one second after the scan is started, using whatever
					// matches have arrived by then. None gives a failure toast, exactly one is
					// unlocked directly, and more than one opens a chooser popup. The door button
					// stays unclickable until the attempt ends, so a second tap cannot start an
					// overlapping scan. It is re-enabled when no door is found, when an unlock
					// result arrives, on the no-key message, or when the popup is closed.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							System.out.println("可以打开的钥匙的数目是:===" + canOpenKeyList.size());
							if (canOpenKeyList.size() == 0) {
								Toast.makeText(MainActivity.this, "开门失败,附近无可开房门!",
										Toast.LENGTH_SHORT).show();
								/** 设置门禁按钮可点击 */
								doorLayout.setClickable(true);
							} else if (canOpenKeyList.size() == 1) {
								// With exactly one match, index 0 of both lists supplies the
								// address and key. They are sent together with the token set by
								// handler case 7.
								address = deviceAddresses.get(0);
								hexKey = canOpenKeyList.get(0).getHexKey();
								if (deviceController == null) {
									Log.e("TAG", "deviceController is null");
								} else {
									Log.e("TAG", "deviceController is not null");
								}
								time3 = System.currentTimeMillis();
								MyLog.e(MainActivity.this, "发送开门数据的时间间隔："
										+ (time3 - time1));
								deviceController.unlockDevice(address, token, hexKey,
										MainActivity.this);
							} else {
								/** 显示popuwindow */
								if (!ispopupWindowShow) {
									showPopWindow(doorLayout);
								}
							}
						}
					}, 1000);
					// The scan starts right after the decision is posted, so only matches reported
					// within that second are counted. Later matches are still appended and the
					// popup's adapter is notified of them.
					deviceController.scanDevices(this);
				} else {
					/** 蓝牙没打开，弹出 */
					UnifyDialog.Builder builder = new UnifyDialog.Builder(this);
					builder.setMessage("蓝牙未开启");
					builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("好",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
			break;
		case R.id.main_meetingLayout:/** 预约会议室 */
			Intent intent02 = new Intent(this, MeetingActivity.class);
			startActivity(intent02);
			break;
		case R.id.main_inviteLayout:
			Intent intent03 = new Intent(this, InviteActivity.class);
			intent03.putExtra("index", "0");
			startActivity(intent03);
			break;
		case R.id.main_park:/** 停车 */
			if (isNetworkConnected()) {
				Intent intent2 = new Intent(this, ParkListActivity.class);
				startActivity(intent2);
			} else {
				if (toast == null) {
					toast = Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT);
				} else {
					toast.cancel();
					toast = Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT);
				}
				toast.show();
			}
			break;
		// Reuses the intent variable declared in the title_leftTv case; Java scopes a case-level
		// declaration to the whole switch block.
		case R.id.main_rentCarLayout:
			intent = new Intent(this, RentCarActivity.class);
			startActivity(intent);
			break;
		}
	}

	/** 获取自适应宽度 */
	public int getWidth() {

		// Screen width in pixels minus 20 dp converted with the display density. For example, 1080
		// px at density 3.0 gives 1080 - 60 = 1020.
		int widthPixels = getWindowManager().getDefaultDisplay().getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		float fontScale = getResources().getDisplayMetrics().density;

		// 布局占屏幕整个宽度
		return (int) (widthPixels - 20 * fontScale);

	}

	/** 根据手机分辨率将dp的单位 转化新为px(像素) */
	public int getHright(int dpHeight) {

		// Converts dp to px by multiplying by density and truncating, so 48 dp at density 2.75
		// gives 132.
		DisplayMetrics dm = new DisplayMetrics();
		float fontScale = getResources().getDisplayMetrics().density;
		return (int) (dpHeight * fontScale);

	}

	/** 返回键退出应用 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, and repeats from a held key do nothing. A press more than 2000
		// ms after the last hint shows the hint again and records the time. A second press within
		// 2000 ms kills the process outright instead of finishing the activity.
		boolean isConsumed = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次,退出应用", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			isConsumed = true;
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;

	}

	/** 上拉加载更多 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A full last page is detected by hotList's size being a multiple of 10. With 20 rows
		// loaded, page 2 is requested; with 23 rows, "no more data" shows and the footer closes
		// after 1 s. An empty hotList also passes the test and requests the current page.
		if (Util.isNetworkConnected(this)) {
			if (hotList.size() % 10 != 0) {
				Util.MyToast(this, "暂无更多数据");
				pullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);
			} else {
				tempList.clear();
				getHotActionList();
			}
		} else {
			pullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onFooterRefreshComplete();
				}
			}, 1000);
		}
	}

	/** 下拉刷新 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resets page and the hot-activity lists. It then passes the page-0 parameters to
		// sendDataToServer with id 2 and also starts getHotActionList, which requests page 0 on
		// its own. The banner reloads only while list is non-null, and without a network the
		// header simply closes after 1 s.
		if (Util.isNetworkConnected(this)) {
			page = 0;
			if (tempList != null) {
				tempList.clear();
			}
			if (hotList != null) {
				hotList.clear();
			}
			/** 提交数据 */
			Map<String, String> map = new HashMap<String, String>();
			map.put("page", page + "");
			String size = "10";
			map.put("size", size);
			/** 将最新参数发送到服务器 */
			sendDataToServer(map, Constant.hotActivityUrl, 2);
			getHotActionList();
			if (list != null) {
				list.clear();
				getBannerList();
			}

		} else {
			pullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onHeaderRefreshComplete();
				}
			}, 1000);
		}

	}

	@Override
	protected void onResume() {
		// Banner cycling runs only while the screen is visible. It starts here and is stopped in
		// onPause and again in onDestroy.
		super.onResume();
		/** 开始轮播 */
		cycleView.startImageCycle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		/** 结束轮播 */
		cycleView.pushImageCycle();
	}

	@Override
	protected void onDestroy() {
		// Releases the sounds and stops both Volley queues: the activity's own and, if it has been
		// created, the hot-activity adapter's.
		super.onDestroy();
		cycleView.pushImageCycle();
		pool.release();
		mQueue.stop();
		if (hotAdapter != null) {
			hotAdapter.mQueue.stop();
		}
	}

	// Adapter over list that shows each banner picture through its own Volley queue and image
	// loader. The default picture shows while loading and on error.
	class GallreyAdapter extends BaseAdapter {
		Context context;
		RequestQueue mQueue;
		ImageLoader mImageLoader;

		public GallreyAdapter(Context context) {
			this.context = context;
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder = null;
			// A recycled view without a tag is inflated anew, so getTag in the else branch never
			// returns null.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_item, parent, false);

				viewHolder = new ViewHolder2();

				viewHolder.gallery_iv = (ImageView) convertView
						.findViewById(R.id.gallery_iv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder2) convertView.getTag();
			}

			viewHolder.gallery_iv.setTag(list.get(position).getPicPath());

			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					viewHolder.gallery_iv, R.drawable.defalt_pictrue,
					R.drawable.defalt_pictrue);
			mImageLoader.get(list.get(position).getPicPath(), listener);
			return convertView;
		}

	}

	static class ViewHolder2 {
		ImageView gallery_iv;
	}

	/** 显示popuWindow */
	public void showPopWindow(View parent) {
		// Marking the popup as shown comes first, so the one-second decision cannot open another.
		// The popup fills the screen and is focusable, so an outside touch or back closes it, and
		// every close runs the dismiss listener below.
		ispopupWindowShow = true;
		View view = LayoutInflater.from(this).inflate(
				R.layout.main_door_list, null, false);// 获取Layout

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);// 宽高设置

		/** 关闭按钮 */
		ImageView closeImg = (ImageView) view
				.findViewById(R.id.main_door_closeImg);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing also fires the listener below, which clears the shown flag and
				// re-enables the door button.
				popupWindow.dismiss();
				/** 设置门禁按钮可点击 */
				doorLayout.setClickable(true);
				popupWindow.dismiss();
			}
		});
		/** 门禁列表 */
		ListView doorListView = (ListView) view
				.findViewById(R.id.main_door_lists);
		doorListView.setAdapter(doorAdapter);
		doorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen row's position indexes both deviceAddresses and canOpenKeyList. The
				// dismiss above made the door button clickable; it stays unclickable again until
				// handleUnlockingResult runs.
				popupWindow.dismiss();
				doorLayout.setClickable(false);
				address = deviceAddresses.get(position);
				hexKey = canOpenKeyList.get(position).getHexKey();
				Log.e("TAG", "蓝牙地址是:address==" + address + ",,hexkey==:" + hexKey
						+ ",,token::" + token);
				deviceController.unlockDevice(address, token, hexKey,
						MainActivity.this);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Lets the next multi-door result open a new popup, and the door button start
				// another attempt however the popup was closed.
				isFirstScan = true;
				ispopupWindowShow = false;
				doorLayout.setClickable(true);
			}
		});
		popupWindow
				.setAnimationStyle(android.R.style.Animation_InputMethod);// 设置加载动画
		// 点击PopupWindow以外区域或按返回键时使其消失
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 要为popupWindow设置一个背景才有效

		// 在父View中居中显示
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	// Row adapter that shows one string per row with the update-item layout and reuses views
	// through VersionViewHolder.
	class VersionAdapter extends BaseAdapter {
		List<String> list;

		public VersionAdapter(List<String> list) {
			this.list = new ArrayList<String>();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VersionViewHolder holder;
			if (convertView == null) {
				holder = new VersionViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.uodate_item, null, false);
				holder.tv = (TextView) convertView
						.findViewById(R.id.update_itemTv);
				convertView.setTag(holder);
			} else {
				holder = (VersionViewHolder) convertView.getTag();
			}
			String str = list.get(position);
			MyLog.e(MainActivity.this, "holder.tv str::" + str);
			holder.tv.setText(str);
			return convertView;
		}

		class VersionViewHolder {
			TextView tv;
		}

	}

	// Overrides the base-class callback with no action. This screen's own requests report through
	// handler instead.
	@Override
	protected void getData(String result, int dataId) {

	}

	// Posts the distinct lock ids as {"idList":[...]}. On code 0001 it replaces lockIdDaoList with
	// the parsed "meetRoomlist" pairs that DoorAdapter uses to name each door. Handler case 7
	// calls it after rebuilding lockIdList.
	public void getLockIdDaoList() {
		new Thread() {
			public void run() {
				String param = "{\"idList\"" + ":"
						+ new Gson().toJson(lockIdList) + "}";
				Log.e("TAG", "获取会议室名称param" + param);
				String result = HttpRequestUtil.sendPost(
						Constant.getMeetingRoomNameUrl, param,
						MainActivity.this);
				Log.e("TAG", "获取会议室名称result" + result);
				if (result.equals("error")) {

				} else {
					ServerResultDao dao = JsonUtil.getServerResult(result);

					if (dao.getNotifyCode().equals("0001")) {
						lockIdDaoList = new Gson()
								.fromJson(
										JsonUtil.getStringValue(
												dao.getResponseData(),
												"meetRoomlist"),
										new TypeToken<List<LockIdDao>>() {
										}.getType());
						Log.e("TAG", "lockIdDaoList::" + lockIdDaoList);
					} else {
						Util.MyToast(MainActivity.this, dao.getNotifyInfo());
					}
				}
			};
		}.start();
	}

	@Override
	public void handleUnlockingResult(int resultCode, String keyData,
			List<String> extraList) {
		// Result code 0 counts as success and any other value as failure. The outcome goes through
		// handler, which was created on the main thread, for its toast and sound. The door button
		// is then made clickable so a new attempt can start. extraList must be non-null, since it
		// is iterated for logging.
		Log.e("TAG", "handleUnlockingResult resultCode:" + resultCode
				+ ",keyData:" + keyData);
		time2 = System.currentTimeMillis();
		if (resultCode == 0) {
			handler.sendEmptyMessage(OPENDOOR_SUCCESS);
		} else {
			handler.sendEmptyMessage(OPENDOOR_FAIL);
		}
		/** 设置门禁按钮可点击 */
		doorLayout.setClickable(true);
		for (int i = 0; i < extraList.size(); i++) {
			Log.e("TAG", "extraList[" + i + "]::" + extraList.get(i));
		}
	}

	@Override
	public void handleScanResult(String deviceAddress, String deviceSn, int rssi) {
		// Called once for each controller found. Only serials of the form GCKJSN plus ten digits
		// are considered. For each key whose validity window contains the current time and whose
		// lock id prefixed with "GCKJ" equals the serial, the address and key are appended at the
		// same index. For example, lock id SN0000000001 matches GCKJSN0000000001. An empty
		// allKeyList sends OPENDOR_NOKEY instead.
		Log.e("TAG", "Found Device:" + deviceSn + "(" + deviceAddress + ")");
		System.out.println("查看本次扫描到的门禁控制器的序列号是:==" + deviceSn);
		/** 此处应该与下载下来的门禁秘钥集合相对比，看有没有这个秘钥值，没有的话，不让开门 */
		if (deviceSn.matches("^GCKJSN[0-9]{10}$")) {
			hasScanResult = true;
			/** 先把所有匹配的秘钥单独存起来，之后根据匹配结果设置到popuwindow上面具体的listitem上 */
			System.out.println("所有钥匙集合的长度是::" + allKeyList.size());
			if (allKeyList.size() > 0) {
				for (Keys key : allKeyList) {
					String lockId = key.getLockId();
					System.out.println("设备序列号是::" + lockId);
					String effectiveTime = key.getEffectiveTime();
					String expireTime = key.getExpireTime();
					Date date = new Date();
					// Times are compared as strings in yyyy-MM-dd HH:mm:ss, which sort
					// chronologically when zero-padded. A key is valid from effectiveTime
					// inclusive to expireTime exclusive, so with a same-day window of 09:00:00 to
					// 18:00:00, 09:00:00 passes and 18:00:00 is rejected.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String nowTime = dateFormat.format(date);
					System.out.println("钥匙生效的时间是::" + effectiveTime + ",,,"
							+ "钥匙失效的时间是::" + expireTime + ",,," + "现在的时间是::"
							+ nowTime);
					if (nowTime.compareTo(expireTime) < 0
							&& nowTime.compareTo(effectiveTime) >= 0) {
						if (("GCKJ" + key.getLockId()).equals(deviceSn)) {
							// Keyed by serial, so a repeat advertisement or a second valid key for
							// the same lock adds nothing. Only the first valid key found for a
							// controller is paired with its address.
							if (!knownDevices.containsKey(deviceSn)) {
								// 地址与钥匙按相同下标存放
								deviceAddresses.add(deviceAddress);
								canOpenKeyList.add(key);
								doorAdapter.notifyDataSetChanged();
								knownDevices.put(deviceSn, rssi);
							}
						}
					}
				}
			} else {
				handler.sendEmptyMessage(OPENDOR_NOKEY);
			}
		}
	}

	/** 给门禁秘钥赋值 */
	class DoorAdapter extends BaseAdapter {
		/**
		 * Nine backgrounds, indexed 0 to 8 to match nextInt(9) below.
		 */
		int[] bgs = { R.drawable.key0, R.drawable.key1, R.drawable.key2,
				R.drawable.key3, R.drawable.key4, R.drawable.key5,
				R.drawable.key6, R.drawable.key7, R.drawable.key8 };

		@Override
		public int getCount() {
			System.out.println("具有权限的钥匙的个数为:00000" + canOpenKeyList.size());
			return canOpenKeyList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DoorViewHolder holder;
			if (convertView == null) {
				holder = new DoorViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.main_door_listitem, null, false);
				holder.tv = (TextView) convertView
						.findViewById(R.id.main_door_item_tv);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.main_door_item_nameTv);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.main_door_item_timeTv);
				convertView.setTag(holder);
			} else {
				holder = (DoorViewHolder) convertView.getTag();
			}
			// Rows follow canOpenKeyList in scan order, the same indexes the popup's click handler
			// uses with deviceAddresses.
			Keys key = canOpenKeyList.get(position);
			/** 为图标设置显示背景图片 */
			Random random = new Random();
			// A background is drawn at random on every bind, so a row's colour can change whenever
			// the row is redrawn.
			int bgIndex = random.nextInt(9);
			holder.tv.setBackgroundResource(bgs[bgIndex]);
			// Shows the first character of the key's name, which therefore must not be empty.
			holder.tv.setText(key.getName().substring(0, 1));
			/** 为名字设置显示 */
			String lockId = key.getLockId();
			String roomName = "";
			// The room name comes from lockIdDaoList by lock id. If that lookup has not returned
			// yet or has no entry for the id, the name stays blank.
			for (LockIdDao lockIdDao : lockIdDaoList) {
				if (lockIdDao.getKey().equals(lockId)) {
					roomName = lockIdDao.getValue();
					break;
				}
			}
			holder.nameTv.setText(roomName);
			/** 时间段 */
			String date = key.getEffectiveTime().substring(5, 10);
			String startTime = key.getEffectiveTime().substring(11, 16);
			String endTime = key.getExpireTime().substring(11, 16);
			holder.timeTv.setText(date.replace("-", "/") + " " + startTime
					+ "-" + endTime);
			return convertView;
		}
	}

	static class DoorViewHolder {
		TextView tv;
		TextView nameTv;
		TextView timeTv;
	}

	// Created on the first non-empty page in handler case 2 and reused after that; it is null
	// until then.
	HotActionAdapter hotAdapter;

	/** 声明历史服务器返回的数据集合 */
	List<HotActionDao> hotList = new ArrayList<HotActionDao>();

	/** 每次请求返回的一页数据 */
	List<HotActionDao> tempList = new ArrayList<HotActionDao>();

	/** 请求服务器的热门活动列表数据集合 */
	List<HotActionDao> actionList = new ArrayList<HotActionDao>();

	/** 有数据情况时的布局 */
	LinearLayout listviewLayout;
	/** 没有数据布局 */
	LinearLayout nodataLayout;
	/** 进行到第几页 */
	int page = 0;

	// Adapter over the list passed in, which is actionList. Handler case 2 refills that same list
	// object and calls notify, so the reference must stay the one held here.
	class HotActionAdapter extends BaseAdapter {
		List<HotActionDao> list;
		RequestQueue mQueue;
		ImageLoader mImageLoader;

		public HotActionAdapter(List<HotActionDao> actionList, Context context) {
			list = actionList;
			mQueue = Volley.newRequestQueue(context);
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made and every view is looked up on each bind, so recycled rows work
			// without reading the tag back.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this)
						.inflate(R.layout.main_lisititem, null, false);
			}
			holder.img = (ImageView) convertView
					.findViewById(R.id.main_li_img);
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.main_li_titleTv);
			holder.positionTv = (TextView) convertView
					.findViewById(R.id.main_li_positionTv);
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.main_li_timeTv);
			holder.action_status = (Button) convertView
					.findViewById(R.id.action_status);
			convertView.setTag(holder);
			HotActionDao hotDao = list.get(position);
			System.out.println("hotDao:" + hotDao);
			// Offline, the row shows the default picture and sends message 14 with the item.
			// Online, the cover URL loads through the adapter's own image loader.
			if (!isNetworkConnected()) {
				Message msg = Message.obtain();
				msg.obj = hotDao;
				msg.what = 14;
				handler.sendMessage(msg);
				holder.img.setImageResource(R.drawable.defalt_pictrue);
			} else {
				if (holder.img != null) {
					holder.img.setTag(hotDao.getCoverImgUrl());
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							holder.img, R.drawable.defalt_pictrue,
							R.drawable.defalt_pictrue);
					mImageLoader.get(hotDao.getCoverImgUrl(), listener);

				}
			}
			holder.titleTv.setText(hotDao.getTitle());
			// The date is the part of each time before its first space, so each time must contain
			// a space. A one-day activity shows a single date, and a longer one shows start-end,
			// with "-" in the dates turned into "/".
			String startTime = hotDao.getStartTime().substring(0,
					hotDao.getStartTime().indexOf(" "));
			String endTime = hotDao.getEndTime().substring(0,
					hotDao.getEndTime().indexOf(" "));
			String time;
			if (startTime.equals(endTime)) {
				time = startTime.replace("-", "/");
			} else {
				time = startTime.replace("-", "/") + "-"
						+ endTime.replace("-", "/");
			}
			holder.timeTv.setText(time);
			holder.positionTv.setText(hotDao.getProvince() + " "
					+ hotDao.getCity());
			// Status 1 shows in progress and status 2 shows ended. Any other value leaves whatever
			// text and background the recycled view last had.
			if (hotDao.getStatus() == 1) {
				holder.action_status.setText("进行中");
				holder.action_status
						.setBackgroundResource(R.drawable.actioning);
			} else if (hotDao.getStatus() == 2) {
				holder.action_status.setText("已结束");
				holder.action_status
						.setBackgroundResource(R.drawable.actioned);
			}
			return convertView;
		}
	}

	// Banner data, replaced by getBannerList's worker thread and copied into bannerList by handler
	// case 1.
	ArrayList<BannerDao> list = new ArrayList<BannerDao>();
	// The copy handed to the cycle view, so clearing list does not empty what it shows.
	ArrayList<BannerDao> bannerList = new ArrayList<BannerDao>();
	int current_circle = 0;
	Handler handler1 = new Handler();

	// A banner tap opens the detail screen with the banner's related id and type, and its url when
	// that is non-empty. Without a network only the shared toast shows.
	ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

		@Override
		public void onImageClick(BannerDao info, int postion, View imageView) {
			if (!isNetworkConnected()) {
				if (toast == null) {
					toast = Toast.makeText(MainActivity.this, "网络不可用",
							Toast.LENGTH_SHORT);
				} else {
					toast.cancel();
					toast = Toast.makeText(MainActivity.this, "网络不可用",
							Toast.LENGTH_SHORT);
				}
				toast.show();
			} else {
				Intent intent = new Intent(MainActivity.this,
						ActionDetailActivity.class);
				MyLog.e(MainActivity.this, "BannarDao:" + info.toString());
				MyLog.e(MainActivity.this, "id:" + info.getRelatedId());
				int jumpType = 0;

				intent.putExtra("id", info.getRelatedId() + "");
				intent.putExtra("index", "1");
				intent.putExtra("type", info.getType());
				intent.putExtra("jumpType", jumpType);
				if (info.getUrl() != null && !info.getUrl().equals("")) {
					intent.putExtra("url", info.getUrl());
				}
				startActivity(intent);
			}

		}

		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			// Loads into the given view through the activity's Volley image loader, using the
			// default picture as placeholder and error image.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
					R.drawable.defalt_pictrue, R.drawable.defalt_pictrue);
			mImageLoader.get(imageURL, listener);
		}
	};

	private Handler handler = new Handler() {
		// Runs on the thread that created the activity, which is the main thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// Every message, whatever its code, first schedules the refresh header and footer to
			// close one second later. This is how message 0 from getHotActionList ends a refresh.
			pullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshView.onHeaderRefreshComplete("更新于:"
							+ Calendar.getInstance().getTime().toLocaleString());

					pullToRefreshView.onHeaderRefreshComplete();
					pullToRefreshView.onFooterRefreshComplete();
				}
			}, 1000);
			switch (msg.what) {
			case 1:/** 设置banner */
				bannerList.clear();
				if (list != null) {
					bannerList.addAll(list);
				}
				// setImageResources receives bannerList even when it is empty. Visibility then
				// switches between the cycle view and the no-data image.
				cycleView.setImageResources(bannerList, mAdCycleViewListener);
				if (list == null || list.size() == 0) {
					nodata_banaImg.setVisibility(View.VISIBLE);
					cycleView.setVisibility(View.GONE);
				} else {
					nodata_banaImg.setVisibility(View.GONE);
					cycleView.setVisibility(View.VISIBLE);
				}
				break;
			case 2:/** 设置热门活动 */
				// An empty page hides the list only on page 0, so a later empty page keeps the
				// rows already shown. Otherwise page advances and the page is appended. With 10
				// rows shown and 10 more arriving, page goes from 1 to 2 and actionList is rebuilt
				// to 20 rows.
				if (tempList == null || tempList.size() <= 0) {
					if (page == 0) {
						listviewLayout.setVisibility(View.GONE);
						nodataLayout.setVisibility(View.VISIBLE);
					}
				} else {
					listviewLayout.setVisibility(View.VISIBLE);
					nodataLayout.setVisibility(View.GONE);
					page++;
					hotList.addAll(tempList);
					if (hotAdapter == null) {
						actionList.clear();
						actionList.addAll(hotList);
						hotAdapter = new HotActionAdapter(actionList,
								MainActivity.this);
						listview.setAdapter(hotAdapter);
					} else {
						actionList.clear();
						actionList.addAll(hotList);
						hotAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 3:/** 服务器无轮播图片数据 */
				cycleView.setVisibility(View.GONE);
				break;
			case 4:/** 服务器无热门活动数据 */
				listviewLayout.setVisibility(View.GONE);
				nodataLayout.setVisibility(View.VISIBLE);
				break;

			case 5:/** 设置用户属性到SharePerdence */
				// Stores the user in preferences only once getUserData has loaded one.
				if (user != null) {
					Util.setUserInfo(MainActivity.this, user);
				}
				break;
			case 7:/** 获取门禁秘钥和令牌，保存所有门禁的秘钥，供与扫描到的设备作对比 */
				// config is also cached under "tokenConfig". The AsyncTask then derives the token
				// and keys off the main thread.
				String config = msg.obj + "";
				Log.e("TAG", "返回的验证字符串是:config::" + config);
				Util.setParamToCache(MainActivity.this, "tokenConfig", config);

				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {
						/** 生成token */
						String tempToken = GCKJExtrasFor898
								.makeToken(config).second;
						int tokenResultCode = JsonUtil.getIntValue(tempToken,
								"result");
						String newToken = JsonUtil.getStringValue(tempToken,
								"token");
						// 1200 is the success result. Only then is token replaced and cached;
						// otherwise the earlier token stays in use.
						if (tokenResultCode == 1200) {
							token = newToken;
							Util.setParamToCache(MainActivity.this, "token",
									token);
						}

						/** 获取key集合 */
						String tempListStr = GCKJExtrasFor898
								.listKeys(config).second;
						Log.e("TAG", "tempListStr::" + tempListStr);
						int resultCode = JsonUtil.getIntValue(tempListStr,
								"result");

						// keyList is cleared before the result is checked, so a failed listing
						// leaves it empty. allKeyList is replaced on every successful listing, an
						// empty one included, so revoked keys stop opening doors.
						if (keyList.size() > 0) {
							keyList.clear();
						}
						if (resultCode == 1200) {
							Util.setParamToCache(MainActivity.this, "keys",
									JsonUtil.getStringValue(tempListStr,
											"keys"));
							keyList = new Gson().fromJson(
									JsonUtil.getStringValue(tempListStr, "keys"),
									new TypeToken<List<DoorKey>>() {
									}.getType());
							Log.e("TAG", "keyList.size()::" + (keyList == null ? 0 : keyList.size()));

							if (keyList != null) {
								System.out.println("请求下来的钥匙集合的长度是:===" + keyList.size());
								if (allKeyList != null && allKeyList.size() > 0) {
									System.out.println("所有钥匙集合的长度是:===" + allKeyList.size());
								}
								// Flattens every DoorKey's inner list into a new list that replaces
								// allKeyList, which handleScanResult matches against; a scan running
								// meanwhile goes on over the previous, whole list.
								List<Keys> keys = new ArrayList<Keys>();
								for (int i = 0; i < keyList.size(); i++) {
									for (Keys key : keyList.get(i).getKeyList()) {
										keys.add(key);
									}
								}
								allKeyList = keys;
								/** 进行解析 */
								if (lockIdList != null && lockIdList.size() > 0) {
									lockIdList.clear();
								}
								// Rebuilds lockIdList as distinct lock ids in first-seen order, so
								// keys on locks A, B, A give A, B.
								for (Keys key : allKeyList) {
									if (!lockIdList.contains(key.getLockId())) {
										lockIdList.add(key.getLockId());
									}
								}
								/** 根据获取来的序列号查询对应的门禁名称 */
								getLockIdDaoList();

							}
						}
						return null;
					}
				}.execute();

				break;
			// Starts one request per key in allKeyList with keytype "delKey" and the key's id.
			// Each 0001 reply sends its config back as DELDROPKEY. The loop variable is
			// effectively final, so each thread captures its own key.
			case DROPKEY:
				/** 对钥匙列表进行解析 */
				for (Keys key : allKeyList) {
					new Thread() {
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("keytype", "delKey");
							map.put("accountId", key.getId() + "");
							String result = HttpRequestUtil.sendPost(
									Constant.getkeytUrl,
									new Gson().toJson(map), MainActivity.this);
							ServerResultDao dao = JsonUtil
									.getServerResult(result);
							if (dao.getNotifyCode().equals("0001")) {
								String config = JsonUtil.getStringValue(dao
										.getResponseData(), "config");
								Message msg = new Message();
								msg.what = DELDROPKEY;
								msg.obj = config;
								handler.sendMessage(msg);
							}
						};
					}.start();
				}
				break;
			case DELDROPKEY:/** 删除钥匙 */
				// Hands the config to dropKey on a background thread and only logs the result.
				final String dropConfig = msg.obj + "";
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object... params) {
						String s = GCKJExtrasFor898.dropKey(dropConfig).second;
						MyLog.e(MainActivity.this, "dropKey s:" + s);
						return null;
					}
				}.execute();
				break;
			case OPENDOOR_SUCCESS:// 开门成功
				Toast.makeText(MainActivity.this, "开门成功", Toast.LENGTH_SHORT)
						.show();
				// Plays sample 1 at full volume on both channels with priority 0, no loop and
				// normal rate. The log measures the delay since time2 was set in
				// handleUnlockingResult.
				pool.play(musicId.get(1), 1, 1, 0, 0, 1);
				long successTime = System.currentTimeMillis();
				MyLog.e(MainActivity.this, "获取开门成功结果到播放时间:"
						+ (successTime - time2));
				break;
			case OPENDOOR_FAIL:// 开门失败
				Toast.makeText(MainActivity.this, "开门失败,请核对时间或联系管理员开门!",
						Toast.LENGTH_SHORT).show();
				pool.play(musicId.get(2), 1, 1, 0, 0, 1);
				long failTime = System.currentTimeMillis();
				MyLog.e(MainActivity.this, "获取开门失败结果到播放时间:"
						+ (failTime - time2));
				break;
			case OPENDOR_NOKEY:/** 没有门禁权限 */
				// Shows the same message and failure sound as a failed unlock and re-enables the
				// door button. The one-second decision still runs afterwards and, with no matches,
				// reports that no door is nearby.
				if (toast == null) {
					toast = Toast.makeText(MainActivity.this, "开门失败,请核对时间或联系管理员开门!",
							Toast.LENGTH_SHORT);
				} else {
					toast.cancel();
					toast = Toast.makeText(MainActivity.this, "开门失败,请核对时间或联系管理员开门!",
							Toast.LENGTH_SHORT);
				}
				toast.show();
				pool.play(musicId.get(2), 1, 1, 0, 0, 1);
				/** 设置门禁按钮可点击 */
				doorLayout.setClickable(true);
				break;
			case 13:/** 显示更新提示框 */
				// Sets isUpdateDialogShow before opening the update screen with the query JSON, so
				// later onStart calls skip the version check.
				String queryStr = msg.obj + "";
				isUpdateDialogShow = true;
				Intent intent = new Intent(MainActivity.this,
						UpDateActivity.class);
				intent.putExtra("queryStr", queryStr);
				startActivity(intent);
			}
		};
	};

	/** 门禁秘钥控制 */
	private DoorAdapter doorAdapter = new DoorAdapter();
	/** 门禁秘钥对应的详细信息集合 */
	List<LockIdDao> lockIdDaoList = new ArrayList<LockIdDao>();
	/** 该集合存放服务器返回的锁的系列号集合 */
	List<String> lockIdList = new ArrayList<String>();

	public void getVersionFromServer() {
		// Sends the installed versionName with appStoreType "2". When the reply's query object has
		// isupdate equal to "yes", the whole query string goes to handler as message 13. Network
		// errors, empty data and other codes are only logged. Any exception while reading package
		// info is swallowed, and the check is then skipped.
		PackageManager pm = null;
		int versionCode = 0;
		String versionName = null;
		try {
			pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionCode = info.versionCode;
			versionName = info.versionName;
			Log.e("TAG", "versionCode::" + versionCode + ",versionName::"
					+ versionName);

			final String versionName2 = versionName;
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("version", (versionName2 + ""));
					map.put("appStoreType", "2");
					String versionParam = new Gson().toJson(map);
					Log.e("TAG", "versionParam::" + versionParam);
					String versionResult = HttpRequestUtil.sendPost(
							Constant.edittionUpdateUrl, versionParam,
							MainActivity.this);
					Log.e("TAG", "versionResult::" + versionResult);
					if (TextUtils.equals(versionResult, "error")) {
						Log.e("TAG", "net error");
					} else {
						ServerResultDao dao = JsonUtil.getServerResult(versionResult);
						System.out.println("=====:" + dao.toString());
						if (dao.getNotifyCode().equals("0001")) {
							if (TextUtils.isEmpty(dao.getResponseData())) {
								Log.e("TAG", "server back null");
							} else {
								String queryStr = JsonUtil.getStringValue(
										dao.getResponseData(), "query");
								String isUpdateStr = JsonUtil.getStringValue(
										queryStr, "isupdate");
								String apkUrl = JsonUtil.getStringValue(queryStr,
										"apkUrl");
								Log.e("TAG", "是否更新的消息是:===" + isUpdateStr);
								Log.e("TAG", "返回来的下载地址是:===" + apkUrl);
								if (TextUtils.equals(isUpdateStr, "yes")) {
									Message msg = new Message();
									msg.what = 13;
									msg.obj = queryStr;
									handler.sendMessage(msg);
								}
							}
						} else {
							Log.e("TAG", "server back error");
						}
					}
				};
			}.start();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStop() {
		// Stops any running scan when the screen leaves view. onStart does not restart it; the
		// next door tap starts a new one.
		super.onStop();
		deviceController.stopScan();

	}
}

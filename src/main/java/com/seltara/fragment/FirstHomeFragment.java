/*
 * Runs the home screen: on each start it fetches banners, a paged list of hot activities, a key
 * configuration and a version check from the server, and it opens nearby door locks over
 * Bluetooth. Network calls run on plain worker threads that post `what` codes to the single
 * `handler`, which updates views and finishes the pull-to-refresh animation. Code 7 runs an
 * AsyncTask that turns the key configuration into `token`, `keyList`, the flattened `allKeyList`
 * and `lockIdList`, then requests room names for those locks. Tapping the door tile clears the
 * previous scan, starts a Bluetooth scan whose callback fills `canOpenKeyList` and
 * `deviceAddresses` in step, and one second later either unlocks the single match or shows a popup
 * list. Unlock results return through `handleUnlockingResult` and are reported with a toast and a
 * sound.
 */
package com.seltara.fragment;

import android.Manifest;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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
import com.seltara.activity.ActionDetailActivity;
import com.seltara.activity.InviteActivity;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.MeActivity;
import com.seltara.activity.MeetingActivity;
import com.seltara.activity.ParkListActivity;
import com.seltara.activity.RentCarActivity;
import com.seltara.activity.RepairActivity;
import com.seltara.activity.ScanActivity;
import com.seltara.activity.UpDateActivity;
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
import com.seltara.util.MD5Utils;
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
 * Acts as both refresh listeners, the click listener for the tiles, and the scan and unlock
 * callback that `deviceController` reports to, since `this` is passed to `scanDevices` and
 * `unlockDevice`.
 */
public class FirstHomeFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener, View.OnClickListener,
        DeviceController.ScanResultHandler, DeviceController.UnlockingResultHandler  {

    /**
     * Static, so the parsed user stays reachable as FirstHomeFragment.user beyond this instance;
     * `getUserData` overwrites it from its worker thread and handler case 5 saves it through
     * Util.setUserInfo when it is non-null.
     */
    public static UserDao user = null;
    private View view;
    /**
     * Parallel to `canOpenKeyList`: index i holds the Bluetooth address of the lock that key i
     * opens. Both are appended together in `handleScanResult` and cleared together on a door tap,
     * so one list position picks both the address and the key.
     */
    private List<String> deviceAddresses = new ArrayList<String>();
    /**
     * Each DoorKey carries its own list of Keys; case 7 clears this list and then replaces it with
     * the parse of the "keys" array, and the door tap reads its size to tell whether the user
     * holds any keys at all.
     */
    List<DoorKey> keyList = new ArrayList<DoorKey>();// 设置的钥匙集合
    private Toast toast;
    boolean isFirstScan = true;
    private TextView backTv;
    /**
     * Flattened keys from every DoorKey in `keyList`; `handleScanResult` compares each scanned
     * serial against these keys.
     */
    List<Keys> allKeyList = new ArrayList<Keys>();
    private DeviceController deviceController;
    /**
     * Serial number to signal strength for locks already listed in the current scan; recreated on
     * each door tap, so a lock is added at most once per scan even though it keeps advertising.
     */
    private Map<String, Integer> knownDevices;
    /**
     * Wrapped so each single add, get or size call is synchronized, because the scan callback
     * appends while the delayed runnable, the popup and DoorAdapter read it.
     */
    List<Keys> canOpenKeyList = Collections.synchronizedList(new ArrayList<Keys>());
    boolean hasScanResult = false;// 是否搜索到设备
    /**
     * Keeps the delayed scan runnable from opening a second popup; set in `showPopWindow` and
     * cleared by `poponDismissListener`.
     */
    boolean ispopupWindowShow = false;// 钥匙列表弹出框是否在显示
    /**
     * Key 1 holds the SoundPool id of the success sound and key 2 the failure sound; handler cases
     * 10, 11 and 12 play them.
     */
    HashMap<Integer, Integer> musicId = new HashMap<Integer, Integer>();
    private TextView rightTv;
    /**
     * Distinct lock ids taken from `allKeyList`, sent by `getLockIdDaoList` to fetch room names.
     */
    List<String> lockIdList = new ArrayList<String>();
    /**
     * Pairs whose key is a lock id and whose value is a room name; DoorAdapter searches it to
     * label each popup row, and it is replaced wholesale by each room-name response.
     */
    List<LockIdDao> lockIdDaoList = new ArrayList<LockIdDao>();
    private DoorAdapter doorAdapter = new DoorAdapter();
    PopupWindow popupWindow;
    MyListView listview;
    LinearLayout listviewLayout, nodataLayout, doorLayout, main_linearLayout;
    PullToRefreshView pullToRefreshView;
    ScrollView scrollView;
    /**
     * Timestamps for log messages: `time1` is the door tap, `time3` is when the single-lock unlock
     * is sent, and `time2` is when an unlock result arrives.
     */
    long time1, time2, time3;
    /**
     * `token` comes from makeToken in case 7 and is reused by every unlock; `hexKey` and `address`
     * hold the key and device chosen for the current unlock.
     */
    String token, sessionId, hexKey, address, id;
    RequestQueue mQueue;
    ImageLoader mImageLoader;
    ImageCycleView cycleView;
    /**
     * Raw banner parse result, replaced by the worker thread in `getBannerList`; it may be null
     * when the parsed text holds no array.
     */
    ArrayList<BannerDao> list = new ArrayList<BannerDao>();
    /**
     * Copy of `list` that is handed to `cycleView`, refilled only inside handler case 1.
     */
    ArrayList<BannerDao> bannerList = new ArrayList<BannerDao>();
    /**
     * All hot activities loaded so far across pages; row clicks index into it and footer refresh
     * uses its size to decide whether more pages exist.
     */
    List<HotActionDao> hotList = new ArrayList<HotActionDao>();
    /**
     * The most recent page from the server, replaced by the worker thread and appended to
     * `hotList` in case 2.
     */
    List<HotActionDao> tempList = new ArrayList<HotActionDao>();
    /**
     * Backing list of `hotAdapter`; the adapter keeps this exact instance, so it is cleared and
     * refilled from `hotList` rather than reassigned.
     */
    List<HotActionDao> actionList = new ArrayList<HotActionDao>();
    Dialog dialog;
    /**
     * Next page number to request; starts at 0 and is incremented only when a non-empty page
     * arrives in case 2.
     */
    int page = 0;
    HotActionAdapter hotAdapter;
    int current_circle = 0;
    Handler handler1 = new Handler();
    ImageView nodata_banaImg;
    Context context = null;
    SoundPool pool;
    Runnable timeadv;
    HttpHandler<File> httpHandler;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main, null);
        // The activity is cached once and reused by worker threads, dialogs and adapters after
        // creation.
        if(context == null){
            context = (MainFragmentActivity) getActivity();
        }
        // A new controller is built each time the view is created; `onStop` stops its scan.
        deviceController = new DeviceController(context);
        initView();
        return view;
    }

    /**
     * Wires the title bar, refresh view and feature tiles to `this`, builds the Volley queue and
     * image loader used for banners, sets up the hot-activity list click and loads the two unlock
     * sounds.
     */
    private void initView() {
        Log.e("", "onCreate");
        TextView titleTv = (TextView) view.findViewById(R.id.title_titleTv);
        titleTv.setText("898创新空间");
        rightTv = (TextView) view.findViewById(R.id.title_rightTv);
        rightTv.setBackgroundResource(R.drawable.scan);
        rightTv.setOnClickListener(this);
        pullToRefreshView = (PullToRefreshView) view
                .findViewById(R.id.main_refresh_view);
        pullToRefreshView.setOnHeaderRefreshListener(this);
        pullToRefreshView.setOnFooterRefreshListener(this);
        // Seeds the refresh header with the current local time before any refresh has finished.
        pullToRefreshView.setLastUpdated(new Date().toLocaleString());
        scrollView = (ScrollView)view.findViewById(R.id.main_scrollView);
        LinearLayout meetingLayout = (LinearLayout) view
                .findViewById(R.id.main_meetingLayout);
        meetingLayout.setOnClickListener(this);
        LinearLayout main_park = (LinearLayout) view.findViewById(R.id.main_park);
        main_park.setOnClickListener(this);
        LinearLayout inviteLayout = (LinearLayout) view
                .findViewById(R.id.main_inviteLayout);
        inviteLayout.setOnClickListener(this);
        LinearLayout rentCarLayout = (LinearLayout) view
                .findViewById(R.id.main_rentCarLayout);
        rentCarLayout.setOnClickListener(this);

        LinearLayout main_repair = (LinearLayout) view.findViewById(R.id.main_repair);
        main_repair.setOnClickListener(this);

        doorLayout = (LinearLayout) view.findViewById(R.id.main_doorLayout);//点击打开门
        doorLayout.setOnClickListener(this);
        // This queue and loader serve only banner images; HotActionAdapter creates its own pair
        // for list covers.
        mQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
        cycleView = (ImageCycleView) view.findViewById(R.id.main_cycleView);
        main_linearLayout = (LinearLayout) view.findViewById(R.id.main_lin);
        nodata_banaImg = (ImageView) view.findViewById(R.id.main_cycleView_Img);
        listviewLayout = (LinearLayout) view.findViewById(R.id.main_hotHasDataLayout);
        nodataLayout = (LinearLayout) view.findViewById(R.id.main_hotNoDataLayout);
        listview = (MyListView) view.findViewById(R.id.main_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position indexes `hotList`, which matches the adapter rows because case
                // 2 refills `actionList` from `hotList` in the same order; `jumpType` 1 and index
                // "2" tell the detail screen the entry came from this list, while banners send 0
                // and "1".
                Intent intent = new Intent(context, ActionDetailActivity.class);
                int jumpType = 1;//热门活动传值为1
                intent.putExtra("id", hotList.get(position).getId()+"");
                System.out.println("点击的活动列表的Id是::"+hotList.get(position).getId());
                intent.putExtra("action", hotList.get(position));
                intent.putExtra("jumpType",jumpType);
                intent.putExtra("index","2");
                startActivity(intent);
            }
        });
        listview.setFocusable(false);
        // Up to two sounds can play at once on the music stream.
        pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // SoundPool.load returns a sound id at once and decodes in the background, so a tap right
        // after creation may find the sound not ready yet.
        musicId.put(1, pool.load(context,R.raw.open_success,1));
        musicId.put(2, pool.load(context,R.raw.open_fail,1));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * Runs on every start, so returning from any other screen clears the list back to page 0 and
     * reloads banners, activities and keys.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("", "onStart");
        resetData();
        getBannerList();// 获取banner数据
        getHotActionList();
        getkeyt();
        // The update check is skipped once case 13 has set `isUpdateDialogShow`, so the update
        // screen is not launched again on later starts.
        if (!isUpdateDialogShow) {// 更新对话框不显示
                getVersionFromServer();// 获取版本更新
            }
    }

    //清空数据
    public void resetData() {
        // Called before reloading in `onStart`; resets paging so the next fetch starts from page
        // 0.
        page = 0;
        if (hotList.size() > 0) {
            hotList.clear();
        }

        if (tempList != null && tempList.size() > 0) {
            tempList.clear();
        }

        // `actionList` is only filled in case 2 right next to creating or using `hotAdapter`, so
        // when it is non-empty the adapter already exists and can be notified.
        if (actionList.size() > 0) {
            actionList.clear();
            hotAdapter.notifyDataSetChanged();
        }

        if (list.size() > 0) {
            list.clear();
        }
    }

    /**
     * Sends the current `page` with size 10 on a worker thread; on success the parsed page goes to
     * `tempList` and code 2 appends it, a server code other than "0001" or "0003" sends 4 to show
     * the empty view, and a network error only toasts. Does nothing while offline.
     */
    public void getHotActionList() {
        boolean isNet = Util.isNetworkConnected(context);
        if (isNet) {
            new Thread() {
                @Override
                public void run() {
                    String param, result, url;
                    Map<String, String> map = new HashMap<>();
                    map.put("page", page + "");
                    map.put("size", "10");
                    param = new Gson().toJson(map);
                    // The query token is the MD5 of the JSON body followed by "android", so the
                    // body must be sent exactly as hashed; for a body of {"page":"0","size":"10"}
                    // the hash is taken over that text plus "android".
                    url = Constant.hotActivityUrl + "?token=" + MD5Utils.MD5Encode(param + "android", "UTF-8");
                    result = HttpRequestUtil.sendPost(url, param, context);
                    System.out.println("热门活动列表数据是:===" + result);
                    // `sendPost` reports a failed request with the literal string "error" instead
                    // of a response body.
                    if (result.equals("error")) {
                        Util.MyToast(context, "您的网络异常，请检查您的网络！");
                        handler.sendEmptyMessage(0);
                    } else {
                        ServerResultDao dao = JsonUtil.getServerResult(result);
                        // Code "0003" means the account signed in elsewhere; the user is sent to
                        // the login screen.
                        if (dao.getNotifyCode().equals("0003")) { // 在其他设备重上登录
                            Util.MyToast(context, "您的账号已在其他设备上登录");
                            startActivity(new Intent(context, LoginActivity.class));
                        } else if(dao.getNotifyCode().equals("0001")){
                            if (TextUtils.isEmpty(dao.getResponseData())) {
                                Util.MyToast(context, "热门活动无数据");
                            } else {
                                String listStr = JsonUtil.getStringValue(dao.getResponseData(), "list");
                                Gson gson = new Gson();

                                // Assigns a new list rather than adding, so `tempList` holds only
                                // this page when case 2 reads it.
                                tempList = gson.fromJson(listStr, new TypeToken<List<HotActionDao>>() {
                                }.getType());
                                handler.sendEmptyMessage(2);
                            }
                        }else {
                            handler.sendEmptyMessage(4);
                        }
                        // Code 0 has no case of its own; it is sent so the handler's shared
                        // delayed step ends the refresh animation.
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
    }


    public void getUserData() {
        boolean isNetworkConnected = Util
                .isNetworkConnected(context);
        if (isNetworkConnected) {
            new Thread() {
                @Override
                public void run() {
                    String result, url;
                    url = Constant.userInfoUrl + "?token="+MD5Utils.MD5Encode("android", "UTF-8");
                    // The body is null, so the token covers only "android".
                    result = HttpRequestUtil.sendPost(url, null, context);
                    MyLog.e(context, "用户result::" + result);

                        if (!result.equals("error")) {
                        // Only code "0001" with a non-empty response updates `user`; any other
                        // code or a network error is ignored without a message.
                        ServerResultDao dao = JsonUtil.getServerResult(result);
                        // 在其他设备重上登录时不处理
                        if (!dao.getNotifyCode().equals("0003") && dao.getNotifyCode().equals("0001")) {
                            if (TextUtils.isEmpty(dao.getResponseData())) {
                                Util.MyToast(context, "用户数据为空");
                            } else {
                                Gson gson = new Gson();
                                user = gson.fromJson(JsonUtil.getStringValue(dao.getResponseData(), "user"), UserDao.class);

                                // The user is also stored in the cache as JSON under "user".
                                Util.setParamToCache(context, "user", new Gson().toJson(user));
                            }
                        }
                    }
                }
            }.start();

        }
    }

    // 获取banner数据
    public void getBannerList() {
        // Clears the old banners first so a failed request leaves nothing stale for case 1 to
        // show.
        if (list != null && list.size() > 0)
            list.clear();
        boolean isNetWork = Util.isNetworkConnected(context);
        if (isNetWork) {
            new Thread() {
                @Override
                public void run() {
                    String result, url;
                    // Sends no body, so the token is the MD5 of "android" alone.
                    url = Constant.bannerImgUrl+ "?token="+MD5Utils.MD5Encode("android", "UTF-8");
                    result = HttpRequestUtil.sendPost(url, null, context);
                    MyLog.e(context, "banner result:" + result);
                    System.out.println("首页banner的最新数据是:===" + result);
                    if (result.equals("error")) {
                        Util.MyToast(context, "您的网络异常，请检查您的网络！");
                    } else {
                        ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
                        if (serverResultDao.getNotifyCode().equals("0003")) { // 在其他设备重上登录
                            Util.MyToast(context, "您的账号已在其他设备上登录");
                            startActivity(new Intent(context, LoginActivity.class));
                        } else if(serverResultDao.getNotifyCode().equals("0001")){
                            if (TextUtils.isEmpty(serverResultDao
                                    .getResponseData())) {
                                Util.MyToast(context, "banner无数据");
                            } else {
                                String listStr = JsonUtil.getStringValue(
                                        serverResultDao.getResponseData(),
                                        "list");
                                Gson gson = new Gson();
                                // Replaced on the worker thread and copied into `bannerList` only
                                // when case 1 runs on the handler.
                                list = gson.fromJson(listStr,
                                        new TypeToken<List<BannerDao>>() {
                                        }.getType());
                                handler.sendEmptyMessage(1);
                            }
                        } else {
                            // Any other server code hides the banner carousel through case 3.
                            handler.sendEmptyMessage(3);
                        }
                    }
                }
            }.start();

        }
    }

    /**
     * Asks for the room names of every lock in `lockIdList`; runs without a network check and is
     * started from the background step of handler case 7 once the lock ids are collected.
     */
    public void getLockIdDaoList() {
        new Thread() {
            @Override
            public void run() {
                String param, result, url;
                // The body is built by hand around the Gson array, e.g. lock ids A1 and B2 give
                // {"idList":["A1","B2"]}.
                param = "{\"idList\":" + new Gson().toJson(lockIdList)
                        + "}";
                Log.e("TAG", "获取会议室名称param"
                        + param);
                url = Constant.getMeetingRoomNameUrl + "?token="
                        + MD5Utils.MD5Encode(param + "android", "UTF-8");
                result = HttpRequestUtil.sendPost(url, param, context);
                Log.e("TAG", "获取会议室名称result"
                        + result);
                // Network errors are dropped silently; a server code other than "0001" shows the
                // server's own notify text.
                if (!result.equals("error")) {
                    ServerResultDao dao = JsonUtil.getServerResult(result);
                    if (dao.getNotifyCode().equals("0001")) {
                        // Replaces the whole list, so rows drawn afterwards use the new room names
                        // while rows already drawn keep the old ones until redrawn.
                        lockIdDaoList = new Gson().fromJson(JsonUtil
                                        .getStringValue(dao.getResponseData(),
                                                "meetRoomlist"),
                                new TypeToken<List<LockIdDao>>() {
                                }.getType());
                        Log.e("TAG", "lockIdDaoList::" + lockIdDaoList);
                    } else {
                        Util.MyToast(context, dao.getNotifyInfo());
                    }
                }
            }
        }.start();
    }

    /**
     * Requests the key configuration for the signed-in account; on "0001" the "config" string
     * travels in message 7, where the token and key list are derived from it.
     */
    public void getkeyt() {
        boolean isNet = Util.isNetworkConnected(context);
        if (isNet) {
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("keytype", "token");
                    // The account id is sent empty, so the server picks the account from the
                    // session rather than from the body.
                    map.put("accountId", "");
                    // 将map转为JSON
                    String param = new Gson().toJson(map);
                    String url = Constant.getkeytUrl + "?token=" + MD5Utils.MD5Encode(param + "android", "UTF-8");
                    String result = HttpRequestUtil.sendPost(url, param, context);
                    if (!result.equals("error")) {
                        ServerResultDao dao = JsonUtil.getServerResult(result);
                        if (dao.getNotifyCode().equals("0001")) {
                            String config = JsonUtil.getStringValue(dao.getResponseData(), "config");
                            Message msg = new Message();
                            msg.what = 7;
                            msg.obj = config;
                            handler.sendMessage(msg);
                        } else {
                            Util.MyToast(context, dao.getNotifyInfo());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * every case here runs there while worker threads only send codes and objects.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
                // Runs for every message, whatever its code: one second later both header and
                // footer refresh are marked complete, which is how codes 0 and 14 end the spinner.
                pullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 刷新列表
                        pullToRefreshView.onHeaderRefreshComplete("更新于:"
                                + Calendar.getInstance().getTime()
                                .toLocaleString());
                        pullToRefreshView.onHeaderRefreshComplete();
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                }, 1000);
            switch (msg.what) {
                case 1:
                    bannerList.clear();
                    if (list != null) {
                        bannerList.addAll(list);
                    }
                    // The carousel gets the copied list first, then visibility is chosen: with no
                    // banners the fallback image shows and the carousel hides.
                    cycleView.setImageResources(bannerList, mAdCycleViewListener);
                    if (list == null || list.size() == 0) {
                        nodata_banaImg.setVisibility(View.VISIBLE);
                        cycleView.setVisibility(View.GONE);
                    } else {
                        nodata_banaImg.setVisibility(View.GONE);
                        cycleView.setVisibility(View.VISIBLE);
                    }
                    break;
                // A non-empty page is appended and advances `page`; an empty page on page 0 shows
                // the no-data view, while an empty later page leaves the list as it is.
                case 2:
                    if (tempList != null && tempList.size() > 0) {
                        listviewLayout.setVisibility(View.VISIBLE);
                        nodataLayout.setVisibility(View.GONE);
                        // Example: the first load returns 10 items, so `page` becomes 1 and
                        // `hotList` holds 10; the next footer refresh asks for page 1.
                        page++;
                        hotList.addAll(tempList);

                        // The first page creates the adapter bound to `actionList`; later pages
                        // refill that same instance and notify it.
                        if (hotAdapter == null) {
                            actionList.clear();
                            actionList.addAll(hotList);
                            hotAdapter = new HotActionAdapter(actionList, context);
                            listview.setAdapter(hotAdapter);
                        } else {
                            actionList.clear();
                            actionList.addAll(hotList);
                            hotAdapter.notifyDataSetChanged();
                        }
                    } else if (page == 0) {
                        listviewLayout.setVisibility(View.GONE);
                        nodataLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    cycleView.setVisibility(View.GONE);
                    break;
                // Sent for any hot-list server code other than "0001" and "0003", replacing the
                // list with the no-data layout.
                case 4:
                    listviewLayout.setVisibility(View.GONE);
                    nodataLayout.setVisibility(View.VISIBLE);
                    break;
                // Saves the static `user` through Util; a null user is skipped.
                case 5:
                    if (user != null) {
                        Util.setUserInfo(context, user);
                    }
                    break;
                case 7:
                    String config = msg.obj + "";
                    Log.e("TAG", "返回的验证字符串是:config::" + config);
                    // The raw config is cached under "tokenConfig" before deriving anything from
                    // it.
                    Util.setParamToCache(context, "tokenConfig", config);
                    // makeToken and listKeys run in an AsyncTask so they stay off the handler's
                    // thread; the task uses the effectively final `config` from this case.
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            // makeToken returns a pair whose second element is JSON with "result"
                            // and "token"; only a result of 1200 replaces `token` and its cached
                            // copy, otherwise the previous token stays.
                            String tempToken = GCKJExtrasFor898
                                    .makeToken(config).second;
                            int resultCode1 = JsonUtil.getIntValue(tempToken,
                                    "result");
                            String token1 = JsonUtil.getStringValue(tempToken,
                                    "token");
                            if (resultCode1 == 1200) {
                                token = token1;
                                Util.setParamToCache(context, "token", token);
                            }

                            // 获取钥匙列表
                            String tempListStr = GCKJExtrasFor898
                                    .listKeys(config).second;
                            Log.e("TAG", "tempListStr::" + tempListStr);
                            // listKeys gives JSON holding "result" and a "keys" array, handled the
                            // same way with 1200 meaning success.
                            int resultCode = JsonUtil.getIntValue(tempListStr,
                                    "result");
                            // `keyList` is emptied before the result is checked, so if listKeys
                            // does not return 1200 `keyList` ends empty while `allKeyList` and
                            // `lockIdList` keep their previous contents.
                            if (keyList.size() > 0) {
                                keyList.clear();
                            }
                            if (resultCode == 1200) {
                                Util.setParamToCache(context, "keys",
                                        JsonUtil.getStringValue(tempListStr, "keys"));
                                Gson gson = new Gson();
                                // Replaced even when the array is empty, so keys the server has
                                // withdrawn stop matching on the next scan.
                                keyList = gson.fromJson(JsonUtil
                                                .getStringValue(tempListStr, "keys"),
                                        new TypeToken<List<DoorKey>>() {
                                        }.getType());
                                Log.e("TAG", "keyList.size()::" + (keyList == null ? 0 : keyList.size()));
                                // 钥匙为空时也替换，收回的钥匙不再能开门
                                if (keyList != null) {

                                    System.out
                                            .println("请求下来的钥匙集合的长度是:===" + keyList.size());
                                    if (allKeyList != null && allKeyList.size() > 0) {

                                        System.out
                                                .println("所有钥匙集合的长度是:===" + allKeyList.size());
                                    }
                                    // 先装进新集合再替换，正在扫描的门仍用旧的完整集合比对
                                    List<Keys> keys = new ArrayList<Keys>();
                                    // Flattening example: two DoorKeys holding 3 keys and 1 key
                                    // give an `allKeyList` of 4.
                                    for (int i = 0; i < keyList.size(); i++) {
                                        for (Keys key : keyList.get(i).getKeyList()) {
                                            keys.add(key);
                                        }
                                    }
                                    allKeyList = keys;
                                    // Rebuilt from scratch on each key load so it matches
                                    // `allKeyList` exactly.
                                    if (lockIdList != null && lockIdList.size() > 0) {
                                        lockIdList.clear();
                                    }
                                    // Duplicates are dropped with a linear contains check, e.g.
                                    // keys on locks A, A and B give [A, B].
                                    for (Keys key : allKeyList) {
                                        if (!lockIdList.contains(key.getLockId())) {
                                            lockIdList.add(key.getLockId());
                                        }
                                    }
                                    // Starts the room-name request on its own thread from inside
                                    // this background step; the names arrive independently of the
                                    // keys.
                                    getLockIdDaoList();
                                }
                            }
                            return null;
                        }

                    }.execute();
                    break;
                // Starts one worker per key in `allKeyList`, each asking the server for a "delKey"
                // config using that key's id as account id; every "0001" reply sends message 9
                // with its config.
                case 8:
                    for (final Keys key : allKeyList) {
                        new Thread() {
                            public void run() {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("keytype", "delKey");
                                map.put("accountId", key.getId() + "");
                                // 将map转为JSON
                                String param = new Gson().toJson(map);
                                // As in the other requests, the token is the MD5 of the exact JSON
                                // body plus "android"; the body is serialized again from the same
                                // map for sending.
                                String url = Constant.getkeytUrl
                                        + "?token="
                                        + MD5Utils.MD5Encode(param
                                        + "android", "UTF-8");
                                String result = HttpRequestUtil
                                        .sendPost(url,
                                                new Gson().toJson(map),
                                                context);
                                ServerResultDao dao = JsonUtil
                                        .getServerResult(result);
                                if (dao.getNotifyCode().equals("0001")) {
                                    String config = JsonUtil.getStringValue(
                                            dao.getResponseData(), "config");
                                    Message msg = new Message();
                                    msg.what = 9;
                                    msg.obj = config;
                                    handler.sendMessage(msg);
                                }
                            }
                        }.start();
                    }
                    break;
                // Passes each config from case 8 to dropKey in the background and only logs the
                // result.
                case 9:
                    final String config1 = "" + msg.obj;
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            String s = GCKJExtrasFor898.dropKey(config1).second;
                            MyLog.e(context, "dropKey s:" + s);
                            return null;
                        }

                    }.execute();
                    break;
                // Code 10 is sent by `handleUnlockingResult` when the result code is 0.
                case 10:
                    Toast.makeText(context, "开门成功", Toast.LENGTH_SHORT).show();
                    // Plays the success sound at full volume on both channels, priority 0, no
                    // loop, normal rate; the log shows the delay since the result arrived.
                    pool.play(musicId.get(1), 1.0f, 1.0f, 0, 0, 1.0f);
                    long time4 = System.currentTimeMillis();
                    MyLog.e(context, "获取开门成功结果到播放时间:"+(time4-time2));
                    break;
                // Sent for any non-zero unlock result code; plays the failure sound.
                case 11:
                    Toast.makeText(context, "开门失败,请核对时间或联系管理员开门!",
                            Toast.LENGTH_SHORT).show();
                    pool.play(musicId.get(2), 1.0f, 1.0f, 0, 0, 1.0f);
                    long time5 = System.currentTimeMillis();
                    MyLog.e(context, "获取开门失败结果到播放时间:"+(time5-time2));
                    break;
                // Cancels the previous toast before showing the new one so repeated failures do
                // not queue up, and makes the door tile clickable again.
                case 12:
                    if (toast == null) {
                        toast = Toast.makeText(context, "开门失败,请核对时间或联系管理员开门!",
                                Toast.LENGTH_SHORT);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(context, "开门失败,请核对时间或联系管理员开门!",
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    pool.play(musicId.get(2), 1.0f, 1.0f, 0, 0, 1.0f);
                    doorLayout.setClickable(true);
                    break;
                case 13:
                    final String queryStr1 = "" + msg.obj;
                    // Set before launching the update screen so `onStart` stops asking for
                    // versions; the query JSON goes along as "queryStr".
                    isUpdateDialogShow = true;
                    Intent intent = new Intent(context, UpDateActivity.class);
                    intent.putExtra("queryStr", queryStr1);
                    context.startActivity(intent);
                    break;

            }
        }
    };

    /**
     * Carousel callbacks: a click opens the detail screen for the banner's related id, and image
     * loading goes through the shared banner ImageLoader.
     */
    ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
        @Override
        public void onImageClick(BannerDao info, int position, View imageView) {
            Intent intent = new Intent(context, ActionDetailActivity.class);
            MyLog.e(context, "BannarDao:" + info.toString());
            MyLog.e(context, "id:" + info.getRelatedId());
            id = info.getRelatedId();
            // `jumpType` 0 and index "1" mark a banner click, unlike 1 and "2" for the hot list.
            int jumpType = 0;
            intent.putExtra("id", info.getRelatedId() + "");
            intent.putExtra("index","1");//首页banner   传值为1
            intent.putExtra("type",info.getType());
            intent.putExtra("title",info.getTitle());
            intent.putExtra("picPath",info.getPicPath());
            System.out.println("要传递的banner类型是::"+info.getType());
            intent.putExtra("jumpType",jumpType);
            // A link is passed only when the banner has a non-empty url, so the detail screen can
            // tell link banners from others.
            if (info.getUrl() != null && !info.getUrl().equals("")) {
                intent.putExtra("url", info.getUrl());
            }
            startActivity(intent);
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // The same default picture is used while loading and on error.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    imageView, R.drawable.defalt_pictrue,
                    R.drawable.defalt_pictrue);
            mImageLoader.get(imageURL, listener);
        }
    };


    @Override
    protected void getData(String result, int dataId) {

    }

    /**
     * Shows a full-screen popup listing `canOpenKeyList` through `doorAdapter` so the user can
     * pick which nearby door to open.
     */
    public void showPopWindow(View parent) {
        // Set before the popup exists so the delayed scan runnable cannot open a second one.
        ispopupWindowShow = true;
        View view = LayoutInflater.from(context).inflate(
                R.layout.main_door_list, null, false);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        ImageView closeImg = (ImageView) view
                .findViewById(R.id.main_door_closeImg);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Closing the list without choosing re-enables the door tile.
                doorLayout.setClickable(true);
                popupWindow.dismiss();// 关闭钥匙列表
            }
        });
        ListView doorListView = (ListView) view.findViewById(R.id.main_door_lists);
        doorListView.setAdapter(doorAdapter);
        doorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                popupWindow.dismiss();// 关闭钥匙列表
                // The same position picks the address from `deviceAddresses` and the key from
                // `canOpenKeyList`, which holds because `handleScanResult` appends to both
                // together.
                address = deviceAddresses.get(position);
                hexKey = canOpenKeyList.get(position).getHexKey();
                Log.e("TAG", "蓝牙地址是:address==" + address);
                // Uses the `token` from case 7 with the chosen key; the result comes back through
                // `handleUnlockingResult`.
                deviceController.unlockDevice(address, token, hexKey, FirstHomeFragment.this);
            }
        });
        // 添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new poponDismissListener());
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so outside touches and the back key can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Centered over the door tile's window with no offset.
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    // pop窗口关闭事件
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Runs on every dismissal, whether by the close button, an item choice or an outside
            // touch, so the flags reset in each case.
            isFirstScan = true;
            ispopupWindowShow = false;
        }
    }

    /**
     * Pulling down restarts paging at 0, clears loaded activities and reloads both activities and
     * banners; without a network it only ends the header animation after one second.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        boolean isNet = Util.isNetworkConnected(context);
        if (isNet) {
            page = 0;
            if (tempList != null) {
                tempList.clear();
            }
            if (hotList != null) {
                hotList.clear();
            }
            Map<String, String> map = new HashMap<>();
            map.put("page", page + "");
            map.put("size", "10");
            String param = new Gson().toJson(map);
            String url = Constant.hotActivityUrl + "?token=" + MD5Utils.MD5Encode(param + "android", "utf-8");
            // Also hands page 0 to the base class's `sendDataToServer` with data id 2, in addition
            // to the fetch on the next line.
            sendDataToServer(map, url, 2);
            getHotActionList();
            // `list` is cleared before `getBannerList`, which clears it again before fetching.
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

    /**
     * Loads the next page only while the last page looked full; without a network it only ends the
     * footer animation after one second.
     */
    @Override
    public void onFooterRefresh(final PullToRefreshView view) {
        boolean isNet = Util.isNetworkConnected(context);
        if (isNet) {
            int length = hotList.size();
            // Pages hold 10 items, so a count that is not a multiple of 10 means the last page was
            // short: 23 loaded shows "no more data", while 20 loaded fetches page 2. An empty list
            // counts as full and requests the current page again.
            if (length % 10 != 0) {
                Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_leftTv:
                Intent intent = new Intent(context, MeActivity.class);
                startActivity(intent);
                break;
            case R.id.title_rightTv:
                Intent intent1 = new Intent(context, ScanActivity.class);
                startActivity(intent1);
                break;
            // Opening a door needs a network connection, Bluetooth hardware and Bluetooth switched
            // on; each missing condition ends with its own message.
            case R.id.main_doorLayout:// 点击打开门的图标
                //判断网络连接
                if (!isNetworkConnected()) {
                    // Reuses a single toast field, cancelling the previous one so rapid taps do
                    // not stack messages.
                    if (toast == null) {
                        toast = Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT);
                    }
                    toast.show();
                } else {
                    // 判读蓝牙是否打开
                    BluetoothAdapter blueadapter = BluetoothAdapter
                            .getDefaultAdapter();
                    // `getDefaultAdapter` returns null on devices without Bluetooth.
                    if (blueadapter == null) {
                        Toast.makeText(context, "您的手机不支持蓝牙", Toast.LENGTH_SHORT)
                                .show();
                    } else if (blueadapter.isEnabled()) {
                        time1 = System.currentTimeMillis();
                        // Clears the choice and the matches from the previous scan so only locks
                        // found in this scan can be opened.
                        address = null;//设备物理地址
                        hexKey = null;//钥匙的密钥
                        if (canOpenKeyList.size() > 0) {
                            canOpenKeyList.clear();
                        }
                        if (deviceAddresses.size() > 0) {
                            deviceAddresses.clear();
                        }
                        // From API 23 a Bluetooth scan needs location permission to report
                        // devices; the request is fired and the scan starts right away without
                        // waiting for the answer handled in `onRequestPermissionsResult`.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat
                                    .requestPermissions(
                                            (MainFragmentActivity) context,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            1);
                            MyLog.e(context, "当前版本大于等于23");
                        }
                        // 弹出的门钥匙列表中有钥匙的个数为0时：
                        System.out.println("钥匙集合的长度是====:" + keyList.size());

                        // `&&` binds tighter than `||`, so the "no keys" toast shows when
                        // `keyList` is null, or when it is empty and `canOpenKeyList` is empty,
                        // which it always is here after the clear above; the scan still starts
                        // afterwards.
                        if (keyList == null || keyList.size() == 0 && canOpenKeyList.size() == 0) {
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(context, "开门失败,您当前无钥匙", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        if (hasScanResult) {
                            hasScanResult = false;
                        }
                        // A fresh map per tap, so locks seen in earlier scans are listed again.
                        knownDevices = new HashMap<String, Integer>();
                        // Gives the scan one second to collect matches, then acts on the count:
                        // none while keys exist shows "no door nearby", exactly one unlocks at
                        // once, and two or more open the popup unless it is already showing. With
                        // no keys and no matches no branch runs, since the toast above already
                        // covered it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("可以打开的钥匙的数目是:===" + canOpenKeyList.size());
                                if (canOpenKeyList.size() == 0&&keyList.size()!=0) {
                                    if(toast==null){
                                        toast = Toast.makeText(context, "开门失败，附近无可开房门", Toast.LENGTH_SHORT);
                                    }else{
                                        toast.cancel();
                                        toast = Toast.makeText(context, "开门失败，附近无可开房门", Toast.LENGTH_SHORT);
                                    }

                                    toast.show();
                                    doorLayout.setClickable(true);
                                } else if (canOpenKeyList.size() == 1) {
                                    //当弹出的钥匙列表中只有一个门时
                                    address = deviceAddresses.get(0);
                                    // With one match, position 0 of both parallel lists gives the
                                    // address and key.
                                    hexKey = canOpenKeyList.get(0).getHexKey();
                                    if (deviceController == null) {
                                        Log.e("TAG", "deviceController is null");
                                    } else {
                                        Log.e("TAG", "deviceController is not null");
                                    }
                                    // Logs the time from tap to sending the unlock.
                                    time3 = System.currentTimeMillis();
                                    MyLog.e(context, "发送开门数据的时间间隔："+(time3-time1));
                                    deviceController.unlockDevice(address, token, hexKey, FirstHomeFragment.this);
                                } else if (canOpenKeyList.size() != 1 && canOpenKeyList.size()!=0&&!ispopupWindowShow) {
                                    showPopWindow(doorLayout);
                                }
                            }
                        }, 1000);
                        // The scan starts after the timer is scheduled; results arrive in
                        // `handleScanResult`, and `onStop` stops the scan.
                        deviceController.scanDevices(this);
                    } else {
                        // 蓝牙未开启时提示用户去设置中打开
                        UnifyDialog.Builder builder = new UnifyDialog.Builder(
                                context);
                        // Offers a shortcut to the system Bluetooth settings screen or a plain
                        // dismiss.
                        builder.setMessage("蓝牙未开启");
                        builder.setPositiveButton("设置",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        startActivity(new Intent(
                                                "android.settings.BLUETOOTH_SETTINGS"));
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton("好",
                                new android.content.DialogInterface.OnClickListener() {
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
            case R.id.main_meetingLayout:
                Intent meetingIntent = new Intent(context, MeetingActivity.class);
                startActivity(meetingIntent);

                break;
            case R.id.main_inviteLayout:
                Intent inviteIntent = new Intent(context, InviteActivity.class);
                // Index "0" is passed to the invite screen when it opens from the home tile.
                inviteIntent.putExtra("index","0");
                startActivity(inviteIntent);
                break;
            case R.id.main_park:
                Intent intent2 = new Intent(context, ParkListActivity.class);
                startActivity(intent2);
                break;
            case R.id.main_repair:
                Intent repair = new Intent(context, RepairActivity.class);
                startActivity(repair);
                break;
            case R.id.main_rentCarLayout:
                Intent rentIntent = new Intent(context, RentCarActivity.class);
                startActivity(rentIntent);
                break;
            default:
                break;
        }
    }


    /**
     * Receives the lock's answer to `unlockDevice`; result code 0 means opened and any other value
     * failed.
     */
    @Override
    public void handleUnlockingResult(int resultCode, String keyData,
            List<String> extraList) {
        Log.e("TAG", "handleUnlockingResult resultCode:" + resultCode
                + ",keyData:" + keyData);
        // Stamped here so cases 10 and 11 can log the delay between the result and the sound.
        time2 = System.currentTimeMillis();
        if (resultCode == 0) {
            handler.sendEmptyMessage(10);
        } else {
            handler.sendEmptyMessage(11);
        }
        // Re-enables the door tile once a result arrives, whether it succeeded or not.
        doorLayout.setClickable(true);
        for (int i = 0; i < extraList.size(); i++) {
            Log.e("TAG", "extraList[" + i + "]::" + extraList.get(i));
        }
    }

    /**
     * Called for each device the scan reports; a device is listed only if its serial has the
     * expected form and some key in `allKeyList` is valid now and names that lock.
     */
    @Override
    public void handleScanResult(String deviceAddress, String deviceSn, int rssi) {
        // The serial must be "GCKJSN" followed by exactly ten digits, e.g. GCKJSN0123456789;
        // anything else is ignored.
        if (!deviceSn.matches("^GCKJSN[0-9]{10}$")) {
            return;
        }

        // Records that at least one device with a well-formed serial was seen.
        hasScanResult = true;
        System.out.println("所有钥匙集合的长度是::"+allKeyList.size());
        for (Keys key : allKeyList) {
            key.getLockId();
            String effectiveTime = key.getEffectiveTime();
            String expireTime = key.getExpireTime();
            // The current time is formatted as yyyy-MM-dd HH:mm:ss, the same zero-padded,
            // fixed-width form as the key times, so plain string comparison gives time order.
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String nowTime = dateFormat.format(date);
            System.out.println("钥匙生效的时间是::"+effectiveTime+",,,"+"钥匙失效的时间是::"+expireTime+",,,现在的时间是::"+nowTime);
            // A key is valid from its effective time inclusive up to its expire time exclusive.
            if (nowTime.compareTo(expireTime) < 0&&nowTime.compareTo(effectiveTime)>=0) {// 判断钥匙是否过期
                // Matching adds "GCKJ" in front of the lock id, so a key opens this device only
                // when its lock id is "SN" plus the same ten digits.
                if (("GCKJ" + key.getLockId()).equals(deviceSn)) {// 设备的SN与钥匙的SN相等
                    // Only the first valid key for a serial is listed per scan; later
                    // advertisements from that lock and other keys for it are skipped, and the
                    // signal strength is stored only as the map value.
                    if (!knownDevices.containsKey(deviceSn)) {
                        deviceAddresses.add(deviceAddress); // 将搜索到的设备地址存入集合
                        canOpenKeyList.add(key);
                        doorAdapter.notifyDataSetChanged();
                        knownDevices.put(deviceSn, rssi);
                    }
                }
            }
        }

    }

    /**
     * Rows of the door popup, one per entry of `canOpenKeyList`, showing the key name's first
     * character on a colored badge, the room name and the key's time window.
     */
    class DoorAdapter extends BaseAdapter {

        /**
         * Nine badge backgrounds; `getView` picks one at random.
         */
        int[] bgs = new int[] { R.drawable.key0, R.drawable.key1,
                R.drawable.key2, R.drawable.key3, R.drawable.key4,
                R.drawable.key5, R.drawable.key6, R.drawable.key7,
                R.drawable.key8 };

        @Override
        public int getCount() {
            System.out.println("具有权限的钥匙的个数为:00000" + canOpenKeyList.size());
            return canOpenKeyList.size();
        }

        /**
         * Returns the position itself rather than a key; callers read `canOpenKeyList` directly.
         */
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
            // Inflates and caches row views once per recycled row; later calls reuse the holder
            // stored in the tag.
            if (convertView == null) {
                holder = new DoorViewHolder();
                convertView = LayoutInflater.from(context).inflate(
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
            Keys key = canOpenKeyList.get(position);
            // nextInt(9) yields 0 to 8, matching the nine entries of `bgs`; a new color is drawn
            // on every redraw, so a row's badge can change while scrolling.
            int bgIndex = new Random().nextInt(9);
            holder.tv.setBackgroundResource(bgs[bgIndex]);
            // Takes the first character of the key name, so the name must not be empty.
            holder.tv.setText(key.getName().substring(0, 1));
            String lockId = key.getLockId();
            String roomName = "";
            // Finds the room whose key equals the lock id; with no match the name stays empty.
            for (LockIdDao lockIdDao : lockIdDaoList) {
                if (lockIdDao.getKey().equals(lockId)) {
                    roomName = lockIdDao.getValue();
                    break;
                }
            }
            holder.nameTv.setText(roomName);
            // 时间格式为 yyyy-MM-dd HH:mm:ss
            String date = key.getEffectiveTime().substring(5, 10);
            String startTime = key.getEffectiveTime().substring(11, 16);
            String endTime = key.getExpireTime().substring(11, 16);
            // Expects times as yyyy-MM-dd HH:mm:ss: characters 5 to 10 give MM-dd and 11 to 16
            // give HH:mm, so the row reads MM/dd HH:mm-HH:mm with the end taken from the expire
            // time; the expire date itself is not shown.
            holder.timeTv.setText(date.replace("-", "/") + " " + startTime + "-"
                    + endTime);
            return convertView;
        }
    }

    static class DoorViewHolder {
        TextView tv;
        TextView nameTv;
        TextView timeTv;
    }

    /**
     * Adapter over `actionList` for the hot-activity list, loading cover images with its own
     * Volley queue.
     */
    class HotActionAdapter extends BaseAdapter {
        List<HotActionDao> list;
        RequestQueue mQueue;
        ImageLoader mImageLoader;

        /**
         * Keeps the caller's list instance, so changes made by the handler's case 2 show after
         * `notifyDataSetChanged`.
         */
        public HotActionAdapter(List<HotActionDao> actionList, Context context) {
            super();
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
            ViewHolder holder;
            boolean isInHolder = false;
            // `isInHolder` is always false, so a new holder is built and views are looked up on
            // every call, while `convertView` itself is still reused when supplied.
            if (!isInHolder) {
                holder = new ViewHolder();
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.main_lisititem, null, false);
                }
                holder.img = (ImageView) convertView.findViewById(R.id.main_li_img);
                holder.titleTv = (TextView) convertView
                        .findViewById(R.id.main_li_titleTv);
                holder.positionTv = (TextView) convertView
                        .findViewById(R.id.main_li_positionTv);
                holder.timeTv = (TextView) convertView
                        .findViewById(R.id.main_li_timeTv);
                holder.action_status = (Button) convertView.findViewById(R.id.action_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HotActionDao hotDao = list.get(position);
            System.out.println("hotDao:" + hotDao);

            // Offline, a message with code 14 is sent, which no case handles, so only the shared
            // delayed refresh-complete runs; the cover falls back to the default picture.
            if (!isNetworkConnected()) {
                Message msg = Message.obtain();
                msg.obj = hotDao;
                msg.what = 14;
                handler.sendMessage(msg);
                holder.img.setImageResource(R.drawable.defalt_pictrue);
            } else {
                // The url is stored as the image view's tag and the image is requested with the
                // default picture for loading and error.
                if (holder.img != null) {
                    holder.img.setTag(hotDao.getCoverImgUrl());
                    ImageLoader.ImageListener listener = ImageLoader
                            .getImageListener(holder.img,
                                    R.drawable.defalt_pictrue,
                                    R.drawable.defalt_pictrue);
                    mImageLoader.get(hotDao.getCoverImgUrl(), listener);
                }
            }

            holder.titleTv.setText(hotDao.getTitle());

            // Keeps the date before the first space, e.g. yyyy-MM-dd HH:mm:ss gives yyyy-MM-dd;
            // the time strings must contain a space.
            String startTime = hotDao.getStartTime().substring(0,
                    hotDao.getStartTime().indexOf(" "));

            String endTime = hotDao.getEndTime().substring(0,
                    hotDao.getEndTime().indexOf(" "));
            String time;
            // A one-day activity shows a single yyyy/MM/dd date, otherwise start and end are
            // joined with "-".
            if (startTime.equals(endTime)) {
                time = startTime.replace("-", "/");
            } else {
                time = startTime.replace("-", "/") + "-"
                        + endTime.replace("-", "/");
            }
            holder.timeTv.setText(time);

            holder.positionTv.setText(hotDao.getProvince() + " "
                    + hotDao.getCity());

            // Status 0 or 1 shows "in progress" and 2 shows "ended"; any other value leaves
            // whatever a recycled row displayed before.
            if(hotDao.getStatus()==1||hotDao.getStatus()==0){
                holder.action_status.setText("进行中");
                holder.action_status.setBackgroundResource(R.drawable.actioning);
            }else if(hotDao.getStatus()==2){
                holder.action_status.setText("已结束");
                holder.action_status.setBackgroundResource(R.drawable.actioned);
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        ImageView img;
        TextView titleTv;
        TextView timeTv;

        TextView positionTv;
        Button action_status;
    }

    /**
     * Restarts the banner carousel when the fragment becomes visible; `onPause` pauses it.
     */
    @Override
    public void onResume() {
        super.onResume();
        cycleView.startImageCycle();
    }

    @Override
    public void onPause() {
        super.onPause();
        cycleView.pushImageCycle();
    }

    // 获取版本更新
    public void getVersionFromServer() {
        // Reads the installed version name and asks the server whether an update exists; only a
        // reply whose "query" holds "isupdate" equal to "yes" sends message 13.
        int versionCode;
        String versionName;
        // Any exception, including a missing package, is swallowed and skips the check.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;
            versionName = info.versionName;
            Log.e("TAG", "versionCode::" + versionCode + ",versionName::"
                    + versionName);

            boolean isNet = Util.isNetworkConnected(context);
            if (isNet) {
                new Thread() {
                    @Override
                    public void run() {
                        String versionResult, versionUrl;

                        Map<String, String> map = new HashMap<String, String>();
                        // The body carries the version name and a fixed store type "2", hashed
                        // with "android" for the token.
                        map.put("version", versionName + "");
                        map.put("appStoreType", "2");
                        String versionParam = new Gson().toJson(map);
                        Log.e("TAG", "versionParam::" + versionParam);
                        versionUrl = Constant.edittionUpdateUrl + "?token="
                                + MD5Utils.MD5Encode(versionParam + "android", "UTF-8");
                        versionResult = HttpRequestUtil.sendPost(versionUrl,
                                versionParam, context);
                        Log.e("TAG", "versionResult::" + versionResult);
                        // TextUtils.equals compares without failing on a null response.
                        if (TextUtils.equals(versionResult, "error")) {
                            Log.e("TAG", "net error");
                        } else {
                            ServerResultDao dao = JsonUtil
                                    .getServerResult(versionResult);
                            System.out.println("=====:"+dao.toString());
                            if (dao.getNotifyCode().equals("0001")) {
                                if (TextUtils.isEmpty(dao.getResponseData())) {
                                    Log.e("TAG", "server back null");
                                } else {
                                    String queryStr1 = JsonUtil.getStringValue(
                                            dao.getResponseData(), "query");
                                    String isUpdateStr = JsonUtil
                                            .getStringValue(queryStr1, "isupdate");
                                    String apkUrl1 = JsonUtil.getStringValue(
                                            queryStr1, "apkUrl");
                                    Log.e("TAG", "是否更新的消息是:===" + isUpdateStr);
                                    Log.e("TAG", "返回来的下载地址是:===" + apkUrl1);
                                    // The whole query JSON, not only the apk url, goes to case 13
                                    // so the update screen can read every field.
                                    if (TextUtils.equals(isUpdateStr, "yes")) {
                                        Message msg = new Message();
                                        msg.what = 13;
                                        msg.obj = queryStr1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                Log.e("TAG", "server back error");
                            }
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request code 1 is the location request from the door tap; the grant result is read but
     * scanning is not restarted here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                return;
            }
        }
    }

    /**
     * Stops any running Bluetooth scan when the fragment leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        deviceController.stopScan();
        cycleView.setFocusable(false);
    }

    /**
     * Frees the sound pool and stops the banner request queue; both are rebuilt by `initView` when
     * the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pool.release();
        mQueue.stop();
    }
}

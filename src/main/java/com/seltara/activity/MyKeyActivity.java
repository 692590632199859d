/*
 * Lists the user's door keys whose expiry has not passed, with room name, time slot and the lock
 * id's last four characters on each row. onStart uses the JSON cached under "keys" when present;
 * otherwise getKeyList sends a request tagged dataId 1, and getData posts the returned config as
 * message 1, whose background task passes it to GCKJExtrasFor898.listKeys and hands the parsed
 * keys to getTempList on the main thread. getTempList filters them into tempList, posts message 2
 * to show them and requests room names (dataId 2), whose reply posts message 2 again. Message 3
 * shows the empty layout.
 */
package com.seltara.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.edoor.extras.GCKJExtrasFor898;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltara.R;
import com.seltara.dao.DoorKey;
import com.seltara.dao.Keys;
import com.seltara.dao.LockIdDao;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MyKeyActivity extends BaseActivity implements View.OnClickListener{
	TextView leftTv,rightTv;
	ListView keyListView;
	LinearLayout noresultLayout;
	/**
	 * Raw key groups from listKeys or the cache; each DoorKey holds its own list of Keys.
	 */
	List<DoorKey> keyList = new ArrayList<DoorKey>();
	/**
	 * list backs the adapter and is changed only in handler message 2, tempList is the filtered
	 * result built by getTempList, and lockIdList holds the distinct lock ids sent in the
	 * room-name request.
	 */
	List<Keys> list = new ArrayList<Keys>();
	List<Keys> tempList = new ArrayList<Keys>();
	List<String> lockIdList = new ArrayList<String>();
	/**
	 * Pairs of lock id (key) and room name (value) from the dataId 2 reply, searched by the
	 * adapter for each row.
	 */
	List<LockIdDao> lockIdDaoList = new ArrayList<LockIdDao>();
	KeyAdapter adapter;
	String token,address,hexKey;
	long startTime,endTime;
	private Dialog proDia, mCdialog;
	/**
	 * Created as a field on the main thread, so messages sent from the background task are still
	 * handled on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				final String config = msg.obj+"";
				MyLog.e(MyKeyActivity.this, "config:"+config);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// listKeys returns a pair whose first element is a status code and whose
						// second is JSON carrying a "result" type and a "keys" array.
						int code=GCKJExtrasFor898.listKeys(config).first;
						String result =  GCKJExtrasFor898.listKeys(config).second;
						MyLog.e(MyKeyActivity.this, "code:"+code);
						MyLog.e(MyKeyActivity.this, "result:"+result);
						int type = JsonUtil.getIntValue(result, "result");
						String keys = JsonUtil.getStringValue(result, "keys");
						MyLog.e(MyKeyActivity.this, "keys(和1200的result并列):" + keys);
						// Only code 200 together with result 1200 fills the list; any other pair
						// posts message 3, which shows the empty layout and re-enables refresh.
						if (code == 200) {
							if (type == 1200) {
								// 展示在界面
								Gson gson = new Gson();
								final List<DoorKey> newKeys = gson.fromJson(keys,
										new TypeToken<List<DoorKey>>() {
										}.getType());
								// 在主线程整理，不与消息2的复制同时进行
								runOnUiThread(new Runnable() {
									public void run() {
										keyList = newKeys;
										getTempList();
									}
								});
							} else {
								handler.sendEmptyMessage(3);
							}
						} else {
							// 返回code失败
							handler.sendEmptyMessage(3);
						}
						return null;
					}
				}.execute();
				break;
			case 2:
				MyLog.e(MyKeyActivity.this, "keyList.size()::" + keyList.size());
				keyListView.setVisibility(View.VISIBLE);
				noresultLayout.setVisibility(View.GONE);
				// The adapter reads list, so tempList is copied into it here on the main thread;
				// the adapter is created on the first pass and only notified afterwards.
				list.clear();
				list.addAll(tempList);
				if (adapter == null) {
					adapter = new KeyAdapter();
					keyListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				endTime = System.currentTimeMillis();
				MyLog.e(MyKeyActivity.this, "获取到显示数据时间间隔:" + (endTime - startTime));
				// Refresh is disabled when tapped and enabled again only by message 2 or 3.
				rightTv.setClickable(true);
				break;
			case 3:
				keyListView.setVisibility(View.GONE);
				noresultLayout.setVisibility(View.VISIBLE);
				rightTv.setClickable(true);
				break;
			case 4:
				proDia.cancel();
				mCdialog.cancel();
				break;
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mykey);

		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		TextView centerTv = (TextView) findViewById(R.id.title_titleTv);
		centerTv.setText("我的钥匙串");
		rightTv = (TextView) findViewById(R.id.title_rightTv);
		rightTv.setBackgroundResource(R.drawable.refresh);
		rightTv.setOnClickListener(this);
		keyListView = (ListView) findViewById(R.id.mykey_listview);
		noresultLayout = (LinearLayout) findViewById(R.id.mykey_noresultLayout);
		keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A cached key list is shown without a key request; getKeyList runs only when the cache is
		// empty.
		String tempStr = Util.getParamFromCache(this, "keys");
		MyLog.e(this, "tempStr:"+tempStr);
		if(TextUtils.isEmpty(tempStr)){
			getKeyList();
		}else{
			Gson gson = new Gson();
			keyList = gson.fromJson(tempStr,
					new TypeToken<List<DoorKey>>() {
					}.getType());
			getTempList();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			finish();
			break;
		case R.id.title_rightTv:
			// 刷新list，重新请求http
			getKeyList();
			rightTv.setClickable(false);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void getData(String result,int dataId){
		MyLog.e(this, "dataId:"+dataId +",result:"+result);
		switch(dataId){
		case 1:
			ServerResultDao dao = JsonUtil.getServerResult(result);
			// On success the "config" member of responseData becomes message 1's obj; on failure
			// message 3 is sent and the server's notify info is toasted.
			if(dao.getNotifyCode().equals("0001")){
				String config = JsonUtil.getStringValue(dao.getResponseData(), "config");
				Message msg = new Message();
				msg.what = 1;
				msg.obj = config;
				handler.sendMessage(msg);
			}else{
				// 返回码code失败
				handler.sendEmptyMessage(3);
				Util.MyToast(this, dao.getNotifyInfo());
			}

			break;
		case 2:
			ServerResultDao dao2 = JsonUtil.getServerResult(result);
			if(dao2.getNotifyCode().equals("0001")){
				String meetRoomlist = JsonUtil.getStringValue(dao2.getResponseData(), "meetRoomlist");
				Gson gson = new Gson();
				// The reply replaces lockIdDaoList whole, and message 2 redraws the rows, now with
				// room names.
				lockIdDaoList = gson.fromJson(meetRoomlist, new TypeToken<List<LockIdDao>>(){}.getType());
				MyLog.e(this, "lockIdDaoList::" + lockIdDaoList);
				handler.sendEmptyMessage(2);
			}else{
				// 返回码code失败
				handler.sendEmptyMessage(3);
				Util.MyToast(this, dao2.getNotifyInfo());
			}
			break;
		}
	}
	
	class KeyAdapter extends BaseAdapter {

		/**
		 * Nine badge backgrounds; getView picks one at random each time a row is bound, so a row's
		 * color can change when it is redrawn.
		 */
		int[] bgs = new int[]{R.drawable.key0,R.drawable.key1,R.drawable.key2,R.drawable.key3,R.drawable.key4,R.drawable.key5,R.drawable.key6,R.drawable.key7,R.drawable.key8};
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MyKeyActivity.this).inflate(
						R.layout.mykey_list_item, null, false);
				holder.tv = (TextView) convertView
						.findViewById(R.id.mykey_listitem_tv);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.mykey_listitem_nameTv);//房间名称
				holder.addressTv = (TextView) convertView
						.findViewById(R.id.mykey_listitem_addressTv);//门锁地址编号
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.mykey_listitem_timeTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Keys key = list.get(position);
			MyLog.e(MyKeyActivity.this, "key::"+key.toString());
			//找到lockId对应的房间名称
			String lockId = key.getLockId();
			String roomName = "";
			// Linear search for the first mapping whose key equals this row's lock id; with no
			// match the name stays empty and the badge letter is not set.
			for(LockIdDao dao : lockIdDaoList){
				if(dao.getKey().equals(lockId)){
					roomName = dao.getValue();
					break;
				}
			}
			Random random = new Random();
	        int bgIndex = random.nextInt(9);
			holder.tv.setBackgroundResource(bgs[bgIndex]);
			MyLog.e(MyKeyActivity.this, "roomName::"+roomName);
			if(roomName != null && !("".equals(roomName))){
				holder.tv.setText(roomName.substring(0,1));
			}
			holder.nameTv.setText(roomName);
			String effectiveTime = key.getEffectiveTime();
			String expireTime = key.getExpireTime();
			// Times are read by position in the "yyyy-MM-dd HH:mm:ss" layout: characters 5 to 9
			// are month and day, 11 to 15 hour and minute, so a row shows "MM/dd HH:mm-HH:mm" with
			// the date taken from the effective time only. Both strings need at least 16
			// characters.
			String date = effectiveTime.substring(5, 10);
			String start = effectiveTime.substring(11, 16);
			String end = expireTime.substring(11, 16);
			holder.timeTv.setText(date.replace("-", "/") + " " + start + "-"+end);
			// Shows only the last four characters of the lock id, which must therefore be at least
			// four long.
			holder.addressTv.setText(key.getLockId().substring(key.getLockId().length() -4,key.getLockId().length()));

			return convertView;
		}
	}

	static class ViewHolder {
		TextView tv,nameTv,addressTv,timeTv;
	}
	
	/**
	 * The token is the MD5 of the request map's JSON followed by "android", so it is computed over
	 * the same map that is sent.
	 */
	public void getKeyList() {
		startTime = System.currentTimeMillis();
		Map<String, String> keytypeMap = new HashMap<String, String>();
		keytypeMap.put("keytype", "token");// 子类型 只写这个
		keytypeMap.put("accountId", "");// 目前字段是空的
		String keytypeJson = new Gson().toJson(keytypeMap);
		String getkeytUrl = Constant.getkeytUrl + "?token="
				+ com.seltara.util.MD5Utils.MD5Encode((keytypeJson + "android"), "UTF-8");
		sendDataToServer(keytypeMap, getkeytUrl, 1);
	}
	
	/**
	 * Called on the main thread from onStart and from the runOnUiThread block, so it rewrites
	 * tempList and lockIdList on the thread where message 2 and the adapter read them.
	 */
	public void getTempList(){
		MyLog.e(this, "keyList.size::"+(keyList == null ? 0 : keyList.size()));
		if (keyList != null && keyList.size() > 0) {
			if(tempList != null && tempList.size() > 0){
				tempList.clear();
			}
			Date date = new Date();
			// Now is formatted in the same zero-padded pattern as the key times, so plain string
			// comparison orders them by time; a key is kept while its expiry is at or after now,
			// and its effective time is not checked.
			SimpleDateFormat sf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			String nowTime = sf.format(date);
			MyLog.e(this, "nowTime:"+nowTime);
			for(DoorKey door : keyList){
				for(Keys keys : door.getKeyList()){
					String effectiveTime = keys.getEffectiveTime();
					String expireTime = keys.getExpireTime();
					MyLog.e(this, "effectiveTime:"+effectiveTime);
					MyLog.e(this, "expireTime:"+expireTime);
					//keys中的時間比較出接口的鑰匙是否處於可用之下(即可用的顯示，不可用的不顯示)
					//过期时间比现在的时间晚就显示這把鑰匙
					if(nowTime.compareTo(keys.getExpireTime()) <= 0){
						tempList.add(keys);
					}
					
				}
			}
			MyLog.e(this, "tempList::"+tempList);
			//for循环收集lockId
			if(tempList != null && tempList.size() > 0){
				// Lock ids are de-duplicated in first-seen order before being sent as "idList" in
				// the room-name request.
				lockIdList.clear();
				for(Keys keys : tempList){
					if(!(lockIdList.contains(keys.getLockId()))){
						lockIdList.add(keys.getLockId());
					}
				}
				MyLog.e(this, "lockIdList::"+lockIdList);
				// Message 2 is posted before the room-name request so the rows appear at once,
				// with names filled in when the dataId 2 reply posts message 2 again.
				handler.sendEmptyMessage(2);
				Map<String, List> params = new HashMap<String,List>();
				params.put("idList", lockIdList);
				String json = new Gson().toJson(params);
				String getMeetingRoomNameUrl = Constant.getMeetingRoomNameUrl +"?token="+MD5Utils.MD5Encode((json + "android"), "UTF-8");
				sendDataToServer(params, getMeetingRoomNameUrl, 2);
			}else{
				// Every key has expired, so the empty layout is shown.
				handler.sendEmptyMessage(3);
			}
			
		} else {
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Builds a dialog in the custom_dialog style holding one empty TextView that fills it, with
	 * the window sized to the display; it is stored in mCdialog but not shown here.
	 */
	public void mengcengDialog(){
		mCdialog = new Dialog ( this , R.style . custom_dialog); 
        TextView tv = new TextView(this); 
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams. FILL_PARENT ,
                LinearLayout.LayoutParams. FILL_PARENT ); 
        mCdialog.addContentView( tv , params); 

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
    	android.view.WindowManager. LayoutParams p = mCdialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (d.getWidth()); // 宽度设置为屏幕宽度
        p.height = (d.getHeight()) ; // 高度设置为屏幕高度
        mCdialog.getWindow().setAttributes(p); // 设置生效
	}

}

package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.InitiateInvitationDao;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;
import com.seltara.view.ArrayWheelAdapter;
import com.seltara.view.OnItemSelectedListener;
import com.seltara.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class InviteActivity extends BaseActivity implements View.OnClickListener {

	private PopupWindow popWindow;
	EditText nameEt;
	EditText phoneEt;
	TextView timeTv; // 选择时间
	Button startInviteBtn; // 发起邀约
	String index;
	TextView leftTv;
	TextView rightTv;
	String name;
	String phone;
	String time;
	
	WheelView dateView;
	WheelView timeView;
	ArrayWheelAdapter timeAdapter;
	
	ArrayWheelAdapter dataAdapter;
	
	DisplayMetrics dm;
	float density;
	
	ArrayList<String> dataList;
	ArrayList<String> tempDataList;
	/**
	 * Parallel to dataList by index: entry i holds the half-hour slots offered for date i. The
	 * later entries all point to the same full-day list.
	 */
	ArrayList<ArrayList<String>> timeList;
	/**
	 * Holds the slots still left today, each half hour after the current time. It is empty late in
	 * the evening.
	 */
	ArrayList<String> timeList1 ;
	ArrayList<String> timeList2;
	
	InitiateInvitationDao initiateInvitationDao;
	private Toast toast;
	
	/**
	 * Moves results onto the UI thread. Message 1 carries the picked "date time" text into timeTv.
	 * Message 2 is posted by getData after a successful request and opens the result screen.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				MyLog.e(InviteActivity.this, msg.obj + "");
				timeTv.setText(msg.obj +"" );
				break;
			case 2:
				Intent intent = new Intent(InviteActivity.this,InviteResultActivity.class);
				intent.putExtra("index", "1");
				intent.putExtra("name", name);
				intent.putExtra("phone", phone);
				// Sends the visit time the server returned, not the string built locally in
				// onClick.
				intent.putExtra("time", initiateInvitationDao.getVisitTime());
				intent.putExtra("initiateInvitationDao", initiateInvitationDao);
				startActivity(intent);
				break;
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		// A caller must supply this extra, since it is dereferenced just below. "0" starts a new
		// invitation; "1" re-sends an earlier one.
		index = getIntent().getStringExtra("index");
		MyLog.e(InviteActivity.this, "index:" + index);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		rightTv = (TextView) findViewById(R.id.title_rightTv);
		rightTv.setBackgroundResource(R.drawable.invitationrecord);
		rightTv.setOnClickListener(this);
		// 标题栏信息的更改
		if (index.equals("0"))
			((TextView) findViewById(R.id.title_titleTv)).setText("发起邀约");
		else
			((TextView) findViewById(R.id.title_titleTv)).setText("重新邀约");

		nameEt = (EditText) findViewById(R.id.invite_namedEt);
		phoneEt = (EditText) findViewById(R.id.invite_phoneEt);
		timeTv = (TextView) findViewById(R.id.invite_timeTv);
		timeTv.setOnClickListener(this);
		startInviteBtn = (Button) findViewById(R.id.invite_startInviteBtn);
		
		// Re-invite mode fills in the earlier name and phone but clears the time, so the user must
		// pick a fresh slot.
		if (index.equals("1")) {
			startInviteBtn.setText("再次邀约");
			// These locals shadow the name and phone fields. The fields are only filled when the
			// invite button is pressed.
			String name = getIntent().getStringExtra("name");
			String phone = getIntent().getStringExtra("phone");
			MyLog.e(InviteActivity.this, "name:" + name);
			MyLog.e(InviteActivity.this, "phone:" + phone);
			nameEt.setText(name);
			phoneEt.setText(phone);
			timeTv.setText("");
		}
		
		startInviteBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			finish();
			break;
			
		case R.id.title_rightTv:
			Intent recordintent = new Intent(this,InviteRecordActivity.class);
			startActivity(recordintent);
			break;
		
		case R.id.invite_timeTv:
			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(timeTv.getWindowToken(), 0);
			// The picker and its lists are rebuilt on every open, so the slots offered track the
			// current clock.
			showPopupWindow(timeTv);
			break;

		case R.id.invite_startInviteBtn:
			// Checks run in order: name present, phone present, phone format, time present. The
			// first failure shows a toast and returns before any request is sent.
			if(isNetworkConnected()){
				name = nameEt.getText().toString();
				if (Util.isNull(name)) {
					// Cancelling the previous toast before making a new one stops messages from
					// queuing up when the user taps repeatedly.
					if (toast == null) {
						toast = Toast.makeText(InviteActivity.this, "请输入邀请人 姓名",
								Toast.LENGTH_SHORT);
					} else {
						toast.cancel();
						toast = Toast.makeText(InviteActivity.this, "请输入邀请人 姓名",
								Toast.LENGTH_SHORT);
					}
					toast.show();
					return;
				}
	
				phone = phoneEt.getText().toString();
				if (Util.isNull(phone)) {
					if (toast == null) {
						toast = Toast.makeText(InviteActivity.this, "请输入邀请人手机号",
								Toast.LENGTH_SHORT);
					} else {
						toast.cancel();
						toast = Toast.makeText(InviteActivity.this, "请输入邀请人手机号",
								Toast.LENGTH_SHORT);
					}
					toast.show();
					return;
				}
	
				if (!Util.isPhone(phone)) {
					if (toast == null) {
						toast = Toast.makeText(InviteActivity.this, "您的手机号不正确",
								Toast.LENGTH_SHORT);
					} else {
						toast.cancel();
						toast = Toast.makeText(InviteActivity.this, "您的手机号不正确",
								Toast.LENGTH_SHORT);
					}
					toast.show();
					return;
				}
	
				time = timeTv.getText().toString();
				if (Util.isNull(time)) {
					if (toast == null) {
						toast = Toast.makeText(InviteActivity.this, "请选择邀约时间",
								Toast.LENGTH_SHORT);
					} else {
						toast.cancel();
						toast = Toast.makeText(InviteActivity.this, "请选择邀约时间",
								Toast.LENGTH_SHORT);
					}
					toast.show();
					return;
				}
				
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				
				// The picked text looks like "3月15日周五 9:30". Month is the text before 月 ("3"), day
				// is the text between 月 and 日 ("15"), and the hour is everything after the space
				// ("9:30").
				String monthStr = time.substring(0, time.indexOf("月"));
				String dayStr = time.substring(time.indexOf("月") + 1, time.indexOf("日"));
				String hourStr = time.substring(time.indexOf(" ") + 1, time.length());
	
				// 所选日期早于今天(月份早于当前月份,或同月而日子早于今天)时属于下一年
				int month = Integer.parseInt(monthStr);
				// The picker spans one year starting today, so a month/day that falls before today
				// must belong to next year. For example, in month 11, picking month 2 gives year +
				// 1.
				if (month < calendar.get(Calendar.MONTH) + 1 || (month == calendar.get(Calendar.MONTH) + 1
						&& Integer.parseInt(dayStr) < calendar.get(Calendar.DAY_OF_MONTH))) {
					year++;
				}
				
				// Builds, for example, "<year>-3-15 9:30". Month, day and hour are not
				// zero-padded.
				String timeDate = year + "-" + monthStr + "-" + dayStr + " " + hourStr;
	
				Map<String, String> map = new HashMap<String, String>();
				map.put("visitorName", name);
				map.put("visitorMobile", phone);
				map.put("visitTime", timeDate);
	
				Gson gson = new Gson();
				String data = gson.toJson(map);
	
				// The token is the MD5 of the JSON-serialized map plus the suffix "android". The
				// same map is then sent, and dataId 1 routes the reply to case 1 of getData.
				String url = Constant.invitationUrl
						+ "?token="
						+ MD5Utils.MD5Encode(data + "android", "UTF-8");
				sendDataToServer(map, url, 1);
			}
			break;
			
			case R.id.invitetime_cancleTv:
			 popWindow.dismiss();
			break;
			
			case R.id.invitetime_view:
				popWindow.dismiss();
			break;
			
			case R.id.invitetime_sureTv:
				// The date wheel's index also selects the slot list. This still lines up after
				// dataList.remove(0), because every slot list from index 0 on is then the full-day
				// list.
				String date = dataList.get(dateView.getCurrentItem());
				String time = timeList.get(dateView.getCurrentItem()).get(timeView.getCurrentItem());
				Message msg = new Message();
				msg.what =1;
				msg.obj = date + " " + time;
				handler.sendMessage(msg);
				popWindow.dismiss();
			break;
		}
	}

	private void showPopupWindow(View parent) {
		View view = LayoutInflater.from(this).inflate(R.layout.invitetime1,null);
		popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		
		TextView cancleTv = (TextView) view.findViewById(R.id.invitetime_cancleTv);
		TextView sureTv = (TextView) view.findViewById(R.id.invitetime_sureTv);
		dateView = (WheelView) view.findViewById(R.id.invitetime_dateWv);
		timeView = (WheelView) view.findViewById(R.id.invitetime_timeWv);
		View upView = view.findViewById(R.id.invitetime_view);
		
		cancleTv.setOnClickListener(this);
		sureTv.setOnClickListener(this);
		upView.setOnClickListener(this);
		
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		density = dm.density;
		
		Calendar ca = Calendar.getInstance(); 
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minute = ca.get(Calendar.MINUTE);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. For a Sunday, (1 + 0 + 6) % 7 = 0 gives 周日 for
		// today, and each later row advances by one day.
		int week = ca.get(Calendar.DAY_OF_WEEK);
		String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		
		tempDataList = new ArrayList<String>();
		tempDataList = get12MonthData();
		
		dataList = new ArrayList<String>();
		for(int i=0;i<tempDataList.size();i++){
			// substring(5) strips the leading "YYYY年" from each label, which assumes a four-digit
			// year.
			dataList.add(tempDataList.get(i).substring(5, tempDataList.get(i).length()) + weekDays[(week + i + 6) % 7]);
		}
		
		timeList1 = new ArrayList<String>();
		timeList2 = new ArrayList<String>();
		timeList = new ArrayList<ArrayList<String>>();
		
		// At 14:10 today's slots are 14:30, 15:00 … 23:30. At 14:40 they start at 15:00. After
		// 23:30 the list is empty.
		if(minute < 30 )timeList1.add(hour + ":30");
		for(int i = hour + 1;i<24;i++){
			timeList1.add(i + ":00");
			timeList1.add(i + ":30");
		}
			
		for(int i=0;i<24;i++){
			timeList2.add(i + ":00");
			timeList2.add(i + ":30");
		}
		
		// If no slots remain today, row 0 gets the full-day list. That row is then dropped from
		// dataList below, so the wheel starts tomorrow.
		for(int i=0;i<dataList.size();i++){
			if(i==0){
				if(timeList1.size()!=0)
					timeList.add(timeList1);
				else 
					timeList.add(timeList2);
			}else{
				timeList.add(timeList2);
			}
		}
		
		timeAdapter = new ArrayWheelAdapter(timeList.get(0));
		
		if(timeList1.size()==0){
			dataList.remove(0);
			dataAdapter = new ArrayWheelAdapter(dataList);
		}else{
			dataAdapter = new ArrayWheelAdapter(dataList);
		}
		
		dateView.setAdapter(dataAdapter);
		timeView.setAdapter(timeAdapter);
		
		dateView.setCurrentItem(0);
		timeView.setCurrentItem(0);
		
		dateView.setCyclic(false);
		timeView.setCyclic(false);
		
		dateView.setTextSize(16);
		timeView.setTextSize(16);
		
		// Picking a date swaps the time wheel to that date's slot list and resets it to the first
		// slot, because an index from the previous list may not exist in the new one.
		dateView.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			
			@Override
			public void onItemSelected(int index) {
				timeAdapter = new ArrayWheelAdapter(timeList.get(index));
				timeView.setAdapter(timeAdapter);
				timeView.setCurrentItem(0);
			}
		});
		
		// 设置动画效果
		popWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		// A background drawable is set alongside setOutsideTouchable, so taps outside the window
		// can dismiss it.
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * Returns one label per day from today through the day before the same day next year. For
	 * example, from day 15 of month 3, it lists days 15 to the end of month 3, months 4 to 12,
	 * next year's months 1 and 2, and then next year's month 3, days 1 to 14.
	 */
	public static ArrayList<String> get12MonthData(){
		  ArrayList<String> list=new ArrayList<String>();
		  Calendar calendar = Calendar.getInstance();  
	      int year = calendar.get(Calendar.YEAR);
		  int month = calendar.get(Calendar.MONTH)+1;
		  int day = calendar.get(Calendar.DAY_OF_MONTH);
		  
		  // getActualMaximum reads the length of the current month, because the calendar has not
		  // been moved.
		  for(int i=day;i<=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);i++){
			  list.add(year+"年"+month+"月"+i+"日");
		  }
		  for(int j=month+1;j<=12;j++){
			  list.addAll(getOneMonthData(year, j));
		  }
		  for(int k=1;k<month;k++){
			  list.addAll(getOneMonthData(year+1, k));
		  }
		  if(day !=1){
			  for(int i=1;i<=day-1;i++){
		  		list.add(year+1+"年"+month+"月"+i+"日");
			  }
		  }
		  return list;
	}
	
	/**
	 * The day is set to 1 before the year and month. Otherwise, on the 31st, setting a shorter
	 * month would roll over into the following month. For a month between 1 and 12, (month-1)%12
	 * gives the zero-based Calendar month.
	 */
	public static ArrayList<String> getOneMonthData(int year,int month){
		  ArrayList<String> list=new ArrayList<String>();
		  Calendar calendar = Calendar.getInstance();  
		  calendar.set(Calendar.DAY_OF_MONTH, 1);
		  calendar.set(Calendar.YEAR, year);  
		  calendar.set(Calendar.MONTH, (month-1)%12);  
		  int endDay =  calendar.getActualMaximum(Calendar.DAY_OF_MONTH); 
		  for(int i=1;i<=endDay;i++){
			  list.add(year+"年"+month+"月"+i+"日");
		  }
		  return list;
	}
	
	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao dao = JsonUtil.getServerResult(result);
			if (dao.getNotifyCode().equals("0001")) {
				if (!TextUtils.isEmpty(dao.getResponseData())) {
					String invitation = JsonUtil.getStringValue( dao.getResponseData(), "invitation");
					Gson gson = new Gson();
					initiateInvitationDao = gson.fromJson(invitation, InitiateInvitationDao.class);
					if (initiateInvitationDao != null) {
						handler.sendEmptyMessage(2);
					}
				}
			} else {
				Util.MyToast(InviteActivity.this, dao.getNotifyInfo());
			}
			break;
			
			default:
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When online, Back finishes the activity directly. When offline, a toast is shown and the
		// key still falls through to the default handling below.
		if(isNetworkConnected()){
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		}else{
			if(toast==null){
            	toast = Toast.makeText(InviteActivity.this, "网络不可用", Toast.LENGTH_SHORT);
            }else{
            	toast.cancel();
            	toast = Toast.makeText(InviteActivity.this, "网络不可用", Toast.LENGTH_SHORT);
            }
            toast.show();
		}
		return super.onKeyDown(keyCode, event);
	}
}

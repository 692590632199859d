/*
 * Shows the outcome of a meeting room booking passed in through intent extras. onCreate reads the
 * flag, start, end, room and open-door times and wires the back button. init then binds the result
 * views, restores the cached user with Gson and calls setShow. setShow picks the success or
 * failure layout from the boolean in the "succeed" extra; its success branch builds a coloured
 * greeting and a time range, then refreshes the cached "keys" entry in a background task.
 */
package com.seltara.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerix.edoor.extras.GCKJExtrasFor898;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.FreeMeeting;
import com.seltara.dao.UserDao;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

public class AddMeetingRoomActivity extends BaseActivity {
	private ImageView mettinginvite_result_img;
	private TextView mettinginvite_result_resultTv;
	private TextView mettinginvite_result_nameTv;
	private TextView mettinginvite_result_timeTv;

	private LinearLayout mettinginvite_result_successLayout;
	private LinearLayout mettinginvite_result_failLayout;
	String roomName;
	String endTime;
	String startTime;
	FreeMeeting free;
	UserDao user;
	private TextView leftTv;
	boolean result;
	String results;
	String opendoorTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_meeting_room);
		// Defaults to false when the caller omits the extra, so a missing flag takes the branch
		// guarded by !result in setShow.
		result=getIntent().getBooleanExtra("succeed", false);
		startTime=getIntent().getStringExtra("startTime");
		endTime=getIntent().getStringExtra("endTime");
		roomName=getIntent().getStringExtra("roomName");
		opendoorTime=getIntent().getStringExtra("opendoorTime");
		leftTv=(TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		TextView titleTv=(TextView)findViewById(R.id.title_titleTv);
		titleTv.setText("会议室预定");
		init();
	}
	/**
	 * Must finish before setShow runs, because the success branch reads both the views bound here
	 * and the user restored from the cached "user" JSON.
	 */
	private void init() {
		mettinginvite_result_img=(ImageView) findViewById(R.id.mettinginvite_result_img);
		mettinginvite_result_resultTv=(TextView) findViewById(R.id.mettinginvite_result_resultTv);
		mettinginvite_result_nameTv=(TextView) findViewById(R.id.mettinginvite_result_nameTv);
		mettinginvite_result_timeTv=(TextView) findViewById(R.id.mettinginvite_result_timeTv);
		mettinginvite_result_successLayout=(LinearLayout)findViewById(R.id.mettinginvite_result_successLayout);
		mettinginvite_result_failLayout=(LinearLayout)findViewById(R.id.mettinginvite_result_failLayout);
		String userStr=Util.getParamFromCache(this, "user");
		Gson gson=new Gson();
		user=gson.fromJson(userStr,UserDao.class);
		setShow();
	
	}
	public void setShow(){
		if(!result){
			mettinginvite_result_img.setBackgroundResource(R.drawable.scansuccess);
			mettinginvite_result_resultTv.setText("预订成功");
			mettinginvite_result_successLayout.setVisibility(View.VISIBLE);

			String userName=user.getName();
			String succeedText = userName+"您好，您已成功预订封闭式"+roomName;
			SpannableStringBuilder stylebd = new SpannableStringBuilder(succeedText);
			// The name span is skipped for a null or empty name, since userName.length() would
			// fail on null; a null name still appears as the text "null" in the concatenated
			// greeting.
			if(userName!=null && !userName.equals("")){
				stylebd.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")),0,userName.length()
						,SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);}
			// Colours everything after the four-character phrase 成功预订, that is 封闭式 plus the room
			// name; for "A您好，您已成功预订封闭式R" the phrase starts at index 6, so the span runs from 10 to
			// the end.
			stylebd.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")),succeedText.indexOf("成功预订")+4,stylebd.length()
					,SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
			mettinginvite_result_nameTv.setText(stylebd);
			// Drops the seconds from both times: an opendoorTime of "X 09:00:00" becomes "X
			// 09:00", and an endTime of "X 18:30:00" is cut from its space to its last colon into
			// " 18:30", giving "X 09:00- 18:30".
			mettinginvite_result_timeTv.setText(opendoorTime.substring(0, opendoorTime.lastIndexOf(":"))+"-"+endTime.substring(endTime.indexOf(" "), endTime.lastIndexOf(":")));
			mettinginvite_result_failLayout.setVisibility(View.GONE);
			new AsyncTask(){

				@Override
				protected Object doInBackground(Object... params) {
					String tokenConfig = Util.getParamFromCache(AddMeetingRoomActivity.this, "tokenConfig");
					String tempListStr = GCKJExtrasFor898.listKeys(tokenConfig).second;
					int code = JsonUtil.getIntValue(tempListStr,"result");
					// Only a result of 1200 overwrites the cached "keys" entry; any other code
					// leaves the previous value in place, and no view is updated either way.
					if(code==1200){
						String keys=JsonUtil.getStringValue(tempListStr, "keys");
						Util.setParamToCache(AddMeetingRoomActivity.this, "keys", keys);
					}
					return null;
				}
				
			}.execute();
		}else{
			mettinginvite_result_img.setBackgroundResource(R.drawable.scanfail);
			mettinginvite_result_resultTv.setText("预订失败");
			mettinginvite_result_successLayout.setVisibility(View.GONE);
			mettinginvite_result_failLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Left empty because this screen makes no sendDataToServer call, so no responses arrive.
	 */
	@Override
	protected void getData(String result, int dataId) {
		
	}

}

/*
 * Lets the user cancel the order named by the "id" extra, giving an optional reason. The confirm
 * button posts id and reason on a new thread through sendDataToServer with dataId 1. getData
 * parses the reply and, when the notify code is "0001", hands the succeed flag to the handler. The
 * handler toasts the outcome and, on success, returns isCancled = 1 to the caller in a RESULT_OK
 * intent before finishing.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;

import java.util.HashMap;
import java.util.Map;

public class CancleOrderActivity extends BaseActivity {
	TextView leftTv;
	TextView rightTv;
	private EditText edit_reason;
	TextView reason_page;
	String id;
	private int isCancled;// 订单取消状态，放入Bundle交给OrderAllFragMent
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancle_order);
		id=getIntent().getStringExtra("id");
		leftTv=(TextView)findViewById(R.id.title_leftTv);
		rightTv=(TextView)findViewById(R.id.title_rightTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		TextView titleTv=(TextView)findViewById(R.id.title_titleTv);
		titleTv.setText("取消预订");
		rightTv.setText("确定");
		edit_reason=(EditText)findViewById(R.id.edit_reasons);
		edit_reason.setText(edit_reason.getEditableText());
		reason_page=(TextView)findViewById(R.id.reason_page);
		rightTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Map<String, String> postParamsMap=new HashMap<String, String>();
						postParamsMap.put("id", id);
						// Appending "" turns the Editable into a String for the parameter map.
						postParamsMap.put("reason", edit_reason.getEditableText()+"");
						Gson gson=new Gson();
						String json=gson.toJson(postParamsMap);
						// The token is the MD5, over UTF-8, of the parameter map's Gson JSON with
						// "android" appended, so it is computed from the same id and reason that
						// are posted.
						String url=Constant.cancleOrderUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
						sendDataToServer(postParamsMap, url, 1);
					}
				}).start();
			}
		});
		edit_reason.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Shows a running count such as "15/200" for a 15-character reason; the watcher
				// only displays the count and does not cut longer text.
				int number= s.length();
				reason_page.setText(number+"/200");
			}
		});
	}
	/**
	 * Created with the no-argument constructor while the Activity is built, so handleMessage runs
	 * on the main thread and can show toasts and finish the screen.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				boolean succeed=(Boolean)msg.obj;
				if(succeed){
					Toast.makeText(CancleOrderActivity.this, "订单取消成功", Toast.LENGTH_SHORT).show();
					isCancled=1;
					/**
					 *让订单取消状态传递给界面
					 */
			        Bundle bundle = new Bundle();  
			        bundle.putInt("isCancled", isCancled);
			        System.out.println("放进去的订单取消装态的判断结果是:=="+isCancled);
			        setResult(RESULT_OK, new Intent().putExtras(bundle));//利用Bundle对象将取消状态交回给打开本界面的OrderAllFragMent
					finish();
				}else{
					Toast.makeText(CancleOrderActivity.this, "订单取消失败", Toast.LENGTH_SHORT).show();
				}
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
			ServerResultDao dao=JsonUtil.getServerResult(result);
			// A reply with any other notify code sends no message, so no toast appears and the
			// screen stays open.
			if(dao.getNotifyCode().equals("0001")){
				boolean succeed=JsonUtil.getBooleanValue(dao.getResponseData(), "succeed");
				Message msg=new Message();
				msg.obj=succeed;
				msg.what=1;
				handler.sendMessage(msg);
			}
			break;

		default:
			break;
		}
	}
}

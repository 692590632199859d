/*
 * Splash screen that starts Umeng analytics, shows a screen-sized image and tries an automatic
 * login with cached credentials. If the cached user name, password or session id is missing, it
 * signals the handler at once. Otherwise a background thread posts the login and signals 1 when
 * the notify code is "0001", after caching the new session id, or signals 2 on any failure. The
 * handler holds the splash for at least 3 seconds in total, then opens MainFragmentActivity for 1
 * or LoginActivity for 2.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 类描述： 加载界面，启动界面
 */
public class LoadingActivity extends BaseActivity{
	ImageView img;
	/**
	 * startTime is set in onCreate; endTime is set before every handler signal, on the main or
	 * login thread, and their difference is the elapsed time.
	 */
	long startTime;
	long endTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		MobclickAgent.startWithConfigure(
				  new MobclickAgent.UMAnalyticsConfig(this, Constant.UmengAppID,"" , MobclickAgent.EScenarioType.E_UM_NORMAL,false));
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		img = (ImageView)findViewById(R.id.loading_img);
		startTime = System.currentTimeMillis();
		
		//自动登录
		String userName = Util.getParamFromCache(this, "userName");
		String oldPwd = Util.getParamFromCache(this, "pwd");
		String sessionId = Util.getParamFromCache(this, "sessionId");
		// Auto-login is tried only when all three cached values are non-empty.
		if(userName == null || "".equals(userName) || oldPwd == null || "".equals(oldPwd) || sessionId == null || "".equals(sessionId)){
			endTime = System.currentTimeMillis();
			handler.sendEmptyMessage(2);
		}else{
			final Map<String, String> map = new HashMap<String, String>();
			map.put("username", userName);
			map.put("password", oldPwd);
			map.put("code", "");
			new Thread(){
				public void run() {
					Gson gs = new Gson();
					String json = gs.toJson(map);
					
					//检查网络
					if(!isNetworkConnected()){
						endTime = System.currentTimeMillis();
						handler.sendEmptyMessage(2);
						return;
					}
					// The token is the MD5 of the JSON body followed by "android", sent as a query
					// parameter.
					String url = Constant.loginUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
					String result = HttpRequestUtil.sendPost(url, json,LoadingActivity.this);
					endTime = System.currentTimeMillis();
					// A null result or the literal string "error" from sendPost counts as a failed
					// login.
					if(result == null || "error".equals(result)){
						//登录失败
						handler.sendEmptyMessage(2);
						return;
					}else{
						ServerResultDao resultDao = JsonUtil.getServerResult(result);
						if(resultDao.getNotifyCode().equals("0001")){
							//登录成功，保存新的sessionId
							String sessionId = JsonUtil.getStringValue(resultDao.getResponseData(), "sessionId");
							// Only the session id is refreshed; the cached name and password are
							// kept.
							Util.setParamToCache(LoadingActivity.this, "sessionId", sessionId);
							handler.sendEmptyMessage(1);
						}else{
							//登录失败
							handler.sendEmptyMessage(2);
						}
					}
				};
			}.start();
		}
		
		//显示icon
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.uploading);
		// The splash image is scaled to the screen's width and height before display.
		bmp=FeedbackActivity.zoomImage(bmp,width,height);
		img.setImageBitmap(bmp);
	}
	
	@Override
	protected void getData(String result, int dataId) {
		
	}
	
	/**
	 * Created as a field during construction on the main thread, so messages from the login thread
	 * are handled on the UI thread, where activities can be started.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The elapsed time is capped at 3000 so the delay 3000 - during is never negative; a
			// login taking 1200 ms waits 1800 ms more, and one taking 4500 ms is capped and waits
			// 0 ms.
			long during = endTime - startTime;
			if(during > 3000){
				during = 3000;
			}
			switch(msg.what){
			case 1:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(LoadingActivity.this,MainFragmentActivity.class);
						startActivity(intent);
						finish();
					}
				}, 3000 - during);
				break;
			case 2:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(LoadingActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}, 3000 - during);
				break;
			}
		};
	};
}

/*
 * Sends three account requests, each on its own new background thread: asking for a verification
 * code, registering with that code, and logging in. Each builds a string map and posts it through
 * OkhttpUtils.postStr, which sends the map as JSON via HttpRequestUtil.sendPost. The reply is
 * parsed with JsonUtil.getServerResult, where a notifyCode of "0001" means success. On success,
 * register and login cache the returned sessionId, open MainActivity and finish the calling
 * activity; any other code shows a toast.
 */
package com.seltara.util;

import android.app.Activity;
import android.content.Intent;

import com.seltara.activity.MainActivity;
import com.seltara.dao.ServerResultDao;

import java.util.HashMap;
import java.util.Map;

public class ConnectToServer {

	public static void getAuthCode(final String userName, final Activity context) {

		// The post blocks on network I/O, so it runs off the caller's thread and the method
		// returns before the reply arrives.
		new Thread() {
			public void run() {
				String result = "";
				Map<String, String> map = new HashMap<String, String>();
				map.put("username", userName);

				result = OkhttpUtils.postStr(Constant.registerUrl, map, context);
				System.out.println("result:" + result);
				ServerResultDao dao = JsonUtil.getServerResult(result);
				// Comparing from the literal keeps this null-safe: when sendPost returns "error",
				// the JSON parse throws before setNotifyCode is reached.
				if ("0001".equals(dao.getNotifyCode())) {
					Util.MyToast(context, "发送成功");
				} else {
					Util.MyToast(context, "获取验证码失败");
				}
			};
		}.start();
	}

	public void register(final String userName, final String pwd,
			final String authCode, final Activity context) {

		new Thread() {
			public void run() {
				String result = "";
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", "1");
				map.put("username", userName);
				map.put("name", "");
				map.put("password", pwd);
				map.put("code", authCode);

				result = OkhttpUtils.postStr(Constant.phoneAuthCodeUrl, map,
						context);
				System.out.println("result:" + result);
				ServerResultDao dao = JsonUtil.getServerResult(result);
				if ("0001".equals(dao.getNotifyCode())) {
					// getServerResult only fills responseData for code "0001", so the sessionId
					// lookup depends on being inside this branch.
					String sessionId = JsonUtil.getStringValue(
							dao.getResponseData(), "sessionId");

					Util.setParamToCache(context, "sessionId", sessionId);

					Intent mainIntent = new Intent(context, MainActivity.class);
					context.startActivity(mainIntent);
					context.finish();
				} else {
					Util.MyToast(context, "获取验证码失败");
				}
			};
		}.start();
	}
	
	
	public static void login(final String userName, final String pwd, final Activity context){
		new Thread() {
			public void run() {
				String result = "";
				Map<String, String> map = new HashMap<String, String>();
				// Login posts to the same URL with the same type as register and differs only in
				// sending an empty code.
				map.put("type", "1");
				map.put("username", userName);
				map.put("name", "");
				map.put("password", pwd);
				map.put("code","");

				result = OkhttpUtils.postStr(Constant.phoneAuthCodeUrl, map,
						context);
				System.out.println("result:" + result);
				ServerResultDao dao = JsonUtil.getServerResult(result);
				if ("0001".equals(dao.getNotifyCode())) {
					String sessionId = JsonUtil.getStringValue(
							dao.getResponseData(), "sessionId");

					Util.setParamToCache(context, "sessionId", sessionId);

					Intent mainIntent = new Intent(context, MainActivity.class);
					context.startActivity(mainIntent);
					context.finish();
				} else {
					Util.MyToast(context, "登录失败，"+dao.getNotifyInfo());
				}
			};
		}.start();
	}
}

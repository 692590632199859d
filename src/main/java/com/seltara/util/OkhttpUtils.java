package com.seltara.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Map;

public class OkhttpUtils {
	/**
	 *
	 * @param url 请求地址
	 * @param map 键值对
	 * @param context
	 * @return 服务器返回的数据，出错时为"error"
	 */
	public static String postStr(String url, Map<String, String> map,
                                 Context context) {
		return HttpRequestUtil.sendPost(url, new Gson().toJson(map), context);
	}
}

package com.seltara.util;

import android.content.Context;

import java.util.Map;

public class OkhttpUtils {
	/**
	 *
	 * @param url 请求地址
	 * @param map 键值对
	 * @param context
	 * @return 当前始终为null
	 */
	public static String postStr(String url, Map<String, String> map,
                                 Context context) {
		// Returns null for every input, and JsonUtil then yields a dao with a null notify code.
		return null;
	}
}

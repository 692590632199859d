/*
 * Extracts values from JSON response strings with org.json and Gson, turning each parse failure
 * into a default value instead of an exception.
 */
package com.seltara.util;

import com.google.gson.Gson;
import com.seltara.dao.ServerResultDao;

import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Expects {"notification":{"notifyCode","notifyInfo"},"responseData"}. Parsing stops filling
	 * the dao at the first error, so input such as "error" sets no field.
	 */
	public static ServerResultDao getServerResult(String result){
		ServerResultDao dao = new ServerResultDao();
		try {
			JSONObject json = new JSONObject(result);
			String notifyCode = json.getJSONObject("notification").getString("notifyCode");
			String notifyInfo = json.getJSONObject("notification").getString("notifyInfo");

			dao.setNotifyCode(notifyCode);
			dao.setNotifyInfo(notifyInfo);
			if(notifyCode.equals("0001")){
				dao.setResponseData(json.getString("responseData"));
			}else{
				dao.setResponseData(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dao;
	}
	
	/**
	 * 通过json中的key获得与其对应的value
	 * @param result
	 * @param key
	 * @return
	 */
	public static String getStringValue(String result,String key){
		String value = null;
		try {
			JSONObject json = new JSONObject(result);
			// Yields null when the text is not JSON or the key is absent.
			value = json.getString(key);
		} catch (Exception e) {
		}
		
		return value;
	}
	
	/**
	 * 通过json中的key获得与其对应的value
	 * @param result
	 * @param key
	 * @return
	 */
	public static int getIntValue(String result,String key){
		// A failure also returns -1, so a stored -1 cannot be told apart from an error.
		int value = -1;
		try {
			JSONObject json = new JSONObject(result);
			value = json.getInt(key);
		} catch (Exception e) {
		}
		
		return value;
	}
	
	public static boolean getBooleanValue(String result,String key){
		boolean value = false;
		try {
			JSONObject json = new JSONObject(result);
			value = json.getBoolean(key);
		} catch (Exception e) {
		}
		
		return value;
	}
	
	/**
	 * 通过json字符串得到对象
	 * @param result
	 * @param t 声明的一个对象实例
	 * @return
	 */
	public static <T> T getObject(String result,T t){
		Gson gson = new Gson();
		// Deserializes into the runtime class of t, so t must be a non-null instance of the target
		// type.
		return (T)gson.fromJson(result, t.getClass());
	}
}

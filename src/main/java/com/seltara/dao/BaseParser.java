/*
 * Base for parsers that turn a server's JSON reply into a typed result: subclasses implement
 * parseJSON, and checkResponse extracts the "response" string, giving null for a null reply or an
 * "error" value.
 */
package com.seltara.dao;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser<T>{
	
	/**
	 * 解析具体服务器请求返回JSON数据
	 */
	public abstract T parseJSON(String json) throws JSONException;
	
	/**
	 * 返回 "response" 的数据，为空或为 "error" 时返回 null
	 */
	public String checkResponse(String json) throws JSONException{
		if(json==null){
			return null;
		}
		JSONObject jsonObj=new JSONObject(json);
		//判断response
		String responseStr=jsonObj.getString("response");
		if(responseStr==null || responseStr.equals("error")){
			return null;
		}
		return responseStr;
	}
}

/*
 * Bundles the inputs of one request: a context, a parser for the reply, an int request URL field,
 * and string parameters.
 */
package com.seltara.dao;

import android.content.Context;

import java.util.HashMap;

public class RequestVo {
	/**
	 * 与应用程序运行进度相关的信息和全局环境信息的抽象类
	 */
	public Context context;
	/**
	 * 解析服务器返回JSON数据
	 */
	public BaseParser<?> jsonParser;
	/**
	 * 请求URL
	 */
	public int requestUrl;
	/**
	 * 请求参数
	 */
	public HashMap<String, String> requestDataMap;
}

/*
 * Sends HTTP POST requests with either a string body or a JSONObject body and returns the whole
 * response as one string. Both methods copy a session id from the private "userInfo"
 * SharedPreferences into a "sessionId" header and add source "android". They report failure
 * through sentinel strings rather than exceptions: sendPost returns "error", and sendPostObject
 * returns "-1" on a timeout and "-2" on any other exception.
 */
package com.seltara.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class HttpRequestUtil {
	public final static String TAG = "HttpRequest";
	/**
	 * Reassigned from the passed context on every request and used only to read the session id
	 * header.
	 */
	static SharedPreferences sp;
	private static String FILE = "userInfo";

	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @param param
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return 所代表远程资源的响应结果
	 */
	public static String sendPost(String url, String param, Context context) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		try {
			MyLog.e(context, "sendPost url:" + url);
			MyLog.e(context, "sendPost param:" + param);

			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			// Sends a single space when no "sessionId" is stored.
			conn.setRequestProperty("sessionId", sp.getString("sessionId", " "));
			conn.setRequestProperty("source", "android");
			out = new PrintWriter(conn.getOutputStream());

			// The body is written as given; OkhttpUtils passes a Gson JSON string here, not
			// name=value pairs.
			out.print(param);

			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the response are dropped.
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				Log.e("Exception", "Exception ex:" + ex.getLocalizedMessage());
				// A return inside finally overrides any earlier return, so a failing close turns
				// even a fully read response into "error".
				return "error";
			}
		}
		return result;
	}

	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @param param
	 *            JSON格式的请求参数
	 * @return 所代表远程资源的响应结果，超时返回"-1"，其他异常返回"-2"
	 */
	public static String sendPostObject(String url, JSONObject param,
			Context context) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The read timeout is 1 second, against a 10 second connect timeout; a slow reply ends
			// in SocketTimeoutException and "-1".
			conn.setReadTimeout(1* 1000);
			conn.setConnectTimeout(10 * 1000);
			// Reads the preference key "sid", not the "sessionId" key that sendPost uses.
			conn.setRequestProperty("sessionId", sp.getString("sid", " "));
			conn.setRequestProperty("source", "android");
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());

			out.print(param);

			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (SocketTimeoutException ex) {
			return "-1";
		} catch (Exception e) {
			Log.e(TAG, "异常信息", e);
			return "-2";
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				// Close failures are only printed here, and the text that was read is still
				// returned.
				ex.printStackTrace();
			}
		}
		return result;
	}
}

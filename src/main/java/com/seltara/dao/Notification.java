/*
 * Plain holder for a notification's text and code, accessed through getters and setters, with no
 * logic of its own.
 */
package com.seltara.dao;

public class Notification {
	/**
	 * 消息内容
	 */
	private String notifyInfo;
	/**
	 * 消息代码
	 */
	private String notifyCode;
	
	public String getNotifyInfo() {
		return notifyInfo;
	}
	public void setNotifyInfo(String notifyInfo) {
		this.notifyInfo = notifyInfo;
	}
	public String getNotifyCode() {
		return notifyCode;
	}
	public void setNotifyCode(String notifyCode) {
		this.notifyCode = notifyCode;
	}
}

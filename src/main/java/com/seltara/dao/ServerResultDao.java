/*
 * Envelope for a server reply: the notify code and message, plus the payload as unparsed text. The
 * type of that text is left to the caller.
 */
package com.seltara.dao;

/**
 * 服务器返回结果：notification 中的 notifyCode、notifyInfo，以及 responseData 的 JSON 文本
 */
public class ServerResultDao {

    private String notifyCode;
    private String notifyInfo;
    /**
     * Raw text, not parsed here; its structure depends on which endpoint answered.
     */
    private String responseData;

    public String getNotifyCode() {
        return notifyCode;
    }

    public void setNotifyCode(String notifyCode) {
        this.notifyCode = notifyCode;
    }

    public String getNotifyInfo() {
        return notifyInfo;
    }

    public void setNotifyInfo(String notifyInfo) {
        this.notifyInfo = notifyInfo;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    /**
     * Includes the whole responseData text, so logging this object can produce very long output.
     */
    @Override
    public String toString() {
        return "ServerResultDao [notifyCode=" + notifyCode + ", notifyInfo="
                + notifyInfo + ", responseData=" + responseData + "]";
    }
}

/*
 * Compile-time constants shared by the app. Every API endpoint is the server base plus "/api/"
 * plus a path, web pages hang directly off the base, and it also holds the third-party app ids and
 * a province and city table.
 */
package com.seltara.util;

/**
 * 常量：服务器地址与各接口地址、第三方应用 id、省市列表
 */
public class Constant {

    /** 服务器地址（本机的测试服务器） */
    public static final String BASE = "http://127.0.0.1:18898";
    /**
     * These are constant expressions, so the compiler inlines their values into calling classes,
     * and callers must be recompiled after BASE changes. Each endpoint path repeats its field
     * name, except upLoadUrl, whose path is uploadPicture.
     */
    private static final String API = BASE + "/api/";

    /** 友盟 AppKey */
    public static final String UmengAppID = "000000000000000000000000";
    /** 微信 AppID */
    public static final String wx_APPID = "wx0000000000000000";
    /** 支付宝 app_id */
    public static final String alipay_APPID = "2000000000000000";

    // 账号
    public static final String loginUrl = API + "loginUrl";
    /**
     * Account endpoints cover registration, verification codes, password reset and change, logout,
     * profile, avatar and feedback.
     */
    public static final String registerUrl = API + "registerUrl";
    public static final String phoneAuthCodeUrl = API + "phoneAuthCodeUrl";
    public static final String sendResetPasswordCodeUrl = API + "sendResetPasswordCodeUrl";
    public static final String resetPasswordUrl = API + "resetPasswordUrl";
    public static final String changePasswordUrl = API + "changePasswordUrl";
    public static final String logoutUrl = API + "logoutUrl";
    public static final String userInfoUrl = API + "userInfoUrl";
    public static final String editUserInfoUrl = API + "editUserInfoUrl";
    public static final String setHeadImgUrl = API + "setHeadImgUrl";
    public static final String feedbackUrl = API + "feedbackUrl";
    /** 上传图片（multipart：file、width、height），返回 responseData.id */
    public static final String upLoadUrl = API + "uploadPicture";

    // 首页
    public static final String bannerImgUrl = API + "bannerImgUrl";
    /**
     * Home-page data: hot activities and the app version check, next to the banner list above.
     */
    public static final String hotActivityUrl = API + "hotActivityUrl";
    public static final String edittionUpdateUrl = API + "edittionUpdateUrl";

    // 门禁
    public static final String getkeytUrl = API + "getkeytUrl";
    /**
     * Door access: the key list, and the lock names used by LockIdDao.
     */
    public static final String getMeetingRoomNameUrl = API + "getMeetingRoomNameUrl";

    // 访客邀请
    public static final String invitationUrl = API + "invitationUrl";
    /**
     * Visitor invitations: create, list records, cancel, and check a scanned pass.
     */
    public static final String invitationRecordUrl = API + "invitationRecordUrl";
    public static final String cancelInvitationUrl = API + "cancelInvitationUrl";
    public static final String checkInvitationUrl = API + "checkInvitationUrl";

    // 会议室与订单
    public static final String getMeetingRoomListUrl = API + "getMeetingRoomListUrl";
    /**
     * Meeting rooms and their orders cover listing, park choice, paid and free booking, user
     * orders, detail, payment, delete and cancel.
     */
    public static final String getParkSelectListUrl = API + "getParkSelectListUrl";
    public static final String addMeetingRoomOrderUrl = API + "addMeetingRoomOrderUrl";
    public static final String addFreeMeetingRoomOrderUrl = API + "addFreeMeetingRoomOrderUrl";
    public static final String getUserMeetingRoomOrderUrl = API + "getUserMeetingRoomOrderUrl";
    public static final String orderDetailUrl = API + "orderDetailUrl";
    public static final String payMeetingRoomOrder = API + "payMeetingRoomOrder";
    public static final String deleteOrderUrl = API + "deleteOrderUrl";
    public static final String cancleOrderUrl = API + "cancleOrderUrl";

    // 园区与服务
    public static final String parkListUrl = API + "parkListUrl";
    /**
     * Service list, whose entries match ServerItem.
     */
    public static final String serverListUrl = API + "serverListUrl";

    // 网页
    public static final String clauseUrl = BASE + "/web/clause.html";
    /**
     * Ends with "?", so callers append the query directly, e.g. "a=1&b=2", without adding another
     * "?".
     */
    public static final String repairApplyUrl = BASE + "/web/repair/repair_apply.html?";
    public static final String repairListUrl = BASE + "/web/repair/repair_list.html";
    /**
     * No query part; any parameters must be added with a leading "?".
     */
    public static final String shareAddressUrl = BASE + "/web/visitor/pass.html";
    /**
     * Ends with "id=", so callers append only the id, e.g. 5 gives action.html?id=5; the two lines
     * below work the same way.
     */
    public static final String actionDetailUrl = BASE + "/web/action.html?id=";
    public static final String serverDetailUrl = BASE + "/web/server.html?id=";
    public static final String parkDetailUrl = BASE + "/web/park.html?id=";
    public static final String rentCarUrl = BASE + "/web/rentcar.html";
    public static final String appDownloadUrl = BASE + "/web/download.html";

    /** 省份 */
    public static final String[] provinces = { "北京", "上海", "江苏", "广东", "浙江", "四川" };

    /** 各省份的城市，与 provinces 一一对应 */
    public static final String[][] citys = {
            { "东城区", "西城区", "朝阳区", "海淀区", "丰台区" },
            { "黄浦区", "徐汇区", "静安区", "浦东新区", "闵行区" },
            { "南京", "苏州", "无锡", "常州", "南通" },
            { "广州", "深圳", "珠海", "佛山", "东莞" },
            { "杭州", "宁波", "温州", "绍兴", "嘉兴" },
            { "成都", "绵阳", "德阳", "宜宾", "乐山" } };
}

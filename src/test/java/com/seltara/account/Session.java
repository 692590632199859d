package com.seltara.account;

import android.content.Context;

import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;

/** What the server says of the cached session and of a password, asked the way the app asks. */
final class Session {

    private Session() {
    }

    /** userInfoUrl with the session the cache holds. */
    static ServerResultDao userInfo(Context context) {
        return JsonUtil.getServerResult(HttpRequestUtil.sendPost(Constant.userInfoUrl, null, context));
    }

    /** The notifyCode loginUrl answers to this number and password (nothing is cached). */
    static String login(Context context, String user, String pwd) {
        return JsonUtil.getServerResult(HttpRequestUtil.sendPost(Constant.loginUrl,
                "{\"username\":\"" + user + "\",\"password\":\"" + pwd + "\",\"code\":\"\"}", context))
                .getNotifyCode();
    }
}

/*
 * Robolectric tests of the app's HTTP session handling, run against the test server started before
 * each test. userInfo posts through HttpRequestUtil and parses the reply with JsonUtil, so the
 * sessionId held in the cache decides the answer. A session that a later login replaced is refused
 * with 0003. A wrong password gives 0004, a non-empty message and null responseData.
 */
package com.seltara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.seltara.TestSupport;
import com.seltara.dao.ServerResultDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session the app caches is the one its requests send, and refusals keep the server's words. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        TestSupport.startServer();
    }

    private ServerResultDao userInfo() {
        // The token query parameter is the MD5 of "android", with no request body.
        return JsonUtil.getServerResult(HttpRequestUtil.sendPost(
                Constant.userInfoUrl + "?token=" + MD5Utils.MD5Encode("android", "UTF-8"), null, context));
    }

    @Test
    public void cachedSessionIsSentAndALaterLoginReplacesIt() {
        TestSupport.login();
        ServerResultDao me = userInfo();
        assertEquals("0001", me.getNotifyCode());
        assertTrue(me.getResponseData().contains(TestSupport.USER));

        String first = Util.getParamFromCache(context, "sessionId");
        TestSupport.login();
        // Putting the first session back in the cache makes the next request carry a session that
        // the second login has replaced.
        Util.setParamToCache(context, "sessionId", first);
        assertEquals("0003", userInfo().getNotifyCode());
    }

    @Test
    public void refusedLoginKeepsCodeAndText() {
        ServerResultDao dao = JsonUtil.getServerResult(HttpRequestUtil.sendPost(Constant.loginUrl,
                "{\"username\":\"" + TestSupport.USER + "\",\"password\":\"wrong1\",\"code\":\"\"}", context));
        assertEquals("0004", dao.getNotifyCode());
        assertTrue(dao.getNotifyInfo().length() > 0);
        assertNull(dao.getResponseData());
    }
}

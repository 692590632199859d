/*
 * Robolectric tests of the app's launch path. Before each test the shared test server is started,
 * the splash LoadingActivity is built, and TestSupport.waitForScreen waits for the screen it opens
 * next. With no cached login the splash opens LoginActivity and finishes itself. After
 * TestSupport.login has cached a session, the splash logs in again on its own, caches a different
 * sessionId and opens MainFragmentActivity on the tab tagged "homefirst".
 */
package com.seltara.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltara.TestSupport;
import com.seltara.activity.LoadingActivity;
import com.seltara.activity.LoginActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.fragment.FirstHomeFragment;
import com.seltara.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the splash leads to the login screen, or logs in by itself with a saved login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        TestSupport.startServer();
    }

    @Test
    public void withoutSavedLoginTheSplashOpensTheLoginScreen() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        TestSupport.waitForScreen(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withSavedLoginTheSplashLogsInAndOpensTheFirstTab() {
        TestSupport.login();
        // The session from the explicit login is kept so the later assertNotEquals can show that
        // the splash fetched a new session rather than reusing this one.
        String saved = Util.getParamFromCache(RuntimeEnvironment.getApplication(), "sessionId");
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        MainFragmentActivity home = TestSupport.waitForScreen(splash, MainFragmentActivity.class);
        assertNotEquals(saved, Util.getParamFromCache(RuntimeEnvironment.getApplication(), "sessionId"));
        assertEquals(FirstHomeFragment.class,
                home.getSupportFragmentManager().findFragmentByTag("homefirst").getClass());
    }
}

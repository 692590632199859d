package com.seltara;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltara.stubserver.StubServer;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the job tests: the stub server, waiting on the main looper, the cache, screens. */
public final class TestSupport {

    public static final String USER = "13800000000";
    public static final String PWD = "abc123";

    private TestSupport() {
    }

    /** A fresh stub server on Constant's address. */
    public static void startServer() {
        StubServer.start();
    }

    /** Runs the main looper (and its clock) along with real time until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another screen of the given class and builds it with that intent. */
    public static <T extends Activity> T waitForScreen(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                next[0] = shadowOf(from).getNextStartedActivity();
                return true;
            }
            if (i != null) {
                shadowOf(from).getNextStartedActivity();
            }
            return false;
        });
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** Logs in as the seeded user the way LoginActivity does and caches what the app caches. */
    public static void login() {
        login(USER, PWD);
    }

    public static void login(String user, String pwd) {
        JsonObject body = new JsonObject();
        body.addProperty("username", user);
        body.addProperty("password", pwd);
        body.addProperty("code", "");
        String result = HttpRequestUtil.sendPost(Constant.loginUrl, body.toString(),
                RuntimeEnvironment.getApplication());
        String session = JsonUtil.getStringValue(
                JsonUtil.getServerResult(result).getResponseData(), "sessionId");
        assertNotNull("login failed: " + result, session);
        Util.setParamToCache(RuntimeEnvironment.getApplication(), "sessionId", session);
        Util.setParamToCache(RuntimeEnvironment.getApplication(), "userName", user);
        Util.setParamToCache(RuntimeEnvironment.getApplication(), "pwd", pwd);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger pulling a PullToRefreshView down at the top of its content, or up at the bottom. */
    public static void pull(View refresh, boolean up) {
        waitFor("the last pull to end", () -> !refresh.findViewById(R.id.pull_to_refresh_progress).isShown()
                && !refresh.findViewById(R.id.pull_to_load_progress).isShown());
        View content = ((ViewGroup) refresh).getChildAt(1);
        content.scrollTo(0, up ? 1000000 : 0);
        long t = SystemClock.uptimeMillis();
        float y0 = up ? 600 : 100, y1 = up ? 100 : 600;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 5; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100,
                    y0 + (y1 - y0) * i / 5, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    /** Live Volley network threads; every request queue starts four and stop() ends them. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
    }
}

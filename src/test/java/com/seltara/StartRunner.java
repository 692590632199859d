/*
 * Drives the app under Robolectric from the loading screen to login, types the test account,
 * clicks login and follows on to the home screen. Each screen goes through show, which numbers it,
 * prints its visible texts and renders its window to a file. follow moves from one screen to the
 * next by waiting for the intent the current one started and building that activity itself.
 */
package com.seltara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltara.activity.LoadingActivity;
import com.seltara.activity.LoginActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher against the stub server, prints each screen's texts and
 * writes a PNG of each under target/. A runner, not a test: mvn -B test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /**
     * Screen counter; it numbers both the printed headers and the PNG file names.
     */
    private int shown;

    @Test
    public void start() throws IOException {
        TestSupport.startServer();
        // setup takes the activity through create, start, resume and becoming visible.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        show(loading);
        Activity login = follow(loading);
        show(login);
        // The seeded account, typed into the login screen.
        ((EditText) login.findViewById(R.id.login_phoneEt)).setText(TestSupport.USER);
        ((EditText) login.findViewById(R.id.login_pwdEt)).setText(TestSupport.PWD);
        // The click only requests the next screen; follow waits for it to be started.
        login.findViewById(R.id.login_loginBt).performClick();
        Activity home = follow(login);
        // Lets two seconds of main-looper time pass so delayed posts on the home screen run before
        // it is captured.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        show(home);
    }

    /** Waits until the screen opens the next one and starts it as the system would. */
    private Activity follow(Activity from) {
        // A one-element array lets the lambda store the intent it found.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("the next screen after " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // Robolectric records started activities without launching them, so the target class
            // is looked up from the intent and built with that intent.
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class),
                    next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the run as an assertion.
            throw new AssertionError(e);
        }
    }

    private void show(Activity a) throws IOException {
        View root = a.getWindow().getDecorView();
        System.out.println("== screen " + (++shown) + ": " + a.getClass().getSimpleName());
        texts(root);
        // Falls back to 480×800 when the decor view has not been laid out.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files land under target/ as start-<n>-<ActivityName>.png, relative to the working
        // directory.
        String file = "target/start-" + shown + "-" + a.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private void texts(View v) {
        // An invisible or gone view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty fields print their hint instead, so blank inputs still show what they ask for.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                System.out.println("   " + s);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i));
            }
        }
    }
}

package com.seltara.invite;

import static com.seltara.TestSupport.click;
import static com.seltara.TestSupport.text;
import static com.seltara.TestSupport.waitFor;
import static com.seltara.TestSupport.waitForScreen;
import static com.seltara.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.InviteActivity;
import com.seltara.activity.InviteResultActivity;
import com.seltara.activity.MainFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private MainFragmentActivity home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
        MainFragmentActivity.user = null;
        home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor("the user's profile", () -> MainFragmentActivity.user != null);
    }

    /** Drags a view's content upwards by dy pixels, slowly enough not to fling. */
    static void drag(View v, float y0, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 50, y0 - dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 50, y0 - dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void refused(Activity a, String toast) {
        click(a, R.id.invite_startInviteBtn);
        waitForToast(toast);
    }

    @Test
    public void aVisitorIsInvitedForADayChosenOnTheWheels() {
        click(home, R.id.main_inviteLayout);
        InviteActivity invite = waitForScreen(home, InviteActivity.class);
        refused(invite, "请输入邀请人 姓名");
        ((EditText) invite.findViewById(R.id.invite_namedEt)).setText("赵六");
        ((EditText) invite.findViewById(R.id.invite_phoneEt)).setText("1391111222");
        refused(invite, "您的手机号不正确");
        ((EditText) invite.findViewById(R.id.invite_phoneEt)).setText("13911112222");
        refused(invite, "请选择邀约时间");

        click(invite, R.id.invite_timeTv);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle();
        View dates = picker.findViewById(R.id.invitetime_dateWv);
        drag(dates, dates.getHeight() / 2f, dates.getHeight() / 5f * 1.2f); // the next day, not today
        picker.findViewById(R.id.invitetime_sureTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = text(invite, R.id.invite_timeTv); // e.g. "6月16日周日 0:00"
        int month = Integer.parseInt(chosen.substring(0, chosen.indexOf("月")));
        int day = Integer.parseInt(chosen.substring(chosen.indexOf("月") + 1, chosen.indexOf("日")));

        click(invite, R.id.invite_startInviteBtn);
        InviteResultActivity result = waitForScreen(invite, InviteResultActivity.class);
        assertEquals("赵六", text(result, R.id.invitesucess_nameTv));
        assertEquals("13911112222", text(result, R.id.invitesucess_phoneTv));
        assertTrue(text(result, R.id.invitesucess_dateTv), text(result, R.id.invitesucess_dateTv)
                .endsWith(String.format("-%02d-%02d", month, day)));
    }
}

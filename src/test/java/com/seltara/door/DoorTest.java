package com.seltara.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.dao.LockIdDao;
import com.seltara.stubdevice.DoorLock;
import com.seltara.util.Util;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    private static final String FAIL = "开门失败,请核对时间或联系管理员开门!";

    private DoorLock room301, room302, gate;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login();
        room301 = new DoorLock("SN0000000001", "00:11:22:33:44:01");
        room302 = new DoorLock("SN0000000002", "00:11:22:33:44:02");
        gate = new DoorLock("SN0000000009", "00:11:22:33:44:09");
    }

    /** The home tabs once the first tab has synced the keys and named their rooms. */
    private Fragment homeTabs() {
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Fragment first = home.getSupportFragmentManager().findFragmentByTag("homefirst");
        TestSupport.waitFor("rooms of the keys", () -> !rooms(first).isEmpty());
        return first;
    }

    private static List<LockIdDao> rooms(Object screen) {
        return ReflectionHelpers.getField(screen, "lockIdDaoList");
    }

    private static boolean played(Object screen, int sound) {
        SoundPool pool = ReflectionHelpers.getField(screen, "pool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** Taps the door button while the given locks are in range. */
    private static void openDoor(Activity screen, DoorLock... inRange) {
        TestSupport.click(screen, R.id.main_doorLayout);
        DoorLock.advertise(inRange);
    }

    @Test
    public void keysSyncCachesTokenAndKeysAndNamesTheRooms() {
        Fragment first = homeTabs();
        String token = Util.getParamFromCache(RuntimeEnvironment.getApplication(), "token");
        String keys = Util.getParamFromCache(RuntimeEnvironment.getApplication(), "keys");
        assertTrue(token, token.matches("[0-9a-f]{50}"));
        assertTrue(keys, keys.contains("SN0000000001") && keys.contains("SN0000000009"));
        StringBuilder names = new StringBuilder();
        for (LockIdDao room : rooms(first)) {
            names.append(room.getKey()).append('=').append(room.getValue()).append(' ');
        }
        assertEquals("SN0000000009=园区北门 SN0000000001=A座301会议室 ", names.toString());
    }

    @Test
    public void oneDoorWithAKeyInRangeOpens() {
        Fragment first = homeTabs();
        openDoor(first.getActivity(), room302, room301);
        TestSupport.waitForToast("开门成功");
        assertTrue(played(first, R.raw.open_success));
        assertEquals(1, room301.opened);
    }
}

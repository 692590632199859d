/*
 * Tests door opening from the home screens. The first home tab syncs a token and keys from the
 * server and names each key's room. The door button then opens whichever lock in range one of
 * those keys fits. One fitting lock opens at once and several bring up a chooser popup, while a
 * refusing lock, a lock without a key, or Bluetooth switched off each end with their own toast or
 * dialog. Bookings made through the server add keys, which show up in My keys and at the booked
 * door.
 */
package com.seltara.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.TestSupport;
import com.seltara.activity.MainActivity;
import com.seltara.activity.MainFragmentActivity;
import com.seltara.activity.MyKeyActivity;
import com.seltara.dao.LockIdDao;
import com.seltara.stubdevice.DoorLock;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    /**
     * The toast shown when a lock in range refuses its key.
     */
    private static final String FAIL = "开门失败,请核对时间或联系管理员开门!";

    /**
     * Each lock counts its openings in opened. room302's serial has a key only once a booking adds
     * one.
     */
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
        // The first tab is found by its tag, and its rooms list fills once the keys are synced.
        Fragment first = home.getSupportFragmentManager().findFragmentByTag("homefirst");
        TestSupport.waitFor("rooms of the keys", () -> !rooms(first).isEmpty());
        return first;
    }

    private static List<LockIdDao> rooms(Object screen) {
        // Read by reflection: both the first tab and MainActivity keep their rooms in a field of
        // this name.
        return ReflectionHelpers.getField(screen, "lockIdDaoList");
    }

    private static boolean played(Object screen, int sound) {
        // The screen's own SoundPool, asked through its shadow whether the sound resource was
        // played.
        SoundPool pool = ReflectionHelpers.getField(screen, "pool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** Taps the door button while the given locks are in range. */
    private static void openDoor(Activity screen, DoorLock... inRange) {
        // The tap comes first, and the locks are advertised after it.
        TestSupport.click(screen, R.id.main_doorLayout);
        DoorLock.advertise(inRange);
    }

    @Test
    public void keysSyncCachesTokenAndKeysAndNamesTheRooms() {
        Fragment first = homeTabs();
        String token = Util.getParamFromCache(RuntimeEnvironment.getApplication(), "token");
        String keys = Util.getParamFromCache(RuntimeEnvironment.getApplication(), "keys");
        // The token must be exactly 50 lowercase hex characters.
        assertTrue(token, token.matches("[0-9a-f]{50}"));
        assertTrue(keys, keys.contains("SN0000000001") && keys.contains("SN0000000009"));
        StringBuilder names = new StringBuilder();
        for (LockIdDao room : rooms(first)) {
            names.append(room.getKey()).append('=').append(room.getValue()).append(' ');
        }
        // The gate's key comes before 301's. Each entry pairs a lock serial with its room name,
        // and the loop leaves a trailing space.
        assertEquals("SN0000000009=园区北门 SN0000000001=A座301会议室 ", names.toString());
    }

    @Test
    public void oneDoorWithAKeyInRangeOpens() {
        Fragment first = homeTabs();
        // 302 is in range but has no key, so only 301 fits and it opens without a chooser.
        openDoor(first.getActivity(), room302, room301);
        TestSupport.waitForToast("开门成功");
        assertTrue(played(first, R.raw.open_success));
        assertEquals(1, room301.opened);

        // the older home screen has the same door button
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("rooms of the keys", () -> !rooms(old).isEmpty());
        openDoor(old, room302, room301);
        TestSupport.waitFor("the success sound", () -> played(old, R.raw.open_success));
        // The same lock object counts openings across both screens, hence 2.
        assertEquals(2, room301.opened);
    }

    @Test
    public void severalDoorsOfferTheChooserAndFailuresAreTold() {
        Fragment first = homeTabs();
        Activity home = first.getActivity();
        openDoor(home, room301, gate);
        // Two fitting locks set popupWindow; its rows list 301 first, then the gate.
        TestSupport.waitFor("the chooser", () -> ReflectionHelpers.getField(first, "popupWindow") != null);
        PopupWindow popup = ReflectionHelpers.getField(first, "popupWindow");
        ListView doors = (ListView) popup.getContentView().findViewById(R.id.main_door_lists);
        assertEquals("A座301会议室", rowName(doors, 0));
        assertEquals("园区北门", rowName(doors, 1));
        // Row 1 is the gate, so only the gate opens.
        doors.performItemClick(null, 1, 1);
        TestSupport.waitForToast("开门成功");
        assertEquals(0, room301.opened);
        assertEquals(1, gate.opened);

        // a lock whose clock runs two days behind refuses the key
        gate.skew = -2 * 86400;
        // The skew is in seconds, 2 × 86400 = 172800 behind, and the app answers with the failure
        // toast and the fail sound.
        openDoor(home, gate);
        TestSupport.waitForToast(FAIL);
        assertTrue(played(first, R.raw.open_fail));
        // no door in range that a key opens
        openDoor(home, room302);
        TestSupport.waitForToast("开门失败，附近无可开房门");

        // With Bluetooth off, the tap shows a dialog instead of opening. Confirming it starts the
        // system Bluetooth settings action.
        DoorLock.bluetooth(false);
        TestSupport.click(home, R.id.main_doorLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("蓝牙未开启", ((TextView) dialog.findViewById(R.id.dialog_titleTv)).getText().toString());
        dialog.findViewById(R.id.dialog_confirmTv).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void theOlderHomesDoorButtonWorksAgainHoweverTheChooserCloses() {
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("rooms of the keys", () -> !rooms(old).isEmpty());
        // Kept to check when the screen lets the door button be tapped again.
        View button = old.findViewById(R.id.main_doorLayout);
        openDoor(old, room301, gate);
        TestSupport.waitFor("the chooser", () -> ReflectionHelpers.getField(old, "popupWindow") != null);
        PopupWindow popup = ReflectionHelpers.getField(old, "popupWindow");
        popup.dismiss(); // a touch outside it, or back
        // Dismissing the chooser without a choice still leaves the button clickable.
        assertTrue(button.isClickable());

        openDoor(old, room301, gate);
        // Each tap builds a new popup, so the wait is for a field that differs from the dismissed
        // one.
        TestSupport.waitFor("the chooser again", () -> ReflectionHelpers.getField(old, "popupWindow") != popup);
        PopupWindow again = ReflectionHelpers.getField(old, "popupWindow");
        ((ListView) again.getContentView().findViewById(R.id.main_door_lists)).performItemClick(null, 1, 1);
        assertFalse(button.isClickable()); // until the door answers
        TestSupport.waitFor("the gate opens", () -> gate.opened == 1 && button.isClickable());
    }

    private static String rowName(ListView list, int row) {
        // Builds the row's view from the adapter, as the list would, and reads its name.
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(R.id.main_door_item_nameTv)).getText().toString();
    }

    /** Books the free room A座302洽谈室 (lock SN0000000002) as the app does; times "yyyy-MM-dd HH:mm:ss". */
    private static void bookRoom302(String start, String end) {
        // Room 2 is booked with the logged-in session; on failure, the whole reply becomes the
        // assertion message.
        String reply = HttpRequestUtil.sendPost(Constant.addFreeMeetingRoomOrderUrl,
                "{\"roomId\":\"2\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end + "\"}",
                RuntimeEnvironment.getApplication());
        assertEquals(reply, "0001", JsonUtil.getServerResult(reply).getNotifyCode());
    }

    @Test
    public void myKeysListsTheValidKeysAndRefreshes() {
        MainFragmentActivity home = (MainFragmentActivity) homeTabs().getActivity();
        TestSupport.click(home, R.id.me_radiobutton);
        // Idling lets the Me tab show its views before me_mykeyTv is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.click(home, R.id.me_mykeyTv);
        MyKeyActivity keys = TestSupport.waitForScreen(home, MyKeyActivity.class);
        ListView list = (ListView) keys.findViewById(R.id.mykey_listview);
        // keyRow joins three texts with spaces, so a row whose name is still empty starts with a
        // space. The wait is for a named first row.
        TestSupport.waitFor("named keys", () -> list.getAdapter() != null && !keyRow(list, 0).startsWith(" "));
        // The synced keys run from yesterday, shown as MM/dd with 00:00-23:59.
        String yesterday = new SimpleDateFormat("MM/dd").format(new Date(new Date().getTime() - 86400000L));
        assertEquals("园区北门 0009 " + yesterday + " 00:00-23:59", keyRow(list, 0));
        assertEquals("A座301会议室 0001 " + yesterday + " 00:00-23:59", keyRow(list, 1));

        // a booking of tomorrow 10:00-11:00 brings a key from 09:50
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 86400000L));
        bookRoom302(tomorrow + " 10:00:00", tomorrow + " 11:00:00");
        // The title's right text refreshes the list, which brings in the new key.
        TestSupport.click(keys, R.id.title_rightTv);
        TestSupport.waitFor("the new key", () -> list.getAdapter().getCount() == 3 && !keyRow(list, 2).startsWith(" "));
        // The key starts 10 minutes before the booking. substring(5) of yyyy-MM-dd keeps MM-dd,
        // which then becomes MM/dd.
        assertEquals("A座302洽谈室 0002 " + tomorrow.substring(5).replace("-", "/") + " 09:50-11:00", keyRow(list, 2));
    }

    private static String keyRow(ListView list, int row) {
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(R.id.mykey_listitem_nameTv)).getText() + " "
                + ((TextView) item.findViewById(R.id.mykey_listitem_addressTv)).getText() + " "
                + ((TextView) item.findViewById(R.id.mykey_listitem_timeTv)).getText();
    }

    @Test
    public void aBookedRoomsKeyOpensItsDoor() {
        // The default zone is JVM-wide, so it is saved here and restored in finally for the tests
        // that follow.
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now about noon, so that a slot of now is within the opening hours
            long now = new Date().getTime();
            // now / 3600000 % 24 is the current UTC hour h, and GMT+(12-h) makes the local hour
            // 12. At 03:xx UTC the zone is GMT+9, and at 20:xx it is GMT-8.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - (int) (now / 3600000L % 24))));
            // Rounds now down to the half hour, for example 12:47 to 12:30, so the booked hour
            // 12:30-13:30 contains now.
            long slot = now - now % 1800000L;
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            bookRoom302(time.format(new Date(slot)), time.format(new Date(slot + 3600000L)));
            // The booking is made before the tabs open, so the key sync already includes room 302.
            Fragment first = homeTabs();
            openDoor(first.getActivity(), room302);
            TestSupport.waitForToast("开门成功");
            assertEquals(1, room302.opened);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

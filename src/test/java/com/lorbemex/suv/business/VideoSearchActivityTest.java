/*
 * Drives the record-search screen under Robolectric against a simulated eight-channel recorder,
 * saved in setUp as the only listed device. The tests check three things: that the date field is
 * filled from the device's clock, that a search result for a chosen channel reaches the playback
 * window and time bar, and how the back key behaves while playing. They also check that
 * device-clock queries are released when replaced, abandoned or failed. Each test builds the
 * activity from an intent carrying record_search and an optional channel, then drives the main
 * looper with TestSupport's idle helpers until a condition holds or a timeout passes. tearDown
 * leaves the screen and puts the recorder's clock back to now, so a test that moved the clock does
 * not carry that day into the next one.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.views.TimeBar;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.window.DisplayWindow;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** D2: the older record search, as the live console's tools open it, against the simulated 8-channel NVR. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {
    /**
     * Each test assigns this before tearDown reads it to press the screen's back button.
     */
    private VideoSearchActivity activity;

    /** Sets the simulated NVR's clock, as a time setting on the device does. */
    private static void setDeviceClock(Calendar time) {
        // Opens a session only for this one change and logs out at the end, so the helper leaves
        // no login open on the recorder.
        int session = P2pClient.Network_ClientLogin("HS2000AB", 6001, "Admin", "");
        // Calendar.MONTH is passed unchanged here, so this call gets a zero-based month, unlike
        // the day-record query below, which adds one.
        P2pClient.Network_ClientSetDeviceTimeConfig(session, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND));
        P2pClient.Network_ClientLogout(session);
    }

    @Before
    public void setUp() {
        // Both the saved device files and the in-memory controller list are emptied, so the
        // recorder saved below is the only device the screen can list.
        TestSupport.clearDevices();
        DeviceManager.devices.clear();
        // The serial key is known from an earlier online check, as a listed device's is; without it
        // the check's serial-key query takes over the listener of the screen's device-clock query.
        TestSupport.saveDevice("NVR", "HS2000AB", "Admin", "", 8, "001A2B3C4D02");
    }

    @After
    public void tearDown() {
        // The screen leaves through its own back button before the clock reset, so its exit path
        // runs before the next test's setUp.
        activity.findViewById(R.id.btnRet).performClick();
        setDeviceClock(Calendar.getInstance());
    }

    @Test
    public void searchesTheDeviceDayOfTheChosenChannel() {
        Calendar deviceDay = Calendar.getInstance();
        // Moving the device two days back means a date taken from the phone's clock could not pass
        // the date-field check.
        deviceDay.add(Calendar.DAY_OF_MONTH, -2);
        setDeviceClock(deviceDay);
        Intent intent = new Intent().putExtra("record_search", 0).putExtra("channel", 2);
        activity = Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
        EditText date = activity.findViewById(R.id.edtStartTime);
        // This format must match the text the screen writes into the start-time field, since the
        // wait below compares the two strings exactly.
        String deviceDate = new SimpleDateFormat("yyyy-MM-dd").format(deviceDay.getTime());
        // The device's clock fills the date field; the 1 s window layout change follows.
        assertTrue(TestSupport.idleUntil(() -> deviceDate.equals(date.getText().toString()), 30000));
        // The extra 1.5 s outlasts the 1 s window layout change, so the search click lands after
        // it.
        TestSupport.idleFor(1500);

        activity.findViewById(R.id.btnSearch).performClick();
        // The success toast is the channel label, a space and the number, then the success text;
        // matching it exactly is how the test knows the search finished.
        String found = activity.getString(R.string.channel) + " 2" + activity.getString(R.string.search_success);
        assertTrue(TestSupport.idleUntil(() -> found.equals(ShadowToast.getTextOfLatestToast()), 30000));
        DisplayWindow window = activity.playbackController.getCurrentWindow();
        assertEquals(2, window.channel);
        // Only the day of month is compared, against the shifted device day rather than today.
        assertEquals(deviceDay.get(Calendar.DAY_OF_MONTH), window.playbackCalendar.get(Calendar.DAY_OF_MONTH));
        int session = P2pClient.Network_ClientLogin("HS2000AB", 6001, "Admin", "");
        // A fresh session asks for the same channel and day, with the month made one-based; the
        // window's record map must equal that reply byte for byte.
        assertArrayEquals(P2pClient.Network_ClientGetDayRecTime(session, 2, deviceDay.get(Calendar.YEAR),
                deviceDay.get(Calendar.MONTH) + 1, deviceDay.get(Calendar.DAY_OF_MONTH)), window.recordMap);
        P2pClient.Network_ClientLogout(session);
        TimeBar bar = activity.findViewById(R.id.timebar_control);
        // Both sides come from PlaybackActivityTest's helpers: the minutes derived from the map
        // must match the segments the time bar draws.
        assertEquals(PlaybackActivityTest.recordedMinutes(window.recordMap), PlaybackActivityTest.segments(bar));
    }

    @Test
    public void backWhilePlayingKeepsTheScreenOpenOnce() {
        Intent intent = new Intent().putExtra("record_search", 0).putExtra("channel", 1);
        activity = Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
        // Waits until the private timeRequest field, read by reflection, turns null, which the
        // test treats as the first device-clock query having finished.
        assertTrue(TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "timeRequest") == null, 30000));
        TestSupport.idleFor(1500);
        activity.findViewById(R.id.btnSearch).performClick();
        String found = activity.getString(R.string.channel) + " 1" + activity.getString(R.string.search_success);
        assertTrue(TestSupport.idleUntil(() -> found.equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Passing the time bar's own calendar starts playback the same way a release of the bar on
        // a recorded minute does.
        activity.onCalendarPicked(activity.timeBar.calendar); // the time bar let go on a recorded minute

        // A full down-and-up back press while playing is consumed, so the activity does not
        // finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // The second press is not held back, and the activity starts finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the device drop-down by clicking the device name, reads the popup through reflection
     * and clicks the row at the given position.
     */
    private void pickDevice(int position) {
        activity.findViewById(R.id.tvDevName).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "popupWindow");
        ((ListView) popup.getContentView().findViewById(R.id.listview_group)).performItemClick(null, position, position);
    }

    /** A device-clock query is released when another replaces it; both replies still arrive. */
    @Test
    public void aSecondDevicePickBeforeTheClockReplyReleasesTheFirstQuery() {
        // Saved after setUp's recorder, so this four-channel DVR is the device that pickDevice(1)
        // chooses below.
        TestSupport.saveDevice("DVR", "192.168.1.20", "admin", "admin", 4, "001A2B3C4D01");
        activity = Robolectric.buildActivity(VideoSearchActivity.class, new Intent().putExtra("record_search", 0))
                .setup().get();
        assertTrue(TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "timeRequest") == null, 30000));
        pickDevice(1);
        // The query started by picking the DVR; it is still pending here because no looper time
        // has passed.
        DeviceConnection first = ReflectionHelpers.getField(activity, "timeRequest");
        pickDevice(0); // before the DVR's reply
        // Replacing the query must release the first connection at once, without waiting for its
        // reply.
        assertFalse(first.isReady());
        DeviceConnection second = ReflectionHelpers.getField(activity, "timeRequest");
        // The second query is released once its own reply is handled.
        assertTrue(TestSupport.idleUntil(() -> !second.isReady(), 30000));
        TestSupport.idleFor(1500); // both devices' replies arrive
        // The DVR's late reply must not change the selection: the device picked last stays named
        // on screen.
        assertEquals("NVR", ((TextView) activity.findViewById(R.id.tvDevName)).getText().toString());
    }

    /** A device-clock query is released when the screen goes before its reply, and when the reply fails. */
    @Test
    public void aClockQueryIsReleasedWhenTheScreenGoesOrTheReplyFails() {
        // The wrong password makes this DVR's login fail, giving the failed-reply half of the
        // test.
        TestSupport.saveDevice("DVR", "192.168.1.20", "admin", "wrong", 4, "001A2B3C4D01");
        Intent intent = new Intent().putExtra("record_search", 1);
        ActivityController<VideoSearchActivity> controller =
                Robolectric.buildActivity(VideoSearchActivity.class, intent).setup();
        activity = controller.get();
        // Read straight after setup, before any reply can arrive, so this is the query the closing
        // screen leaves pending.
        DeviceConnection left = ReflectionHelpers.getField(activity, "timeRequest");
        activity.findViewById(R.id.btnRet).performClick();
        // The full pause, stop and destroy sequence must release the pending query even though no
        // reply ever came.
        controller.pause().stop().destroy();
        assertFalse(left.isReady());

        activity = Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
        DeviceConnection query = ReflectionHelpers.getField(activity, "timeRequest");
        ProgressDialog dialog = ReflectionHelpers.getField(activity, "progressDialog");
        // The progress dialog hides when the failing query ends, and that query must then be
        // released as well.
        assertTrue(TestSupport.idleUntil(() -> !dialog.isShowing(), 30000)); // no login within about 11 s
        assertFalse(query.isReady());
    }
}

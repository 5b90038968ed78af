package com.lorbemex.suv.business;

import static com.lorbemex.suv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * The device settings screens (issue 10) against the P2P stand-in's simulated devices: 192.168.1.20
 * (list entry 0) and HS2000AB (entry 1, whose settings the tests change and put back afterwards).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    private DeviceInfo dvr, nvr;
    /**
     * Session from a direct login, used to read and put back the device's settings outside the
     * screens.
     */
    private int session;
    private DeviceExConfig savedSystem;
    private NetworkConfig savedNetwork;
    private ChannelConfig savedChannel;

    @Before
    public void setUp() {
        TestSupport.clearDevices();
        dvr = TestSupport.saveDevice("dvr", "192.168.1.20", "admin", "admin", 4, "001A2B3C4D01");
        dvr.flagF = true;
        nvr = TestSupport.saveDevice("nvr", "HS2000AB", "Admin", "", 8, "001A2B3C4D02");
        // As the main screen does at start: the online check logs each device in and sets its index.
        DeviceManager.addDevices(DeviceCache.getDevices());
        assertTrue(idleUntil(() -> dvr.index >= 0 && nvr.index >= 0, 15000));
        // Logs in with the same port 6001, user and empty password that were saved for nvr.
        session = P2pClient.Network_ClientLogin("HS2000AB", 6001, "Admin", "");
        savedSystem = P2pClient.Network_ClientGetDeviceExConfig(session);
        savedNetwork = P2pClient.Network_ClientGetNetworkConfig(session);
        // Only channel 2 is kept, because it is the only channel of this device the tests change.
        savedChannel = P2pClient.Network_ClientGetChannelConfig(session, 2);
    }

    @After
    public void restoreDevice() {
        P2pClient.Network_ClientSetDeviceStandardConfig(session, savedSystem);
        Calendar now = Calendar.getInstance();
        // The clock is set to the current time rather than to a saved value, because the first
        // test compares the shown time with System.currentTimeMillis. Calendar.MONTH is
        // zero-based, the same convention the tests use with Calendar.MAY.
        P2pClient.Network_ClientSetDeviceTimeConfig(session, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
        P2pClient.Network_ClientSetNetworkConfig(session, savedNetwork);
        P2pClient.Network_ClientSetChannelConfig(session, 2, savedChannel);
        P2pClient.Network_ClientLogout(session);
        DeviceCache.getDevices().clear();
    }

    /**
     * Runs the activity through create, start and resume; anything the screen loads from a device
     * arrives later, so callers wait with idleUntil.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static boolean toastIs(Activity activity, int id) {
        return activity.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the system screen and waits up to fifteen seconds for the load toast, so callers can
     * read fields filled from the device's answer.
     */
    private static SystemConfigActivity loadedSystemScreen(Intent intent) {
        SystemConfigActivity screen = start(SystemConfigActivity.class, intent);
        assertTrue(idleUntil(() -> toastIs(screen, R.string.get_system_config_success), 15000));
        return screen;
    }

    /** Minutes between the shown "yyyy-MM-dd HH:mm:ss" and the given time. */
    private static long minutesFrom(String shown, long time) throws Exception {
        // Parses with the default time zone and truncates to whole minutes: shown 10:00:59 against
        // 10:00:00 gives 0, and shown 10:02:00 gives 2.
        return Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shown).getTime() - time) / 60000;
    }

    @Test
    public void systemScreenShowsAndChangesDeviceNameAndTime() throws Exception {
        // deviceIndex 1 is the second saved device, nvr.
        ParameterConfigurationActivity menu = start(ParameterConfigurationActivity.class,
                new Intent().putExtra("deviceIndex", 1));
        menu.findViewById(R.id.motion_detection_layout).performClick();
        // The motion detection row only shows a fixed toast and starts no screen.
        assertEquals("未实现", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.device_info_layout).performClick();
        // The intent the menu started is kept and reused below to open the same screen again.
        Intent next = shadowOf(menu).getNextStartedActivity();
        SystemConfigActivity screen = loadedSystemScreen(next);
        assertEquals("NVR-08", text(screen, R.id.dev_name_show));
        // The device clock shown is within a minute of the phone's.
        assertEquals(0, minutesFrom(text(screen, R.id.dev_time_show), System.currentTimeMillis()));

        type(screen, R.id.dev_name_show, "Garage");
        screen.findViewById(R.id.dev_time_show).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, since the picker's months are zero-based; pressing OK on the date dialog
        // opens the time dialog, so the looper is idled before taking the latest dialog.
        date.updateDate(2030, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 8);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.savebutton).performClick();
        assertTrue(idleUntil(() -> toastIs(screen, R.string.system_deploy_success), 5000));

        // A second screen reads the values back from the device, not from the first screen's
        // fields.
        SystemConfigActivity again = loadedSystemScreen(next);
        assertEquals("Garage", text(again, R.id.dev_name_show));
        Calendar set = Calendar.getInstance();
        set.set(2030, 4, 6, 7, 8);
        // The pickers set no seconds, so up to one minute of difference is accepted.
        assertTrue(minutesFrom(text(again, R.id.dev_time_show), set.getTimeInMillis()) <= 1);
    }

    /** Opens the NVR's system screen with its clock at 2030-05-06 22:30 in GMT 00:00. */
    private SystemConfigActivity systemScreenAtLateEvening() {
        // Sets the device clock through the session before opening, so the screen loads 22:30 on
        // May 6 in zone GMT 00:00.
        P2pClient.Network_ClientSetDeviceTimeConfig(session, 2030, Calendar.MAY, 6, 22, 30, 0);
        SystemConfigActivity screen = loadedSystemScreen(new Intent().putExtra("deviceIndex", 1));
        assertEquals("GMT 00:00", text(screen, R.id.dev_shiqu_show));
        return screen;
    }

    /** Picks an entry of the timezone list, "GMT -12:00" being 0, and waits for the device's answer. */
    private static void pickTimezone(SystemConfigActivity screen, int position) {
        screen.findViewById(R.id.dev_shiqu_show).performClick();
        // groupListView is the list that the zone field opens; the same number is passed as
        // position and id.
        screen.groupListView.performItemClick(null, position, position);
        // A zone pick is sent at once, as the deploy toast shows, without pressing save.
        assertTrue(idleUntil(() -> toastIs(screen, R.string.system_deploy_success), 5000));
    }

    @Test
    public void timezoneChangeAfterACancelledDatePickerKeepsTheMonth() {
        SystemConfigActivity screen = systemScreenAtLateEvening();
        screen.findViewById(R.id.dev_time_show).performClick();
        // Opening and cancelling the date dialog must leave no date of its own behind; picking the
        // unchanged zone then writes the clock with May kept.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        pickTimezone(screen, 12); // GMT 00:00, the same zone
        DeviceExConfig clock = P2pClient.Network_ClientGetDeviceExConfig(session);
        assertEquals(Arrays.asList(2030, Calendar.MAY, 6, 22), Arrays.asList(clock.year, clock.month, clock.day, clock.hour));
    }

    @Test
    public void timezoneChangePastMidnightSendsTheNextDay() {
        SystemConfigActivity screen = systemScreenAtLateEvening();
        // Three hours ahead of 22:30 on May 6 is 01:30 on May 7, so both the shown text and the
        // sent config roll over to the next day.
        pickTimezone(screen, 15); // GMT 03:00
        assertTrue(text(screen, R.id.dev_time_show).startsWith("2030-05-07 01:"));
        // Reads the simulated device's "system" field by reflection, which holds the config last
        // sent to it, instead of a fresh read through the session.
        DeviceExConfig sent = ReflectionHelpers.getField(P2pClient.device("HS2000AB"), "system");
        assertEquals(Arrays.asList(2030, Calendar.MAY, 7, 1), Arrays.asList(sent.year, sent.month, sent.day, sent.hour));
    }

    @Test
    public void systemScreenRefusesToSaveBeforeTheDeviceAnswers() {
        // A third saved device at index 2, whose serial no simulated device answers.
        TestSupport.saveDevice("gone", "HS9999ZZ", "Admin", "", 4, "001A2B3C4D09");
        SystemConfigActivity screen = start(SystemConfigActivity.class, new Intent().putExtra("deviceIndex", 2));
        // Pressing save before any answer has arrived toasts data_error at once, and nothing is
        // sent.
        screen.findViewById(R.id.savebutton).performClick();
        assertTrue(toastIs(screen, R.string.data_error));
        // The request gives up after about ten seconds without a login.
        assertTrue(idleUntil(() -> toastIs(screen, R.string.connect_fail), 15000));
    }

    @Test
    public void networkScreenChecksInputAndSavesAChangeThatIsReadBack() {
        Intent intent = new Intent().putExtra("network_config", 1);
        NetworkConfigActivity screen = start(NetworkConfigActivity.class, intent);
        assertTrue(idleUntil(() -> toastIs(screen, R.string.get_network_config_success), 15000));
        assertEquals("192.168.1.1", text(screen, R.id.gateWayText));
        View save = screen.findViewById(R.id.network_savebutton);

        type(screen, R.id.hostIPText, "192.168.1");
        save.performClick();
        assertTrue(toastIs(screen, R.string.error_input_hostip));
        type(screen, R.id.hostIPText, "192.168.1.100");
        type(screen, R.id.subnetMaskText, "255.0.255.0");
        save.performClick();
        assertTrue(toastIs(screen, R.string.error_input_submask));
        type(screen, R.id.subnetMaskText, "255.255.255.0");
        // The stored mobile port (6003) counts as taken too.
        type(screen, R.id.webPortText, "6003");
        save.performClick();
        assertTrue(toastIs(screen, R.string.port_not_allowed_repeat));
        // 6002 differs from the mobile port, so the port check passes and only the gateway remains
        // to change.
        type(screen, R.id.webPortText, "6002");

        // Only the gateway changes; reopening with the same intent reads it back from the device.
        type(screen, R.id.gateWayText, "192.168.1.254");
        save.performClick();
        assertTrue(idleUntil(() -> toastIs(screen, R.string.network_config_success), 5000));
        NetworkConfigActivity again = start(NetworkConfigActivity.class, intent);
        assertTrue(idleUntil(() -> toastIs(again, R.string.get_network_config_success), 15000));
        assertEquals("192.168.1.254", text(again, R.id.gateWayText));
    }

    @Test
    public void networkScreenComparesTheMobilePortAsTyped() {
        NetworkConfigActivity screen = start(NetworkConfigActivity.class, new Intent().putExtra("network_config", 1));
        assertTrue(idleUntil(() -> toastIs(screen, R.string.get_network_config_success), 15000));
        View save = screen.findViewById(R.id.network_savebutton);
        // The loaded web port is 6002 and the mobile port 6003.
        type(screen, R.id.mobilePortText, "6002");
        save.performClick();
        assertTrue(toastIs(screen, R.string.port_not_allowed_repeat));
        // The two swapped are accepted and reach the device.
        type(screen, R.id.webPortText, "6003");
        save.performClick();
        assertTrue(idleUntil(() -> toastIs(screen, R.string.network_config_success), 5000));
        NetworkConfig stored = P2pClient.Network_ClientGetNetworkConfig(session);
        // data_port holds the web port field's value, so after the swap it is 6003 and mobile_port
        // is 6002.
        assertEquals(Arrays.asList(6003, 6002), Arrays.asList(stored.data_port, stored.mobile_port));
    }

    @Test
    public void channelSettingIsWrittenAndReadBack() {
        // Device 1 and channel 2 pick the nvr channel whose settings setUp kept and restoreDevice
        // writes back.
        Intent intent = new Intent().putExtra("choose_device", 1).putExtra("choose_channel", 2);
        ChannelSetActivity screen = start(ChannelSetActivity.class, intent);
        // The channel number field reads "2" only once the device's config has arrived, so it
        // serves as the wait condition.
        assertTrue(idleUntil(() -> "2".equals(text(screen, R.id.channelnumtext1)), 15000));
        assertEquals("25", text(screen, R.id.frame_rate_text));
        ((SeekBar) screen.findViewById(R.id.seek_frame_rate)).setProgress(11);
        screen.findViewById(R.id.savebutton).performClick();
        assertTrue(idleUntil(() -> toastIs(screen, R.string.channel_config_success), 5000));

        ChannelSetActivity again = start(ChannelSetActivity.class, intent);
        assertTrue(idleUntil(() -> "2".equals(text(again, R.id.channelnumtext1)), 15000));
        assertEquals("12", text(again, R.id.frame_rate_text));
    }

    @Test
    public void channelSettingGoesToTheDevicePickedInTheNamePopup() {
        // A separate session to dvr lets the test read dvr's channel 1, which the screen will
        // change, and restore it in finally.
        int dvrSession = P2pClient.Network_ClientLogin("192.168.1.20", 6001, "admin", "admin");
        ChannelConfig dvrChannel = P2pClient.Network_ClientGetChannelConfig(dvrSession, 1);
        try {
            ChannelSetActivity screen = start(ChannelSetActivity.class,
                    new Intent().putExtra("choose_device", 1).putExtra("choose_channel", 2));
            assertTrue(idleUntil(() -> "2".equals(text(screen, R.id.channelnumtext1)), 15000));
            screen.findViewById(R.id.tvDevName).performClick();
            // Picking entry 0 (dvr) in the name popup switches the screen to that device and to
            // channel 1, and reloads its config.
            screen.listView.performItemClick(null, 0, 0); // dvr
            assertEquals("1", text(screen, R.id.channel_show));
            assertTrue(idleUntil(() -> "1".equals(text(screen, R.id.channelnumtext1)), 15000));
            // Chooses a rate that differs from dvr's current one, 8 if it is already 12, so the
            // check below cannot pass without a write.
            int rate = dvrChannel.framerate == 12 ? 8 : 12;
            ((SeekBar) screen.findViewById(R.id.seek_frame_rate)).setProgress(rate - 1);
            screen.findViewById(R.id.savebutton).performClick();
            assertTrue(idleUntil(() -> toastIs(screen, R.string.channel_config_success), 5000));
            assertEquals(rate, P2pClient.Network_ClientGetChannelConfig(dvrSession, 1).framerate);
            // The nvr's channel 2 keeps its saved rate, so the save went only to the device picked
            // in the popup.
            assertEquals(savedChannel.framerate, P2pClient.Network_ClientGetChannelConfig(session, 2).framerate);
        } finally {
            // Runs even when an assertion fails, so dvr's channel and session are always put back.
            P2pClient.Network_ClientSetChannelConfig(dvrSession, 1, dvrChannel);
            P2pClient.Network_ClientLogout(dvrSession);
        }
    }

    @Test
    public void remoteKeyPressReachesTheDevice() {
        // remoteKeys on the simulated dvr records each key message it receives; it is cleared so
        // only this test's presses count.
        P2pClient.Device device = P2pClient.device("192.168.1.20");
        device.remoteKeys.clear();
        RemoteControllerActivity screen = start(RemoteControllerActivity.class, new Intent().putExtra("remote", 0));
        // The device can show its merged channel, so the preview button is offered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play_button).getVisibility());
        View up = screen.findViewById(R.id.up_button);
        long now = SystemClock.uptimeMillis();
        // The down and up events on the up button each send one message, and the test waits for
        // both to be recorded.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(idleUntil(() -> device.remoteKeys.size() == 2, 5000));
        // Press and release go out as two tasks of the device pool, so they may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("[1, 1]", "[1, 0]")), new HashSet<>(Arrays.asList(
                Arrays.toString(device.remoteKeys.get(0)), Arrays.toString(device.remoteKeys.get(1)))));
    }

    @Test
    public void remoteScreenWithNoSavedDeviceTakesKeysWithoutFailing() {
        // With no saved devices, key presses must not throw; the preview button then only toasts
        // unable_connect_dev.
        TestSupport.clearDevices();
        RemoteControllerActivity screen = start(RemoteControllerActivity.class, new Intent().putExtra("remote", 0));
        View up = screen.findViewById(R.id.up_button);
        long now = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        screen.findViewById(R.id.play_button).performClick();
        assertTrue(toastIs(screen, R.string.unable_connect_dev));
    }

    @Test
    public void logScreenShowsTheConnectionHistory() {
        LogActivity screen = start(LogActivity.class, new Intent().putExtra("choose_device", 1));
        screen.findViewById(R.id.savebutton).performClick();
        // The log includes the nvr connection made by the online check in setUp.
        assertTrue(text(screen, R.id.log_text).contains("nvr ... connect success"));
    }

    /** The texts of the tags shown in a tag bar. */
    private static List<String> tags(View view) {
        // Recurses through the view: a TextView gives its text, a group gives its children's texts
        // in order, and any other view gives an empty list.
        if (view instanceof TextView) {
            return Arrays.asList(((TextView) view).getText().toString());
        }
        List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(tags(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void alarmScreenChannelDialogKeepsTheChannelItOpenedWith() {
        // Opened on channel 2 of nvr, the tag bar shows a single "2", and pressing OK in the
        // channel dialog without changes leaves it so.
        DevAlarmConfActivity screen = start(DevAlarmConfActivity.class,
                new Intent().putExtra("alarm_config", 1).putExtra("chl", 2));
        View bar = screen.findViewById(R.id.multiItemBar);
        assertEquals(Arrays.asList("2"), tags(bar));
        bar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(Arrays.asList("2"), tags(bar));
    }

    @Test
    public void declaredScreensOpenWithTheExtrasTheyRead() {
        // Each screen reads the device index from its own extra name; all are given 1, so each
        // shows the nvr name.
        assertEquals("nvr", text(start(ColorConfigActivity.class,
                new Intent().putExtra("color_config", 1).putExtra("chl", 1)), R.id.device_name));
        assertEquals("nvr", text(start(DevAlarmConfActivity.class,
                new Intent().putExtra("alarm_config", 1).putExtra("chl", 1)), R.id.tvDevName));
        assertEquals("nvr", text(start(EncodeConfigActivity.class,
                new Intent().putExtra("system_config", 1).putExtra("chl", 1)), R.id.device_name));
    }
}

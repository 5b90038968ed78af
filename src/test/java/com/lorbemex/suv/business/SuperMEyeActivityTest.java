/*
 * Exercises the live console under Robolectric against a simulated DVR reached through P2pClient.
 * Each test saves a device, starts the activity and waits with TestSupport.idleUntil for state
 * that the network fills in: the channel count, decoded frames, the colour config and toasts.
 * Several statics carry over between tests: the current device, the configured flag, the push
 * receiver's shared device and channel, and DeviceManager.devices. setUp resets them, and tearDown
 * destroys the activity, detaches its handler and logs out every device controller. Private
 * fields, and the outer instance of the console's threads, are read with ReflectionHelpers.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.MyPushMessageReceiver;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.ManagerView;
import com.lorbemex.views.ItemGrid;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;


/** The live console (SuperMEyeActivity) against the simulated DVR at 192.168.1.20 (4 channels and a merged one). */
@RunWith(RobolectricTestRunner.class)
public class SuperMEyeActivityTest {
    /**
     * JUnit creates a new test instance for each test, so this is read again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SuperMEyeActivity> controller;
    private SuperMEyeActivity activity;
    private DeviceInfo saved;

    @Before
    public void setUp() {
        TestSupport.clearDevices();
        // Values left by an earlier test would make the console open a device or channel on start;
        // channel -1 means none.
        SuperMEyeActivity.currentDevice = null;
        ChooseActivity.configured = false;
        MyPushMessageReceiver.sharedDeviceId = null;
        MyPushMessageReceiver.sharedChannel = -1;
        // Only built here; tests change its fields before start() or the alarm test saves it.
        saved = new DeviceInfo();
        saved.name = "dvr";
        saved.ip = "192.168.1.20";
        saved.user = "admin";
        saved.password = "admin";
        saved.port = 6001;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // statusLoopEndsWithTheConsole has already destroyed the activity, so the lifecycle
            // calls are skipped in that case.
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            // The console's 3 s status loop ends at its next pass after destroy, before it reaches
            // the devices of later tests; until then it has no handler to report to.
            activity.handler = null;
        }
        // Logging out every controller and clearing the list keeps sessions from carrying into the
        // next test.
        for (DeviceController device : DeviceManager.devices) {
            device.logout();
        }
        DeviceManager.devices.clear();
    }

    /** Starts the console as the welcome screen, the device list and an alarm's "go in" do. */
    private void start(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(SuperMEyeActivity.class, intent).setup();
        activity = controller.get();
    }

    private void start() {
        // Saved before start so the console finds the device when it loads its list.
        DeviceCache.saveDevice(saved);
        start(new Intent(app, SuperMEyeActivity.class));
    }

    private static View item(ItemGrid grid, String label) {
        // Matches children by their shown text; every child is cast to TextView.
        for (int i = 0; i < grid.container.getChildCount(); i++) {
            TextView view = (TextView) grid.container.getChildAt(i);
            if (view.getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static int frames(DisplayWindow window) {
        // A count above 0 means at least one frame has been decoded into the window.
        return ReflectionHelpers.<Integer>getField(window, "frameCount");
    }

    /** The toolbar button at that place: 0 snapshot, 1 record, 2 talk, 3 listen, 4 PTZ. */
    private void toolbar(int index) {
        // The first child of controllayout is the button row. Buttons are found by their Integer
        // tag, not by their position.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.controllayout)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Comparing through Integer.valueOf(index).equals gives false for views with no tag
            // instead of throwing.
            if (Integer.valueOf(index).equals(row.getChildAt(i).getTag())) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + index);
    }

    /** Taps the device icon, then the icon of channel 1, once the console has read the device's channels. */
    private DisplayWindow openChannelOne() {
        // The channel count is read from the device asynchronously. Reaching 4 shows that the
        // console has logged in, and index 0 is safe because setUp cleared the list.
        assertTrue(TestSupport.idleUntil(() -> DeviceCache.getDevices().get(0).channel == 4, 20000));
        item(activity.deviceIconView, "dvr").performClick();
        // Tapping the device fills the channel strip, and tapping "1" opens that channel in the
        // selected window.
        item(activity.channelIconView, "1").performClick();
        DisplayWindow window = activity.player.getSelectedWindow();
        assertEquals(1, window.channel);
        return window;
    }

    @Test
    public void channelIconOpensAndClosesItsWindow() {
        start();
        DisplayWindow window = openChannelOne();
        // Frames arriving prove that the stream was opened.
        assertTrue(TestSupport.idleUntil(() -> frames(window) > 0, 20000));
        TestSupport.idleFor(600); // past the icon strip's double-tap time
        // A tap after the double-tap time is a single tap on an open channel, which closes its
        // window and leaves it with no device and channel -1.
        item(activity.channelIconView, "1").performClick();
        assertNull(window.device);
        assertEquals(-1, window.channel);
    }

    /** Opens the console on channel 1 and its colour panel, once the device's colours are read. */
    private DisplayWindow openColourPanel() {
        start();
        DisplayWindow window = openChannelOne();
        // The colour menu needs the device's config fetched and an index of 0 or more, so both are
        // waited for first.
        assertTrue(TestSupport.idleUntil(() -> window.device.configFetched && window.device.index >= 0, 20000));
        // Goes head_left_btn, then menu_function4, then ycsz_tuxiangshezhi to open the colour
        // panel.
        activity.findViewById(R.id.head_left_btn).performClick();
        activity.findViewById(R.id.menu_function4).performClick();
        activity.findViewById(R.id.ycsz_tuxiangshezhi).performClick();
        String loaded = activity.getString(R.string.get_color_config_success);
        // The load-success toast is the only sign that the seek bars now hold the device's values.
        assertTrue(TestSupport.idleUntil(() -> loaded.equals(ShadowToast.getTextOfLatestToast()), 10000));
        return window;
    }

    @Test
    public void colourPanelWritesBrightnessToTheDevice() {
        openColourPanel();
        SeekBar light = (SeekBar) activity.findViewById(R.id.seek_light);
        // Picks a value that differs from the current one so the write can be seen: 200 becomes
        // 100, and anything else, such as 60, becomes 200.
        int brightness = light.getProgress() == 200 ? 100 : 200;
        light.setProgress(brightness);
        // setProgress does not end a drag, so the listener's onStopTrackingTouch, where the value
        // is sent, is called directly.
        shadowOf(light).getOnSeekBarChangeListener().onStopTrackingTouch(light);
        // The expected toast is the channel text followed directly by the success text.
        String set = activity.getString(R.string.channel) + activity.getString(R.string.color_config_success);
        assertTrue(TestSupport.idleUntil(() -> set.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Reads the value back over a separate session, independent of the console's own session.
        int session = P2pClient.Network_ClientLogin("192.168.1.20", 6001, "admin", "admin");
        assertEquals(brightness, P2pClient.Network_ClientGetChannelColorConfig(session, 1).brightness);
        P2pClient.Network_ClientLogout(session);
    }

    @Test
    public void colourPanelKeepsTheDeviceValuesWhenASettingFails() {
        int session = P2pClient.Network_ClientLogin("192.168.1.20", 6001, "admin", "admin");
        // Seeds channel 1 with brightness, contrast and saturation of 60, 70 and 80 before the
        // console reads them.
        P2pClient.Network_ClientSetChannelColorConfig(session, 1, 60, 70, 80);
        P2pClient.Network_ClientLogout(session);
        DisplayWindow window = openColourPanel();
        SeekBar light = (SeekBar) activity.findViewById(R.id.seek_light);
        SeekBar contrast = (SeekBar) activity.findViewById(R.id.seek_contrast);
        SeekBar saturation = (SeekBar) activity.findViewById(R.id.seek_saturation);
        assertEquals(60, light.getProgress());
        // The device has dropped the session when the change arrives, so it refuses it.
        P2pClient.Network_ClientLogout(DeviceManager.findDevice(window.device).sessionHandle);
        light.setProgress(200);
        shadowOf(light).getOnSeekBarChangeListener().onStopTrackingTouch(light);
        String failed = activity.getString(R.string.channel) + activity.getString(R.string.color_config_fail);
        assertTrue(TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the failure all three bars show the device values again, in the order brightness,
        // contrast, saturation.
        assertEquals(Arrays.asList(60, 70, 80),
                Arrays.asList(light.getProgress(), contrast.getProgress(), saturation.getProgress()));
    }

    @Test
    public void alarmGoInOpensItsDeviceAndChannel() {
        saved.serialKey = "001A2B3C4D01";
        saved.flagB = true; // subscribed to alarms
        saved.channel = 4;
        // Serial key, subscription flag and channel count must be saved before the push arrives so
        // that the receiver can match the alarm to this device.
        DeviceCache.saveDevice(saved);
        // With the accept tag set, the receiver shows the alarm popup instead of dropping it.
        new PushPrefs(app).setPushAcceptTag(true);
        // custom_content is itself a JSON string, so its quotes are escaped twice: once for Java
        // and once for the outer JSON. It names channel 2 and type 2.
        new MyPushMessageReceiver().onMessage(app, "{\"title\":\"alarm\",\"custom_content\":"
                + "\"{\\\"deviceID\\\":\\\"001A2B3C4D01\\\",\\\"type\\\":2,\\\"channel\\\":2,"
                + "\\\"dateTime\\\":\\\"2024-01-01 10:00:00\\\"}\"}", "");
        // Gives the popup time to be posted and shown.
        TestSupport.idleFor(100);
        View popup = ReflectionHelpers.getStaticField(MyPushMessageReceiver.class, "popupView");
        popup.findViewById(R.id.goin).performClick();
        // Starts the console with the intent that "go in" started, just as the system would.
        start(shadowOf(app).getNextStartedActivity());
        DisplayWindow window = activity.player.getSelectedWindow();
        assertEquals("001A2B3C4D01", window.device.serialKey);
        assertEquals(2, window.channel);
        // The shared device id is cleared once the console has opened the alarm's device.
        assertNull(MyPushMessageReceiver.sharedDeviceId);
        assertTrue(TestSupport.idleUntil(() -> frames(window) > 0, 20000));
        // A window opened from an alarm has audio switched on.
        assertTrue(ReflectionHelpers.<Boolean>getField(window, "audioEnabled"));
    }

    /** Opens the console on a saved layout whose window 0, focused, holds channel 3 of dvr; returns that window once it shows frames. */
    private DisplayWindow reopenSavedLayout(String emptyName) {
        PushPrefs prefs = new PushPrefs(app);
        // Sixteen names joined by "+", then ":", then sixteen channels joined by "+". With " "
        // this gives "dvr+ + … + :3+-1+…+-1", so window 0 holds dvr on channel 3 and the other
        // fifteen windows are empty with channel -1.
        prefs.setDevsAndChas("dvr" + ("+" + emptyName).repeat(15) + ":3" + "+-1".repeat(15));
        // Window 0 is stored as the focused window.
        prefs.setCurWin(0);
        start();
        // Reads window 0 directly rather than the selected window, because the layout is what is
        // being checked.
        DisplayWindow window = activity.player.windows.get(0);
        assertTrue(TestSupport.idleUntil(() -> frames(window) > 0, 20000));
        return window;
    }

    @Test
    public void memoryPlayReopensTheSavedWindows() {
        // What the console saved last time: the other windows empty, each named with a space.
        DisplayWindow window = reopenSavedLayout(" ");
        assertEquals("dvr", window.device.name);
        assertEquals(3, window.channel);
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // Arguments are downTime, eventTime, action, x, y and meta state 0; events sharing a
        // downTime belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    @Test
    public void splitListAndGridGesturesChangeTheLayout() {
        start();
        // The right header button opens the split-count popup whose list is clicked below.
        activity.findViewById(R.id.head_right_btn).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "popupWindow");
        ((ListView) popup.getContentView().findViewById(R.id.listview_group)).performItemClick(null, 2, 2); // "4"
        ManagerView player = activity.player;
        // gridMode 4 means four windows in a 2×2 grid.
        assertEquals(4, (int) ReflectionHelpers.<Integer>getField(player, "gridMode"));
        TestSupport.idleFor(300); // laid out before a finger can reach it
        View grid = ReflectionHelpers.getField(player, "pageView");
        // Three quarters of the width and one quarter of the height land in the top-right cell,
        // which is index 1.
        float x = grid.getWidth() * 0.75f;
        float y = grid.getHeight() * 0.25f;
        long now = SystemClock.uptimeMillis();
        touch(grid, now, now, MotionEvent.ACTION_DOWN, x, y);
        // Down and up 50 ms apart make a tap, which selects that window.
        touch(grid, now, now + 50, MotionEvent.ACTION_UP, x, y);
        assertEquals(1, player.selectedIndex); // top right
        // A second tap 100 ms after the first counts as a double tap, which zooms the selected
        // window to one window and keeps index 1.
        touch(grid, now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y);
        touch(grid, now + 100, now + 150, MotionEvent.ACTION_UP, x, y);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(player, "gridMode"));
        assertEquals(1, player.selectedIndex);
        // Waits for the single-window page to be laid out and for the double-tap time to pass.
        TestSupport.idleFor(1000);
        View single = ReflectionHelpers.getField(player, "pageView");
        now = SystemClock.uptimeMillis();
        touch(single, now, now, MotionEvent.ACTION_DOWN, 100, 250);
        // Moves 200 px upward in 50 ms; the swipe is ended with ACTION_UP on the next line.
        touch(single, now, now + 50, MotionEvent.ACTION_MOVE, 100, 50); // swipe up
        touch(single, now, now + 60, MotionEvent.ACTION_UP, 100, 50);
        // The return to four windows is polled for up to 3 s because it may be posted rather than
        // done at once.
        assertTrue(TestSupport.idleUntil(() -> ReflectionHelpers.<Integer>getField(player, "gridMode") == 4, 3000));
    }

    @Test
    public void withNothingOpenSnapshotAndRecordShowNotices() {
        start();
        // With no window open, snapshot and record only show their notices.
        toolbar(0);
        assertEquals(activity.getString(R.string.screen_short_notice), ShadowToast.getTextOfLatestToast());
        toolbar(1);
        assertEquals(activity.getString(R.string.record_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesThePtzPageThenAsksToExit() {
        start();
        View pages = activity.findViewById(R.id.controlpagelayout);
        // Button 4 (PTZ) shows the control page.
        toolbar(4);
        assertTrue(pages.isShown());
        // Kept to prove that the first back press opens no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Calls onKeyDown directly, bypassing dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, pages.getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The second back press, with the page hidden, asks to exit.
        assertEquals(activity.getString(R.string.exit_dialog_message), shadowOf(exit).getMessage().toString());
        exit.dismiss();
        // A whole press as it reaches the screen: the question stays up and so does the console.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the up event the latest dialog is showing and the activity is still running, so a
        // full press only asks the question.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /** The live threads started by this console: its status loop, once the 1 s memory-play start has run. */
    private int consoleThreads() {
        int count = 0;
        // Scans every live thread in the process, so threads left by earlier tests are seen as
        // well.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts only threads of classes nested in SuperMEyeActivity whose outer instance, the
            // this$0 field, is this activity, so threads of consoles from earlier tests are not
            // counted.
            if (thread.isAlive() && thread.getClass().getEnclosingClass() == SuperMEyeActivity.class
                    && ReflectionHelpers.getField(thread, "this$0") == activity) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void statusLoopEndsWithTheConsole() {
        start();
        // 1.5 s passes the 1 s memory-play start, so only the status loop should be left running.
        TestSupport.idleFor(1500);
        assertEquals(1, consoleThreads());
        controller.pause().stop().destroy();
        // The loop ends at its next pass after destroy, and passes are 3 s apart, so 5 s is
        // allowed.
        assertTrue(TestSupport.idleUntil(() -> consoleThreads() == 0, 5000));
    }

    @Test
    public void memoryPlayReopensALayoutEndingInEmptyWindows() {
        // The other fifteen windows are empty, with no name each.
        DisplayWindow window = reopenSavedLayout("");
        assertEquals(3, window.channel);
        // A closed progress dialog shows that memory play finished even with nameless empty
        // windows.
        assertFalse(ReflectionHelpers.<ProgressDialog>getField(activity, "progressDialog").isShowing());
        // Only the status loop remains, so the memory-play thread has ended.
        assertEquals(1, consoleThreads());
    }

    @Test
    public void memoryPlayOfALayoutItCannotReadStillEnds() {
        // What the console saves for a device named with a plus: seventeen names for sixteen windows.
        saved.name = "front+back";
        // Splitting on "+" gives seventeen names before ":" ("front", "back" and fifteen " "), but
        // there are sixteen channels after it.
        new PushPrefs(app).setDevsAndChas("front+back" + "+ ".repeat(15) + ":3" + "+-1".repeat(15));
        start();
        ProgressDialog dialog = ReflectionHelpers.getField(activity, "progressDialog");
        // Memory play must still close its dialog within 5 s when it cannot match the names to the
        // windows.
        assertTrue(TestSupport.idleUntil(() -> !dialog.isShowing(), 5000));
        assertEquals(1, consoleThreads());
    }
}

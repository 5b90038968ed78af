/*
 * Opens PlaybackActivity on channel 1 of a saved 4-channel device and checks the time bar,
 * seeking, date picking, full screen, the lifetime of the device-clock query and a drag in the
 * window grid. setUp waits until timeQueryTask has been cleared and the current window's playback
 * clock has moved past second 0, so every test begins with playback running, and tearDown leaves
 * through the back button. State is read by reflection from playbackController (a
 * MorePlayBackView) and from the TimeBar, while the device record from P2pClient.device collects
 * each seek the screen sends. A day's recordings are a byte per minute, with 1 marking a recorded
 * minute.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.views.TimeBar;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.MorePlayBackView;
import com.lorbemex.suv.window.WindowGridLayout;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** D1/C13: PlaybackActivity as the device list's playback button opens it, against the simulated 4-channel DVR. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    static final String ADDRESS = "192.168.1.20";
    /**
     * The record is looked up by address and is the same object in every test, which is why setUp
     * clears its seeks.
     */
    private final P2pClient.Device dvr = P2pClient.device(ADDRESS);
    private PlaybackActivity activity;

    @Before
    public void setUp() {
        TestSupport.clearDevices();
        DeviceManager.devices.clear();
        dvr.seeks.clear();
        // The serial key is known from an earlier online check, as a listed device's is; without it
        // the check's serial-key query takes over the listener of the screen's device-clock query.
        TestSupport.saveDevice("DVR", ADDRESS, "admin", "admin", 4, "001A2B3C4D01");
        // Index 0 is the only saved device at this point.
        Intent intent = new Intent().putExtra("deviceIndex", 0).putExtra("channel", 1);
        activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Opening reads the device's clock and plays the day found; a date picked before the clock
        // arrives is overwritten by it.
        assertTrue(TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "timeQueryTask") == null
                && playing(window()), 30000));
    }

    @After
    public void tearDown() {
        activity.findViewById(R.id.back_btn).performClick();
    }

    private DisplayWindow window() {
        // The window currently shown by the playback controller.
        return ((MorePlayBackView) ReflectionHelpers.getField(activity, "playbackController")).getCurrentWindow();
    }

    private TimeBar timeBar() {
        return activity.findViewById(R.id.timebar_control);
    }

    static int segments(TimeBar bar) {
        // segments is private, so only its size is read.
        return ((List<?>) ReflectionHelpers.getField(bar, "segments")).size();
    }

    static int recordedMinutes(byte[] map) {
        int count = 0;
        for (byte minute : map) {
            // Only a byte of exactly 1 counts as recorded; any other value is a minute without
            // recording.
            count += minute == 1 ? 1 : 0;
        }
        return count;
    }

    /** Playback starts on a whole minute; its clock leaves second 0 only as the stream's frames are shown. */
    private boolean playing(DisplayWindow window) {
        // playbackCalendar is null until playback has started.
        return window.playbackCalendar != null && window.playbackCalendar.get(Calendar.SECOND) > 0;
    }

    private void pickDate(int year, int month, int day) {
        activity.findViewById(R.id.edtStartTime).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is 0-based, as Calendar.MONTH gives it, and is passed on unchanged.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MotionEvent touch(int action, float x) {
        // Down time and event time are 0 and y is fixed at 10; only x varies between the drags.
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    @Test
    public void openingShowsTheDaysRecordingsAndPlaysThem() {
        Calendar today = Calendar.getInstance();
        // Minutes elapsed today, e.g. 14:05 gives 14 * 60 + 5 = 845; only that many leading
        // minutes of the two maps are compared.
        int minutesSoFar = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
        DisplayWindow window = window();
        assertEquals(recordedMinutes(window.recordMap), segments(timeBar()));

        // A separate login on port 6001 fetches the device's own map for the same day, which is
        // then compared with the window's.
        int session = P2pClient.Network_ClientLogin(ADDRESS, 6001, "admin", "admin");
        byte[] deviceMap = P2pClient.Network_ClientGetDayRecTime(session, 1, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        P2pClient.Network_ClientLogout(session);
        assertArrayEquals(Arrays.copyOf(deviceMap, minutesSoFar), Arrays.copyOf(window.recordMap, minutesSoFar));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), window.playbackCalendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, window.channel);
    }

    @Test
    public void draggingTheTimeBarSeeksToThePickedTime() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // The date change is done once the window's day has changed to yesterday and its clock is
        // moving again.
        assertTrue(TestSupport.idleUntil(() -> window().playbackCalendar.get(Calendar.DAY_OF_MONTH)
                == yesterday.get(Calendar.DAY_OF_MONTH) && playing(window()), 30000));

        // A quarter of the bar's width is an hour: dragging left by it picks an hour later.
        TimeBar bar = timeBar();
        // Worked example: with a 400 px bar the drag goes from 300 to 200, a quarter of the width,
        // so the picked time is an hour later.
        float from = bar.getWidth() * 0.75f;
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, from - bar.getWidth() / 4f));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, from - bar.getWidth() / 4f));
        Calendar picked = bar.calendar;
        // A seek is recorded as {channel, year, 1-based month, day, hour, minute, second}.
        int[] seek = {1, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH) + 1, picked.get(Calendar.DAY_OF_MONTH),
                picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), picked.get(Calendar.SECOND)};
        // anyMatch is used because seeks sent while opening and changing the date are still in the
        // list.
        assertTrue(TestSupport.idleUntil(() -> dvr.seeks.stream().anyMatch(sent -> Arrays.equals(seek, sent)), 10000));

        // A time on another day is refused with a toast, and nothing more is sent.
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // Eight widths to the right are 32 quarters, so 32 hours back, which always lands on an
        // earlier day.
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, bar.getWidth() * 8f));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, bar.getWidth() * 8f));
        assertEquals(activity.getString(R.string.not_in_today), ShadowToast.getTextOfLatestToast());
        int sent = dvr.seeks.size();
        // 1.5 s of idling shows that no seek is sent late for the refused time.
        TestSupport.idleFor(1500);
        assertEquals(sent, dvr.seeks.size());

        // While seeking, the first back only ends the seek; the second leaves.
        for (boolean leaves : new boolean[] {false, true}) {
            // Each back press is sent as a key down and a key up.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(leaves, activity.isFinishing());
        }
    }

    @Test
    public void resetAfterADragShowsThePresentTime() {
        // Dragging right by a quarter of the bar goes an hour back.
        TimeBar bar = timeBar();
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, bar.getWidth() / 4f));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, bar.getWidth() / 4f));
        bar.reset();
        // reset moves the bar's calendar back to within a minute of the present.
        assertTrue(Math.abs(bar.calendar.getTimeInMillis() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void aDayWithoutRecordingsShowsTheNoRecordingToast() {
        // Years before 2010 are searched as 2010, which the device has no recordings of.
        pickDate(2005, Calendar.JUNE, 15);
        String noRecordings = activity.getString(R.string.search_fail);
        assertTrue(TestSupport.idleUntil(() -> noRecordings.equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The edit text shows the year as searched, 2010, not as picked.
        assertEquals("2010-06-15", ((EditText) activity.findViewById(R.id.edtStartTime)).getText().toString());
        // No recorded minutes, so the bar has no segments.
        assertEquals(0, segments(timeBar()));
    }

    @Test
    public void fullScreenMovesTheVideoIntoTheLandscapeFrameAndBack() {
        MorePlayBackView windows = ReflectionHelpers.getField(activity, "playbackController");
        View portrait = activity.findViewById(R.id.play_back_layout);
        // The portrait size is read before the toggle, to compare with the landscape window's
        // size.
        int width = portrait.getWidth();
        int height = portrait.getHeight();
        activity.findViewById(R.id.toggle_full_btn).performClick();
        assertSame(activity.findViewById(R.id.horizontal_displayWindow_playback), windows.viewPager.getParent());
        assertEquals(height, window().rootLayout.getLayoutParams().width);
        // The window's layout size swaps axes in full screen: its width takes the portrait height
        // and its height the portrait width.
        assertEquals(width, window().rootLayout.getLayoutParams().height);

        activity.findViewById(R.id.horizontal_back_img).performClick();
        // Going back returns the controller's ViewPager to the portrait container.
        assertSame(activity.findViewById(R.id.displayWindow_playback), windows.viewPager.getParent());
    }

    /** The device-clock query is released when the screen goes before its reply, and when the reply fails. */
    @Test
    public void theClockQueryIsReleasedWhenTheScreenGoesOrTheReplyFails() {
        // Leaving before the reply and opening the screen again: both replies reach the new screen.
        Intent intent = new Intent().putExtra("deviceIndex", 0).putExtra("channel", 1);
        activity.findViewById(R.id.back_btn).performClick();
        // Only created, so this screen has sent its clock query and its field can be read before
        // any reply.
        ActivityController<PlaybackActivity> left = Robolectric.buildActivity(PlaybackActivity.class, intent).create();
        DeviceConnection leftQuery = ReflectionHelpers.getField(left.get(), "timeQueryTask");
        left.get().findViewById(R.id.back_btn).performClick();
        // The rest of the lifecycle runs after the back press, so the query must be released by
        // the time the screen is destroyed.
        left.start().resume().pause().stop().destroy();
        assertFalse(leftQuery.isReady());
        activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        assertTrue(TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "timeQueryTask") == null
                && playing(window()), 30000));
        // Idles so any late reply meant for the left screens arrives while this one is open.
        TestSupport.idleFor(1500);

        // A device that doesn't log in answers with no clock after about 11 s.
        TestSupport.saveDevice("DVR 2", ADDRESS, "admin", "wrong", 4, "001A2B3C4D01");
        activity.findViewById(R.id.back_btn).performClick();
        activity = Robolectric.buildActivity(PlaybackActivity.class, intent.putExtra("deviceIndex", 1)).setup().get();
        DeviceConnection failed = ReflectionHelpers.getField(activity, "timeQueryTask");
        // The failing query ends up not ready.
        assertTrue(TestSupport.idleUntil(() -> !failed.isReady(), 30000));
    }

    @Test
    public void draggingTheWindowOntoAnotherCellOfASixCellGridLeavesItInPlace() {
        MorePlayBackView windows = ReflectionHelpers.getField(activity, "playbackController");
        DisplayWindow window = window();
        // Six cells on the page, with only the one playback window placed in cell 0.
        windows.setWindowCount(6);
        TestSupport.idleFor(200);
        WindowGridLayout grid = ReflectionHelpers.<List<WindowGridLayout>>getField(windows, "pages").get(0);
        int width = grid.getWidth();
        int height = grid.getHeight();
        assertTrue(width > 0 && height > 0);
        // Held past the long-press timeout, the large cell 0 is dragged onto cell 1 at the top right.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width / 3f, height / 3f, 0));
        TestSupport.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, width * 5 / 6f, height / 6f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, width * 5 / 6f, height / 6f, 0));
        // Cell 0 holds the one playback window; the others are empty and nothing is swapped.
        assertEquals(1, windows.windows.size());
        assertSame(window, windows.windows.get(0));
        // Cell 0's child view is still that window's root layout.
        assertSame(window.rootLayout, grid.getChildAt(0));
    }
}

/*
 * Opens PlayActivity for one saved 4-channel device and checks, through its private ManagerView,
 * that each channel gets a window, frames arrive, and split, snapshot, PTZ, cell drags and
 * pinch-then-pan behave. setUp clears saved devices and MyPushMessageReceiver's static device and
 * channel, saves the device and builds DeviceManager controllers from the cache before any screen
 * opens; tearDown destroys the screen, logs every controller out and empties the manager. Progress
 * is read from private fields such as frameCount, decoderThread and frameReady, and every wait
 * goes through TestSupport.idleUntil because video arrives on other threads. P2pClient.device
 * exposes the device's record of received PTZ commands.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.MyPushMessageReceiver;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.ManagerView;
import com.lorbemex.suv.window.WindowGridLayout;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Live view of one device (PlayActivity) against the simulated 4-channel DVR at 192.168.1.20. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private ActivityController<PlayActivity> controller;
    private PlayActivity activity;
    private ManagerView screen;

    @Before
    public void setUp() {
        TestSupport.clearDevices();
        // Static fields survive between tests, so both are reset before the screen opens.
        MyPushMessageReceiver.sharedDeviceId = null;
        MyPushMessageReceiver.sharedChannel = -1;
        // 4 channels, as saved once the list has reached the device
        TestSupport.saveDevice("dvr", "192.168.1.20", "admin", "admin", 4, "001A2B3C4D01");
        // MainActivity makes the cached devices' controllers before its list can open this screen.
        DeviceManager.addDevices(DeviceCache.getDevices());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is torn down before its controllers log out below.
            controller.pause().stop().destroy();
        }
        for (DeviceController device : DeviceManager.devices) {
            // Every controller is logged out, not only the one the test used, so no session
            // carries into the next test.
            device.logout();
        }
        DeviceManager.devices.clear();
    }

    /** Opens the screen as the device list's play button does. */
    private void open(int deviceIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra("deviceIndex", deviceIndex);
        // deviceIndex picks the device from the cached list; an index past its end finishes the
        // screen, as a test below checks.
        controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        activity = controller.get();
        // screenController is private, so it is read by reflection; windows and selectedIndex on
        // it are read directly.
        screen = ReflectionHelpers.getField(activity, "screenController");
    }

    /** Video frames the window has taken since it last (re)started its channel. */
    private int frames(int window) {
        // The explicit type argument makes getField return the Integer that is unboxed into the
        // int result.
        return ReflectionHelpers.<Integer>getField(screen.windows.get(window), "frameCount");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void touch(int id, int action) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static List<File> jpegs(File dir, List<File> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory, which is the case until the first snapshot
        // is saved; an empty array lets the scan continue.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                jpegs(file, found);
            } else if (file.getName().endsWith(".jpg")) {
                found.add(file);
            }
        }
        return found;
    }

    @Test
    public void playButtonGivesEachChannelAWindowAndFramesReachTheShownOne() {
        open(0);
        // Window 0 is the shown one when the screen opens, so its first frame is awaited before
        // anything is checked.
        assertTrue(TestSupport.idleUntil(() -> frames(0) > 0, 20000));
        for (int i = 0; i < 4; i++) {
            DisplayWindow window = screen.windows.get(i);
            assertEquals("dvr", window.device.name);
            // Channels are numbered from 1: window i shows channel i + 1.
            assertEquals(i + 1, window.channel);
        }
        assertEquals("192.168.1.20", ((TextView) activity.findViewById(R.id.device_name_text)).getText().toString());
    }

    @Test
    public void splitSwitchesToOneWindowAndBack() {
        open(0);
        assertTrue(TestSupport.idleUntil(() -> frames(0) > 0, 20000));
        // The first press splits the screen into four, so windows 1 to 3 start taking frames too.
        click(R.id.choose_picture_btn);
        assertTrue(TestSupport.idleUntil(() -> frames(1) > 0 && frames(2) > 0 && frames(3) > 0, 20000));
        click(R.id.choose_picture_btn);
        // After the second press returns to one window, 200 ms of idling lets the hidden windows
        // stop before their counts are sampled.
        TestSupport.idleFor(200);
        int hidden = frames(1) + frames(2) + frames(3);
        int shown = frames(0);
        assertTrue(TestSupport.idleUntil(() -> frames(0) > shown + 3, 5000));
        // Window 0 gains more than three frames while the three hidden windows' total stays the
        // same, so hidden windows take no frames.
        assertEquals(hidden, frames(1) + frames(2) + frames(3));
        // The one window left shown after the split is window 0.
        assertEquals(0, screen.selectedIndex);
        click(R.id.choose_picture_btn);
        assertTrue(TestSupport.idleUntil(() -> frames(1) > 0 && frames(2) > 0 && frames(3) > 0, 20000));
    }

    @Test
    public void snapshotOfThePlayingWindowSavesAJpeg() throws IOException {
        open(0);
        // Until a frame is decoded the picture is empty, and so would the snapshot be.
        assertTrue(TestSupport.idleUntil(() -> {
            // decoderThread stays null until decoding starts, hence the null check before reading
            // frameReady.
            Object decoder = ReflectionHelpers.getField(screen.windows.get(0), "decoderThread");
            return decoder != null && ReflectionHelpers.<Boolean>getField(decoder, "frameReady");
        }, 20000));
        click(R.id.photo_btn);
        File root = new File(new PushPrefs(activity).fileManagerDir);
        assertTrue(TestSupport.idleUntil(() -> {
            List<File> found = jpegs(root, new ArrayList<File>());
            // Exactly one file, longer than 2 bytes so that both marker bytes read below exist.
            return found.size() == 1 && found.get(0).length() > 2;
        }, 10000));
        File jpeg = jpegs(root, new ArrayList<File>()).get(0);
        // The snapshot folder is named after the device followed by a space, as the album tab
        // expects.
        assertTrue(jpeg.getParentFile().getName().startsWith("dvr "));
        try (FileInputStream in = new FileInputStream(jpeg)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is a real JPEG and not an
            // empty placeholder.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // No toast at all means the save raised no error message.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void ptzButtonPressAndReleaseReachTheDevice() {
        P2pClient.Device dvr = P2pClient.device("192.168.1.20");
        open(0);
        // Once window 0 has its device, the commands sent while the screen opened are cleared so
        // only the press and release remain.
        assertTrue(TestSupport.idleUntil(() -> screen.windows.get(0).device != null, 20000));
        dvr.ptzCommands.clear();
        // The direction button shows the PTZ pad holding up_btn.
        click(R.id.direction_control_btn);
        touch(R.id.up_btn, MotionEvent.ACTION_DOWN);
        touch(R.id.up_btn, MotionEvent.ACTION_UP);
        assertTrue(TestSupport.idleUntil(() -> dvr.ptzCommands.size() == 2, 5000));
        // The two commands run as separate executor tasks, so either may land first.
        int[] first = dvr.ptzCommands.get(0);
        int[] second = dvr.ptzCommands.get(1);
        // The third element tells them apart: 8 on release, 0 on press; both carry 1 and 1 first
        // for the up button.
        int[] release = first[2] == 8 ? first : second;
        int[] press = first[2] == 8 ? second : first;
        assertArrayEquals(new int[] {1, 1, 0}, press);
        assertArrayEquals(new int[] {1, 1, 8}, release);
    }

    @Test
    public void indexPastTheDeviceListFinishesTheScreen() {
        open(1);
        // Only one device is saved, so index 1 is past the end of the list.
        assertTrue(activity.isFinishing());
    }

    /** Presses a grid at one point, holds it past the long-press timeout, moves to another and lifts there. */
    private static void drag(WindowGridLayout grid, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        // MOVE and UP below reuse this down time, so the three events form one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Idling past the long-press timeout is what turns the press into a drag instead of a tap.
        TestSupport.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aCellDraggedOntoAnotherOnTheSecondPageSwapsThatPagesWindows() {
        open(0);
        assertTrue(TestSupport.idleUntil(() -> frames(0) > 0, 20000));
        // Layout mode 6 puts six windows on each page; selecting window 6 brings the second page
        // into view.
        screen.setLayoutMode(6);
        // The second page holds windows 6 to 11.
        screen.selectWindow(6);
        TestSupport.idleFor(200);
        // pages is private; index 1 is the second page, holding windows 6 to 11 as cells 0 to 5.
        WindowGridLayout grid = ReflectionHelpers.<List<WindowGridLayout>>getField(screen, "pages").get(1);
        DisplayWindow second = screen.windows.get(7);
        DisplayWindow fourth = screen.windows.get(9);
        int width = grid.getWidth();
        int height = grid.getHeight();
        assertTrue(width > 0 && height > 0);
        // Cell 1 is the top right one, cell 3 the bottom left one.
        drag(grid, width * 5 / 6, height / 6, width / 6, height * 5 / 6);
        assertSame(fourth, screen.windows.get(7));
        assertSame(second, screen.windows.get(9));
        // Both the window list and the grid's child views are swapped, so a window's view moves
        // with its index.
        assertSame(fourth.rootLayout, grid.getChildAt(1));
        assertSame(second.rootLayout, grid.getChildAt(3));
        // The selection follows the dragged window to its new index, 9.
        assertEquals(9, screen.selectedIndex);
    }

    /** A touch event of the given fingers, each {id, x, y}. */
    private static MotionEvent fingers(int action, float[]... pointers) {
        // One properties and one coords entry per finger; each finger's id is stored in its
        // pointer properties and its x and y in its coords.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        long now = SystemClock.uptimeMillis();
        // Pointer count is the number of fingers; meta state, button state, device id, edge flags,
        // source and flags are 0, and x and y precision are 1.
        return MotionEvent.obtain(now, now, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] translation(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the translation entries of the 3x3 matrix are returned; scale is ignored.
        return new float[] {values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void panningWithTheFingerLeftDownAfterAPinchStartsWhereThatFingerIs() {
        open(0);
        assertTrue(TestSupport.idleUntil(() -> {
            Object decoder = ReflectionHelpers.getField(screen.windows.get(0), "decoderThread");
            return decoder != null && ReflectionHelpers.<Boolean>getField(decoder, "frameReady");
        }, 20000));
        // The screen opens with one window, which a pinch zooms.
        WindowGridLayout grid = ReflectionHelpers.getField(screen, "pageView");
        DisplayWindow window = screen.windows.get(0);
        float[] first = {0, 100, 100};
        float[] second = {1, 200, 200};
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, first));
        // Pointer index 1 shifted into the action's index bits marks the second finger, id 1, as
        // the one going down.
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, first, second));
        // The fingers spread; the zoom starts once the window has a snapshot of its picture.
        float[] firstOut = {0, 80, 80};
        float[] secondOut = {1, 220, 220};
        assertTrue(TestSupport.idleUntil(() -> {
            grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, firstOut, secondOut));
            // The same spread is sent again until the static ManagerView.scaling turns true, since
            // the zoom only starts once the window's snapshot exists.
            return ManagerView.scaling;
        }, 5000));
        // One more move after scaling has started so the zoom is applied.
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, firstOut, secondOut));
        // The first finger lifts; the second stays down and, a moment later, reports a move where it is.
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, firstOut, secondOut));
        TestSupport.idleFor(700);
        // The translation after the pinch, taken before the remaining finger moves.
        float[] zoomed = translation(window.snapshotView.getImageMatrix());
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, secondOut));
        float[] panned = translation(window.snapshotView.getImageMatrix());
        // Within 1 px on both axes: the pan starts from where the remaining finger is, so its
        // first move makes no jump.
        assertEquals(zoomed[0], panned[0], 1);
        assertEquals(zoomed[1], panned[1], 1);
        grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, secondOut));
        // scaling is static and would otherwise stay true for later tests.
        ManagerView.scaling = false;
    }
}

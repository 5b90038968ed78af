/*
 * Exercises MainActivity's device list, album tab and about tab, with devices saved to
 * TestSupport.DEVICE_DIR before the activity opens. reset empties the saved files and both
 * in-memory holders, DeviceCache and DeviceManager.devices, before each test, so every test starts
 * from no devices. Every activity built through open is recorded in opened, so tearDown can
 * interrupt its refresh thread and no thread outlives its test. Rows are read by asking the list
 * adapter for a freshly made view rather than from the ListView's laid-out children, and positions
 * are looked up through DeviceCache.indexOf instead of being assumed.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** No saved devices, and the device manager and cache as a fresh start has them. */
    static void reset() {
        // Files go first so that reloadDevices below reads an empty directory.
        TestSupport.deleteTree(TestSupport.DEVICE_DIR);
        DeviceCache.reloadDevices();
        // DeviceManager.devices is a separate collection from the cache and is cleared on its own.
        DeviceManager.devices.clear();
    }

    /**
     * Shared by all tests in the class; stopRefresh empties it, so each tearDown only interrupts
     * the activities of its own test.
     */
    private static final java.util.List<MainActivity> opened = new java.util.ArrayList<MainActivity>();

    /** Starts MainActivity as the launcher's flow does. */
    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        opened.add(main);
        return main;
    }

    /** MainActivity's list refresh thread never ends in the app; later tests mustn't see it. */
    static void stopRefresh() {
        for (MainActivity main : opened) {
            // A thread left running would keep refreshing into later tests, so every recorded
            // activity is interrupted, including ones a test already destroyed.
            main.refreshThread.interrupt();
        }
        opened.clear();
    }

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        stopRefresh();
    }

    static void save(String name, String ip, String user, String password, String mac) {
        // The channel count is saved as 0, as for a device whose channels are not yet known.
        TestSupport.saveDevice(name, ip, user, password, 0, mac);
    }

    static DeviceInfo find(String name) {
        for (DeviceInfo info : DeviceCache.getDevices()) {
            if (info.name.equals(name)) {
                return info;
            }
        }
        // A missing device fails the test with its name instead of with a null dereference further
        // on.
        throw new AssertionError("no device " + name);
    }

    /** The list's row at a position, as the list's adapter makes it. */
    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listView1);
        // Passing a null convertView makes the adapter build a new row from its current data, so
        // the result does not depend on the ListView having laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String status(MainActivity main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.device_status_textview)).getText().toString();
    }

    @Test
    public void listShowsOnlineAndOffline() {
        save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        // A non-IP address with the wrong password, so this device never comes online.
        save("Yard", "HS2000AB", "Admin", "wrong", "001A2B3C4D02");
        MainActivity main = open();
        // The cache order of the two saves is not fixed, so Front's position is looked up and the
        // other device sits at 1 - front.
        int front = DeviceCache.indexOf(find("Front"));
        assertTrue(TestSupport.idleUntil(() -> status(main, front).equals("Online"), 15000));
        assertEquals("Offline", status(main, 1 - front));
        // The adapter has one row more than the saved devices: 2 devices give 3 rows, and after a
        // delete 1 device gives 2.
        assertEquals(3, ((ListView) main.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    @Test
    public void deleteRemovesDeviceAndItsFile() {
        save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        save("Yard", "HS2000AB", "Admin", "", "001A2B3C4D02");
        MainActivity main = open();
        // The more button hides the bottom bar until an action in the more panel is chosen.
        row(main, DeviceCache.indexOf(find("Yard"))).findViewById(R.id.btn_more).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_layout).getVisibility());
        // Delete acts on the row whose more button was tapped, and brings the bottom bar back.
        main.findViewById(R.id.delete_layout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(1, DeviceCache.getDeviceCount());
        assertEquals("Front", DeviceCache.getDevice(0).name);
        // One file per saved device, so only Front's file remains.
        assertEquals(1, TestSupport.DEVICE_DIR.list().length);
        // Reloading from disk proves the deletion reached storage and not only the cache.
        DeviceCache.reloadDevices();
        assertEquals("Front", DeviceCache.getDevice(0).name);
        assertEquals(2, ((ListView) main.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    @Test
    public void albumTabListsSnapshotByDateAndDeletesIt() throws Exception {
        save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        MainActivity main = open();
        // The album tab scans fileManagerDir for day folders named yyyyMMdd, each holding a
        // screenshot folder with one folder per device and channel named "<device> <channel
        // word>1".
        File day = new File(new PushPrefs(main).fileManagerDir + "20240501");
        File snapshots = new File(day, main.getString(R.string.save_screenshort));
        File folder = new File(snapshots, "Front " + main.getString(R.string.channel) + "1");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "1714550400000.jpg").createNewFile());
        row(main, 0).findViewById(R.id.btn_more).performClick();
        main.findViewById(R.id.album_layout).performClick();
        // The album is page 1 of the ViewPager; the about tab is page 2.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager_layout)).getCurrentItem());
        LinearLayout grids = main.findViewById(R.id.mainlayout);
        // One grid section per day folder, titled with the folder name reformatted as yyyy-MM-dd.
        assertEquals(1, grids.getChildCount());
        assertEquals("2024-05-01", ((TextView) grids.getChildAt(0).findViewById(R.id.titleofgrid)).getText().toString());
        GridView grid = grids.getChildAt(0).findViewById(R.id.grid_titled);
        View item = grid.getAdapter().getView(0, null, grid);
        // A grid item is named after its folder followed by the count of files inside, in ASCII
        // parentheses.
        assertEquals(main.getString(R.string.save_screenshort) + " (1)", ((TextView) item.findViewById(R.id.name)).getText().toString());
        grid.performItemClick(item, 0, 0);
        // Clicking the item starts an activity whose "pathname" extra is the screenshot folder
        // path with a trailing slash.
        assertEquals(new PushPrefs(main).fileManagerDir + "20240501/" + main.getString(R.string.save_screenshort) + "/",
                shadowOf(main).getNextStartedActivity().getStringExtra("pathname"));
        main.findViewById(R.id.edit).performClick();
        main.findViewById(R.id.select_all).performClick();
        // The delete title counts the selected files and uses full-width parentheses, unlike the
        // grid item's name.
        assertEquals(main.getString(R.string.delete) + "（1）", ((TextView) main.findViewById(R.id.delete_title)).getText().toString());
        main.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the dialog's confirm before the folder and grid are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!snapshots.exists());
        // With its only folder deleted, the day section disappears from the grid list.
        assertEquals(0, grids.getChildCount());
    }

    @Test
    public void aboutTabShowsVersionAndSettingsPage() {
        MainActivity main = open();
        main.findViewById(R.id.about_layout).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager_layout)).getCurrentItem());
        main.findViewById(R.id.set_layout).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.about_me_set).getVisibility());
        assertEquals("Version: 1.0", ((TextView) main.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void rowExtrasShowInfoAndHelp() {
        save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        MainActivity main = open();
        row(main, 0).findViewById(R.id.btn_message).performClick();
        // The message button toasts the info string followed by the device name.
        assertEquals(main.getString(R.string.info) + "Front", ShadowToast.getTextOfLatestToast());
        row(main, 0).findViewById(R.id.watch_help_btn).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        row(main, 0).findViewById(R.id.btn_more).performClick();
        // Quit closes the more panel without acting on the device and brings back the bottom bar.
        main.findViewById(R.id.quit_layout).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.more_info_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void failedRegistrationIsNotStoredAsDone() {
        PushPrefs prefs = new PushPrefs(RuntimeEnvironment.getApplication());
        MainActivity main = open();
        // the push platform binds, but no server runs to register with
        main.sendBroadcast(new Intent("on_bindresult").putExtra("on_platUid", "4711"));
        // A failed registration is shown only by the check-network toast.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.Toast_checkNetConnect)), 10000));
        assertFalse(prefs.isPushAcceptTag());
        // -1 is the user id the prefs hold while no registration has succeeded.
        assertEquals(-1, prefs.getUserId());
    }

    @Test
    public void refreshThreadEndsWithTheScreen() {
        // Runs the whole lifecycle through destroy, so the thread must stop from the activity's
        // own teardown within 2 s; the activity is still recorded so tearDown can interrupt it if
        // this check fails.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        opened.add(main);
        assertTrue(TestSupport.idleUntil(() -> !main.refreshThread.isAlive(), 2000));
    }
}

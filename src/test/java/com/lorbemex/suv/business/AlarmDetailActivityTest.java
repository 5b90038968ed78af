/*
 * Runs AlarmDetailActivity under Robolectric against one PushServer shared by the whole class. It
 * checks that alarms fetched for this install's uid are kept only for saved devices and written to
 * alarmlog.xml. It also checks that they are grouped by date or by device, marked read when
 * tapped, and deleted from edit mode. setUp clears saved devices before each test, so only the
 * devices a test saves decide which server alarms survive. Tests reread the file through a fresh
 * AlarmLogStore to check what reached disk rather than what the screen holds in memory, and
 * groupTitles is how every test checks the visible grouping.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.AlarmLog;
import com.lorbemex.suv.storage.AlarmLogStore;
import com.lorbemex.suv.storage.DeviceCache;
import com.ppyum.Hisee2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pushserver.PushServer;

/** Alarm history (H3) and deleting entries (H4), as the console's tools menu opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailActivityTest {
    /**
     * Started once in startServer and stopped through the static PushServer.stop, so every test
     * talks to the same server instance.
     */
    private static PushServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PushServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PushServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the devices saved by earlier tests, so the first test's single saved device is
        // the only one alarms can match.
        TestSupport.clearDevices();
    }

    /**
     * Saves a device into DeviceCache and returns it; the first test shows that the serial key
     * ties a server alarm to this device's name.
     */
    static DeviceInfo saveDevice(String name, String serialKey, int channels) {
        DeviceInfo device = new DeviceInfo();
        device.name = name;
        device.serialKey = serialKey;
        device.channel = channels;
        DeviceCache.saveDevice(device);
        return device;
    }

    /**
     * Builds the screen with an explicit intent and runs it through create, start and resume;
     * tests then wait on the screen's toasts rather than assume its fetch has finished.
     */
    private AlarmDetailActivity open() {
        return Robolectric.buildActivity(AlarmDetailActivity.class,
                new Intent(app, AlarmDetailActivity.class)).setup().get();
    }

    /**
     * Takes one title per child of the content layout: a child holding a listTitle view is a group
     * and gives that text, and any other child is read as a plain TextView, which is how the
     * empty-history tip shows up. For example, two date groups give "[2024-05-02, 2024-05-01]".
     */
    private static List<String> groupTitles(AlarmDetailActivity activity) {
        LinearLayout content = (LinearLayout) activity.findViewById(R.id.content);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView title = (TextView) content.getChildAt(i).findViewById(R.id.listTitle);
            titles.add(title == null ? ((TextView) content.getChildAt(i)).getText().toString() : title.getText().toString());
        }
        return titles;
    }

    @Test
    public void serverAlarmsOfKnownDevicesAreShownStoredAndGroupedByDevice() {
        // Registering gives this install its uid; of the three alarms added below, only the one
        // for this uid and the saved serial should be kept.
        int uid = TestSupport.register("4711");
        saveDevice("Door", "001A2B3C4D01", 4);
        long now = System.currentTimeMillis();
        server.addAlarm(uid, "001A2B3C4D01", 2, 3, now - 60000);
        server.addAlarm(uid, "FFFFFFFFFFFF", 2, 1, now - 50000);   // a device this phone doesn't keep
        server.addAlarm(uid + 1, "001A2B3C4D01", 3, 1, now - 40000); // another install's alarm

        AlarmDetailActivity activity = open();
        // Waits up to ten seconds for the success toast, the only sign the background fetch has
        // finished.
        assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.get_alarm_info_succeed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A new store reloads alarmlog.xml from disk, so these checks see what was written and not
        // the screen's list.
        ArrayList<AlarmLog> stored = new AlarmLogStore(app, "alarmlog.xml").load();
        assertEquals(1, stored.size());
        assertEquals("Door", stored.get(0).devName);
        // The alarm's fourth argument (3) comes back as the channel, and its third (2) as the
        // motion_detect text, so server codes are turned into labels before storing.
        assertEquals(3, stored.get(0).channel);
        assertEquals(app.getString(R.string.motion_detect), stored.get(0).type);
        assertEquals(1, groupTitles(activity).size());
        // In the default grouping the single group is headed by the alarm's date.
        assertEquals(stored.get(0).date, groupTitles(activity).get(0));

        // The second child of the bottom bar's first row switches to grouping by device, after
        // which the only header is the device name.
        LinearLayout bottom = (LinearLayout) activity.findViewById(R.id.bottom);
        ((LinearLayout) bottom.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("[Door]", groupTitles(activity).toString());

        // pull to refresh asks only from the last query on: nothing new, nothing doubled
        ShadowToast.reset();
        // Calls onRefresh directly for the pull gesture; the toast was reset just before, so the
        // wait can only see the answer to this request.
        activity.onRefresh();
        assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.not_found_new_data)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Still one stored entry after the refresh, so the alarm already kept was not stored
        // twice.
        assertEquals(1, new AlarmLogStore(app, "alarmlog.xml").load().size());
        assertEquals("[Door]", groupTitles(activity).toString());

        // tapping the entry shows its details and stores it as read
        LinearLayout content = (LinearLayout) activity.findViewById(R.id.content);
        ((ListView) content.getChildAt(0).findViewById(R.id.listContent)).performItemClick(null, 0, 0);
        // The detail dialog's message names the device of the tapped entry.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Door"));
        // The read flag is checked on a reloaded store, so it must have been saved to the file.
        assertTrue(new AlarmLogStore(app, "alarmlog.xml").load().get(0).read);
    }

    @Test
    public void deleteRemovesSelectedEntryFromStoreAndWantsASelection() {
        // Seeds two entries straight into the file with one save before the screen opens; the
        // screen then lists the newer date first.
        AlarmLogStore store = new AlarmLogStore(app, "alarmlog.xml");
        for (String date : new String[] {"2024-05-01", "2024-05-02"}) {
            AlarmLog log = new AlarmLog();
            log.devName = "Door";
            log.date = date;
            log.time = "10:00:00";
            log.type = app.getString(R.string.motion_detect);
            store.insertFirst(log);
        }
        store.save();
        AlarmDetailActivity activity = open();
        // the server doesn't know this install (uid -1): its answer changes nothing
        assertTrue(TestSupport.idleUntil(() -> !activity.progressDialog.isShowing(), 10000));
        assertEquals("[2024-05-02, 2024-05-01]", groupTitles(activity).toString());

        // Enters edit mode first; pressing delete with nothing selected only toasts
        // no_flie_selected and removes nothing.
        activity.findViewById(R.id.btnEdit).performClick();
        activity.findViewById(R.id.del).performClick();
        assertEquals(app.getString(R.string.no_flie_selected), ShadowToast.getTextOfLatestToast());

        LinearLayout content = (LinearLayout) activity.findViewById(R.id.content);
        ListView newest = (ListView) content.getChildAt(0).findViewById(R.id.listContent);
        // In edit mode, tapping the first row of the first group selects it instead of opening
        // details, so the next delete removes the 2024-05-02 entry.
        newest.performItemClick(null, 0, 0);
        activity.findViewById(R.id.del).performClick();

        ArrayList<AlarmLog> left = new AlarmLogStore(app, "alarmlog.xml").load();
        assertEquals(1, left.size());
        assertEquals("2024-05-01", left.get(0).date);
        assertEquals("[2024-05-01]", groupTitles(activity).toString());
        // The edit button is visible after the delete, which the second round below needs in order
        // to enter edit mode again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());

        activity.findViewById(R.id.btnEdit).performClick();
        // Select-all followed by delete empties the file, and the content layout's only child
        // becomes the no_alarmlog_tip text.
        activity.findViewById(R.id.btnAllSelect).performClick();
        activity.findViewById(R.id.del).performClick();
        assertTrue(new AlarmLogStore(app, "alarmlog.xml").load().isEmpty());
        assertEquals("[" + app.getString(R.string.no_alarmlog_tip) + "]", groupTitles(activity).toString());
    }

    @Test
    public void loadingTheStoredAlarmsClosesTheFile() {
        AlarmLogStore store = new AlarmLogStore(app, "alarmlog.xml");
        AlarmLog log = new AlarmLog();
        log.devName = "Door";
        store.insertFirst(log);
        store.save();

        assertEquals(1, new AlarmLogStore(app, "alarmlog.xml").load().size());
        // After load returns, TestSupport.isOpen must find no stream still open on alarmlog.xml.
        assertFalse(TestSupport.isOpen(app.getFileStreamPath("alarmlog.xml")));
    }
}

/*
 * Drives the alarm-subscription screen under Robolectric against a local push server that is
 * started once for the whole class. Each test saves a device, opens the screen with a device index
 * and channel as intent extras, and then works the channel dialog, the type boxes and the save or
 * refresh buttons. Server replies arrive asynchronously, so every result is polled with
 * TestSupport.idleUntil until the expected toast, dialog or checkbox appears. The server is shared
 * static state, and the refusal test stops it and starts it again. setUp clears the saved devices
 * so that index 0 always means the device the test just saved.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pushserver.PushServer;

/** Alarm subscription per device, channel and type (H2), as the console's tools menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class PushSetActivityTest {
    private static PushServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, so whatever one test stores on it stays there
        // for the tests that follow.
        server = PushServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PushServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Devices left from an earlier test would shift the position passed as "push_config", so
        // each test starts from an empty list.
        TestSupport.clearDevices();
    }

    /**
     * Runs the screen through create, start and resume. "push_config" is the device's position in
     * the saved list and "chl" is the channel. With channel 0 the refresh button starts disabled;
     * with a single channel such as 2 it is enabled and that channel is read at once.
     */
    private PushSetActivity open(int deviceIndex, int channel) {
        Intent intent = new Intent(app, PushSetActivity.class);
        intent.putExtra("push_config", deviceIndex);
        intent.putExtra("chl", channel);
        return Robolectric.buildActivity(PushSetActivity.class, intent).setup().get();
    }

    /** Opens the channel bar's dialog, toggles the given rows (0 is "select all") and confirms. */
    private static void chooseChannels(PushSetActivity activity, int... rows) {
        // The channel bar opens a dialog; because it is the last dialog shown, getLatestDialog
        // returns it.
        activity.findViewById(R.id.multiItemBar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.cd_listview);
        for (int row : rows) {
            // Position and id are both the row number and the view is null. Each click toggles a
            // row, so clicking the same row twice leaves it as it was.
            list.performItemClick(null, row, row);
        }
        // Only the dialog's ok applies the toggled rows to the screen.
        dialog.findViewById(R.id.ok).performClick();
    }

    /**
     * Looks only at the latest toast, so a matching toast that a newer one has replaced no longer
     * counts. Calling equals on the expected text means a missing toast gives false rather than an
     * exception.
     */
    private static boolean answered(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionForTwoChannelsAndTwoTypesIsReadBack() {
        // Registers the install first, so the server accepts the save. The refusal test skips this
        // step and the same save is refused.
        TestSupport.register("4711");
        DeviceInfo device = AlarmDetailActivityTest.saveDevice("Door", "001A2B3C4D01", 4);
        PushSetActivity activity = open(0, 0);
        // Channel 0 leaves no single channel chosen, so there is no subscription to read back yet.
        assertFalse(activity.findViewById(R.id.btnRefresh).isEnabled());

        // The dialog starts with all four channels chosen, so toggling rows 3 and 4 removes
        // channels 3 and 4.
        chooseChannels(activity, 3, 4);          // channels 1 and 2 stay chosen
        // Ticks type 2 by its box and type 4 by its label; the read-back below expects exactly
        // these two types.
        activity.findViewById(R.id.ok2).performClick();
        activity.findViewById(R.id.type4).performClick();
        activity.findViewById(R.id.savebutton).performClick();
        // The save reply is asynchronous; the success toast is polled for up to 10 s.
        assertTrue(TestSupport.idleUntil(() -> answered(app.getString(R.string.push_set_succeed)), 10000));
        // The saved device's flagB is set once the save succeeds; ShowAlarmActivityTest sets the
        // same flag to mark a device as subscribed.
        assertTrue(device.flagB);

        // choosing channel 2 alone reads its subscription into the boxes
        chooseChannels(activity, 1);
        // Removing channel 1 from {1, 2} leaves one channel, which enables refresh and starts a
        // read.
        assertTrue(activity.findViewById(R.id.btnRefresh).isEnabled());
        // The boxes are filled when the asynchronous reply arrives, so a checked ok4 is the sign
        // that the read has finished.
        assertTrue(TestSupport.idleUntil(() -> ((CheckBox) activity.findViewById(R.id.ok4)).isChecked(), 10000));
        int[] boxes = {R.id.ok2, R.id.ok3, R.id.ok4, R.id.ok5, R.id.ok6, R.id.ok7, R.id.ok8};
        String checked = "";
        for (int i = 0; i < boxes.length; i++) {
            // Box i stands for type i + 2 because the array starts at ok2. With types 2 and 4
            // checked, i = 0 adds "2" and i = 2 adds "4", which gives "24".
            checked += ((CheckBox) activity.findViewById(boxes[i])).isChecked() ? (i + 2) : "";
        }
        // "24" proves that types 2 and 4 came back and types 3 and 5 to 8 did not.
        assertEquals("24", checked);

        // the refresh button reads it again
        activity.findViewById(R.id.ok2).performClick();
        // ok2 was just unchecked only on the screen. Refresh reloads from the server, and the
        // check coming back on ok2 shows that the reload replaced the local change.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertTrue(TestSupport.idleUntil(() -> ((CheckBox) activity.findViewById(R.id.ok2)).isChecked(), 10000));
    }

    @Test
    public void unknownInstallIsAskedToRegisterAndHelpOpensAppSettings() {
        // No registration is made, so the server does not know this install.
        AlarmDetailActivityTest.saveDevice("Door", "001A2B3C4D01", 4);
        PushSetActivity activity = open(0, 2);   // one channel: its subscription is read at once
        assertTrue(activity.findViewById(R.id.btnRefresh).isEnabled());
        // Checks for null before reading the message, because no alert may have been shown when
        // polling starts.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.no_regiest)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_regiest), shadowOf(ask).getMessage().toString());
        // binding waits for a bind result that no running push service sends again, and times out
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a newer dialog than the register question, the binding one, to appear and then
        // close when the bind wait times out.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != ask
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // The timeout is reported only by this toast.
        assertEquals(app.getString(R.string.bindpushplat_outtime), ShadowToast.getTextOfLatestToast());

        // "go there" reads the stored maker; one without its own screen gets the app details
        activity.findViewById(R.id.push_help_image).performClick();
        // Confirms the help dialog's "go there".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks still pending so that the settings screen is actually
        // started.
        TestSupport.idleFor(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The fallback opens the app details screen with a package URI whose scheme-specific part
        // is this app's package name.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void refusedSaveAndFailedRegistrationAreNotTakenForSuccess() throws Exception {
        // Again no registration, so the save below is refused.
        AlarmDetailActivityTest.saveDevice("Door", "001A2B3C4D01", 4);
        // Kept to check afterwards that the failed registration stored nothing.
        PushPrefs prefs = new PushPrefs(app);
        PushSetActivity activity = open(0, 0);
        activity.findViewById(R.id.ok2).performClick();
        // Saves type 2 with channel 0 as opened, without changing the channel choice.
        activity.findViewById(R.id.savebutton).performClick();
        // the server doesn't know this install: it refuses the save and the app asks to register
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        // showedToast looks at every toast shown, not only the latest, so success was never
        // reported at any point.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.push_set_succeed)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_regiest), shadowOf(ask).getMessage().toString());

        // the push platform binds, but the server is gone when the install registers
        PushServer.stop();
        // The finally block restarts the server so that later tests in this class, and the stop in
        // stopServer, still find one running.
        try {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleFor(0);
            // Sends the push platform's bind result with its platform uid by hand. It is sent
            // after idling so the screen's receiver is already registered.
            app.sendBroadcast(new Intent("on_bindresult").putExtra("on_platUid", "4711"));
            assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.Toast_checkNetConnect)), 10000));
            // A user id of -1 and a cleared accept tag show that nothing from the failed
            // registration was kept.
            assertEquals(-1, prefs.getUserId());
            assertFalse(prefs.isPushAcceptTag());
        } finally {
            // Reassigns the static field to the new instance.
            server = PushServer.start();
        }
    }
}

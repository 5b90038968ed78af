/*
 * Drives LocalSetActivity by tapping a setting's label and then a row of the popup list it opens,
 * and checks what reaches PushPrefs and what the labels show. Each test builds PushPrefs on the
 * same Application as the activity, so values written through the screen are visible both to the
 * test and to a second activity opened later. The accept-push tests idle the main looper through
 * TestSupport.idleUntil, because the switch only settles after a bind or registration outcome
 * arrives as a broadcast, a toast or a timeout.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Local settings (I1) and the accept-push switch (H6). */
@RunWith(RobolectricTestRunner.class)
public class LocalSetActivityTest {
    /**
     * Application the activity runs in; it also supplies the strings and the PushPrefs the
     * assertions compare with.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private LocalSetActivity open() {
        // setup() runs create, start and resume, so the labels already show the stored prefs when
        // the activity is returned.
        return Robolectric.buildActivity(LocalSetActivity.class).setup().get();
    }

    /** Taps a label, then the given row of the popup list it opens. */
    private static TextView choose(LocalSetActivity activity, int labelId, int row) {
        TextView label = (TextView) activity.findViewById(labelId);
        label.performClick();
        // Fires the item listener of the popup list the label click filled, with position and id
        // both set to row and no row view.
        activity.groupListView.performItemClick(null, row, row);
        return label;
    }

    @Test
    public void notificationStyleIsStoredAndShownOnReopen() {
        PushPrefs prefs = new PushPrefs(app);
        LocalSetActivity activity = open();
        // The default notification style is checked before any choice, so the reopen check below
        // proves a change was stored.
        assertEquals(app.getString(R.string.suspension), ((TextView) activity.findViewById(R.id.alarm_mode_show)).getText());

        choose(activity, R.id.alarm_mode_show, 1);
        choose(activity, R.id.recode_channel_show, 0);
        choose(activity, R.id.preview_show, 0);
        choose(activity, R.id.StreamMode, 1);
        // The four checks pair with the four choices in order, and a stored value need not equal
        // its row: preview row 0 is stored as -1, and row 0 of the second label as false.
        assertEquals(1, prefs.getNotifyStyle());
        assertFalse(prefs.isAutoOpen());
        assertEquals(-1, prefs.getTileOrDraw());
        assertEquals(1, prefs.getStreamMode());

        // A fresh activity reads the same prefs, so its labels show the stored choices instead of
        // the defaults.
        activity = open();
        assertEquals(app.getString(R.string.requisition), ((TextView) activity.findViewById(R.id.alarm_mode_show)).getText());
        assertEquals(app.getString(R.string.xml_alarmClose), ((TextView) activity.findViewById(R.id.recode_channel_show)).getText());
        assertEquals(app.getString(R.string.tile), ((TextView) activity.findViewById(R.id.preview_show)).getText());
        assertEquals(app.getString(R.string.single_panel_stream), ((TextView) activity.findViewById(R.id.StreamMode)).getText());
    }

    @Test
    public void acceptPushOnWaitsForBindAndOffIsLocal() {
        PushPrefs prefs = new PushPrefs(app);
        LocalSetActivity activity = open();
        TextView label = choose(activity, R.id.accept_push_show, 1);
        // The flag is written as soon as row 1 is picked, before any bind result exists.
        assertTrue(prefs.isPushAcceptTag());
        // binding waits for a bind result that no running push service sends again, and times out
        assertEquals(app.getString(R.string.xml_alarmOpen), label.getText());
        assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.xml_alarmClose).equals(label.getText()), 10000));
        assertEquals(app.getString(R.string.bindpushplat_outtime), ShadowToast.getTextOfLatestToast());

        // Turning the switch off is checked at once, with no idling, so it waits on no bind
        // result.
        choose(activity, R.id.accept_push_show, 0);
        assertFalse(prefs.isPushAcceptTag());
    }

    @Test
    public void failedBindOrRegistrationLeavesAcceptPushClosed() {
        PushPrefs prefs = new PushPrefs(app);
        LocalSetActivity activity = open();
        // no bind result comes: binding times out
        TextView label = choose(activity, R.id.accept_push_show, 1);
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.bindpushplat_outtime)), 10000));
        // The flag written on the pick is cleared again once the bind times out.
        assertFalse(prefs.isPushAcceptTag());

        // turning it on again binds, but no server answers the registration
        choose(activity, R.id.accept_push_show, 1);
        // Sending the bind-result broadcast by hand moves the flow past binding to registration,
        // which then fails with the check-network toast.
        app.sendBroadcast(new Intent("on_bindresult").putExtra("on_platUid", "4711"));
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.Toast_checkNetConnect)), 10000));
        assertFalse(prefs.isPushAcceptTag());
        // label is the view returned by the first choose, so it shows the state after the failed
        // registration.
        assertEquals(app.getString(R.string.xml_alarmClose), label.getText());
    }
}

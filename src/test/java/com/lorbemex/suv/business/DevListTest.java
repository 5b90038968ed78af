/*
 * Exercises DevList under Robolectric against one PushServer shared by the class, covering its
 * device rows and its account panels: registration, login, password retrieval, log-off and syncing
 * the deletion of cloud devices. setUp clears saved devices and the static onlineUserName, so each
 * screen starts with no one logged in. open saves "lomen" before building the screen, and account
 * creates a server account holding HS2000AB, which a login adds to DeviceCache. Server answers
 * surface as toasts, so the toast helper idles the main looper until the expected one appears.
 */
package com.lorbemex.suv.business;

import static com.lorbemex.suv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pushserver.PushServer;

/**
 * The older device list DevList and its cloud-account panels (issue 12) against the server stand-in.
 * Its account panels show only while a saved device is named "lomen".
 */
@RunWith(RobolectricTestRunner.class)
public class DevListTest {
    private static PushServer server;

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
        TestSupport.clearDevices();
        DevList.onlineUserName = null;
    }

    private static DeviceInfo save(String name) {
        // Every saved device shares the same address, credentials, four channels and serial, so
        // only the name differs.
        return TestSupport.saveDevice(name, "192.168.1.20", "admin", "admin", 4, "001A2B3C4D01");
    }

    private static DevList open() {
        save("lomen");
        return Robolectric.buildActivity(DevList.class, new Intent()).setup().get();
    }

    private static void type(DevList list, int id, String text) {
        ((EditText) list.findViewById(id)).setText(text);
    }

    private static void click(DevList list, int id) {
        list.findViewById(id).performClick();
    }

    private static boolean toast(DevList list, int res) {
        // showedToast matches any toast shown so far in the test, not just the latest, within ten
        // seconds.
        return idleUntil(() -> ShadowToast.showedToast(list.getString(res)), 10000);
    }

    /** The user panel's button opens the login page; logs in there. */
    private static void login(DevList list, String name, String password) {
        // The panel button opens the login page only while no user is logged in; with a user it
        // opens the log-off page, as logOffAndSwitchUser relies on.
        click(list, R.id.user_config);
        type(list, R.id.editText2, name);
        type(list, R.id.editText1, password);
        click(list, R.id.button2);
    }

    /** An account made elsewhere, holding one device of the P2P stand-in. */
    private static int account(String name) throws Exception {
        int userId = server.addAccount(name, "secret", name + "@example.com");
        // The account's single device appears locally under the name cloudnvr with eight channels.
        server.addAccountDevice(name, "HS2000AB", "cloudnvr", "HS2000AB", 6001, 8, "Admin", "");
        return userId;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < DeviceCache.getDeviceCount(); i++) {
            if (DeviceCache.getDevices().get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String rowName(ListView rows, int position) {
        // Lays out the list's rows, so getChildAt finds a row view at the position.
        shadowOf(rows).populateItems();
        return ((TextView) rows.getChildAt(position).findViewById(R.id.device_name_textview)).getText().toString();
    }

    @Test
    public void liveConsoleOpensListWithAccountPanel() {
        DeviceInfo lomen = save("lomen");
        // Presses the live console's device-list button and builds DevList from the intent it
        // started, as a user would reach it.
        ActivityController<SuperMEyeActivity> live = Robolectric.buildActivity(SuperMEyeActivity.class).setup();
        live.get().findViewById(R.id.devicelistBtn).performClick();
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        DevList list = Robolectric.buildActivity(DevList.class, intent).setup().get();
        live.pause().stop().destroy();
        DeviceManager.removeDevice(lomen);

        assertEquals(View.VISIBLE, list.findViewById(R.id.account_container).getVisibility());
        ListView rows = list.findViewById(R.id.listView1);
        assertEquals(2, rows.getAdapter().getCount()); // the device and the add row
        assertEquals("lomen", rowName(rows, 0));
        // The login button stays hidden until the user panel's button is pressed.
        assertFalse(list.findViewById(R.id.button2).isShown());
        click(list, R.id.user_config); // no user yet: the login page
        assertTrue(list.findViewById(R.id.button2).isShown());

        // Tapping a device row starts DevManagerActivity with that device, whose name field comes
        // prefilled.
        rows.performItemClick(rows.getChildAt(0), 0, 0); // tap: edit the device
        DevManagerActivity edit = Robolectric.buildActivity(DevManagerActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("lomen", ((EditText) edit.findViewById(R.id.device_name_edit)).getText().toString());
        click(list, R.id.add_button);
        assertEquals(DevManagerActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trailingBlankRowOpensNothing() {
        DevList list = open();
        ListView rows = list.findViewById(R.id.listView1);
        shadowOf(rows).populateItems();
        // The trailing row sits at the position equal to the device count; a long press on it
        // returns false and shows no dialog, and a tap starts nothing and removes nothing.
        int blank = DeviceCache.getDeviceCount();
        assertEquals(blank + 1, rows.getAdapter().getCount());
        assertFalse(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(blank), blank, blank));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rows.performItemClick(rows.getChildAt(blank), blank, blank);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(1, DeviceCache.getDeviceCount());
    }

    @Test
    public void panelsHiddenWithoutLomen() {
        save("garage");
        DevList list = Robolectric.buildActivity(DevList.class, new Intent()).setup().get();
        // With only "garage" saved, account_container is GONE.
        assertEquals(View.GONE, list.findViewById(R.id.account_container).getVisibility());
    }

    @Test
    public void registerThenNameTaken() {
        DevList list = open();
        click(list, R.id.user_config);
        // checkedTextView2 opens the registration page; a three-letter name is refused with
        // account_length.
        click(list, R.id.checkedTextView2);
        type(list, R.id.user_name_editview, "abc");
        click(list, R.id.enrollsurebtn);
        assertTrue(toast(list, R.string.account_length));

        type(list, R.id.user_name_editview, "alice1");
        type(list, R.id.email_editview, "alice@example.com");
        type(list, R.id.password_editview, "pw1234");
        type(list, R.id.confirm_editview, "pw1234");
        click(list, R.id.enrollsurebtn);
        assertTrue(toast(list, R.string.registration_successful));
        // Confirming the success dialog returns to the login page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewById(R.id.button2).isShown()); // back on the login page

        // Submitting the same fields again reports the name as taken, while the new account can
        // still log in.
        click(list, R.id.checkedTextView2);
        click(list, R.id.enrollsurebtn);
        assertTrue(toast(list, R.string.user_already_exists));
        login(list, "alice1", "pw1234"); // the new account logs in
        assertTrue(toast(list, R.string.login_succeess));
    }

    @Test
    public void loginAddsAccountDevices() throws Exception {
        int userId = account("bob12");
        DevList list = open();
        // checkBox1 remembers the user; the CloudUserID preference is stored, so a fresh DevList
        // shows the name even after onlineUserName is cleared.
        click(list, R.id.checkBox1); // remember
        login(list, "bob12", "secret");
        assertTrue(toast(list, R.string.login_succeess));
        ListView rows = list.findViewById(R.id.listView1);
        // Three rows: lomen, the account's cloudnvr and the add row.
        assertEquals(3, rows.getAdapter().getCount());
        DeviceInfo cloud = DeviceCache.getDevices().get(indexOf("cloudnvr"));
        // The added device is marked flagC and keeps the account's eight channels.
        assertTrue(cloud.flagC);
        assertEquals(8, cloud.channel);
        assertEquals("cloudnvr", rowName(rows, indexOf("cloudnvr")));
        assertTrue(list.findViewById(R.id.user_config).isShown());
        assertEquals("bob12", ((TextView) list.findViewById(R.id.user_name_online)).getText().toString());
        assertEquals(userId, new PushPrefs(list).prefs.getInt("CloudUserID", -1));
        DevList.onlineUserName = null; // a later start shows the remembered user
        list = Robolectric.buildActivity(DevList.class, new Intent()).setup().get();
        assertEquals("bob12", ((TextView) list.findViewById(R.id.user_name_online)).getText().toString());
    }

    @Test
    public void loginRejections() throws Exception {
        account("carol");
        DevList list = open();
        // Each rejection has its own toast, a wrong password gives user_name_unknown, and no
        // device is added.
        login(list, "", "secret");
        assertTrue(toast(list, R.string.check_input));
        login(list, "carol", "");
        assertTrue(toast(list, R.string.check_input_password));
        login(list, "carol", "wrong");
        assertTrue(toast(list, R.string.user_name_unknown));
        assertEquals(1, DeviceCache.getDeviceCount());
    }

    @Test
    public void deletingCloudDeviceSyncsIt() throws Exception {
        account("dave1");
        DevList list = open();
        login(list, "dave1", "secret");
        // Waits for the login to add the cloud device, since the checks below need its row.
        assertTrue(idleUntil(() -> DeviceCache.getDeviceCount() == 2, 10000));
        ListView rows = list.findViewById(R.id.listView1);
        shadowOf(rows).populateItems();
        int at = indexOf("cloudnvr");

        // A long press opens a dialog titled with delete_device, ":" and the device name; the
        // negative button keeps the device.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(at), at, at);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.delete_device) + ":cloudnvr?",
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, DeviceCache.getDeviceCount());

        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(at), at, at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the device locally, and the server's answer toasts
        // cloud_synchronous_success; the list drops back to lomen plus the add row.
        assertTrue(toast(list, R.string.cloud_synchronous_success)); // the account dropped it
        assertEquals(-1, indexOf("cloudnvr"));
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void retrievePassword() throws Exception {
        account("erin1");
        DevList list = open();
        click(list, R.id.user_config);
        // checkedTextView1 opens password retrieval; an unknown address toasts email_not_exist,
        // and the account's own address toasts emailsend_success.
        click(list, R.id.checkedTextView1);
        type(list, R.id.email, "nobody@example.com");
        click(list, R.id.retrieve);
        assertTrue(toast(list, R.string.email_not_exist));
        type(list, R.id.email, "erin1@example.com");
        click(list, R.id.retrieve);
        assertTrue(toast(list, R.string.emailsend_success));
    }

    @Test
    public void logOffAndSwitchUser() throws Exception {
        account("frank");
        DevList list = open();
        login(list, "frank", "secret");
        assertTrue(toast(list, R.string.login_succeess));
        click(list, R.id.user_config);
        assertEquals("frank", ((TextView) list.findViewById(R.id.log_off_username)).getText().toString());
        // change_user_button logs the user out, removes the account's device and shows the login
        // page with an empty name field.
        click(list, R.id.change_user_button); // the cloud device goes, the login page shows
        assertTrue(list.findViewById(R.id.button2).isShown());
        assertEquals(-1, indexOf("cloudnvr"));
        assertEquals("", ((TextView) list.findViewById(R.id.editText2)).getText().toString());

        login(list, "frank", "secret");
        assertTrue(idleUntil(() -> DeviceCache.getDeviceCount() == 2, 10000));
        click(list, R.id.user_config);
        // log_off_button also drops the cloud device and clears the shown name. CloudUserID is
        // read with default 0, so the expected -1 must have been written.
        click(list, R.id.log_off_button);
        assertTrue(list.findViewById(R.id.user_config).isShown());
        assertEquals(1, DeviceCache.getDeviceCount());
        assertEquals(2, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals("", ((TextView) list.findViewById(R.id.user_name_online)).getText().toString());
        assertEquals(-1, new PushPrefs(list).prefs.getInt("CloudUserID", 0));
    }
}

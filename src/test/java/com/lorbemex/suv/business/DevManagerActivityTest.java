/*
 * Robolectric tests drive the device add and edit form through the same taps a user makes. They
 * then check the toasts it shows and what the device cache and its storage folder hold afterwards.
 * Forms are reached from the main list's rows, from a hand-built intent carrying a "device"
 * position, or from the LAN search and QR scanner screens, whose results are fed back into the
 * form. A save counts as done once the form is finishing, which TestSupport.idleUntil waits for.
 * The cache is then reloaded before devices are read back, so the asserts see stored data and not
 * only what the form holds in memory.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.ppyum.Hisee2.R;
import com.zf.myzxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DevManagerActivityTest {
    @Before
    public void setUp() {
        // Runs before every test so each one starts from the same cache and folder state; counts
        // such as 0 in emptyUidShowsToastAndSavesNothing depend on it.
        MainActivityTest.reset();
    }

    @After
    public void tearDown() {
        // Stops the refresh that MainActivityTest.open starts, so it does not carry over into the
        // next test.
        MainActivityTest.stopRefresh();
    }

    /** Opens the add form the way the device list's add row does. */
    private ActivityController<DevManagerActivity> openAddForm() {
        MainActivity main = MainActivityTest.open();
        // Row 0 holds the add image that starts the form.
        MainActivityTest.row(main, 0).findViewById(R.id.add_device_imageview).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is checked to target DevManagerActivity before the form is built from
        // it, so a wrong target fails here and not at a later assert.
        assertEquals(DevManagerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its fields exist and can
        // be filled straight away.
        return Robolectric.buildActivity(DevManagerActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        // Works for any TextView, including the EditText fields, and returns a plain String so
        // assertEquals compares content, not CharSequence identity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets all four fields on every call, so a later call replaces every value an earlier one
     * typed.
     */
    private static void fill(Activity activity, String name, String uid, String user, String password) {
        ((EditText) activity.findViewById(R.id.device_name_edit)).setText(name);
        ((EditText) activity.findViewById(R.id.deivce_uid_edit)).setText(uid);
        ((EditText) activity.findViewById(R.id.user_name_edit)).setText(user);
        ((EditText) activity.findViewById(R.id.user_pw_edit)).setText(password);
    }

    @Test
    public void emptyUidShowsToastAndSavesNothing() {
        DevManagerActivity form = openAddForm().get();
        // The UID is a single space, so this expects the form to treat a blank UID as empty and
        // refuse with dev_ip_non.
        fill(form, "Yard", " ", "Admin", "");
        form.findViewById(R.id.save_btn).performClick();
        assertEquals(form.getString(R.string.dev_ip_non), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceCache.getDeviceCount());
        // Nothing may reach storage: the device folder either does not exist or has no entries.
        assertTrue(!TestSupport.DEVICE_DIR.exists() || TestSupport.DEVICE_DIR.list().length == 0);
    }

    @Test
    public void addRefusesTakenNameTakenUidAndPlus() {
        MainActivityTest.save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        DevManagerActivity form = openAddForm().get();
        // Same name as Front with an unused UID: the name check must refuse with
        // device_exist_name.
        fill(form, "Front", "HS2000AB", "Admin", "");
        form.findViewById(R.id.save_btn).performClick();
        assertEquals(form.getString(R.string.device_exist_name), ShadowToast.getTextOfLatestToast());
        // A new name containing '+' must get not_allow_charactor even though the UID is free.
        fill(form, "Yard+1", "HS2000AB", "Admin", "");
        form.findViewById(R.id.save_btn).performClick();
        assertEquals(form.getString(R.string.not_allow_charactor), ShadowToast.getTextOfLatestToast());
        // A free name but Front's address in the UID field must get device_exist_ip; three
        // refusals in a row also show the form stays open after each toast.
        fill(form, "Yard", "192.168.1.20", "admin", "admin");
        form.findViewById(R.id.save_btn).performClick();
        assertEquals(form.getString(R.string.device_exist_ip), ShadowToast.getTextOfLatestToast());
        // After the three refusals only Front exists, both in the cache and as one entry in the
        // device folder.
        assertEquals(1, DeviceCache.getDeviceCount());
        assertEquals(1, TestSupport.DEVICE_DIR.list().length);
    }

    @Test
    public void validAddSavesDeviceWithMacAndChannels() {
        MainActivityTest.save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        DevManagerActivity form = openAddForm().get();
        fill(form, "Yard", "HS2000AB", "Admin", "");
        form.findViewById(R.id.save_btn).performClick();
        // The assert fails if the form never finishes within the 15000 limit passed to idleUntil.
        assertTrue(TestSupport.idleUntil(form::isFinishing, 15000));
        DeviceCache.reloadDevices();
        DeviceInfo yard = MainActivityTest.find("Yard");
        // The expected key is Front's 001A2B3C4D01 with its last value raised by one,
        // 001A2B3C4D02, and 8 channels; Front's own key must stay as it was.
        assertEquals("001A2B3C4D02", yard.serialKey);
        assertEquals(8, yard.channel);
        assertEquals("001A2B3C4D01", MainActivityTest.find("Front").serialKey);
    }

    @Test
    public void editSavesChangesAndReadsTheEditedDevice() {
        MainActivityTest.save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        MainActivityTest.save("Yard", "HS2000AB", "Admin", "", "001A2B3C4D02");
        MainActivity main = MainActivityTest.open();
        // Position 0's key and the other device's name are taken before the edit, because the
        // edited name changes and the assertions look devices up by name afterwards.
        DeviceInfo edited = DeviceCache.getDevice(0);
        String mac = edited.serialKey;
        String other = DeviceCache.getDevice(1).name;
        // The row's more button reveals edit_layout, whose click starts the form for that device.
        MainActivityTest.row(main, 0).findViewById(R.id.btn_more).performClick();
        main.findViewById(R.id.edit_layout).performClick();
        DevManagerActivity form = Robolectric.buildActivity(DevManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The edit form must show the device's ip in the UID field.
        assertEquals(edited.ip, text(form, R.id.deivce_uid_edit));
        ((EditText) form.findViewById(R.id.device_name_edit)).setText("Gate");
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(TestSupport.idleUntil(form::isFinishing, 15000));
        DeviceCache.reloadDevices();
        assertEquals(2, DeviceCache.getDeviceCount());
        assertEquals(mac, MainActivityTest.find("Gate").serialKey);
        // The expected channel count follows the key: a key ending in 02, which is Yard's, keeps 8
        // channels, any other 4, so the check holds whichever device sits at position 0.
        assertEquals(mac.endsWith("02") ? 8 : 4, MainActivityTest.find("Gate").channel);
        // The other device must not have taken over the edited device's key.
        assertTrue(!mac.equals(MainActivityTest.find(other).serialKey));
    }

    @Test
    public void lanSearchFillsForm() {
        ActivityController<DevManagerActivity> controller = openAddForm();
        DevManagerActivity form = controller.get();
        // Opens NetSearchActivity from the form; the intent it starts is used to build the search
        // screen.
        form.findViewById(R.id.net_search_layout).performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        NetSearchActivity search = Robolectric.buildActivity(NetSearchActivity.class, intent).setup().get();
        RelativeLayout tiles = search.findViewById(R.id.search_show_layout);
        // Result tiles are added later, so the test idles until at least one exists, and the first
        // must carry the UID HS3000CD as its tag.
        assertTrue(TestSupport.idleUntil(() -> tiles.getChildCount() > 0, 15000));
        View tile = tiles.getChildAt(0);
        assertEquals("HS3000CD", tile.getTag());
        tile.performClick();
        assertTrue(search.isFinishing());
        // Tapping the tile finishes the search and starts an intent back to the form;
        // controller.newIntent delivers it to the same form instance.
        controller.newIntent(shadowOf(search).getNextStartedActivity());
        // The found UID fills both the UID and name fields, and the user name is expected to be
        // Admin.
        assertEquals("HS3000CD", text(form, R.id.deivce_uid_edit));
        assertEquals("HS3000CD", text(form, R.id.device_name_edit));
        assertEquals("Admin", text(form, R.id.user_name_edit));
    }

    /** Puts a QR code of the text where the scanner stand-in takes its camera frame from. */
    private static void qrPicture(Activity activity, String text) throws Exception {
        // Encodes the text as a 120 by 120 QR matrix; every set module becomes an opaque black
        // pixel and every clear one an opaque white pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                picture.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // Written as capture.png in the activity's external files directory at PNG quality 100; it
        // must exist before scan builds CaptureActivity.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "capture.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the scanner the form started and hands its result back to the form. */
    private static void scan(DevManagerActivity form) {
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // Building the capture with setup() is enough for it to set RESULT_OK, which the next line
        // requires.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Hands the capture's result to the form together with the request intent, as
        // onActivityResult would receive it.
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    }

    /** The edit form of the cached device at a position, as a tap on the device list's row opens it. */
    private static DevManagerActivity openEditForm(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevManagerActivity.class);
        // The extra holds the cache position of the device to edit, not the device itself.
        intent.putExtra("device", position);
        return Robolectric.buildActivity(DevManagerActivity.class, intent).setup().get();
    }

    @Test
    public void qrPictureFillsForm() throws Exception {
        DevManagerActivity form = openAddForm().get();
        // The form must take HS2000AB from the scanned ID:HS2000AB text as the UID and put Admin
        // in the user name.
        qrPicture(form, "ID:HS2000AB");
        form.findViewById(R.id.qr_code_layout).performClick();
        scan(form);
        assertEquals("HS2000AB", text(form, R.id.deivce_uid_edit));
        assertEquals("Admin", text(form, R.id.user_name_edit));
    }

    @Test
    public void qrJumpFromSearchScansAndSavesTheDevice() throws Exception {
        // Here the scanner is reached from the search screen's QR image, with no main list or add
        // row involved.
        NetSearchActivity search = Robolectric.buildActivity(NetSearchActivity.class).setup().get();
        search.findViewById(R.id.qr_code_img).performClick();
        // The picture is written after the tap but before the form that scans is built, so scan
        // finds it.
        qrPicture(search, "ID:HS2000AB");
        DevManagerActivity form = Robolectric.buildActivity(DevManagerActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        scan(form);
        assertEquals("HS2000AB", text(form, R.id.deivce_uid_edit));
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(TestSupport.idleUntil(form::isFinishing, 15000));
        DeviceCache.reloadDevices();
        // With no device saved before, exactly one exists afterwards, and it is found by its UID
        // as its name since no name was typed.
        assertEquals(1, DeviceCache.getDeviceCount());
        assertEquals("HS2000AB", MainActivityTest.find("HS2000AB").ip);
    }

    @Test
    public void secondSaveOfAnEditKeepsTheOtherDevice() {
        MainActivityTest.save("Front", "192.168.1.20", "admin", "admin", "001A2B3C4D01");
        MainActivityTest.save("Yard", "HS2000AB", "Admin", "", "001A2B3C4D02");
        DevManagerActivity form = openEditForm(0);
        ((EditText) form.findViewById(R.id.device_name_edit)).setText("Gate");
        form.findViewById(R.id.save_btn).performClick();
        ShadowDialog.getLatestDialog().cancel(); // back on the spinner, then a corrected second save
        fill(form, "Gate2", "192.168.1.64", "admin", "123456");
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(TestSupport.idleUntil(form::isFinishing, 15000));
        DeviceCache.reloadDevices();
        assertEquals(2, DeviceCache.getDeviceCount());
        // Yard keeps its address HS2000AB, so neither save overwrote the other device.
        assertEquals("HS2000AB", MainActivityTest.find("Yard").ip);
        assertEquals("192.168.1.64", MainActivityTest.find("Gate2").ip);
    }

    @Test
    public void editOnWifiOfACloudDeviceWithAUidSaves() {
        DeviceInfo cloud = new DeviceInfo(); // as the cloud login stores an account's device
        cloud.name = "cloudnvr";
        cloud.ip = "HS2000AB";
        cloud.deviceId = "HS2000AB";
        cloud.user = "Admin";
        cloud.password = "";
        cloud.port = 6001;
        cloud.serialKey = "001A2B3C4D02";
        DeviceCache.saveDevice(cloud);
        DevManagerActivity form = openEditForm(0);
        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to the form's ConnectivityManager before saving, so
        // the save runs with Wi-Fi up.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((EditText) form.findViewById(R.id.device_name_edit)).setText("Office");
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(TestSupport.idleUntil(form::isFinishing, 15000));
        DeviceCache.reloadDevices();
        // The edit must still leave one device, now named Office, keeping HS2000AB as its ip.
        assertEquals(1, DeviceCache.getDeviceCount());
        assertEquals("HS2000AB", MainActivityTest.find("Office").ip);
    }
}

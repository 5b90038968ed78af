/*
 * Feeds alarm broadcasts to MyPushMessageReceiver and checks what the user sees. With the default
 * notify style that is a popup view added through the WindowManager; with NotifyStyle 1 it is a
 * system notification. setUp turns push on and puts one device, "HS2000AB" named Shop with flagB
 * set, into the static DeviceCache. Tests then add devices, or clear flagB or the push setting, to
 * see alarms shown or dropped. The receiver keeps its popup, window manager, button receiver and
 * the chosen device and channel in static fields, so tearDown clears all of them along with the
 * cache.
 */
package com.lorbemex.suv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.SuperMEyeActivity;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** An alarm pushed by the cloud reaches the app as the push service's message broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {
    private Application app;
    private PushPrefs prefs;
    private WindowManager windowManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PushPrefs(app);
        prefs.setPushAcceptTag(true);
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DeviceInfo shop = new DeviceInfo();
        shop.serialKey = "HS2000AB";
        shop.name = "Shop";
        shop.flagB = true;
        DeviceCache.getDevices().add(shop);
    }

    @After
    public void tearDown() {
        DeviceCache.getDevices().clear();
        // These statics outlive the receiver instance; without the reset, a popup or a chosen
        // device from one test would be seen by the next.
        MyPushMessageReceiver.sharedDeviceId = null;
        MyPushMessageReceiver.sharedChannel = -1;
        ReflectionHelpers.setStaticField(MyPushMessageReceiver.class, "windowManager", null);
        ReflectionHelpers.setStaticField(MyPushMessageReceiver.class, "popupView", null);
        ReflectionHelpers.setStaticField(MyPushMessageReceiver.class, "buttonReceiver", null);
    }

    private Intent alarm(String deviceId) throws Exception {
        // The alarm is built as JSON and then stored as a string under custom_content, so the
        // receiver has to parse it a second time.
        JSONObject alarm = new JSONObject().put("deviceID", deviceId).put("type", 5).put("channel", 3)
                .put("dateTime", "2024-05-06 07:08:09");
        // setPackage limits delivery of the broadcast to this app's receivers.
        Intent intent = new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName());
        intent.putExtra("message", new JSONObject().put("title", "alarm").put("custom_content", alarm.toString()).toString());
        return intent;
    }

    private void push(String deviceId) throws Exception {
        app.sendBroadcast(alarm(deviceId));
        // 200 ms of idling lets the broadcast be delivered and the popup or notification be posted
        // before the test looks.
        TestSupport.idleFor(200);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<View> views() {
        // The popup is the only view added through this WindowManager, so the shadow's view list
        // stands for the popups on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmOfSubscribedDeviceShowsPopup() throws Exception {
        push("HS2000AB");
        List<View> views = views();
        assertEquals(1, views.size());
        View popup = views.get(0);
        assertEquals("Shop", text(popup, R.id.textView5p));
        assertEquals("3", text(popup, R.id.textView6p));
        // Type 5 is expected to show the text of R.string.video_tamper, and channel 3 to be shown
        // as "3".
        assertEquals(app.getString(R.string.video_tamper), text(popup, R.id.textView7p));
        assertEquals("2024-05-06 07:08:09", text(popup, R.id.TextView9p));
        // "go in" opens the live console on the alarm's device and channel and closes the popup
        popup.findViewById(R.id.goin).performClick();
        assertEquals(SuperMEyeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("HS2000AB", MyPushMessageReceiver.sharedDeviceId);
        assertEquals(3, MyPushMessageReceiver.sharedChannel);
        // After the click the popup must be gone from the window manager.
        assertTrue(views().isEmpty());
    }

    @Test
    public void alarmOfUnknownOrUnsubscribedDeviceOrWithPushOffIsDropped() throws Exception {
        // Three cases in turn, each undoing the previous change: a serial key not in the cache,
        // the cached device with flagB cleared, and push turned off in the preferences.
        push("XX9999ZZ");
        assertTrue(views().isEmpty());
        DeviceCache.getDevices().get(0).flagB = false;
        push("HS2000AB");
        assertTrue(views().isEmpty());
        DeviceCache.getDevices().get(0).flagB = true;
        prefs.setPushAcceptTag(false);
        push("HS2000AB");
        assertTrue(views().isEmpty());
    }

    @Test
    public void notifyStyleOneShowsNotification() throws Exception {
        // The edit is committed at once, so the receiver reads style 1 when the broadcast arrives.
        prefs.editor.putInt("NotifyStyle", 1).commit();
        push("HS2000AB");
        assertTrue(views().isEmpty());
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notes.size());
        // The ticker joins the device name and the alarm type's text with one space.
        assertEquals("Shop " + app.getString(R.string.video_tamper), notes.get(0).tickerText.toString());
    }

    @Test
    public void notifyStyleOneDropsAlarmOfUnknownOrUnsubscribedDevice() throws Exception {
        prefs.editor.putInt("NotifyStyle", 1).commit();
        push("XX9999ZZ");
        DeviceCache.getDevices().get(0).flagB = false;
        push("HS2000AB");
        // Checked once at the end, so neither push may have posted anything.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationTapOpensOnePreviewOfTheLatestAlarm() throws Exception {
        prefs.editor.putInt("NotifyStyle", 1).commit();
        DeviceInfo gate = new DeviceInfo();
        gate.serialKey = "HS3000CD";
        gate.name = "Gate";
        gate.flagB = true;
        DeviceCache.getDevices().add(gate);
        // The system hands each broadcast to a new receiver instance.
        new MyPushMessageReceiver().onReceive(app, alarm("HS2000AB"));
        new MyPushMessageReceiver().onReceive(app, alarm("HS3000CD"));
        TestSupport.idleFor(200);
        assertEquals("Gate " + app.getString(R.string.video_tamper), notifications().get(0).tickerText.toString());

        // The button broadcast carries ButtonId 1, which the test expects to open the latest
        // alarm's device.
        app.sendBroadcast(new Intent("com.notifications.intent.action.ButtonClick").putExtra("ButtonId", 1));
        // Runs the queued broadcast on the main looper before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SuperMEyeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the tap opened more than one preview.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The preview follows the later alarm, HS3000CD, not the first one.
        assertEquals("HS3000CD", MyPushMessageReceiver.sharedDeviceId);
    }
}

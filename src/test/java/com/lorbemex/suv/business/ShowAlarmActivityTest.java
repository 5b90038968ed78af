/*
 * Checks the single-alarm screen, which is built from a JSON "content" extra naming a device id,
 * an alarm type, a channel and a time. setUp clears the saved devices and marks pushes as
 * accepted. The test then saves a subscribed device, checks the four text fields and the confirm
 * button, and checks that an id matching no saved device closes the screen at once.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single-alarm screen (H5), started with its "content" extra. */
@RunWith(RobolectricTestRunner.class)
public class ShowAlarmActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.clearDevices();
        // Every test starts with pushes accepted, so only the device decides whether the alarm is
        // shown.
        new PushPrefs(app).setPushAcceptTag(true);
    }

    private ShowAlarmActivity show(String deviceId) {
        Intent intent = new Intent(app, ShowAlarmActivity.class);
        // The id is placed in the JSON without escaping, so it must not contain quotes. Type 2 and
        // channel 3 are what the assertions below read back.
        intent.putExtra("content", "{\"deviceID\":\"" + deviceId + "\",\"type\":2,\"channel\":3,\"dateTime\":\"2024-05-01 10:00:00\"}");
        return Robolectric.buildActivity(ShowAlarmActivity.class, intent).setup().get();
    }

    @Test
    public void alarmOfSubscribedDeviceIsShownAndClosed() {
        DeviceInfo device = AlarmDetailActivityTest.saveDevice("Door", "001A2B3C4D01", 4);
        // Marks the device as subscribed to alarms, as a successful subscription save does.
        device.flagB = true;
        ShowAlarmActivity activity = show("001A2B3C4D01");
        assertFalse(activity.isFinishing());
        assertEquals("Door", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
        // Alarm type 2 is shown as the motion_detect text.
        assertEquals(app.getString(R.string.motion_detect), ((TextView) activity.findViewById(R.id.textView7)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.textView6)).getText().toString());
        assertEquals("2024-05-01 10:00:00", ((TextView) activity.findViewById(R.id.TextView99)).getText().toString());
        activity.findViewById(R.id.button_alarm_conf).performClick();
        assertTrue(activity.isFinishing());

        // An id that matches no saved device makes the screen finish during setup.
        assertTrue(show("FFFFFFFFFFFF").isFinishing());
    }
}

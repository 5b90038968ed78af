package com.lorbemex.suv.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.views.TimeBar;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.window.DisplayWindow;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** D2: the older record search, as the live console's tools open it, against the simulated 8-channel NVR. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {
    private VideoSearchActivity activity;

    /** Sets the simulated NVR's clock, as a time setting on the device does. */
    private static void setDeviceClock(Calendar time) {
        int session = P2pClient.Network_ClientLogin("HS2000AB", 6001, "Admin", "");
        P2pClient.Network_ClientSetDeviceTimeConfig(session, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND));
        P2pClient.Network_ClientLogout(session);
    }

    @Before
    public void setUp() {
        TestSupport.clearDevices();
        DeviceManager.devices.clear();
        // The serial key is known from an earlier online check, as a listed device's is; without it
        // the check's serial-key query takes over the listener of the screen's device-clock query.
        TestSupport.saveDevice("NVR", "HS2000AB", "Admin", "", 8, "001A2B3C4D02");
    }

    @After
    public void tearDown() {
        activity.findViewById(R.id.btnRet).performClick();
        setDeviceClock(Calendar.getInstance());
    }

    @Test
    public void searchesTheDeviceDayOfTheChosenChannel() {
        Calendar deviceDay = Calendar.getInstance();
        deviceDay.add(Calendar.DAY_OF_MONTH, -2);
        setDeviceClock(deviceDay);
        Intent intent = new Intent().putExtra("record_search", 0).putExtra("channel", 2);
        activity = Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
        EditText date = activity.findViewById(R.id.edtStartTime);
        String deviceDate = new SimpleDateFormat("yyyy-MM-dd").format(deviceDay.getTime());
        // The device's clock fills the date field; the 1 s window layout change follows.
        assertTrue(TestSupport.idleUntil(() -> deviceDate.equals(date.getText().toString()), 30000));
        TestSupport.idleFor(1500);

        activity.findViewById(R.id.btnSearch).performClick();
        String found = activity.getString(R.string.channel) + " 2" + activity.getString(R.string.search_success);
        assertTrue(TestSupport.idleUntil(() -> found.equals(ShadowToast.getTextOfLatestToast()), 30000));
        DisplayWindow window = activity.playbackController.getCurrentWindow();
        assertEquals(2, window.channel);
        assertEquals(deviceDay.get(Calendar.DAY_OF_MONTH), window.playbackCalendar.get(Calendar.DAY_OF_MONTH));
        int session = P2pClient.Network_ClientLogin("HS2000AB", 6001, "Admin", "");
        assertArrayEquals(P2pClient.Network_ClientGetDayRecTime(session, 2, deviceDay.get(Calendar.YEAR),
                deviceDay.get(Calendar.MONTH) + 1, deviceDay.get(Calendar.DAY_OF_MONTH)), window.deviceVideoData);
        P2pClient.Network_ClientLogout(session);
        TimeBar bar = activity.findViewById(R.id.timebar_control);
        assertEquals(PlaybackActivityTest.recordedMinutes(window.deviceVideoData), PlaybackActivityTest.segments(bar));
    }
}

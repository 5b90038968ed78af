package com.lorbemex.suv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorbemex.suv.business.MainActivity;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.push.PushRegistrar;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.ppyum.Hisee2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.deleteTree(TestSupport.DEVICE_DIR);
        DeviceCache.reloadDevices();
        server = PushServer.start();
        // Each start is a new process: the push service is started again.
        ReflectionHelpers.setStaticField(PushRegistrar.class, "started", 0);
    }

    @After
    public void tearDown() {
        PushServer.stop();
        stopRefresh();
    }

    /** MainActivity's list refresh thread never ends in the app; later tests mustn't see it. */
    private static void stopRefresh() {
        for (Activity main : StartDriver.started) {
            if (main instanceof MainActivity) {
                ((Thread) ReflectionHelpers.getField(main, "refreshThread")).interrupt();
            }
        }
        StartDriver.started.clear();
    }

    @Test
    public void firstStartRegistersAndOpensDeviceList() {
        Activity top = StartDriver.launch();

        assertEquals(MainActivity.class, top.getClass());
        assertTrue(top.findViewById(R.id.listView1).isShown());
        PushPrefs prefs = new PushPrefs(top);
        assertTrue(prefs.isPushAcceptTag());
        assertEquals(server.uidOf(prefs.getPlatUserId()).intValue(), prefs.getUserId());
    }

    @Test
    public void laterStartSkipsRegistrationAndResetsDevices() throws Exception {
        StartDriver.launch();
        DeviceInfo device = new DeviceInfo();
        device.name = "gate";
        device.ip = "192.168.9.9";
        device.user = "admin";
        device.password = "admin";
        device.port = 6001;
        device.flagA = true;
        device.index = 3;
        DeviceCache.saveDevice(device);
        server = PushServer.start();
        ReflectionHelpers.setStaticField(PushRegistrar.class, "started", 0);

        Activity top = StartDriver.launch();

        assertEquals(MainActivity.class, top.getClass());
        assertNull(server.uidOf(new PushPrefs(top).getPlatUserId()));
        DeviceCache.reloadDevices();
        assertFalse(DeviceCache.getDevices().get(0).flagA);
        assertEquals(-1, DeviceCache.getDevices().get(0).index);
    }
}

package com.lorbemex.suv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lorbemex.suv.business.MainActivity;
import com.lorbemex.suv.business.WelcomeActivity;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.push.PushRegistrar;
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

    @Test
    public void firstStartWithServerDownLeavesRegistrationToDo() {
        PushServer.stop();
        Activity top = StartDriver.launch();

        assertEquals(MainActivity.class, top.getClass());
        PushPrefs prefs = new PushPrefs(top);
        assertFalse(prefs.isPushAcceptTag());
        assertEquals(-1, prefs.getUserId());
    }

    @Test
    public void startWhileRegistrationIsPendingOpensOneScreen() {
        // the welcome pages were seen, but the install's registration has not succeeded yet
        PushPrefs prefs = new PushPrefs(RuntimeEnvironment.getApplication());
        prefs.markWelcomeShown();
        // a warm framework, as StartDriver has it, so the bind comes within the registration's timeout
        new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get()).show();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        assertTrue(TestSupport.idleUntil(prefs::isPushAcceptTag, 10000));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}

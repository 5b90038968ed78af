/*
 * Starts WelcomeActivity against a local PushServer and waits for the push binding to finish. It
 * then checks that the bound channel id, the uid the server gave it and DeviceManager.userId agree
 * with what PushPrefs holds. setUp and tearDown reset the static state that would otherwise carry
 * over between tests.
 */
package com.lorbemex.suv.net.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.business.WelcomeActivity;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.storage.PushPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

/** Binding to the push service at start and registering the bound id with the alarm server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start();
        // Clears PushRegistrar's static started counter, so this test's start is handled as a
        // first start.
        ReflectionHelpers.setStaticField(PushRegistrar.class, "started", 0);
    }

    @After
    public void tearDown() {
        PushServer.stop();
        // userId is static; it is reset so later tests do not see this test's uid.
        DeviceManager.userId = -1;
    }

    @Test
    public void bindingAtStartRegistersTheBoundId() {
        PushPrefs prefs = new PushPrefs(RuntimeEnvironment.getApplication());
        // The bind result must reach PushRegistrar within its 5 s (wall clock) timeout, and the paused
        // main looper delivers it only once onCreate has returned: load the framework's activity
        // classes first, so that the first onCreate is not slowed by class loading.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        Robolectric.buildActivity(WelcomeActivity.class).create();
        // isPushAcceptTag turning true is taken as the sign that the registration has finished.
        assertTrue(TestSupport.idleUntil(() -> prefs.isPushAcceptTag(), 10000));
        // The channel id is read from the push service's own preferences, where the binding stored
        // it.
        String channelId = RuntimeEnvironment.getApplication().getSharedPreferences("baidu_pushservice", 0)
                .getString("channel_id", null);
        assertEquals(channelId, prefs.getPlatUserId());
        assertEquals(server.uidOf(channelId).intValue(), prefs.getUserId());
        assertEquals(prefs.getUserId(), DeviceManager.userId);
    }
}

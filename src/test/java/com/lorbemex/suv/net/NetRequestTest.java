package com.lorbemex.suv.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;


import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.account.ui.UserLogin;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.PushPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/** The request path of the alarm and account jobs: AbsNetService.sendAsync, HttpNetService, parseResponse, callback. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
    private PushServer server;
    private ServerUrlResolver client;
    private int result;
    private boolean onMain;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start();
        client = new ServerUrlResolver();
        client.setBaseUrl(new PushPrefs(RuntimeEnvironment.getApplication()).getServerUrl());
        result = Integer.MIN_VALUE;
    }

    @After
    public void tearDown() {
        PushServer.stop();
    }

    private final NetMessage.Callback callback = new NetMessage.Callback() {
        @Override
        public void onResult(NetMessage.BaseRequest request, int code) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result = code;
        }
    };

    private void send(NetMessage.BaseRequest request) {
        result = Integer.MIN_VALUE;
        client.sendAsync(request);
        assertTrue("no answer", TestSupport.idleUntil(() -> result != Integer.MIN_VALUE, 10000));
        assertTrue(onMain);
    }

    @Test
    public void registrationGivesUid() {
        UserRegisterRequest register = new UserRegisterRequest(callback);
        register.setRegisterParams("", "", "4711", "baidu", "android.Hisee2", "", "en");
        send(register);
        assertEquals(0, result);
        assertEquals(0, register.errorCode);
        assertEquals(server.uidOf("4711").intValue(), register.uid);
    }

    @Test
    public void failedLogin() {
        UserLogin login = new UserLogin(callback);
        login.addCredentials("nobody", "secret");
        send(login);
        assertEquals(3009, login.errorCode);
    }

    @Test
    public void unreachableServer() {
        PushServer.stop();
        UserLogin login = new UserLogin(callback);
        login.addCredentials("nobody", "secret");
        send(login);
        assertEquals(-1, result);
        assertEquals(-1, login.errorCode);
    }
}

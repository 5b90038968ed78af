/*
 * Drives request classes end to end against a local PushServer. Each test builds a request with
 * the shared callback and passes it to send(), which goes through a ServerUrlResolver and idles
 * the Robolectric main looper until the callback has stored a code. The test then checks that code
 * and the fields the request parsed from the answer. setUp starts the server and points the
 * resolver at the server URL held in PushPrefs, and tearDown stops it. Two tests swap in an
 * HttpServer with a fixed body, and the last test checks an upload body's length and that its file
 * is closed after a full write and after a broken one.
 */
package com.lorbemex.suv.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;


import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.account.ui.UserLogin;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.d.a.upload.UploadProducer;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.http.QueryParam;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.net.request.NetResult;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import pushserver.PushServer;

/** The request path of the alarm and account jobs: AbsNetService.sendAsync, HttpNetService, parseResponse, callback. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
    private PushServer server;
    private ServerUrlResolver client;
    /**
     * Holds the last code the callback delivered. Integer.MIN_VALUE marks "no answer yet", which
     * works only as long as no request reports that value.
     */
    private int result;
    /**
     * The callback sets this to whether it ran on the main looper, so send() can check that
     * results are posted back to the UI thread.
     */
    private boolean onMain;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start();
        client = new ServerUrlResolver();
        // The registration test expects uidOf on the PushServer to know the install, so this URL
        // must lead to the server started above.
        client.setBaseUrl(new PushPrefs(RuntimeEnvironment.getApplication()).getServerUrl());
        result = Integer.MIN_VALUE;
    }

    @After
    public void tearDown() {
        PushServer.stop();
    }

    /**
     * Shared by every request, and the only writer of result and onMain.
     */
    private final NetMessage.Callback callback = new NetMessage.Callback() {
        @Override
        public void onResult(NetMessage.BaseRequest request, int code) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result = code;
        }
    };

    private void send(NetMessage.BaseRequest request) {
        // Resetting before each send keeps a code left over from an earlier request from
        // satisfying the wait below.
        result = Integer.MIN_VALUE;
        client.sendAsync(request);
        // Idles for up to 10 s; failing with "no answer" means the callback never ran.
        assertTrue("no answer", TestSupport.idleUntil(() -> result != Integer.MIN_VALUE, 10000));
        assertTrue(onMain);
    }

    @Test
    public void registrationGivesUid() {
        UserRegisterRequest register = new UserRegisterRequest(callback);
        // "4711" is the key the server files the uid under, as uidOf("4711") reads it back below.
        register.setRegisterParams("", "", "4711", "baidu", "android.Hisee2", "", "en");
        send(register);
        assertEquals(0, result);
        assertEquals(0, register.errorCode);
        assertEquals(server.uidOf("4711").intValue(), register.uid);
    }

    private int register() {
        UserRegisterRequest register = new UserRegisterRequest(callback);
        register.setRegisterParams("", "", "4711", "baidu", "android.Hisee2", "", "en");
        send(register);
        return register.uid;
    }

    @Test
    public void subscribeThenGetSubscribeReturnsTheMasks() {
        int uid = register();
        SubscribeRequest subscribe = new SubscribeRequest(callback);
        // The test expects the stored 0x0a back when a get asks with 0x4, a bit set in 0x5, and 0
        // when it asks with 0x2, which 0x5 lacks.
        subscribe.setSubscribeParams(uid, "HS2000AB", 0x5, 0x0a);
        send(subscribe);
        assertEquals(0, result);
        assertEquals(0, subscribe.errorCode);
        GetSubscribeRequest get = new GetSubscribeRequest(callback);
        get.setSubscribeParams(uid, "HS2000AB", 0x4);
        send(get);
        assertEquals(0, result);
        assertEquals(0x0a, get.typeMask);
        get = new GetSubscribeRequest(callback);
        get.setSubscribeParams(uid, "HS2000AB", 0x2);
        send(get);
        assertEquals(0, get.typeMask);
        // an unregistered install (uid -1) gets code 1, which the push settings answer with a new registration
        get = new GetSubscribeRequest(callback);
        get.setSubscribeParams(-1, "HS2000AB", 0x4);
        send(get);
        // The callback reports REQUEST_DECODE_ERROR, while errorCode keeps the server's own value.
        assertEquals(NetResult.REQUEST_DECODE_ERROR, result);
        assertEquals(1, get.errorCode);
    }

    @Test
    public void alarmHistoryInTheAskedWindow() throws Exception {
        int uid = register();
        // This uid gets alarms at 1000000, 2000000 and 3000000, and uid + 1 gets one at 2000000.
        // The window 1500000 to 2500000 below therefore holds only this uid's type 5, channel 3
        // alarm.
        server.addAlarm(uid, "HS2000AB", 2, 1, 1000000L);
        server.addAlarm(uid, "HS2000AB", 5, 3, 2000000L);
        server.addAlarm(uid + 1, "HS2000AB", 5, 3, 2000000L);
        server.addAlarm(uid, "HS2000AB", 2, 1, 3000000L);
        GetAlarmDetailRequest history = new GetAlarmDetailRequest(callback);
        history.setQueryParams(uid, 1500000L, 2500000L);
        send(history);
        assertEquals(0, result);
        assertEquals(1, history.alarmDetails.length());
        JSONObject alarm = history.alarmDetails.getJSONObject(0);
        // type comes back as a string. description is JSON text that must be parsed a second time
        // to reach deviceID.
        assertEquals("5", alarm.getString("type"));
        assertEquals(3, alarm.getInt("channel"));
        assertEquals("HS2000AB", new JSONObject(alarm.getString("description")).getString("deviceID"));
    }

    @Test
    public void syncTellsTheServerWhichDevicesThePhoneKeeps() {
        PushPrefs prefs = new PushPrefs(RuntimeEnvironment.getApplication());
        // The null key checks that a device without a serial key is left out of the list the
        // server receives, and that the order of the others is kept.
        for (String key : new String[] {"HS2000AB", null, "HS3000CD"}) {
            DeviceInfo device = new DeviceInfo();
            device.serialKey = key;
            DeviceCache.getDevices().add(device);
        }
        try {
            // Creating the SyncManager is enough to start the sync; the test calls nothing else on
            // it.
            new SyncManager(RuntimeEnvironment.getApplication());
            assertTrue(TestSupport.idleUntil(() -> server.phoneDevices(prefs.getImei()) != null, 10000));
            assertEquals(Arrays.asList("HS2000AB", "HS3000CD"), server.phoneDevices(prefs.getImei()));
            // Gives a failure toast, which could come after the server has already stored the
            // list, time to appear.
            TestSupport.idleFor(200);
            assertNull(ShadowToast.getLatestToast()); // no "sync failed"
        } finally {
            // DeviceCache is static and shared, so the devices are removed even when an assertion
            // fails.
            DeviceCache.getDevices().clear();
        }
    }

    @Test
    public void failedLogin() {
        UserLogin login = new UserLogin(callback);
        login.addCredentials("nobody", "secret");
        send(login);
        // The refused login is expected as errorCode 3009; the callback code is not checked here.
        assertEquals(3009, login.errorCode);
    }

    @Test
    public void unreachableServer() {
        PushServer.stop();
        UserLogin login = new UserLogin(callback);
        login.addCredentials("nobody", "secret");
        send(login);
        // With nothing listening, both the callback code and errorCode are -1, not
        // REQUEST_DECODE_ERROR.
        assertEquals(-1, result);
        assertEquals(-1, login.errorCode);
    }

    /** A server on a free local port that answers every request with the given body. */
    private static HttpServer answering(String body) throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The content length is the byte length of the UTF-8 body, not its char count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        return http;
    }

    @Test
    public void unreadableAnswersAreNotTakenForSuccess() throws Exception {
        // One body is not JSON at all. The other is JSON with errorcode 0 but nothing else, which
        // must still not count as a registration.
        for (String body : new String[] {"<html>busy</html>", "{\"errorcode\":0,\"reason\":\"ok\"}"}) {
            HttpServer http = answering(body);
            try {
                client.setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort());
                UserRegisterRequest register = new UserRegisterRequest(callback);
                register.setRegisterParams("", "", "4711", "baidu", "android.Hisee2", "", "en");
                send(register);
                assertEquals(NetResult.REQUEST_DECODE_ERROR, result);
                // errorCode is -1 even for the body that holds errorcode 0.
                assertEquals(-1, register.errorCode);
                GetAlarmDetailRequest history = new GetAlarmDetailRequest(callback);
                history.setQueryParams(1, 0L, 1000L);
                send(history);
                assertEquals(NetResult.REQUEST_DECODE_ERROR, result);
            } finally {
                // Stopped in finally, so the next body and later tests find no stray server.
                http.stop(0);
            }
        }
        // no answer at all is no registration either
        PushServer.stop();
        UserRegisterRequest register = new UserRegisterRequest(callback);
        register.setRegisterParams("", "", "4711", "baidu", "android.Hisee2", "", "en");
        send(register);
        assertEquals(-1, result);
        assertEquals(-1, register.errorCode);
    }

    @Test
    public void uploadClosesTheFileItSends() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[5000]);
        final UploadProducer producer = new UploadProducer(null);
        // The file is named by the "file" param, and this call must succeed before writeTo.
        assertTrue(producer.loadParamsGetFileLength(Arrays.asList(new QueryParam("uid", 1), new QueryParam("file", file.getPath()))));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        producer.writeTo(sent);
        // getDataLength must equal exactly what writeTo emits, or the announced length would
        // disagree with the body.
        assertEquals(producer.getDataLength(), sent.size());
        assertFalse(TestSupport.isOpen(file));

        // the connection breaks while the file's bytes go out
        final long headers = producer.getDataLength() - producer.fileLength
                - producer.parts.get(producer.parts.size() - 1).getBytes().length;
        OutputStream broken = new OutputStream() {
            long written;

            @Override
            public void write(int b) throws IOException {
                // Single-byte writes go through the array write, so they count against the same
                // limit.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (written + len > headers) {
                    throw new IOException("connection reset");
                }
                written += len;
            }
        };
        try {
            producer.writeTo(broken);
            // Reaching this line means writeTo swallowed the IOException instead of passing it on.
            fail();
        } catch (IOException expected) {
            // The file must be closed on the failure path too.
            assertFalse(TestSupport.isOpen(file));
        }
    }
}

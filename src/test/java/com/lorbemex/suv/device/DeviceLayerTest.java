/*
 * Exercises the device layer's background jobs against simulated devices. The jobs covered are the
 * login and online-check loop, push subscription sync, live and playback streams, configuration
 * and record requests, LAN discovery, PTZ commands, voice start retries and device-cache deletion.
 * Tests build DeviceInfo records or DeviceControllers, start a job through DeviceManager,
 * DeviceConnection or DisplayWindow, and poll with idleUntil. They poll until a Received listener,
 * a simulated device's recorded calls or DeviceManager's state show the result. DeviceManager's
 * static lists, executor, schedulers and user id are shared by every test, so setUp logs out and
 * clears them, and tearDown repeats that, stops the push server and resets the user id.
 */
package com.lorbemex.suv.device;

import static com.lorbemex.suv.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.DiscoveryConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.GetSubscribeRequest;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.window.DisplayWindow;

import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

/** The device layer's jobs against the simulated devices of the P2P stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

    /** What a screen's P2PListener receives. */
    static final class Received implements P2PListener {
        /**
         * Callbacks may come from device threads while the test thread polls, so frames use a
         * copy-on-write list and the single values are volatile.
         */
        final List<FramePacket> frames = new CopyOnWriteArrayList<FramePacket>();
        volatile Object config;
        volatile byte[] dayRecords;
        volatile String mac;
        /**
         * code and channels start at -1 so a poll can tell that no onResult has come yet;
         * setResult starts at 0 and the tests wait for it to become nonzero.
         */
        volatile int code = -1, channels = -1, setResult;

        /**
         * mac and channels are written before code, so a poll that sees code change also sees the
         * values stored with it.
         */
        public int onResult(int code, String mac, int channelCount) {
            this.mac = mac;
            this.channels = channelCount;
            this.code = code;
            return 0;
        }
        public void onStopped() { }
        /**
         * All four config callbacks write one shared field, so a test casts it to the type it
         * asked for.
         */
        public void onChannelConfig(ChannelConfig config) { this.config = config; }
        public void onColorConfig(ColorConfig config) { this.config = config; }
        public void onDeviceConfig(DeviceExConfig config) { this.config = config; }
        public void onFrame(FramePacket packet) { frames.add(packet); }
        public void onNetworkConfig(NetworkConfig config) { this.config = config; }
        /**
         * The day record map arrives through onVoiceData, as dayRecordMapReachesOnVoiceData shows,
         * so it is kept as dayRecords.
         */
        public void onVoiceData(byte[] data) { dayRecords = data; }
        /**
         * Every set callback writes the same field; tests read it after asking for a single set.
         */
        public void onColorConfigSet(int result) { setResult = result; }
        public void onDeviceConfigSet(int result) { setResult = result; }
        public void onNetworkConfigSet(int result) { setResult = result; }
        public void onChannelConfigSet(int result) { setResult = result; }
        public void onDeviceTimeSet(int result) { setResult = result; }
    }

    /**
     * Every device built here uses port 6001; the address may be an IP or a name-style id.
     */
    private static DeviceInfo device(String name, String address, String user, String password) {
        DeviceInfo info = new DeviceInfo();
        info.name = name;
        info.ip = address;
        info.user = user;
        info.password = password;
        info.port = 6001;
        return info;
    }

    private static DeviceInfo dvr() {
        return device("dvr", "192.168.1.20", "admin", "admin");
    }

    @Before
    public void setUp() {
        // The device directory is deleted and the cache reloaded so DeviceCache matches the empty
        // directory. Controllers are logged out before the list is cleared so no session outlives
        // the test.
        TestSupport.deleteTree(TestSupport.DEVICE_DIR);
        DeviceCache.reloadDevices();
        for (DeviceController controller : DeviceManager.devices) {
            controller.logout();
        }
        DeviceManager.devices.clear();
        DeviceManager.searchResults.clear();
        DeviceManager.searchTimes.clear();
    }

    @After
    public void tearDown() {
        // Reuses setUp's clearing, then stops the push server and resets the userId that the push
        // test sets.
        setUp();
        PushServer.stop();
        DeviceManager.userId = -1;
    }

    @Test
    public void loginLoopMarksDevicesOnlineOrOffline() {
        DeviceInfo good = dvr();
        DeviceInfo wrongPassword = device("ipc", "192.168.1.64", "admin", "wrong");
        DeviceCache.saveDevice(good);
        DeviceCache.saveDevice(wrongPassword);

        // Starts the login and online-check loop for both cached devices.
        DeviceManager.addDevices(DeviceCache.getDevices());

        // The loop also reads the MAC and channel count of a device that has no serial key yet.
        DeviceController refused = DeviceManager.findDevice(wrongPassword);
        // One wait covers three outcomes: the DVR online, the DVR's serial key read, and the
        // refused device reported disconnected.
        assertTrue(idleUntil(() -> good.flagA && good.serialKey != null
                && refused.getDeviceStatus() == DeviceController.DeviceStatus.DEVICE_STATUS_DISCONNECT, 10000));
        assertEquals("001A2B3C4D01", good.serialKey);
        assertEquals(4, good.channel);
        assertTrue(good.flagF);
        // Marked online as at the last run, the refused device goes offline on the next check.
        String lastSeen = wrongPassword.defaultTime;
        // Forcing flagA back to true stands for a device remembered online from the last run; the
        // next check must clear it and rewrite defaultTime.
        wrongPassword.flagA = true;
        assertTrue(idleUntil(() -> !wrongPassword.flagA, 5000));
        assertFalse(lastSeen.equals(wrongPassword.defaultTime));
        assertTrue(good.flagA);
        // A refused login never reads the MAC, so this device's serial key stays null.
        assertNull(wrongPassword.serialKey);
    }

    @Test
    public void pushSyncSubscribesAnsweringDevicePastOneWithNoMac() throws Exception {
        PushServer.start();
        // Registering with the running push server gives the sync a user id to subscribe under.
        DeviceManager.userId = TestSupport.register("4711");
        // No simulated device answers this id; it is saved first, so the sync must get past it to
        // reach the camera.
        DeviceInfo unanswered = device("gate", "HS7000GH", "admin", "admin");
        DeviceInfo ipc = device("ipc", "192.168.1.64", "admin", "123456");
        DeviceCache.saveDevice(unanswered);
        DeviceCache.saveDevice(ipc);

        DeviceManager.addDevices(DeviceCache.getDevices());

        // flagB on the camera marks its subscription as synced.
        assertTrue(idleUntil(() -> ipc.flagB, 20000));
        assertNull(unanswered.serialKey);
        GetSubscribeRequest subscription = new GetSubscribeRequest((r, result) -> { });
        // Asks the server for the subscription under the camera's serial key; the request's
        // typeMask must come back as 0xFFF, whatever mask was sent.
        subscription.setSubscribeParams(DeviceManager.userId, "001A2B3C4D03", 0x1);
        TestSupport.send(subscription);
        assertTrue(idleUntil(() -> subscription.typeMask == 0xFFF, 10000));
    }

    @Test
    public void loginByAddressKeepsItWhenASearchEntryContainsIt() {
        // The address in this search entry begins with the DVR's own address, so a substring match
        // would pick it up; login must still use the address the DVR was saved with.
        DeviceManager.searchResults.add("1.200##192.168.1.200##192.168.1.200##6001##001A2B3C4D09");
        // searchTimes runs parallel to searchResults, with one timestamp at the same index as each
        // entry.
        DeviceManager.searchTimes.add(System.currentTimeMillis());
        DeviceController controller = DeviceManager.addDevice(dvr());

        // Either end status is accepted; what matters is that the login got a non-negative session
        // handle.
        assertTrue(idleUntil(() -> controller.getDeviceStatus() == DeviceController.DeviceStatus.DEVICE_STATUS_LOGINED
                || controller.getDeviceStatus() == DeviceController.DeviceStatus.DEVICE_STATUS_DISCONNECT, 5000));
        assertTrue(controller.sessionHandle >= 0);
    }

    @Test
    public void addingDeviceReadsMacAndChannelCount() {
        DeviceInfo info = new DeviceInfo();
        info.loadFromJson("ID:HS2000AB");
        Received screen = new Received();
        // Request 3 reads the device's MAC and channel count and reports them through onResult.
        new DeviceConnection(info, 0, screen).postRequest(3);

        assertTrue(idleUntil(() -> screen.code != -1, 8000));
        // The reply arrives with code 6, and the layer stores the MAC with its colons dropped as
        // serialKey and the count as info.channel.
        assertEquals(6, screen.code);
        assertEquals("00:1A:2B:3C:4D:02", screen.mac);
        assertEquals(8, screen.channels);
        assertEquals("001A2B3C4D02", info.serialKey);
        assertEquals(8, info.channel);
    }

    @Test
    public void liveStreamRoutesFramesAndStops() {
        Received window = new Received();
        DeviceConnection connection = new DeviceConnection(dvr(), 2, window);
        connection.startLive(0);

        // Waiting for three frames shows the stream keeps flowing rather than delivering a single
        // packet.
        assertTrue(idleUntil(() -> window.frames.size() >= 3, 8000));
        FramePacket frame = window.frames.get(0);
        assertEquals(2, frame.channel);
        assertEquals('P', frame.data[0]);
        assertEquals('F', frame.data[1]);
        // The frame's stream id stays registered on the controller until stopLive.
        assertTrue(connection.device.hasLiveStream(frame.stream));

        connection.stopLive();
        ChannelInfo channel = connection.device.channels.get(2);
        // Stopping is asynchronous, so the test waits for the channel's status and its open-stream
        // count to reach stopped and zero.
        assertTrue(idleUntil(() -> channel.status == DeviceController.ChannelStatus.CH_STATUS_STOPED
                && channel.streamOpen == 0, 8000));
        assertFalse(connection.device.hasLiveStream(frame.stream));
    }

    @Test
    public void playbackRoutesFramesAndASecondStartSeeks() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        Received window = new Received();
        DeviceConnection connection = new DeviceConnection(dvr(), 2, window);
        connection.startPlayback(year, month, day, 1, 0, 0);
        assertTrue(idleUntil(() -> !window.frames.isEmpty(), 8000));
        assertEquals(1, window.frames.get(0).channel);

        P2pClient.Device dvr = P2pClient.device("192.168.1.20");
        // Cleared so the only recorded seek is the one from the second start.
        dvr.seeks.clear();
        connection.startPlayback(year, month, day, 2, 30, 0);
        assertTrue(idleUntil(() -> !dvr.seeks.isEmpty(), 5000));
        // The second start on an open playback is sent as a seek carrying the channel, the
        // one-based date and 2:30:00.
        assertArrayEquals(new int[] {2, year, month, day, 2, 30, 0}, dvr.seeks.get(0));
    }

    @Test
    public void deviceTimeSetThroughTaskIsReadBack() {
        Received screen = new Received();
        DeviceConnection connection = new DeviceConnection(dvr(), 0, screen);
        // Request 9 reads the device time as a DeviceExConfig; this first read also makes sure a
        // session exists before the set task runs.
        connection.postRequest(9);
        assertTrue(idleUntil(() -> screen.config != null, 8000));

        DeviceManager.executor.execute(new SetDeviceTimeTask(connection.device, "2024-03-05 10:20:30"));
        assertTrue(idleUntil(() -> screen.setResult != 0, 8000));
        // The set task reports 1 through onDeviceTimeSet when the device accepts the new time.
        assertEquals(1, screen.setResult);

        screen.config = null;
        connection.postRequest(9);
        assertTrue(idleUntil(() -> screen.config != null, 8000));
        DeviceExConfig time = (DeviceExConfig) screen.config;
        // The month read back is one below the month in the text written, so it is zero-based;
        // seconds are not compared.
        assertArrayEquals(new int[] {2024, 2, 5, 10, 20},
                new int[] {time.year, time.month, time.day, time.hour, time.minute});
    }

    @Test
    public void dayRecordMapReachesOnVoiceData() {
        Calendar today = Calendar.getInstance();
        Received window = new Received();
        DeviceConnection connection = new DeviceConnection(dvr(), 1, window);
        // setDate takes a one-based month, and request 11 then fetches that day's record map for
        // channel 1.
        connection.setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        connection.postRequest(11);

        assertTrue(idleUntil(() -> window.dayRecords != null, 8000));
        // One byte per minute of the day, 24 × 60 = 1440; the simulated device reports a recording
        // at minute 0.
        assertEquals(1440, window.dayRecords.length);
        assertEquals(1, window.dayRecords[0]);
    }

    @Test
    public void ptzCommandReachesDeviceOnItsChannel() {
        DisplayWindow window = new DisplayWindow(RuntimeEnvironment.getApplication(), 0, 0, null);
        window.startChannel(dvr(), 3, 1);
        DeviceController controller = window.channelSession.device;
        // The command is only sent after the window's controller holds a session handle.
        assertTrue(idleUntil(() -> controller.sessionHandle >= 0, 8000));
        P2pClient.Device dvr = P2pClient.device("192.168.1.20");
        dvr.ptzCommands.clear();

        // The device records the window's channel, 3, followed by the command's two arguments, 1
        // and 2.
        assertTrue(window.sendChannelCommand(1, 2));

        assertTrue(idleUntil(() -> !dvr.ptzCommands.isEmpty(), 8000));
        assertArrayEquals(new int[] {3, 1, 2}, dvr.ptzCommands.get(0));
    }

    @Test
    public void discoveryDropsEveryExpiredEntryInOnePassAndSkipsAResultWithNoAddress() {
        // A minute old, which the first discovery pass treats as expired for both entries, as the
        // checks below show.
        long longAgo = System.currentTimeMillis() - 60000L;
        DeviceManager.searchResults.add("1.30##192.168.1.30##192.168.1.30##6001##001A2B3C4D30");
        DeviceManager.searchTimes.add(longAgo);
        DeviceManager.searchResults.add("1.31##192.168.1.31##192.168.1.31##6001##001A2B3C4D31");
        DeviceManager.searchTimes.add(longAgo);
        List<String> heard = new CopyOnWriteArrayList<String>();
        // The listener gets null for each dropped entry and the entry itself for each found one.
        DeviceManager.setSearchListener(entry -> heard.add(String.valueOf(entry)));
        try {
            DeviceManager.startDiscovery();
            // The first pass tells of each entry it drops ("null") before its refresh finds the LAN's device again.
            assertTrue(idleUntil(() -> heard.stream().filter(e -> !e.equals("null")).count() >= 2, 8000));
            int found = 0, dropped = 0;
            // Counts the nulls heard before the second found entry, so both expired entries must
            // be dropped in one pass before the refresh lists devices again.
            for (String entry : heard) {
                if (!entry.equals("null") && ++found == 2) {
                    break;
                }
                dropped += entry.equals("null") ? 1 : 0;
            }
            assertEquals(2, dropped);
            // No entry with either expired address remains, and the two parallel lists still have
            // the same length.
            assertFalse(DeviceManager.searchResults.toString().contains("192.168.1.3"));
            assertEquals(DeviceManager.searchResults.size(), DeviceManager.searchTimes.size());

            // A result with neither a P2P id nor an address is left out.
            int listed = DeviceManager.searchResults.size();
            DiscoveryConfig nameless = new DiscoveryConfig();
            nameless.port = 6001;
            nameless.mac = "00:1A:2B:3C:4D:40";
            // Posts the result straight to the handler as message 4, and idling the main looper
            // runs it before the size check.
            Message.obtain(DeviceManager.messageHandler, 4, nameless).sendToTarget();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(listed, DeviceManager.searchResults.size());
        } finally {
            DeviceManager.clearSearchListener();
        }
    }

    @Test
    public void frameRoutingGoesOnWhenADeviceIsAddedMeanwhile() throws Exception {
        // Neither controller is logged in; they only serve as list entries for the frame lookup.
        DeviceController first = new DeviceController("dvr", "192.168.1.20", "admin", "admin", 6001);
        DeviceController second = new DeviceController("ipc", "192.168.1.64", "admin", "123456", 6001);
        DeviceManager.devices.add(first);
        Thread main = Thread.currentThread();
        CountDownLatch holding = new CountDownLatch(1);
        // While the frame's lookup waits on the first device, another thread adds a device.
        Thread adder = new Thread(() -> {
            synchronized (first) {
                holding.countDown();
                long end = System.currentTimeMillis() + 5000;
                // Gives up after 5 s so the test cannot hang if the main thread never blocks.
                while (main.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                DeviceManager.devices.add(second);
            }
        });
        adder.start();
        assertTrue(holding.await(5, TimeUnit.SECONDS));
        FramePacket unknown = new FramePacket();
        // A stream id no controller owns, so the lookup goes through the list instead of stopping
        // at a match.
        unknown.stream = 424242;
        Message.obtain(DeviceManager.messageHandler, 1, unknown).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        adder.join(5000);
        assertEquals(2, DeviceManager.devices.size());
    }

    @Test
    public void voiceStartThatFailsIsTriedAgain() {
        DeviceController controller = DeviceManager.addDevice(dvr());
        assertTrue(idleUntil(() -> controller.getDeviceStatus() == DeviceController.DeviceStatus.DEVICE_STATUS_LOGINED, 5000));
        int session = controller.sessionHandle;
        try {
            // The device refuses the starts asked on a session it doesn't know.
            controller.sessionHandle = 999999;
            controller.voiceEnabled = true;
            TestSupport.idleFor(2500);
            controller.sessionHandle = session;
            assertTrue(idleUntil(() -> DeviceController.voiceSessionId >= 0, 5000));
        } finally {
            // voiceSessionId and voiceStatus are static, so they are reset here for the tests that
            // follow.
            controller.voiceEnabled = false;
            DeviceController.voiceSessionId = -1;
            DeviceController.voiceStatus = DeviceController.ChannelStatus.CH_STATUS_STOPED;
        }
    }

    @Test
    public void requestWaitsWhileAFailedLoginLeftANegativeHandle() {
        DeviceController controller = new DeviceController("dvr", "192.168.1.20", "admin", "admin", 6001);
        // What a login the device's SDK refused with a code other than -1 leaves.
        controller.sessionHandle = -3;
        Received screen = new Received();
        controller.postRequest(3, 0, screen);
        TestSupport.idleFor(1500);
        // No reply after 1.5 s shows the request waited instead of running on the bad handle.
        assertEquals(-1, screen.code);

        // With a real handle set, the waiting request runs and reports the DVR's four channels.
        controller.sessionHandle = P2pClient.Network_ClientLogin("192.168.1.20", 6001, "admin", "admin");
        assertTrue(idleUntil(() -> screen.code != -1, 5000));
        assertEquals(6, screen.code);
        assertEquals(4, screen.channels);
    }

    @Test
    public void liveStartQueuedBehindABusyExecutorStartsOnce() {
        Received window = new Received();
        DeviceConnection connection = new DeviceConnection(dvr(), 1, window);
        DeviceController controller = connection.device;
        assertTrue(idleUntil(() -> controller.getDeviceStatus() == DeviceController.DeviceStatus.DEVICE_STATUS_LOGINED, 5000));
        // Swaps the shared executor for a single-thread one blocked on the latch, so the live
        // start queues behind that task.
        ExecutorService executor = DeviceManager.executor;
        ExecutorService busy = Executors.newSingleThreadExecutor();
        CountDownLatch release = new CountDownLatch(1);
        busy.execute(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // let the queue go
            }
        });
        DeviceManager.executor = busy;
        try {
            connection.startLive(0);
            // The one-second checks that run during this wait must not queue a second start.
            TestSupport.idleFor(2500); // the one-second checks come while the start waits in the queue
            release.countDown();
            assertTrue(idleUntil(() -> window.frames.size() >= 10, 8000));
            Set<Integer> streams = new HashSet<Integer>();
            for (FramePacket frame : window.frames) {
                streams.add(frame.stream);
            }
            // Every frame carries one stream id, so only one live stream was opened.
            assertEquals(1, streams.size());
        } finally {
            DeviceManager.executor = executor;
            busy.shutdown();
        }
    }

    /** How often the device manager has logged the given message. */
    private static long logged(String message) {
        // Counts exact-match messages under the device manager's log tag.
        return ShadowLog.getLogsForTag(DeviceManager.logTag).stream().filter(item -> message.equals(item.msg)).count();
    }

    /** Puts an entry into the device cache that fails the next run of a loop, until that run has failed. */
    private static void failOneRun(String message) throws InterruptedException {
        long before = logged(message);
        // A null entry makes the loop's next run fail and log the message; finally removes it even
        // if the wait times out.
        DeviceCache.getDevices().add(null);
        try {
            long end = System.currentTimeMillis() + 5000;
            // Polls every 2 ms for up to 5 s until the failure message count rises.
            while (logged(message) == before && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        } finally {
            DeviceCache.getDevices().remove(null);
        }
        assertTrue(logged(message) > before);
    }

    @Test
    public void failingOnlineCheckAndPushSyncRunsKeepOneTaskEach() throws Exception {
        DeviceManager.addDevices(DeviceCache.getDevices());
        DeviceController dvr = new DeviceController("dvr", "192.168.1.20", "admin", "admin", 6001);
        // A listed controller gives the online check a device to process while the null entry is
        // present.
        DeviceManager.devices.add(dvr);
        failOneRun("checkDevicesIsOnline something error! reboot thread");
        DeviceManager.devices.remove(dvr);
        // Sets the user id and subscription flag that the push sync reads before its failing run.
        DeviceManager.userId = 1;
        DeviceManager.subscribing = 0;
        failOneRun("pushSync something error! reboot thread");

        // Read by reflection: after the failed runs, each scheduler must still hold only one
        // pending task.
        ScheduledThreadPoolExecutor online = ReflectionHelpers.getStaticField(DeviceManager.class, "onlineScheduler");
        ScheduledThreadPoolExecutor push = ReflectionHelpers.getStaticField(DeviceManager.class, "pushScheduler");
        int most = 0;
        // About half a second of sampling, 50 × 10 ms, would catch a brief second task scheduled
        // next to the first.
        for (int i = 0; i < 50; i++) {
            most = Math.max(most, Math.max(online.getQueue().size(), push.getQueue().size()));
            Thread.sleep(10);
        }
        assertEquals(1, most);
    }

    @Test
    public void deletingADeviceSkipsUnreadableFiles() throws Exception {
        TestSupport.DEVICE_DIR.mkdirs();
        // Unreadable files are written both before and after the real one, so deletion must skip
        // them on either side of it.
        for (int i = 0; i < 5; i++) {
            Files.write(new File(TestSupport.DEVICE_DIR, "broken" + i + ".ser").toPath(), "not a device".getBytes("UTF-8"));
        }
        DeviceInfo dvr = TestSupport.saveDevice("dvr", "192.168.1.20", "admin", "admin", 4, "001A2B3C4D01");
        for (int i = 5; i < 10; i++) {
            Files.write(new File(TestSupport.DEVICE_DIR, "broken" + i + ".ser").toPath(), "not a device".getBytes("UTF-8"));
        }

        DeviceCache.deleteDevice(DeviceCache.indexOf(dvr));

        assertEquals(-1, DeviceCache.indexOf(dvr));
        DeviceCache.reloadDevices();
        // After reload none of the broken files load and the deleted DVR is gone, leaving a count
        // of zero.
        assertEquals(0, DeviceCache.getDeviceCount());
    }
}

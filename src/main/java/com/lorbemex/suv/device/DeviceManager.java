/*
 * Keeps the process-wide registry of device controllers and the background work around them, all
 * in static state. Controllers are added one at a time, with an immediate login on the executor,
 * or in bulk, logged in by the 3-second online check. DeviceConnection looks them up by address
 * and credentials. messageHandler routes incoming live and playback frames to the peer of the
 * matching channel, and it collects LAN discovery results into searchResults and searchTimes,
 * which the discovery loop drops after 30 s. A second 3-second task resolves the push server and
 * subscribes cached devices one at a time, and SubscribeCallback clears the in-flight flag.
 */
package com.lorbemex.suv.device;

import android.os.Handler;
import android.os.Message;

import com.ankoclient.p2pclient.DiscoveryConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.P2PListener;
import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.SubscribeRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DeviceManager {
    /**
     * findDevice, addDevice, removeDevice and the online check lock on this vector, while frame
     * routing and getDeviceStatus iterate over copies.
     */
    public static Vector<DeviceController> devices = new Vector<DeviceController>();
    /**
     * Cached pool that runs single logins and the endless discovery loop.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();
    public static ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(64);
    /**
     * Each periodic task has its own single-thread scheduler, so a slow run delays only its own
     * next run.
     */
    private static ScheduledExecutorService onlineScheduler = Executors
            .newScheduledThreadPool(1);
    private static ScheduledExecutorService timerScheduler = Executors
            .newScheduledThreadPool(1);
    private static ScheduledExecutorService pushScheduler = Executors
            .newScheduledThreadPool(1);
    /**
     * Handles of the two periodic tasks, checked with isDone before scheduling again.
     */
    private static ScheduledFuture<?> onlineTask;
    private static ScheduledFuture<?> pushTask;
    /**
     * Handle returned by Network_ClientDiscovery; -1 while no handle is held.
     */
    private static int discoveryId = -1;
    public static Vector<String> searchResults = new Vector<String>(); // name##id##ip##port##mac
    /**
     * Index-aligned with searchResults: when each entry was last seen, in milliseconds.
     */
    public static Vector<Long> searchTimes = new Vector<Long>(); // devices search time
    private static SearchListener searchListener = null;
    public static boolean p2pInitialized = false;
    public static String logTag = "Hisee:DeviceManager";
    private static int pushState = 0;
    private static int maxRetries = 15;
    /**
     * Until the caller sets a user id, every push run returns early.
     */
    public static int userId = -1;
    /**
     * 1 while a subscribe request is in flight, which allows only one at a time; SubscribeCallback
     * sets it back to 0.
     */
    public static int subscribing = 0;
    /**
     * Null until a DNS lookup succeeds, then the resolved address with port 9999, reused by every
     * later run.
     */
    public static String pushServerUrl = null;
    /**
     * The latest subscribe request, its callback and its resolver; each run that subscribes
     * replaces all three.
     */
    private static SubscribeRequest request;
    private static Callback callback;
    private static ServerUrlResolver session;

    /**
     * The native init returns 0 on success; p2pInitialized mirrors that, and the raw result goes
     * back to the caller.
     */
    public static int initNetwork() {
        int result = P2pClient.Network_ClientInit();
        if (result == 0) {
            System.out.println("新的p2p初始化成功");
            p2pInitialized = true;
        } else {
            System.out.println("p2p初始化失败");
            p2pInitialized = false;
        }

        return result;
    }

    /**
     * Address, user, password and port must all match, so the same host with other credentials
     * gets its own controller. Null input returns null.
     */
    public static DeviceController findDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            return null;
        synchronized (devices) {
            for (DeviceController device : devices) {
                if (device.deviceAddress.equals(deviceInfo.ip)
                        && device.username.equals(deviceInfo.user) 
                        && device.password.equals(deviceInfo.password)
                        && device.port == deviceInfo.port) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * The first controller with that name wins. The result is its logText, a fixed message when
     * that text is empty, or a not-found message.
     */
    public static String getDeviceStatus(String deviceName) {
        // Over a copy, as the frame routing below, since devices may change on another thread.
        for (DeviceController device : new Vector<DeviceController>(devices)) {
            if (device.deviceName.equals(deviceName)) {
                if (device.logText.equals("")) {
                    return "设备未被操作";
                }
                return device.logText;
            }
        }
        return "not found device " + deviceName;
    }

    // 绑定设备搜索监听
    public static void setSearchListener(SearchListener listener) {
        FileLogger.logInfo(logTag, "bindSearchListener");
        // Only one listener is kept; a new one replaces the old.
        searchListener = listener;
    }

    /**
     * Adds controllers without logging them in; the online check started below logs them in every
     * 3 seconds. The pair of periodic tasks is scheduled once, on the first call.
     */
    public static void addDevices(Vector<DeviceInfo> deviceList) {
        // Unlike addDevice, this checks for no duplicates, so a list containing a known device
        // adds a second controller for it.
        for (DeviceInfo dev : deviceList) {
            DeviceController device = new DeviceController(dev.name, dev.ip,
                    dev.user, dev.password, dev.port);
            devices.add(device);
        }
        startOnlineCheck();     // 只是检测开启线程,控制设备上下线
        startPushSync();        // 开启线程,推送同步
    }

    /**
     * Returns at once; the login runs on the cached pool, and the controller is returned before it
     * finishes.
     */
    public static DeviceController addDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            return null;
        final DeviceController device = new DeviceController(
                deviceInfo.name, deviceInfo.ip, deviceInfo.user,
                deviceInfo.password, deviceInfo.port);
        synchronized (devices) {
            devices.add(device);
        }
        // 使用线程池操作
        executor.execute(new Runnable() {

            @Override
            public void run() {
                device.login();
            }
        });
        return device;
    }

    // 启动局域网搜索轮询线程
    public static void startDiscovery() {
        FileLogger.logInfo(logTag, "startDiscovery");
        // discoveryId is set inside the background task, so until its first native call returns
        // this guard still sees -1.
        if (discoveryId != -1) {
            FileLogger.logInfo(logTag, "startDiscovery H:" + discoveryId
                    + "  return");
            return;
        }
        FileLogger.logInfo(logTag, "startDiscovery  循环线程开启");
        executor.execute(new Runnable() {

            @Override
            public void run() {
                discoveryId = P2pClient.Network_ClientDiscovery();
                // The loop never ends and holds one executor thread. While the handle is -1 it
                // retries discovery every 3 s; otherwise it drops stale entries and refreshes the
                // search.
                while (true) {
                    FileLogger.logError(logTag, "局域网搜索 lan search!!!!!");
                    if (discoveryId == -1) {
                        discoveryId = P2pClient.Network_ClientDiscovery();
                    } else {
                        long currentTime = Calendar.getInstance()
                                .getTimeInMillis();
                        synchronized (searchResults) {
                            for (int i = 0; i < searchResults.size(); i++) {
                                // searchTimes holds the last time each entry was seen, so the two
                                // vectors must stay index-aligned: both change only under the lock on
                                // searchResults, and the entry that moves into a removed slot is checked
                                // next.
                                if (currentTime - searchTimes.get(i) > 30 * 1000) {
                                    // An entry last seen 31 s ago is dropped; one seen 29 s ago
                                    // stays until a later pass.
                                    searchResults.remove(i);
                                    searchTimes.remove(i);
                                    i--;
                                    // Each removal posts what=5, which reports the change to the
                                    // listener as null.
                                    Message msg = Message.obtain(messageHandler);
                                    msg.what = 5;
                                    msg.sendToTarget();
                                }
                            }
                        }
                        // Refreshing asks the native layer to search again; devices found come
                        // back as what=4 messages, which refresh searchTimes.
                        P2pClient.Network_ClientRefreshDiscovery(discoveryId);
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        System.out.println("局域网搜索线程错误。。。。。");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 清除搜索监听
    public static void clearSearchListener() {
        searchListener = null;
    }

    // 删除一个设备（ 先logout ，再从设备集删除）
    public static void removeDevice(DeviceInfo deviceInfo) {
        // Matches by name, address and port, unlike findDevice, which uses credentials. logout
        // runs while the lock is held, so other users of the lock wait for it. Nothing happens if
        // no controller matches.
        synchronized (devices) {
            DeviceController targetDevice = null;
            for (DeviceController device : devices) {
                if (device.deviceName.equals(deviceInfo.name)
                        && deviceInfo.ip.equals(device.deviceAddress)
                        && deviceInfo.port == device.port) {
                    targetDevice = device;
                    break;
                }
            }
            if (targetDevice != null) {
                targetDevice.logout();
                devices.remove(targetDevice);
            }
        }
    }

    // 消息处理：直播帧、回放帧、局域网搜索结果
    public static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    FramePacket liveFrame = (FramePacket) msg.obj;
                    // The loop runs over a copy, as devices may be added or removed on another
                    // thread meanwhile.
                    for (DeviceController device : new Vector<DeviceController>(devices)) {
                        // The first controller that owns the stream takes the frame, and routing
                        // stops there even if that channel has no peer.
                        if (device.hasLiveStream(liveFrame.stream)) {
                            int index = device.getLiveChannel(
                                    liveFrame.stream);
                            P2PListener peer = device.channels.get(index).peer;
                            if (peer != null) {
                                // Refreshed on each delivered frame, so while a peer is attached
                                // it holds the time of the last frame.
                                device.channels.get(index).startTime = Calendar
                                        .getInstance().getTimeInMillis();
                                peer.onFrame(liveFrame);
                            }
                            return;
                        }
                    }
                    // When no controller owns the stream, the frame is dropped.
                    DeviceController.logCaller();
                    return;
                case 2:
                    FramePacket playbackFrame = (FramePacket) msg.obj;
                    for (DeviceController device : new Vector<DeviceController>(devices)) {
                        if (device.hasPlaybackStream(playbackFrame.stream)) {
                            // Playback slots are one above the frame's channel: a frame on channel
                            // 0 goes to playbackChannels index 1.
                            int index = playbackFrame.channel + 1;
                            P2PListener peer = device.playbackChannels
                                    .get(index).peer;
                            if (peer != null) {
                                device.playbackChannels.get(index).startTime = Calendar
                                        .getInstance().getTimeInMillis();
                                peer.onFrame(playbackFrame);
                            } else {
                                FileLogger.logInfo(DeviceController.TAG,
                                        "deviceOnRecPlaybackvData "
                                                + playbackFrame.channel + "   "
                                                + playbackFrame.stream
                                                + "  no one want it");
                                DeviceController.logCaller();
                            }
                            return;
                        }
                    }
                    DeviceController.logCaller();
                    return;
                case 3:
                    // Type 3 is accepted and ignored.
                    return;
                case 4:
                    // 局域网搜索后把结果返回放这里
                    DiscoveryConfig discovery = (DiscoveryConfig) msg.obj;
                    FileLogger.logInfo(logTag, discovery.p2p_id + "  111 "
                            + discovery.ip_address + "  " + discovery.port + "  "
                            + discovery.p2p_port + "   " + discovery.device_type + "   -"
                            + discovery.reserve + "  -" + discovery.reserve1 + "  "
                            + discovery.username + "  -" + discovery.wifi_ipaddr + "  -"
                            + discovery.mac);

                    FileLogger.logError(logTag, "Analytical LAN data 1");
                    String entryName;
                    String entryId;
                    String lan_ip = discovery.ip_address;
                    String lan_id = discovery.p2p_id;
                    boolean found = false;
                    // A non-empty p2p id wins, and its text before the first dot serves as both
                    // name and id. Otherwise the IP is the id, and the name is the IP without its
                    // first 8 characters.
                    if (lan_id != null && !lan_id.equals("")) {
                        FileLogger.logError(logTag, "p2p_id=" + lan_id);
                        entryName = lan_id.split("\\.")[0];
                        entryId = lan_id.split("\\.")[0];
                    } else {
                        FileLogger.logError(logTag, "lan_ip=" + lan_ip);
                        // With no p2p id, a result whose IP is missing or shorter than 8
                        // characters is dropped.
                        if (lan_ip == null || lan_ip.length() < 8) {
                            return;
                        }
                        entryName = lan_ip.substring(8);
                        entryId = lan_ip;
                    }

                    // When both an IP of at least 8 characters and a p2p id exist, the shown name
                    // is the IP tail followed by the id prefix in parentheses. The MAC must be
                    // non-null here.
                    String searchEntry = (lan_ip != null && lan_id != null
                            && lan_ip.length() >= 8 && !lan_id.equals("")
                            ? lan_ip.substring(8) + "(" + lan_id.split("\\.")[0] + ")"
                            : entryName)
                            + "##"
                            + entryId
                            + "##"
                            + lan_ip
                            + "##"
                            + discovery.port
                            + "##"
                            + discovery.mac.replace(":", "");
                    // The whole string is the key, so a device reporting a new port or IP becomes
                    // a new entry, and its old entry is dropped after 30 s.
                    synchronized (searchResults) {
                        for (int i = 0; i < searchResults.size(); i++) {
                            if (searchResults.get(i).equals(searchEntry)) {
                                searchTimes.set(i, Calendar.getInstance()
                                        .getTimeInMillis());
                                found = true;
                                break;
                            }
                        }
                        FileLogger.logError(logTag, "get the data for search");
                        if (found == false) {
                            searchResults.add(searchEntry);
                            searchTimes.add(Calendar.getInstance().getTimeInMillis());
                        }
                    }
                    // Called on the handler's thread with the entry, whether it is new or
                    // refreshed.
                    if (searchListener != null) {
                        searchListener.onDeviceFound(searchEntry);
                    }
                    return;
                case 5:
                    if (searchListener != null) {
                        // A null argument signals that entries were removed rather than found.
                        searchListener.onDeviceFound(null);
                    }
                    break;
                default:
                    return;
            }

        }
    };

    // 清除搜索结果并刷新局域网搜索
    public static void flushSearchData() {
        FileLogger.logError(logTag, "flushSearchData H:" + discoveryId);
        // Both vectors are cleared together under the same lock the aging loop uses, which keeps
        // them index-aligned; a new search is requested only if discovery has a handle.
        synchronized (searchResults) {
            searchResults.clear();
            searchTimes.clear();
        }
        if (discoveryId != -1) {
            P2pClient.Network_ClientRefreshDiscovery(discoveryId);
        }
    }

    // 每3秒登录所有设备并同步在线状态
    private static void startOnlineCheck() {
        FileLogger.logError(logTag, "checkDevicesIsOnline");

        // Runs every 3 s, starting at once. Each run logs in every device, then copies its online
        // state into the cached DeviceInfo with the same IP. A run that fails leaves the task
        // running, so it is scheduled again only once it has stopped.
        if (onlineTask != null && !onlineTask.isDone()) {
            return;
        }
        onlineTask = onlineScheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (devices) {
                        for (DeviceController device : devices) {
                            // Logins run one after another while the devices lock is held, so
                            // addDevice, removeDevice and findDevice wait for the whole pass.
                            device.login();
                        }

                        for (DeviceController device : devices) {
                            for (DeviceInfo dev : DeviceCache.getDevices()) {
                                // Devices are paired with cache entries by IP only; for each
                                // device, only the first cache entry with that IP is touched.
                                if (device.deviceAddress.equals(dev.ip)) {
                                    // A negative session handle counts as offline. defaultTime
                                    // records when the device went offline, and it is written only
                                    // on the change from online, while flagA is still true.
                                    if (device.sessionHandle < 0) {
                                        if (dev.flagA == true) {
                                            dev.defaultTime = new SimpleDateFormat(
                                                    "yyyy-MM-dd HH:mm:ss")
                                                    .format(new Date());
                                            DeviceCache.updateDevice(DeviceCache
                                                    .indexOf(dev));
                                        }
                                        dev.flagA = false;
                                    } else
                                        dev.flagA = true;

                                    // When the session handle changes and the serial key is still
                                    // unknown, a temporary connection posting request 3 installs the
                                    // login callback that fills the key in.
                                    if (dev.index != device.sessionHandle) {
                                        FileLogger.logError(
                                                logTag,
                                                dev.index
                                                        + " "
                                                        + device.sessionHandle
                                                        + " deviceId:"
                                                        + dev.serialKey);
                                        if (dev.serialKey == null) {
                                            DeviceConnection deviceConnection = new DeviceConnection(
                                                    dev, 0, null);
                                            deviceConnection.postRequest(3);
                                        }

                                        dev.index = device.sessionHandle;
                                    }
                                    dev.index = device.sessionHandle;

                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FileLogger.logError(logTag,
                            "checkDevicesIsOnline something error! reboot thread");
                    startOnlineCheck();
                    return;
                }
            }

        }, 0, 3, TimeUnit.SECONDS);
    }

    // 每3秒检查并发起推送订阅
    private static void startPushSync() {
        FileLogger.logError(logTag, "pushSync");

        // Every 3 s it resolves the push server once, then subscribes at most one device per run.
        // That device must have a serial key and a nonzero channel count, and flagB must not be
        // set yet. As with the online check, it is scheduled again only once it has stopped.
        if (pushTask != null && !pushTask.isDone()) {
            return;
        }
        pushTask = pushScheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {

                    InetAddress ipAddress = null;
                    // The DNS lookup repeats each run until it succeeds; a failure ends the run
                    // and the next tick tries again.
                    if (pushServerUrl == null) {
                        try {
                            ipAddress = InetAddress
                                    .getByName("pushv3.vendor.example");
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        if (ipAddress == null) {
                            FileLogger.logError(logTag, "pushSync dns faild");
                            return;
                        }
                        // InetAddress.toString gives host/address, so the part after the slash is
                        // the bare IP, to which port 9999 is added.
                        pushServerUrl = "http://"
                                + ipAddress.toString().split("/")[1] + ":9999";
                        FileLogger.logError(logTag, "pushSync dns success, addr="
                                + pushServerUrl);
                    }

                    if (userId == -1) {
                        FileLogger.logError(logTag, "pushSync user not register");
                        return;
                    }

                    // Only one subscribe may be in flight; SubscribeCallback clears this flag on
                    // every result.
                    if (subscribing == 1) {
                        FileLogger.logError(logTag, "pushSync is subcribing");
                        return;
                    }

                    // loop devices
                    Vector<DeviceInfo> tmpDevices = DeviceCache.getDevices();
                    for (int i = 0; i < tmpDevices.size(); i++) {

                        DeviceInfo dev = tmpDevices.get(i);
                        if (dev.serialKey == null) {
                            FileLogger.logError(logTag,
                                    "pushSync dev mac is null");
                            continue;
                        }
                        if (dev.channel == 0) {
                            FileLogger.logError(logTag,
                                    "pushSync dev ch cnt is 0");
                            continue;
                        }

                        // flagB marks a device already subscribed. SubscribeCallback sets it only
                        // on success, so a failed subscribe is tried again on a later tick.
                        if (!dev.flagB) {
                            subscribing = 1;

                            FileLogger.logError(logTag,
                                    "pushSync begin subcribe");
                            callback = new SubscribeCallback();
                            request = new SubscribeRequest(callback);
                            // (long) Math.pow(2, channel) - 1 sets one bit per channel: 4 channels
                            // give 15, binary 1111. 0xFFF is passed unchanged as the last
                            // argument.
                            request.setSubscribeParams(
                                    userId,
                                    dev.serialKey,
                                    (long) Math.pow(2, dev.channel) - 1,
                                    0xFFF);

                            session = new ServerUrlResolver();
                            session.setBaseUrl(pushServerUrl);
                            // The send is asynchronous and the run returns straight after it, so
                            // at most one device is subscribed per tick.
                            session.sendAsync(request);
                            return;
                        }
                    }
                } catch (Exception e) {
                    FileLogger.logError(logTag,
                            "pushSync something error! reboot thread");
                    startPushSync();
                    return;
                }

            }

        }, 0, 3, TimeUnit.SECONDS);
    }
}

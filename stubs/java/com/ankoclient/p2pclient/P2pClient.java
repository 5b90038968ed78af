/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here.
 * It simulates a small fixed set of devices in memory (see DEVICES): logins check address, port,
 * user and password; each device keeps its own settings, and a get returns what the last set
 * stored; live and playback streams post frames to DeviceManager.messageHandler, reached by name as
 * a native SDK reaches it (what 1 live, 2 playback, 4 LAN discovery), every 100 ms until stopped.
 * Video is in the plain frame format that the native stand-in libmyffmpeg decodes
 * (stubs/native/myffmpeg.c): 'P','F', width, height (16-bit little-endian), a 2x2 tile of RGB
 * colours that differ per device and channel. Audio frames are 100 ms of G.711 A-law (encode type 1).
 * PTZ commands, remote keys, door openings, seeks and voice data are recorded on the Device. */
package com.ankoclient.p2pclient;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class P2pClient {
    /** One simulated device: its identity and settings, and what it has received. */
    public static final class Device {
        public final String address, p2pId, user, password;
        public final int port, channels;
        public final boolean onLan;
        final int encodeType, colour;
        final DeviceBasicInfo basic = new DeviceBasicInfo();
        DeviceExConfig system = new DeviceExConfig();
        long clockOffset;
        NetworkConfig network = new NetworkConfig();
        final Map<Integer, ChannelConfig> channelConfigs = new HashMap<Integer, ChannelConfig>();
        final Map<Integer, ColorConfig> colorConfigs = new HashMap<Integer, ColorConfig>();
        /** {channel, command, info} */
        public final List<int[]> ptzCommands = new CopyOnWriteArrayList<int[]>();
        /** {key, pressed} */
        public final List<int[]> remoteKeys = new CopyOnWriteArrayList<int[]>();
        public final List<Integer> doorOpenings = new CopyOnWriteArrayList<Integer>();
        /** {channel, year, month, day, hour, minute, second} */
        public final List<int[]> seeks = new CopyOnWriteArrayList<int[]>();
        public volatile int voicePackets, voiceBytes;

        Device(String address, String p2pId, int port, String user, String password, int analog, int digital,
               String mac, int board, String boardName, int merge, int encodeType, int colour, boolean onLan) {
            this.address = address;
            this.p2pId = p2pId;
            this.port = port;
            this.user = user;
            this.password = password;
            this.channels = analog + digital;
            this.encodeType = encodeType;
            this.colour = colour;
            this.onLan = onLan;
            basic.video_analog_cnt_max = analog;
            basic.video_digital_cnt_max = digital;
            basic.mac = mac;
            basic.board_type = board;
            basic.board_name = boardName;
            basic.software_version = "V1.0." + board;
            basic.merge_ability = merge;
            system.disk_cfg = 1;
            system.video_standard = 2;
            system.dvr_name = boardName;
            network.ip = address.indexOf('.') > 0 ? NetworkConfig.ipToInt(address) : NetworkConfig.ipToInt("192.168.1.100");
            network.gateway = NetworkConfig.ipToInt("192.168.1.1");
            network.submask = NetworkConfig.ipToInt("255.255.255.0");
            network.dns1 = network.gateway;
            network.http_port = 80;
            network.cmd_port = port;
            network.data_port = port + 1;
            network.mobile_port = port + 2;
            network.p2p_enable = 1;
            network.mac = mac;
        }

        /** A channel's settings, made on first use; null for a channel the device does not have. */
        ChannelConfig channelConfig(int channel) {
            if (channel < 0 || channel > channels) {
                return null;
            }
            ChannelConfig config = channelConfigs.get(channel);
            if (config == null) {
                config = new ChannelConfig();
                config.video_channel = channel;
                config.is_ipcam = channel > basic.video_analog_cnt_max ? 1 : 0;
                config.ipcam_port = 80;
                config.ipcam_channel = 1;
                config.ipcam_username = "admin";
                config.ipcam_password = "";
                config.framerate = 25;
                config.bitrate = 1024;
                config.resolution = 3;
                config.prerecord_time = 5;
                config.delayrecord_time = 10;
                config.motion_senstivity = 2;
                channelConfigs.put(channel, config);
            }
            return config;
        }

        ColorConfig colorConfig(int channel) {
            if (channel < 0 || channel > channels) {
                return null;
            }
            ColorConfig config = colorConfigs.get(channel);
            if (config == null) {
                config = new ColorConfig();
                config.brightness = config.contrast = config.saturation = 128;
                colorConfigs.put(channel, config);
            }
            return config;
        }

        /** Minutes of the day (1 = recorded) for the last seven days, up to now for today. */
        byte[] dayRecords(int channel, int year, int month, int day) {
            byte[] minutes = new byte[1440];
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(year, month - 1, day);
            long daysBack = (now.getTimeInMillis() - date.getTimeInMillis()) / 86400000L;
            if (channel < 1 || channel > channels || date.after(now) || daysBack >= 7) {
                return minutes;
            }
            int last = daysBack == 0 ? now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) : 1439;
            for (int m = 0; m <= last; m++) {
                minutes[m] = (byte) ((m / 60 + channel) % 3 != 0 ? 1 : 0);
            }
            return minutes;
        }
    }

    public static final List<Device> DEVICES = Arrays.asList(
            new Device("192.168.1.20", null, 6001, "admin", "admin", 4, 0, "00:1A:2B:3C:4D:01", 1, "DVR-04", 1,
                    1, 0xC04040, false),
            new Device("HS2000AB", "HS2000AB.p2p", 6001, "Admin", "", 4, 4, "00:1A:2B:3C:4D:02", 2, "NVR-08", 0,
                    2, 0x40C040, false),
            new Device("192.168.1.64", "HS3000CD.p2p", 6001, "admin", "123456", 1, 0, "00:1A:2B:3C:4D:03", 3,
                    "IPC-01", 0, 1, 0x4040C0, true));

    private static final class Stream {
        Device device;
        int id, session, channel, streamIndex, frameNo;
        boolean playback, audio;
        long timeMs;
        ScheduledFuture<?> task;
    }

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<Integer, Device> sessions = new ConcurrentHashMap<Integer, Device>();
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
    private static final Map<Integer, Device> voices = new ConcurrentHashMap<Integer, Device>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "p2p-stand-in");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public static Device device(String address) {
        for (Device device : DEVICES) {
            if (device.address.equals(address)
                    || (device.p2pId != null && (device.p2pId.equals(address) || device.p2pId.startsWith(address + ".")))) {
                return device;
            }
        }
        return null;
    }

    /** Posts to the app's frame and search handler, found by name as the native SDK finds it. */
    private static void post(int what, Object obj) {
        try {
            Handler handler = (Handler) Class.forName("com.lorbemex.suv.device.DeviceManager")
                    .getField("messageHandler").get(null);
            handler.obtainMessage(what, obj).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T source) {
        try {
            T target = (T) source.getClass().newInstance();
            for (Field field : source.getClass().getFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.set(target, field.get(source));
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendFrames(Stream stream) {
        Device device = stream.device;
        int width = stream.streamIndex == 0 || stream.playback ? 352 : 176;
        int height = width * 9 / 11;
        byte[] data = new byte[8 + 12];
        data[0] = 'P';
        data[1] = 'F';
        data[2] = (byte) width;
        data[3] = (byte) (width >> 8);
        data[4] = (byte) height;
        data[5] = (byte) (height >> 8);
        data[6] = 2;
        data[7] = 2;
        int channelColour = (stream.channel * 53) & 0xff;
        int[] tile = {device.colour, channelColour << 16 | 0x80 << 8 | (255 - channelColour),
                channelColour * 0x010101, device.colour ^ 0xffffff};
        for (int i = 0; i < 4; i++) {
            data[8 + i * 3] = (byte) (tile[i] >> 16);
            data[9 + i * 3] = (byte) (tile[i] >> 8);
            data[10 + i * 3] = (byte) tile[i];
        }
        stream.frameNo++;
        post(stream, stream.frameNo % 25 == 1 ? 0 : 1, device.encodeType, width, height, data);
        if (stream.audio || stream.playback) {
            byte[] audio = new byte[800];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = (byte) (0xD5 ^ ((i * (stream.channel + 1)) & 0x3f));
            }
            post(stream, 2, 1, 0, 0, audio);
        }
        stream.timeMs += 100;
    }

    private static void post(Stream stream, int type, int encodeType, int width, int height, byte[] data) {
        FramePacket packet = new FramePacket();
        packet.stream = stream.id;
        packet.channel = stream.playback ? stream.channel - 1 : stream.channel;
        packet.frame_type = type;
        packet.encode_type = encodeType;
        packet.frame_no = stream.frameNo;
        packet.width = width;
        packet.height = height;
        packet.ts_sec = (int) (stream.timeMs / 1000);
        packet.ts_usec = (int) (stream.timeMs % 1000) * 1000;
        packet.data = data;
        post(stream.playback ? 2 : 1, packet);
    }

    private static int startStream(int session, int channel, int streamIndex, boolean playback, long timeMs) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        if (channel < 1 || channel > device.channels) {
            if (playback || channel != 256 || device.basic.merge_ability != 1) {
                return -1001;
            }
        }
        final Stream stream = new Stream();
        stream.device = device;
        stream.session = session;
        stream.channel = channel;
        stream.streamIndex = streamIndex;
        stream.playback = playback;
        stream.timeMs = timeMs;
        stream.id = nextId.getAndIncrement();
        streams.put(stream.id, stream);
        stream.task = timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                sendFrames(stream);
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        return stream.id;
    }

    private static int stopStream(int id, boolean playback) {
        Stream stream = streams.get(id);
        if (stream == null || stream.playback != playback) {
            return -1;
        }
        streams.remove(id);
        stream.task.cancel(false);
        return 0;
    }

    private static long secondsOfDay(int hour, int minute, int second) {
        return ((hour * 60L + minute) * 60L + second) * 1000L;
    }

    public static int Network_ClientInit() { return 0; }

    /** LAN discovery: each refresh posts one DiscoveryConfig per device on the LAN. */
    public static int Network_ClientDiscovery() {
        Network_ClientRefreshDiscovery(0);
        return 0;
    }

    public static int Network_ClientRefreshDiscovery(int handle) {
        for (Device device : DEVICES) {
            if (device.onLan) {
                DiscoveryConfig config = new DiscoveryConfig();
                config.p2p_id = device.p2pId;
                config.ip_address = device.address;
                config.port = device.port;
                config.mac = device.basic.mac;
                config.device_type = device.basic.board_type;
                config.username = device.user;
                post(4, config);
            }
        }
        return 0;
    }

    public static int Network_ClientLogin(String address, int port, String user, String password) {
        Device device = device(address);
        if (device == null || device.port != port || !device.user.equals(user) || !device.password.equals(password)) {
            return -1;
        }
        int session = nextId.getAndIncrement();
        sessions.put(session, device);
        return session;
    }

    public static int Network_ClientLogout(int session) {
        for (Stream stream : new ArrayList<Stream>(streams.values())) {
            if (stream.session == session) {
                stopStream(stream.id, stream.playback);
            }
        }
        return sessions.remove(session) == null ? -1 : 0;
    }

    public static int Network_ClientStartLive(int session, int channel, int streamIndex) {
        return startStream(session, channel, streamIndex, false, 0);
    }

    public static int Network_ClientStopLive(int stream) { return stopStream(stream, false); }

    /** Command 3 opens the audio, 4 closes it, 10 switches to stream index value. */
    public static int Network_ClientLiveControl(int stream, int command, int value) {
        Stream live = streams.get(stream);
        if (live == null || live.playback) {
            return -1;
        }
        if (command == 3 || command == 4) {
            live.audio = command == 3;
        } else if (command == 10) {
            live.streamIndex = value;
        } else {
            return -1;
        }
        return 0;
    }

    public static int Network_ClientStartPlaybackEx(int session, int channel, int year, int month, int day, int hour, int minute, int second) {
        return startStream(session, channel, 0, true, secondsOfDay(hour, minute, second));
    }

    public static int Network_ClientStopPlayback(int stream) { return stopStream(stream, true); }

    /** Command 10 seeks to the given time. */
    public static int Network_ClientPlaybackControl(int stream, int command, int year, int month, int day, int hour, int minute, int second) {
        Stream playback = streams.get(stream);
        if (playback == null || !playback.playback || command != 10) {
            return -1;
        }
        playback.device.seeks.add(new int[] {playback.channel, year, month, day, hour, minute, second});
        playback.timeMs = secondsOfDay(hour, minute, second);
        return 0;
    }

    public static int Network_ClientStartVoice(int session, int channel) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        int voice = nextId.getAndIncrement();
        voices.put(voice, device);
        return voice;
    }

    public static int Network_ClientStopVoice(int voice) { return voices.remove(voice) == null ? -1 : 0; }

    public static int Network_ClientSendVoiceData(int voice, int type, byte[] data, int length) {
        Device device = voices.get(voice);
        if (device == null) {
            return -1;
        }
        device.voicePackets++;
        device.voiceBytes += length;
        return 0;
    }

    public static DeviceBasicInfo Network_ClientGetDeviceConfig(int session) {
        Device device = sessions.get(session);
        return device == null ? null : copy(device.basic);
    }

    /** The device's clock runs at the phone's time plus what the last time setting moved it by. */
    public static DeviceExConfig Network_ClientGetDeviceExConfig(int session) {
        Device device = sessions.get(session);
        if (device == null) {
            return null;
        }
        DeviceExConfig config = copy(device.system);
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + device.clockOffset);
        config.year = clock.get(Calendar.YEAR);
        config.month = clock.get(Calendar.MONTH);
        config.day = clock.get(Calendar.DAY_OF_MONTH);
        config.hour = clock.get(Calendar.HOUR_OF_DAY);
        config.minute = clock.get(Calendar.MINUTE);
        config.second = clock.get(Calendar.SECOND);
        return config;
    }

    public static NetworkConfig Network_ClientGetNetworkConfig(int session) {
        Device device = sessions.get(session);
        return device == null ? null : copy(device.network);
    }

    public static byte[] Network_ClientGetDayRecTime(int session, int channel, int year, int month, int day) {
        Device device = sessions.get(session);
        return device == null ? null : device.dayRecords(channel, year, month, day);
    }

    public static ColorConfig Network_ClientGetChannelColorConfig(int session, int channel) {
        Device device = sessions.get(session);
        ColorConfig config = device == null ? null : device.colorConfig(channel);
        return config == null ? null : copy(config);
    }

    public static ChannelConfig Network_ClientGetChannelConfig(int session, int channel) {
        Device device = sessions.get(session);
        ChannelConfig config = device == null ? null : device.channelConfig(channel);
        return config == null ? null : copy(config);
    }

    public static int Network_ClientSetDiskConfig(int session, int diskConfig) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        device.system.disk_cfg = diskConfig;
        return 0;
    }

    public static int Network_ClientSetDeviceStandardConfig(int session, DeviceExConfig config) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        int diskConfig = device.system.disk_cfg;
        device.system = copy(config);
        device.system.disk_cfg = diskConfig;
        return Network_ClientSetDeviceTimeConfig(session, config.year, config.month, config.day, config.hour, config.minute, config.second);
    }

    public static int Network_ClientSetNetworkConfig(int session, NetworkConfig config) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        device.network = copy(config);
        return 0;
    }

    public static int Network_ClientSetChannelConfig(int session, int channel, ChannelConfig config) {
        Device device = sessions.get(session);
        if (device == null || device.channelConfig(channel) == null) {
            return -1;
        }
        device.channelConfigs.put(channel, copy(config));
        return 0;
    }

    public static int Network_ClientSetChannelColorConfig(int session, int channel, int brightness, int contrast, int saturation) {
        Device device = sessions.get(session);
        ColorConfig config = device == null ? null : device.colorConfig(channel);
        if (config == null) {
            return -1;
        }
        config.brightness = brightness;
        config.contrast = contrast;
        config.saturation = saturation;
        return 0;
    }

    /** Month is 0-based. */
    public static int Network_ClientSetDeviceTimeConfig(int session, int year, int month, int day, int hour, int minute, int second) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        Calendar clock = Calendar.getInstance();
        clock.set(year, month, day, hour, minute, second);
        device.clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
        return 0;
    }

    public static int Network_ClientPTZControl(int session, int channel, int command, int info, int reserved) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        device.ptzCommands.add(new int[] {channel, command, info});
        return 0;
    }

    public static int Network_ClientRemoteControl(int session, int key, int pressed) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        device.remoteKeys.add(new int[] {key, pressed});
        return 0;
    }

    public static int Network_ClientOpenTheDoor(int session, int channel) {
        Device device = sessions.get(session);
        if (device == null) {
            return -1;
        }
        device.doorOpenings.add(channel);
        return 0;
    }

    /** The stand-in has no P2P servers, so it caches no server addresses. */
    public static int Network_ClientGetDnsCntMax() { return 0; }

    public static P2P_dns_info Network_ClientGetDnsInfo(int index) { return null; }
}

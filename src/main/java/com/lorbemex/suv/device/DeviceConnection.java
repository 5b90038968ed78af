/*
 * Binds one channel of a device to a frame listener. The constructor finds or creates the shared
 * DeviceController for the DeviceInfo. After that, each call writes into that controller's
 * per-channel state and does not talk to the device itself. Live and audio calls use the channels
 * list, while playback calls use playbackChannels. Frames reach the listener only while it is
 * stored as a channel's peer, so startLive or startPlayback must run before data flows, and
 * stopLive or stopPlayback detaches it. Once release clears the controller, every call does
 * nothing.
 */
package com.lorbemex.suv.device;

import com.ankoclient.p2pclient.DeviceBasicInfo;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DeviceConnection {
    /**
     * Live and audio calls map 256 to slot 0, but playback calls index playbackChannels with this
     * value unchanged.
     */
    public int channel = -1;
    /**
     * The listener handed to the controller as a channel's peer; it is null for the connection the
     * online check creates only to post a request.
     */
    private P2PListener client = null;

    /**
     * Writes the search date onto the shared controller, so it applies to every connection using
     * that controller, not only this channel.
     */
    public final void setDate(int year, int month, int day) {
        System.out.println("year = " + year + "  " + month + "   " + day + "   " + channel);
        if (isReady()) {
            device.searchYear = year;
            device.searchMonth = month;
            device.searchDay = day;
        }
    }
    /**
     * Set as the controller's login callback when request 3 is posted. It copies the
     * identity the device reports into deviceInfo, and writes it to the cache only if the cache
     * already holds that entry.
     */
    ConnectionCallback infoCallback = new ConnectionCallback() {
        @Override
        public void onDeviceInfo(DeviceBasicInfo info) {
            int channelCount = info.video_analog_cnt_max + info.video_digital_cnt_max;//模拟加数字就是总通道数
            // The serial key is the MAC with every colon removed, so six colon-separated pairs
            // become twelve plain characters.
            String mac = info.mac.replace(":", "");
            FileLogger.logError("Hisee:ConnectionHelper", "device mac:" + mac);
            deviceInfo.serialKey = mac;
            deviceInfo.defaultTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            deviceInfo.channel = channelCount;
            deviceInfo.boardId = info.board_type;
            deviceInfo.boardName = info.board_name;
            deviceInfo.version = info.software_version;
            // flagF is set only when merge_ability is exactly 1; any other value clears it.
            if (info.merge_ability == 1) {
                deviceInfo.flagF = true;
            } else
                deviceInfo.flagF = false;

            if (DeviceCache.indexOf(deviceInfo) != -1) {
                DeviceCache.updateDevice(DeviceCache.indexOf(deviceInfo));
            }
        }
    };

    /**
     * True from the first startPlayback until stopPlayback; it decides whether startPlayback
     * registers the peer or only seeks.
     */
    private boolean playbackStarted = false;

    DeviceInfo deviceInfo;
    public DeviceController device;

    public DeviceConnection(DeviceInfo deviceInfo, int channel,
                            P2PListener client) {
        this.channel = channel;
        this.deviceInfo = deviceInfo;
        // Controllers are shared by address, user, password and port, so several connections can
        // drive one controller; a newly added one also starts logging in on the executor.
        this.device = DeviceManager.findDevice(deviceInfo);
        if (this.device == null) {
            this.device = DeviceManager.addDevice(deviceInfo);
        }
        this.client = client;
    }

    /**
     * Drops only this object's references and does not detach the peer from the channel, so
     * stopLive or stopPlayback has to come first to stop frame delivery to the listener.
     */
    public final void release() {
        this.client = null;
        this.device = null;
    }

    public final void startLive(int streamMode) {
        if (isReady()) {
            int ch = channel;
            FileLogger.logInfo(DeviceController.TAG, "deviceStartLiveEx device " + device.deviceName
                    + "   hp2p=" + device.sessionHandle + " ch=" + ch + "  stream_idx=" + streamMode
                    + "  开始连接");
            // channel 256 uses the first live channel slot
            if (ch == 256) {
                ch = 0;
            }
            FileLogger.logError(DeviceController.TAG, "通道状态是work == " + device.channels.get(ch).seekPending
                    + "   state==" + device.channels.get(ch).status);
            device.channels.get(ch).peer = client;
            // The peer above is replaced in every case, so the newest caller receives the frames.
            // The stream index, however, changes only while the channel is neither starting nor
            // started.
            if (device.channels.get(ch).status != DeviceController.ChannelStatus.CH_STATUS_STARTING
                    && device.channels.get(ch).status != DeviceController.ChannelStatus.CH_STATUS_STARTED) {
                device.channels.get(ch).streamIndex = streamMode;
            }
            // The message handler also refreshes startTime on each delivered live frame.
            device.channels.get(ch).startTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public final void startPlayback(int year, int month, int day, int hour,
                                    int minute, int second) {
        if (isReady()) {
            PlaybackTime time = new PlaybackTime();
            time.startYear = year;
            time.startMonth = month;
            time.startDay = day;
            time.startHour = hour;
            time.startMinute = minute;
            time.startSecond = second;
            // The first call registers the peer. Later calls only replace the start time, flag the
            // change and set command 10 (seek), leaving the peer in place.
            if (playbackStarted) {
                device.playbackChannels.get(channel).playbackTime = time;
                device.playbackChannels.get(channel).seekPending = Boolean.TRUE;
                device.playbackChannels.get(channel).controlCommand = 10;
            } else {
                playbackStarted = true;
                FileLogger.logInfo(DeviceController.TAG, "device = " + device.deviceName + "  ch = " + channel
                        + " start playback");
                // The handler routes a playback frame to index frame channel + 1, so this slot
                // receives frames whose channel is one lower than this value.
                device.playbackChannels.get(channel).playbackTime = time;
                device.playbackChannels.get(channel).peer = client;
                device.playbackChannels.get(channel).startTime = Calendar.getInstance().getTimeInMillis();
            }
        }
    }

    public final void setConfig(DeviceExConfig config) {
        if (isReady()) {
            device.setDeviceConfig(config);
        }
    }

    public final void stopLive() {
        if (isReady()) {
            int ch = channel;
            FileLogger.logInfo(DeviceController.TAG, "deviceStopLiveEx device " + device.deviceName + "ch =" + ch);
            if (ch == 256) {
                ch = 0;
            }
            // With the peer cleared, the handler drops further frames for this channel; endTime
            // records when it stopped.
            device.channels.get(ch).peer = null;
            device.channels.get(ch).endTime = Calendar.getInstance().getTimeInMillis();
            // Also clears any queued audio request and its value.
            device.channels.get(ch).controlPending = Boolean.FALSE;
            device.channels.get(ch).controlCommand = 0;
            device.channels.get(ch).controlValue = 0;
        }
    }

    /**
     * The request type, this channel and the listener are passed on to the controller, which acts
     * on them.
     */
    public final void postRequest(int requestType) {
        if (isReady()) {
            // Request 3 also hooks infoCallback into login, which is how the online check fills in a
            // missing serial key.
            if (requestType == 3){
                // The callback is set on the shared controller, so it replaces any earlier one and
                // nothing here clears it afterwards.
                this.device.loginCallback = infoCallback;
            }
            device.postRequest(requestType, channel, client);
        }
    }

    public final void startAudio() {
        if (isReady()) {
            int ch = channel;
            FileLogger.logInfo(DeviceController.TAG, "deviceStartAudio ch =" + ch);
            if (ch == 256) {
                ch = 0;
            }
            device.channels.get(ch).controlPending = Boolean.TRUE;
            // The command is queued rather than sent here: 3 for start, 4 for stop. Each new
            // request sets the pending flag and clears the value.
            device.channels.get(ch).controlCommand = 3;
            device.channels.get(ch).controlValue = 0;
        }
    }

    public final void stopAudio() {
        if (isReady()) {
            int ch = channel;
            FileLogger.logInfo(DeviceController.TAG, "deviceStopAudio ch =" + ch);
            if (ch == 256) {
                ch = 0;
            }
            device.channels.get(ch).controlPending = Boolean.TRUE;
            // Overwrites any start command that is still queued in the same fields.
            device.channels.get(ch).controlCommand = 4;
            device.channels.get(ch).controlValue = 0;
        }
    }

    public final void disableStream() {
        if (isReady()) {
            // Clears voiceEnabled on the shared controller, which affects every connection using
            // it.
            device.voiceEnabled = false;
        }
    }

    /**
     * Only checks that release has not been called; it says nothing about whether the device is
     * logged in.
     */
    public final boolean isReady() {
        if (device != null) {
            return true;
        }
        return false;
    }

    public final void stopPlayback() {
        if (isReady()) {
            // Resetting the flag makes the next startPlayback register a peer again; here
            // startTime is refreshed as the stop moment, since playback slots have no endTime
            // written.
            playbackStarted = false;
            device.playbackChannels.get(channel).peer = null;
            device.playbackChannels.get(channel).startTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Implemented by infoCallback; the controller calls it with the device's basic info.
     */
    public static interface ConnectionCallback {

        void onDeviceInfo(DeviceBasicInfo info);
    }
}

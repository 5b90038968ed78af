/*
 * Shows one device channel's live video, recorded playback or record search in a FrameLayout made
 * of a GL view, a status overlay, a highlight background and a snapshot image, and receives that
 * channel's callbacks as its P2PListener. startChannel opens a DeviceConnection in mode 1, 11 or
 * 13. onFrame then sends audio packets to an AudioThread and video packets to a VideoDecodeThread.
 * Decoded frames go into frameQueue as native render handles, and a render loop on
 * DeviceManager.executor draws them. In mode 13 the device stream is stopped when the decode
 * backlog passes maxRecordBacklog and restarted from the decoder's requestMoreData callback.
 * resetChannel tears all of this down under lock, and setPlaybackTime must run before mode 13 is
 * started because that path reads playbackCalendar.
 */
package com.lorbemex.suv.window;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.decoder.AudioDecoder;
import com.lorbemex.decoder.AudioThread;
import com.lorbemex.decoder.DecodeCallback;
import com.lorbemex.decoder.VideoDecoder;
import com.lorbemex.render.BasicGLSurfaceView;
import com.lorbemex.render.NativeGLRenderer;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.PtzControlTask;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.AudioParams;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.Frame;
import com.lorbemex.suv.model.FrameInfo;
import com.lorbemex.suv.model.VideoFormat;
import com.lorbemex.suv.model.VideoParams;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 显示窗口对象
 * 1.一个FrameLayout，包含：
 *   2.一个BasicGLSurfaceView用于显示视频和快照，
 *   3.一个WindowOverlay用于显示状态信息。
 * */
public final class DisplayWindow implements P2PListener {

    private final String logTag = "Hisee:DisplayWindow";

    /**
     * Non-null only while a channel is open; startChannel, closeChannel, resetChannel, onStopped
     * and an offline onResult all assign it, and most public methods return early when it is null.
     */
    public DeviceInfo device;
    /**
     * -1 means no channel; startChannel stores the caller's index here unchanged, while the
     * DeviceConnection receives 256 in place of 0.
     */
    public int channel = -1;
    private boolean hidden = false;
    /**
     * Bitmap mode that suspendStream passes to updateSnapshot to capture the last frame before the
     * GL view is hidden.
     */
    private static int defaultSnapshotMode = 1;
    private Context context;
    private PushPrefs screenInfo;
    private WindowCloseListener closeListener;
    public  FrameLayout rootLayout;
    //使用背景图指示窗口高亮或未高亮状态。
    private ImageView backgroundView;
    //画面显示区域
    BasicGLSurfaceView glView;
    public ImageView snapshotView;
    public WindowOverlay overlay;
    public  Calendar playbackCalendar;
    /**
     * Start time of the last setPlaybackTime call, with a 1-based month; startChannel(13) and
     * requestMoreData pass these fields back to the device.
     */
    int playYear; int playMonth; int playDay; int playHour; private int playMinute; private int playSecond;
    private FileSaver snapshotHelper;
    private AudioParams audioParams;
    private AudioDecoder audioDecoder;
    /**
     * Play mode from the last startChannel: 1 starts live video, 11 sends a date request, 13
     * starts playback; onFrame decodes only modes 1 and 13.
     */
    private int mode;
    private int viewWidth; private int viewHeight;
    /**
     * Created on the first video frame with a valid size and cleared by releaseResources;
     * snapshot, record and size getters all need it.
     */
    VideoDecodeThread decoderThread = null;

    public AudioThread audioThread;
    /**
     * True while received audio is forwarded to audioThread in onFrame; toggleTalk also sets it so
     * talk mode plays device audio.
     */
    boolean audioEnabled = false;
    /**
     * When set, teardown paths also call disableStream on the connection before or instead of
     * stopping audio.
     */
    boolean talkEnabled = false;
    public boolean stopRequested = false;
    /**
     * Bytes from the last onVoiceData call; cleared by mode 11 start and closeChannel.
     */
    public byte[] recordMap = null;

    /**
     * Device timestamp in ms of the previous playback frame, used to move playbackCalendar
     * forward; 0 means the next frame sets a new baseline.
     */
    private long lastFrameTime = 0;
    /**
     * Receives search results, offline notices and per-minute playback reports; onVoiceData
     * expects it to be set.
     */
    MorePlayBackView.Listener statusReporter;
    /**
     * Read by the render loop on another thread, so a write from resetChannel is seen and the loop
     * ends.
     */
    volatile boolean renderRunning = false;
    /**
     * Makes onFrame send decoder parameters only once per decoder thread; releaseResources clears
     * it so a new stream sends them again.
     */
    private boolean paramsSet = false;
    /**
     * Only the highlighted window sends onPlaybackMinute.
     */
    private boolean highlighted = false;

    // 当前视频的分辨率和fps
    VideoFormat videoFormat;
    public String deviceName;
    /**
     * Stream index passed to startLive; changeStreamMode updates it, so it also applies to the
     * next live start.
     */
    int streamIndex = 1;
    /**
     * Holds the packet's encode type (1 or 2) after reinit, then is replaced by the matching
     * VideoDecoder constant when decoder params are first sent; startRecording passes whichever
     * value it holds.
     */
    private int encodeType = 0;
    private static int codecAvc = 1;
    private static int codecHevc = 2;

    /**
     * Video packets counted since the last reset; fpsUpdater and releaseResources zero it.
     */
    private int frameCount = 0;
    /**
     * Number of the last video frame accepted for decoding; 0 after a reset, so the first frame of
     * type 1 must be number 1 to be accepted.
     */
    long lastFrameNo = 0;

    /**
     * Bound to the looper of the thread that builds the window; used only to clear the snapshot
     * status text later.
     */
    private Handler handler = new Handler();
    private Timer timer;
    public DeviceConnection channelSession = null;
    /**
     * Single worker, so async snapshot requests run one at a time in submit order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by resetChannel and the screenshot task started in onFrame, so a teardown cannot run
     * while that task waits and sends its request.
     */
    ReentrantLock lock = new ReentrantLock();
    private Runnable fpsUpdater = new Runnable() {
        @Override
        public final void run() {
            if (overlay != null) {
                // Divides the packet count by 5 before display; for example 150 packets give
                // "30FPS". The count is then reset for the next interval.
                int i = frameCount / 5;
                overlay.detailText.setText((i < 0 ? 0 : i) + "FPS");
                frameCount  = 0;
            }
        }
    };

    /**
     * Overlay strings picked by index: 0 and 4 or 5 form the snapshot result, 2 marks disconnect,
     * 7 and 8 prefix the device and channel titles.
     */
    String[] labels = new String[]{"SNAP", "RECORD", "UNCONNECT", "LOGIN_SECCESS", " OK", " FAILED", "RECORDING", "DEV", "CH",  "VOICE", "WAIT..."};

     /**
      * Handles from CreateYUVRenderFrame waiting to be drawn; each one removed without drawing
      * must be passed to FreeYUVRenderFrame, and every access locks on this Vector.
      */
     Vector<Long> frameQueue;
    int[] pendingIds = new int[0];

    private int highlightResId = 0;
    private int normalResId = 0;
    /**
     * Posted 500 ms after saveSnapshot so the "SNAP OK" or "SNAP FAILED" text disappears.
     */
    private Runnable clearStatusTask = new Runnable() {
        @Override
        public final void run() {
            overlay.setCenterText(null);
        }
    };

    /**
     * Static and shared by all windows: when updateSnapshot gets this mode, the capture runs on
     * executor instead of the calling thread.
     */
    static int asyncSnapshotMode;

    /** 该窗口的解码队列积压数, 超出该值将暂停回放数据。可配置该值 */
    public static int maxRecordBacklog = 150;
    /**
     * Set when the device playback stream is stopped for backlog; requestMoreData clears it and
     * restarts playback from playbackCalendar.
     */
    boolean backlogFull = false;

    // 回放计时的起点，用于每分钟上报一次
    private Calendar recordStartTime = Calendar.getInstance();

    private static int mainStreamStrRes; private static int subStreamStrRes;
    /**
     * Fills the string resources that refreshOverlay checks; until this runs, both stay 0.
     */
    public static void initStreamLabels() {
        subStreamStrRes = R.string.sub_stream;
        mainStreamStrRes = R.string.main_stream;
    }

    /**
     * Copies the GL view's current pixel size and the tile-or-draw setting into the FileSaver, so
     * a snapshot is scaled to what is on screen; callers run it before each capture.
     */
    final void updateViewSize() {
        viewWidth = this.glView.getWidth();
        viewHeight = this.glView.getHeight();
        FileSaver fileSaver = this.snapshotHelper;
        int sourceMode = screenInfo.getTileOrDraw();
        fileSaver.width = viewWidth;
        fileSaver.height = viewHeight;
        fileSaver.sourceMode = sourceMode;
    }

    /**
     * The title always shows device name and channel; the stream-name lookup above it does not
     * change what is displayed.
     */
    private void refreshOverlay() {
        if (subStreamStrRes == 0 || mainStreamStrRes == 0) {
            ;
        } else {
            if (streamIndex == 0) {
                this.context.getString(mainStreamStrRes);
            } else {
                this.context.getString(subStreamStrRes);
            }
        }
        // Needs device to be set; with device "Gate" and channel 2 the titles read "DEV:Gate" and
        // "CH2 ".
        this.overlay.setTitles(labels[7] + ":" + device.name, labels[8] + channel + " ");
    }

    // 释放视频解码器
    private void releaseResources() {
        // Clearing paramsSet with the thread makes the next decoder thread get its codec and size
        // again; backlogFull is cleared so playback is not left paused.
        if (this.decoderThread != null) {
            paramsSet = false;
            backlogFull = false;
            this.decoderThread.quit();
            this.decoderThread = null;
        }
        // Stops any recording before the decoder goes away, then clears the snapshot image and its
        // FileSaver buffers.
        resetSnapshot();
        stopAudio();
        this.snapshotView.setImageBitmap(null);
        this.snapshotView.setVisibility(View.GONE);
        if (snapshotHelper != null) {
            snapshotHelper.release();
        }
        if (audioDecoder != null) {
            audioDecoder.release();
            audioDecoder = null;
        }
        this.videoFormat = null;
        this.audioParams = null;
        // The timer and frame counter are reset together so an FPS reading never mixes two
        // streams.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.frameCount = 0;
        }
        if (audioThread != null) {
            audioThread.release();
            audioThread = null;
        }
    }

    /**
     * @param ctx context
     * @param resId1 高亮背景资源
     * @param resId2 普通背景资源
     * @param listener 窗口关闭事件接口
     */
    public DisplayWindow(Context ctx, int resId1, int resId2, WindowCloseListener listener) {
        frameQueue = new Vector<Long>();
        highlightResId = resId1;
        normalResId = resId2;
        context = ctx;
        closeListener = listener;
        device = null;
        screenInfo = new PushPrefs(context);
        // The GL view draws the video; ES 2.0 context and render-when-dirty mean frames are drawn
        // only when drawFrame asks for one.
        glView = new BasicGLSurfaceView(this.context);
        glView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(glView.renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setKeepScreenOn(true);
        this.rootLayout = new FrameLayout(this.context);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Child order sets stacking: GL view at the bottom, then the overlay, the highlight
        // background, and the snapshot image on top.
        this.rootLayout.addView(this.glView);
        this.overlay = new WindowOverlay(this.context, this.rootLayout);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        backgroundView = new ImageView(this.context);
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setBackgroundResource(normalResId);
        backgroundView.bringToFront();
        snapshotView = new ImageView(this.context);
        snapshotView.setLayoutParams(layoutParams);
        this.rootLayout.addView(this.backgroundView);
        this.rootLayout.addView(this.snapshotView);
        // Starts with the normal background; setHighlighted swaps it.
        clearHighlighted();
        // Size and mode fields of this saver are filled by updateViewSize before each snapshot.
        snapshotHelper = new FileSaver(this.context);
    }

    /**
     * 重新设置显示窗口的大小
     */
    public final void resizeView(int layoutId, int width, int height) {
        // The size is stored even when width is 0; in that case the layout is not changed.
        this.viewWidth = width;
        this.viewHeight = height;
        if (viewWidth == 0) {
            return;
        }
        // 窗口框架的大小
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // 内部显示区域的大小
        FrameLayout.LayoutParams glLayoutParams = new FrameLayout.LayoutParams(width - 2, height - 2);

        this.rootLayout.setLayoutParams(layoutParams);
        this.glView.setLayoutParams(layoutParams);
        // rootLayout and glView share layoutParams, so the gravity also applies to them.
        layoutParams.gravity = Gravity.CENTER;
        this.backgroundView.setLayoutParams(layoutParams);
        // Only the snapshot image gets the smaller size; the GL view keeps the full frame size.
        this.snapshotView.setLayoutParams(glLayoutParams);
        WindowOverlay windowOverlay = this.overlay;
        if (width != 0) {
            // Layout id picks overlay text size: 1, 3, 4 and 6 use size 10 with levels 1, 3, 4 and
            // 5; 8 and 9 use 9 with level 6; 16 uses 7 with level 7. Any other id keeps the
            // previous size.
            switch (layoutId) {
                case 1:
                    windowOverlay.defaultTextSize = 10.0f;
                    windowOverlay.setTextSize(1);
                    break;
                case 3:
                    windowOverlay.defaultTextSize = 10.0f;
                    windowOverlay.setTextSize(3);
                    break;
                case 4:
                    windowOverlay.defaultTextSize = 10.0f;
                    windowOverlay.setTextSize(4);
                    break;
                case 6:
                    windowOverlay.defaultTextSize = 10.0f;
                    windowOverlay.setTextSize(5);
                    break;
                case 16:
                    windowOverlay.defaultTextSize = 7.0f;
                    windowOverlay.setTextSize(7);
                    break;
                default:
                    switch (layoutId) {
                        case 8:
                            windowOverlay.defaultTextSize = 9.0f;
                            windowOverlay.setTextSize(6);
                            break;
                        case 9:
                            windowOverlay.defaultTextSize = 9.0f;
                            windowOverlay.setTextSize(6);
                            break;
                    }
                    break;
            }
            // All overlay labels share the one size so they stay aligned.
            float textSize = windowOverlay.defaultTextSize;
            windowOverlay.recordText.setTextSize(textSize);
            windowOverlay.centerText.setTextSize(textSize);
            windowOverlay.titleText.setTextSize(textSize);
            windowOverlay.infoText.setTextSize(textSize);
            windowOverlay.subText.setTextSize(textSize);
            windowOverlay.talkIcon.setTextSize(textSize);
            windowOverlay.statusText.setTextSize(textSize);
            windowOverlay.detailText.setTextSize(textSize);
            // 按当前窗口大小重新布局状态层，进度条居中占四分之一
            windowOverlay.parent.removeView(windowOverlay.root);
            windowOverlay.root.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(width / 4, height / 4);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            windowOverlay.root.removeView(windowOverlay.progressBar);
            windowOverlay.root.addView(windowOverlay.progressBar, progressParams);
            windowOverlay.parent.addView(windowOverlay.root);
        }
    }

    public final void setPlaybackTime(int year, int month, int day, int hour, int minute, int second) {
        FileLogger.logError(logTag, "setPlaybackTime:" + year + "-" + month + "-" + day + " " + hour + ":" + minute);
        // The caller gives a 1-based month, converted for Calendar: month 3 becomes Calendar.MONTH
        // 2 (March). Only the fields set here change; milliseconds keep the current time's value.
        playbackCalendar = Calendar.getInstance();
        playYear = year;
        playbackCalendar.set(Calendar.YEAR, playYear);
        playMonth = month;
        playbackCalendar.set(Calendar.MONTH, playMonth - 1);
        playDay = day;
        playbackCalendar.set(Calendar.DAY_OF_MONTH, playDay);
        playHour = hour;
        playbackCalendar.set(Calendar.HOUR_OF_DAY, playHour);
        playMinute = minute;
        playbackCalendar.set(Calendar.MINUTE, playMinute);
        playSecond = second;
        playbackCalendar.set(Calendar.SECOND, playSecond);
    }

    /**
     * True once startChannel has stored a device, until a close, reset or offline report clears
     * it.
     */
    public final boolean hasDevice() {
        return this.device != null;
    }

    /**
     * 设置截图模式
     */
    final boolean updateSnapshot(final int bitmapMode) {
        // Without a device or a decoder thread there is nothing to capture, so this returns false.
        updateViewSize();
        if (this.device == null || this.decoderThread == null) {
            return false;
        }
        // In async mode the capture runs on executor, and the content check below runs at once
        // without waiting for it, so it reads whatever bitmap the saver already holds.
        if (bitmapMode == asyncSnapshotMode) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    DisplayWindow.this.snapshotHelper.snapWindow(DisplayWindow.this.decoderThread.decoder, bitmapMode);
                }
            });
        } else {
            this.snapshotHelper.snapWindow(this.decoderThread.decoder, bitmapMode);
        }
        // When the saver has a bitmap, the snapshot image is shown on top of the GL view and true
        // is returned.
        if (this.snapshotHelper.windowHasContent) {
            this.snapshotView.setVisibility(View.VISIBLE);
            this.snapshotView.setImageBitmap(this.snapshotHelper.windowBitmap);
            return true;
        }
        return false;
    }

    public final boolean isRecording() {
        if (this.overlay != null) {
            // The overlay stores the record state as a string; "1" is set by startRecording, "0"
            // by resetSnapshot and resetChannel.
            return this.overlay.getRecordState().equals("1");
        }
        return false;
    }

    public final void resetSnapshot() {
        // Stops any recording and shows the "not recording" state on the overlay.
        this.snapshotHelper.stopRecord();
        this.overlay.setRecording("0");
    }

    // 恢复正常时，重新走一遍流程
    public final void resumeStream() {
        // Does nothing unless suspendStream ran first and a device is still set.
        if (this.device == null || !suspended) {
            return;
        }
        // Playback (13) and search (11) are never suspended or resumed; only live video is.
        if (mode == 13 || mode == 11) {
            return;
        }
        suspended = false;
        // The connection kept by suspendStream is reused, so this only calls startLive again with
        // the current streamIndex.
        startChannel(device, channel, 1);
    }

    /**
     * Set by suspendStream and cleared by resumeStream, so repeated calls to either do nothing.
     */
    private boolean suspended = false;
    // 暂停直播
    public final void suspendStream() {
        // Stops live video and audio but keeps device, channel and the connection, so resumeStream
        // can restart the stream.
        if (this.device == null || suspended) {
            return;
        }
        if (mode == 13 || mode == 11) {
            return;
        }
        suspended = true;
        if (timer != null) {
            this.timer.cancel();
            timer = null;
            this.frameCount = 0;
        }
        // Captures the last decoded frame into the snapshot image before the GL view is hidden, so
        // the window still shows a picture.
        updateSnapshot(defaultSnapshotMode);
        resetSnapshot();
        glView.setVisibility(View.GONE);
        if (channelSession != null) {
            this.channelSession.stopLive();
            // Talk mode has a stream of its own that must be disabled along with the audio.
            if (talkEnabled && channelSession != null) {
                channelSession.disableStream();
            }
            if (this.audioEnabled) {
                FileLogger.logInfo(logTag, "需要关闭音频");
                if (channelSession != null) {
                    channelSession.stopAudio();
                }
            }
        }
        // Both audio objects are released and set to null; toggleAudio and toggleTalk create new
        // ones.
        if (audioDecoder != null) {
            audioDecoder.release();
            audioDecoder = null;
        }
        if (audioThread != null) {
            audioThread.release();
            audioThread = null;
        }
        talkEnabled = false;
        audioEnabled = false;
    }

    // 释放资源
    public final void closeChannel() {
        // Ends playback, releases the connection and clears every channel field; without a device
        // it does nothing.
        if (device == null) {
            return;
        }
        FileLogger.logInfo(logTag, "关闭通道录像" + device + "  通道" + channel);
        if (channelSession != null) {
            channelSession.stopPlayback();
            channelSession.release();
            channelSession = null;
        }
        // channelSession is already null here, so resetChannel skips its connection branch and
        // only clears frames, views and decoders.
        resetChannel();
        videoFormat = null;
        device = null;
        channel = -1;
        recordMap = null;
    }

    public final void resetChannel() {
        // Holds the same lock as the screenshot task in onFrame, so a reset waits until a running
        // screenshot request finishes.
        lock.lock();
        if (channelSession != null) {
            channelSession.stopLive();
            if (talkEnabled) {
                channelSession.disableStream();
            }
            channelSession.release();
            channelSession = null;
        }

        // 删除缓存帧
        synchronized (frameQueue) {
            // Frees each queued native frame before removing it, so no render handle is lost.
            while (frameQueue.size() > 0) {
                NativeGLRenderer.FreeYUVRenderFrame((frameQueue.get(0)));
                frameQueue.remove(0);
            }
        }
        // Ends the render loop on its next check; the loop then frees any frames still queued.
        renderRunning = false;

        stopRequested = false;

        // The overlay shows the device name in large text while no video is playing.
        overlay.setBigText(deviceName);
        overlay.setRecording("0");
        glView.clearScreen();
        glView.setVisibility(View.GONE);
        // Releases decoder, recorder, audio objects and the FPS timer after the GL view is hidden.
        releaseResources();
        overlay.clearText();
        talkEnabled = false;
        lastFrameNo = 0;
        // Clears device and channel as well, so after a reset the window counts as empty for
        // hasDevice.
        device = null;
        channel = -1;
        lock.unlock();
    }

    /**
     * Hiding only makes the GL view invisible; onFrame keeps decoding and refreshes the snapshot
     * image for each frame instead.
     */
    public final void setVideoHidden(boolean hide) {
        hidden = hide;
        if (this.hidden) {
            glView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs an open device, a running decoder and a known video format; otherwise nothing is
     * recorded and false is returned.
     */
    public final boolean startRecording(String recordPath) {
        if (device == null || decoderThread == null ||
                decoderThread.decoder == null || videoFormat == null) {
            return false;
        }
        // Stops any current recording so a new one never starts on top of it.
        snapshotHelper.stopRecord();
        int width = decoderThread.decoder.width;
        int height = decoderThread.decoder.height;
        FileLogger.logInfo(logTag, "start record video");
        // Uses the decoder's frame size and the format's fixed 30 fps; a negative result means the
        // recorder did not start.
        int recordInitResult = snapshotHelper.startRecord(recordPath, width, height, videoFormat.frameRate, encodeType);
        if (recordInitResult < 0 ) {
            return false;
        }
        this.overlay.setRecording("1");
        return true;
    }

    /**
     * Returns false only when no device is open; a failed request still returns true and shows
     * "SNAP FAILED".
     */
    public final boolean saveSnapshot(String picPath) {
        updateViewSize();
        if (device == null) {
            return false;
        }
        // The decode thread's handler exists only once the thread has started running.
        if (decoderThread == null || decoderThread.handler == null) {
            overlay.setCenterText(labels[0] + labels[5]);
        } else {
            decoderThread.requestScreenshot(picPath);
            overlay.setCenterText(labels[0] + labels[4]);
        }
        // Clears the status text after 500 ms.
        this.handler.postDelayed(this.clearStatusTask, 500L);
        return true;
    }

    /**
     * 改变码流
     * @param streamMode 码流参数
     */
    public final void changeStreamMode(int streamMode) {
        // Needs an open device and channel; the overlay titles are refreshed in every case that
        // passes this check.
        if (device != null && channel != -1) {
            if (channelSession != null) {
                if (channelSession.isReady()) {
                    int channelId = channelSession.channel;
                    // The connection stores channel 0 as 256, so 256 is mapped back to 0 to index
                    // the controller's channel list.
                    if (channelId == 256) {
                        channelId = 0;
                    }
                    DeviceController deviceController = channelSession.device;
                    // No command is queued when the channel already uses the requested stream.
                    if (deviceController.channels.get(channelId).streamIndex == streamMode) {
                        FileLogger.logInfo(DeviceController.TAG, "devicechanngeStreamMode ch =" + channelId + "   stream_idx=" + streamMode + "码流已相同,不需要发送命令，并返回");
                    } else if ((deviceController.channels.get(channelId).status == DeviceController.ChannelStatus.CH_STATUS_STARTING) || (deviceController.channels.get(channelId).status == DeviceController.ChannelStatus.CH_STATUS_STARTED)) {
                        FileLogger.logInfo(DeviceController.TAG, "devicechanngeStreamMode ch =" + channelId + "   stream_idx=" + streamMode);
                        // The channel is already starting or running, so the switch is queued as
                        // pending command 10 (switch stream). An idle channel takes the new mode directly.
                        deviceController.channels.get(channelId).controlPending = Boolean.TRUE;
                        deviceController.channels.get(channelId).controlCommand = 10;
                        deviceController.channels.get(channelId).streamIndex = streamMode;
                        deviceController.channels.get(channelId).controlValue = streamMode;
                    } else {
                        FileLogger.logInfo(DeviceController.TAG, "devicechanngeStreamMode ch =" + channelId + "   stream_idx=" + streamMode + "通道尚未连接，可直接设置，并返回");
                        deviceController.channels.get(channelId).streamIndex = streamMode;
                    }
                }
                // Set whenever a connection exists, even when it is not ready, so the next
                // startLive uses the new stream.
                streamIndex = streamMode;
            }
            refreshOverlay();
        }
    }

    /**
     * Opens the connection for one channel in the given mode; it also runs for a null device,
     * which stores null and returns.
     */
    public final void startChannel(DeviceInfo deviceInfo, int channelId, int playMode) {
        frameCount = 0;
        mode = playMode;
        hidden = false;
        glView.setBackgroundColor(0);
        this.device = deviceInfo;
        if (deviceInfo == null) {
            return;
        }
        this.channel = channelId;
        overlay.hideProgress();

        int channel = channelId;
        // Channel 0 is sent to the connection as 256; the window keeps 0 in its channel field.
        if (channel == 0) {
            channel = 256;
        }
        // An existing connection is reused, so a restart after suspendStream keeps the same
        // session and its channel.
        if (channelSession == null) {
            channelSession = new DeviceConnection(deviceInfo, channel, this);
        }
        // Mode 13 clears old frames and the timing baseline before starting playback, so the new
        // clip's first frame sets fresh timing.
        if (playMode == 13) {
            synchronized (frameQueue) {
                while (frameQueue.size() > 0) {
                    NativeGLRenderer.FreeYUVRenderFrame(frameQueue.get(0));
                    frameQueue.remove(0);
                }
            }
            lastFrameTime = 0;
            backlogFull = false;
            channelSession.startPlayback(this.playYear, this.playMonth, this.playDay, this.playHour, this.playMinute, this.playSecond);
            // Resets playbackCalendar to the requested time; its date fields keep the values set
            // by setPlaybackTime.
            this.playbackCalendar.set(Calendar.HOUR_OF_DAY, this.playHour);
            this.playbackCalendar.set(Calendar.MINUTE, this.playMinute);
            this.playbackCalendar.set(Calendar.SECOND, this.playSecond);
        } else if (playMode == 11) {
            this.overlay.setSubText("");
            recordMap = null;
            // Mode 11 sends the date and request 11; a later onVoiceData call fills recordMap.
            channelSession.setDate(playYear, playMonth, playDay);
            channelSession.postRequest(11);
        } else if (playMode == 1) {
            this.overlay.setSubText("connecting....");
            // The overlay shows "connecting...." until onFrame clears it with the first video
            // frame.
            channelSession.startLive(streamIndex);
        }
        this.refreshOverlay();
    }

    @Override
    public final void onStopped() {
        this.resetChannel();
        overlay.setSubText(this.labels[2]); // unconnect
        if (this.closeListener != null) {
            this.closeListener.onWindowClosed(this);
        }
        this.device = null;
    }

    @Override
    public final void onColorConfigSet(int result) {
    }

    @Override
    public final int onResult(int type, String message, int code) {
        // Only type 7 is handled; every other result type is ignored and returns 0.
        if (type == 7) {  // channel in offline
            if (this.device == null) {
                return 0;
            }
            // With a status reporter, an offline channel only goes to onOffline and a reset. The
            // close listener is not called and the overlay is not marked offline.
            if (this.statusReporter != null) {  // next
                statusReporter.onOffline();
                resetChannel();
                return 0;
            }
            if (this.closeListener != null) {
                closeListener.onWindowClosed(this);
            }
            if (this.device != null) {
                this.device = null;
            }
            resetChannel();
            overlay.setSubText(labels[2]); // offline
        }
        return 0;
    }

    @Override
    public final void onChannelConfig(ChannelConfig config) {
    }

    @Override
    public final void onColorConfig(ColorConfig config) {
    }

    @Override
    public final void onDeviceConfig(DeviceExConfig config) {
    }

    @Override
    public final void onNetworkConfig(NetworkConfig config) {
    }

    @Override
    public final void onDeviceConfigSet(int code) {
    }

    @Override
    public final void onNetworkConfigSet(int state) {
    }

    @Override
    public final void onChannelConfigSet(int progress) {
    }

    @Override
    public final void onDeviceTimeSet(int result) {
    }

    /**
     * The result line has the form "<channel> <code>": "2 0" when the bytes OR to exactly 1,
     * otherwise "2 -1". For example {0,1,0} gives 1 and succeeds, while {0,2} gives 2 and fails.
     */
    @Override
    public final void onVoiceData(byte[] videoData) {
        if (videoData == null) {  // error
            statusReporter.onSearchResult(channel + " -1");
        } else {
            recordMap = videoData;
            int flag = 0;
            // Combines every byte with OR, so one byte with a different bit set makes the result
            // differ from 1.
            for (int i = 0; i < videoData.length; i++) {
                flag = flag | videoData[i];
            }
            FileLogger.logError(logTag, "onDeviceVideo channel ==" + channel);
            if (flag == 1) {
                statusReporter.onSearchResult(channel + " 0");
            } else {
                statusReporter.onSearchResult(channel + " -1");
            }
        }
    }

    /**
     * Returns true for any window with a device, even when the connection is not ready and no
     * command is sent; it expects channelSession to be set.
     */
    public final boolean sendChannelCommand(int channelCommand, int commandInfo) {
        if (device == null) {
            return false;
        }
        DeviceConnection connection = this.channelSession;
        if (connection.isReady()) {
            // The PTZ command runs on the shared device executor, not on the caller's thread.
            DeviceManager.executor.execute(new PtzControlTask(connection.device, connection.channel, channelCommand, commandInfo));
        }
        return true;
    }

    /**
     * Stops device audio and releases the player only when audio was on, but the talk icon is set
     * to "0" in every case.
     */
    public final void stopAudio() {
        if (this.audioEnabled) {
            if (channelSession != null) {
                channelSession.stopAudio();
            }
            this.audioEnabled = false;
            if (audioThread != null) {
                audioThread.release();
                audioThread = null;
            }
        }
        overlay.setTalking("0");
    }

    /**
     * Each call flips audio; it needs both device and connection.
     */
    public final void toggleAudio() {
        if (device == null || channelSession == null) {
            return;
        }
        audioEnabled = !audioEnabled;
        if (audioEnabled) {
            channelSession.startAudio();
            this.overlay.setTalking("1");
            // Default audio parameters: codec id 164, frame size 40, 64 KiB buffer, 8000 Hz, 16
            // bits per sample. toggleTalk and onFrame use the same values.
            if (audioParams == null) {
                audioParams = new AudioParams();
                audioParams.codecId = 164;
                audioParams.frameSize = 40;
                audioParams.bufferSize = 65536;
                audioParams.sampleRate = 8000;
                audioParams.bitsPerSample = 16;
            }
            if (this.audioThread == null) {
                this.audioThread = new AudioThread();
                this.audioThread.init(this.audioParams);
            }
        } else {
            channelSession.stopAudio();
            this.overlay.setTalking("0");
            if (this.audioThread != null) {
                this.audioThread.release();
                this.audioThread = null;
            }
        }
    }

    /**
     * Talk turns audio on as well, builds the player and decoder, and tells the controller this
     * channel is the voice channel.
     */
    public final void toggleTalk() {
        if (device == null) {
            return;
        }
        talkEnabled = !talkEnabled;
        if (talkEnabled) {
            audioEnabled = true;
            this.overlay.setTalking("2");
            if (audioParams == null) {
                audioParams = new AudioParams();
                audioParams.codecId = 164;
                audioParams.frameSize = 40;
                audioParams.bufferSize = 65536;
                audioParams.sampleRate = 8000;
                audioParams.bitsPerSample = 16;
            }
            if (audioThread == null) {
                audioThread = new AudioThread();
                audioThread.init(audioParams);
            }
            if (audioDecoder == null){
                audioDecoder = new AudioDecoder();
                audioDecoder.init(audioParams);
            }
            if (channelSession != null && device != null) {
                int talkChannel = this.channel;
                if (channelSession.isReady()) {
                    DeviceController deviceController = channelSession.device;
                    deviceController.voiceChannel = talkChannel;
                    deviceController.voiceEnabled = true;
                    // voiceDevice is static, so the last window that turns on talk replaces any
                    // earlier controller.
                    DeviceController.voiceDevice = deviceController;
                }
                channelSession.startAudio();
            }
        } else {
            // Turning talk off also turns off audio playback and releases both audio objects.
            audioEnabled = false;
            talkEnabled = false;
            if (channelSession != null && device != null) {
                channelSession.disableStream();
                channelSession.stopAudio();
                overlay.setTalking("0");
            }
            if (audioDecoder != null){
                audioDecoder.release();
                audioDecoder = null;
            }
            if (audioThread != null) {
                audioThread.release();
                audioThread = null;
            }
        }
    }

    // 处理收到的数据流
    @Override
    public final void onFrame(FramePacket framePacket) {
        // A null packet is only logged; this needs device to be set.
        if (framePacket == null) { // here not need decode
            FileLogger.logError(logTag, "here not need decode--" + device.name + "  " + channel);
        } else if (framePacket.frame_type == 2) { // 音频帧
            // The first audio packet sets up default parameters, a player thread and a decoder
            // when none exist yet.
            if (audioParams == null) {
                AudioParams audioParams = new AudioParams();
                this.audioParams = audioParams;
                audioParams.codecId = 164;
                this.audioParams.frameSize = 40;
                this.audioParams.bufferSize = 65536;
                this.audioParams.sampleRate = 8000;
                this.audioParams.bitsPerSample = 16;
                this.audioThread = new AudioThread();
                this.audioThread.init(audioParams);
                audioDecoder = new AudioDecoder();
                audioDecoder.init(this.audioParams);
            }
            this.audioParams.encodeType = (short) framePacket.encode_type;
            Frame audioFrame = new Frame();
            // Device time in ms: ts_sec 5 and ts_usec 250000 give 5250; Frame.length carries this
            // value.
            audioFrame.length = framePacket.ts_sec * 1000 + (framePacket.ts_usec / 1000);
            audioFrame.payload = framePacket.data;
            if (audioEnabled && audioParams != null) {
                AudioThread thread = this.audioThread;
                thread.params = audioParams;
                byte[] payload = null;
                if (audioFrame.payload != null) {
                    payload = audioFrame.payload;
                }
                // The packet reaches the player only when audio is enabled and the player's looper
                // is running; arg1 carries the packet's encode type.
                if (thread.looper != null) {
                    Message message = new Message();
                    message.obj = payload;
                    message.arg1 = thread.params.encodeType;
                    thread.handler.sendMessage(message);
                }
            }
        } else {
            // Counts every video packet, including ones dropped later, for fpsUpdater.
            frameCount++;

            // The decoder is set up again when no format is known yet or the frame size changes.
            if (this.videoFormat == null || videoFormat.width != framePacket.width || videoFormat.height != framePacket.height) {
                // A zero-size packet is dropped before any decoder or format is set up, so
                // decoding starts with the first packet that has a size.
                if (framePacket.width == 0 || framePacket.height == 0) {
                    FileLogger.logError(logTag,"初始化视频解码器，长宽为0，返回");
                    return;
                } else {
                    FileLogger.logError(logTag, "设备" + device.name + "的第" + channel  + "通道解码器初始化");
                    encodeType = framePacket.encode_type;  // 1为avc，2为hevc
                    // One decode thread lasts for the whole session; a size change only updates
                    // the format and the decoder's size fields.
                    if (this.decoderThread == null) {
                        this.decoderThread = new VideoDecodeThread(
                                new DecodeCallback() {
                                    @Override
                                    public final int requestMoreData() {
                                        // Called when the decoder can take more data: if playback
                                        // was stopped for backlog, it restarts from the current
                                        // playbackCalendar minute and second.
                                        if (backlogFull) {
                                            backlogFull = false;
                                            FileLogger.logInfo(logTag, device.name + "  " +  channel + "低于30，开始传输录像"
                                                    + DisplayWindow.this.playbackCalendar.get(Calendar.MINUTE) + "  "
                                                    + DisplayWindow.this.playbackCalendar.get(Calendar.SECOND));
                                            channelSession.startPlayback(DisplayWindow.this.playYear, DisplayWindow.this.playMonth,
                                                    DisplayWindow.this.playDay, DisplayWindow.this.playHour,
                                                    DisplayWindow.this.playbackCalendar.get(Calendar.MINUTE),
                                                    DisplayWindow.this.playbackCalendar.get(Calendar.SECOND));
                                        }
                                        return 0;
                                    }

                                    @Override
                                    public final int onFrameDecoded(long frameHandle) {
                                        synchronized (frameQueue) {
                                            // Holds at most 31 frames: when more than 30 are
                                            // queued, the oldest is freed and removed and the new
                                            // handle is not wrapped or queued.
                                            if (frameQueue.size() > 30) {
                                                NativeGLRenderer.FreeYUVRenderFrame(frameQueue.get(0));
                                                FileLogger.logError(logTag, channel + " mFrameQueue overflow " + frameQueue.size());
                                                frameQueue.remove(0);
                                            } else {
                                                frameHandle = NativeGLRenderer.CreateYUVRenderFrame(frameHandle);
                                                frameQueue.add(frameHandle);
                                            }
                                        }
                                        return 0;
                                    }
                                });
                        // Lets the decode thread write snapshots and screenshots through the same
                        // saver the window uses.
                        this.decoderThread.mediaSaver = snapshotHelper;
                        this.decoderThread.start();
                    }
                }

                VideoParams videoDataFormat = new VideoParams();
                videoDataFormat.format.width = (short) framePacket.width;
                videoDataFormat.format.height = (short) framePacket.height;
                // Frame rate is fixed at 30; the render pacing and startRecording both use it.
                videoDataFormat.format.frameRate = 30;
                overlay.bigText.setText("");

                this.videoFormat = videoDataFormat.format;

                FileLogger.logError(logTag,"(1)mWidth=" + videoDataFormat.format.width + "mHeight" + videoDataFormat.format.height);
                FileLogger.logDebug(logTag,"mVideoDataFormat.mFramerate=" + videoDataFormat.format.frameRate);

                // For live and search modes, a screenshot request for the device is sent 900 ms
                // after the format is set; playback skips it.
                if (mode != 13 && device != null) {
                    DeviceManager.executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // The task holds the window lock through the 900 ms wait, so
                            // resetChannel cannot tear the window down part-way through the
                            // screenshot request. The device is read once: an offline report
                            // clears the field without the lock.
                            DisplayWindow.this.lock.lock();
                            DeviceInfo device = DisplayWindow.this.device;
                            if (device != null) {
                                device.screenshotDone = false;
                                try {
                                    Thread.sleep(900L);
                                } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                if (DisplayWindow.this.decoderThread != null) {
                                    String serialKey = device.serialKey;
                                    // A null or empty serial key marks the screenshot done without
                                    // a request.
                                    if (serialKey == null || serialKey.equals("")) {
                                        device.screenshotDone = true;
                                    } else {
                                        updateViewSize();
                                        FileLogger.logError(logTag,"enter screenShotForDev");
                                        VideoDecodeThread videoDecodeThread = DisplayWindow.this.decoderThread;
                                        Message message = new Message();
                                        message.what = 3;
                                        message.obj = serialKey;
                                        videoDecodeThread.handler.sendMessage(message);
                                        videoDecodeThread.pendingCount += 1;
                                    }
                                } else {
                                    device.screenshotDone = true;
                                }
                            }
                            DisplayWindow.this.lock.unlock();
                        }
                    });
                }

                // The decoder may not exist yet; when it does, its size fields follow the new
                // packet size.
                if (decoderThread.decoder != null) {
                    // 当 mdecoder inited 保存宽高
                    decoderThread.decoder.width = framePacket.width;
                    decoderThread.decoder.height = framePacket.height;
                }
            }

            overlay.setSubText("");

            // When hidden, each frame refreshes the snapshot image; otherwise the GL view is shown
            // again and the snapshot image is cleared.
            if (hidden) {
                updateSnapshot(asyncSnapshotMode);
            } else if (!glView.isShown()) {
                this.glView.setVisibility(View.VISIBLE);
                this.snapshotView.setImageBitmap(null);
                this.snapshotView.setVisibility(View.GONE);
                if (this.snapshotHelper != null) {
                    this.snapshotHelper.release();
                }
            }

            FrameInfo frame = new FrameInfo();
            frame.frameNo = framePacket.frame_no;
            frame.frameType = framePacket.frame_type;
            // Same ms conversion as for audio packets, stored in the FrameInfo timestamp.
            frame.timestamp = (framePacket.ts_sec * 1000 + (framePacket.ts_usec / 1000));
            frame.data = framePacket.data;

            // 处理解码
            if (this.decoderThread != null) {
                // The render loop and decoder params start once, on the first video frame after a
                // reset.
                if (!renderRunning) {
                    renderRunning = true;
                    if (!paramsSet) {
                        FileLogger.logError(logTag, channel + "     setVideoParams:");
                        paramsSet = true;
                        // Packet type 2 selects HEVC; any other value selects AVC.
                        encodeType = encodeType == codecHevc ? VideoDecoder.TYPE_HEVC : VideoDecoder.TYPE_AVC;
                        VideoDecodeThread videoDecodeThread = this.decoderThread;
                        short width = videoFormat.width;
                        short height = videoFormat.height;
                        int codecType = encodeType;
                        // Before the decode thread's handler exists, the decoder is built directly
                        // under the thread's lock instead of through message 0.
                        if (videoDecodeThread.handler != null) {
                            Message message = new Message();
                            message.what = 0;
                            VideoDecodeThread.DecodeParams decodeParams = videoDecodeThread.new DecodeParams();
                            decodeParams.codecType = codecType;
                            decodeParams.width = width;
                            decodeParams.height = height;
                            decodeParams.data = null;
                            message.obj = decodeParams;
                            videoDecodeThread.handler.sendMessage(message);
                        } else {
                            videoDecodeThread.lock.lock();
                            videoDecodeThread.decoder = new VideoDecoder();
                            VideoDecoder videoDecoder = videoDecodeThread.decoder;
                            videoDecoder.init(null, width, height, codecType);
                            videoDecodeThread.lock.unlock();
                        }
                    }

                    // The render loop takes one frame at a time from the head of frameQueue and
                    // draws it, paced by how many frames are queued.
                    DeviceManager.executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            DisplayWindow.this.renderRunning = true;
                            do {
                                long renderFrame = 0;
                                synchronized (DisplayWindow.this.frameQueue) {
                                    if (DisplayWindow.this.frameQueue.size() > 0) {
                                        renderFrame = (DisplayWindow.this.frameQueue.get(0));
                                        DisplayWindow.this.frameQueue.remove(0);
                                    }
                                }
                                // When the queue is empty, renderFrame stays 0 and drawFrame is
                                // called with 0.
                                glView.drawFrame(renderFrame);
                                try {
                                    // Pacing: sleep (frameRate - queued) * 10 ms. With frameRate
                                    // fixed at 30 and 5 frames queued this is 250 ms. At 30 or
                                    // more queued there is no sleep, so the backlog drains at full
                                    // speed. A reset clears the format after renderRunning, so
                                    // without one there is no sleep and the loop ends.
                                    VideoFormat format = DisplayWindow.this.videoFormat;
                                    int framesShort = (format == null ? 0 : format.frameRate) - DisplayWindow.this.frameQueue.size();
                                    if (framesShort > 0) {
                                        Thread.sleep(framesShort * 10);
                                        continue;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (DisplayWindow.this.renderRunning);
                            synchronized (DisplayWindow.this.frameQueue) {
                                while (DisplayWindow.this.frameQueue.size() > 0) {
                                    NativeGLRenderer.FreeYUVRenderFrame(DisplayWindow.this.frameQueue.get(0));
                                    DisplayWindow.this.frameQueue.remove(0);
                                }
                            }
                        }
                    });
                }

                overlay.hideProgress();

                // Only in-order frames are decoded: with lastFrameNo 10, a type 1 frame numbered
                // 12 is dropped, while a frame of any other type is accepted and sets lastFrameNo
                // to its number.
                if (frame.frameNo == this.lastFrameNo + 1 || (frame.frameType != 1)) {
                    lastFrameNo = frame.frameNo;
                    // Recording receives a copy of each accepted frame with its ms timestamp, so
                    // the buffer is not shared with the decoder.
                    if (isRecording()) {
                        FileSaver fileSaver = this.snapshotHelper;
                        byte[] frameData = frame.data.clone();
                        int timestamp = frame.timestamp;

                        if (fileSaver.recorder != null) {
                            AbsRecordHelper recorder = fileSaver.recorder;
                            if (recorder.handler == null) {
                                FileLogger.logError(recorder.tag, "closed,ignore bytes:" + frameData.length);
                            } else {
                                Message obtainMessage = recorder.handler.obtainMessage(2);
                                obtainMessage.obj = frameData;
                                obtainMessage.arg1 = timestamp;
                                recorder.handler.sendMessage(obtainMessage);
                            }
                        }
                    }

                    int pendingCount;
                    VideoDecodeThread videoDecodeThread;
                    Message message;
                    // Live frames go to the decoder as message 4; with no handler yet, the frame
                    // is dropped and not counted.
                    if (mode == 1) {
                        videoDecodeThread = this.decoderThread;
                        message = new Message();
                        message.what = 4;
                        message.obj = frame;
                        if (videoDecodeThread.handler != null) {
                            videoDecodeThread.pendingCount++;
                            videoDecodeThread.handler.sendMessage(message);
                        }
                    } else if (mode == 13 && !backlogFull) {
                        if (statusReporter != null) {
                            // The first playback frame sets the baseline and starts the minute
                            // count from the current playbackCalendar time.
                            if (lastFrameTime == 0) {
                                lastFrameTime = frame.timestamp;
                                this.recordStartTime.setTimeInMillis(this.playbackCalendar.getTimeInMillis());
                            }
                            long timestamp = (frame.timestamp);
                            // A gap of 60 s or more either way resets the baseline, so the
                            // calendar does not move for that frame.
                            if (Math.abs(timestamp - lastFrameTime) >= 60000) {
                                lastFrameTime = frame.timestamp;
                                this.recordStartTime.setTimeInMillis(this.playbackCalendar.getTimeInMillis());
                            }
                            // Moves the calendar by the time since the previous frame: from 1000
                            // ms to 1040 ms adds 40 ms.
                            this.playbackCalendar.setTimeInMillis(this.playbackCalendar.getTimeInMillis() + (timestamp - lastFrameTime));
                            lastFrameTime = timestamp;
                            // After 60 s of playback since recordStartTime, onPlaybackMinute is
                            // reported, but only for the highlighted window. Zeroing lastFrameTime
                            // makes the next frame set a new baseline.
                            if (this.playbackCalendar.getTimeInMillis() - this.recordStartTime.getTimeInMillis() >= 60000) {
                                if (this.highlighted) {
                                    statusReporter.onPlaybackMinute();
                                }
                                lastFrameTime = 0;
                            }
                        }
                        // Playback frames go to the decoder as message 1, and pendingCount shows
                        // the backlog after queueing.
                        videoDecodeThread = this.decoderThread;
                        message = new Message();
                        message.what = 1;
                        message.obj = frame;
                        if (videoDecodeThread.handler != null) {
                            videoDecodeThread.pendingCount++;
                            videoDecodeThread.handler.sendMessage(message);
                            pendingCount = videoDecodeThread.pendingCount;
                        } else {
                            pendingCount = -1;
                        }
                        if (pendingCount >= 0) {
                            // Above maxRecordBacklog (151 or more pending) the device stops
                            // sending, and backlogFull holds until requestMoreData restarts it.
                            if (pendingCount > maxRecordBacklog && !backlogFull) {
                                FileLogger.logError(logTag, device.name + "  " + channel + "超过150，停止传输录像");
                                channelSession.stopPlayback();
                                backlogFull = true;
                            }
                        }
                    } else {
                        FileLogger.logError(logTag, "displayWindow......出现错误的模式！");
                    }
                }
            }
        }
    }

    /**
     * Marks this window as highlighted, which also makes it the only one that sends
     * onPlaybackMinute.
     */
    public final void setHighlighted() {
        this.highlighted = true;
        this.backgroundView.setBackgroundResource(this.highlightResId);
    }

    public final void clearHighlighted() {
        this.highlighted = false;
        this.backgroundView.setBackgroundResource(this.normalResId);
    }

    /**
     * With tile-or-draw mode 1 this is the view width; otherwise it is the decoded width. It
     * expects the decoder to exist once the thread does, and returns 0 without a thread.
     */
    public final int getDisplayWidth() {
        if (this.decoderThread != null) {
            if (screenInfo.getTileOrDraw() == 1) {
                return this.viewWidth;
            }
            return this.decoderThread.decoder.width;
        }
        return 0;
    }

    public final int getDisplayHeight() {
        if (this.decoderThread != null) {
            if (screenInfo.getTileOrDraw() == 1) {
                return this.viewHeight;
            }
            return this.decoderThread.decoder.height;
        }
        return 0;
    }

    /**
     * Called when the window's connection stops or its channel goes offline without a status
     * reporter.
     */
    public interface WindowCloseListener {
        void onWindowClosed(DisplayWindow window);
    }
}

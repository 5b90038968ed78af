/*
 * Plays back one day of a remote device's recordings: the user picks a channel and a date,
 * recordings are searched and drawn as minute segments on time bars, and a picked time is played.
 * onCreate builds the views and a MorePlayBackView that reports through searchCallback, starts a
 * DeviceConnection with this activity as listener, then calls startSearch. onSearchResult waits
 * for one reply per selected channel, rebuilds the bars from the current window's recordMap and
 * passes the day to onCalendarPicked, which seeks and starts playback. The calendar field is the
 * shared current time for searching, seeking and minute ticks; isFullScreen picks which bar is
 * read, and isSeeking changes what Back does.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.PlaybackLandscapeToolbar;
import com.lorbemex.suv.business.views.TextListLayout;
import com.lorbemex.suv.business.views.TimeBar;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.ScheduleTime;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.MorePlayBackView;
import com.lorbemex.views.MultiChoiceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackActivity extends Activity implements View.OnClickListener, P2PListener, TimeBar.OnTimeChangedListener {
    /**
     * Tag passed to FileLogger with every log entry this activity writes.
     */
    final String logTag = "Hisee:PlaybackActivity";

    private FrameLayout displayWindowLayout;
    /**
     * Landscape container; onClick shows it and hides playBackLayout when going full screen, and
     * swaps them back on the landscape back button, so only one is visible at a time.
     */
    RelativeLayout horizontalPlaybackLayout;
    LinearLayout playBackLayout;
    /**
     * In landscape the controls are hidden by timerHandler 5 s after the last restart and
     * hidingScreenLayout is shown in their place; tapping that layout brings the controls back.
     */
    RelativeLayout horizontalControlLayout;
    RelativeLayout hidingScreenLayout;

    private LinearLayout timeBarContainer; // 时间条容器
    /**
     * Portrait bar; horizontalTimeBar is its landscape twin. Both receive the same segments, and
     * isFullScreen decides which one is read when seeking or ticking.
     */
    private TimeBar timeBar;
    private TimeBar horizontalTimeBar;
    private EditText startTimeEdit; // 搜索录像的时间
    private DatePickerDialog datePickerDialog; // 时间选择对话框
    /**
     * Replaced by a new object in onDeviceConfig, so code always reads the field rather than
     * keeping a reference. searchRecords reads it, and the date picker, onCalendarPicked and
     * onPlaybackMinute write it.
     */
    private Calendar calendar; // 时间单例对象
    /**
     * Used only in onDateSet, where its output is split at the space to keep the date part.
     */
    private SimpleDateFormat dateTimeFormat;

    private Spinner channelSpinner; // 通道列表
    /**
     * Taken from device.channel; sets the item count of the channel dialog and of the spinner.
     */
    private int channelCount;
    private ArrayList<String> channelNames; // 设备的所有通道
    /**
     * Searches run only when this holds exactly one channel number. onSelected replaces the list
     * object with the one the dialog hands over.
     */
    private ArrayList<Integer> selectedChannels = new ArrayList<Integer>(); // 用户选中的通道
    private MultiChoiceDialog channelPickerDialog; // 通道选择窗口
    private View channelSelectorView; // 通道选择列表
    private MultiChoiceDialog.OnMultiChoiceListener channelSelectListener;

    /**
     * In this activity both are only written and logged; startDateTime is refreshed when a date is
     * set.
     */
    private ScheduleTime startDateTime, endDateTime; // 选择时间的上下区域
    private final static int SELECT_DATE_START = 0;
    /**
     * Every assignment uses SELECT_DATE_START, and the default 0 equals it, so the checks in
     * onDateSet always pass.
     */
    private int timeSelectionMode;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Shared by the device-time wait and the record search; onDeviceConfig, onResult, onOffline
     * and onSearchResult cancel it.
     */
    private ProgressDialog progressDialog; // 进度

    /**
     * Owns the display windows for both the portrait and landscape frames, and runs search and
     * playback.
     */
    private MorePlayBackView playbackController;

    ArrayList<String> recordList = null;

    /**
     * Toggles window flags for landscape playback; true also lets the layout extend past the
     * screen decorations.
     */
    private void setFullScreen(boolean isFull){
       if(isFull){
           getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      } else {
           // setFlags only changes the bits in the mask, and ~FLAG_FULLSCREEN has that bit
           // cleared, so this clears full screen and leaves every other flag as it was.
           getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
           getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      }
    }

    /**
     * On any orientation other than landscape the frames are resized to the portrait display area;
     * landscape sizing is done in the toggle_full_btn branch of onClick.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation != newConfig.ORIENTATION_LANDSCAPE) {
            playbackController.setFrameSize(displayWindowLayout.getWidth(),displayWindowLayout.getHeight());
        }
    }
    /**
     * 时间条选中时间后，定位到该时间并开始回放。 @param calendar 选中的时间
     */
    @Override
    public void onCalendarPicked(Calendar calendar) {

        // 禁止非今日的检索
        if (calendar.get(Calendar.DAY_OF_MONTH) != this.calendar.get(Calendar.DAY_OF_MONTH)) {
            // Only the day of month is compared, so any pick whose day number differs from the
            // searched day is refused with a toast.
            Toast.makeText(getApplicationContext(), getString(R.string.not_in_today),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        boolean nodata = false;
        // 获取所有检索数据
        byte[] data = playbackController.getCurrentWindow().recordMap;
        if (data == null) {
            return;
        }
        // Any nonzero byte makes the OR nonzero, e.g. [0,0,1] gives 1; an all-zero map means no
        // recorded minute, and the pick is silently ignored.
        int nodataFlag = 0;
        for (int i = 0; i < data.length; i++) {
            nodataFlag = nodataFlag | data[i];
        }
        if (nodataFlag == 0) {
            nodata = true;
        }

        if (nodata) {
            return;
        }

        long displayTime;
        TimeBar hiddenTimeBar;

        // 时间条是隐藏的，我们必须更新另一个时间条 也会被重新绘制
        if (isFullScreen) {
            // The visible bar is snapped to a recorded segment and its time in milliseconds
            // becomes the playback time.
            displayTime = horizontalTimeBar.snapToSegment();
            this.calendar.setTimeInMillis(displayTime);
            hiddenTimeBar = timeBar;
        } else {
            displayTime = timeBar.snapToSegment();
            this.calendar.setTimeInMillis(displayTime);
            hiddenTimeBar = horizontalTimeBar;
        }
        // The bar not on screen is moved too, so switching orientation shows the same position.
        hiddenTimeBar.setDisplayTime(calendar);

        // Calendar months are zero-based; setPlaybackTime takes 1 to 12, so March (MONTH 2) goes out
        // as 3.
        playbackController.setPlaybackTime(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH) + 1,
                this.calendar.get(Calendar.DAY_OF_MONTH), this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), this.calendar.get(Calendar.SECOND));
        // Marks an active seek; the next Back then only clears this instead of leaving the screen.
        isSeeking = true;
        playbackController.startPlayback();
    }

    /**
     * Created on the main thread, so messages posted from the Timer thread run here where views
     * may be touched. Any message hides the landscape controls; arg1 is not read.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            horizontalControlLayout.setVisibility(View.GONE);
            hidingScreenLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Each call cancels the pending hide and schedules a new one 5 s from now. A cancelled Timer
     * cannot schedule again, so a fresh Timer is created every time.
     */
    private void restartHideTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts to timerHandler
                // instead of touching views.
                Message msg = Message.obtain(timerHandler);
                msg.arg1 = 0;
                msg.sendToTarget();
            }
        };
        hideTimer.cancel();
        hideTimer = new Timer();
        hideTimer.schedule(timerTask, 5 * 1000);

    }

    /**
     * Created up front so cancel() in restartHideTimer and on the landscape back button always has
     * a Timer to act on.
     */
    Timer hideTimer = new Timer();
    /**
     * Space-joined first tokens of the replies that carried records; it stays empty when no reply
     * did.
     */
    private String foundRecordTimes = "";
    /**
     * Counts replies to the current search; reset to 0 once all selected channels have answered.
     */
    private int searchResponseCount = 0; // A response to a search 响应搜索
    private boolean isSeeking = false;
    /**
     * Given to the MorePlayBackView constructor and to every autoConnect call, so replies for all
     * channels arrive here.
     */
    private MorePlayBackView.Listener searchCallback = new MorePlayBackView.Listener() {
        @Override
        public void onOffline() {
            progressDialog.cancel();
            Toast toast = Toast.makeText(getApplicationContext(),
                    PlaybackActivity.this.getString(R.string.Unconnect), Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onSearchResult(String reason) {

            // A reply containing "-1" still counts as an answer but adds nothing; a reply "A B"
            // appends " A".
            if (!reason.contains("-1")) {
                String[] temp = reason.split(" ");
                foundRecordTimes = foundRecordTimes + " " + temp[0];
            }
            searchResponseCount++;
            // startSearch only searches with one channel selected, so in that path the first reply
            // completes the search.
            if (searchResponseCount < selectedChannels.size()) {
                // 检索响应未完成 退出回调
                return;
            }

            if (foundRecordTimes.equals("")) {
                // 无搜索结果
                Toast toast = Toast.makeText(getApplicationContext(),
                        PlaybackActivity.this.getString(R.string.search_fail),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Calendar.set leaves milliseconds unchanged, so this moves the shared time to
                // 00:00:00 of the searched day.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.set(year, month, day, 0, 0, 0);

                byte[] data = playbackController.getCurrentWindow().recordMap;
                // calendar was just set to midnight. onCalendarPicked below changes it after the
                // segments are built.
                timeBar.reset();
                horizontalTimeBar.reset();
                if (data == null) {
                    FileLogger.logInfo(logTag, "data == null");
                } else {
                    // Index i is a minute of the day: i = 605 gives a segment from 10:05 to 10:06.
                    // At i = 59 the end minute is 60, which the lenient Calendar rolls to 01:00.
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == 1) {
                            int startHour = i / 60;
                            int startMin = i % 60;

                            Calendar calendarStart = Calendar.getInstance();
                            calendarStart.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            calendarStart.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                            calendarStart.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                            calendarStart.set(Calendar.HOUR_OF_DAY, startHour);
                            calendarStart.set(Calendar.MINUTE, startMin);
                            calendarStart.set(Calendar.SECOND, 0);

                            Calendar calendarEnd = Calendar.getInstance();
                            calendarEnd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            calendarEnd.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                            calendarEnd.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                            calendarEnd.set(Calendar.HOUR_OF_DAY, startHour);
                            calendarEnd.set(Calendar.MINUTE, startMin + 1);
                            calendarEnd.set(Calendar.SECOND, 0);

                            // The day passed to setDate is one less than calendar's day of month; on
                            // the 15th, setDate receives 14.
                            timeBar.setDate(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH) - 1);
                            timeBar.addSegment(calendarStart, calendarEnd);
                            horizontalTimeBar.setDate(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH) - 1);

                            horizontalTimeBar.addSegment(calendarStart, calendarEnd);
                            // The toolbar's bar is not reset in this callback; startSearch and
                            // onDateSet reset it before a search.
                            landscapeToolbar.getTimeBar().addSegment(calendarStart, calendarEnd);
                        }
                    }
                    timeBar.setDisplayTime(calendar);
                    horizontalTimeBar.setDisplayTime(calendar);
                }
                // this.calendar is passed, so the day check in onCalendarPicked passes and
                // playback is seeked from the rebuilt segments.
                onCalendarPicked(calendar);
                // Only cleared here; in the no-result branch it is already empty.
                foundRecordTimes = "";
            }
            // Runs for both outcomes, so the next search starts counting from zero and the spinner
            // closes.
            searchResponseCount = 0;
            progressDialog.cancel();
        }

        @Override
        public void onWindowSelected(byte[] data, Calendar calendar) {
            timeBar.reset();
            horizontalTimeBar.reset();
            if (data == null) {
                FileLogger.logInfo(logTag, "data == null");
            } else {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 1) {
                        int startHour = i / 60;
                        int startMin = i % 60;

                        Calendar calendarStart = Calendar.getInstance();
                        calendarStart.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                        calendarStart.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                        calendarStart.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                        calendarStart.set(Calendar.HOUR_OF_DAY, startHour);
                        calendarStart.set(Calendar.MINUTE, startMin);
                        calendarStart.set(Calendar.SECOND, 0);

                        Calendar calendarEnd = Calendar.getInstance();
                        calendarEnd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                        calendarEnd.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                        calendarEnd.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                        calendarEnd.set(Calendar.HOUR_OF_DAY, startHour);
                        calendarEnd.set(Calendar.MINUTE, startMin + 1);
                        calendarEnd.set(Calendar.SECOND, 0);

                        timeBar.setDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH) - 1);
                        timeBar.addSegment(calendarStart, calendarEnd);
                        horizontalTimeBar.setDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH) - 1);
                        horizontalTimeBar.addSegment(calendarStart, calendarEnd);
                        landscapeToolbar.getTimeBar().addSegment(calendarStart, calendarEnd);
                    }
                }
                timeBar.setDisplayTime(calendar);
                horizontalTimeBar.setDisplayTime(calendar);
            }
        }

        // Only the playback time is updated each minute; startPlayback is not called again here.
        @Override
        public void onPlaybackMinute() {

            // Both bars are advanced and snapped to a segment, so either can supply the next playback
            // time.
            timeBar.stepForward();
            timeBar.snapToSegment();
            horizontalTimeBar.stepForward();
            horizontalTimeBar.snapToSegment();

            // The visible bar's time becomes this.calendar; setPlaybackTime gets seconds as 0.
            if (isFullScreen) {
                // Copies the landscape bar's time in milliseconds into the shared calendar.
                PlaybackActivity.this.calendar.setTimeInMillis(horizontalTimeBar.calendar.getTimeInMillis());
            } else {
                PlaybackActivity.this.calendar.setTimeInMillis(timeBar.calendar.getTimeInMillis());
            }
            playbackController.setPlaybackTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), 0);
        }
    };

    /**
     * True between the full-screen button and the landscape back button; picks which bar is
     * authoritative.
     */
    boolean isFullScreen = false;

    /**
     * Clears all three bars and any seek, then stops playback, connects each selected channel with
     * searchCallback and sends the search. Called from onCreate, the channel dialog and the
     * spinner.
     */
    private void startSearch() {
        timeBar.reset();
        horizontalTimeBar.reset();
        landscapeToolbar.getTimeBar().reset();
        if (isSeeking) {
            isSeeking = false;
        }

        FileLogger.logError(logTag, "sDateTime=" + startDateTime + "\neDateTime ="
                + endDateTime);

        // Exactly one channel is required; with zero or two the bars stay cleared, a toast is
        // shown and nothing is searched.
        if (selectedChannels.size() == 0 || selectedChannels.size() > 1) {
            Toast.makeText(this, getString(R.string.choose_channel_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Every window is stopped before reconnecting, so old streams do not feed the new search.
        playbackController.stopAll();
        for (int i = 0; i < selectedChannels.size(); i++) {
            playbackController.autoConnect(device, selectedChannels.get(i), searchCallback);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.finding_record));
        progressDialog.show();

        searchRecords(device, selectedChannels);
    }

    private DeviceInfo device; // 远程设备

    /**
     * Searches from the shared calendar's date, hour and minute. The month goes out one-based, so
     * January (MONTH 0) is sent as 1.
     */
    public void searchRecords(DeviceInfo device,ArrayList<Integer> channels) {

        // 搜索
        foundRecordTimes = "";
        FileLogger.logInfo(logTag,
                "cal.hour=" + calendar.get(Calendar.HOUR_OF_DAY) + "  "
                        + calendar.get(Calendar.MINUTE));

        playbackController.playRecordings(device,
                channels,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * Connection used to fetch the device's time; created in onCreate and released in
     * onDeviceConfig or onDestroy.
     */
    private DeviceConnection timeQueryTask;

    /**
     * The P2PListener callbacks with empty bodies are ignored by this screen; only onDeviceConfig
     * and onResult act on the connection's replies.
     */
    @Override
    public void onColorConfigSet(int result) {

    }

    @Override
    public void onChannelConfig(ChannelConfig channelCfg) {

    }

    @Override
    public void onColorConfig(ColorConfig colorCfg) {

    }

    @Override
    public void onDeviceConfig(DeviceExConfig deviceExCfg) {
        // The dialog is closed and the time query connection released before the null check, so a
        // missing config still ends the time wait and the query. A reply to the query of a screen
        // left earlier can come first and find it already cleared.
        progressDialog.cancel();
        if (timeQueryTask != null) {
            timeQueryTask.release();
        }
        timeQueryTask = null;
        if (deviceExCfg == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.set treats the month as zero-based, so deviceExCfg.month is used as given.
        calendar.set(deviceExCfg.year, deviceExCfg.month, deviceExCfg.day, deviceExCfg.hour, deviceExCfg.minute, deviceExCfg.second);

        String strTime = (new SimpleDateFormat("yyyy-MM-dd"))
                .format(calendar.getTime());
        // Only the date part of the device time is shown in the date field.
        startTimeEdit.setText(strTime);

        // The device's date and time replace the phone's as the shared time for later searches.
        this.calendar = calendar;
        if(timeBar != null) {
            timeBar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        if(horizontalTimeBar != null) {
            horizontalTimeBar.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onFrame(FramePacket frame) {

    }

    @Override
    public void onNetworkConfig(NetworkConfig networkCfg) {

    }

    @Override
    public void onVoiceData(byte[] data) {

    }

    @Override
    public void onStopped() {
    }

    @Override
    public int onResult(int code, String mac, int channelCount) {
        // Any result closes the spinner; the return value is always 0.
        progressDialog.cancel();
        return 0;
    }

    @Override
    public void onDeviceConfigSet(int result) {
    }

    @Override
    public void onNetworkConfigSet(int result) {
    }

    @Override
    public void onChannelConfigSet(int result) {
    }

    @Override
    public void onDeviceTimeSet(int result) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the time query if no device config arrived before the screen closed.
        if (timeQueryTask != null) {
            timeQueryTask.release();
        }
    }

    @Override
    public void onBackPressed() {
        // During a seek the first Back only clears the flag; a second Back finishes normally.
        if (isSeeking) {
            isSeeking = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in portrait; full-screen mode later requests landscape itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.playback_activity);
        // 初始化时间栏
        timeBarContainer = (LinearLayout) findViewById(R.id.multiItemBar1);
        timeBar = (TimeBar) findViewById(R.id.timebar_control);
        // Both bars report picks to onCalendarPicked through this activity.
        timeBar.setTimeBarCallback(this);
        horizontalTimeBar = (TimeBar) findViewById(R.id.horizontal_timebar_control);
        horizontalTimeBar.setTimeBarCallback(this);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        displayWindowLayout = (FrameLayout) findViewById(R.id.displayWindow_playback);
        horizontalDisplayWindowLayout = (FrameLayout) findViewById(R.id.horizontal_displayWindow_playback);
        horizontalPlaybackLayout = (RelativeLayout) findViewById(R.id.horizontal_playback_layout);
        playBackLayout = (LinearLayout) findViewById(R.id.play_back_layout);
        horizontalControlLayout = (RelativeLayout) findViewById(R.id.horizontal_control_layout);
        hidingScreenLayout = (RelativeLayout) findViewById(R.id.horizontal_hiding_screen);
        hidingScreenLayout.setOnClickListener(this);
        playBackLayout.setVisibility(View.VISIBLE);
        horizontalPlaybackLayout.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.horizontal_back_img)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.horizontal_video_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_photo_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_sound_img)).setOnClickListener(this);

        // Both display frames and searchCallback are handed over here, so every window reports to
        // this activity.
        playbackController = new MorePlayBackView(getApplicationContext(), displayWindowLayout,horizontalDisplayWindowLayout, searchCallback);
        MorePlayBackView.loadResources();

        landscapeToolbar = (PlaybackLandscapeToolbar) findViewById(R.id.playback_landscape_toolbar);
        landscapeToolbar.initViews();
        landscapeToolbar.getTimeBar().setTimeBarCallback(this);
        progressDialog = new ProgressDialog(this);

        Intent intent = getIntent();

        int index = intent.getIntExtra("deviceIndex", 0);
        int channel = intent.getIntExtra("channel", 0);
        // Index from the intent, default 0, picks the device from the cached list.
        device = DeviceCache.getDevices().get(index);
        // 默认使用通道0查询所有 或在实时界面指定本通道查询；

        if(device.channel != 0) {
            selectedChannels.add(intent.getExtras().getInt("channel"));
        }

        if (intent.getExtras().getInt("channel") == 0) {
            selectedChannels.clear();
            selectedChannels.add(1);
        }


        channelCount = device.channel;
        channelNames = new ArrayList<String>();

        if(0!=channel) {
            channelNames.add(String.valueOf(channel));
        }
        else {
            for (int i = 1; i <= channelCount; i++) {
                channelNames.add(String.valueOf(i));
            }
        }

        channelNames.clear();
        // The label list shown in the container ends up with only the first selected channel, e.g.
        // "1" when the intent's channel was 0.
        if(selectedChannels.size() != 0) {
            channelNames.add("" + String.valueOf(selectedChannels.get(0)));
        }
        channelSelectorView = new TextListLayout(this,channelNames).root;

        // Replaces the label view and the selection with the dialog's choice, then searches again.
        channelSelectListener = new MultiChoiceDialog.OnMultiChoiceListener() {
            @Override
            public void onSelected(ArrayList<Integer> selectedItems) {
                timeBarContainer.removeAllViews();
                channelNames.clear();
                selectedChannels.clear();
                selectedChannels = selectedItems;
                for(int i = 0; i < selectedItems.size(); i++){
                    channelNames.add(String.valueOf(selectedItems.get(i)));
                }
                channelSelectorView = new TextListLayout(PlaybackActivity.this,channelNames).root;
                timeBarContainer.addView(channelSelectorView);
                startSearch();
            }
        };
        timeBarContainer.addView(channelSelectorView);
        // The dialog offers channelCount items.
        channelPickerDialog = new MultiChoiceDialog(this, getString(R.string.choose_channel),channelCount);
        ArrayList<Integer> defaultChannels = new ArrayList<>();
        // Default is the first selected channel minus one, e.g. channel 3 gives item 2; with no
        // channel it is item 0.
        int defaultSelection = (selectedChannels.size() != 0) ? selectedChannels.get(0) - 1 : 0;
        defaultChannels.add(defaultSelection);
        channelPickerDialog.setSelectedItems(defaultChannels);
        channelPickerDialog.listener = channelSelectListener;
        // Tapping the channel label row opens the picker.
        timeBarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channelPickerDialog.show();
            }
        });
        channelSpinner = (Spinner) findViewById(R.id.spinner_channel);

        ArrayList<String> spinnerItems = new ArrayList<String>();

            // Labels run from "1" to channelCount, e.g. four channels give "1" to "4".
            for (int i = 0; i < channelCount; i++) {
                spinnerItems.add(i + 1 + "");
            }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(adapter);
        channelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,View view,int pos, long id) {
                String channel = (String) channelSpinner.getSelectedItem();
                selectedChannels.clear();
                // The label is parsed back to the channel number and becomes the only selection.
                selectedChannels.add(Integer.parseInt(channel));
                startSearch();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Phone time until onDeviceConfig replaces it with the device's time.
        calendar = Calendar.getInstance();
        // One-based month; the range covers the whole day from 00:00 to 23:59.
        startDateTime = new ScheduleTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0);
        endDateTime = new ScheduleTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 23, 59);

        Calendar now = Calendar.getInstance();
        String strTime = (new SimpleDateFormat("yyyy-MM-dd")).format(now.getTime());
        // 初始是设置当天搜索
        startTimeEdit = (EditText) findViewById(R.id.edtStartTime);
        startTimeEdit.setText(strTime);
        // Input type is set to TYPE_NULL around the touch so no keyboard opens, then restored. The
        // view's own onTouchEvent still runs, so a tap still reaches the click listener below.
        startTimeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = startTimeEdit.getInputType();
                startTimeEdit.setInputType(InputType.TYPE_NULL);
                startTimeEdit.onTouchEvent(event);
                startTimeEdit.setInputType(inType);
                return true;
            }
        });
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Repeated taps while the picker is up do not stack dialogs.
                if (datePickerDialog != null && datePickerDialog.isShowing()) {
                    return;
                }
                timeSelectionMode = SELECT_DATE_START;
                // dateSetListener is read when the field is clicked; it is assigned later in
                // onCreate, before any click can occur.
                datePickerDialog = new DatePickerDialog(PlaybackActivity.this,dateSetListener, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setTitle(R.string.select_date);
                datePickerDialog.show();
            }
        });

        // Sets the shared calendar to the picked day at 00:00, refreshes the date field and
        // searches that day, mirroring startSearch.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // 获取用户设置的日期
                if (year > 2036)
                    year = 2036;
                // Years are clamped to 2010 to 2036, e.g. 2040 becomes 2036.
                if (year < 2010)
                    year = 2010;
                calendar.set(year, month, dayOfMonth);

                if (timeSelectionMode == SELECT_DATE_START) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                }

                String disTime = dateTimeFormat.format(calendar.getTime());
                //将之前的时间更新为现在的时间
                if (timeSelectionMode == SELECT_DATE_START) {
                    startDateTime.year = calendar.get(Calendar.YEAR);
                    startDateTime.month = calendar.get(Calendar.MONTH) + 1;
                    startDateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
                    startDateTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
                    startDateTime.minute = calendar.get(Calendar.MINUTE);

                    // The formatted text is "date time", so element 0 is the date.
                    String[] vals = disTime.split(" ");
                    startTimeEdit.setText(vals[0]);
                }
                Calendar pickedCalendar = Calendar.getInstance();
                pickedCalendar.set(year, month, dayOfMonth, 11, 12, 00);
                // Only the date is formatted, so the fixed 11:12 time does not show; the clamped
                // year is used.
                String strTime = (new SimpleDateFormat("yyyy-MM-dd")).format(pickedCalendar.getTime());
                startTimeEdit.setText(strTime);

                timeBar.reset();
                landscapeToolbar.getTimeBar().reset();
                if (isSeeking) {
                    isSeeking = false;
                }

                FileLogger.logError(logTag,"sDateTime=" + startDateTime + "\neDateTime ="+ endDateTime);

                // Same one-channel rule as startSearch: zero or several channels give a toast and
                // no search.
                if (selectedChannels.size() == 0 || selectedChannels.size() > 1) {
                    Toast.makeText(PlaybackActivity.this, getString(R.string.choose_channel_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                playbackController.stopAll();
                for(int i = 0; i < selectedChannels.size(); i++) {
                    playbackController.autoConnect(device, selectedChannels.get(i), searchCallback);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.finding_record));
                progressDialog.show();

                try {
                    // Pauses the calling thread 1.5 s between connecting the channels and sending
                    // the search.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                searchRecords(device, selectedChannels);
            }
        };

        ((RelativeLayout) findViewById(R.id.photo_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.recode_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.sound_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.toggle_full_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.back_btn)).setOnClickListener(this);
        setFullScreen(false);

        // 对话框
        progressDialog.setMessage(getString(R.string.get_time));
        progressDialog.show();
        // The activity itself is the listener, so the query's reply arrives in onDeviceConfig or
        // onResult.
        timeQueryTask = new DeviceConnection(device,0,this);
        timeQueryTask.postRequest(9);
        startSearch();
    }

    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2, 3 and 4 each build a notice with one button that just dismisses it; any other id
        // gets null.
        switch (id) {
            case 2:
                return new AlertDialog.Builder(PlaybackActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.select_starttime)
                        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
            case 3:
                return new AlertDialog.Builder(PlaybackActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.select_endtime)
                        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
            case 4:
                return new AlertDialog.Builder(PlaybackActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.select_time_notice)
                        .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        }
        return null;
    }
    private PlaybackLandscapeToolbar landscapeToolbar;
    private FrameLayout horizontalDisplayWindowLayout;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event stops playback and finishes, unless a seek is on, which
        // onBackPressed clears first; the key is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !isSeeking) {
            playbackController.stopAll();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_btn:// 截图
            case R.id.horizontal_photo_img: {
                boolean saved = false;
                // A selectedIndex outside the window list counts as no window and ends in the
                // toast.
                if (playbackController.selectedIndex >= 0 && playbackController.selectedIndex < playbackController.windows.size()) {
                    DisplayWindow window = playbackController.windows.get(playbackController.selectedIndex);
                    if (window.device != null
                            && window.saveSnapshot(playbackController.buildRecordName(window.device.name, "" + window.channel))) {
                        saved = true;
                    }
                }
                if (!saved) {
                    Toast.makeText(getApplicationContext(),
                            R.string.screen_short_notice,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.recode_btn:// 录制
            case R.id.horizontal_video_img: {
                boolean recording = false;
                if (playbackController.selectedIndex >= 0 && playbackController.selectedIndex < playbackController.windows.size()) {
                    DisplayWindow window = playbackController.windows.get(playbackController.selectedIndex);
                    if (window.device != null) {
                        // 正在录制则停止，否则开始录制
                        if (window.isRecording()) {
                            // The recording branch calls resetSnapshot and counts as success, so
                            // no toast is shown.
                            window.resetSnapshot();
                            recording = true;
                        } else {
                            recording = window.startRecording(playbackController.buildRecordName(window.device.name, "" + window.channel));
                        }
                    }
                }
                if (!recording) {
                    Toast.makeText(getApplicationContext(),
                            R.string.record_notice,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.sound_btn:
            case R.id.horizontal_sound_img:
                // Audio is not toggled while any window is talking.
                if (playbackController.isAnyTalking()) {
                    Toast.makeText(this, R.string.Toast_talk_no_operation,
                            Toast.LENGTH_SHORT).show();
                } else {
                    playbackController.toggleAudio();
                }
                break;
            case R.id.toggle_full_btn: {
                // The portrait size is read before the layout is hidden, while it still has its
                // measured size.
                int width = playBackLayout.getWidth();
                int height = playBackLayout.getHeight();
                playBackLayout.setVisibility(View.GONE);
                horizontalPlaybackLayout.setVisibility(View.VISIBLE);
                hidingScreenLayout.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // 切换到横屏布局
                if (!playbackController.updating) {
                    playbackController.useInputSize = true;
                    playbackController.refreshCurrentWindow();
                    // The portrait sizes go in swapped, as the screen turns to landscape.
                    playbackController.frameHeight = width;
                    playbackController.frameWidth = height;
                    playbackController.formatFrame();
                    // Clearing both frames detaches viewPager if it sits in either one, since
                    // addView throws when a view already has a parent. In landscape it goes into
                    // the landscape frame.
                    playbackController.controlContainer.removeAllViews();
                    playbackController.pageContainer.removeAllViews();
                    playbackController.controlContainer.addView(playbackController.viewPager);
                }
                // From here on the landscape bar is the one read when seeking and ticking.
                isFullScreen = true;
                setFullScreen(true);
                restartHideTimer(); //5秒重置隐藏时间
                horizontalTimeBar.refresh();
                break;
            }
            case R.id.horizontal_back_img:
                // Stops a pending hide so it cannot fire after leaving landscape.
                hideTimer.cancel();
                playBackLayout.setVisibility(View.VISIBLE);
                horizontalPlaybackLayout.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                // Frames are sized back to the portrait area, which was just made visible again.
                playbackController.setFrameSize(playBackLayout.getWidth(),playBackLayout.getHeight());
                isFullScreen = false;
                setFullScreen(false);
                break;
            case R.id.horizontal_hiding_screen:
                hidingScreenLayout.setVisibility(View.GONE);
                horizontalControlLayout.setVisibility(View.VISIBLE);
                // Each tap restarts the 5 s countdown before the controls hide again.
                restartHideTimer();
                timeBar.refresh();
                break;
            case R.id.back_btn:// 返回按钮
                // Stops every window before leaving the screen.
                playbackController.stopAll();
                finish();
                break;
        }
    }

}

/*
 * Shows live video from one cached device in a grid of display windows run by ManagerView, with a
 * portrait control bar and a landscape overlay that hides itself. onCreate takes the device from
 * DeviceCache by the "deviceIndex" intent extra, wires the buttons and builds the ManagerView,
 * then opens a DeviceConnection on a background thread. The onResult callback stores the reported
 * channel count and posts LOGIN_SUCCESS to MessageHandler, which lays out and assigns the channels
 * on the UI thread. Taps restart a 5-second timer that posts HIDE_CONTROL. onResume also takes a
 * device id and channel left in MyPushMessageReceiver's static fields and plays that channel.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ankoclient.p2pclient.P2pClient;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.util.MyPushMessageReceiver;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.ManagerView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends Activity implements View.OnClickListener, P2PListener
{
    /**
     * Values carried in Message.arg1 and dispatched by MessageHandler.handleMessage; the timer
     * task posts HIDE_CONTROL and onResult posts LOGIN_SUCCESS.
     */
    private static final int HIDE_CONTROL = 0;
    private static final int LOGIN_SUCCESS = 2;

    /**
     * Static, so it outlives this instance; onResume sets it when a pushed device id matches a
     * cached device, and channelListener compares against it to skip reselecting the same device.
     */
    public static DeviceInfo currentDevice;
    /**
     * Created in onCreate on the UI thread, so messages posted from the Timer thread or from
     * onResult are handled on the UI thread, where views may be touched.
     */
    private MessageHandler handler;
    private LinearLayout dotLayout;
    private LinearLayout dotLayoutH;
    private LinearLayout bottomControl2;
    private LinearLayout bottomControl1;
    private ProgressDialog progressDialog;
    private ManagerView screenController;
    /**
     * Persisted viewer state: onSelectionChanged saves the selected window, onModeChanged saves
     * the layout mode, and onResume saves the played device and channel string.
     */
    private PushPrefs settings;
    FrameLayout windowLayout;

    ImageView pictureButton;
    ImageView soundButton;
    ImageView clearingButton;
    ImageView toggleFullButton;

    ImageView resolutionImage;
    RelativeLayout directionControlLayout;
    RelativeLayout presetPositionLayout;
    RelativeLayout horizontalScreenLayout;
    RelativeLayout horizontalControlLayout;
    RelativeLayout horizontalHidingLayout;
    RelativeLayout horizontalPresetLayout;
    RelativeLayout sliceButton;
    RelativeLayout audioButton;
    RelativeLayout resolutionButton;
    RelativeLayout fullscreenButton;

    LinearLayout verticalScreenLayout;
    TextView multiPictureText;

    /**
     * Index into DeviceCache.getDevices() of the device last chosen, set by channelListener or by
     * the push handling in onResume.
     */
    private int currentIndex = -1;
    /**
     * Stays -1 when the intent has no "deviceIndex" extra; it is forwarded unchanged to
     * PlaybackActivity.
     */
    int deviceIndex = -1;
    DeviceInfo device = null;
    /**
     * Replaced, not reused, in scheduleHideControls, because a java.util.Timer that has been
     * cancelled rejects any later schedule call.
     */
    Timer hideTimer = new Timer();// 隐藏控制bar

    /**
     * Callbacks from ManagerView that keep settings and the picture button in step with the window
     * grid.
     */
    private ManagerView.WindowCallback windowListener = new ManagerView.WindowCallback()
    {
        @Override
        public final void onSelectionChanged()
        {
            if (screenController == null)
            {
                return;
            }
            // Saves the newly selected window index so it persists, then clears modeChanging on
            // the controller.
            System.out.println("设置焦点框所在位置  " + screenController.getSelectedIndex());
            settings.setCurWin(screenController.getSelectedIndex());
            screenController.modeChanging = false;
        }

        @Override
        public final void onWindowClosed(int channel)
        {
        }

        @Override
        public final void onModeChanged(int mode)
        {
            // settings is assigned in onCreate before the ManagerView that fires this callback is
            // built, so the null check only guards against a callback arriving outside that order.
            if (settings != null)
                settings.setMode(mode);
            // Mode 4 gets one icon; every other mode gets the other.
            if (mode == 4)
                pictureButton.setImageResource(R.drawable.sigle163x);
            else
                pictureButton.setImageResource(R.drawable.four143x);
        }
    };
    /**
     * Every branch returns false, so the touch is not consumed and the view's own click handling
     * still runs; the same buttons also have onClick registered, which restarts the hide timer on
     * each tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            int targetState;
            // Zoom and up/down send their command on press and return at once. Left and right fall
            // through to the shared call below with state 2 or 3.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Defaults to 2 so that the left buttons, which only break out of the switch,
                // reach the shared call with (1, 2), while the right buttons change it to 3 and
                // send (1, 3).
                targetState = 2;
                switch (v.getId())
                {
                case R.id.zoom_enlarger_btn:
                case R.id.horizontal_zoom_enlarger_img:

                    screenController.sendChannelCommand(2, 1);
                    return false;
                case R.id.zoom_narrow_btn:
                case R.id.horizontal_zoom_narrow_img:

                    screenController.sendChannelCommand(2, 0);
                    return false;
                case R.id.left_btn:
                case R.id.horizontal_left_btn:

                    break;
                case R.id.right_btn:
                case R.id.horizontal_right_btn:

                    targetState = 3;
                    break;
                case R.id.up_btn:
                case R.id.horizontal_up_btn:

                    screenController.sendChannelCommand(1, 0);
                    return false;
                case R.id.down_btn:
                case R.id.horizontal_down_btn:

                    screenController.sendChannelCommand(1, 1);
                    return false;
                default:
                    return false;
                }
            }
            else
            {
                // A release from any of these buttons sends command (1, 8). Other actions, such as
                // ACTION_MOVE, are ignored.
                if (event.getAction() != MotionEvent.ACTION_UP)
                {
                    return false;
                }
                // Example: pressing and releasing right_btn sends (1, 3) on ACTION_DOWN and (1, 8)
                // on ACTION_UP; pressing up_btn sends (1, 0) and its release also sends (1, 8). A
                // release from a zoom button sends (1, 8) too.
                targetState = 8;
            }
            screenController.sendChannelCommand(1, targetState);
            return false;
        }
    };
    /**
     * Finds the selected device's position in DeviceCache by linear search with equals; if the
     * device is already currentDevice, or it is not found before the index reaches the list size,
     * currentIndex is left unchanged.
     */
    private ManagerView.ChannelListener channelListener = new ManagerView.ChannelListener()
    {
        @Override
        public void onChannelSelected(DeviceInfo device)
        {
            if (device.equals(currentDevice))
            {
                return;
            }
            int i = 0;
            // The bounds check comes after the increment, so index 0 is read before any size check
            // and each later index is checked against the size before it is read.
            while (!device.equals(DeviceCache.getDevices().get(i)))
            {
                i++;
                if (DeviceCache.getDevices().size() <= i)
                {
                    return;
                }
            }
            currentIndex = i;
        }
    };
    /**
     * Toggle state for the slice button (layout mode 4 vs 1), the resolution buttons (layoutMode 1
     * vs 0) and the preset panel; each flips after its branch runs.
     */
    boolean multiPicture = false;
    boolean highResolution = false;
    boolean presetShown = false;

    /**
     * Sets or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, so leaving full screen
     * undoes both flags that entering it added.
     */
    private void setFullScreenFlag(boolean fullScreen)
    {
        if (fullScreen)
        {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Shown when ManagerView.assignChannel returns false, both from arrangeChannels and from the
     * push handling in onResume; the single button only dismisses it.
     */
    private void showWindowFullDialog()
    {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setMessage(R.string.window_full);
        build.setTitle(R.string.window_full_title);
        build.setPositiveButton(R.string.window_full_positive, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Cancels any pending hide and schedules a new one 5000 ms later; the task only posts
     * HIDE_CONTROL because it runs on the Timer's thread and cannot change views directly.
     */
    private void scheduleHideControls()
    {
        TimerTask hideTask = new TimerTask()
        {
            public final void run()
            {
                Message message = Message.obtain(handler);
                message.arg1 = HIDE_CONTROL;
                message.sendToTarget();
            }
        };
        // Cancelling first means only the most recent call's task can fire, so repeated taps keep
        // pushing the hide back.
        hideTimer.cancel();
        hideTimer = new Timer();
        hideTimer.schedule(hideTask, 5000L);
    }

    // Picks the layout for the device's channel count and assigns every channel to a window
    private void arrangeChannels()
    {
        // Closes the spinner shown at the end of onCreate, since the device has now answered.
        progressDialog.cancel();
        int channel = device.channel;

        if (device.channel == 1)
        {
            screenController.setLayoutMode(1);
        }
        else if (device.channel <= 4)
        {
            screenController.setLayoutMode(4);
        }
        else if (device.channel <= 9)
        {
            screenController.setLayoutMode(9);
        }
        else if (device.channel > 9)
        {
            screenController.setLayoutMode(16);
        }

        for (int k = 1; k <= channel; k++)
        {
            if (!screenController.assignChannel(device, k))
            {
                showWindowFullDialog();
                return;
            }
        }
    }

    /**
     * Ignores code and mac; the channel count is written to device before the message is sent so
     * that arrangeChannels, run later by the handler, reads the new value. The layout work is
     * posted rather than done here because views must be changed on the UI thread.
     */
    @Override
    public final int onResult(int code, String mac, int channelCount)
    {
        device.channel = channelCount;
        Message message = Message.obtain(handler);
        message.arg1 = LOGIN_SUCCESS;
        message.sendToTarget();
        return 0;
    }

    /**
     * This and the following P2PListener callbacks are empty; only onResult affects this screen.
     */
    @Override
    public final void onStopped()
    {
    }

    @Override
    public final void onColorConfigSet(int code)
    {
    }

    @Override
    public final void onChannelConfig(ChannelConfig config)
    {
    }

    @Override
    public final void onColorConfig(ColorConfig config)
    {
    }

    @Override
    public final void onDeviceConfig(DeviceExConfig config)
    {
    }

    @Override
    public final void onFrame(FramePacket frame)
    {
    }

    @Override
    public final void onNetworkConfig(NetworkConfig config)
    {
    }

    @Override
    public final void onVoiceData(byte[] data)
    {
    }

    @Override
    public final void onDeviceConfigSet(int code)
    {
    }

    @Override
    public final void onNetworkConfigSet(int code)
    {
    }

    @Override
    public final void onChannelConfigSet(int code)
    {
    }

    @Override
    public final void onDeviceTimeSet(int code)
    {
    }

    /**
     * Restarts the hide timer before dispatching, so any tap, in portrait or landscape, gives the
     * landscape controls another 5 seconds.
     */
    @Override
    public void onClick(View v)
    {
        scheduleHideControls();
        switch (v.getId())
        {
        case R.id.photo_btn:
        case R.id.photo_btn_2:
        case R.id.horizontal_photo_img:
            // A false return from snapshotSelected is reported with a long toast.
            if (!screenController.snapshotSelected())
            {
                Toast.makeText(getApplicationContext(), R.string.screen_short_notice, Toast.LENGTH_LONG).show();
            }
            return;

        case R.id.direction_control_btn:

            bottomControl1.setVisibility(View.GONE);
            bottomControl2.setVisibility(View.VISIBLE);
            return;

        case R.id.call_1_img:
        case R.id.call_img:
            EditText preset;
            // Reads the preset field of whichever layout is visible. Empty text shows a toast and
            // returns without sending anything.
            if (verticalScreenLayout.isShown())
            {
                preset = (EditText) findViewById(R.id.prefabrication_position_etext);
                if (preset.getText().toString().equals(""))
                {
                    Toast.makeText(this, R.string.please_input_preset, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else
            {
                preset = (EditText) findViewById(R.id.horizontal_prefabrication_position_etext);
                if (preset.getText().toString().equals(""))
                {
                    Toast.makeText(this, R.string.please_input_preset, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // parseInt throws NumberFormatException for text that is not an integer, so such input
            // stops the click before the (1, 1) command below is sent.
            Integer.parseInt(preset.getText().toString());
            screenController.sendChannelCommand(1, 1);
            return;

        case R.id.stars_btn:
        case R.id.horizontal_stars_img:
            // Showing the preset panel hides the direction pad in portrait and shows the landscape
            // preset layout; hiding it reverses all three. close_btn resets the same views and
            // clears presetShown.
            if (presetShown)
            {
                horizontalPresetLayout.setVisibility(View.GONE);
                directionControlLayout.setVisibility(View.VISIBLE);
                presetPositionLayout.setVisibility(View.GONE);
            }
            else
            {
                horizontalPresetLayout.setVisibility(View.VISIBLE);
                directionControlLayout.setVisibility(View.GONE);
                presetPositionLayout.setVisibility(View.VISIBLE);
            }
            presetShown = !presetShown;
            return;

        case R.id.set_postion_1_btn:
        case R.id.set_postion_btn:
            return;

        case R.id.toggle_full_btn:
        case R.id.btn_fullscreen:
            // Size is read while the portrait layout is still visible and passed as (height,
            // width), because after the switch to landscape the long and short sides trade places.
            // Example: a 1080 x 600 portrait area becomes setLandscapeSize(600, 1080).
            int width = verticalScreenLayout.getWidth();
            int height = verticalScreenLayout.getHeight();
            setFullScreenFlag(true);
            verticalScreenLayout.setVisibility(View.GONE);
            horizontalScreenLayout.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            screenController.setLandscapeSize(height, width);
            // Starts the countdown that hides the landscape controls unless the user keeps
            // tapping.
            scheduleHideControls();
            return;
        case R.id.record_btn:
        case R.id.horizontal_playback_img:
            Intent intent = new Intent();
            intent.setClass(this, PlaybackActivity.class);
            intent.putExtra("deviceIndex", deviceIndex);
            // Windows are counted from 0 and channels from 1, so the extra is the selected index
            // plus one; the log line prints the index itself.
            intent.putExtra("channel", screenController.getSelectedIndex() + 1);
            FileLogger.logError("Hisee:PlayActivity", "playback info deviceIndex:" + deviceIndex + "  channel:" + screenController.getSelectedIndex());
            startActivity(intent);
            return;
        case R.id.horizontal_hiding_screen:
            // Tapping the hiding layout brings the landscape controls back; the timer has already
            // been restarted at the top of onClick, and this second call replaces that pending
            // task.
            scheduleHideControls();
            horizontalControlLayout.setVisibility(View.VISIBLE);
            horizontalHidingLayout.setVisibility(View.GONE);
            return;

        case R.id.horizontal_sound_img:
        case R.id.sound_btn:
        case R.id.btn_audio:
            // Audio is toggled only while no window is talking; otherwise a toast explains the
            // refusal.
            if (!screenController.isAnyTalking())
            {
                screenController.toggleAudio();
            }
            else
                Toast.makeText(this, R.string.Toast_talk_no_operation, Toast.LENGTH_SHORT).show();
            return;

        case R.id.horizontal_talk_img:
        case R.id.mike_btn:
            screenController.toggleTalk();
            return;

        case R.id.video_btn:
        case R.id.horizontal_video_img:
        case R.id.video_btn_2:
            if (!screenController.toggleRecording())
            {
                Toast.makeText(getApplicationContext(), R.string.record_notice, Toast.LENGTH_LONG).show();
            }
            return;
        case R.id.close_btn:
            bottomControl2.setVisibility(View.GONE);
            bottomControl1.setVisibility(View.VISIBLE);
            horizontalPresetLayout.setVisibility(View.GONE);
            directionControlLayout.setVisibility(android.view.View.VISIBLE);
            presetPositionLayout.setVisibility(View.GONE);
            presetShown = false;
            return;

        case R.id.back_btn:
            // Every window is stopped and detached from its device before finishing. closingWindow
            // ends up pointing at the last window.
            Iterator<DisplayWindow> windowIterator = screenController.windows.iterator();
            while (windowIterator.hasNext())
            {
                screenController.closingWindow = windowIterator.next();
                screenController.closingWindow.resetChannel();
                screenController.closingWindow.device = null;
            }
            finish();
            return;

        case R.id.btn_resolution:
        case R.id.clearing_btn:
        case R.id.horizontal_clearing_img:
            // onCreate sets layoutMode to 0 while highResolution starts false, so the first click
            // sets 1 with the SD icons, and the next sets 0 with the HD icons. updateWindowStates
            // makes the windows apply the new value.
            if (highResolution)
            {
                screenController.layoutMode = 0;
                clearingButton.setImageResource(R.drawable.hd143x);
                resolutionImage.setImageResource(R.drawable.hdg283x);
            }
            else
            {
                screenController.layoutMode = 1;
                clearingButton.setImageResource(R.drawable.sd143x);
                resolutionImage.setImageResource(R.drawable.sdg283x);
            }
            screenController.updateWindowStates();
            highResolution = !highResolution;
            return;

        case R.id.btn_slice:
        case R.id.choose_picture_btn:
            // Alternates the grid between layout mode 4 and layout mode 1, changing the picture
            // button icon to match.
            if (!multiPicture)
            {
                FileLogger.logError("Hisee:PlayActivity", "windowLayout.width:" + windowLayout.getWidth() + "  h:" + windowLayout.getHeight());
                pictureButton.setImageResource(R.drawable.multi_picture_imig);
                screenController.setLayoutMode(4);
            }
            else
            {
                pictureButton.setImageResource(R.drawable.single_picture_img);
                screenController.setLayoutMode(1);
            }
            multiPicture = !multiPicture;
            return;
        case R.id.horizontal_back_img:
            // Cancelling here stops a pending HIDE_CONTROL from hiding the landscape overlay after
            // it has already been left.
            hideTimer.cancel();// 取消隐藏控制层计时器
            setFullScreenFlag(false);
            verticalScreenLayout.setVisibility(View.VISIBLE);
            horizontalScreenLayout.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // onConfigurationChanged calls setPortraitSize again once the new configuration
            // reports a non-landscape orientation.
            screenController.setPortraitSize(windowLayout.getWidth(), windowLayout.getHeight());
            return;

        case R.id.img_open_door:
            // Acts only when the selected window has a device and a channel session, the
            // connection is ready, and its controller has a session handle other than -1; if any
            // check fails, the click does nothing.
            DisplayWindow curWin = screenController.windows.get(screenController.selectedIndex);
            if (curWin.device != null && curWin.channelSession != null)
            {
                DeviceConnection conn = curWin.channelSession;
                int channel = curWin.channel;
                if (conn.isReady())
                {
                    DeviceController controller = conn.device;
                    if (controller.sessionHandle != -1)
                    {
                        // The window's channel counts from 1 while this call receives channel - 1;
                        // for example, channel 3 is sent as 2.
                        P2pClient.Network_ClientOpenTheDoor(controller.sessionHandle, channel - 1);
                    }
                }
            }
            return;

        default:
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Resizes the grid for portrait whenever the new orientation is anything other than
        // landscape, using the frame's current size.
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            screenController.setPortraitSize(windowLayout.getWidth(), windowLayout.getHeight());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the handler and settings must exist before ManagerView is built and
        // before the background connection can call onResult.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Locale locale = Locale.getDefault();
        Configuration config = getResources().getConfiguration();
        // Applies the default locale to the app's resource configuration, so the strings loaded
        // after this follow it.
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setContentView(R.layout.play_activity);
        handler = new MessageHandler(this);
        settings = new PushPrefs(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With no extra the index is -1. An index the list rejects with
        // ArrayIndexOutOfBoundsException logs the size and index and finishes the activity; the
        // return skips the rest of setup, so screenController stays null.
        deviceIndex = getIntent().getIntExtra("deviceIndex", -1);
        try
        {
            device = DeviceCache.getDevices().get(deviceIndex);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            System.out.println("device index overflow,  total = " + DeviceCache.getDevices().size() + "index = " + deviceIndex);
            finish();
            return;
        }

        // for open door
        if (device.boardId == 0x0473)
        {
            ((RelativeLayout) findViewById(R.id.rl_open_door)).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.device_name_text)).setText(device.ip);
        // Every view whose id appears in onClick is registered here. The direction and zoom
        // buttons get both listeners: touch sends the command and click restarts the hide timer.
        dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
        ((ImageView) findViewById(R.id.back_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.share_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.set_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.mike_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_open_door)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.video_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.video_btn_2)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.direction_control_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.stars_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.photo_btn_2)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.photo_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.close_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.toggle_full_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.zoom_enlarger_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.zoom_narrow_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.left_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.right_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.up_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.down_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.zoom_enlarger_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.zoom_narrow_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.left_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.right_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.up_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.down_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.record_btn)).setOnClickListener(this);
        // 横屏
        ((ImageView) findViewById(R.id.horizontal_zoom_enlarger_img)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.horizontal_zoom_narrow_img)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.horizontal_left_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.horizontal_right_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.horizontal_up_btn)).setOnTouchListener(touchListener);
        ((ImageView) findViewById(R.id.horizontal_down_btn)).setOnTouchListener(touchListener);

        ((ImageView) findViewById(R.id.horizontal_zoom_enlarger_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_zoom_narrow_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_left_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_right_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_up_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_down_btn)).setOnClickListener(this);

        ((ImageView) findViewById(R.id.set_postion_1_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.set_postion_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.call_1_img)).setOnClickListener(this);
        ((Button) findViewById(R.id.call_img)).setOnClickListener(this);

        ((ImageView) findViewById(R.id.horizontal_talk_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_sound_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_photo_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_video_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_stars_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_playback_img)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.horizontal_back_img)).setOnClickListener(this);

        multiPictureText = (TextView) findViewById(R.id.multi_picture_text);
        resolutionImage = (ImageView) findViewById(R.id.horizontal_clearing_img);
        resolutionImage.setOnClickListener(this);

        horizontalControlLayout = (RelativeLayout) findViewById(R.id.horizontal_control_layout);
        horizontalHidingLayout = (RelativeLayout) findViewById(R.id.horizontal_hiding_screen);
        horizontalHidingLayout.setOnClickListener(this);

        bottomControl2 = (LinearLayout) findViewById(R.id.bottom_control_2);
        // Portrait starts with bottom_control_1; direction_control_btn shows bottom_control_2, and
        // close_btn switches back.
        bottomControl2.setVisibility(View.GONE);
        bottomControl1 = (LinearLayout) findViewById(R.id.bottom_control_1);
        verticalScreenLayout = (LinearLayout) findViewById(R.id.vertical_screen_include);
        horizontalScreenLayout = (RelativeLayout) findViewById(R.id.horizontal_screen_include);
        horizontalPresetLayout = (RelativeLayout) findViewById(R.id.horizontal_preset_position_layout);
        pictureButton = (ImageView) findViewById(R.id.choose_picture_btn);
        pictureButton.setOnClickListener(this);
        sliceButton = (RelativeLayout) findViewById(R.id.btn_slice);
        sliceButton.setOnClickListener(this);
        soundButton = (ImageView) findViewById(R.id.sound_btn);
        soundButton.setOnClickListener(this);
        audioButton = (RelativeLayout) findViewById(R.id.btn_audio);
        audioButton.setOnClickListener(this);
        clearingButton = (ImageView) findViewById(R.id.clearing_btn);
        clearingButton.setOnClickListener(this);
        resolutionButton = (RelativeLayout) findViewById(R.id.btn_resolution);
        resolutionButton.setOnClickListener(this);
        toggleFullButton = (ImageView) findViewById(R.id.toggle_full_btn);
        toggleFullButton.setOnClickListener(this);
        fullscreenButton = (RelativeLayout) findViewById(R.id.btn_fullscreen);
        fullscreenButton.setOnClickListener(this);

        windowLayout = (FrameLayout) findViewById(R.id.windowlayout);
        directionControlLayout = (RelativeLayout) findViewById(R.id.direction_control_layout);
        presetPositionLayout = (RelativeLayout) findViewById(R.id.preset_position_layout);
        
        FrameLayout viewGroup = (FrameLayout) findViewById(R.id.fillscreen);
        
        dotLayoutH = (LinearLayout) findViewById(R.id.dotLayoutH);
        
        // Called before the ManagerView constructor, which is then given both the window frame and
        // the full-screen frame, plus the two dot layouts.
        ManagerView.initResources();
        
        screenController = new ManagerView(getApplicationContext(),
        		windowLayout, viewGroup,
        		windowListener, dotLayout,
        		dotLayoutH);
        
        screenController.channelListener = channelListener;
        // Starts at 0 to agree with highResolution being false, which the resolution buttons rely
        // on when they toggle.
        screenController.layoutMode = 0;
        // The static tileOrDraw is loaded from settings before resumeVisible runs; onResume
        // reloads it in the same order.
        PushPrefs.tileOrDraw = settings.getTileOrDraw();
        screenController.resumeVisible();

        setFullScreenFlag(false);

        // The spinner stays up until arrangeChannels cancels it after LOGIN_SUCCESS.
        progressDialog.setMessage(getString(R.string.memory_playing));
        progressDialog.show();
        // The connection is opened off the UI thread with this activity as its listener; request 3
        // is posted, the connection is released, and the thread then sleeps for one second before
        // it ends.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    DeviceConnection connection = new DeviceConnection(device, 0, PlayActivity.this);
                    connection.postRequest(3);
                    connection.release();
                    Thread.sleep(1000);

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The null check covers the early finish in onCreate, which returns before screenController is
     * built.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (screenController != null)
        {
            screenController.releaseAllWindows();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses every window while the screen is hidden; onResume resumes the visible ones.
        if (screenController != null)
            screenController.pauseAll();
        System.gc();
    }

    @Override
    public void onResume()
    {
        // Reloads tileOrDraw and refreshes the window states before resuming the visible windows,
        // matching the order used in onCreate.
        super.onResume();
        if (screenController != null)
        {
            PushPrefs.tileOrDraw = settings.getTileOrDraw();
            screenController.updateWindowStates();
            screenController.resumeVisible();
        }
        
        // The device list is reloaded and the network is initialised if DeviceManager reports it
        // is not, before the list is searched for the pushed device.
        DeviceCache.reloadDevices();
        if (!DeviceManager.p2pInitialized)
        	DeviceManager.initNetwork();
        // Handoff from MyPushMessageReceiver: a stored device id and channel are consumed here.
        // Example: id X with channel 2 finds the cached device whose serialKey equals X, assigns
        // channel 2 to a window, saves the play string and selects that window.
        String devId = MyPushMessageReceiver.sharedDeviceId;
        int channel = MyPushMessageReceiver.sharedChannel;
        // Only the first device with a matching serialKey is used, because of the break. If none
        // matches, nothing changes and the shared fields keep their values for a later resume.
        for (int i = 0; i < DeviceCache.getDevices().size(); i++)
        {
            if (DeviceCache.getDevices().get(i).serialKey != null && DeviceCache.getDevices().get(i).serialKey.equals(devId))
            {
                currentIndex = i;
                currentDevice = DeviceCache.getDevices().get(currentIndex);
                if (!screenController.assignChannel(currentDevice, channel))
                {
                    this.showWindowFullDialog();
                    // Both shared fields are reset on the failure path as well, so the same push
                    // is not retried on every later resume.
                    MyPushMessageReceiver.sharedDeviceId = null;
                    MyPushMessageReceiver.sharedChannel = -1;
                    return;
                }
                // Stored as the controller's channel names, a colon, then its window ids.
                String playParam = screenController.getChannelNames() + ":" + screenController.getWindowIds();
                settings.setDevsAndChas(playParam);
                MyPushMessageReceiver.sharedDeviceId = null;
                MyPushMessageReceiver.sharedChannel = -1;
                screenController.selectWindowFor(currentDevice, channel);
                // Audio is turned on only when no window is talking and ChooseActivity.configured is
                // false.
                if (!screenController.isAnyTalking() && !ChooseActivity.configured)
                {
                    screenController.enableAudio();
                }
                break;
            }
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so queued messages do not keep a
     * destroyed activity in memory; messages that arrive after it has been collected are dropped.
     */
    static final class MessageHandler extends Handler
    {
        WeakReference<PlayActivity> activityRef;

        public MessageHandler(PlayActivity activity)
        {
            activityRef = new WeakReference<PlayActivity>(activity);
        }

        @Override
        public final void handleMessage(Message message)
        {
            PlayActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            // Dispatches on arg1, the only field the senders set.
            switch (message.arg1)
            {
            case HIDE_CONTROL:
                activity.horizontalControlLayout.setVisibility(View.GONE);
                activity.horizontalHidingLayout.setVisibility(View.VISIBLE);
                break;
            // arrangeChannels picks a layout from the channel count and assigns the channels; the
            // steps after it still run if it returned early after showing the full-window dialog.
            // They size the grid for portrait, force layout mode 1 and select window 0, so the
            // screen opens on a single window whatever mode was chosen first.
            case LOGIN_SUCCESS:
                activity.arrangeChannels();
                activity.screenController.setPortraitSize(activity.windowLayout.getWidth(), activity.windowLayout.getHeight());
                activity.screenController.setLayoutMode(1);
                activity.screenController.selectWindow(0);
                break;
            default:
                break;
            }
            super.handleMessage(message);
        }
    }
}

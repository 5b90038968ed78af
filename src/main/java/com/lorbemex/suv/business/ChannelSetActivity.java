/*
 * Shows and edits the settings of one channel on one cached device. onCreate binds the widgets,
 * picks the device and channel from the launching intent and calls loadDevice, which opens a
 * DeviceConnection with this activity as its P2PListener. A reply lands in onChannelConfig, which
 * stores it in the shared config field and copies its values into the edit fields, seek bars and
 * labels, while onResult reports a failed connection and clears config. Six labels open a
 * drop-down list whose choice relabels, switches device or channel with a reload, or writes motion
 * sensitivity into config. The save button copies labels and seek bars back into config and, when
 * the connection is ready, queues a SetChannelConfigTask whose outcome arrives in
 * onChannelConfigSet.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.device.SetChannelConfigTask;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;

import java.util.ArrayList;

/**
 * The activity is both the seek bar listener for its three bars and the P2PListener for every
 * DeviceConnection it creates. Of the P2P callbacks, only onResult, onChannelConfig and
 * onChannelConfigSet do any work; the others have empty bodies.
 */
public class ChannelSetActivity extends Activity implements SeekBar.OnSeekBarChangeListener, P2PListener {
    //设备连接
    private DeviceConnection connection;
    //通道设置
    ChannelConfig config;
    //进度条
    private ProgressDialog progressDialog;
    //进度条
    private SeekBar frameRateSeek, prerecordSeek, delayrecordSeek;
    //按钮
    Button returnButton, refreshButton, saveButton;
    //选项
    TextView deviceNameText, channelText, frameRateText, bitrateText, resolutionText, motionEventText, motionSenseText,
            recordSourceText, prerecordTimeText, delayrecordTimeText;
    //输入框
    EditText channelNumEdit, isUsedEdit, channelModeEdit, portEdit, ipcChannelEdit, ipAddressEdit,
            ipcModeEdit, usernameEdit, passwordEdit;
    //通道
    int channel;
    /**
     * For each non-null config received, onChannelConfig makes exactly one of these two blocks
     * visible: ipcLayout for an IP camera channel and fillLayout otherwise. Both start hidden in
     * onCreate.
     */
    private LinearLayout ipcLayout, fillLayout;
    //设备对象
    DeviceInfo device;//全局变量
    /**
     * popupView, listView, popupWindow and items are rebuilt on every label click and shared by
     * all six drop-downs. The adapter and item listener read these fields when they run, not
     * copies, so they act on the list built by the most recent click.
     */
    View popupView;//popup布局
    /**
     * Holds the ListView found inside the current popupView. It is replaced on every label click.
     */
    ListView listView;
    //窗口
    PopupWindow popupWindow;
    //数组
    ArrayList<String> items = null;//选项数据源

    /**
     * 加载设备信息与连接
     */
    final void loadDevice(DeviceInfo deviceInfo, int channel) {
        // Records the chosen device in the static SuperMEyeActivity.currentDevice field before any
        // connection is made.
        SuperMEyeActivity.currentDevice = deviceInfo;
        // The message is reset on every load because the save button changes it to the setting
        // message.
        progressDialog.setMessage(getString(R.string.getting_system_config));//正在获取系统配置
        progressDialog.show();
        // Clearing config makes the save button refuse with data_error until onChannelConfig
        // stores a new reply. A save therefore cannot write the previous device's or channel's
        // values while this load is pending.
        config = null;
        //连接设备
        connection = new DeviceConnection(deviceInfo, channel, this);
        // Request code 19 goes out on the new connection. The spinner shown above is cancelled
        // when onChannelConfig or onResult is called.
        connection.postRequest(19);
    }

    //连接失败，收到消息
    @Override
    public final int onResult(int code, String mac, int channelCount) {
        // Any call is treated as a connection failure. The code, mac and channelCount arguments
        // are not read.
        progressDialog.cancel();//正在加载圈 取消
        Toast.makeText(getApplicationContext(), getString(R.string.connect_test_fail), Toast.LENGTH_SHORT).show(); //连接测试失败
        // With config cleared, the save button refuses until a later load succeeds. Only ipcLayout
        // is hidden here, so fillLayout keeps whatever visibility it had.
        config = null;
        ipcLayout.setVisibility(View.GONE);
        // The method returns 0 in every case.
        return 0;
    }

    /**
     * Nothing happens when the connection stops, and the spinner is not touched here.
     */
    @Override
    public final void onStopped() {
    }

    /**
     * Colour setting results are ignored on this screen.
     */
    @Override
    public final void onColorConfigSet(int i) {

    }

    //收到返回配置信息
    @Override
    public final void onChannelConfig(ChannelConfig channelConfig) {
        // The value is stored before the null check, so a null reply also leaves config null and
        // save keeps refusing.
        config = channelConfig;//通道配置赋值给config
        progressDialog.cancel();//正在加载圈 取消
        if (channelConfig == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show(); //连接失败
        } else {//赋值操作
            // Concatenating with a string converts the int channel number into text for the
            // EditText.
            channelNumEdit.setText(config.video_channel + "");//通道号
            // isUsedEdit receives the text that ChannelConfig.getResolutionText returns for
            // ipcam_resolution.
            isUsedEdit.setText(config.getResolutionText(config.ipcam_resolution));//是否使用
            // is_ipcam chooses the visible block: 0 is a local camera with fillLayout shown, and 1
            // is an IP camera with ipcLayout shown. Any other value also shows fillLayout but
            // leaves channelModeEdit with its previous text.
            if (config.is_ipcam == 0) {
                channelModeEdit.setText(R.string.local_cam);//本地模拟通道
                ipcLayout.setVisibility(View.GONE);
                fillLayout.setVisibility(View.VISIBLE);//充填
            } else if (config.is_ipcam == 1) {
                channelModeEdit.setText(R.string.ip_cam);//ip智能摄像机
                ipcLayout.setVisibility(View.VISIBLE);
                fillLayout.setVisibility(View.GONE);
            } else {
                // For an unknown is_ipcam value the layout is the same as for a local camera, but
                // the mode text is not updated.
                ipcLayout.setVisibility(View.GONE);
                fillLayout.setVisibility(View.VISIBLE);
            }
            // The remote port and the remote channel are shown as plain decimal numbers.
            portEdit.setText(config.ipcam_port + "");//远程端口
            ipcChannelEdit.setText(config.ipcam_channel + "");//远程通道
            // The address int holds the first octet in its lowest byte, and each shift-and-mask
            // takes one byte from low to high, so 0x0101A8C0 gives 192.168.1.1. The & 0xff also
            // drops the sign bits that >> copies in when the top bit is set.
            String ipcamIP = String.format("%d.%d.%d.%d",
                    config.ipcam_ipaddr & 0xff, config.ipcam_ipaddr >> 8 & 0xff,
                    config.ipcam_ipaddr >> 16 & 0xff, config.ipcam_ipaddr >> 24 & 0xff);
            ipAddressEdit.setText(ipcamIP + "");//IP地址 字符串类型
            // An ipcam_type outside the bounds of IPC_TYPE falls back to entry 0, so a value of -1
            // or one past the end cannot index out of range.
            ipcModeEdit.setText(config.IPC_TYPE[config.ipcam_type >= 0 && config.ipcam_type < config.IPC_TYPE.length ? config.ipcam_type : 0]);//远程IPC类型 IP摄像头类型
            // Concatenating with a string renders a null username or password as the text null.
            usernameEdit.setText(config.ipcam_username + "");//用户名
            passwordEdit.setText(config.ipcam_password + "");//密码
            // The seek bars run from 0 to 29 for the values 1 to 30, so one is subtracted; a
            // framerate of 25 sets progress 24. Each setProgress call also fires
            // onProgressChanged, which rewrites the matching label.
            frameRateSeek.setProgress(config.framerate - 1);//帧率拖动条，提示文字
            // Pre-record and delay-record times use the same offset of one, so 5 seconds becomes
            // progress 4.
            prerecordSeek.setProgress(config.prerecord_time - 1);//预录制等级
            delayrecordSeek.setProgress(config.delayrecord_time - 1);//延录制等级
            // The bitrate is shown as a plain number because save parses this label back with
            // Integer.parseInt.
            bitrateText.setText(config.bitrate + "");//码率
            // The label is read back from the seek bar, so a framerate outside 1 to 30 shows the
            // clamped value: 40 becomes progress 29 and the text 30.
            frameRateText.setText((frameRateSeek.getProgress() + 1) + "");//帧率
            // The main stream resolution uses the same getResolutionText lookup as
            // ipcam_resolution above.
            resolutionText.setText(config.getResolutionText(config.resolution));//分辨率
            //动态检测
            if (config.motion_en == 0)
                motionEventText.setText(R.string.xml_alarmClose);//动态报警 关闭
            else
                motionEventText.setText(R.string.xml_alarmOpen);//动态报警 打开
            // The values 0 to 4 map to the five sensitivity strings in the same order as the
            // sensitivity drop-down list. Any other value leaves the label as it was.
            if (config.motion_senstivity == 0)
                motionSenseText.setText(R.string.move_event_sense_0);//动态检测灵敏度
            else if (config.motion_senstivity == 1)
                motionSenseText.setText(R.string.move_event_sense_1);
            else if (config.motion_senstivity == 2)
                motionSenseText.setText(R.string.move_event_sense_2);
            else if (config.motion_senstivity == 3)
                motionSenseText.setText(R.string.move_event_sense_3);
            else if (config.motion_senstivity == 4)
                motionSenseText.setText(R.string.move_event_sense_4);
            // 0 shows no and 1 shows yes. Any other value leaves the label unchanged, and save
            // compares the label text to set RecordSourceType.
            if (config.RecordSourceType == 0)
                recordSourceText.setText(R.string.no);//录像源
            else if (config.RecordSourceType == 1)
                recordSourceText.setText(R.string.yes);
            // These labels take the raw config values with an s suffix, overwriting the text that
            // setProgress wrote through onProgressChanged. The frame rate label instead comes from
            // the seek bar.
            prerecordTimeText.setText(config.prerecord_time + "s");//预录时间
            delayrecordTimeText.setText(config.delayrecord_time + "s");//延录时间
        }
    }

    /**
     * The colour, device, frame, network and voice callbacks below are all empty because this
     * screen uses only channel configuration.
     */
    @Override
    public final void onColorConfig(ColorConfig colorConfig) {
    }

    @Override
    public final void onDeviceConfig(DeviceExConfig deviceExConfig) {
    }

    @Override
    public final void onFrame(FramePacket framePacket) {
    }

    @Override
    public final void onNetworkConfig(NetworkConfig networkConfig) {
    }

    @Override
    public final void onVoiceData(byte[] bs) {
    }

    @Override
    public final void onDeviceConfigSet(int i) {
    }

    @Override
    public final void onNetworkConfigSet(int i) {
    }

    /**
     * Called with the result of the SetChannelConfigTask queued by the save button.
     */
    @Override
    public final void onChannelConfigSet(int result) { // 设置完成返回的消息，
        // The spinner from save is cancelled whatever the result. A result of 1 counts as success,
        // and any other value shows the failure toast.
        progressDialog.cancel();
        //成功或失败
        if (result == 1) {
            //通道设置成功
            Toast.makeText(getApplicationContext(), getString(R.string.channel_config_success), Toast.LENGTH_SHORT).show();
        } else {
            //通道设置失败
            Toast.makeText(getApplicationContext(), getString(R.string.channel_config_fail), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Device time results are ignored here.
     */
    @Override
    public final void onDeviceTimeSet(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_set_activity);
        //返回按钮、刷新按钮、保存按钮
        returnButton = (Button) findViewById(R.id.btnReturn);
        // The refresh and save buttons get their listeners only after a device has been chosen
        // further down.
        refreshButton = (Button) findViewById(R.id.btnRefresh);
        saveButton = (Button) findViewById(R.id.savebutton);
        //局部隐藏
        ipcLayout = (LinearLayout) findViewById(R.id.ipc_LinearLayout);
        // Both the IP block and the fill block stay hidden until a config arrives and
        // onChannelConfig shows one of them.
        ipcLayout.setVisibility(LinearLayout.GONE);
        fillLayout = (LinearLayout) findViewById(R.id.tianchong_layout);
        fillLayout.setVisibility(LinearLayout.GONE);
        deviceNameText = (TextView) findViewById(R.id.tvDevName);//设备名称
        channelText = (TextView) findViewById(R.id.channel_show);//通道
        frameRateText = (TextView) findViewById(R.id.frame_rate_text);//帧率赋值初值
        // The label defaults match seek bar progress 0, which stands for the value 1, before any
        // config arrives.
        frameRateText.setText("1");
        bitrateText = (TextView) findViewById(R.id.malv);//码率
        resolutionText = (TextView) findViewById(R.id.fenbianlv);//分辨率
        motionEventText = (TextView) findViewById(R.id.move_event_open_text);//活动检测：打开
        motionSenseText = (TextView) findViewById(R.id.move_event_sense_text);//活动检测：灵敏度
        recordSourceText = (TextView) findViewById(R.id.luruyinpin);//录制音频
        prerecordTimeText = (TextView) findViewById(R.id.prerecord_time_text);//预录时间
        // The s suffix here is the reason save reads the times from the seek bars rather than
        // parsing these labels.
        prerecordTimeText.setText("1s");//初始值赋值为1s
        delayrecordTimeText = (TextView) findViewById(R.id.delayrecord_time_text);//延录时间
        delayrecordTimeText.setText("1s");//初始值赋值为1s
        channelNumEdit = (EditText) findViewById(R.id.channelnumtext1);//通道号
        isUsedEdit = (EditText) findViewById(R.id.isusedtext);//是否使用
        channelModeEdit = (EditText) findViewById(R.id.channelmodetext);//属性
        //远程端口
        portEdit = (EditText) findViewById(R.id.ipc_order_porttext);
        ipcChannelEdit = (EditText) findViewById(R.id.ipc_channel_num_text);//远程通道
        ipAddressEdit = (EditText) findViewById(R.id.ipaddresstext);//IP地址
        ipcModeEdit = (EditText) findViewById(R.id.ipc_mode);//远程IPC设备类型
        usernameEdit = (EditText) findViewById(R.id.usernametext);//用户名
        passwordEdit = (EditText) findViewById(R.id.passwordtext);//密码
        frameRateSeek = (SeekBar) findViewById(R.id.seek_frame_rate);//帧率拖动条
        // A max of 29 gives 30 steps. The shown and saved value is progress + 1, so the range is 1
        // to 30.
        frameRateSeek.setMax(29);//0-29
        // The activity listens to all three bars, and onProgressChanged tells them apart by view
        // id.
        frameRateSeek.setOnSeekBarChangeListener(this);
        prerecordSeek = (SeekBar) findViewById(R.id.seek_prerecord_time);//预录时间拖动条
        prerecordSeek.setMax(29);
        prerecordSeek.setOnSeekBarChangeListener(this);
        delayrecordSeek = (SeekBar) findViewById(R.id.seek_delayrecord_time);//延录时间拖动条
        delayrecordSeek.setMax(29);
        delayrecordSeek.setOnSeekBarChangeListener(this);
        //事件处理
        //返回按钮
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leaves any pending connection reply to arrive at a finished activity,
                // where it only updates views.
                finish();//返回上一级
            }
        });
        // getExtras() must return a bundle here, so the launching intent has to carry extras.
        // getInt returns 0 when choose_device is absent.
        Intent intent = getIntent();
        int choose = intent.getExtras().getInt("choose_device");
        // An index past the end of the cached list falls back to the first device. With 3 cached
        // devices, choose 5 becomes 0.
        if (DeviceCache.getDevices().size() != 0 && DeviceCache.getDevices().size() - 1 < choose)
            choose = 0;//超出范围时使用第一个设备
        // With no cached devices, onCreate stops here. progressDialog is never created and only
        // the return button has a listener, so no connection is opened.
        if (DeviceCache.getDevices().size() != 0) {
            device = DeviceCache.getDevices().get(choose);//当前设备
            // choose_channel is read only when the device reports a nonzero channel count.
            // Otherwise channel keeps its default of 0.
            if (device.channel != 0) channel = intent.getExtras().getInt("choose_channel");
        } else//没有设备
            return;
        // 0 means no channel was chosen or read. Channel numbers start at 1, so this falls back to
        // the first channel.
        if (channel == 0) channel = 1;
        deviceNameText.setText(device.name);//设备名
        channelText.setText(channel + "");//设备通道
        //progressDialog正在加载圈
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Taps outside the dialog do not dismiss it, so the screen stays blocked until a callback
        // cancels it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.getting_system_config));//正在获取系统配置
        //加载设备、连接设备，结果通过回调返回
        loadDevice(device, channel);
        //刷新按钮事件
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh repeats the load for the current device and channel. Unsaved edits are
                // lost once a non-null reply overwrites the widgets.
                loadDevice(device, channel);
            }
        });
        /**
         * 弹窗点击区
         */
        //点击设备名称弹窗
        /**
         * @param tag:
         * 0  设备名称
         * 1  通道数
         * 2  动态侦测
         * 3  动检灵敏度
         * 4  码率
         * 5  录像源
         */
        deviceNameText.setOnClickListener(new View.OnClickListener() {
            // The six drop-down listeners share one shape, and each has a fixed tag that picks
            // which list is built and which branch handles the choice. Because tag never changes,
            // only one branch of each if-chain can run in a given listener.
            int tag = 0;

            @Override
            public void onClick(View v) {
                // anchor is final so the item listener can write the chosen text back onto the
                // label that the list dropped from.
                final View anchor = deviceNameText;
                // A new popup view is inflated with no parent on every click, and the PopupWindow
                // built below supplies its size.
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);//下拉列表框组件;
                // A fresh list is built for each click, and the adapter and item listener below
                // read the items field itself.
                items = new ArrayList<String>();//数组初始化
                if (tag == 0) {
                    // Device names are listed in cache order, so a list position is also an index
                    // into DeviceCache.getDevices().
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    // The list has one entry per channel, from 1 to device.channel. A device with
                    // 4 channels lists 1, 2, 3 and 4, and a device with 0 channels lists nothing.
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    // The entries are the CODE_RATE strings as given. The chosen one becomes the
                    // bitrate label, which save parses as an int.
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                // The adapter reads the items field on every call, so row count and row text
                // follow the list built just above.
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        // A row's id is its position.
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused when the ListView passes one, and
                        // group_item_view is inflated only when convertView is null.
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        // The text is set on every call because a recycled row still holds an
                        // older item's text.
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                // The popup sizes itself to the list content.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The popup is focusable so the list receives taps and the back key. Being
                // outside-touchable with a background drawable lets a tap outside close it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // The list drops directly below the anchor label with no offset.
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen text is written onto the anchor label first, and then the
                        // branch for this listener's tag applies any further effect.
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            // The tapped position indexes DeviceCache directly, and the name loop
                            // only checks that some cached device still has that name. If none
                            // matches, device is unchanged but the channel reset and reload still
                            // happen.
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                // Switching device resets the channel to 1 and reconnects, so the
                                // config shown and saved is the new device's channel 1.
                                channel = 1;//通道
                                channelText.setText(1 + "");
                                loadDevice(device, channel);
                            } else if (tag == 1) {
                                // Position 0 is channel 1, and the reload fetches that channel's
                                // config into the form.
                                channel = position + 1;//通道
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                // Choosing on or off only changes the label, and save reads the
                                // label back to set motion_en.
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                // The list position is used as the sensitivity value from 0 to 4
                                // and written straight into config, but only if one is loaded. A
                                // later reload replaces it.
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                // The bitrate only changes the label, and its text is parsed into
                                // config.bitrate at save time.
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                // The record source only changes the label, which save compares
                                // against the yes and no strings.
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击通道名称弹窗
        channelText.setOnClickListener(new View.OnClickListener() {
            // This listener builds the channel list, so only its tag 1 branches run.
            int tag = 1;

            @Override
            public void onClick(View v) {
                final View anchor = channelText;
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                if (tag == 0) {
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    // device is read at click time, so after a device switch the list matches the
                    // new device's channel count.
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                channel = 1;
                                channelText.setText(1 + "");
                            } else if (tag == 1) {
                                // Choosing item 3 sets channel 3 and starts a fresh load, which
                                // clears config until the reply arrives.
                                channel = position + 1;
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击动态检测打开弹窗
        motionEventText.setOnClickListener(new View.OnClickListener() {
            // This listener builds the off and on list, and nothing is sent to the device until
            // save.
            int tag = 2;

            @Override
            public void onClick(View v) {
                final View anchor = motionEventText;
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                if (tag == 0) {
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    // Off is listed first and on second, matching motion_en values 0 and 1.
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                channel = 1;
                                channelText.setText(1 + "");
                            } else if (tag == 1) {
                                channel = position + 1;
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击动态检测灵敏度弹窗
        motionSenseText.setOnClickListener(new View.OnClickListener() {
            // This listener builds the sensitivity list, and its choice is the only one that edits
            // config before save.
            int tag = 3;

            @Override
            public void onClick(View v) {
                //动态检测关闭时不能设置灵敏度
                if (motionEventText.getText().equals(getString(R.string.xml_alarmClose)))
                    return;
                // The check above stops the list from opening while the alarm label reads as
                // closed, so sensitivity can be changed only while motion alarm is on.
                final View anchor = motionSenseText;
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                if (tag == 0) {
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                channel = 1;
                                channelText.setText(1 + "");
                            } else if (tag == 1) {
                                channel = position + 1;
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                // Item 2 sets motion_senstivity to 2, which onChannelConfig maps
                                // back to the same string on a reload.
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击码率设置弹窗
        bitrateText.setOnClickListener(new View.OnClickListener() {
            // This listener builds the bitrate list from ChannelConfig.CODE_RATE.
            int tag = 4;

            @Override
            public void onClick(View v) {
                final View anchor = bitrateText;
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                if (tag == 0) {
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    // The bitrate list comes from a static array, so it does not depend on which
                    // device or config is loaded.
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                channel = 1;
                                channelText.setText(1 + "");
                            } else if (tag == 1) {
                                channel = position + 1;
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击录像源弹窗
        recordSourceText.setOnClickListener(new View.OnClickListener() {
            // This listener builds the record source list.
            int tag = 5;

            @Override
            public void onClick(View v) {
                final View anchor = recordSourceText;
                popupView = ((LayoutInflater) ChannelSetActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                listView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                if (tag == 0) {
                    for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                        items.add(deviceInfo.name);
                } else if (tag == 1) {
                    for (int i = 1; i <= device.channel; i++)
                        items.add(String.valueOf(i));
                } else if (tag == 2) {
                    items.add(getString(R.string.xml_alarmClose));
                    items.add(getString(R.string.xml_alarmOpen));
                } else if (tag == 3) {
                    items.add(getString(R.string.move_event_sense_0));
                    items.add(getString(R.string.move_event_sense_1));
                    items.add(getString(R.string.move_event_sense_2));
                    items.add(getString(R.string.move_event_sense_3));
                    items.add(getString(R.string.move_event_sense_4));
                } else if (tag == 4) {
                    for (String bitrate : ChannelConfig.CODE_RATE)
                        items.add(bitrate);
                } else if (tag == 5) {
                    // No is listed first and yes second, matching RecordSourceType values 0 and 1.
                    items.add(getString(R.string.no));
                    items.add(getString(R.string.yes));
                }
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int id) {
                        return id;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater mLayoutInflater = LayoutInflater.from(ChannelSetActivity.this);
                            convertView = mLayoutInflater.inflate(R.layout.group_item_view, null);
                        }
                        TextView tv = (TextView) convertView.findViewById(R.id.groupItem);
                        tv.setText(items.get(position));
                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (popupWindow != null) {
                            ((TextView) anchor).setText(items.get(position));
                            popupWindow.dismiss();
                            if (tag == 0) {
                                for (DeviceInfo deviceInfo : DeviceCache.getDevices())
                                    if (deviceInfo.name.equals(items.get(position))) {
                                        device = DeviceCache.getDevices().get(position);
                                        break;
                                    }
                                channel = 1;
                                channelText.setText(1 + "");
                            } else if (tag == 1) {
                                channel = position + 1;
                                loadDevice(device, channel);
                            } else if (tag == 2) {
                                motionEventText.setText(items.get(position));
                            } else if (tag == 3) {
                                if (config != null) config.motion_senstivity = position;
                                motionSenseText.setText(items.get(position));
                            } else if (tag == 4) {
                                bitrateText.setText(items.get(position));
                            } else if (tag == 5) {
                                recordSourceText.setText(items.get(position));
                            }
                        }
                    }
                });

            }
        });
        //点击保存按钮
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断是否已经获取到配置
                if (config == null) {
                    //数据错误 数据无效
                    Toast.makeText(ChannelSetActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                    // Saving needs a loaded config to fill in, because every field not set below
                    // is sent back as received.
                    return;
                }
                //开始给配置结构体赋值
                config.framerate = Integer.parseInt(frameRateText.getText().toString());
                // framerate comes from the frame rate label, which shows seek bar progress + 1.
                // Integer.parseInt throws NumberFormatException if the bitrate label is not a
                // plain integer, and the click then ends before anything is sent.
                config.bitrate = Integer.parseInt(bitrateText.getText().toString());
                // yes sets 1 and no sets 0. Any other label text leaves RecordSourceType at its
                // received value.
                if (recordSourceText.getText().equals(getString(R.string.yes)))
                    config.RecordSourceType = 1;
                else if (recordSourceText.getText().equals(getString(R.string.no)))
                    config.RecordSourceType = 0;
                // The times are read from the seek bars because the labels carry an s suffix, so
                // progress 4 saves 5 seconds.
                config.prerecord_time = prerecordSeek.getProgress() + 1;
                config.delayrecord_time = delayrecordSeek.getProgress() + 1;
                // on sets motion_en to 1 and off sets it to 0. motion_senstivity is not set here
                // because the drop-down already wrote it into config.
                if (motionEventText.getText().equals(getString(R.string.xml_alarmOpen)))
                    config.motion_en = 1;//移动侦测
                else if (motionEventText.getText().equals(getString(R.string.xml_alarmClose)))
                    config.motion_en = 0;
                // The message changes here, and loadDevice sets it back to the loading text on the
                // next load.
                progressDialog.setMessage(getString(R.string.setting_system));
                // The dialog closes only through onChannelConfigSet or onResult. When the
                // connection is not connected, no task is queued and neither callback follows from
                // this click.
                progressDialog.show();
                // The values about to be sent are printed to standard output.
                System.out.println("" + config.framerate + "  " + config.bitrate + "  " + config.RecordSourceType + "  " + config.prerecord_time + "  " + config.delayrecord_time + "  " + config.motion_en + "  " + config.motion_senstivity);
                //已连接时在后台线程发送通道配置
                if (connection.isReady()) {
                    // The device and channel come from the connection, meaning the last loadDevice
                    // call, not from the labels. The same config object is handed to the task.
                    DeviceManager.executor.execute(new SetChannelConfigTask(connection.device, connection.channel, config));
                }
            }
        });
    }


    /**
     * 以下为拖动条的方法
     */
    //拖动条的变化时
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs for user drags and for the setProgress calls made in onChannelConfig. Each
        // label shows progress + 1, so progress 0 shows 1 and progress 29 shows 30.
        switch (seekBar.getId()) {
            case R.id.seek_frame_rate:
                frameRateText.setText((progress + 1) + "");
                break;
            case R.id.seek_prerecord_time:
                prerecordTimeText.setText((progress + 1) + "s");
                break;
            case R.id.seek_delayrecord_time:
                delayrecordTimeText.setText((progress + 1) + "s");
                break;
        }
    }

    /**
     * Touch start and stop need no handling, because labels already follow each progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar p1) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar p1) {
    }
}

/*
 * Lets the user pick a device from DeviceCache, choose some of its channels and turn seven alarm
 * types on or off, then reads or writes the push subscription for that device over the network.
 * onCreate builds the request objects and their callbacks first, then picks the device, the
 * selected channels and the alarm-type state, and only then wires the views. The handlers share
 * device, selectedChannels, alarmTypeMask and alarmTypeStates, and the check boxes are kept in
 * step with these. channelMask turns the channel list into the bit mask sent with each request.
 * When a reply carries errorCode 1, the user is offered platform binding through PushRegistrar,
 * which leads to a UserRegisterRequest whose uid becomes the user id sent with later requests.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.business.views.TagLayout;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.GetSubscribeRequest;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.SubscribeRequest;
import com.lorbemex.suv.net.UserRegisterRequest;
import com.lorbemex.suv.net.push.PushRegistrar;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.views.ChoiceDialog;

import java.util.HashMap;
import java.util.Vector;

/**
 * Implementing OnClickListener lets the one onClick below serve the check boxes, their rows and
 * the save, return and refresh buttons that onCreate registers with this.
 */
public class PushSetActivity extends Activity implements OnClickListener{
    /**
     * Keys 1 to 7 map to check boxes ok2 to ok8. Each key is also the index in alarmTypeStates and
     * the bit number in alarmTypeMask, so the loops over 1 to 7 can update state and boxes
     * together.
     */
    HashMap<Integer, CheckBox> checkBoxes;
    private ImageButton helpImageButton;
    ListView groupListView;
    View popupView;
    PopupWindow popupWindow;
    Button refreshButton;
    /**
     * Labels for the channel tags in channelBar: one decimal string per selected channel number.
     */
    Vector<String> channelNames = new Vector<String>();
    /**
     * Items handed to ChoiceDialog.setSelectedItems as the preselected entries. In the
     * all-channels case these are the numbers 0 to channelCount-1.
     */
    Vector<Integer> channelIds = new Vector<Integer>();
    /**
     * Rebuilt from DeviceCache each time the device popup opens, so a list position always matches
     * the cache position read in onItemClick.
     */
    Vector<String> deviceNames = null;
    /**
     * Number of channels of the current device, taken from device.channel. It sizes the channel
     * dialog.
     */
    int channelCount;

    /**
     * Builds the request mask from 1-based channel numbers: channel n sets bit n-1. For example,
     * {1, 3} gives 1 + 4 = 5, and an empty list gives 0, which the save check treats as "no
     * channel". Because bits are added with +=, each channel is expected only once in the list.
     */
    private static long channelMask(Vector<Integer> selectedChannels) {
        long mask = 0;
        for (int i = 0; i < selectedChannels.size(); ++i) {
            mask += 1L << (selectedChannels.get(i) - 1);
        }
        return mask;
    }

    /**
     * Replaced by a new GetSubscribeRequest before every read, always bound to getListener.
     */
    private GetSubscribeRequest getRequest;
    private SubscribeRequest setRequest;
    /**
     * Sends every request asynchronously. Its base URL is set from PushPrefs in onCreate after the
     * device check.
     */
    private ServerUrlResolver requestSender;
    private PushRegistrar platformBinder;
    private Callback setListener;
    private UserRegisterRequest registerRequest;
    private Callback registerListener;
    private ProgressDialog progressDialog;
    private Callback getListener;
    /**
     * The device whose subscription is shown. onCreate sets it from the intent index, and a pick
     * in the device popup replaces it.
     */
    DeviceInfo device;
    private final String tag = "PushSetActivity";
    /**
     * 1-based channel numbers that are currently selected. The channel dialog listener replaces
     * this list with the dialog's result vector.
     */
    Vector<Integer> selectedChannels;
    private CheckBox checkBox8;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private CheckBox checkBox5;
    private CheckBox checkBox6;
    private CheckBox checkBox2;
    private CheckBox checkBox7;
    TextView deviceNameView;
    PushPrefs preferences;
    ChoiceDialog channelDialog;
    ChoiceDialog.OnChoiceListener channelListener;
    LinearLayout channelBar;
    /**
     * Alarm types as bits 1 to 7. Bit 0 is never set here. The value is sent with the save request
     * and is overwritten by the typeMask of a successful read.
     */
    int alarmTypeMask;
	/**
	 * Eight flags, of which index 0 is unused. Index i mirrors bit i of alarmTypeMask and
	 * checkBoxes.get(i).
	 */
	Vector<Boolean> alarmTypeStates;
	View channelView;
    @Override
    public void onClick(View view) {
        // The view id picks the action. Ids that are not listed fall through the switch with no
        // effect.
        int viewId = view.getId();

        switch (viewId) {
            //读取服务器推送选项
            case R.id.btnRefresh:{
                // The progress dialog is shared by all requests, and each callback cancels it
                // first.
                progressDialog.setMessage(getResources().getString(R.string.get_pushset_loading));
                progressDialog.show();
                // Reads the subscription for the whole channel mask. The reply lands in
                // getListener, which redraws the check boxes.
                getRequest = new GetSubscribeRequest(getListener);
                getRequest.setSubscribeParams(preferences.getUserId(),
                        device.serialKey, channelMask(selectedChannels));
                requestSender.sendAsync(getRequest);
                break;
            }

            //保存推送选项
            case R.id.savebutton:{
                // The device is flagged, and the flag is written back to the cache, only when at
                // least one channel and one alarm type are chosen. The request itself is sent in
                // every case, so the server also receives zero masks.
                if (channelMask(selectedChannels) != 0 && alarmTypeMask != 0) {
                    device.flagB = true;
                    for (int i = 0; i < DeviceCache.getDeviceCount(); ++i) {
                        // The cache entry is found by object identity, so only the very instance
                        // taken from DeviceCache is updated.
                        if (DeviceCache.getDevices().get(i) == device) {
                            DeviceCache.updateDevice(i);
                            break;
                        }
                    }
                }
                progressDialog.setMessage(getResources()
						.getString(R.string.push_set_loading));
                progressDialog.show();
                setRequest = new SubscribeRequest(setListener);
                System.out.println("alarmTypeMask =" + alarmTypeMask + "channelmask ==" + channelMask(selectedChannels));
                // The reply is handled by setListener, which reports success or the server's
                // reason.
                setRequest.setSubscribeParams(preferences.getUserId(),
                        device.serialKey, channelMask(selectedChannels), alarmTypeMask);

                requestSender.sendAsync(setRequest);
                break;
            }

            //返回按钮
            case R.id.btnReturn: {
                // Ends the activity without sending anything, so unsaved choices are lost.
                finish();
                break;
            }

            // A CheckBox flips its own checked state before its click listener runs, so setChecked
            // here sets the box to the value it already has. For the row ids further down,
            // setChecked is what changes the box.
            case R.id.ok2: {
                //更换状态，即alarmMask的第1bit位
                alarmTypeStates.set(1, !alarmTypeStates.get(1));
                //将CheckBox的状态与alarmTypeStates状态一致
                if (alarmTypeStates.get(1)) {
                    // Example: with mask 0x08, checking this box gives 0x08 | 0x02 = 0x0a.
                    alarmTypeMask |= 1 << 1;
                    checkBox2.setChecked(true);
                } else {
                    // 0xfd has every bit of the low byte set except bit 1, so the other alarm bits
                    // survive. For example, 0x0a & 0xfd = 0x08.
                    alarmTypeMask &= 0xfd;
                    checkBox2.setChecked(false);
                }
                break;
            }

            // Same pattern for index 2 and bit value 4. 0xfb clears only that bit within the low
            // byte.
            case R.id.ok3: {
                alarmTypeStates.set(2, !alarmTypeStates.get(2));
                if (alarmTypeStates.get(2)) {
                    alarmTypeMask |= 1 << 2;
                    checkBox3.setChecked(true);
                } else {
                    alarmTypeMask &= 0xfb;
                    checkBox3.setChecked(false);
                }
                break;
            }

            // Index 3, bit value 8. 0xf7 clears just that bit.
            case R.id.ok4: {
                alarmTypeStates.set(3, !alarmTypeStates.get(3));
                if (alarmTypeStates.get(3)) {
                    alarmTypeMask |= 1 << 3;
                    checkBox4.setChecked(true);
                } else {
                    alarmTypeMask &= 0xf7;
                    checkBox4.setChecked(false);
                }
                break;
            }

            // Index 4, bit value 0x10. 0xef clears just that bit.
            case R.id.ok5: {
                alarmTypeStates.set(4, !alarmTypeStates.get(4));
                if (alarmTypeStates.get(4)) {
                    alarmTypeMask |= 1 << 4;
                    checkBox5.setChecked(true);
                } else {
                    alarmTypeMask &= 0xef;
                    checkBox5.setChecked(false);
                }
                break;
            }

            // Index 5, bit value 0x20. 0xdf clears just that bit.
            case R.id.ok6: {
                alarmTypeStates.set(5, !alarmTypeStates.get(5));
                if (alarmTypeStates.get(5)) {
                    alarmTypeMask |= 1 << 5;
                    checkBox6.setChecked(true);
                } else {
                    alarmTypeMask &= 0xdf;
                    checkBox6.setChecked(false);
                }
                break;
            }

            // Index 6, bit value 0x40. 0xbf clears just that bit.
            case R.id.ok7: {
                alarmTypeStates.set(6, !alarmTypeStates.get(6));
                if (alarmTypeStates.get(6)) {
                    alarmTypeMask |= 1 << 6;
                    checkBox7.setChecked(true);
                } else {
                    alarmTypeMask &= 0xbf;
                    checkBox7.setChecked(false);
                }
                break;
            }

            // Index 7, bit value 0x80, the highest alarm bit. 0x7f clears it.
            case R.id.ok8: {
                alarmTypeStates.set(7, !alarmTypeStates.get(7));
                if (alarmTypeStates.get(7)) {
                    alarmTypeMask |= 1 << 7;
                    checkBox8.setChecked(true);
                } else {
                    alarmTypeMask &= 0x7f;
                    checkBox8.setChecked(false);
                }
               
                break;
            }


            // A tap on the row toggles the same index and bit as check box ok2, so the row and its
            // box change the same state and stay in step.
            case R.id.type2: {
                alarmTypeStates.set(1, !alarmTypeStates.get(1));
                if (alarmTypeStates.get(1)) {
                    alarmTypeMask |= 1 << 1;
                    checkBox2.setChecked(true);
                } else {
                    alarmTypeMask &= 0xfd;
                    checkBox2.setChecked(false);
                }
                break;
            }

            // Row for index 2, paired with ok3.
            case R.id.type3: {
                alarmTypeStates.set(2, !alarmTypeStates.get(2));
                if (alarmTypeStates.get(2)) {
                    alarmTypeMask |= 1 << 2;
                    checkBox3.setChecked(true);
                } else {
                    alarmTypeMask &= 0xfb;
                    checkBox3.setChecked(false);
                }
                break;
            }

            // Row for index 3, paired with ok4.
            case R.id.type4: {
                alarmTypeStates.set(3, !alarmTypeStates.get(3));
                if (alarmTypeStates.get(3)) {
                    alarmTypeMask |= 1 << 3;
                    checkBox4.setChecked(true);
                } else {
                    alarmTypeMask &= 0xf7;
                    checkBox4.setChecked(false);
                }
                break;
            }

            // Row for index 4, paired with ok5.
            case R.id.type5: {
                alarmTypeStates.set(4, !alarmTypeStates.get(4));
                if (alarmTypeStates.get(4)) {
                    alarmTypeMask |= 1 << 4;
                    checkBox5.setChecked(true);
                } else {
                    alarmTypeMask &= 0xef;
                    checkBox5.setChecked(false);
                }
                break;
            }

            // Row for index 5, paired with ok6.
            case R.id.type6: {
                alarmTypeStates.set(5, !alarmTypeStates.get(5));
                if (alarmTypeStates.get(5)) {
                    alarmTypeMask |= 1 << 5;
                    checkBox6.setChecked(true);
                } else {
                    alarmTypeMask &= 0xdf;
                    checkBox6.setChecked(false);
                }
                break;
            }

            // Row for index 6, paired with ok7.
            case R.id.type7: {
                alarmTypeStates.set(6, !alarmTypeStates.get(6));
                if (alarmTypeStates.get(6)) {
                    alarmTypeMask |= 1 << 6;
                    checkBox7.setChecked(true);
                } else {
                    alarmTypeMask &= 0xbf;
                    checkBox7.setChecked(false);
                }
                break;
            }

            // Row for index 7, paired with ok8.
            case R.id.type8: {
                alarmTypeStates.set(7, !alarmTypeStates.get(7));
                if (alarmTypeStates.get(7)){
                    alarmTypeMask |= 1 << 7;
                    checkBox8.setChecked(true);
                } else {
                    alarmTypeMask &= 0x7f;
                    checkBox8.setChecked(false);
                }
                break;
            }


        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.push_set_activity);


        // Created first because every callback built below reads or writes these preferences.
        this.preferences = new PushPrefs(this);

        // A non-null registration id is stored and then sent to the registration server. A null id
        // closes the progress dialog and shows the time-out text. registerRequest and
        // requestSender are assigned further down, but this callback only runs after register() is
        // called from a dialog, by which time both exist.
        this.platformBinder = new PushRegistrar(getApplicationContext(), new PushRegistrar.PushCallback() {
			@Override
            public final void onUserId(String registrationId) {
                if (registrationId != null) {
                    preferences.setPlatUserId(registrationId);

                    preferences.setPushAcceptTag(true);

                    //向注册服务器发送注册信息
                    registerRequest.setRegisterParams("", "", registrationId,
                            preferences.getPushPlat(), preferences.getAppName(),
                            preferences.getImei(), preferences.getLanguage());
                    progressDialog.setMessage(getResources()
                    		.getString(R.string.bind_alarm_server));
                    // The reply arrives in the UserRegisterRequest callback, which closes the
                    // progress dialog this one relabelled.
                    requestSender.sendAsync(registerRequest);
                } else {
                    progressDialog.cancel();
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.bindpushplat_outtime),
                            Toast.LENGTH_SHORT).show();
                    new SyncManager(PushSetActivity.this);
                }
            }
        });

        // Handles the answer from the registration server that onUserId triggered.
        this.registerRequest = new UserRegisterRequest(new Callback() {
			@Override
            public final void onResult(BaseRequest request, int event) {
                progressDialog.cancel();
                // The flag the binder set stands only if the server accepts the registration below.
                preferences.setPushAcceptTag(false);
                // An event of -1, or a reply of another request type, counts as a network failure
                // and leaves the accept tag false.
                if (!request.getClass().equals(UserRegisterRequest.class) || (event == -1)) {
                    Toast.makeText(PushSetActivity.this, R.string.Toast_checkNetConnect,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                UserRegisterRequest reply = (UserRegisterRequest) request;
                // On errorCode 0 the server-assigned uid is stored as the user id that the
                // subscription requests send.
                if (reply.errorCode == 0) {
                    preferences.setUserId(reply.uid);
                    // Records the assigned uid through FileLogger.
                    FileLogger.logError(tag, "uid="+reply.uid);
                    preferences.setPushAcceptTag(true);
                } else  {
                    Toast.makeText(getApplicationContext(),
							R.string.Toast_fialregister,
							Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Its base URL is set only after the device check below, so if the cache is empty,
        // onCreate returns before any URL is set or any button is wired.
        this.requestSender = new ServerUrlResolver();

        this.setListener = new Callback() {
			@Override
            public final void onResult(BaseRequest request, int event) {
                progressDialog.cancel();
                Context context = PushSetActivity.this;
                String result = getResources().getString(R.string.Toast_checkNetConnect);
                // The success text is shown when a SubscribeRequest answer (event not -1) has
                // errorCode 0, and the server's reason for another code. Otherwise the
                // network-check text is shown.
                if (request.getClass().equals(SubscribeRequest.class)&&(event != -1)) {

                    // errorCode 1 means the user is not registered for push. The dialog lets the
                    // user start platform binding, which then continues in onUserId.
                    if (((SubscribeRequest) request).errorCode == 1) {
                        // The positive button starts platform binding, and the progress dialog
                        // stays up until onUserId or the registration reply closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(PushSetActivity.this);
                        builder.setTitle(R.string.notice)
                               .setMessage(R.string.no_regiest);
                        builder.setPositiveButton(R.string.positive,new DialogInterface.OnClickListener() {
								@Override
                                public final void onClick(DialogInterface dialog,int which) {
									platformBinder.register();
									progressDialog.setMessage(getResources()
											.getString(R.string.bind_alarm_platform));
									progressDialog.show();
								}
						});
                        builder.setNegativeButton(R.string.cancel,null);
                        builder.show();
                    }
                    // A SubscribeRequest reply uses the application context for its toast. All
                    // other cases use the activity.
                    context = getApplicationContext();
                    result = ((SubscribeRequest) request).errorCode == 0
                            ? getString(R.string.push_set_succeed) : ((SubscribeRequest) request).reason;
                    
                }
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show(); 
                     
            }
        };


        // Turns a successful read into alarm state: every box is cleared, and then each set bit of
        // typeMask checks its box.
        this.getListener = new Callback() {

            @Override
            public final void onResult(BaseRequest request, int event) {
                progressDialog.cancel();

                // Any other request type, or event -1, skips to the network-check toast below.
                if (request.getClass().equals(GetSubscribeRequest.class)&&(event != -1)) {
                    GetSubscribeRequest reply = (GetSubscribeRequest) request;
                    if (reply.errorCode == 0) {
                        alarmTypeMask = reply.typeMask;
                        System.out.println("alarmTypeMask =" + alarmTypeMask);
                        // Clearing indices 1 to 7 first means bits missing from typeMask end
                        // unchecked even when they were checked before.
                        for (int i = 1; i < 8; i++) {
                            alarmTypeStates.set(i, false);
                            checkBoxes.get(i).setChecked(false); 
                        }
                        // Example: typeMask 0x0a sets bits 1 and 3, so indices 1 and 3 (boxes ok2
                        // and ok4) end checked and the rest unchecked.
                        if ((alarmTypeMask & 0x2) == 0x2) {
                            alarmTypeStates.set(1, true);
                            checkBoxes.get(1).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x4) == 0x4) {
                            alarmTypeStates.set(2, true);
                            checkBoxes.get(2).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x8) == 0x8) {
                            alarmTypeStates.set(3, true);
                            checkBoxes.get(3).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x10) == 0x10) {
                            alarmTypeStates.set(4, true);
                            checkBoxes.get(4).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x20) == 0x20) {
                            alarmTypeStates.set(5, true);
                            checkBoxes.get(5).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x40) == 0x40) {
                            alarmTypeStates.set(6, true);
                            checkBoxes.get(6).setChecked(true);
                        }
                        if ((alarmTypeMask & 0x80) == 0x80) {
                            alarmTypeStates.set(7, true);
                            checkBoxes.get(7).setChecked(true);
                        }
                    } 
                    // Same binding offer as in setListener, for a read by a user who is not yet
                    // registered.
                    if (reply.errorCode == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PushSetActivity.this);
                        builder.setTitle(R.string.notice)
                               .setMessage(R.string.no_regiest);
                        builder.setPositiveButton(R.string.positive,new DialogInterface.OnClickListener() {

							@Override
                                public final void onClick(DialogInterface dialog,int which) {
								platformBinder.register();
								progressDialog.setMessage(getResources()
										.getString(R.string.bind_alarm_platform));
								progressDialog.show();

							}
						});
                        builder.setNegativeButton(R.string.cancel,null);
                        builder.show();
                    }
                    // Returning here keeps the network-check toast only for failed or foreign
                    // replies.
                    return;
                }

                Toast.makeText(PushSetActivity.this, 
                        getString(R.string.Toast_checkNetConnect), 
                        Toast.LENGTH_SHORT).show();


            }
        };

        Intent intent = getIntent();
        // "push_config" is an index into DeviceCache, defaulting to 0. "chl" is one channel number
        // to preselect, where 0 means all channels.
        int selectedDevice = intent.getIntExtra("push_config", 0);
        int defaultChannel = intent.getIntExtra("chl", 0);
        Vector<DeviceInfo> devices = DeviceCache.getDevices();
        // An index past the end falls back to the first device. For example, with 3 devices and
        // index 5, device 0 is used.
        if (DeviceCache.getDevices().size() != 0 && DeviceCache.getDevices().size() - 1 < selectedDevice)
            selectedDevice = 0;
        // With an empty cache there is no device to show, so onCreate stops before any view is
        // wired.
        if (DeviceCache.getDevices().size() == 0) return;
        device = devices.get(selectedDevice);
        //用来存放勾选的通道
        selectedChannels = new Vector<Integer>();
        //用来存放各个报警状态是否勾选的vector
        alarmTypeStates = new Vector<Boolean>();
        // Eight entries so that indices 1 to 7 can be set directly. Index 0 stays false.
        for (int i = 0; i < 8; i++) {
            alarmTypeStates.add(false);
        }
        alarmTypeMask = 0;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // 设置请求服务器地址
        requestSender.setBaseUrl(preferences.getServerUrl());
        // Called with the channels picked in the dialog. It replaces the selection and redraws the
        // tags. Exactly one channel triggers a read of that channel's alarm types and enables
        // refresh. Any other count clears all alarm types and disables refresh. channelBar,
        // refreshButton and checkBoxes are assigned later in onCreate, and they exist by the time
        // the dialog can be shown.
        channelListener = new ChoiceDialog.OnChoiceListener() {
					@Override
                    public final void onSelected(Vector<Integer> result) {


                        // The dialog's result vector becomes the shared selection itself, and
                        // later calls such as the popup's clear() act on it.
                        selectedChannels = result;
                        //在界面显示选择的通道
                        channelBar.removeAllViews();
                        channelNames.clear();
                        if (!result.isEmpty()) {
                        	for (int i = 0; i < result.size(); ++i) {
                                channelNames.add(result.get(i)+"");
                            }
                        }
                        // Builds a fresh tag view from the new labels, because the old one was
                        // removed from channelBar above.
                        channelView = new TagLayout(PushSetActivity.this, channelNames).root;
                        channelBar.addView(channelView);

                        //如果已选择的通道只有一个，则自动获取该通道接收的报警类型
                        if (result.size() == 1) {
                        	progressDialog.setMessage(getResources()
    								.getString(R.string.get_pushset_loading));
                            progressDialog.show();
                            refreshButton.setEnabled(true);
                            getRequest = new GetSubscribeRequest(getListener);
                            getRequest.setSubscribeParams(preferences.getUserId(),
                            device.serialKey, channelMask(result));
                            System.out.println(channelMask(result));
            				
            				requestSender.sendAsync(getRequest);
                        }

                        //如果不只一个，则清空报警类型
                        else {
                        	//报警类型置空
                            alarmTypeMask = 0;
                            System.out.println("alarmTypeMask =" + alarmTypeMask);
                            // Every alarm box is unchecked and its flag cleared, so a later save
                            // sends alarmTypeMask 0 until the user checks types again.
                            for (int i = 1; i < 8; i++) {
                                alarmTypeStates.set(i, false);
                                checkBoxes.get(i).setChecked(false);
                            }
                            if ((alarmTypeMask & 0x2) == 0x2) {
                                alarmTypeStates.set(1, true);
                                checkBoxes.get(1).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x4) == 0x4) {
                                alarmTypeStates.set(2, true);
                                checkBoxes.get(2).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x8) == 0x8) {
                                alarmTypeStates.set(3, true);
                                checkBoxes.get(3).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x10) == 0x10) {
                                alarmTypeStates.set(4, true);
                                checkBoxes.get(4).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x20) == 0x20) {
                                alarmTypeStates.set(5, true);
                                checkBoxes.get(5).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x40) == 0x40) {
                                alarmTypeStates.set(6, true);
                                checkBoxes.get(6).setChecked(true);
                            }
                            if ((alarmTypeMask & 0x80) == 0x80) {
                                alarmTypeStates.set(7, true);
                                checkBoxes.get(7).setChecked(true);
                            }
                            //将刷新设置为灰色
                            refreshButton.setEnabled(false);
                        }
                    }
                };

        // Shows a dialog whose positive button opens a permission or app-settings screen chosen by
        // the "MANUFACTURER" value stored in PushPrefs.
        helpImageButton = (ImageButton) findViewById(R.id.push_help_image);
        //帮助按钮响应的代码
        helpImageButton.setOnClickListener(new OnClickListener() {

			@Override
            public final void onClick(View v) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(PushSetActivity.this);
	      	        builder.setMessage(R.string.try_to_set_it);
			      	   builder.setTitle(R.string.canot_recv_alarm);
				       builder.setPositiveButton(R.string.go_there, new DialogInterface.OnClickListener() {
					
				
					   public void onClick(DialogInterface dialog, int which) {
			                // Three specific values each open their vendor's own permission
			                // screen. Any other value opens the system app details page.
			                String manufacturer = preferences.prefs.getString("MANUFACTURER", null);
			                if(manufacturer.equals("Xiaomi")){
			                	System.out.println("xiaomi push");
			                	 Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			                	 localIntent.setComponent(new ComponentName("com.miui.securitycenter",
			                	 "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
			                	 localIntent.putExtra("extra_pkgname", getPackageName());
			                	 // The vendor screen may not exist on the device. The exception is
			                	 // printed, and the dialog is still dismissed below.
			                	 try{
			                		 startActivity(localIntent);
			                	 }
			                	 catch (Exception e){
			                		 e.printStackTrace();
			                	 }
			                }
			               
			                else if(manufacturer.equals("HUAWEI")){
				                System.out.println("Huawei push");
								try {
								    Intent intent = new Intent();
								    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
								    startActivity(intent);
								} catch (Exception e) {
								    e.printStackTrace();

								}
								
			                }
			                else if(manufacturer.equals("Meizu")){
			                	  System.out.println("Meizu push");
			                	  Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
			                	            intent.addCategory(Intent.CATEGORY_DEFAULT);
			                            intent.putExtra("packageName", "com.ppyum.Hisee2");
			                            try{
			                        	  startActivity(intent);
			                         } catch (Exception e) {
			                    	   e.printStackTrace();
			                       }
			                }
			                
			                else{
			                	 		Intent localIntent =new Intent();
			                	 		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                	 	       // From API 9 on, the standard application details
			                	 	       // settings action with a package URI is used. Older
			                	 	       // levels use the settings app's InstalledAppDetails
			                	 	       // class with the package name as an extra.
			                	 	       if (Build.VERSION.SDK_INT >= 9) {
			                	 	        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			                	 	        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
			                	 	      }
			                	 	       else if (Build.VERSION.SDK_INT <= 8) {
			                	 	         localIntent.setAction("android.intent.action.VIEW");
			                	 	      localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			                	 	         localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
			                	 	       }
			                	 	       startActivity(localIntent);
			                }
			                // Dismissed after any of the branches above.
			                dialog.dismiss();
			            }
			        });
		            builder.setNegativeButton(R.string.cancel, null);
		            builder.create().show();

				}
        });

        // Shows the current device name. Tapping it opens a drop-down list of all cached devices.
        deviceNameView = (TextView) findViewById(R.id.tvDevName);
        deviceNameView.setText(device.name);
        deviceNameView.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                  final TextView textView = deviceNameView;
                  final int x = 0;
                  final int y = 0;
                  LayoutInflater popUpInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  popupView = popUpInflater.inflate(R.layout.popupwindowdialog, null);
                  groupListView = (ListView) popupView.findViewById(R.id.listview_group);
                  //popupwindow的listview数据
                  deviceNames = new Vector<String>();
                  for (DeviceInfo d : DeviceCache.getDevices()) {
                      deviceNames.add(d.name);
                  }
                  //设置popupwindow的listview数据
                  groupListView.setAdapter(new BaseAdapter() {
                      @Override
                      public int getCount() {
                          return deviceNames.size();
                      }

                      @Override
                      public Object getItem(int position) {
                          return deviceNames.get(position);
                      }

                      @Override
                      public long getItemId(int id) {
                          return id;
                      }

                      @Override
                      public View getView(int position, View convertView,
                              ViewGroup parent) {
                          if (convertView == null) {
                              // A row view is inflated only when the list has none to recycle.
                              // Otherwise convertView is reused and only its text is reset.
                              convertView = LayoutInflater.from(PushSetActivity.this).inflate(R.layout.group_item_view, null);
                          }
                          TextView textView = (TextView) convertView.findViewById(R.id.groupItem);
                          textView.setText(deviceNames.get(position));
                          return convertView;
                      }
                  });

                  // Sized to its content and anchored below the device name view at offset 0, 0.
                  popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                         ViewGroup.LayoutParams.WRAP_CONTENT);
                  //必须设置，要不然无法关闭popupwindow
                  popupWindow.setFocusable(true);
                  popupWindow.setOutsideTouchable(true);
                  // A background drawable is needed, together with outside touch, for a tap
                  // outside the window to dismiss it.
                  popupWindow.setBackgroundDrawable(new BitmapDrawable());
                  getSystemService(Context.WINDOW_SERVICE);
                  popupWindow.showAsDropDown(textView, x, y);
                  popupWindow.update();
                  //为弹窗的listview添加点击事件
                  groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                      @Override
                      public final void onItemClick(AdapterView<?> parent, View itemView,
                              int position, long id) {
                          // x is always 0, so case 0 runs for every pick.
                          if (popupWindow != null) {
                        	  
                              textView.setText(deviceNames.get(position));
                              popupWindow.dismiss();
                              switch (x) {
                              case 0:
                                  // The position indexes DeviceCache directly, which matches
                                  // deviceNames as long as the cache has not changed since the
                                  // popup opened.
                                  device = DeviceCache.getDevices().get(position);
                                  PushSetActivity.this.deviceNameView.setText(device.name);

                              channelCount = device.channel;
                              channelNames.clear();
                              selectedChannels.clear();
                              channelIds.clear();
                              // A newly picked device starts with all its channels selected. For
                              // example, 4 channels give selectedChannels {1,2,3,4}, dialog items
                              // {0,1,2,3} and channel mask 0x0f.
                              for (int i = 0; i < channelCount; ++i) {
                                  channelNames.add((i + 1) + "");
                                  selectedChannels.add(i + 1);
                                  channelIds.add(i);
                              }
                              // A new dialog is built so that its item count matches the new
                              // device's channels. The shared listener is attached again.
                              channelDialog = new ChoiceDialog(PushSetActivity.this, getResources().getString(R.string.select_channel), channelCount, false);
                              channelDialog.setSelectedItems(channelIds);
                              channelDialog.listener = channelListener;
                              channelBar.removeAllViews();
                              channelView = new TagLayout(PushSetActivity.this, channelNames).root;
                              channelBar.addView(channelView);
                              // The alarm state is reset for the new device, and refresh stays
                              // disabled until the channel dialog picks exactly one channel.
                              alarmTypeMask = 0;
                              for (int i = 1; i < 8; i++)
                                  alarmTypeStates.set(i, false);
                              //将刷新设置为灰色
                              refreshButton.setEnabled(false);
                              for (int i = 1; i < 8; i++) {
                                  alarmTypeStates.set(i, false);
                                  checkBoxes.get(i).setChecked(false);
                              }
                          }

                      }
                  }
                  });
              }
           });
        
        // The initial selection is only the "chl" channel when one is given, or else every
        // channel. For example, 8 channels with chl 0 give channels 1 to 8 and mask 0xff.
        channelCount = device.channel;
        if (defaultChannel != 0) {
            selectedChannels.add(defaultChannel);
            channelNames.add(defaultChannel + "");
            channelIds.add(defaultChannel);
        } else
        for (int i = 0; i < channelCount; ++i) {
            selectedChannels.add(i + 1);
            channelNames.add((i + 1) + "");
            channelIds.add(i);
        }

        // Holds the channel tags. A tap on it opens the channel dialog.
        channelBar = (LinearLayout) findViewById(R.id.multiItemBar);

        channelView = new TagLayout(PushSetActivity.this, channelNames).root;

        // The dialog shows channelCount items and starts with the entries in channelIds
        // preselected. Its choice arrives in channelListener.
        channelDialog = new ChoiceDialog(PushSetActivity.this, getResources().getString(R.string.select_channel), channelCount, false);
        channelDialog.setSelectedItems(channelIds);
        channelDialog.listener = channelListener;

        channelBar.setOnClickListener(new OnClickListener() {
			@Override
            public final void onClick(View v) {
                channelDialog.show();
            }
        });

        channelBar.addView(channelView);

        // 选项本身也响应点击，与复选框效果相同
        ((RelativeLayout) findViewById(R.id.type2)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type3)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type4)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type5)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type6)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type7)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.type8)).setOnClickListener(this);
        
        //通过复选框选择需要报警的类型
        checkBoxes = new HashMap<Integer, CheckBox>();
        // Each box is registered before the read below is sent, because getListener dereferences
        // checkBoxes when the reply arrives.
        checkBox2 = (CheckBox) findViewById(R.id.ok2);
        checkBox2.setOnClickListener(this);
        checkBoxes.put(1, checkBox2);
        checkBox3 = (CheckBox) findViewById(R.id.ok3);
        checkBox3.setOnClickListener(this);
        checkBoxes.put(2, checkBox3);
        checkBox4 = (CheckBox) findViewById(R.id.ok4);
        checkBox4.setOnClickListener(this);
        checkBoxes.put(3, checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.ok5);
        checkBox5.setOnClickListener(this);
        checkBoxes.put(4, checkBox5);
        checkBox6 = (CheckBox) findViewById(R.id.ok6);
        checkBox6.setOnClickListener(this);
        checkBoxes.put(5, checkBox6);
        checkBox7 = (CheckBox) findViewById(R.id.ok7);
        checkBox7.setOnClickListener(this);
        checkBoxes.put(6, checkBox7);
        checkBox8 = (CheckBox) findViewById(R.id.ok8);
        checkBox8.setOnClickListener(this);
        checkBoxes.put(7, checkBox8);
    	((Button) findViewById(R.id.savebutton)).setOnClickListener(this);
    	((Button) findViewById(R.id.btnReturn)).setOnClickListener(this);
    	// Enabled only while a single channel is selected, either through "chl" or through a
    	// one-channel pick in the dialog.
    	refreshButton = (Button) findViewById(R.id.btnRefresh);
    	refreshButton.setOnClickListener(this);

        // With a preselected channel, its alarm types are fetched at once, and this request is
        // sent last so that every view the reply touches already exists.
        if (defaultChannel != 0) {
			progressDialog.setMessage(getResources()
					.getString(R.string.get_pushset_loading));
            progressDialog.show();
            refreshButton.setEnabled(true);
            getRequest = new GetSubscribeRequest(getListener);
            getRequest.setSubscribeParams(preferences.getUserId(),
            device.serialKey, channelMask(selectedChannels));
            System.out.println(channelMask(selectedChannels));
            requestSender.sendAsync(getRequest);
        } else {
            // With all channels selected, no read is made and the alarm boxes start unchecked.
            refreshButton.setEnabled(false);
        }
    }
}

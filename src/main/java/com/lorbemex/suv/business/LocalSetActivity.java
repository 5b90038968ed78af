/*
 * Settings screen that shows push and display options as six tappable labels and lets the user
 * change each one from a drop-down list. onCreate reads PushPrefs to set each label's starting
 * text. It also wires two asynchronous callbacks: one for a PushRegistrar binder and one for a
 * UserRegisterRequest sent through ServerUrlResolver. Tapping a label goes through onClick to
 * showPopup with a mode number, and the chosen row both relabels that label and writes the
 * matching preference. Turning push acceptance on chains the calls: register() on the binder, then
 * its callback sends the register request, whose callback sets the final accept flag and label.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.UserRegisterRequest;
import com.lorbemex.suv.net.push.PushRegistrar;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.util.ArrayList;

public class LocalSetActivity extends Activity implements OnClickListener {
    private final String TAG = "LocalSetActivity";
    private TextView pushPlatShow;
    private TextView recodeChannelShow;
    private TextView previewShow;
    private TextView streamModeShow;
    private TextView acceptPushShow;
    /**
     * Preference store read for the starting labels and written by the popup choices and by both
     * callbacks.
     */
    private PushPrefs settings;
    /**
     * One spinner serves the whole push-enable chain: the popup handler shows it, the binder
     * callback changes its message, and either failure path or the register response cancels it.
     */
    private ProgressDialog progressDialog;
    /**
     * Binds with the push platform; its callback receives the platform id, or null when binding
     * fails.
     */
    private PushRegistrar alarmBinder;
    /**
     * Assigned after alarmBinder, but the binder callback reads this field only when it runs, and
     * binding starts only from a popup tap after onCreate has set it.
     */
    private UserRegisterRequest registerRequest;

    private TextView alarmModeShow;

    /**
     * Its base URL is set from the stored server URL in onCreate, before any request can be sent.
     */
    private ServerUrlResolver serverConnector = new ServerUrlResolver();

    /**
     * These popup fields are replaced on every showPopup call; the adapter and row handler read
     * groupItems from the field, so they see the list built for the current popup.
     */
    PopupWindow popupWindow;
    ListView groupListView;
    ArrayList<String> groupItems = null;
    View popupView;
    static int xOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_set_activity);

        settings = new PushPrefs(this);

        serverConnector.setBaseUrl(settings.getServerUrl());

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pushPlatShow = (TextView) findViewById(R.id.push_plat_show);
        pushPlatShow.setOnClickListener(this);
        pushPlatShow.setText(getString(R.string.baidu));

        recodeChannelShow = (TextView) findViewById(R.id.recode_channel_show);
        recodeChannelShow.setOnClickListener(this);
        if (settings.isAutoOpen()) {
            recodeChannelShow.setText(getString(R.string.xml_alarmOpen));
        } else {
            recodeChannelShow.setText(getString(R.string.xml_alarmClose));
        }

        previewShow = (TextView) findViewById(R.id.preview_show);
        previewShow.setOnClickListener(this);
        // A stored -1 means tile and any other value means draw; the popup writes -1 or 1.
        if (settings.getTileOrDraw() == -1) {
            previewShow.setText(getString(R.string.tile));
        } else {
            previewShow.setText(getString(R.string.draw));
        }

        streamModeShow = (TextView) findViewById(R.id.StreamMode);
        streamModeShow.setOnClickListener(this);
        // 0 is sub stream, 1 is single panel and any other value is landscape; the popup stores 0,
        // 1 or 2 by row position.
        if (settings.getStreamMode() == 0) {
            streamModeShow.setText(getString(R.string.sub_stream));
        } else if (settings.getStreamMode() == 1) {
            streamModeShow.setText(getString(R.string.single_panel_stream));
        } else {
            streamModeShow.setText(getString(R.string.landscape_stream));
        }

        acceptPushShow = (TextView) findViewById(R.id.accept_push_show);
        acceptPushShow.setOnClickListener(this);

        alarmModeShow = (TextView) findViewById(R.id.alarm_mode_show);
        // Style 1 shows requisition and any other value shows suspension, which matches the popup,
        // where row 1 is requisition and the row position is stored as the style.
        if (settings.getNotifyStyle() == 1) {
            alarmModeShow.setText(getString(R.string.requisition));
        } else {
            alarmModeShow.setText(getString(R.string.suspension));
        }
        alarmModeShow.setOnClickListener(this);

        // On a non-null result the platform id is stored and the flag set. That same id then goes
        // into the register request together with the stored platform, app name, IMEI and
        // language. The spinner stays up with a new message until the register callback cancels
        // it.
        alarmBinder = new PushRegistrar(getApplicationContext(), result -> {
            if (result != null) {
                settings.setPlatUserId(result);
                settings.setPushAcceptTag(true);

                registerRequest.setRegisterParams("", "", result, settings.getPushPlat(),
                        settings.getAppName(),
                        settings.getImei(), settings.getLanguage());
                progressDialog.setMessage(getResources().getString(R.string.bind_alarm_server));
                serverConnector.sendAsync(registerRequest);
            } else {
                // A null result means binding failed. The spinner is closed and the flag and the
                // label go back to closed.
                progressDialog.cancel();
                settings.setPushAcceptTag(false);
                acceptPushShow.setText(getString(R.string.xml_alarmClose));
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.bindpushplat_outtime), Toast.LENGTH_SHORT)
                     .show();
            }
        });

        // Runs when the server request finishes; r is the finished request and a result of -1
        // marks a failed send.
        registerRequest = new UserRegisterRequest((r, result) -> {
            progressDialog.cancel();
            // The flag the binder set and the label stay open only if the server accepts below.
            settings.setPushAcceptTag(false);
            acceptPushShow.setText(getString(R.string.xml_alarmClose));
            // Success needs both a register response and a result other than -1; any other outcome
            // shows the network-check toast, with the flag already cleared above.
            if (r.getClass() == UserRegisterRequest.class && result != -1) {
                UserRegisterRequest resp = (UserRegisterRequest) r;
                Toast toast;
                // An errorCode of 0 is success. The uid from the server is then stored as the user
                // id, beside the platform id stored by the binder callback.
                if (resp.errorCode == 0) {
                    settings.setUserId(resp.uid);
                    FileLogger.logError(TAG, "uid=" + resp.uid);
                    settings.setPushAcceptTag(true);
                    acceptPushShow.setText(getString(R.string.xml_alarmOpen));
                    toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.push_set_succeed), Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.Toast_fialregister,
                            Toast.LENGTH_SHORT);
                }
                toast.show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.Toast_checkNetConnect,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // The accept label shows the stored flag as it stands when the screen opens.
        if (settings.isPushAcceptTag()) {
            acceptPushShow.setText(getString(R.string.xml_alarmOpen));
        } else {
            acceptPushShow.setText(getString(R.string.xml_alarmClose));
        }
        Button btnReturn = (Button) findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    // mode: 0 push platform, 1 auto open, 2 accept push, 3 alarm style, 4 preview layout, 5 stream mode
    private void showPopup(final View anchor, final int mode) {
        // A fresh popup is built on each call, and its rows depend on mode; for example mode 5
        // gives three rows whose positions 0 to 2 map straight to the stored stream modes.
        popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
        groupListView = (ListView) popupView.findViewById(R.id.listview_group);
        groupItems = new ArrayList<String>();
        if (mode == 0) {
            groupItems.add(getString(R.string.baidu));
        } else if (mode == 1 || mode == 2) {
            groupItems.add(getString(R.string.xml_alarmClose));
            groupItems.add(getString(R.string.xml_alarmOpen));
        } else if (mode == 3) {
            groupItems.add(getString(R.string.suspension));
            groupItems.add(getString(R.string.requisition));
        } else if (mode == 4) {
            groupItems.add(getString(R.string.tile));
            groupItems.add(getString(R.string.draw));
        } else if (mode == 5) {
            groupItems.add(getString(R.string.sub_stream));
            groupItems.add(getString(R.string.single_panel_stream));
            groupItems.add(getString(R.string.landscape_stream));
        }
        // The adapter reuses convertView when one is given and only sets the row text, so each row
        // is just its string from groupItems.
        groupListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return groupItems.size();
            }

            @Override
            public Object getItem(int position) {
                return groupItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(LocalSetActivity.this).inflate(R.layout.group_item_view, null);
                }
                TextView groupItem = (TextView) convertView.findViewById(R.id.groupItem);
                groupItem.setText(groupItems.get(position));
                return convertView;
            }
        });

        // Focusable and outside-touchable with a background set, so a touch outside the list
        // closes the popup.
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        getSystemService(LocalSetActivity.WINDOW_SERVICE);

        // The popup drops down directly under the tapped label, with no offset.
        popupWindow.showAsDropDown(anchor, 0, 0);
        popupWindow.update();

        groupListView.setOnItemClickListener(new
            OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int position, long id) {

                    // The label takes the chosen row's text at once, before any stored value or
                    // asynchronous result changes.
                    if (popupWindow != null) {
                        ((TextView) anchor).setText(groupItems.get(position));
                        popupWindow.dismiss();

                        if (mode == 0) {
                        } else if (mode == 1) {
                            // Row 0 is closed and row 1 is open, in the order listed for modes 1
                            // and 2.
                            if (position == 0) {
                                settings.setAutoOpen(false);
                            } else {
                                settings.setAutoOpen(true);
                            }

                        } else if (mode == 2) {

                            // Only a change from off to on starts binding; choosing open while
                            // already open, or closed while already closed, changes only the
                            // label.
                            if (position == 1 && !settings.isPushAcceptTag()) {
                                // The stored platform id is reset first, so the check below sees
                                // no id and asks the binder for a new one.
                                settings.setPlatUserId(null);

                                progressDialog.setMessage(getResources().getString(R.string.pushon_set_loading));
                                progressDialog.show();

                                if (settings.getPlatUserId() == null || settings.getPlatUserId().equals("")) {
                                    // The result comes back later through the alarmBinder callback
                                    // set up in onCreate.
                                    alarmBinder.register();
                                }

                                // The flag is set before the asynchronous result arrives; the
                                // callbacks above clear it again when binding or registration fails.
                                settings.setPushAcceptTag(true);

                            } else if (position == 0 && settings.isPushAcceptTag()) {
                                // Turning push off clears only the local flag; nothing is sent to
                                // the server here.
                                settings.setPushAcceptTag(false);
                            }

                        } else if (mode == 3) {
                            // The row position is stored as the style: 0 is suspension and 1 is
                            // requisition.
                            settings.editor.putInt("NotifyStyle", position);
                            settings.editor.commit();
                        } else if (mode == 4) {
                            if (position == 0) {
                                // Rows map to the -1 and 1 values that onCreate reads back.
                                settings.setTileOrDraw(-1);
                            } else {
                                settings.setTileOrDraw(1);
                            }
                        } else if (mode == 5) {
                            if (position == 0) {
                                settings.setStreamMode(0);
                            } else if (position == 1) {
                                settings.setStreamMode(1);
                            } else {
                                settings.setStreamMode(2);
                            }
                        }
                    }
                }
            }

        );

    }

    /**
     * Each label id picks its own popup mode, and the label itself is passed as the anchor that
     * gets relabelled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.push_plat_show:
                showPopup(pushPlatShow, 0);
                break;
            case R.id.recode_channel_show:
                showPopup(recodeChannelShow, 1);
                break;
            case R.id.accept_push_show:
                showPopup(acceptPushShow, 2);
                break;
            case R.id.alarm_mode_show:
                showPopup(alarmModeShow, 3);
                break;
            case R.id.preview_show:
                showPopup(previewShow, 4);
                break;
            case R.id.StreamMode:
                showPopup(streamModeShow, 5);
                break;
        }

    }

}

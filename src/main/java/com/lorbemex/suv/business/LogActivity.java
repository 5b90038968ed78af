/*
 * Shows a status text for one cached device, with pickers for the device and its channel. onCreate
 * takes the device index and channel from the launching intent, falls back to the first device and
 * to channel 1 when they are out of range or zero, and fills the two labels. Both pickers build a
 * drop-down list in shared popup fields, and a choice replaces the device or channel fields. The
 * save button fetches the status text for the current device name from DeviceManager and shows it.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;

import java.util.ArrayList;

public class LogActivity extends Activity {
    Button returnButton;
    Button saveButton;
    TextView devNameText;

    PopupWindow popupWindow;
    ListView groupListView;
    /**
     * Shared by both pickers and rebuilt each time one opens, so the row handlers read the list of
     * the popup opened last.
     */
    ArrayList<String> items = null;
    View popupView;
    TextView channelText;
    TextView logText;
    /**
     * Current device; set in onCreate and replaced by the device picker.
     */
    DeviceInfo device;
    /**
     * Once onCreate has chosen a device this holds a 1-based channel, and both pickers keep it at
     * 1 or above.
     */
    int channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_activity);
        returnButton = (Button) findViewById(R.id.btnReturn);
        logText = (TextView) findViewById(R.id.log_text);
        saveButton = (Button) findViewById(R.id.savebutton);
        devNameText = (TextView) findViewById(R.id.tvDevName);
        channelText = (TextView) findViewById(R.id.channel_show);
        returnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LogActivity.this.finish();
            }
        });
        Intent intent = getIntent();

        // getExtras() is used directly, so the launching intent is expected to carry
        // choose_device.
        int deviceIndex = intent.getExtras().getInt("choose_device");
        // An index past the end falls back to 0; for example, with 3 devices an index of 5 fails 2
        // < 5 and becomes 0.
        if (DeviceCache.getDevices().size() != 0 && DeviceCache.getDevices().size() - 1 < deviceIndex) {
            deviceIndex = 0;
        }
        // With no cached devices the screen stays blank: device stays null and none of the
        // listeners below are attached.
        if (DeviceCache.getDevices().size() == 0) {
            return;
        }

        device = DeviceCache.getDevices().get(deviceIndex);

        // The channel is read from the intent only when the device reports channels; a missing or
        // zero value becomes 1, so numbering starts at 1.
        if (device.channel != 0) {
            channel = intent.getExtras().getInt("choose_channel");
        }
        if (channel == 0) {
            channel = 1;
        }

        devNameText.setText(device.name);

        channelText.setText("" + channel);
        // device picker: lists all device names
        devNameText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TextView anchor = devNameText;

                popupView = ((LayoutInflater) LogActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                groupListView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                // Rows follow cache order, so a row position is also that device's index in the
                // cache while the cache is unchanged.
                for (DeviceInfo deviceInfo : DeviceCache.getDevices()) {
                    items.add(deviceInfo.name);
                }
                groupListView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(LogActivity.this).inflate(R.layout.group_item_view, null);
                        }
                        TextView groupItem = (TextView) convertView.findViewById(R.id.groupItem);
                        groupItem.setText(items.get(position));

                        return convertView;
                    }
                });

                // A touch outside closes the popup, which opens right below the tapped label.
                popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                groupListView.setOnItemClickListener(new
                                                         OnItemClickListener() {
                                                             @Override
                                                             public void onItemClick(AdapterView<?> av, View view, int position, long id) {

                                                                 if (popupWindow != null) {
                                                                     anchor.setText(items.get(position));
                                                                     popupWindow.dismiss();

                                                                     // The name match only confirms that the tapped name
                                                                     // is still cached; the device itself is taken by row
                                                                     // position.
                                                                     for (DeviceInfo deviceInfo : DeviceCache.getDevices()) {
                                                                         if (deviceInfo.name.equals(items.get(position))) {
                                                                             device = DeviceCache.getDevices().get(position);
                                                                             break;
                                                                         }
                                                                     }
                                                                     // The channel resets to 1, since the newly chosen
                                                                     // device may have fewer channels than the old
                                                                     // selection.
                                                                     channel = 1;
                                                                     channelText.setText("1");
                                                                 }

                                                             }
                                                         }
                );

            }
        });
        // channel picker: lists 1..channel count of the current device
        channelText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TextView anchor = channelText;

                popupView = ((LayoutInflater) LogActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindowdialog, null);
                groupListView = (ListView) popupView.findViewById(R.id.listview_group);
                items = new ArrayList<String>();
                // One row per channel of the current device; a device with 0 channels gives an
                // empty list.
                for (int i = 1; i <= device.channel; i++) {
                    items.add(String.valueOf(i));
                }
                groupListView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(LogActivity.this).inflate(R.layout.group_item_view, null);
                        }
                        TextView groupItem = (TextView) convertView.findViewById(R.id.groupItem);
                        groupItem.setText(items.get(position));

                        return convertView;
                    }
                });

                popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                groupListView.setOnItemClickListener(new
                                                         OnItemClickListener() {
                                                             @Override
                                                             public void onItemClick(AdapterView<?> av, View view, int position, long id) {

                                                                 if (popupWindow != null) {
                                                                     anchor.setText(items.get(position));
                                                                     popupWindow.dismiss();

                                                                     // The row position maps back to the 1-based channel;
                                                                     // for example, the third row, position 2, gives
                                                                     // channel 3.
                                                                     channel = position + 1;
                                                                 }

                                                             }
                                                         }
                );

            }
        });
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The status is looked up by device name only; the selected channel is not passed.
                logText.setText(DeviceManager.getDeviceStatus(device.name));
            }
        });
    }

}

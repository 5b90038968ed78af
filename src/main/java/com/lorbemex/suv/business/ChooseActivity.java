/*
 * Lets the user pick one cached device and one of its channels, then passes that choice to the
 * push-message receiver and opens SuperMEyeActivity. Tapping the device label shows a drop-down of
 * device names from DeviceCache, and tapping the channel label shows the numbers 1 through the
 * current device's channel count. Both popups share the popupItems, popupView, popupListView and
 * popupWindow fields, and each tap replaces them. Picking a device resets the channel to 1, and
 * confirming sets the static configured flag before starting the next screen.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.Service;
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
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.MyPushMessageReceiver;

import java.util.ArrayList;

public class ChooseActivity extends Activity {

	/**
	 * Static, so it outlives this screen; only the confirm button sets it to true.
	 */
	public static boolean configured = false;

	/**
	 * One-based channel number sent on confirm; it starts at 1 and goes back to 1 whenever another
	 * device is picked.
	 */
	int channel;
	DeviceInfo device;
	Button confirmButton;
	TextView deviceView, channelView;

	ListView popupListView;
	View popupView;
	PopupWindow popupWindow;
	ArrayList<String> popupItems = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fixed at 0, so the device popup below always fills its list from device names; the
		// channel listener declares its own mode of 1.
		final int mode = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_color_window);
		deviceView = (TextView) findViewById(R.id.choose_dev1);
		channelView = (TextView) findViewById(R.id.choose_channel1);

		channelView.setText("1");
		// Requires DeviceCache to hold at least one device, since get(0) on an empty list throws;
		// the first device is the default choice.
		device = DeviceCache.getDevices().get(0);
		channel = 1;
		deviceView.setText(device.name);

		confirmButton = (Button) findViewById(R.id.button_choose_conf);

		confirmButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent();
				// After SuperMEyeActivity starts, finish() removes this screen, so back does not
				// return to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				configured = true;
				// The choice is published through static fields of MyPushMessageReceiver, using
				// the device's serialKey rather than its name.
				MyPushMessageReceiver.sharedDeviceId = device.serialKey;
				MyPushMessageReceiver.sharedChannel = channel;

				intent.setClass(ChooseActivity.this, SuperMEyeActivity.class);
				startActivity(intent);
				finish();
			}
		});

		deviceView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				// The popup view is inflated again on every tap and stored in the shared fields,
				// replacing whatever the previous popup used.
				popupView = mLayoutInflater.inflate(R.layout.popupwindowdialog,
						null);

				popupListView = (ListView) popupView
						.findViewById(R.id.listview_group);
				popupItems = new ArrayList<String>();

				if (mode == 0) {
					for (DeviceInfo item : DeviceCache.getDevices()) {
						popupItems.add(item.name);
					}

				} else if (mode == 1) {

					for (int i = 1; i <= device.channel; i++) {
						String channelNumber = String.valueOf(i);
						popupItems.add(channelNumber);
					}

				}

				popupListView.setAdapter(new MyListAdapter());

				popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				popupWindow.setFocusable(true);
				// Outside-touchable together with a background drawable lets a touch outside the
				// popup dismiss it.
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				getSystemService(Service.WINDOW_SERVICE);

				// Shown directly under the tapped label with no offset.
				popupWindow.showAsDropDown(deviceView, 0, 0);
				popupWindow.update();

				popupListView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						if (popupWindow != null) {
							deviceView.setText(popupItems.get(position));
							popupWindow.dismiss();

							if (mode == 0) {
								// The position indexes DeviceCache directly, which holds because
								// popupItems was built from that cache in the same order; the
								// channel falls back to 1 because the new device may have fewer
								// channels.
								device = DeviceCache.getDevices().get(position);
								channel = 1;
								channelView.setText("1");
							} else if (mode == 1) {
								channel = position + 1;
							}
						}
					}
				});
			}
		});

		channelView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final int mode = 1;
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				popupView = mLayoutInflater.inflate(R.layout.popupwindowdialog,
						null);

				popupListView = (ListView) popupView
						.findViewById(R.id.listview_group);
				popupItems = new ArrayList<String>();

				if (mode == 0) {
					for (DeviceInfo item : DeviceCache.getDevices()) {
						popupItems.add(item.name);
					}

				} else if (mode == 1) {

					// Lists 1 through device.channel: with 4 channels the items are "1" to "4",
					// and a device with zero channels gives an empty popup.
					for (int i = 1; i <= device.channel; i++) {
						String channelNumber = String.valueOf(i);
						popupItems.add(channelNumber);
					}

				}

				popupListView.setAdapter(new MyListAdapter());

				popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				getSystemService(Service.WINDOW_SERVICE);

				popupWindow.showAsDropDown(channelView, 0, 0);
				popupWindow.update();

				popupListView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (popupWindow != null) {
							channelView.setText(popupItems.get(position));
							popupWindow.dismiss();

							if (mode == 0) {
								device = DeviceCache.getDevices().get(position);
								channel = 1;
								channelView.setText("1");
							} else if (mode == 1) {
								// List positions are zero-based and channels one-based, so tapping
								// the third item (position 2) sets channel to 3.
								channel = position + 1;
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Backed by the popupItems field as it is when each call runs, not as it was when the
	 * adapter was made.
	 */
	private class MyListAdapter extends BaseAdapter {

		public int getCount() {
			return popupItems.size();
		}

		public Object getItem(int arg0) {
			return popupItems.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Reuses convertView when the list offers one and inflates a new row only otherwise; the
		 * row text always comes from the current popupItems.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ChooseActivity.this).inflate(
						R.layout.group_item_view, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.groupItem);
			name.setText(popupItems.get(position));

			return convertView;
		}

	}

}

/*
 * Sets or cancels alarms on chosen channels of a cached device, in one of three modes. The device
 * index and an optional single channel come from the "alarm_config" and "chl" intent extras.
 * selectedChannels, channelNames and channelIndices are rebuilt together whenever the device or
 * channel choice changes, and the tags in channelBar are redrawn from channelNames. Every
 * ChoiceDialog built here shares channelListener, so any channel choice resets the mode to 0 and
 * clears the mode selector. The set and undo buttons record the operation, clear alarmChannels and
 * show a progress message.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.business.views.SelectDialog;
import com.lorbemex.suv.business.views.SingleSelector;
import com.lorbemex.suv.business.views.SingleSelector.SelectorListener;
import com.lorbemex.suv.business.views.TagLayout;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.views.ChoiceDialog;
import com.lorbemex.views.ChoiceDialog.OnChoiceListener;

import java.util.Vector;

public class DevAlarmConfActivity extends Activity {
	private Button setButton, undoButton, refreshButton, returnButton;
	private SelectDialog deviceDialog;
	private ChoiceDialog channelDialog;
	private ChoiceDialog.OnChoiceListener channelListener;
	private SingleSelector modeSelector;
	private TextView deviceNameView;
	private DeviceInfo device;
	private Vector<DeviceInfo> devices;
	private Vector<Integer> selectedChannels;
	private Vector<Integer> alarmChannels;
	private Vector<String> channelNames = new Vector<String>();
	private Vector<Integer> channelIndices = new Vector<Integer>();
	private long lastTime = 0;
	private int status;
	/**
	 * 1 after the set button, 0 after the undo button.
	 */
	private int operation;
	/**
	 * 0 means no alarm mode is picked; 1, 2 and 3 come from the selector's home, outside and sleep
	 * entries.
	 */
	private int mode;
	private LinearLayout channelBar;
	private int channelCount;
	private ProgressDialog progressDialog;
	private View channelView;
	private View modeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_alarmconfig_activity);

		Intent intent = getIntent();
		// The index defaults to 0 and is used as given, so it must be within DeviceCache's size.
		int deviceIndex = intent.getIntExtra("alarm_config", 0);
		int requestedChannel = intent.getIntExtra("chl", 0);

		devices = DeviceCache.getDevices();
		device = devices.get(deviceIndex);
		selectedChannels = new Vector<Integer>();
		alarmChannels = new Vector<Integer>();
		
		status = 0;
		mode = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// channelBar, modeSelector and refreshButton are assigned later in onCreate; this listener
		// runs only after a user choice, by which time they exist.
		channelListener = new OnChoiceListener() {
			@Override
			public void onSelected(Vector<Integer> choices) {
				selectedChannels = choices;
				channelBar.removeAllViews();
				channelNames.clear();
				if (!choices.isEmpty()) {
					for (int i = 0; i < choices.size(); i++)
						channelNames.add(String.valueOf(choices.get(i)));
				}
				TagLayout tagLayout = new TagLayout(DevAlarmConfActivity.this, channelNames);
				channelView = tagLayout.root;
				channelBar.addView(channelView);
				mode = 0;
				modeSelector.clearSelection();
				// Refresh is usable only when exactly one channel is chosen, e.g. choosing [2]
				// enables it and [1, 3] disables it.
				if (choices.size() == 1)
					refreshButton.setEnabled(true);
				else
					refreshButton.setEnabled(false);
			}
		};

		deviceNameView = (TextView) findViewById(R.id.tvDevName);
		deviceDialog = new SelectDialog(
				DevAlarmConfActivity.this,
				getResources().getString(R.string.device_select));
		for (int i = 0; i < devices.size(); i++) {
			final DeviceInfo item = devices.get(i);
			deviceDialog.addItem(devices.get(i).name,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Picking a device selects all its channels and builds a fresh
							// ChoiceDialog with indices 0 to n-1 preselected, dropping the old
							// dialog's state.
							device = item;
							deviceNameView.setText(device.name);
							channelCount = device.channel;
							selectedChannels.clear();
							channelIndices.clear();
							channelNames.clear();
							for (int i = 0; i < channelCount; i++) {
								selectedChannels.add(i + 1);
								channelIndices.add(i);
								channelNames.add("" + (i + 1));
							}
							channelDialog = new ChoiceDialog(
									DevAlarmConfActivity.this,
									getResources().getString(R.string.select_channel),
									channelCount,
									false);
							channelDialog
									.setSelectedItems(channelIndices);
							channelDialog.listener = channelListener;
							channelBar.removeAllViews();
							TagLayout tagLayout = new TagLayout(
									DevAlarmConfActivity.this,
									channelNames);
							channelView = tagLayout.root;
							channelBar.addView(channelView);
							mode = 0;
							modeSelector.clearSelection();
							// Refresh starts disabled after a device change, even when the device
							// has one channel.
							refreshButton.setEnabled(false);
						}
					});
		}

		ImageView ivDevSelect = (ImageView) findViewById(R.id.devSelector);
		deviceNameView.setText(device.name);
		ivDevSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceDialog.show();
			}
		});

		channelCount = device.channel;
		// Example: chl 0 on a 4-channel device gives selectedChannels [1, 2, 3, 4], names "1" to
		// "4" and indices [0, 1, 2, 3]; chl 2 gives [2], "2" and [2].
		if (requestedChannel != 0) {
			selectedChannels.add(requestedChannel);
			channelNames.add(String.valueOf(requestedChannel));
			// the dialog's keys are the channel numbers, key 0 being "all"
			channelIndices.add(requestedChannel);
		} else
			for (int i = 0; i < channelCount; i++) {
				selectedChannels.add(i + 1);
				channelNames.add("" + (i + 1));
				channelIndices.add(i);
			}

		channelBar = (LinearLayout) findViewById(R.id.multiItemBar);
		TagLayout tagLayout = new TagLayout(this, channelNames);
		channelView = tagLayout.root;
		channelDialog = new ChoiceDialog(
				DevAlarmConfActivity.this,
				getResources().getString(R.string.select_channel),
				channelCount, false);
		// The first dialog uses the device's channel count and preselects the indices gathered
		// above.
		channelDialog.setSelectedItems(channelIndices);
		channelDialog.listener = channelListener;
		channelBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channelDialog.show();
			}
		});
		channelBar.addView(channelView);

		LinearLayout modeBar = (LinearLayout) findViewById(R.id.modeSelector);
		Vector<String> modes = new Vector<String>();
		modes.add(getResources().getString(R.string.home_mode));
		modes.add(getResources().getString(R.string.outside_mode));
		modes.add(getResources().getString(R.string.sleep_mode));
		modeSelector = new SingleSelector(this, modes, getResources().getString(R.string.alarm_mode));
		modeSelector.listener = new SelectorListener() {
			@Override
			public void onItemSelected(SingleSelector selector, int position) {
				// The mode is found by comparing the entry's text with the string resources that
				// built the list, so the three strings must differ.
				String selectedMode = selector.adapter.getItemText(position);
				if (selectedMode.equals(getResources().getString(R.string.home_mode)))
					mode = 1;
				else if (selectedMode.equals(getResources().getString(R.string.outside_mode)))
					mode = 2;
				else if (selectedMode.equals(getResources().getString(R.string.sleep_mode)))
					mode = 3;
			}
		};
		modeView = modeSelector.root;
		modeBar.addView(modeView);

		setButton = (Button) findViewById(R.id.btnSetAlarm);
		setButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set and undo differ only in operation and the progress message; both empty
				// alarmChannels first.
				operation = 1;
				alarmChannels.clear();
				progressDialog.setMessage(getString(R.string.set_alarming));
				progressDialog.show();
			}
		});

		undoButton = (Button) findViewById(R.id.btnUndoAlarm);
		undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				operation = 0;
				alarmChannels.clear();
				progressDialog.setMessage(getString(R.string.cancel_alarming));
				progressDialog.show();
			}
		});

		returnButton = (Button) findViewById(R.id.btnReturn);
		returnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DevAlarmConfActivity.this.finish();
			}
		});

		refreshButton = (Button) findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// A specific requested channel leaves refresh enabled; otherwise all channels are listed
		// and it starts disabled.
		if (requestedChannel == 0)
			refreshButton.setEnabled(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for every id, so this hook creates no dialogs.
		return null;
	}
}

/*
 * Adjusts brightness, contrast and saturation for one or more channels of a cached device. Three
 * seek bars run 0 to 99 and start at 50, and a shared SeekBarListener copies each value into a
 * field and its label. The device comes from the "color_config" intent index, and the channels
 * come from "chl": one channel if it is nonzero, otherwise every channel. Picking another device
 * or a set of channels rebuilds the channels list and redraws its TagLayout labels in
 * channelLayout. The action button and the fetch spinner react only when exactly one channel is
 * selected.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.business.views.SelectDialog;
import com.lorbemex.suv.business.views.TagLayout;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.views.ChoiceDialog;
import com.lorbemex.views.ChoiceDialog.OnChoiceListener;

import java.util.Vector;

public class ColorConfigActivity extends Activity {

	Button saveButton, backButton, selectDeviceButton;

	private DeviceInfo device;

	private int brightness;
	private int contrast;
	/**
	 * Taken from the "chl" extra; 0 means no single channel was requested, so every channel of the
	 * device is listed.
	 */
	private int requestedChannel = 0;
	private int saturation;

	private TextView deviceNameView;
	private TextView brightnessView;
	private TextView contrastView;
	private TextView saturationView;

	private SeekBar brightnessBar;
	private SeekBar contrastBar;
	private SeekBar saturationBar;
	/**
	 * Count of entries in channels; only a count of exactly 1 enables the action button and shows
	 * the progress dialog.
	 */
	private int channelCount = 0;
	private ProgressDialog progressDialog;
	private LinearLayout channelLayout;
	private ChoiceDialog channelDialog;
	private TagLayout channelSelector;
	/**
	 * One-based channel numbers the screen currently applies to; replaced by the ChoiceDialog's
	 * vector when channels are picked.
	 */
	private Vector<Integer> channels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorconfig);

		deviceNameView = (TextView) findViewById(R.id.device_name);
		brightnessView = (TextView) findViewById(R.id.brightvalue);
		contrastView = (TextView) findViewById(R.id.contrastvalue);
		saturationView = (TextView) findViewById(R.id.saturationvalue);
		saveButton = (Button) findViewById(R.id.savebutton);
		final Button actionButton = (Button) findViewById(R.id.button1);
		backButton = (Button) findViewById(R.id.back_button);
		selectDeviceButton = (Button) findViewById(R.id.selectdevice);
		brightnessBar = (SeekBar) findViewById(R.id.seekBar1);
		brightnessBar.setMax(99);
		contrastBar = (SeekBar) findViewById(R.id.SeekBar2);
		contrastBar.setMax(99);
		saturationBar = (SeekBar) findViewById(R.id.seekBar4);
		saturationBar.setMax(99);
		channelLayout = (LinearLayout) findViewById(R.id.channel);

		// Listeners are attached before setProgress(50), so that first change already fills the
		// value fields and labels with 50.
		brightnessBar.setOnSeekBarChangeListener(new SeekBarListener());
		contrastBar.setOnSeekBarChangeListener(new SeekBarListener());
		saturationBar.setOnSeekBarChangeListener(new SeekBarListener());
		brightnessBar.setProgress(50);
		contrastBar.setProgress(50);
		saturationBar.setProgress(50);

		Intent intent = getIntent();
		// getExtras() must be non-null, so the caller has to supply extras; an index past the last
		// device falls back to 0, e.g. index 5 with three cached devices picks device 0.
		int selected = intent.getExtras().getInt("color_config");
		if ((DeviceCache.getDevices().size() != 0) && (DeviceCache.getDevices().size() - 1) < selected)
			selected = 0;

		// With no cached devices onCreate stops here, so none of the click listeners below are
		// attached and only the seek bars respond.
		if (DeviceCache.getDevices().size() == 0)
			return;
		device = DeviceCache.getDevices().get(selected);
		requestedChannel = intent.getExtras().getInt("chl");

		deviceNameView.setText(device.name);
		Vector<String> labels = new Vector<String>();
		channels = new Vector<Integer>();
		// Example: chl 0 on a 4-channel device gives channels [1, 2, 3, 4] and labels "1" to "4",
		// while chl 3 gives just [3].
		if (requestedChannel != 0) {
			channels.clear();
			labels.clear();
			channels.add(requestedChannel);
			labels.add("" + requestedChannel);
			channelCount = 1;
		} else {
			channels.clear();
			labels.clear();
			channelCount = device.channel;
			for ( int i = 0; i < channelCount; i++) {
				channels.add(i + 1);
			}
			
			for (int i = 0; i < channels.size(); i++) {
				labels.add("" + String.valueOf(channels.get(i)));
			}
		}
		
		channelSelector = new TagLayout(this, labels);
		channelLayout.addView(channelSelector.root);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		
		actionButton.setEnabled(false);
		// With exactly one channel the action button is enabled and the spinner shows at once;
		// with several channels the button stays disabled.
		if (channelCount == 1) {
			actionButton.setEnabled(true);
			progressDialog.setMessage(this.getString(R.string.getting_color_config));
			progressDialog.show();
		}

		selectDeviceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SelectDialog dialog = new SelectDialog(ColorConfigActivity.this, getResources().getString(R.string.please_select_device));
				Vector<DeviceInfo> devices = DeviceCache.getDevices();
				if (devices.size() == 0)
					return;
				for (int i = 0; i < devices.size(); i++) {
					final DeviceInfo item = devices.get(i);
					dialog.addItem(devices.get(i).name, new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Picking a device selects all of its channels; a device with zero
							// channels leaves the tag area empty and returns before channels is
							// rebuilt, so channels keeps the previous list.
							device = item;
							deviceNameView.setText(device.name);
							channelLayout.removeAllViews();
							
							channelCount = device.channel;
							
							if (channelCount ==0) {
								return;
							}
							
							channels.clear();
							for(int i = 0; i < channelCount; i++) {
								channels.add(i+1);
							}
							
							Vector<String> labels = new Vector<String>();
							for (int i = 0; i < channels.size(); i++) {
								labels.add("" + String.valueOf(channels.get(i)));
							}
							
							TagLayout layout = new TagLayout(
									ColorConfigActivity.this, labels);
							channelLayout.addView(layout.root);
							actionButton.setEnabled(false);
							if (channelCount == 1) {
								actionButton.setEnabled(true);
								progressDialog.setMessage(getString(R.string.getting_color_config));
								progressDialog.show();
							}
						}
					});
				}
				dialog.show();
			}
		});

		channelLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog offers device.channel entries for whichever device is current when
				// the layout is tapped; its listener is attached right after show(), before any
				// choice can be made.
				channelDialog = new ChoiceDialog(ColorConfigActivity.this,
						getString(R.string.channel_selecter), device.channel, true);
				channelDialog.show();
				channelDialog.listener = new OnChoiceListener() {
					@Override
					public void onSelected(Vector<Integer> choices) {
						channels.clear();
						// The old vector is cleared, then the field points at the dialog's vector;
						// an empty choice returns before redrawing, so the old tags stay on
						// screen.
						channels = choices;
						channelCount = channels.size();
						if (channelCount == 0) {
							return;
						}
						Vector<String> labels = new Vector<String>();
						for (int i = 0; i < channelCount; i++) {
							labels.add("" + String.valueOf(channels.get(i)));
						}
						channelLayout.removeAllViews();
						TagLayout layout = new TagLayout(
								ColorConfigActivity.this, labels);
						channelLayout.addView(layout.root);
						actionButton.setEnabled(false);
						if (channelCount == 1) {
							actionButton.setEnabled(true);
							progressDialog.setMessage(getString(R.string.getting_color_config));
							progressDialog.show();
						}
					}
				};
			}
		});

		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (channelCount == 1) {
					progressDialog.setMessage(getString(R.string.getting_color_config));
					progressDialog.show();
				}
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save needs at least one channel; the message appends only the first, e.g.
				// channels [2, 4] gives the setting message followed by 2.
				if (channels.size() <= 0) {

					return;
				}
				
				progressDialog.setMessage(getString(R.string.setting_color) + channels.get(0));
				progressDialog.show();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorConfigActivity.this.finish();
			}
		});

	}

	final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// The bar's view id selects which field and label change; the three ids match the bars
			// found in onCreate.
			switch (seekBar.getId()) {
			case R.id.seekBar1:
				brightness = progress;
				brightnessView.setText("" + brightness);
				break;
			case R.id.SeekBar2:
				contrast = progress;
				contrastView.setText("" + contrast);
				break;
			case R.id.seekBar4:
				saturation = progress;
				saturationView.setText("" + saturation);
				break;
			}
		}

		public void onStartTrackingTouch(SeekBar arg0) {

		}

		public void onStopTrackingTouch(SeekBar arg0) {

		}
	}

}

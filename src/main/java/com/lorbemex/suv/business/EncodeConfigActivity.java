/*
 * Shows an encoding configuration screen for one cached device. Two columns of option fields each
 * open a picker dialog, and the entry the user picks is copied back into the field. The device is
 * taken from DeviceCache at the index passed in the launching Intent. The channel tags start
 * either at the single requested channel or at every channel 1..N of that device. Picking another
 * device or a channel subset rebuilds the tags and recomputes channelCount, which enables the
 * confirm button and shows the spinner dialog when it equals one. Save and confirm only show a
 * toast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.SelectDialog;
import com.lorbemex.suv.business.views.TagLayout;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.views.ChoiceDialog;

import java.util.Vector;

public class EncodeConfigActivity extends Activity {
	/**
	 * Channel number read from the "chl" extra; Bundle.getInt yields 0 when the key is absent, and
	 * 0 means every channel of the device is used instead.
	 */
	private int requestedChannel = 0;
	/**
	 * Number of channels currently selected; a value of exactly 1 is what enables the confirm
	 * button and shows the spinner dialog.
	 */
	private int channelCount = 0;
	private DeviceInfo device;
	/**
	 * 1-based channel numbers shown as tags; the channel dialog's listener replaces this reference
	 * with the dialog's own vector.
	 */
	private Vector<Integer> selectedChannels;
	// device
	private TextView deviceNameView;

	private LinearLayout channelLayout;
	private Button saveButton;
	private Button confirmButton;
	private Button backButton;
	private TagLayout channelTagsView;
	private Button selectDeviceButton;
	private ProgressDialog progressDialog;
	private ChoiceDialog channelDialog;

	private TextView option1View;
	private TextView option2View;
	private TextView option3View;
	private TextView option4View;
	private TextView option5View;
	private TextView option6View;

	private TextView option11View;
	private TextView option12View;
	private TextView option13View;
	private TextView option14View;
	private TextView option15View;
	private TextView option16View;

	private OnClickListener optionClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		setContentView(R.layout.encode_config);
		// One listener serves all twelve option fields; each click builds a fresh picker filled
		// according to the clicked field's id, and every item writes its own text into that field.
		optionClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView clicked = (TextView) v;
				final SelectDialog dialog = new SelectDialog(EncodeConfigActivity.this, "");
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView item = (TextView) v;
						clicked.setText(item.getText());
					}
				};
				// Cases without a break fall through, so text1 offers 960H, D1 and HD1 and then
				// CIF, while text11 offers only CIF.
				switch (v.getId()) {
				case R.id.text1:
					dialog.addItem("960H", listener);
					dialog.addItem("D1", listener);
					dialog.addItem("HD1", listener);
					// fall through
				case R.id.text11:
					dialog.addItem("CIF", listener);
					break;
				case R.id.text2:
					dialog.addItem("25", listener);
					break;
				case R.id.text12:
					dialog.addItem("5", listener);
					break;
				case R.id.text3:
				case R.id.text13:
					dialog.addItem("\ufffd\u0271\ufffd\ufffd\ufffd\ufffd\ufffd", listener);
					dialog.addItem("\ufffd\u07b6\ufffd\ufffd\ufffd\ufffd\ufffd", listener);
					break;
				case R.id.text4:
					dialog.addItem("\ufffd\ufffd", listener);
					break;
				case R.id.text14:
					dialog.addItem("\ufffd\u0732\ufffd", listener);
					break;
				case R.id.text5:
					dialog.addItem("256K", listener);
					dialog.addItem("384K", listener);
					dialog.addItem("512K", listener);
					dialog.addItem("640K", listener);
					dialog.addItem("768K", listener);
					dialog.addItem("1M", listener);
					dialog.addItem("1.5M", listener);
					dialog.addItem("2M", listener);
					break;
				// text15 lists 256K, 384K and 512K and then falls into the text6/text16 case, so
				// its picker also ends with "1".
				case R.id.text15:
					dialog.addItem("256K", listener);
					dialog.addItem("384K", listener);
					dialog.addItem("512K", listener);
					// fall through
				case R.id.text6:
				case R.id.text16:
					dialog.addItem("1", listener);
					break;
				}
				dialog.show();
			}
		};
		deviceNameView = (TextView) findViewById(R.id.device_name);
		channelLayout = (LinearLayout) findViewById(R.id.channel);

		saveButton = (Button) findViewById(R.id.savebutton);
		confirmButton = (Button) findViewById(R.id.button1);
		backButton = (Button) findViewById(R.id.back_button);

		selectDeviceButton = (Button) findViewById(R.id.selectdevice);
		option1View = (TextView) findViewById(R.id.text1);
		option11View = (TextView) findViewById(R.id.text11);
		option2View = (TextView) findViewById(R.id.text2);
		option12View = (TextView) findViewById(R.id.text12);
		option3View = (TextView) findViewById(R.id.text3);
		option4View = (TextView) findViewById(R.id.text4);
		option5View = (TextView) findViewById(R.id.text5);
		option6View = (TextView) findViewById(R.id.text6);
		option13View = (TextView) findViewById(R.id.text13);
		option14View = (TextView) findViewById(R.id.text14);
		option15View = (TextView) findViewById(R.id.text15);
		option16View = (TextView) findViewById(R.id.text16);

		option1View.setOnClickListener(optionClickListener);
		option11View.setOnClickListener(optionClickListener);
		option2View.setOnClickListener(optionClickListener);
		option12View.setOnClickListener(optionClickListener);
		option3View.setOnClickListener(optionClickListener);
		option4View.setOnClickListener(optionClickListener);
		option5View.setOnClickListener(optionClickListener);
		option6View.setOnClickListener(optionClickListener);
		option13View.setOnClickListener(optionClickListener);
		option14View.setOnClickListener(optionClickListener);
		option15View.setOnClickListener(optionClickListener);
		option16View.setOnClickListener(optionClickListener);
		Intent intent = getIntent();
		// The "system_config" extra is an index into DeviceCache.getDevices(); the extras bundle
		// must exist and the index must be in range, or these lines throw.
		int pos = intent.getExtras().getInt("system_config");
		Vector<DeviceInfo> source = DeviceCache.getDevices();
		device = source.get(pos);
		requestedChannel = intent.getExtras().getInt("chl");
		deviceNameView.setText(device.name);
		Vector<String> items = new Vector<String>();
		selectedChannels = new Vector<Integer>();
		// Example: chl=3 gives one tag "3" and channelCount 1; chl absent with a four-channel
		// device gives tags 1, 2, 3, 4 and channelCount 4.
		if (requestedChannel != 0) {
			selectedChannels.clear();
			items.clear();
			selectedChannels.add(requestedChannel);
			items.add("" + requestedChannel);
			channelCount = 1;
		} else {
			selectedChannels.clear();
			items.clear();
			channelCount = device.channel;
			for (int i = 0; i < channelCount; i++) {
				selectedChannels.add(i + 1);
			}
			for (int i = 0; i < selectedChannels.size(); i++)
				items.add("" + selectedChannels.get(i));
		}
		// Only this first TagLayout is kept in channelTagsView; later rebuilds add fresh TagLayout
		// instances straight into channelLayout.
		channelTagsView = new TagLayout(this, items);
		channelLayout.addView(channelTagsView.root);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		// Confirm starts disabled and is turned on only for a single channel, which also puts the
		// spinner dialog on screen with its fixed message.
		confirmButton.setEnabled(false);
		if (channelCount == 1) {
			confirmButton.setEnabled(true);
			progressDialog.setMessage("\ufffd\ufffd\ufffd\u06bb\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
			progressDialog.show();
		}
		// Lists every cached device by name; with an empty cache the click returns before any
		// dialog is shown.
		selectDeviceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectDialog selectdialog = new SelectDialog(EncodeConfigActivity.this,
						getResources().getString(R.string.please_select_device));
				Vector<DeviceInfo> deviceInfos = DeviceCache.getDevices();
				if (deviceInfos.size() == 0) {
					return;
				}
				for (int i = 0; i < deviceInfos.size(); i++) {
					final DeviceInfo item = deviceInfos.get(i);
					selectdialog.addItem(item.name, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Choosing a device replaces the current one and resets the selection
							// to all its channels 1..N.
							device = item;
							deviceNameView.setText(device.name);
							channelLayout.removeAllViews();
							channelCount = device.channel;
							// A device with no channels returns after the tag area was emptied, so
							// selectedChannels and the confirm button keep their earlier state.
							if (channelCount == 0)
								return;
							selectedChannels.clear();
							for (int i = 0; i < channelCount; i++) {
								selectedChannels.add(i + 1);
							}
							Vector<String> items = new Vector<String>();
							for (int i = 0; i < selectedChannels.size(); i++)
								items.add("" + selectedChannels.get(i));
							TagLayout layout = new TagLayout(EncodeConfigActivity.this, items);
							channelLayout.addView(layout.root);
							confirmButton.setEnabled(false);
							if (channelCount == 1) {
								confirmButton.setEnabled(true);
								progressDialog.setMessage("\ufffd\ufffd\ufffd\u06bb\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
								progressDialog.show();
							}
						}
					});
				}
				selectdialog.show();
			}
		});
		// Tapping the channel area opens a multiple-choice dialog sized by the current device's
		// channel count; the listener is attached right after show() and takes effect when the
		// user confirms a choice.
		channelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channelDialog = new ChoiceDialog(EncodeConfigActivity.this, getString(R.string.channel_selecter),
						device.channel, true);
				channelDialog.show();
				channelDialog.listener = new ChoiceDialog.OnChoiceListener() {
					@Override
					public void onSelected(Vector<Integer> choices) {
						selectedChannels.clear();
						// clear() empties the old vector first, then the field points at the
						// dialog's vector itself.
						selectedChannels = choices;
						channelCount = choices.size();
						// An empty choice returns before the tags are rebuilt, so the old tags
						// stay on screen while channelCount is 0.
						if (channelCount == 0)
							return;
						Vector<String> items = new Vector<String>();
						for (int i = 0; i < channelCount; i++)
							items.add("" + selectedChannels.get(i));
						channelLayout.removeAllViews();
						TagLayout layout = new TagLayout(EncodeConfigActivity.this, items);
						channelLayout.addView(layout.root);
						confirmButton.setEnabled(false);
						if (channelCount == 1) {
							confirmButton.setEnabled(true);
							progressDialog.setMessage("\ufffd\ufffd\ufffd\u06bb\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
							progressDialog.show();
						}
					}
				};
			}
		});

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With more than one channel selected this click does nothing.
				if (channelCount == 1) {
					Toast.makeText(getApplicationContext(), "DVR\ufffd\ufffd\ufffd\ufffd\u04e6", Toast.LENGTH_SHORT).show();
				}
			}
		});
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save shows the same toast whatever channels are selected.
				Toast.makeText(getApplicationContext(), "DVR\ufffd\ufffd\ufffd\ufffd\u04e6", Toast.LENGTH_SHORT).show();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

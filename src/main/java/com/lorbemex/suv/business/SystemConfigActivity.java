/*
 * Shows and edits one device's system settings: name, time zone, clock, automatic time sync, disk
 * recording mode and video standard. onCreate picks the device from DeviceCache by the
 * "deviceIndex" intent extra and calls fetchSystemConfig. fetchSystemConfig opens a
 * DeviceConnection with this activity as its P2PListener. onDeviceConfig stores the returned
 * DeviceExConfig in deviceConfig and fills the views. Edits go into deviceConfig through popups
 * and date and time pickers, and save or refresh parse the views back into it and send it with
 * setConfig. The shared progressDialog is opened before each request and closed by the matching
 * callback or by a 3-second timer.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.SetDeviceTimeTask;
import com.lorbemex.suv.device.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备系统配置界面 设备名称、时区、时间、自动校时、硬盘录像模式
 * 
 */
public class SystemConfigActivity extends Activity implements OnClickListener,
		P2PListener {

	private TextView deviceNameText;
	private EditText devNameEdit;
	/**
	 * The device being configured; it is replaced when another device is picked from the name
	 * popup.
	 */
	private DeviceInfo device;
	private Button saveButton;
	private Button refreshButton;
	private Button backButton;
	/**
	 * Connection opened by fetchSystemConfig; every config send and the phone-time task go through
	 * it.
	 */
	private DeviceConnection connection;
	/**
	 * Config last received from the device. It is null until onDeviceConfig delivers it and again
	 * while a fetch is pending, and handlers that need it return early while it is null. Its month
	 * is zero-based, as Calendar counts months.
	 */
	private DeviceExConfig deviceConfig = null;
	/**
	 * One spinner dialog reused for every fetch and send; callers set its message before each
	 * show.
	 */
	private ProgressDialog progressDialog;

	private TextView timezoneText, autoTimeText;
	private TextView devTimeText, diskModeText;
	private Button phoneTimeButton;

	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private OnDateSetListener dateSetListener;
	private OnTimeSetListener timeSetListener;

	// 保存配置后定时关闭进度框
	Handler handler = new Handler() {
		// The Handler is created with the activity on the UI thread, so messages posted from the
		// Timer's background thread are handled there, where views may be touched. It only
		// dismisses a dialog that is still showing, so if a reply already cancelled it no second
		// toast appears. msg.arg1 is not read.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(),
						R.string.config_finish, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private TextView videoFormatText;

	// PopupWindow 设置
	View popupView;
	ListView groupListView;
	PopupWindow popupWindow;
	/**
	 * Entries of the popup currently open. They are rebuilt on each showOptionPopup call and read
	 * by position in both the adapter and the item click handler.
	 */
	ArrayList<String> options = null;

	/*
	 * 动态显示Window @param optionType 0 时区 1 设备名称; 2 自动校时; 3 硬盘录像模式; 4 视频制式
	 */
	private void showOptionPopup(final View anchor, final int optionType) {

		// A fresh popup view and list are inflated on every call, so nothing from an earlier popup
		// is reused.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.popupwindowdialog, null);
		groupListView = (ListView) this.popupView
				.findViewById(R.id.listview_group);

		options = new ArrayList<String>();

		// Time zone entries run in whole hours from -12 to +13. Their "GMT ±HH:MM" form is what
		// the time zone parsing below and in the save handler splits apart.
		if (optionType == 0) {

			options.add("GMT -12:00");
			options.add("GMT -11:00");
			options.add("GMT -10:00");
			options.add("GMT -09:00");
			options.add("GMT -08:00");
			options.add("GMT -07:00");
			options.add("GMT -06:00");
			options.add("GMT -05:00");
			options.add("GMT -04:00");
			options.add("GMT -03:00");
			options.add("GMT -02:00");
			options.add("GMT -01:00");
			options.add("GMT 00:00");
			options.add("GMT 01:00");
			options.add("GMT 02:00");
			options.add("GMT 03:00");
			options.add("GMT 04:00");
			options.add("GMT 05:00");
			options.add("GMT 06:00");
			options.add("GMT 07:00");
			options.add("GMT 08:00");
			options.add("GMT 09:00");
			options.add("GMT 10:00");
			options.add("GMT 11:00");
			options.add("GMT 12:00");
			options.add("GMT 13:00");
		}
		// Device names are listed in DeviceCache order, so a list position is also an index into
		// DeviceCache.getDevices().
		if (optionType == 1) {

			for (final DeviceInfo device : DeviceCache.getDevices()) {
				options.add(device.name);
			}
		} else if (optionType == 2) {
			// Position 0 (off) and position 1 (on) are stored directly as ntp_enable.
			options.add(getString(R.string.xml_alarmClose));
			options.add(getString(R.string.xml_alarmOpen));
		} else if (optionType == 3) {
			// Positions 0 and 1 are stored directly as disk_cfg, matching the 0 and 1 checks in
			// onDeviceConfig.
			options.add(getString(R.string.stop));
			options.add(getString(R.string.cover));
		} else if (optionType == 4) {
			// List order sets the stored code: NTSC at position 0 is saved as video_standard 1 and
			// PAL as 2, the codes onDeviceConfig maps back to text.
			options.add(getString(R.string.video_format_NTSC));
			options.add(getString(R.string.video_format_PAL));
		}

		groupListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return options.size();
			}

			@Override
			public Object getItem(int position) {
				return options.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(SystemConfigActivity.this);
					convertView = inflater.inflate(R.layout.group_item_view, null);
				}
				TextView itemView = (TextView) convertView.findViewById(R.id.groupItem);
				String item = options.get(position);

				itemView.setText(item);
				return convertView;
			}
		});
		// Wrapping its content sizes the popup to the list.
		popupWindow = new PopupWindow(this.popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true); // 加上这个popupWindow中的ListView才可以接收点击事件
		popupWindow.setOutsideTouchable(true); // 设置允许在外点击消失

		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// Opens directly below the tapped text view.
		popupWindow.showAsDropDown(anchor, 0, 0);
		popupWindow.update();
		groupListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The anchor's text is set to the choice before any branch runs. The time zone
				// branch depends on this, because it reads the value back from timezoneText, which
				// is the anchor for type 0.
				if (popupWindow != null) {

					((TextView) anchor).setText(options.get(position));
					popupWindow.dismiss();

					if (optionType == 0) {
						String timezoneString = timezoneText.getText()
								.toString();
						// For "GMT -05:00" this yields "-05:00", which splits into hour -5 and
						// minute 0.
						timezoneString = timezoneString.split(" ")[1];
						String[] timezoneA = timezoneString.split(":");
						int timezone_hour = Integer.parseInt(timezoneA[0]);
						int timezone_min = Integer.parseInt(timezoneA[1]);
						// Shifts the device clock by the change in offset. For example, going from
						// GMT 08:00 to GMT 09:00 adds 1 to hour. The Calendar below is lenient, so
						// an hour of 24 becomes 00 on the next day, shown and sent.
						deviceConfig.hour += (timezone_hour - deviceConfig.timezone_hour);
						deviceConfig.timezone_hour = timezone_hour;
						deviceConfig.timezone_min = timezone_min;

						Calendar calendar = Calendar.getInstance();
						calendar.set(deviceConfig.year, deviceConfig.month,
								deviceConfig.day, deviceConfig.hour,
								deviceConfig.minute, deviceConfig.second);
						// Setting the fields and reading them back normalizes the shifted hour
						// into a valid date, carrying the change into day, month and year.
						deviceConfig.year = calendar.get(Calendar.YEAR);
						deviceConfig.month = calendar.get(Calendar.MONTH);
						deviceConfig.day = calendar.get(Calendar.DAY_OF_MONTH);
						deviceConfig.hour = calendar.get(Calendar.HOUR_OF_DAY);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String str_time = sdf.format(calendar.getTime());
						devTimeText.setText(str_time);

						// The new zone and the shifted clock are sent at once, without pressing
						// save; onDeviceConfigSet closes the dialog.
						progressDialog.setMessage(getString(R.string.setting_system));
						progressDialog.show();
						connection.setConfig(deviceConfig);
					} else if (optionType == 1) {
						// Matches the chosen name, then takes the device at the clicked position,
						// which lines up because the list was built in the same order.
						for (DeviceInfo deviceInfo : DeviceCache.getDevices()) {
							if (deviceInfo.name.equals(options.get(position))) {
								device = DeviceCache.getDevices().get(position);
								break;
							}
						}
						// Reconnects to the chosen device and reloads every field from its config.
						fetchSystemConfig(device);
					} else if (optionType == 2) {

						// Choices of types 2 to 4 change only deviceConfig; they reach the device
						// on the next save or refresh.
						if (deviceConfig != null) {
							deviceConfig.ntp_enable = position;
						}
					} else if (optionType == 3) {

						if (deviceConfig != null)
							deviceConfig.disk_cfg = position;
					} else if (optionType == 4) {

						if (deviceConfig != null)
							deviceConfig.video_standard = position + 1;
					}
				}
			}
		});
	}

	/* 根据设备获取配置属性 */
	private void fetchSystemConfig(DeviceInfo device_info) {

		// Clears deviceConfig before connecting so that edits are blocked until the new device
		// answers. The device is published through the static SuperMEyeActivity.currentDevice.
		// Because this activity is passed as listener, replies arrive in onDeviceConfig and the
		// other P2PListener methods here.
		progressDialog.setMessage(getString(R.string.getting_system_config));
		progressDialog.show();

		SuperMEyeActivity.currentDevice = device_info;
		deviceConfig = null;
		connection = new DeviceConnection(device_info, 0, this);
		connection.postRequest(9);
	}

	/**
	 * Every result reported here is handled as a failed connection: the dialog closes and an
	 * unconnected toast shows, whatever the code.
	 */
	@Override
	public int onResult(int code, String mac, int channelCount) {

		progressDialog.cancel();
		Toast.makeText(getApplicationContext(),
				getString(R.string.Unconnect), Toast.LENGTH_SHORT).show();
		return 0;
	}

	/**
	 * Listener callbacks this screen does not use are left empty.
	 */
	@Override
	public void onStopped() {
	}

	@Override
	public void onColorConfigSet(int status) {
	}

	@Override
	public void onChannelConfig(ChannelConfig channelConfig) {
	}

	@Override
	public void onColorConfig(ColorConfig colorConfig) {
	}

	/**
	 * A null config means the fetch failed. deviceConfig then stays null, so the edit handlers
	 * remain blocked.
	 */
	@Override
	public void onDeviceConfig(DeviceExConfig config) {

		if (config == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.connect_fail), Toast.LENGTH_SHORT)
					.show();
			progressDialog.cancel();
			return;
		}

		deviceConfig = config;

		// Values other than 0 or 1 leave the shown text as it was.
		if (config.disk_cfg == 0) {
			diskModeText.setText(getString(R.string.stop));
		} else if (config.disk_cfg == 1) {
			diskModeText.setText(getString(R.string.cover));
		}
		if (config.video_standard == 1) {
			videoFormatText.setText(R.string.video_format_NTSC);
		} else if (config.video_standard == 2) {
			videoFormatText.setText(R.string.video_format_PAL);
		}

		devNameEdit.setText(config.dvr_name);
		// Pads the offset to two digits; for example, hour 8 and minute 0 show as "GMT 08:00", the
		// form the popup and the save handler parse.
		timezoneText.setText("GMT "
				+ String.format("%02d", config.timezone_hour) + ":"
				+ String.format("%02d", config.timezone_min));

		// Calendar.set takes the zero-based month as stored. The formatted text is the form that
		// the save, refresh and date-tap handlers split back apart.
		Calendar calendar = Calendar.getInstance();
		calendar.set(config.year, config.month, config.day,
				config.hour, config.minute, config.second);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str_time = sdf.format(calendar.getTime());
		devTimeText.setText(str_time);

		if (config.ntp_enable == 0) {
			autoTimeText.setText(getString(R.string.xml_alarmClose));
		} else {
			autoTimeText.setText(getString(R.string.xml_alarmOpen));
		}

		Toast.makeText(getApplicationContext(),
				getString(R.string.get_system_config_success),
				Toast.LENGTH_SHORT).show();
		progressDialog.cancel();
		
		System.out.println("dExCon.video_standard == " + config.video_standard);
		// The refresh button is made visible once a config has arrived.
		refreshButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFrame(FramePacket framePacket) {
	}

	@Override
	public void onNetworkConfig(NetworkConfig networkConfig) {
	}

	@Override
	public void onVoiceData(byte[] data) {
	}

	@Override
	public void onDeviceConfigSet(int result) {

		progressDialog.cancel();
		if (result == 1) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.system_deploy_success),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.system_deploy_fail), Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public void onNetworkConfigSet(int result) {
	}

	@Override
	public void onChannelConfigSet(int result) {
	}

	@Override
	public void onDeviceTimeSet(int result) {

		progressDialog.cancel();
		if (result == 1) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.system_deploy_success),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.system_deploy_fail), Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public void onClick(View v) {

		TextView textView = null;
		int option = 0;
		switch (v.getId()) {
		case R.id.device_name:
			textView = deviceNameText;
			option = 1;
			break;

		case R.id.auto_time_text:
			textView = autoTimeText;
			option = 2;
			break;

		case R.id.disk_memory_mode:
			textView = diskModeText;
			option = 3;
			break;
		case R.id.video_format_text:
			textView = videoFormatText;
			option = 4;
			break;
		// Any other view sharing this listener does nothing.
		default:
			return;
		}
		showOptionPopup(textView, option);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemconfig);
		saveButton = (Button) findViewById(R.id.savebutton);
		refreshButton=(Button)findViewById(R.id.refresh_button);
		backButton = (Button) findViewById(R.id.back_button);

		deviceNameText = (TextView) findViewById(R.id.device_name);
		deviceNameText.setOnClickListener(this);

		devNameEdit = (EditText) findViewById(R.id.dev_name_show);
		timezoneText = (TextView) findViewById(R.id.dev_shiqu_show);
		devTimeText = (TextView) findViewById(R.id.dev_time_show);
		autoTimeText = (TextView) findViewById(R.id.auto_time_text);
		autoTimeText.setOnClickListener(this);

		diskModeText = (TextView) findViewById(R.id.disk_memory_mode);

		diskModeText.setOnClickListener(this);

		videoFormatText = (TextView) findViewById(R.id.video_format_text);
		videoFormatText.setOnClickListener(this);

		phoneTimeButton = (Button) findViewById(R.id.get_phone_time);
		// The deviceIndex extra is used directly as an index into DeviceCache.
		Bundle extras = getIntent().getExtras();
		int currentDeviceIndex = extras.getInt("deviceIndex");

		device = DeviceCache.getDevices().get(currentDeviceIndex);
		deviceNameText.setText(device.name);

		// The dialog must exist before fetchSystemConfig runs, because that method shows it.
		progressDialog = new ProgressDialog(SystemConfigActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		fetchSystemConfig(device);

		// Reloads deviceConfig's date and time from the displayed text before opening the date
		// picker, so the pickers start from what is shown. For example, month text 03 is stored as
		// 2, since DatePickerDialog and Calendar count months from 0.
		devTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (deviceConfig == null) {
					return;
				}

				String timeStr = devTimeText.getText().toString();
				String[] timeStrs = timeStr.split(" ");
				String[] yMdStrs = timeStrs[0].split("-");
				String[] HmsStrs = timeStrs[1].split(":");

				deviceConfig.year = Integer.parseInt(yMdStrs[0]);
				deviceConfig.month = Integer.parseInt(yMdStrs[1]) - 1;
				deviceConfig.day = Integer.parseInt(yMdStrs[2]);
				deviceConfig.hour = Integer.parseInt(HmsStrs[0]);
				deviceConfig.minute = Integer.parseInt(HmsStrs[1]);
				deviceConfig.second = Integer.parseInt(HmsStrs[2]);

				datePickerDialog = new DatePickerDialog(
						SystemConfigActivity.this, dateSetListener,
						deviceConfig.year, deviceConfig.month,
						deviceConfig.day);
				datePickerDialog.setTitle(R.string.select_date);
				datePickerDialog.show();
			}
		});

		// The two picker listeners are assigned after the click listener that uses them. This
		// works because the fields are read only when a tap happens, after onCreate returns.
		dateSetListener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				deviceConfig.year = year;
				deviceConfig.month = monthOfYear;
				deviceConfig.day = dayOfMonth;

				// Chains straight into a 24-hour time picker; seconds keep their earlier value.
				timePickerDialog = new TimePickerDialog(
						SystemConfigActivity.this, timeSetListener,
						deviceConfig.hour, deviceConfig.minute, true);
				timePickerDialog.setTitle(R.string.select_time);
				timePickerDialog.show();
			}
		};

		timeSetListener = new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				deviceConfig.hour = hourOfDay;
				deviceConfig.minute = minute;

				// Keeps the year within 2010 to 2036; a picked year outside that range is replaced
				// by the nearest bound.
				if (deviceConfig.year > 2036) {
					deviceConfig.year = 2036;
				}
				if (deviceConfig.year < 2010) {
					deviceConfig.year = 2010;
				}

				// Only the displayed text is updated here; save or refresh parses it back into
				// deviceConfig and sends it.
				Calendar calendar = Calendar.getInstance();
				calendar.set(deviceConfig.year, deviceConfig.month,
						deviceConfig.day, deviceConfig.hour,
						deviceConfig.minute, deviceConfig.second);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String str_time = sdf.format(calendar.getTime());
				devTimeText.setText(str_time);
			}
		};

		phoneTimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceConfig == null) {
					return;
				}

				// Shows the phone's current local time, then sends the same string to the device.
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String str_time = sdf.format(calendar.getTime());
				devTimeText.setText(str_time);

				// onDeviceTimeSet closes this dialog and reports the outcome.
				progressDialog.setMessage(getString(R.string.set_dev_time));
				progressDialog.show();

				// 连接可用时在线程池中下发手机时间
				if (connection.isReady()) {
					DeviceManager.executor.execute(new SetDeviceTimeTask(connection.device, str_time));
				}
			}
		});

		// Unlike the other popups, the time zone list needs a loaded config, because a choice is
		// applied and sent immediately.
		timezoneText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceConfig == null) {
					return;
				}

				showOptionPopup(timezoneText, 0);
			}
		});

		// Rebuilds time, name and time zone in deviceConfig from the views and sends it. The popup
		// choices for ntp, disk and video were already written into deviceConfig when they were
		// picked.
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (deviceConfig == null) {
					Toast.makeText(SystemConfigActivity.this, R.string.data_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String timeStr = devTimeText.getText().toString();
				String[] timeStrs = timeStr.split(" ");
				String[] yMdStrs = timeStrs[0].split("-");
				String[] HmsStrs = timeStrs[1].split(":");

				deviceConfig.year = Integer.parseInt(yMdStrs[0]);
				deviceConfig.month = Integer.parseInt(yMdStrs[1]) - 1;
				deviceConfig.day = Integer.parseInt(yMdStrs[2]);
				deviceConfig.hour = Integer.parseInt(HmsStrs[0]);
				deviceConfig.minute = Integer.parseInt(HmsStrs[1]);
				deviceConfig.second = Integer.parseInt(HmsStrs[2]);

				deviceConfig.dvr_name = devNameEdit.getText().toString();

				String timezoneString = timezoneText.getText().toString();
				timezoneString = timezoneString.split(" ")[1];
				String[] timezoneA = timezoneString.split(":");
				int timezone_hour = Integer.parseInt(timezoneA[0]);
				int timezone_min = Integer.parseInt(timezoneA[1]);

				deviceConfig.timezone_hour = timezone_hour;
				deviceConfig.timezone_min = timezone_min;

				progressDialog.setMessage(getString(R.string.setting_system));
				progressDialog.show();

				connection.setConfig(deviceConfig);

				// A one-shot timer posts to handler after 3000 ms, so the dialog closes and a
				// finish toast shows even if onDeviceConfigSet never arrives. If the reply already
				// closed the dialog, the handler does nothing.
				Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Message msg = Message.obtain(handler);
						msg.arg1 = 0;
						msg.sendToTarget();
					}

				};
				timer.schedule(timerTask, 3000);
			}
		});

		// Performs the same steps as save: it parses the views into deviceConfig, sends it and
		// closes the dialog after 3 seconds.
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceConfig == null) {
					Toast.makeText(SystemConfigActivity.this, R.string.data_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String timeStr = devTimeText.getText().toString();
				String[] timeStrs = timeStr.split(" ");
				String[] yMdStrs = timeStrs[0].split("-");
				String[] HmsStrs = timeStrs[1].split(":");

				deviceConfig.year = Integer.parseInt(yMdStrs[0]);
				deviceConfig.month = Integer.parseInt(yMdStrs[1]) - 1;
				deviceConfig.day = Integer.parseInt(yMdStrs[2]);
				deviceConfig.hour = Integer.parseInt(HmsStrs[0]);
				deviceConfig.minute = Integer.parseInt(HmsStrs[1]);
				deviceConfig.second = Integer.parseInt(HmsStrs[2]);

				deviceConfig.dvr_name = devNameEdit.getText().toString();

				String timezoneString = timezoneText.getText().toString();
				timezoneString = timezoneString.split(" ")[1];
				String[] timezoneA = timezoneString.split(":");
				int timezone_hour = Integer.parseInt(timezoneA[0]);
				int timezone_min = Integer.parseInt(timezoneA[1]);

				deviceConfig.timezone_hour = timezone_hour;
				deviceConfig.timezone_min = timezone_min;

				progressDialog.setMessage(getString(R.string.setting_system));
				progressDialog.show();

				connection.setConfig(deviceConfig);

				Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Message msg = Message.obtain(handler);
						msg.arg1 = 0;
						msg.sendToTarget();
					}

				};
				timer.schedule(timerTask, 3000);
			}
			});
		
		// Finishes the screen without sending any edits.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SystemConfigActivity.this.finish();
			}
		});
	}
}

/*
 * Searches a chosen device's recordings for one day and plays them back. onCreate takes the device
 * from DeviceCache by the intent's index, builds the channel and date pickers, and asks the device
 * for its current time through a DeviceConnection whose reply arrives in onDeviceConfig. The
 * search button hands the device, channel and selectedCalendar to MorePlayBackView. Replies come
 * back through searchCallback, which turns each per-minute record map into segments on both time
 * bars. Picking a time on a bar in onCalendarPicked snaps it to a segment and starts playback.
 * Most state, such as selectedCalendar, selectedChannels and playbackActive, is shared between
 * these callbacks.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.PlaybackLandscapeToolbar;
import com.lorbemex.suv.business.views.TextListLayout;
import com.lorbemex.suv.business.views.TimeBar;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.ScheduleTime;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.window.MorePlayBackView;
import com.lorbemex.views.MultiChoiceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the P2PListener for the device-time connection and as the callback for both time bars;
 * the MorePlayBackView callbacks live in the searchCallback field instead.
 */
public class VideoSearchActivity extends Activity implements P2PListener, TimeBar.OnTimeChangedListener {
	
	/**
	 * Main time bar; every segment added here is also added to the toolbar's own bar, so the two
	 * show the same recordings.
	 */
	TimeBar timeBar;
	private TextView deviceNameView;
	private FrameLayout playbackWindow;
	private Button searchButton;
	private SimpleDateFormat dateFormat;
	private ProgressDialog progressDialog;
	private EditText startTimeEdit;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private DatePickerDialog.OnDateSetListener dateSetListener;

	private final String tag = "VideoSearchActivity";

	DeviceInfo device;
	/**
	 * Date and time used for searching and playback; onDeviceConfig replaces the instance, and the
	 * bar callbacks overwrite its millis.
	 */
	Calendar selectedCalendar;
	/**
	 * Only ever set to 0 here, which makes onDateSet reset the time to midnight and update
	 * startDateTime.
	 */
	private int timeMode;

	private static final int DATETIME_NOTICE = 4;

	MorePlayBackView playbackController;
	private boolean playbackActive = false;
	private PlaybackLandscapeToolbar playbackToolbar;

	private DeviceConnection timeRequest;
	
	View channelView;
	
	int channelCount;
	
	ArrayList<String> channelNames;
	/**
	 * One-based channel numbers; a search only runs when exactly one is selected.
	 */
	ArrayList<Integer> selectedChannels = new ArrayList<Integer>();
	/**
	 * Gathers the first token of each successful search reply for the summary toast, and is
	 * cleared after each toast.
	 */
	String foundChannels = "";
	
	/**
	 * Both hold today at first (00:00 and 23:59); onDateSet keeps startDateTime in step with the
	 * picked date, and the search only logs them.
	 */
	private ScheduleTime startDateTime;
	private ScheduleTime endDateTime;
	
	LinearLayout multiItemBar;
	MultiChoiceDialog channelDialog;
	MultiChoiceDialog.OnMultiChoiceListener channelSelectListener;
	ListView groupListView;
	View popupView;
	PopupWindow popupWindow;
	ArrayList<String> groupNames = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.logError("videosearch", "wwwww");


		setContentView(R.layout.video_search_activity);

		deviceNameView = (TextView)findViewById(R.id.tvDevName);
		multiItemBar = (LinearLayout)findViewById(R.id.multiItemBar1);
		timeBar = (TimeBar)findViewById(R.id.timebar_control);
		timeBar.setTimeBarCallback(this);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		playbackWindow = (FrameLayout)findViewById(R.id.displayWindow_playback);
		// One frame serves as both containers: this screen has no landscape layout.
		playbackController = new MorePlayBackView(getApplicationContext(), playbackWindow, playbackWindow, searchCallback);
		MorePlayBackView.loadResources();

		playbackToolbar = (PlaybackLandscapeToolbar)findViewById(R.id.playback_landscape_toolbar);
		playbackToolbar.initViews();
		playbackToolbar.getTimeBar().setTimeBarCallback(this);

		progressDialog = new ProgressDialog(this);
		Intent intent = getIntent();
		// Index into DeviceCache.getDevices(), defaulting to the first device.
		int deviceIndex = intent.getIntExtra("record_search", 0);
		int requestedChannel = intent.getIntExtra("channel", 0);
		
		Button retButton = (Button)findViewById(R.id.btnRet);
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (playbackActive) {
					playbackActive = false;
				}
				playbackController.stopAll();
				finish();
			}
		});

		// An index past the end falls back to 0. With an empty cache, onCreate stops here, so
		// device stays null and none of the listeners below are installed.
		if (DeviceCache.getDevices().size() != 0 && DeviceCache.getDevices().size() - 1 < deviceIndex) deviceIndex = 0;
		if (DeviceCache.getDevices().size() == 0) return;
		
		
		
		device = DeviceCache.getDevices().get(deviceIndex);
		// The channel extra is added only for a device with channels, and an extra of 0 resets the
		// list to channel 1. For example, extra 3 on a four-channel device gives [3], and extra 0
		// gives [1].
		if (device.channel != 0) selectedChannels.add(intent.getExtras().getInt("channel"));
		if (intent.getExtras().getInt("channel") == 0) {
			selectedChannels.clear();
			selectedChannels.add(1);
		}

		deviceNameView.setText(device.name);
		channelCount = device.channel;
		channelNames = new ArrayList<String>();
		
		if (requestedChannel != 0 ) {
			channelNames.add(String.valueOf(requestedChannel));
		} else {
			for (int i = 1; i <= channelCount; i++) {
				channelNames.add(String.valueOf(i));
			}
		}

		// Tapping the device name shows a centred popup listing every cached device by name;
		// picking one switches this screen to that device.
		deviceNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View anchor = deviceNameView;
				final int mode = 0;
				
				LayoutInflater layoutInflater = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 popupView = layoutInflater.inflate(R.layout.popupwindowdialog,null);
				 groupListView = (ListView)popupView.findViewById(R.id.listview_group);
				 groupNames = new ArrayList<String>();
				 
				
				for(DeviceInfo device : DeviceCache.getDevices()) {
					groupNames.add(device.name);
				}
					groupListView.setAdapter(new BaseAdapter() {
						
						@Override
						public View getView(int position, View convertView, ViewGroup arg2) {
							if (null == convertView) {
								convertView = LayoutInflater.from(VideoSearchActivity.this).inflate(R.layout.group_item_view, null);
							}
							
							TextView textView = (TextView)convertView.findViewById(R.id.groupItem);
							textView.setText(groupNames.get(position));
							return convertView;
						}
						
						@Override
						public long getItemId(int position) {
							return position;
						}
						
						@Override
						public Object getItem(int position) {
							return groupNames.get(position);
						}
						
						@Override
						public int getCount() {
							return groupNames.size();
						}
					});

				// Outside-touchable plus a background drawable lets a touch outside the popup
				// dismiss it.
				popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0); 
				popupWindow.update();

				groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int i,
							long arg3) {
						if (popupWindow != null) {
							TextView selectedGroup = (TextView)anchor;
							String selectedGroupString = groupNames.get(i);
							selectedGroup.setText(selectedGroupString);
							popupWindow.dismiss();
							// Switching device resets the selection to channel 1 and rebuilds the
							// channel bar and a dialog sized to the new channel count with item 0
							// preselected. It then re-reads the device time, stops playback and
							// clears the bar, so no old segments stay shown.
							if (mode == 0) {
								device = DeviceCache.getDevices().get(i);
								multiItemBar.removeAllViews();
								selectedChannels.clear();
								selectedChannels.add(1);
								channelNames.clear();
								channelNames.add(""+selectedChannels.get(0));
								channelCount = device.channel;
								channelView = new TextListLayout(VideoSearchActivity.this, channelNames).root;
								multiItemBar.addView(channelView);
								channelDialog = new MultiChoiceDialog(VideoSearchActivity.this, getString(R.string.choose_channel), channelCount);
								ArrayList<Integer> channelInteger = new ArrayList<Integer>();
								channelInteger.add(0);
								channelDialog.setSelectedItems(channelInteger);
								channelDialog.listener = channelSelectListener;
								
								requestDeviceTime();
								if (playbackController != null) playbackController.stopAll();
								if (timeBar != null) timeBar.reset();
							}
						}
					}
				});
				
			}
		});
		
		// Rebuilds channelNames from the first selected channel only, replacing the list built
		// above.
		channelNames.clear();
		if (selectedChannels.size() != 0) {
			channelNames.add(""+selectedChannels.get(0));
		}
		channelView = new TextListLayout(this, channelNames).root;
		// selectedChannels is replaced by the dialog's own list, so both refer to one list from
		// then on, and the bar is redrawn with one label per item.
		channelSelectListener = new MultiChoiceDialog.OnMultiChoiceListener() {
			
			@Override
			public void onSelected(ArrayList<Integer> selectedItems) {
				multiItemBar.removeAllViews();
				channelNames.clear();
				selectedChannels.clear();
				selectedChannels = selectedItems;
				for (int i = 0; i<selectedItems.size(); i++) {
					channelNames.add(String.valueOf(selectedItems.get(i)));
				}
				channelView = new TextListLayout(VideoSearchActivity.this, channelNames).root;
				multiItemBar.addView(channelView);
			}
		};
		multiItemBar.addView(channelView);
		channelDialog = new MultiChoiceDialog(this, getString(R.string.choose_channel), channelCount);
		ArrayList<Integer> channelInteger = new ArrayList<Integer>();
		// The dialog is preselected by zero-based position, so channel 3 selects item 2.
		channelInteger.add(selectedChannels.size() != 0 ? selectedChannels.get(0) - 1 : 0);
		channelDialog.setSelectedItems(channelInteger);
		channelDialog.listener = channelSelectListener;
		multiItemBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				channelDialog.show();
			}
		});
		
		// Calendar.MONTH is zero-based, so 1 is added for ScheduleTime; a March date gives m = 3.
		selectedCalendar = Calendar.getInstance();
		int y = selectedCalendar.get(Calendar.YEAR);
		int m = selectedCalendar.get(Calendar.MONTH) + 1;
		int d = selectedCalendar.get(Calendar.DAY_OF_MONTH);
		int h = 0;
		int mi = 0;
		startDateTime = new ScheduleTime(y, m, d, h, mi);
		endDateTime = new ScheduleTime(y, m, d, 23, 59);
		
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String nowTime = sdf.format(cal.getTime());
		startTimeEdit = (EditText)findViewById(R.id.edtStartTime);
		startTimeEdit.setText(nowTime);
		startTimeEdit.setOnTouchListener(new View.OnTouchListener() {
			
			// Handles the touch with input type TYPE_NULL so the soft keyboard stays hidden
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int inType = startTimeEdit.getInputType();
				startTimeEdit.setInputType(InputType.TYPE_NULL);
				startTimeEdit.onTouchEvent(event);
				startTimeEdit.setInputType(inType);
				return true;
			}
		});
		
		// The guard stops a second date dialog from opening while one is showing. The picker is
		// seeded from selectedCalendar, which by then may hold the device's date.
		startTimeEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (datePickerDialog != null && datePickerDialog.isShowing()) return;
				timeMode = 0;
				datePickerDialog = new DatePickerDialog(VideoSearchActivity.this, dateSetListener, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.setTitle(R.string.select_date);
				datePickerDialog.show();
			}
		});
		
		// Assigned after the click listener above, which reads this field only when clicked, so
		// the listener is in place by then.
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				
				// A date is ignored while a time picker is showing.
				if (timePickerDialog != null && timePickerDialog.isShowing()) return;
				// Years are clamped to the range 2010 to 2036; picking 2040 stores 2036.
				if (year > 2036) year = 2036;
				if (year < 2010) year = 2010;
				selectedCalendar.set(year, monthOfYear, dayOfMonth);
				
				if (timeMode == 0) {
					selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
					selectedCalendar.set(Calendar.MINUTE, 0);
				}
				String timeStr = dateFormat.format(selectedCalendar.getTime());
				
				if (timeMode == 0) {
					startDateTime.year = selectedCalendar.get(Calendar.YEAR);
					startDateTime.month = selectedCalendar.get(Calendar.MONTH) + 1;
					startDateTime.day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
					startDateTime.hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
					startDateTime.minute = selectedCalendar.get(Calendar.MINUTE);
					
					// Only the date part, before the space, is shown in the edit text.
					String t[] = timeStr.split(" ");
					startTimeEdit.setText(t[0]);
				}
				
				
				// The text is set again from the clamped year and picked month and day. The fixed
				// 11:12 time does not show, because the format is date-only.
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth, 11, 12, 0);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String nowTime = sdf.format(cal.getTime());
				startTimeEdit.setText(nowTime);
			}
		};
		
		searchButton = (Button)findViewById(R.id.btnSearch);
		// A search clears both bars and the playback flag first. It then needs exactly one
		// channel, and otherwise only shows a toast.
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				timeBar.reset();
				playbackToolbar.getTimeBar().reset();
				if (playbackActive) playbackActive = false;

				FileLogger.logError(tag,"sDateTime="+startDateTime+"\n"+"eDateTime ="+endDateTime);
				if (selectedChannels.size() == 0 || selectedChannels.size() > 1) {
					Toast.makeText(VideoSearchActivity.this, getString(R.string.choose_channel_error), Toast.LENGTH_SHORT).show();
				} else {
					// Stops all windows before connecting, so replies for the new search start
					// with fresh connections.
					playbackController.stopAll();
					for (int i = 0; i<selectedChannels.size(); i++) {
						playbackController.autoConnect(device, selectedChannels.get(i), searchCallback);
					}
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.finding_record));
					progressDialog.show();
					foundChannels = "";
					System.out.println("cal.hour=" + selectedCalendar.get(Calendar.HOUR_OF_DAY) + "  " + selectedCalendar.get(Calendar.MINUTE));
					// The month is passed one-based; the reply is handled in
					// searchCallback.onSearchResult.
					playbackController.playRecordings(device, selectedChannels, 
					                                  selectedCalendar.get(Calendar.YEAR),
					                                  selectedCalendar.get(Calendar.MONTH)+1,
					                                  selectedCalendar.get(Calendar.DAY_OF_MONTH),
					                                  selectedCalendar.get(Calendar.HOUR_OF_DAY),
					                                  selectedCalendar.get(Calendar.MINUTE));
				}
			}
		});
		
		// After a one-second delay, an empty message goes to uiHandler so the window count is set
		// on the main thread.
		new Thread() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					Message.obtain(uiHandler).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Runs last, after progressDialog exists, because requestDeviceTime shows it.
		requestDeviceTime();
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread's
	 * looper.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			playbackController.setWindowCount(4);
			super.handleMessage(msg);
		}

	};


	/**
	 * The progress dialog stays up until onDeviceConfig or onResult cancels it. Each call
	 * releases timeRequest and replaces it with a new connection.
	 */
	final void requestDeviceTime() {
		progressDialog.setMessage(getString(R.string.get_time));
		progressDialog.show();
		if (timeRequest != null) timeRequest.release();
		timeRequest = new DeviceConnection(device, 0, this);
		timeRequest.postRequest(9);
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		AlertDialog.Builder builder;
		switch (id) {

		case DATETIME_NOTICE:
			builder = new AlertDialog.Builder(VideoSearchActivity.this).setTitle(R.string.notice);
			builder.setMessage(R.string.select_time_notice);
			builder.setPositiveButton(R.string.positive, dialogClickListener);
			return builder.create();

		case 2:
			builder = new AlertDialog.Builder(VideoSearchActivity.this).setTitle(R.string.notice);
			builder.setMessage(R.string.select_starttime);
			builder.setPositiveButton(R.string.positive, dialogClickListener);
			return builder.create();

		case 3:
			builder = new AlertDialog.Builder(VideoSearchActivity.this).setTitle(R.string.notice);
			builder.setMessage(R.string.select_endtime);
			builder.setPositiveButton(R.string.positive, dialogClickListener);
			return builder.create();

		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the time-request connection if its reply never came.
		if (timeRequest != null) timeRequest.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Repeats from a held back key are ignored, and so is a press while playback is active,
			// which onBackPressed handles; the event still goes on to super.
			if (event.getRepeatCount() == 0 && !playbackActive) {
				playbackController.stopAll();
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (playbackActive) {
			playbackActive = false;
		} else super.onBackPressed();
	}

	@Override
	public void onStopped() {

	}

	@Override
	public void onVoiceData(byte[] data) {

	}

	@Override
	public void onDeviceConfig(DeviceExConfig config) {
		// The dialog is cancelled and the time connection released before the null check, so both
		// happen even when no config arrives; a reply to an earlier request finds it already cleared.
		progressDialog.cancel();
		if (timeRequest != null) timeRequest.release();
		timeRequest = null;
		if (config == null) return;

		// The device's fields go into Calendar.set unchanged, and the date then drives the edit
		// text, selectedCalendar and the bar's date.
		Calendar selectedCal = Calendar.getInstance();
		selectedCal.set(config.year, config.month, config.day, config.hour, config.minute, config.second);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String timeText = sdf.format(selectedCal.getTime());
		startTimeEdit.setText(timeText);
		selectedCalendar = selectedCal;

		if (timeBar != null)
			timeBar.setDate(selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onColorConfigSet(int result) {

	}

	@Override
	public int onResult(int code, String mac, int channelCount) {
		progressDialog.cancel();
		return 0;
	}

	@Override
	public void onDeviceConfigSet(int result) {

	}

	@Override
	public void onNetworkConfigSet(int result) {

	}

	@Override
	public void onChannelConfigSet(int state) {

	}

	@Override
	public void onDeviceTimeSet(int state) {

	}

	/**
	 * Counts search replies until it matches the number of selected channels.
	 */
	private int responseCount = 0;
	private MorePlayBackView.Listener searchCallback = new MorePlayBackView.Listener() {
		@Override
		public void onPlaybackMinute() {
			// The bar steps a minute on and snaps to a segment before its time is read, so playback
			// starts on recorded footage with seconds 0.
			timeBar.stepForward();
			timeBar.snapToSegment();
			// The snapped bar time becomes the new playback time, with the month made one-based.
			selectedCalendar.setTimeInMillis(timeBar.calendar.getTimeInMillis());
			playbackController.setPlaybackTime(
                                                   selectedCalendar.get(Calendar.YEAR),
						  selectedCalendar.get(Calendar.MONTH)+1,
						  selectedCalendar.get(Calendar.DAY_OF_MONTH),
						  selectedCalendar.get(Calendar.HOUR_OF_DAY),
						  selectedCalendar.get(Calendar.MINUTE), 0);
		}

		@Override
		public void onOffline() {
			// Closes the spinner left open by the search or time request before telling the user
			// the device is unreachable.
			progressDialog.cancel();
			Toast.makeText(getApplicationContext(), getString(R.string.Unconnect), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSearchResult(String message) {
			// A reply containing "-1" counts as a miss; any other adds its first space-separated
			// token, so a reply "2 …" adds " 2".
			if (!message.contains("-1")) {
				 String[] str = message.split(" ");
				 foundChannels += " " + str[0];
			}
			responseCount++;
			// With one channel, the first reply completes the search; the counters reset here for
			// the next search.
			if (responseCount < selectedChannels.size()) return;
			Toast.makeText(getApplicationContext(), foundChannels.equals("") ? getString(R.string.search_fail) :  getString(R.string.channel) + foundChannels + getString(R.string.search_success),Toast.LENGTH_SHORT).show();
			foundChannels = "";
			responseCount = 0;
			progressDialog.cancel();
			
			// The map and calendar come from the current playback window, so segments follow that
			// window's search.
			byte[] schedules = playbackController.getCurrentWindow().recordMap;
			Calendar cal = playbackController.getCurrentWindow().playbackCalendar;
			timeBar.reset();
			if (schedules == null)
			{
				System.out.println("data == null");
				return;
			}
			// Each entry flags one minute of the day that has a recording
			for (int i = 0; i < schedules.length; ++i)
			{
				if (schedules[i] == 1)
				{
					// Index i becomes a one-minute segment at i/60 hours and i%60 minutes; i = 725
					// gives 12:05 to 12:06. At i = 59, minute 60 rolls over to 01:00 in the
					// lenient Calendar.
					int hour = i / 60;
					int min = i % 60;
					Calendar st = Calendar.getInstance();
					st.set(Calendar.YEAR, cal.get(Calendar.YEAR));
					st.set(Calendar.MONTH, cal.get(Calendar.MONTH));
					st.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
					st.set(Calendar.HOUR_OF_DAY, hour);
					st.set(Calendar.MINUTE, min);
					st.set(Calendar.SECOND, 0);
					
					Calendar et = Calendar.getInstance();
					et.set(Calendar.YEAR, cal.get(Calendar.YEAR));
					et.set(Calendar.MONTH, cal.get(Calendar.MONTH));
					et.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
					et.set(Calendar.HOUR_OF_DAY, hour);
					et.set(Calendar.MINUTE, min + 1);
					et.set(Calendar.SECOND, 0);
					
					// Runs once for each flagged minute, with the same arguments each time.
					timeBar.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1);
					timeBar.addSegment(st, et);
					playbackToolbar.getTimeBar().addSegment(st, et);
				}
			}
			// Moves the bar's display to the window's calendar after all segments are added.
			timeBar.setDisplayTime(cal);
		}
		
		@Override
		public void onWindowSelected(byte[] schedules, Calendar c) {
			timeBar.reset();
			if (schedules == null)
			{
				System.out.println("data == null");
				return;
			}
			// Each entry flags one minute of the day that has a recording
			for (int i = 0; i < schedules.length; ++i)
			{
				if (schedules[i] == 1)
				{
					int hour = i / 60;
					int min = i % 60;
					Calendar st = Calendar.getInstance();
					st.set(Calendar.YEAR, c.get(Calendar.YEAR));
					st.set(Calendar.MONTH, c.get(Calendar.MONTH));
					st.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
					st.set(Calendar.HOUR_OF_DAY, hour);
					st.set(Calendar.MINUTE, min);
					st.set(Calendar.SECOND, 0);
					
					Calendar et = Calendar.getInstance();
					et.set(Calendar.YEAR, c.get(Calendar.YEAR));
					et.set(Calendar.MONTH, c.get(Calendar.MONTH));
					et.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
					et.set(Calendar.HOUR_OF_DAY, hour);
					et.set(Calendar.MINUTE, min + 1);
					et.set(Calendar.SECOND, 0);
					
					timeBar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1);
					timeBar.addSegment(st, et);
					playbackToolbar.getTimeBar().addSegment(st, et);
				}
			}
			timeBar.setDisplayTime(c);
			
		}
	};

	@Override
	public void onNetworkConfig(NetworkConfig config) {

	}


	@Override
	public void onColorConfig(ColorConfig config) {
	}

	@Override
	public void onChannelConfig(ChannelConfig config) {
	}

	@Override
	public void onFrame(FramePacket frame) {
	}

	@Override
	public void onCalendarPicked(Calendar cal) {
		// Only the day-of-month fields are compared; a pick on another day shows a toast and is
		// ignored.
		if (cal.get(Calendar.DATE) != (selectedCalendar.get(Calendar.DATE))) {
			Toast.makeText(getApplicationContext(), getString(R.string.not_in_today), Toast.LENGTH_SHORT).show();
			return;
		}
		byte[] schedules = playbackController.getCurrentWindow().recordMap;
		if (schedules == null) return;
		// ORing every entry tells whether any minute is recorded; an all-zero map leaves playback
		// unchanged.
		int flag = 0;
		for (int i = 0; i<schedules.length; i++) {
			flag |= schedules[i];
		}
		if (flag == 0) return;
		// The picked time is snapped to a recorded segment before playback is set, and its seconds are
		// passed on as well.
		selectedCalendar.setTimeInMillis(timeBar.snapToSegment());
		playbackController.setPlaybackTime(
                                           selectedCalendar.get(Calendar.YEAR),
				  selectedCalendar.get(Calendar.MONTH)+1,
				  selectedCalendar.get(Calendar.DAY_OF_MONTH),
				  selectedCalendar.get(Calendar.HOUR_OF_DAY),
				  selectedCalendar.get(Calendar.MINUTE),
				  selectedCalendar.get(Calendar.SECOND));
		// The flag makes the next back press stop at clearing it rather than leaving the screen.
		playbackActive = true;
		playbackController.startPlayback();
	}
}

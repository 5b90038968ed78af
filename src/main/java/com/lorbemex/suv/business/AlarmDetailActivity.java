/*
 * Shows stored alarm logs grouped by date, device or alarm type, and fetches newer alarms from a
 * server when the screen opens and on pull-to-refresh. A background thread sends a
 * GetAlarmDetailRequest with the user id and a window from the saved temp time up to now.
 * queryCallback turns the JSON reply into AlarmLog entries, adds them to AlarmLogStore and redraws
 * the grouping of the current tab. showAlarms sorts and splits alarmItems through groupAlarms,
 * then builds one TitledListView per group and records each log's view in itemGroupMap. An edit
 * mode, held in editMode, selectedItems and each adapter's selectMode, lets the user mark logs and
 * delete them from both the views and the store.
 */
package com.lorbemex.suv.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.GetAlarmDetailRequest;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.AlarmLog;
import com.lorbemex.suv.storage.AlarmLogComparator;
import com.lorbemex.suv.storage.AlarmLogStore;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.business.views.AlarmLogAdapter;
import com.lorbemex.suv.business.views.TitledListView;
import com.lorbemex.views.ButtonBar;
import com.lorbemex.suv.util.FileLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDetailActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = "AlarmDetailActivity";

	private LinearLayout contentLayout;

	/**
	 * One listener is shared by every group view; it shows a detail dialog in normal mode and
	 * toggles a log's selection in edit mode.
	 */
	private TitledListView.ItemClickListener groupClickListener;

	/**
	 * Scratch state for the group being built inside the showAlarms loop; it has no meaning
	 * outside that loop.
	 */
	private String currentTitle;
	private AlarmLogAdapter currentAdapter;
	private TitledListView currentGroupView;

	private AlarmLogStore alarmLogStore;

	private TextView emptyTipView;

	private Button btnEdit;
	private Button btnCancel;
	private Button btnAllSelect;
	private TextView deleteCountText;
	private boolean editMode = false;
	private boolean allSelected = false;

	private RelativeLayout deleteLayout;

	private Button btnReturn;

	/**
	 * Runs of alarmItems that share a grouping key; groupAlarms fills it and showAlarms may
	 * reorder it into display order.
	 */
	private ArrayList<ArrayList<AlarmLog>> groupedAlarms = new ArrayList<ArrayList<AlarmLog>>();
	/**
	 * Stays null until the first showAlarms loads it from the store; each regrouping sorts it in
	 * place.
	 */
	private ArrayList<AlarmLog> alarmItems = null;
	private HashSet<AlarmLog> selectedItems = new HashSet<AlarmLog>(); // 保存已选择的项
	/**
	 * Both collections are rebuilt by every showAlarms; itemGroupMap lets the delete handler find
	 * the view that holds a given log.
	 */
	private ArrayList<TitledListView> groupViews = new ArrayList<TitledListView>();
	private HashMap<AlarmLog, TitledListView> itemGroupMap = new HashMap<AlarmLog, TitledListView>();

	private PushPrefs settingsStore;
	
	ProgressDialog progressDialog;
	private GetAlarmDetailRequest queryTask;
	private ServerUrlResolver taskQueue = new ServerUrlResolver();
	
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Upper end of the current query window; on a successful reply it becomes the saved temp time,
	 * so the next query starts there.
	 */
	private long queryTime;
	/**
	 * 0 = time, 1 = dev, 2 = type; the query callback reads it to redraw with the same grouping
	 * the user last picked.
	 */
	private int sortMode = 0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_detail_activity);

		alarmLogStore = new AlarmLogStore(getApplicationContext(),
				"alarmlog.xml");

		settingsStore = new PushPrefs(getApplicationContext());
		// The base URL has to be set before the first request is queued below.
		taskQueue.setBaseUrl(settingsStore.getServerUrl());
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		//下拉刷新
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.id_swipe_ly);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);		
	
        // Captured here and reused by the callback when it saves the temp time, so the saved value
        // matches the window that was requested.
        queryTime = new Date().getTime();
		
		// The request is built and queued off the main thread; queryCallback later closes the
		// progress dialog and the refresh spinner.
		new Thread(){
			@Override
			public void run() {
				queryTask = new GetAlarmDetailRequest(queryCallback);	
				queryTask.setQueryParams(settingsStore.getUserId(), settingsStore.getTempTime(), queryTime);
				taskQueue.sendAsync(queryTask);	
			};		
		}.start();	
			
		LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
		ButtonBar tabBar = new ButtonBar(this, R.drawable.tabf);
		tabBar.row.setBackgroundResource(R.drawable.tabn);

		// 时间段
		tabBar.addButton(getResources().getString(R.string.time),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlarms("time");
						sortMode = 0;
					}
				});

		// 设备
		tabBar.addButton(getResources().getString(R.string.dev),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlarms("dev");
						sortMode = 1;
					}
				});

		// 报警类型
		tabBar.addButton(getResources().getString(R.string.type),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlarms("type");
						sortMode = 2;
					}
				});
		// first tab starts out selected
		tabBar.row.getChildAt(0).setPressed(true);
		// The pressed background is applied only when the bar has a nonzero background resource.
		if (tabBar.backgroundResId != 0) {
			tabBar.row.getChildAt(0).setBackgroundResource(tabBar.backgroundResId);
		}
		tabBar.selectedView = tabBar.row.getChildAt(0);
		bottom.addView(tabBar.row);

		contentLayout = (LinearLayout) findViewById(R.id.content);

		// In edit mode a tap only toggles selection and updates the delete count; otherwise it
		// shows the log's details and marks it read.
		groupClickListener = new TitledListView.ItemClickListener() {
			@Override
			public void onListItemClick(TitledListView titledListView, int position) {
				AlarmLog log = titledListView.adapter
						.getEntry(position);
				if (!editMode) {
					String okBtn = getResources().getString(R.string.confirm);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					AlertDialog dlg = new AlertDialog.Builder(
							AlarmDetailActivity.this)
							.setTitle(R.string.alarm)
							.setMessage(
									getResources().getText(
											R.string.alarm_dialog_time)
											+ "："
											+ log.date
											+ " "
											+ log.time
											+ "\n"
											+ getResources().getText(
													R.string.alarm_dialog_devicename)
											+ "："
											+ log.devName
											+ "\n"
											+ getResources().getText(
													R.string.channel)
											+ "："
											+ log.channel
											+ "\n"
											+ getResources().getText(
													R.string.alarm_dialog_type)
											+ "："
											+ log.type)
							.setPositiveButton(okBtn, listener).create();
					dlg.show();
					// A log is marked read and the store saved only on its first viewing, so
					// repeat taps cost no write.
					if (!log.read) {
						log.read = true;
						titledListView.adapter.notifyDataSetChanged();
						alarmLogStore.save();
					}
				} else {
					// Any toggle first clears the all-selected state; the check below restores it
					// when the selection covers every log, e.g. with 3 logs and 2 selected,
					// tapping the third makes the size 3.
					if (allSelected) {
						allSelected = false;
						btnAllSelect
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.allselectbuttonselector));
					}
					// The set and the marked flag change together: an unmarked log is added, a
					// marked one removed, and the flag flips afterwards.
					if (!log.marked) {
						selectedItems.add(log);
					} else {
						selectedItems.remove(log);
					}
					if (selectedItems.size() == alarmItems.size()) {
						allSelected = true;
						btnAllSelect
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.allnotselectselector));
					}
					log.marked = !log.marked;
					titledListView.adapter.notifyDataSetChanged();
					deleteCountText.setText(String.format(
							getResources()
									.getText(R.string.delete).toString()
									+ "(%d)", selectedItems.size()));
				}

			}
		};

		// Built once and added to contentLayout whenever no logs remain to show.
		emptyTipView = new TextView(this);
		emptyTipView.setText(R.string.no_alarmlog_tip);
		emptyTipView.setTextSize(18);
		emptyTipView.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		emptyTipView.setLayoutParams(params);

		// Stored logs are drawn at once, and the progress dialog stays up until the server reply
		// reaches queryCallback.
		showAlarms("time");
		
		progressDialog.setMessage(getResources().getString(R.string.alarm_reveive_ing));
		progressDialog.show();

		btnEdit = (Button) findViewById(R.id.btnEdit);

		// 全选
		btnAllSelect = (Button) findViewById(R.id.btnAllSelect);
		btnAllSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between marking every log in every group and clearing all marks; the
				// delete count is refreshed either way.
				allSelected = !allSelected;
				if (allSelected) {
					// 全选
					btnAllSelect.setBackgroundResource(R.drawable.allnotselectselector);
					for (TitledListView view : groupViews) {
						for (AlarmLog log : view.adapter.entries) {
							selectedItems.add(log);
						}
						for (AlarmLog log : view.adapter.entries) {
							log.marked = true;
						}
						view.adapter.notifyDataSetChanged();
					}
				} else {
					// 全不选
					btnAllSelect.setBackgroundResource(R.drawable.allselectbuttonselector);
					for (TitledListView view : groupViews) {
						selectedItems.clear();
						for (AlarmLog log : view.adapter.entries) {
							log.marked = false;
						}
						view.adapter.notifyDataSetChanged();
					}
				}
				deleteCountText.setText(String.format(
						getResources().getText(R.string.delete).toString()
								+ "(%d)", selectedItems.size()));

			}
		});

		// 取消
		btnCancel = (Button) findViewById(R.id.btnCancel);

		deleteLayout = (RelativeLayout) findViewById(R.id.del);
		deleteCountText = (TextView) findViewById(R.id.tvDel);

		// Entering edit mode switches every adapter to selectMode 1; showAlarms also does so for
		// adapters it rebuilds while editMode is set.
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAllSelect.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.allselectbuttonselector));// 全选按钮背景
				deleteCountText.setText(getResources()
						.getText(R.string.delete).toString() + "(0)");// 删除按钮字样
				editMode = true;

				selectedItems.clear();

				btnEdit.setVisibility(View.GONE);
				btnReturn.setVisibility(View.GONE);
				btnAllSelect.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.VISIBLE);

				for (TitledListView view : groupViews) {
					view.adapter.selectMode = 1;
					view.adapter.notifyDataSetChanged();
				}
			}
		});

		// 取消
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the logs in selectedItems carry a mark, so unmarking those resets every row
				// before the adapters return to selectMode 0.
				editMode = false;

				btnAllSelect.setVisibility(View.GONE);
				btnReturn.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.GONE);

				for (AlarmLog log : selectedItems) {
					log.marked = false;
				}
				for (TitledListView view : groupViews) {
					view.adapter.selectMode = 0;
					view.adapter.notifyDataSetChanged();
				}
				selectedItems.clear();

			}
		});

		// 删除
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, a toast is shown and edit mode stays on.
				if (selectedItems.size() == 0) {
					Toast.makeText(AlarmDetailActivity.this.getApplicationContext(),
							R.string.no_flie_selected,
							Toast.LENGTH_SHORT).show();
				} else {
					// Each selected log leaves alarmItems and its group's adapter, found through
					// itemGroupMap; a group left with no entries loses its view.
					for (AlarmLog log : selectedItems) {
						alarmItems.remove(log);
						TitledListView view = itemGroupMap.get(log);
						AlarmLogAdapter adapter = view.adapter;
						adapter.entries.remove(log);
						adapter.notifyDataSetChanged();
						if (adapter.entries.size() == 0) {
							contentLayout.removeView(view.rootLayout);
						}
					}
					// The remaining groups leave select mode and recompute their heights after
					// their rows have shrunk.
					for (TitledListView view : groupViews) {
						view.adapter.selectMode = 0;
						view.adapter.notifyDataSetChanged();
						view.refreshViewHeight();
					}
					btnCancel.setVisibility(View.GONE);
					btnEdit.setVisibility(View.VISIBLE);
					btnAllSelect.setVisibility(View.GONE);
					btnReturn.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.GONE);
					editMode = false;
					
					// The same logs are removed from the store's list and saved; if nothing is
					// left, the empty tip takes the cleared space.
					AlarmLogStore store = alarmLogStore;
					for (AlarmLog log : selectedItems) {
						store.alarmLogs.remove(log);
					}
					store.save();
					if (alarmItems.isEmpty()) {
						contentLayout.addView(emptyTipView);
					}
				}
			}
		});

		// btnEdit and btnCancel use this button only inside click handlers, which run after
		// onCreate has assigned it.
		btnReturn = (Button)findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlarmDetailActivity.this.finish();
			}
		});
	}

	/**
	 * Handles both the first query and each refresh; it closes the dialog and spinner before it
	 * reads the result.
	 */
	private NetMessage.Callback queryCallback = new NetMessage.Callback() {
		
		@Override
		public void onResult(NetMessage.BaseRequest request, int result) {
			progressDialog.cancel();
        	refreshLayout.setRefreshing(false);
			// A result of -1 or a reply of another request class shows the network toast; a reply
			// with a nonzero errorCode or null details shows nothing more.
			if (request.getClass() == GetAlarmDetailRequest.class && result != -1) {
				GetAlarmDetailRequest logRequest = (GetAlarmDetailRequest) request;
				if (logRequest.errorCode == 0 && logRequest.alarmDetails != null) {
					if (logRequest.alarmDetails.length() == 0) {
						Toast.makeText(getApplicationContext(), getString(R.string.not_found_new_data), Toast.LENGTH_SHORT).show();
						
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.get_alarm_info_succeed), Toast.LENGTH_SHORT).show();
					}
					// The temp time moves forward even when the reply is empty, so the same window
					// is not fetched again; a trailing stop entry may override it below.
					settingsStore.setTempTime(queryTime);
					try {		
						for (int i = 0; i < logRequest.alarmDetails.length(); i++) {
							JSONObject jsonObject = logRequest.alarmDetails.getJSONObject(i);
							// a trailing entry with channel -1 carries the stop time
							if (i == logRequest.alarmDetails.length()-1 && jsonObject.getInt("channel") == -1) {
								// If parsing fails, the temp time stays at queryTime; the break
								// keeps the stop entry from becoming a log.
								String time = jsonObject.getString("datetime");
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									Date date =  format.parse(time);
									settingsStore.setTempTime(date.getTime());
									System.out.println("stopTime ==" + date.getTime());

								} catch (ParseException e2) {
									e2.printStackTrace();
								}
								break;
							}	
							AlarmLog log = new AlarmLog();		
							
							// Codes 2 to 8 map to localized names; any other code leaves log.type
							// as AlarmLog sets it.
							String type = jsonObject.getString("type");
							if (type.equals("2")) {
								log.type = getString(R.string.motion_detect);
							} else if (type.equals("3")) {
								log.type = getString(R.string.video_sight_loss);
							}else if (type.equals("4")) {
								log.type = getString(R.string.dev_exception);
							}else if (type.equals("5")) {
								log.type = getString(R.string.video_tamper);
							}else if (type.equals("6")) {
								log.type = getString(R.string.hdd_formate);
							}else if (type.equals("7")) {
								log.type = getString(R.string.user_login);
							}else if (type.equals("8")) {
								log.type = getString(R.string.switch_quantity_probe);
							}
							
							log.channel =  jsonObject.getInt("channel");							
							
							// The date and time halves are split at the first space; the date half
							// later serves as the key for the time grouping.
							String[] datetime = jsonObject.getString("datetime").toString().split(" ");
							
							log.date = datetime[0];
							log.time = datetime[1];
							
							// The description field holds a JSON string with a deviceID, matched
							// against the cached devices' serialKey; when several match, the last
							// one supplies the name.
							JSONObject jsonObj = new JSONObject(jsonObject.getString("description"));
							String deviceId = jsonObj.getString("deviceID");
							for (int j = 0; j < DeviceCache.getDevices().size(); j++) {
								if (DeviceCache.getDevices().get(j).serialKey != null && DeviceCache.getDevices().get(j).serialKey.equals(deviceId)) {
									log.devName = DeviceCache.getDevices().get(j).name;
								}
							}	
							log.description = jsonObject.getString("description");
							// Logs whose device is not in DeviceCache are dropped, which keeps
							// devName non-null for the dev grouping.
							if (log.devName != null) {
								alarmLogStore.insertFirst(log);
							}
						}
						// The store is saved once after the loop; a JSONException skips both this
						// save and the redraw.
						alarmLogStore.save();

						if (sortMode == 0) {
							showAlarms("time");
						} else if (sortMode == 1) {
							showAlarms("dev");
						} else if (sortMode == 2) {
							showAlarms("type");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			} else {
				Toast.makeText(AlarmDetailActivity.this, R.string.Toast_checkNetConnect, Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	/**
	 * Rebuilds every group view from scratch for the given key, "time", "dev" or "type", and keeps
	 * the current edit mode.
	 */
	private void showAlarms(String type) {
		itemGroupMap.clear();
		groupViews.clear();
		contentLayout.removeAllViews();
		// Later calls keep the list already in memory instead of reloading it from the store.
		if (alarmItems == null) {
			alarmItems = alarmLogStore.load();
		}
		if (alarmItems.size() == 0) {
			contentLayout.addView(emptyTipView);
			return;
		}
		if (type.equals("time")) {
			groupAlarms("time");
			// newest dates first
			ArrayList<ArrayList<AlarmLog>> groupListTemp = new ArrayList<ArrayList<AlarmLog>>();
			// Reverses the group order, e.g. groups [A, B, C] become [C, B, A].
			for (int i = 0; i < groupedAlarms.size(); i++) {
				groupListTemp.add(groupedAlarms.get(groupedAlarms.size() - 1 - i));
			}
			groupedAlarms.clear();
            groupedAlarms.addAll(groupListTemp);
            groupListTemp.clear();
		} else if (type.equals("dev")) {
			groupAlarms("dev");
		} else if (type.equals("type")) {
			groupAlarms("type");
		}
		contentLayout.removeAllViews();

		// Each group has at least one log by construction, so its first entry supplies the title.
		for (ArrayList<AlarmLog> logList : groupedAlarms) {
			FileLogger.logError("logList size", ""+logList.size());
			if (type.equals("time")) {
				currentTitle = logList.get(0).date;
				System.out.println("title===" + currentTitle);
				currentAdapter = new AlarmLogAdapter(this, logList, "time");
			} else if (type.equals("dev")) {
				currentTitle = logList.get(0).devName;
				currentAdapter = new AlarmLogAdapter(this, logList, "dev");
			} else if (type.equals("type")) {
				currentTitle = logList.get(0).type;
				currentAdapter = new AlarmLogAdapter(this, logList, "type");

			}
			
			currentGroupView = new TitledListView(this, currentTitle,
					groupClickListener);
			if (editMode) {
				currentAdapter.selectMode = 1;
			}
			currentGroupView.adapter = currentAdapter;
			currentGroupView.listView.setAdapter(currentGroupView.adapter);
			currentGroupView.refreshViewHeight();

			// Every log points at the view that now holds it, which the delete handler relies on.
			for (AlarmLog item : logList) {
				itemGroupMap.put(item, currentGroupView);
			}
			contentLayout.addView(currentGroupView.rootLayout);
			groupViews.add(currentGroupView);
		}
	}
	
	/**
	 * Sorts alarmItems in place with the comparator for the key, then starts a new group whenever
	 * the key differs from the previous log's; e.g. dates d1, d1, d2 give [d1, d1] and [d2]. Equal
	 * keys that the sort does not place together end up in separate groups. It reads
	 * alarmItems.get(0), so the list must not be empty; showAlarms returns early in that case.
	 */
	private void groupAlarms(String type) {
		groupedAlarms.clear();
		AlarmLogComparator comparator = new AlarmLogComparator(type);
		Collections.sort(alarmItems, comparator);

		if (type.equals("time")) {
			String groupKey = alarmItems.get(0).date;
			ArrayList<AlarmLog> logList = new ArrayList<AlarmLog>();
			groupedAlarms.add(logList);
			for (AlarmLog alarmLog : alarmItems) {
				if (alarmLog.date.equals(groupKey)) {
					logList.add(alarmLog);
				} else {
					logList = new ArrayList<AlarmLog>();
					groupedAlarms.add(logList);
					logList.add(alarmLog);
					groupKey = alarmLog.date;
				}
			}
		} else if (type.equals("dev")) {
			// If the first log has no device name, no groups are made and showAlarms draws
			// nothing.
			String groupKey = alarmItems.get(0).devName;
			if (groupKey == null) {
				return;
			}
			ArrayList<AlarmLog> logList = new ArrayList<AlarmLog>();
			groupedAlarms.add(logList);
			for (AlarmLog alarmLog : alarmItems) {
				if (alarmLog.devName.equals(groupKey)) {
					logList.add(alarmLog);
				} else {
					logList = new ArrayList<AlarmLog>();
					groupedAlarms.add(logList);
					logList.add(alarmLog);
					groupKey = alarmLog.devName;
				}
			}
		} else if (type.equals("type")) {
			String groupKey = alarmItems.get(0).type;
			ArrayList<AlarmLog> logList = new ArrayList<AlarmLog>();
			groupedAlarms.add(logList);
			for (AlarmLog alarmLog : alarmItems) {
				if (alarmLog.type.equals(groupKey)) {
					logList.add(alarmLog);
				} else {
					logList = new ArrayList<AlarmLog>();
					groupedAlarms.add(logList);
					logList.add(alarmLog);
					groupKey = alarmLog.type;
				}
			}
		} 

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
	@Override
	public void onRefresh() {
		// Same request as in onCreate, except that the window end is taken inside the thread;
		// queryCallback stops the refresh spinner.
		new Thread(){
			@Override
			public void run() {	
				queryTime = new Date().getTime();
				queryTask = new GetAlarmDetailRequest(queryCallback);
				queryTask.setQueryParams(settingsStore.getUserId(), settingsStore.getTempTime(), queryTime);
				taskQueue.sendAsync(queryTask);	
			};		
		}.start();
	}
	
	@Override
	protected void onResume() {
		// Clears the status-bar notification with id 2 each time this screen comes to the front.
		NotificationManager nManager = (NotificationManager) 
				this.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(2);
		super.onResume();
	}

}

/*
 * Shows the saved devices as a list, with a stack of account panels (user manager, login,
 * register, password retrieval, log-off) above it, and sends list taps to DevManagerActivity.
 * buildRows turns DeviceCache into one map per device plus a blank trailing row and feeds them to
 * a DeviceListAdapter. onResume and the account callbacks rebuild those rows so the list follows
 * the cache. The account panels share one container and are switched by flipping visibility,
 * driven by NavClickListener for buttons inside the panels and by the PageCallback methods the
 * panels call back into. A long press deletes a device from disk, DeviceManager and the cache,
 * then runs SyncManager and, for cloud devices, CloudSync on a background thread.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.account.ui.CloudSync;
import com.lorbemex.suv.account.ui.LogOffView;
import com.lorbemex.suv.account.ui.LoginView;
import com.lorbemex.suv.account.ui.PageCallback;
import com.lorbemex.suv.account.ui.RegisterView;
import com.lorbemex.suv.account.ui.RetrievePasswordView;
import com.lorbemex.suv.account.ui.UserManagerView;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.DeviceListAdapter;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements PageCallback so the account panels built in onCreate, which are handed this activity,
 * can report their steps back here.
 */
public class DevList extends Activity implements PageCallback{

	private ListView deviceListView = null;
	public static Vector<DeviceInfo> devices =  null;
	SimpleAdapter deviceAdapter = null;
	/**
	 * Backing rows for deviceAdapter; buildRows clears and refills this same list in place, so the
	 * adapter keeps its reference and only needs notifyDataSetChanged.
	 */
	List<Map<String, Object>> deviceRows = new Vector<Map<String, Object>>();
	
	PushPrefs storage;

	UserManagerView userManagerPanel;
	RegisterView enrollPanel;
	RelativeLayout container;
	LoginView loginPanel;
	LogOffView logOffPanel;
	RetrievePasswordView retrievePanel;
	CheckedTextView registerUserView;// 注册帐户
	CheckedTextView helpUserView; // 找回密码
	Button loginBackButton;
	Button enrollBackButton;
	Button retrieveBackButton;
	
	/**
	 * Copied from the device being deleted before its cache entry is removed, so the background
	 * sync thread can still read them afterwards.
	 */
	String pendingDeviceId;
	String pendingDeviceAddress;
	Boolean pendingCloud;
	
	/**
	 * Handles the buttons inside each row; the clicked view's tag carries the row position, and
	 * the device is looked up in DeviceCache only when that position is in range.
	 */
	DeviceListAdapter.ItemClickListener rowButtonListener = new DeviceListAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View v) {
			String message = "";
			int itemPos = (Integer)v.getTag();
			DeviceInfo device = null;
			if(DeviceCache.getDevices().size()>itemPos)
				device = DeviceCache.getDevices().get(itemPos);
			switch(v.getId()){
			case R.id.btn_set:
				message = "设置"+device.name;
				break;
			case R.id.btn_play:
				message = "播放"+device.name;
				break;
			case R.id.btn_playback:
				message = "回放"+device.name;
				break;
			case R.id.btn_share:
				message = "分享未实现";
				break;
			case R.id.btn_message:
				message = "信息"+device.name;
				break;
			// The add image opens DevManagerActivity without a device extra, the same as the top
			// add button.
			case R.id.add_device_imageview:
				Toast.makeText(DevList.this, "跳转添加界面", 
						Toast.LENGTH_SHORT).show();
				Intent intent=new Intent();
				intent.setClass(DevList.this, DevManagerActivity.class);
				startActivity(intent);
				return;
			default:
				return;
			}
			Toast.makeText(DevList.this, message, 
					Toast.LENGTH_SHORT).show();;
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist1);
		container = (RelativeLayout) findViewById(R.id.account_container);

		storage = new PushPrefs(this);
		userManagerPanel = new UserManagerView(this, this, storage.getUserOnline());
		loginPanel = new LoginView(this, this);
		enrollPanel = new RegisterView(this, this);
		retrievePanel = new RetrievePasswordView(this);

		container.addView(userManagerPanel);
		container.addView(loginPanel);
		container.addView(enrollPanel);
		container.addView(retrievePanel);

		container.setVisibility(View.GONE);

		// The account container becomes visible only if some cached device is named lomen;
		// otherwise it stays gone along with every panel inside it.
		if (DeviceCache.getDeviceCount() > 0) {
			for (int i = 0; i < DeviceCache.getDeviceCount(); i++) {
				if (DeviceCache.getDevices().get(i).name.equals("lomen")) {
					container.setVisibility(View.VISIBLE);
					break;
				}
			}
		}

		// A missing extra becomes "1", which takes the else branch: user manager shown, login
		// hidden. Only "AccountRegiester" starts on the login panel instead.
		String value = getIntent().getStringExtra("value");
		if (value == null) {
			value = "1";
		}
		if (value.equals("AccountRegiester")) {
			userManagerPanel.setVisibility(View.GONE);
		} else {
			loginPanel.setVisibility(View.GONE);
		}
		enrollPanel.setVisibility(View.GONE);
		retrievePanel.setVisibility(View.GONE);

		loginBackButton = loginPanel.getBackButton();
		enrollBackButton = enrollPanel.getBackButton();
		registerUserView = loginPanel.getRegisterUserTextView();
		helpUserView = loginPanel.getHelpUserTextView();

		retrieveBackButton = retrievePanel.getRetrieveBackButton();

		// 设置监听
		loginBackButton.setOnClickListener(new NavClickListener());
		// Each view gets its own NavClickListener; the listener keeps no state and dispatches on
		// the view id, so a shared instance would behave the same.
		registerUserView.setOnClickListener(new NavClickListener());
		enrollBackButton.setOnClickListener(new NavClickListener());
		helpUserView.setOnClickListener(new NavClickListener());
		retrieveBackButton.setOnClickListener(new NavClickListener());

		ImageView addButton = (ImageView) findViewById(R.id.add_button);
		Button back = (Button) findViewById(R.id.back_button);

		addButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(DevList.this, DevManagerActivity.class);
				startActivity(intent);
			}
		});
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		deviceListView = (ListView) findViewById(R.id.listView1);
		// Only these four keys are bound through the from/to arrays; the other keys buildRows puts
		// into each row are not part of this mapping.
		deviceAdapter = new DeviceListAdapter(this, deviceRows,
				new String[] { "devName", "addString", "DevIcon",
						"state" }, new int[] { R.id.device_name_textview, R.id.device_id_textview, R.id.device_show_imageview,R.id.device_status_textview });
		((DeviceListAdapter)deviceAdapter).clickListener=rowButtonListener;
		// Returning false hands the value back to SimpleAdapter's default binding; only a Bitmap
		// going into an ImageView, as DevIcon is for real device rows, is set here directly.
		deviceAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {       

			@Override
			public boolean setViewValue(View view, Object data,
		                    String textRepresentation) {       
		       if (!((view instanceof ImageView)&&(data instanceof Bitmap))) {       
				   return false;      
	           }      
	           FileLogger.logError("Devlist", "!!11111111111111111111111");
	           ImageView img = (ImageView)view;       
	           Bitmap mp = (Bitmap)data;       
	           img.setImageBitmap(mp);       
	           return true;             
	        }
			}); 

		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The trailing blank row, whose position equals the device count, has no device
				// to edit.
				if (position >= DeviceCache.getDeviceCount()) return;
				// The list position doubles as the index into DeviceCache, which holds because
				// buildRows adds rows in cache order.
				Intent intent = new Intent(DevList.this, DevManagerActivity.class);
				intent.putExtra("device", position);
				startActivity(intent);
			}

		});
		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// Returning false for the blank row leaves the long press unhandled, so no dialog
				// opens.
				if (position >= DeviceCache.getDeviceCount()) return false;
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DevList.this);
				String deleteStr = getString(R.string.delete_device);
				alertBuilder.setTitle(deleteStr
						+ ":"
						+ DeviceCache.getDevices().get(position).name
						+ "?");

				alertBuilder.setPositiveButton(getString(R.string.delete), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
                                // Read before deleteDevice below, while position still points at
                                // this device.
                                pendingDeviceId = DeviceCache.getDevices().get(position).serialKey;
                                pendingDeviceAddress = DeviceCache.getDevices().get(position).ip;
                                pendingCloud = DeviceCache.getDevices().get(position).flagC;
								// Same path scheme that loadDeviceBitmap reads, so the thumbnail
								// is removed along with the device.
								File file = new File(storage.baseDir+getString(R.string.show_dev_image)+"/"+pendingDeviceId+".jpg");
								if( file.exists()){
									file.delete();
								}
								DeviceManager.removeDevice(DeviceCache.getDevices().get(position));
								// Compared by name before the cache entry is removed, so
								// get(position) still returns the device being deleted.
								if (SuperMEyeActivity.currentDevice != null
										&& DeviceCache.getDevices().get(position).name
												.equals(SuperMEyeActivity.currentDevice.name)) {
									SuperMEyeActivity.currentDevice = null;
								}
								System.err.println("删除设备！！！");
								// After the entry is removed, the cache is reloaded and the rows
								// rebuilt so list positions and cache indices line up again.
								DeviceCache.deleteDevice(position);
								DeviceCache.reloadDevices();
								buildRows(DeviceCache.getDevices());  
								deviceAdapter.notifyDataSetChanged();
								deviceListView.invalidate();
                            // The sync work runs off the UI thread and reads the pending fields
                            // captured above. For example, a cloud device sends its serial key and
                            // address with the stored CloudUserID, or -1 when none is stored.
                            new Thread(){
                                public void run(){
                                    new SyncManager(DevList.this);
                                    if(pendingCloud){
                                        new CloudSync(DevList.this,
                                                storage.prefs.getInt("CloudUserID", -1),
                                                pendingDeviceId,"",pendingDeviceAddress,"","");
                                    }
                                }
                            }.start();
								
							}
						});
				alertBuilder.setNegativeButton(getString(R.string.cancel), null);
				alertBuilder.setIcon(R.drawable.capture_default);
				alertBuilder.show();

				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		// Refreshes on every return to this screen, for example after DevManagerActivity adds or
		// edits a device, so the list matches the cache.
		DeviceCache.reloadDevices();
		buildRows(DeviceCache.getDevices());
		deviceAdapter.notifyDataSetChanged();
		super.onResume();
	}

	File deviceImageFile = null;
	/**
	 * Decodes the thumbnail stored under the device's serial key and returns null when the file
	 * does not exist or cannot be opened; buildRows then falls back to the default capture image.
	 */
	private Bitmap loadDeviceBitmap(DeviceInfo dev) {
		String deviceId = dev.serialKey;
		Bitmap deviceBitMap=null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, and inTempStorage gives the decoder
		// a 100 KB scratch buffer.
		options.inTempStorage = new byte[100 * 1024];
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Kept in a field and overwritten by every call.
		deviceImageFile = new File(storage.baseDir+getString(R.string.show_dev_image)+"/"+deviceId+".jpg");
		if( deviceImageFile.exists()){
			try {
				deviceBitMap = BitmapFactory.decodeStream(new FileInputStream(deviceImageFile), null, options);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return deviceBitMap;
	}
	/**
	 * Refills deviceRows in place and returns it: one map per device, then one blank row. Three
	 * devices give four rows, and an empty cache gives just the blank row.
	 */
	private List<Map<String, Object>> buildRows( Vector<DeviceInfo> devices ){
		deviceRows.clear();
		DeviceCache.reloadDevices();
		for( int i=0; i < devices.size() ; i++ ){
			Map<String, Object> map = new HashMap<String,Object>();
			map.put("devName", devices.get(i).name);
			map.put("addString", devices.get(i).ip);
			map.put("channel", devices.get(i).channel+getString(R.string.channel));
			Bitmap bitmap = loadDeviceBitmap(devices.get(i));
			if(bitmap != null){
				map.put("DevIcon", bitmap);
			}else{
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.capture_default);
				map.put("DevIcon", bm);
			}
			map.put("MoreIcon",
					R.drawable.moreinfo);
			map.put("CloudIcon", devices.get(i).flagC ? R.drawable.list_device_cloud : R.drawable.list_device_local);
			// A non-negative index means online, exactly -1002 selects the connection-refused
			// text, and any other negative value shows offline.
			map.put("state",
					getString(devices.get(i).index>=0? R.string.state_online:devices.get(i).index==-1002?R.string.connection_refused:R.string.state_unonline));
			map.put("Port", devices.get(i).port);
			deviceRows.add(map);
		}
		// trailing empty row
		Map<String, Object> map = new HashMap<String,Object>();
		// Every key of the blank row holds an empty string; its position equals the device count,
		// which the click handlers use to skip it.
		map.put("devName", "");
		map.put("addString", "");
		map.put("channel", "");
		map.put("DevIcon", "");
		map.put("MoreIcon", "");
		map.put("CloudIcon", "");
		map.put("state", "");
		map.put("Port", "");
		deviceRows.add(map);
		return deviceRows;
	}

	/**
	 * Grows the view from 10% to full size over 500 ms at an accelerating pace; callers still set
	 * visibility themselves.
	 */
	public synchronized void animateShow(View view) {
		ScaleAnimation as = new ScaleAnimation(0.1f, 1f, 0.1f, 1f,
				Animation.RESTART, 1f, Animation.RESTART, 0.0f);
		as.setInterpolator(new AccelerateInterpolator());
		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(as);
		animSet.setDuration(500);
		view.startAnimation(animSet);
	}

	/**
	 * Shrinks the view from full size to nothing over 500 ms; the listener callbacks are empty, so
	 * nothing runs when it ends.
	 */
	public synchronized void animateHide(View view) {
		ScaleAnimation as = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RESTART, 0f, Animation.RESTART, 0f);
		as.setInterpolator(new AccelerateInterpolator());
		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(as);
		animSet.setDuration(500);
		view.startAnimation(animSet);

	}

	/**
	 * Switches the panels inside container by view id. The register and retrieve branches each
	 * open their panel only while the other one is not shown.
	 */
	final class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button2:
				Toast.makeText(DevList.this, "不要着急", 
						Toast.LENGTH_SHORT).show();
				break;
			// Back from login returns to the user manager panel, which appears without a show
			// animation.
			case R.id.register_back_button:
				// 登陆返回按钮
				animateHide(loginPanel);
				loginPanel.setVisibility(View.GONE);
				loginPanel.clearDisappearingChildren();
				userManagerPanel.setVisibility(View.VISIBLE);
				break;
			case R.id.enrollcancelbtn:
				animateHide(enrollPanel);
				enrollPanel.setVisibility(View.GONE);
				animateShow(loginPanel);
				loginPanel.setVisibility(View.VISIBLE);
				break;
			case R.id.checkedTextView2:
				// 显示注册页
				if (!retrievePanel.isShown()) {
					animateHide(loginPanel);
					loginPanel.setVisibility(View.GONE);
					animateShow(enrollPanel);
					enrollPanel.setVisibility(View.VISIBLE);
				}

				break;
			case R.id.retrieve_back_btn:
				// 找回密码 返回按钮
				animateHide(retrievePanel);
				retrievePanel.setVisibility(View.GONE);
				animateShow(loginPanel);
				loginPanel.setVisibility(View.VISIBLE);

				break;
			case R.id.checkedTextView1:
				// 显示找回密码页
				if (!enrollPanel.isShown()) {
					animateHide(loginPanel);
					loginPanel.setVisibility(View.GONE);
					animateShow(retrievePanel);
					retrievePanel.setVisibility(View.VISIBLE);
				}
				break;

			}
		}
	}

	@Override
	public int onRegisterFinished() {
		// 注册页 -> 登录页
		animateHide(enrollPanel);
		enrollPanel.setVisibility(View.GONE);
		animateShow(loginPanel);
		loginPanel.setVisibility(View.VISIBLE);
		return 0;
	}

	@Override
	public void login(String name) {
		// 显示注销页
		logOffPanel = new LogOffView(this, this,name);
		container.addView(logOffPanel);
		logOffPanel.setVisibility(View.GONE);
		animateHide(userManagerPanel);
		userManagerPanel.setVisibility(View.GONE);
		animateShow(logOffPanel);
		logOffPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void register() {
		userManagerPanel.setVisibility(View.GONE);
		animateShow(loginPanel);
		loginPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLogOffCancelled() {
		animateHide(logOffPanel);
		logOffPanel.setVisibility(View.GONE);
		animateShow(userManagerPanel);
		userManagerPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onChangeUser() {
		// 注销页 -> 登录页，刷新设备列表
		animateHide(logOffPanel);
		logOffPanel.setVisibility(View.GONE);
		animateShow(loginPanel);
		loginPanel.setVisibility(View.VISIBLE);
		buildRows(DeviceCache.getDevices());
		deviceAdapter.notifyDataSetChanged();
		deviceListView.invalidate();
	}

	@Override
	public void onLogOffFinished() {
		// 注销页 -> 用户管理页，刷新设备列表
		animateHide(logOffPanel);
		logOffPanel.setVisibility(View.GONE);
		animateShow(userManagerPanel);
		userManagerPanel.setVisibility(View.VISIBLE);

		buildRows(DeviceCache.getDevices());
		deviceAdapter.notifyDataSetChanged();
		deviceListView.invalidate();
	}

	@Override
	public void onLoginFinished() {
		// 登录页 -> 用户管理页，刷新设备列表
		animateHide(loginPanel);
		loginPanel.setVisibility(View.GONE);
		animateShow(userManagerPanel);
		userManagerPanel.setVisibility(View.VISIBLE);
		buildRows(DeviceCache.getDevices());
		deviceAdapter.notifyDataSetChanged();
		deviceListView.invalidate();
	}

	public static String onlineUserName;
}

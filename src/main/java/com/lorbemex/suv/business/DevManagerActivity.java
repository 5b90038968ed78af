/*
 * Screen for adding a device or editing a saved one, chosen by the launching intent's extras in
 * handleIntent. The screen can be filled by hand, from a QR scan or from a network search. Save
 * validates the fields, rejects names or addresses already in DeviceCache, and appends the device
 * to DeviceCache. It then starts a DeviceConnection with this activity as listener, plus a 5 s
 * timer. The screen closes at the first of onResult or the timer; a code 6 reply also records the
 * device's MAC and channel count.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.ContextHolder;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.device.SearchListener;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;
import com.zf.myzxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备管理
 */
public class DevManagerActivity extends Activity implements View.OnClickListener,
		P2PListener, SearchListener {
	private TextView titleView;
	private EditText userNameEdit, passwordEdit, deviceNameEdit, deviceUidEdit;
	private Button saveButton;
	String tag = "Hisee:DevManagerActivity";
	private ListView deviceListView = null;
	private SimpleAdapter deviceAdapter = null;
	private List<Map<String,Object>> deviceList = new ArrayList<Map<String,Object>>();
	ProgressDialog progressDialog;
	
	private DeviceConnection connectTask;
	/**
	 * -1 means add mode. Otherwise this is the DeviceCache index of the device being edited, so
	 * the duplicate checks can skip that entry.
	 */
	private int selectedIndex = -1;
	DeviceInfo currentDevice;
	private ContextHolder networkHelper;
	/**
	 * Used both as the port in the address duplicate check and as the port stored on every saved
	 * device.
	 */
	String defaultPort = "6001";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_layout);
		
		progressDialog = new ProgressDialog(this);
		this.networkHelper = new ContextHolder(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		
		
		titleView= (TextView) findViewById(R.id.title_bar_name_textview);
		
		userNameEdit = (EditText) findViewById(R.id.user_name_edit);
		passwordEdit = (EditText) findViewById(R.id.user_pw_edit);
		
		deviceNameEdit = (EditText) findViewById(R.id.device_name_edit);
		// Suggests a default name from the cache size, e.g. three saved devices give "Device3".
		deviceNameEdit.setText("Device" + DeviceCache.getDeviceCount());
		deviceUidEdit = (EditText) findViewById(R.id.deivce_uid_edit);	
		
		
		saveButton =(Button) findViewById(R.id.save_btn);		

		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		LinearLayout qrcodeLayout = (LinearLayout) findViewById(R.id.qr_code_layout);
		qrcodeLayout.setOnClickListener(this);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.net_search_layout);
		searchLayout.setOnClickListener(this);	
		
		// The resolver field is initialised at its declaration, so it exists here and only needs
		// the stored server URL.
		settings = new PushPrefs(getApplicationContext());		
		serverResolver.setBaseUrl(settings.getServerUrl());
		
		handleIntent();	
	}
	
	/**
	 * Returns true (and shows a toast) when the name blocks saving. That happens if another cached
	 * device already has the name, or if the name contains "+". The entry at selectedIndex is
	 * skipped so an edited device may keep its own name.
	 */
	private boolean isNameTaken(String name)
	{
		for(int i=0;i<DeviceCache.getDevices().size();i++)
		{
			if(DeviceCache.getDevices().get(i).name.equals(name))
			{
				if(selectedIndex!=-1 && selectedIndex==i) {
				 /*not error*/
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_exist_name, Toast.LENGTH_SHORT).show();	
			        return true;
				}
			}
		}
		
		if(name.contains("+")) 
		{
			Toast.makeText(getApplicationContext(), R.string.not_allow_charactor, Toast.LENGTH_SHORT).show();		
			return true;
		}		
		else
			return false;
	}
	private boolean isAddressTaken(String address,String port)
	{
		for(int i=0;i<DeviceCache.getDevices().size();i++)
		{
			if(DeviceCache.getDevices().get(i).ip.equals(address))
			{
				if(selectedIndex!=-1 && selectedIndex == i)
				{
					// 跳过相同设备名称/地址，防止编辑页里检测到当前地址和原地址重复
				}
				else
				{
					if(address.contains("."))//ip addr
					{
						// port is parsed on every dotted match, so it must be numeric; callers
						// pass defaultPort.
						if(DeviceCache.getDevices().get(i).port == Integer.parseInt(port))//and port is equal						
						{
							Toast.makeText(getApplicationContext(), R.string.device_exist_ip, Toast.LENGTH_SHORT).show();
							return true;
						}			
					}
					else
					{
					Toast.makeText(getApplicationContext(), R.string.device_exist_ip, Toast.LENGTH_SHORT).show();
					return true;
					}
				}
			}
		}		
		return false;
	}
	
	/**
	 * No extras means a blank add screen. type "addDevice" prefills name and UID from "deviceInfo"
	 * with user "Admin". type "jumpQRcode" opens the scanner. Any other type returns without
	 * changing the form. No type at all means edit the cached device at index "device".
	 */
	private void handleIntent(){
		Bundle bundle = getIntent().getExtras(); 
		if (bundle == null) 
		{
			FileLogger.logError(tag, "intent error");
			currentDevice = new DeviceInfo();
			setupAddMode();
			return;
		} 
		if(bundle.getString("type")!=null)
		{
			String type = bundle.getString("type");
			if(type.equals("addDevice"))			
			{
				currentDevice = new DeviceInfo();
		
				String devid = bundle.getString("deviceInfo");
				if(devid!=null)
				{	
					deviceNameEdit.setText(devid);
					
					deviceUidEdit.setText(devid);			
					userNameEdit.setText("Admin");
					passwordEdit.setText("");
				}
				setupAddMode();
				return;
			}
			//同扫码添加
			else if(type.equals("jumpQRcode"))
			{
				setupAddMode();
				Intent intentQR = new Intent(this, CaptureActivity.class);
				startActivityForResult(intentQR, 0);
				return;
			}
			else
				return;
		}
		
		
		// A missing "device" extra defaults to index 0.
		selectedIndex = bundle.getInt("device", 0);
		currentDevice = DeviceCache.getDevices().get(selectedIndex);
		showDeviceDetail();
		
	}
	
	/**
	 * The fields are disabled here, but setupEditMode runs last, re-enabling all four and
	 * replacing the title, so its settings are what the user sees.
	 */
	private void showDeviceDetail() {
		titleView.setText(this.getString(R.string.check_device));
		userNameEdit.setText(currentDevice.user);
		userNameEdit.setEnabled(false);
		passwordEdit.setText(currentDevice.password);
		passwordEdit.setEnabled(false);
		deviceNameEdit.setText(currentDevice.name);
		deviceNameEdit.setEnabled(false);
	    deviceUidEdit.setText(currentDevice.ip);
		deviceUidEdit.setEnabled(false);

		setupEditMode();
	}
	
	/**
	 * Name and UID must be non-blank after trimming, and user name must be non-blank. The password
	 * may be empty. The dotted check only prints which connection mode the address implies.
	 */
	private boolean validateInput() {
		if (deviceNameEdit.getText() == null
				|| "".equals(deviceNameEdit.getText().toString().trim())) {
			Toast.makeText(
					getApplicationContext(), getString(R.string.dev_name_non), Toast.LENGTH_SHORT)
					.show();
			return false;
		}			
		
		//check device ip addr
		if (deviceUidEdit.getText() == null
				|| "".equals(deviceUidEdit.getText().toString().trim())){
			Toast.makeText(getApplicationContext(), getString(R.string.dev_ip_non),
							Toast.LENGTH_SHORT).show();
			return false;
		}	
		if(deviceUidEdit.getText().toString().indexOf(".")!=-1)
		{			
			System.out.println("设置连接模式为DEVICE");
			
		}
		else
		{
			System.out.println("设置连接模式为P2PSERVER");
		
		}	
		//check username valid
		if (userNameEdit.getText() == null
				|| "".equals(userNameEdit.getText().toString().trim())) {
			Toast.makeText(
					getApplicationContext(),getString(R.string.user_non), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void setupEditMode() {
		titleView.setText(this.getString(R.string.edit_device));
		userNameEdit.setEnabled(true);
		passwordEdit.setEnabled(true);
		deviceNameEdit.setEnabled(true);
		deviceUidEdit.setEnabled(true);

		// The edit save replaces the cached entry rather than updating it in place: the old device
		// is removed from DeviceManager and deleted from DeviceCache. The same object is then
		// mutated and appended again at the end of the list.
		this.saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(!validateInput()) return;
				
					
				if(isNameTaken(deviceNameEdit.getText().toString())) return ;				
				if(isAddressTaken(deviceUidEdit.getText().toString(),defaultPort)) return ;				

			//1.删除设备
			 progressDialog.setMessage(getResources()
					 .getString(R.string.connect_test_loading));
			 progressDialog.show();

		   // Both lookups use the old selectedIndex, so they must run before deleteDevice shifts
		   // the list.
		   DeviceManager.removeDevice(DeviceCache.getDevice(selectedIndex));
		
			//2.修改信息	
		   currentDevice = DeviceCache.getDevice(selectedIndex);
		   DeviceCache.deleteDevice(selectedIndex);
		
			currentDevice.user = userNameEdit.getText().toString();
			currentDevice.password = ""+passwordEdit.getText().toString();
			currentDevice.name = deviceNameEdit.getText().toString();
			currentDevice.ip = deviceUidEdit.getText().toString();
			//3.判断是否在局域网内（WiFi 已连接且前三段地址相同）
		    boolean ok = true;
		    // deviceId is kept only when WiFi is connected and deviceId has at least three
		    // dot-separated parts whose first three octets match the phone's WiFi address;
		    // otherwise it is cleared.
		    Context context = networkHelper.context;
		    if (context != null && ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
		    		.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
		    	String deviceAddress = currentDevice.deviceId;
		    	if (deviceAddress != null && deviceAddress.split("\\.").length > 2) {
		    		String[] deviceParts = deviceAddress.split("\\.");
		    		String deviceSubnet = deviceParts[0] + deviceParts[1] + deviceParts[2];
		    		int ipAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
		    				.getConnectionInfo().getIpAddress();
		    		String[] localParts = ((ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
		    				+ (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff)).split("\\.");
		    		if (!(localParts[0] + localParts[1] + localParts[2]).equals(deviceSubnet)) {
		    			ok = false;
		    		}
		    	} else {
		    		ok = false;
		    	}
		    } else {
		    	ok = false;
		    }
		    if(!ok) currentDevice.deviceId = null;
		    	
			currentDevice.setPort(defaultPort);
			// Cleared so that onResult can fill it from the device's reply.
			currentDevice.serialKey = null;
			//4.保存设备列表信息
			DeviceCache.saveDevice(currentDevice);
			// saveDevice appends, so the edited device is now the last entry.
			selectedIndex = DeviceCache.getDevices().size()-1;
		
			connectTask = new DeviceConnection(
				currentDevice, 0,
						DevManagerActivity.this);	
			// This activity was passed as the listener, so the device's answer arrives through
			// onResult.
			connectTask.postRequest(3);

			// Starts the 5 s fallback that closes the screen if onResult never comes.
			startTimeout();
			}
		});
	}

	private void setupAddMode() {
		currentDevice = new DeviceInfo();
		selectedIndex = -1;
		titleView.setText(this.getString(R.string.add_devices));
		userNameEdit.setEnabled(true);
		passwordEdit.setEnabled(true);
		deviceNameEdit.setEnabled(true);
		deviceUidEdit.setEnabled(true);

		// Add mode: each press starts from a fresh DeviceInfo. Data a scan loaded into
		// currentDevice is therefore dropped, and only the values in the four edit boxes are
		// saved.
		this.saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				

				currentDevice = new DeviceInfo();
				selectedIndex = -1;

				if(!validateInput())return;
			
				if(isNameTaken(deviceNameEdit.getText().toString())) return ;				
				if(isAddressTaken(deviceUidEdit.getText().toString(),defaultPort)) return ;				
				
				
				progressDialog.setMessage(getResources()
						.getString(R.string.connect_test_loading));
				progressDialog.show();

				currentDevice.name = deviceNameEdit.getText().toString();
				currentDevice.ip = deviceUidEdit.getText().toString();
				currentDevice.setPort(defaultPort);
				currentDevice.user = userNameEdit.getText().toString();
				currentDevice.password = ""+passwordEdit.getText().toString();
				// flagD is set only on this add path; the edit path leaves it as stored.
				currentDevice.flagD = true;				
				currentDevice.serialKey = null;			
				//2.保存设备列表信息
				DeviceCache.saveDevice(currentDevice);
				// saveDevice appends, so the new device's index is the last one.
				selectedIndex = DeviceCache.getDevices().size()-1;
			    connectTask = new DeviceConnection(currentDevice, 0,DevManagerActivity.this);		    
			    connectTask.postRequest(3);
	      	    startTimeout();     
			}
		});
	}
	 /**
	  * Created with no looper argument, so it binds to the thread building the activity. The timer
	  * thread posts here instead of touching views itself.
	  */
	 Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is still up only if onResult has not run. In either case the screen
			// closes after 5 s.
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
				Toast.makeText(DevManagerActivity.this.getApplicationContext(),
						R.string.connect_background, Toast.LENGTH_SHORT).show();
			}		
			finish();
		}
	};
	
	/**
	 * Each call creates its own Timer, and nothing keeps or cancels it, so the message is sent
	 * 5000 ms later even if the screen has already closed.
	 */
	private void startTimeout() {
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = Message.obtain(handler);
				message.arg1 = 0;
				message.sendToTarget();
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 5000L); // 5000ms
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A reused instance re-runs handleIntent with the new extras, switching between add and edit
	 * modes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the scanner and the network search use request code 0, so either result is parsed
		// here as scanner content.
		if (requestCode == 0) 
		{			
			if (resultCode == RESULT_OK) 
			{
				//取得解码结果
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("content");
				if(scanResult!=null && scanResult.length()>0)
				{
					// The comma split only feeds the log line; parsing is done by loadFromJson.
					String[] fields = scanResult.split(",");
					FileLogger.logError(tag, "length = "+fields.length);
					
					                   currentDevice.loadFromJson(scanResult);
					                   
										deviceNameEdit.setText(currentDevice.name);								
										// The UID box shows deviceId from the scan, not ip.
										deviceUidEdit.setText(currentDevice.deviceId);
									    
										userNameEdit.setText(currentDevice.user);
										passwordEdit.setText(currentDevice.password);
				}
			    
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.qr_code_layout:
			intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 0);			
			break;
		case R.id.net_search_layout:
			intent = new Intent(this, NetSearchActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}
	private PushPrefs settings;
	private ServerUrlResolver serverResolver = new ServerUrlResolver();
	/**
	 * The listener callbacks below, apart from onResult, have empty bodies, so frames, configs,
	 * set-acknowledgements and search hits are ignored by this screen.
	 */
	@Override
	public void onVoiceData(byte[] arg0) {
		
	}
	@Override
	public void onStopped() {
		
	}
	@Override
	public void onNetworkConfig(NetworkConfig arg0) {
		
	}
	@Override
	public void onDeviceConfig(DeviceExConfig arg0) {
		
	}
	@Override
	public void onChannelConfig(ChannelConfig arg0) {
		
	}
	@Override
	public void onColorConfig(ColorConfig arg0) {
		
	}
	@Override
	public void onFrame(FramePacket arg0) {
		
	}
	@Override
	public void onDeviceFound(String arg0) {
		
	}
	/**
	 * Cancelling the dialog first lets the later timer message see it closed and skip its toast. A
	 * null currentDevice returns without closing the screen; every other path finishes. The return
	 * value is always 0.
	 */
	@Override
	public int onResult(int code, String mac, int channelCount) 
	{    
	 // 取消进度条
		 progressDialog.cancel();
		
		if(currentDevice == null)
		{
			return 0;
		}

		// Only code 6 takes the reply. mac loses its colons ("AA:BB:CC" becomes "AABBCC") and
		// channelCount is stored as the device's channel count.
		if (code == 6)
		{	 
		   String macAddr = mac.replace(":", "");

			currentDevice.serialKey = macAddr;
			currentDevice.channel = channelCount;
			
			// One bit per channel, e.g. 4 channels give 2^4 - 1 = 15. The mask is only logged.
			long channelMask = (long)Math.pow(2, currentDevice.channel) - 1L;			
	
			FileLogger.logInfo(tag, "订阅报警了"+(channelMask)+"   254");
		
		}
		else
		{
			// Any non-6 code keeps the already saved device without serialKey and tells the user
			// the connection continues in the background.
			Toast.makeText(getApplicationContext(), R.string.connect_background,
					Toast.LENGTH_SHORT).show();
			FileLogger.logInfo(tag, "获取设备信息失败");
		}
		finish();
		return 0;
	}
	
	
	/**
	 * Like the callbacks above, the config-set notifications below are not handled here.
	 */
	@Override
	public void onColorConfigSet(int arg0) {
		
	}

	@Override
	public void onDeviceConfigSet(int arg0) {
		
	}

	@Override
	public void onNetworkConfigSet(int arg0) {
		
	}
	@Override
	public void onChannelConfigSet(int arg0) {
		
	}
	@Override
	public void onDeviceTimeSet(int arg0) {
		
	}
}

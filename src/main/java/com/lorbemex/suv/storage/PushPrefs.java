/*
 * Wraps one private SharedPreferences file of push, account and display settings with typed
 * getters and setters for its keys. Every setter commits at once through the shared editor, so the
 * value is written when it returns. The constructor also records the phone maker once and picks
 * base and FileManager directories on external storage when it is mounted, else under the app's
 * files directory. getServerUrl resolves the push host on a background thread and builds a default
 * URL from the result.
 */
package com.lorbemex.suv.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public final class PushPrefs {

	private Context context;
	
	public SharedPreferences prefs;
	/**
	 * One editor is shared by all setters; commit writes synchronously and the editor stays usable
	 * for later puts.
	 */
	public SharedPreferences.Editor editor;
	public String baseDir;
	public String fileManagerDir;

	public Boolean acceptPush = false;
	/**
	 * Written by the lookup thread in getServerUrl and kept between calls, so a later call can use
	 * an address resolved earlier.
	 */
	InetAddress server = null;
	public static int NOT_SET = -1;
	/**
	 * The view's scaling mode (see getTileOrDraw), copied here by the live screens.
	 */
	public static int tileOrDraw;

	public PushPrefs(Context context) {
		this.context = context;
		// Mode 0 is MODE_PRIVATE.
		prefs = this.context.getSharedPreferences("push_msg_sp", 0);
		editor = prefs.edit();
		// The phone's maker, read as "MANUFACTURER" by the push settings' help dialog; stored once.
		if (!prefs.contains("MANUFACTURER")) {
			editor.putString("MANUFACTURER", Build.MANUFACTURER).commit();
		}
		//SD存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			fileManagerDir = sdCardDir.getPath() + "/FileManager/";
			baseDir = sdCardDir.getPath() + "/";
		} else {
			//SD不存在
			fileManagerDir = this.context.getFilesDir().getAbsolutePath()+"/FileManager/";
			baseDir = this.context.getFilesDir().getAbsolutePath()+"/";
		}
	}
	
	public final String getServerUrl(){
		// The lookup runs off the calling thread and the caller waits only 200 ms; a lookup still
		// running then leaves server as it was for this call.
		new Thread() {

			@Override
			public final void run() {
				
				try {
					server = InetAddress.getByName("pushv3.service.example");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}.start();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String url;
		if(server!=null){
			String src = server.toString();
			// InetAddress.toString gives host name, slash, literal address, so split[1] is the
			// address text.
			String[] split = src.split("/");
			// A stored pushServAdd wins in both branches; the resolved or fixed address only
			// supplies the default, always on port 9999.
			url = prefs.getString("pushServAdd", "http://" + split[1] + ":9999");
		}else{
			url = prefs.getString("pushServAdd", "http://203.0.113.10:9999");
		}
		return url;
	}

	public final void setUserOnline(String str) {
		editor.putString("userOnline", str);
		editor.commit();
	}

	public final String getUserOnline() {
		return prefs.getString("userOnline", null);
	}

	public final void setUserId(int i) {
		editor.putInt("userId", i);
		editor.commit();
	}

	public final int getUserId() {
		// -1 means no user id was stored, the same value as NOT_SET.
		return prefs.getInt("userId", -1);
	}

	public final void setCloudUserId(int i) {
		editor.putInt("CloudUserID", i);
		editor.commit();
	}

	public final void setPlatUserId(String str) {
		editor.putString("platUserId", str);
		editor.commit();
	}

	public final String getPlatUserId() {
		return prefs.getString("platUserId", "");
	}

	public final void setPushAcceptTag(boolean flag) {
		editor.putBoolean("pushAcceptTag", flag);
		editor.commit();
	}

	public final boolean isPushAcceptTag() {
		return prefs.getBoolean("pushAcceptTag", false);
	}

	public final String getImei() {
		// When the check sees no stored value, the device id is fetched from TelephonyManager and
		// stored, and the stored value is returned.
		if (prefs.getString("imei", "") == "") {
			String strIMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
			editor.putString("imei", strIMEI);
			editor.commit();
		}
		return prefs.getString("imei", "");
	}

	public final String getPushPlat() {
		return prefs.getString("pushPlat", "baidu");
	}

	public final String getLanguage() {
		// The default locale's language code is stored when the check finds none; once saved, a
		// later change of the default locale does not alter the result.
		if (prefs.getString("language", "") == "") {
			String language = Locale.getDefault().getLanguage();
			editor.putString("language", language);
			editor.commit();
		}
		return prefs.getString("language", "");
	}

	public final String getAppName() {
		return prefs.getString("appName", "android.Hisee2");
	}

	public final void setAutoOpen(boolean autoOpen) {
		editor.putBoolean("autoOpen", autoOpen);
		editor.commit();
	}

	public final boolean isAutoOpen() {
		return prefs.getBoolean("autoOpen", true);
	}

	public final void setTileOrDraw(int i) {
		editor.putInt("tileOrDraw", i);
		editor.commit();
	}

	public final int getTileOrDraw() {
		// Default 1 when unset; the static tileOrDraw field is a separate copy and is not updated
		// here.
		return prefs.getInt("tileOrDraw", 1);
	}

	public final void setStreamMode(int i) {
		editor.putInt("StreamMode", i);
		editor.commit();
	}

	public final int getStreamMode() {
		return prefs.getInt("StreamMode", 2);
	}

	public final void setCurWin(int i) {
		editor.putInt("curWin", i);
		editor.commit();
	}

	public final void setMode(int i) {
		editor.putInt("mode", i);
		editor.commit();
	}

	public final void setTempTime(long time) {
		editor.putLong("tempTime", time);
		editor.commit();
	}

	public final void setDevsAndChas(String devsAndChas) {
		editor.putString("DevsAndChas", devsAndChas);
		editor.commit();
	}

	public final void markWelcomeShown() {
		editor.putBoolean("welcomeShowTag", true);
		editor.commit();
	}

	public final boolean isWelcomeShown() {
		return prefs.getBoolean("welcomeShowTag", false);
	}

	public final String getHistory() {
		return prefs.getString("history", null);
	}

	public final int getNotifyStyle() {
		return prefs.getInt("NotifyStyle", 0);
	}

	public final long getTempTime() {
		return prefs.getLong("tempTime", 0);
	}

}

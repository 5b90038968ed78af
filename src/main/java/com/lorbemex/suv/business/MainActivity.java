/*
 * Hosts a three-page ViewPager (device list, album, about) whose bottom tab icons stay in step
 * with the current page, because tab clicks, page swipes and fragment callbacks all go through
 * selectTab. onCreate builds the fragments, loads cached devices into DeviceManager, sets up the
 * pager, then calls initPushServer. Until a registration has succeeded, initPushServer gets a push
 * user id and sends a user register request, storing the returned uid. It also resets cached
 * device state, starts a SyncManager on a background thread, and prunes cloud-only devices when no
 * online user is stored. A worker thread posts a message every 3 seconds so the main-thread
 * handler refreshes the device list, until onDestroy interrupts it.
 */
package com.lorbemex.suv.business;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.business.Fragment.AboutMeFragment;
import com.lorbemex.suv.business.Fragment.AlbumFragment;
import com.lorbemex.suv.business.Fragment.DevListFragment;
import com.lorbemex.suv.business.Fragment.FragmentAdapter;
import com.lorbemex.suv.business.Fragment.MoreInfoListener;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.UserRegisterRequest;
import com.lorbemex.suv.net.push.PushRegistrar;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.util.FileLogger;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private ImageView deviceImage,messageImage,aboutImage;
	private ViewPager viewPager; 
	private ArrayList<Fragment> fragments;
	private FragmentAdapter pagerAdapter;
	private PushRegistrar pushServer;
	private UserRegisterRequest registerRequest;
	private ServerUrlResolver serverResolver;
	private ProgressDialog progressDialog;
	PushPrefs settings;
	DevListFragment devListFragment;
	AlbumFragment albumFragment;
	AboutMeFragment aboutMeFragment;
	LinearLayout bottomLayout;
	
	/**
	 * Puts all three icons back to their unselected drawables, so selectTab only has to highlight
	 * one.
	 */
	private void resetTabIcons() {
		deviceImage.setImageResource(R.drawable.device183x);
		messageImage.setImageResource(R.drawable.photo18);
		aboutImage.setImageResource(R.drawable.info18);
	}

	/**
	 * Index 0 is devices and 1 is album, which also reloads albums; any other value selects the
	 * about tab.
	 */
	private void selectTab(int index) {
		resetTabIcons();
		
		if(index == 0) {
			deviceImage.setImageResource(R.drawable.deviceb183x);
		} else if(index == 1) {
			messageImage.setImageResource(R.drawable.photob18);
			albumFragment.loadAlbums();
		} else {
			aboutImage.setImageResource(R.drawable.infob18);
		}
		viewPager.setCurrentItem(index);
	}
	/**
	 * Reads settings, so it must run after onCreate has assigned them.
	 */
	private void initPushServer() {
		PushRegistrar.startPush(this);
	 
		serverResolver = new ServerUrlResolver();
	    serverResolver.setBaseUrl(settings.getServerUrl());
	     
	    progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

	    // Registration runs only while the accept tag is false; a successful register sets it to
	    // true, so later launches skip this block.
	    if (!settings.isPushAcceptTag()) {
	        Log.d("Hisee:MainActivity", "initPushServer: push not accept");
		    pushServer = new PushRegistrar(getApplicationContext(), new PushRegistrar.PushCallback() {
                
                @Override
                public final void onUserId(String pUid) {
                    Log.d("Hisee:MainActivity", "initPushServer: onFinish, pUid = " + pUid);
                    if (pUid != null) {
                        Log.d("Hisee:MainActivity", "onFinish: do user register");
                        settings.setPlatUserId(pUid);
                        registerRequest.setRegisterParams("", "", pUid, settings.getPushPlat(), settings.getAppName(), settings.getImei(), settings.getLanguage());
                        System.out.println(settings.getImei()+"  "+settings.getUserId()+"  "+settings.getPlatUserId());
                        progressDialog.setMessage(getResources().getString(R.string.bind_alarm_server));
                        serverResolver.sendAsync(registerRequest);
                    } else {
                        Log.d("Hisee:MainActivity", "onFinish: puid failed");
                        progressDialog.cancel();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.bindpushplat_outtime), Toast.LENGTH_SHORT).show();
                    }
                }
            });
		    
		    registerRequest = new UserRegisterRequest(new NetMessage.Callback() {  
                
                @Override
                public final void onResult(NetMessage.BaseRequest request, int code) {
                    progressDialog.cancel();
                    // A code of -1, or a result for some other request class, is treated as a
                    // failed connection.
                    if (request.getClass() != UserRegisterRequest.class || code == -1) {
                        Log.d("Hisee:MainActivity", "OnFinished: connect push server failed");
                        Toast.makeText(MainActivity.this, R.string.Toast_checkNetConnect,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    UserRegisterRequest registerRequest = (UserRegisterRequest) request;
                    // On success the returned uid becomes both the device manager's user id and
                    // the stored user id.
                    if (registerRequest.errorCode == 0) {//0:registration is successful
                        DeviceManager.userId = registerRequest.uid;
                        settings.setUserId(registerRequest.uid);
                        
                        FileLogger.logError("Hisee:MainActivity", "uid=" + registerRequest.uid);
                        settings.setPushAcceptTag(true);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.Toast_fialregister, Toast.LENGTH_SHORT).show();
                        Log.d("Hisee:MainActivity", "OnFinished: user register failed, code="
                                + registerRequest.errorCode);
                    }
                }
            });
		    // Called after both callbacks exist, because onUserId uses registerRequest.
		    pushServer.register();
	    }

	    // Runs on every launch; when registration is in progress, its asynchronous success later
	    // overwrites this value.
	    DeviceManager.userId=settings.getUserId();
        // Each cached device gets flagA false, flagE true, index -1 and code 0, and is written
        // back through updateDevice(i).
        for(int i=0;i<DeviceCache.getDevices().size();i++){
        	DeviceCache.getDevices().get(i).flagA=false;
        	DeviceCache.getDevices().get(i).flagE = true;
        	DeviceCache.getDevices().get(i).index = -1;
        	DeviceCache.getDevices().get(i).code = 0;
        	DeviceCache.updateDevice(i);
        }
        
        // The SyncManager is constructed on a separate thread rather than the main thread.
        new Thread(){
         public void run() {
        	 new SyncManager(MainActivity.this);
         }
        }.start();
        if (settings.getUserOnline() != null) {
			// The stored value is comma-separated and its first field is the user name, e.g.
			// "name,rest" gives "name".
			DevList.onlineUserName = settings.getUserOnline().split(",")[0];
        } else {
			settings.setCloudUserId(-1);
			// drop cloud devices that were not also saved locally
			for (int i = 0; i < DeviceCache.getDeviceCount(); i++) {
				DeviceInfo devInfo = DeviceCache.getDevices().get(i);
				if (!devInfo.flagC)
					continue;
				if (devInfo.flagD) {
					devInfo.flagC = false;
				} else {
					DeviceCache.deleteDevice(i);
					// After a delete the following entries shift down by one, so i is stepped
					// back; deleting index 2 means the old index 3 is now 2 and is checked next.
					i--;
				}
			}
		}
	}

	/**
	 * Created on the main thread, so dispatchMessage runs there; any message, whatever its
	 * contents, refreshes the list.
	 */
	Handler handler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			devListFragment.refreshList();
			
		} 
	};
	/**
	 * Posts an empty message every 3000 ms and only stops when interrupted during sleep, which
	 * onDestroy does.
	 */
	Thread refreshThread = new Thread(){
		@Override
		public void run() { 
			try {
				while(true){ 
					Thread.sleep(3000); 
					Message message = new Message();
					handler.sendMessage(message);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		settings = new PushPrefs(this);
		deviceImage = (ImageView) this.findViewById(R.id.device_img_view);
		messageImage = (ImageView) this.findViewById(R.id.message_img_view);
		aboutImage = (ImageView) this.findViewById(R.id.about_img_view);
		viewPager = (ViewPager)this.findViewById(R.id.view_pager_layout);
		bottomLayout = (LinearLayout) this.findViewById(R.id.bottom_layout);
		devListFragment = new DevListFragment();
		devListFragment.listener=tabListener;
		
		albumFragment = new AlbumFragment();
		// Loads albums before the fragment is added to the pager.
		albumFragment.loadAlbums();
		aboutMeFragment = new AboutMeFragment();
		aboutMeFragment.listener=tabListener;
		
		
		DeviceCache.reloadDevices();
		// Cached devices are reloaded and handed to DeviceManager before initPushServer resets
		// their flags.
		DeviceManager.addDevices(DeviceCache.getDevices());
		
		fragments =new ArrayList<Fragment>();
		fragments.add(devListFragment);
		fragments.add(albumFragment);
		fragments.add(aboutMeFragment);
		
		pagerAdapter =new FragmentAdapter(getSupportFragmentManager(), fragments);
		selectTab(0);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		findViewById(R.id.device_layout).setOnClickListener(this);
		findViewById(R.id.message_layout).setOnClickListener(this);
		findViewById(R.id.about_layout).setOnClickListener(this);
		initPushServer();
		refreshThread.start();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {    
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
		selectTab(position);
	}

	/**
	 * Albums are reloaded on resume only when the album page is showing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(viewPager.getCurrentItem()==1)
			albumFragment.loadAlbums();
	}

	@Override
	public void onDestroy() {
		// Ends the list refresh thread that onCreate started.
		refreshThread.interrupt();
		super.onDestroy();
	}
	
	
	/**
	 * Shared by the device list and about fragments so they can hide or show the bottom tab bar or
	 * jump to the album tab.
	 */
	MoreInfoListener tabListener=new MoreInfoListener() {
	
		@Override
		public void hideBottomBar() {
			bottomLayout.setVisibility(View.GONE);
		}

		@Override
		public void showBottomBar() {
			bottomLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void showAlbum() {
			selectTab(1);
		}
		
	};
	
	@Override
	public void onClick(View v) {
		// Maps the three tab layouts to page indexes 0, 1 and 2.
		int id=v.getId();
		switch (id) {
		case R.id.device_layout:
			selectTab(0);
			break;
		case R.id.message_layout:
			selectTab(1);
			break;
		case R.id.about_layout:
			selectTab(2);
			break;

		default:
			break;
		}
		
	}
	
}

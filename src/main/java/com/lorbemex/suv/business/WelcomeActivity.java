/*
 * Launch screen that starts push, prepares the server resolver and a non-cancelable progress
 * dialog, then takes one of three paths. On first use, until registration succeeds, it registers
 * with the push platform and sends the resulting id to the server in a UserRegisterRequest; the
 * result of that request opens MainActivity and finishes. The intro pager is shown once, and the
 * button on its last page restarts push registration. Otherwise cached device state is reset and
 * MainActivity opens at once. Each path builds a SyncManager, mostly on a background thread.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.UserRegisterRequest;
import com.lorbemex.suv.net.push.PushRegistrar;
import com.lorbemex.suv.net.push.PushRegistrar.PushCallback;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.views.PageIndicator;
import com.lorbemex.views.ScrollableViewGroup;
import com.lorbemex.views.ScrollableViewGroup.OnCurrentViewChangedListener;

import java.io.InputStream;

public class WelcomeActivity extends Activity {

    /**
     * Log tag passed to FileLogger.
     */
    private final String tag = "Hisee:WelcomeActivity";
    private PushPrefs settings;
	private ScrollableViewGroup pager;
	private RelativeLayout rootLayout;
	private Button welcomeButton;
    private PushRegistrar pushClient;//推送注册客户端
    private ServerUrlResolver serverResolver;//设备域名解析器
    private UserRegisterRequest registerClient;//用户注册客户端
    private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//启动推送
		PushRegistrar.startPush(this);
		settings = new PushPrefs(this);

        serverResolver = new ServerUrlResolver();
        // Requests sent through serverResolver go to the server URL saved in preferences.
        serverResolver.setBaseUrl(this.settings.getServerUrl());
        progressDialog=new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss the dialog; only the callbacks below cancel it.
        progressDialog.setCancelable(false);
		// The accept tag is set only after a successful server registration, so a failed attempt
		// repeats on the next launch.
		if(!settings.isPushAcceptTag()){//第一次使用
			//向平台注册设备号
			pushClient = new PushRegistrar(getApplicationContext(), new PushCallback() {

				@Override
				public void onUserId(String uuid) {
					//如果uuid为空，表示订阅推送失败
					if(uuid!=null){
						settings.setPlatUserId(uuid);
						//绑定手机和用户的IMEI到服务器
						registerClient.setRegisterParams("", "", uuid, settings.getPushPlat(), 
								settings.getAppName(), settings.getImei(),settings.getLanguage());
					      System.out.println( settings.getImei()+"  "+settings.getUserId()+"  "+settings.getPlatUserId() );
						progressDialog.setMessage(getResources().getString(R.string.bind_alarm_server));
						serverResolver.sendAsync(registerClient);
					}else{
						// With no push id the server step is skipped: the dialog closes, a toast
						// is shown, SuperMEyeActivity opens, and SyncManager is built on the
						// calling thread before the activity finishes.
						progressDialog.cancel();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bindpushplat_outtime), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(WelcomeActivity.this, SuperMEyeActivity.class);
						// A later start has already opened MainActivity and finished.
						if(!isFinishing()){
							startActivity(intent);
						}
						new SyncManager(WelcomeActivity.this);
						finish();
					}
				}
			});
			//向服务器申请用户名
			registerClient = new UserRegisterRequest( new Callback() {
				@Override
				public void onResult(BaseRequest req, int err) {
					progressDialog.cancel();				
					// An err of -1 means the request got no answer.
					if(req.getClass()!=UserRegisterRequest.class || err==-1){
						Toast.makeText(WelcomeActivity.this, R.string.Toast_checkNetConnect, Toast.LENGTH_SHORT).show();
					}
					UserRegisterRequest usrRegReq = (UserRegisterRequest)req;
					int status = usrRegReq.errorCode;
					// With no answer (-1) nothing was read, so errorCode 0 means nothing.
					if(status ==0 && err!=-1){
						DeviceManager.userId = usrRegReq.uid;
						settings.setUserId(usrRegReq.uid);
						FileLogger.logError(tag, "uid="+usrRegReq.uid);
						// Saved together with the user id, so this first-use block is skipped on
						// later starts.
						settings.setPushAcceptTag(true);
						
					}else if(err!=-1){//用户注册失败
						Toast.makeText(getApplicationContext(),R.string.Toast_fialregister, Toast.LENGTH_SHORT).show();
					}
					//跳转界面
					Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					// A later start has already opened MainActivity and finished.
					if(!isFinishing()){
						startActivity(intent);
					}
					finish();
				}
			});
			// Called only after registerClient is assigned, since onUserId uses it.
			pushClient.register();
			
			// SyncManager is built off the UI thread here and in the paths below.
			Thread thread = new Thread(){
				@Override
				public void run() {
					new SyncManager(WelcomeActivity.this);

				}

			};
			thread.start();
		} 

			// Runs on every start, outside the first-use block; onResult later overwrites userId
			// when registration succeeds.
			DeviceManager.userId = settings.getUserId();
			if(!settings.isWelcomeShown()){
				// Marked before the pages are built, so the intro is not shown again even if this
				// start is left early.
				settings.markWelcomeShown();

				rootLayout = new RelativeLayout(this);
				rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				setContentView(rootLayout);
				// Three dots for the three pages; dot 0 starts selected, and onCurrentViewChanged
				// moves the selection.
				final PageIndicator indicator = new PageIndicator(this, new int[]{R.drawable.darkdot, R.drawable.lightdot, R.drawable.lightdot});
				indicator.addDots(3);
				indicator.selectDot(0);
				pager= new ScrollableViewGroup(this);
				pager.circular = false;
				pager.setDefaultScreen(0);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTempStorage = new byte[100 * 1024];
				// RGB_565 stores two bytes per pixel instead of four, halving the memory used by
				// the full-screen images.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				ImageView view1 = new ImageView(this);
				InputStream is = getResources().openRawResource(R.drawable.bestrong);
				Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
				view1.setImageBitmap(bm);
				ImageView view2 = new ImageView(this);		
				is = getResources().openRawResource(R.drawable.ontheroad);
				bm = BitmapFactory.decodeStream(is, null, opt);
				view2.setImageBitmap(bm);
				ImageView view3 = new ImageView(this);
				is = getResources().openRawResource(R.drawable.top);
				bm = BitmapFactory.decodeStream(is, null, opt);
				view3.setImageBitmap(bm);

				pager.addView(view1);
				pager.addView(view2);
				pager.addView(view3);
				pager.setOnCurrentViewChangedListener(new OnCurrentViewChangedListener() {

					@Override
					public void onCurrentViewChanged(int currentViewIndex) {
						indicator.selectDot(currentViewIndex);
						// The button appears only on the third page, index 2, and hides again when
						// the user swipes back.
						welcomeButton.setVisibility(currentViewIndex == 2 ? View.VISIBLE : View.GONE);
					}

				});
				pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				rootLayout.addView(pager);

				RelativeLayout.LayoutParams indicatorLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				indicatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				rootLayout.addView(indicator, indicatorLayout);
				welcomeButton = new Button(this);
			    welcomeButton.setText(R.string.welcome);
			    welcomeButton.setVisibility(View.GONE);		    
			    welcomeButton.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View view) {
						// Restarts push registration; the callbacks from the first-use block close
						// the dialog and move on.
						pushClient.register();
						progressDialog.setMessage(getResources()
								.getString(R.string.bind_alarm_platform));
						progressDialog.show();	
						Thread thread = new Thread() {
							@Override
							public void run() {
								new SyncManager(
										WelcomeActivity.this);
							}
						};
						thread.start();
					}
				});
			    
			    RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    buttonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				buttonLayout.bottomMargin = 20;
				rootLayout.addView(welcomeButton, buttonLayout);
			}else{
			//清除网络状态,连接，登录状态
                for(int i=0; i<DeviceCache.getDevices().size(); i++){
                    DeviceCache.getDevices().get(i).flagA = false;
                    DeviceCache.getDevices().get(i).flagE = true;
                    DeviceCache.getDevices().get(i).index = -1;
                    DeviceCache.getDevices().get(i).code = 0;
                    DeviceCache.updateDevice(i);
                }
				Thread thread = new Thread(){
					@Override
					public void run() {
                        new SyncManager(WelcomeActivity.this);
					}
				};
				thread.start();
				if(settings.getUserOnline()!=null){
					// Keeps the part of the saved online user before the first comma.
					DevList.onlineUserName = settings.getUserOnline().split(",")[0];
				} else {
					// With no online user, the cloud id is set to -1. Each flagC device then has
					// flagC cleared if flagD is set, or is deleted otherwise.
					settings.setCloudUserId(-1);
					for(int i = 0; i < DeviceCache.getDeviceCount(); i++){
						DeviceInfo info = DeviceCache.getDevices().get(i);
						if(info.flagC){
							if(info.flagD){
								DeviceCache.getDevices().get(i).flagC = false;									
							} else {
								DeviceCache.deleteDevice(i);
								// Deleting shifts the next device into slot i, so i steps back to
								// check it. For example, deleting slot 2 of 4 moves the old slot 3
								// into slot 2, which is checked next.
								i--;
					            
							}
						}
					}
				}
				// This path opens MainActivity directly, with no registration or intro.
				startActivity(new Intent(this,MainActivity.class));
				this.finish();
			}

	}

	@Override
	protected void onDestroy() {

			super.onDestroy();
	}

}

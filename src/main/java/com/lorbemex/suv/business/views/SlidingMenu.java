/*
 * Side menu panel that inflates its layout into itself, finds each menu row and gives it a click
 * handler that switches on the clicked view's id. Most rows start an activity through the supplied
 * context, passing deviceIndex and, for some, channelIndex as intent extras, so callers set those
 * two public fields before the user taps. Two rows expand or collapse a sub-menu with an animation
 * and flip an arrow image. The image-settings row is forwarded to MenuActionListener instead. The
 * twelve icons are also kept in an array so recycleIcons can free their bitmaps.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.AlarmDetailActivity;
import com.lorbemex.suv.business.ChannelSetActivity;
import com.lorbemex.suv.business.FileManagerActivity;
import com.lorbemex.suv.business.LocalSetActivity;
import com.lorbemex.suv.business.LogActivity;
import com.lorbemex.suv.business.NetworkConfigActivity;
import com.lorbemex.suv.business.NvrHelpActivity;
import com.lorbemex.suv.business.PushSetActivity;
import com.lorbemex.suv.business.RemoteControllerActivity;
import com.lorbemex.suv.business.SystemConfigActivity;
import com.lorbemex.suv.business.VersionHelpActivity;
import com.lorbemex.suv.business.VideoSearchActivity;
import com.lorbemex.suv.util.ViewAnimator;

public final class SlidingMenu  extends RelativeLayout {
	
	
	/**
	 * Read at click time, not at construction, so updating it later changes what the next launched
	 * activity receives.
	 */
	public int deviceIndex=0;					
	public int channelIndex=0;					
	LayoutInflater inflater=null;				
	ImageView arrowHelper;					
	ImageView arrowYcsz;						
	RelativeLayout fileManagerItem ;			
	RelativeLayout videoSearchItem;
	RelativeLayout alarmItem ;					
	RelativeLayout localSetItem ;				
	RelativeLayout pushSetItem ;				
	RelativeLayout remoteItem ;				
	RelativeLayout phoneHelpItem ;				
	RelativeLayout connectHelpItem ;			
	RelativeLayout deviceHelpItem ;			
	RelativeLayout helpMenu ;					
	RelativeLayout ycszMenu ;					
	RelativeLayout systemConfigItem ;			
	RelativeLayout networkConfigItem ;			
	RelativeLayout imageConfigItem;			
	RelativeLayout channelConfigItem ;			
	RelativeLayout helpToggleItem ;			
	RelativeLayout ycszToggleItem ; 				
    public Context context;						
    MenuActionListener listener;
	
	ImageView fileIcon;
	ImageView contactIcon;
	ImageView alarmIcon;
	ImageView bindIcon;
	ImageView soundIcon;
	ImageView monitorIcon;
	ImageView ycszIcon;
	ImageView systemIcon;
	ImageView channelIcon;
	ImageView networkIcon;
	ImageView imageIcon;
	ImageView helpIcon;
	
	/**
	 * icons and iconResIds are parallel: index i of each holds the same icon's view and its
	 * drawable resource, filled 0 to 11 in the constructor.
	 */
	public ImageView[] icons=new ImageView[12];
	
	public int[] iconResIds=new int[12];

	
	/**
	 * Receives the image-settings tap, which the menu does not handle by starting an activity of
	 * its own.
	 */
	public interface MenuActionListener{
		public void onImageSettingClick();
	}
	
    public SlidingMenu(Context context, MenuActionListener listener) {
        super(context);
        this.context=context;		
        this.listener = listener;
       	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 	
       	// The layout is inflated into this view itself, so every findViewById below searches the
       	// menu's own children and must run after this line.
       	inflater.inflate(R.layout.sliding_menu, this);							
     	arrowYcsz =(ImageView)findViewById(R.id.image_ycsz);						
     	arrowHelper=(ImageView)findViewById(R.id.image_helper);	
     	
     	
     	fileManagerItem =(RelativeLayout)findViewById(R.id.menu_function0);				
    	// Each row gets its own MenuClickListener instance. The listener holds no state and picks
    	// the action from the clicked view's id, so the separate instances all behave alike.
    	fileManagerItem.setOnClickListener(new MenuClickListener());
    	
    	
    	videoSearchItem =(RelativeLayout)findViewById(R.id.menu_function00);				
    	videoSearchItem.setOnClickListener(new MenuClickListener());
    	
    	
    	alarmItem =(RelativeLayout)findViewById(R.id.menu_function1);					
    	alarmItem.setOnClickListener(new MenuClickListener());
    	
    	localSetItem =(RelativeLayout)findViewById(R.id.menu_function2);					
    	localSetItem.setOnClickListener(new MenuClickListener());
    	
     	pushSetItem=(RelativeLayout)findViewById(R.id.menu_function3);					
    	pushSetItem.setOnClickListener(new MenuClickListener());
    	
    	ycszToggleItem=(RelativeLayout)findViewById(R.id.menu_function4);			
    	ycszToggleItem.setOnClickListener(new MenuClickListener());
    	
    	helpToggleItem=(RelativeLayout)findViewById(R.id.menu_function5);			
    	helpToggleItem.setOnClickListener(new MenuClickListener());
    	
    	phoneHelpItem=(RelativeLayout)findViewById(R.id.phone_help);				
    	phoneHelpItem.setOnClickListener(new MenuClickListener());
    	
    	deviceHelpItem=(RelativeLayout)findViewById(R.id.device_help);				
    	deviceHelpItem.setOnClickListener(new MenuClickListener());
    	
    	connectHelpItem=(RelativeLayout)findViewById(R.id.connect_help);			
    	connectHelpItem.setOnClickListener(new MenuClickListener());
    	// This row starts hidden but keeps its click handler, so making it visible again enables
    	// its LogActivity launch.
    	connectHelpItem.setVisibility(View.GONE);
    	
    	// helpMenu and ycszMenu are the collapsible sub-menus toggled by the menu_function5 and
    	// menu_function4 rows.
    	helpMenu =(RelativeLayout)findViewById(R.id.help_menu);					
    	ycszMenu=(RelativeLayout)findViewById(R.id.ycsz_function);					
    	
    	systemConfigItem= (RelativeLayout)findViewById(R.id.ycsz_xitongshezhi);			
    	systemConfigItem.setOnClickListener(new MenuClickListener());
    	
    	
    	networkConfigItem = (RelativeLayout)findViewById(R.id.ycsz_wangluoshezhi);		
    	networkConfigItem.setOnClickListener(new MenuClickListener());
    	
    	imageConfigItem = (RelativeLayout)findViewById(R.id.ycsz_tuxiangshezhi);		
    	// The click handler routes this row to listener.onImageSettingClick rather than to an
    	// activity, so listener must be non-null when this row is tapped.
    	imageConfigItem.setOnClickListener(new MenuClickListener());
    	
    	channelConfigItem= (RelativeLayout)findViewById(R.id.ycsz_tongdaoshezhi);		
    	channelConfigItem.setOnClickListener(new MenuClickListener());
    	
    	remoteItem=(RelativeLayout)findViewById(R.id.menu_function_remote);					
    	remoteItem.setOnClickListener(new MenuClickListener());
    	
    	
    	                                                                                                    
    	fileIcon=(ImageView)findViewById(R.id.wjgl);								//文件管理
    	icons[0]=fileIcon;
    	iconResIds[0]=R.drawable.wjgl;
    	
    	contactIcon=(ImageView)findViewById(R.id.lxjs);
    	icons[1]=contactIcon;
    	iconResIds[1]=R.drawable.lxjs;
    	
    	alarmIcon=(ImageView)findViewById(R.id.bjsz);								//报警设置
    	icons[2]=alarmIcon;
    	iconResIds[2]=R.drawable.bjsz;
    	
    	bindIcon=(ImageView)findViewById(R.id.bdsz);
    	icons[3]=bindIcon;
    	iconResIds[3]=R.drawable.bdsz;
    	
    	soundIcon=(ImageView)findViewById(R.id.tssz);
    	icons[4]=soundIcon;
    	iconResIds[4]=R.drawable.tssz;
    	
    	monitorIcon=(ImageView)findViewById(R.id.ycyk);
    	icons[5]=monitorIcon;
    	iconResIds[5]=R.drawable.ycyk;
    	
    	ycszIcon=(ImageView)findViewById(R.id.ycsz);
    	icons[6]=ycszIcon;
    	iconResIds[6]=R.drawable.ycsz;
    	
    	systemIcon=(ImageView)findViewById(R.id.xtsz);
    	icons[7]=systemIcon;
    	iconResIds[7]=R.drawable.xtsz;
    	
    	channelIcon=(ImageView)findViewById(R.id.tongdaoshezhi);
    	icons[8]=channelIcon;
    	iconResIds[8]=R.drawable.tongdaoshezhi;
    	
    	networkIcon=(ImageView)findViewById(R.id.wlsz);
    	icons[9]=networkIcon;
    	iconResIds[9]=R.drawable.wlsz;
    	
    	imageIcon=(ImageView)findViewById(R.id.txsz);
    	icons[10]=imageIcon;
    	iconResIds[10]=R.drawable.txsz;
    	
    	helpIcon=(ImageView)findViewById(R.id.bz);
    	icons[11]=helpIcon;
    	iconResIds[11]=R.drawable.bz;
    }
    
    public void recycleIcons(){
    	for(int i=0;i<icons.length;i++){
    	// A null drawable passes the cast and is skipped. Any other drawable must be a
    	// BitmapDrawable or the cast throws ClassCastException.
    	BitmapDrawable bd=(BitmapDrawable)icons[i].getDrawable();	
    	if(bd!=null){
    	Bitmap bitmap=bd.getBitmap();								
    	// A recycled bitmap cannot be drawn again, so call this only when the icons will no longer
    	// be shown or will get new drawables, for example from iconResIds.
    	if(bitmap!=null)
    		bitmap.recycle();										
    	}
    }
    }			
	final class MenuClickListener implements OnClickListener{		

		@Override													
		public void onClick(View v) {								
			// A new Intent is made for each click, so extras from one tap never carry over to the
			// next.
			Intent intent=new Intent();								
			// Only views given this listener in the constructor reach here; the default case
			// covers any other id.
			switch (v.getId()) {									
			case R.id.menu_function0:								
				intent.setClass(context, FileManagerActivity.class);
				context.startActivity(intent);
				break;
			case R.id.menu_function00:
				intent.setClass(context, VideoSearchActivity.class);
				// Each target activity gets its own extra key, such as "record_search",
				// "push_config" or "network_config", for the same deviceIndex. A key must match
				// what that activity reads.
				intent.putExtra("record_search", deviceIndex);
				// The channel goes under the key "channel" here, but under "chl" for push settings
				// and "choose_channel" for the log and channel screens.
				intent.putExtra("channel", channelIndex);
				context.startActivity(intent);
				break;
			 case R.id.menu_function1:								
				 intent.setClass(context, AlarmDetailActivity.class);
				 context.startActivity(intent);
				break;
			 case R.id.menu_function2:              
		 			intent.setClass(context, LocalSetActivity.class);
		 			context.startActivity(intent);
					break;	                        
			case R.id.menu_function3:								
				intent.setClass(context, PushSetActivity.class);	
				intent.putExtra("push_config", deviceIndex);		
				intent.putExtra("chl", channelIndex);
				context.startActivity(intent);
				break;	
			case R.id.menu_function4:
				// isShown is false when the sub-menu or any ancestor is not visible. A hidden
				// sub-menu is animated in and the arrow switches to the down image; otherwise it
				// is animated out and the arrow reverts.
				if(!ycszMenu.isShown()){							
		 			arrowYcsz.setBackgroundResource(R.drawable.menu_go_down);
		 			ViewAnimator.animateShowFromTop(ycszMenu);			
				 } else{	 				
					 arrowYcsz.setBackgroundResource(R.drawable.menu_go);
					 ViewAnimator.animateHideToTop(ycszMenu);		
					}
				break;
			case R.id.menu_function5:								
				// Same show/hide toggle as above, applied to helpMenu and its arrow.
				if(!helpMenu.isShown()){							
		 			arrowHelper.setBackgroundResource(R.drawable.menu_go_down);
		 			ViewAnimator.animateShowFromTop(helpMenu);			
				 } else{	 				
					 arrowHelper.setBackgroundResource(R.drawable.menu_go);
					 ViewAnimator.animateHideToTop(helpMenu);		
					}
				break;
		 case R.id.menu_function_remote:							
        	 // The remote screen reads the device index under the key constant that
        	 // RemoteControllerActivity defines, not under a string literal.
        	 intent.putExtra(RemoteControllerActivity.EXTRA_REMOTE, deviceIndex);//点击遥控器
        	 intent.setClass(context, RemoteControllerActivity.class);
        	 context.startActivity(intent);
        	 break;
			case R.id.phone_help:									
				intent.setClass(context, VersionHelpActivity.class);
				context.startActivity(intent);
				break;
			case R.id.device_help:									
				intent.setClass(context, NvrHelpActivity.class);
				context.startActivity(intent);
				break;
				
			case R.id.connect_help:
				intent.setClass(context, LogActivity.class);
				intent.putExtra("choose_device",deviceIndex);					
				intent.putExtra("choose_channel", channelIndex);					
				context.startActivity(intent);
				break;
			case R.id.ycsz_xitongshezhi:	
					intent.setClass(context, SystemConfigActivity.class);
					// System settings gets only the device index, under the key "deviceIndex"; no
					// channel is passed.
					intent.putExtra("deviceIndex", deviceIndex);
					context.startActivity(intent);
				break;
			case R.id.ycsz_wangluoshezhi:
				intent.setClass(context, NetworkConfigActivity.class);
				intent.putExtra("network_config", deviceIndex);
				context.startActivity(intent);
				break;
			case R.id.ycsz_tuxiangshezhi:
				listener.onImageSettingClick();
				break;
			case R.id.ycsz_tongdaoshezhi:
				intent.setClass(context, ChannelSetActivity.class);
				intent.putExtra("choose_device",deviceIndex);					
				intent.putExtra("choose_channel", channelIndex);					
				context.startActivity(intent);
				break;
			default: 
				break;
			}														
		}															
	}	
}

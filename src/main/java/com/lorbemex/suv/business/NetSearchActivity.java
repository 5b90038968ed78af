/*
 * Shows a LAN device search. On creation it starts the search animation, registers itself with
 * DeviceManager as the search listener, starts discovery and flushes search data; onDestroy
 * unregisters it. Each distinct found-device string becomes a clickable tile, placed in rows on
 * searchLayout and marked when it matches a cached device. Clicking a tile, the QR button or
 * manual input opens DevManagerActivity and finishes this screen.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.RollTextView;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.device.SearchListener;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;

import java.util.Vector;

/**
 * 局域网搜索设备界面
 */

public class NetSearchActivity extends Activity implements View.OnClickListener,SearchListener{

	final String logTag = "Hisee:NetSearchActivity";
	RelativeLayout searchLayout;
	ImageView searchAnimImage;
	AnimationDrawable searchAnimation;
	TextView searchMessage;
					
	/**
	 * Raw device strings already shown; a repeat of any of them is ignored.
	 */
	Vector<String> foundDevices = new Vector<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_layout);
		FileLogger.logInfo(logTag, "进入局域网搜索界面");
		
		
		searchAnimImage = (ImageView) this.findViewById(R.id.search_animation_img);
		searchAnimation =(AnimationDrawable) searchAnimImage.getBackground();
		searchAnimation.start();
		
		
		searchMessage = (TextView) findViewById(R.id.search_message_text);
		searchMessage.setText(R.string.searching_device);
		ImageView back =(ImageView)findViewById(R.id.back_btn);
		back.setOnClickListener(this);
		ImageView qrBtn = (ImageView)findViewById(R.id.qr_code_img);
		
		qrBtn.setOnClickListener(this);
		ImageView manualInputBtn =(ImageView)findViewById(R.id.manual_input_img);
		manualInputBtn.setOnClickListener(this);
		
		searchLayout =(RelativeLayout)this.findViewById(R.id.search_show_layout);
		// The listener is set before discovery starts, so results reported from then on reach
		// onDeviceFound.
		DeviceManager.setSearchListener(this);
		DeviceManager.startDiscovery();
		
		DeviceManager.flushSearchData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so later search results no longer reach this destroyed screen.
		DeviceManager.clearSearchListener();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Every navigation path stops the animation and finishes: QR passes type "jumpQRcode",
		// manual input passes no extra, and a tile passes "addDevice" with its tag.
		switch (v.getId()) {
		case R.id.back_btn:
			searchAnimation.stop();
			this.finish();
			break;
		case R.id.qr_code_img:
			intent = new Intent(this,DevManagerActivity.class);
			intent.putExtra("type", "jumpQRcode");
			this.startActivity(intent);
			searchAnimation.stop();
			this.finish();
			break;
		case R.id.manual_input_img:
			intent =new Intent(this,DevManagerActivity.class);
			this.startActivity(intent);
			searchAnimation.stop();
			this.finish();
			break;
		case R.id.search_device:
			// The tag is the showName string set on the tile in onDeviceFound.
			String tag=(String) v.getTag();
			intent  = new Intent(this,DevManagerActivity.class);
			intent.putExtra("type", "addDevice");
			intent.putExtra("deviceInfo", tag);
			this.startActivity(intent);
			searchAnimation.stop();
			this.finish();
			break; 
		default:
			break;
		}
		
	}
	 
	/**
	 * Pixel position for the next tile; onDeviceFound advances it after each tile.
	 */
	int marginLeft=80,marginTop=0;

	@Override
	public void onDeviceFound(final String deviceInfo) {
		FileLogger.logError(logTag, "recv search data");
		if (deviceInfo == null)
			return;

		if (foundDevices.contains(deviceInfo)) {
			return;
		}

		foundDevices.add(deviceInfo);
		FileLogger.logError(logTag, "ceate search button");

		String[] fields = deviceInfo.split("##");
		String showName = fields[1];
		String ip = fields[1];
		String sn = fields[2];
		boolean alreadyAdded = false;
		if (ip != null) {
			// A cached device matches when its ip equals the found ip, or, if its ip is null, when
			// its name equals sn.
			for (int i = 0; i < DeviceCache.getDeviceCount(); i++) {
				String devip = DeviceCache.getDevices().get(i).ip;

				// match by ip when known, otherwise by name
				if (devip != null ? devip.equals(ip) : DeviceCache.getDevices().get(i).name.equals(sn)) {
					alreadyAdded = true;
					break;
				}
			}

		}
		LinearLayout ll = new LinearLayout(this);
		
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.search_item);
		ll.setOnClickListener(this);
		// Each tile is a fixed 150 px wide, with its height set by its content.
		RelativeLayout.LayoutParams rdp = new RelativeLayout.LayoutParams( 150,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rdp.setMargins(marginLeft, marginTop, 0, 0);

		RollTextView newDevName = new RollTextView(this);
		newDevName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		newDevName.setFocusableInTouchMode(true);
		newDevName.setFocusable(true);
		newDevName.setMarqueeRepeatLimit(-1);
		
		newDevName.setText(showName);
		newDevName.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
		newDevName.setGravity(Gravity.CENTER_HORIZONTAL);
		newDevName.setTextColor(Color.parseColor("#ffffffff"));
		newDevName.setSingleLine();
		ImageView deviceIcon = new ImageView(this);
		deviceIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.list_activity_device_im));
		ll.addView(deviceIcon);
		
		ll.addView(newDevName);
		
		if(alreadyAdded){
			TextView tv=new TextView(this);
			tv.setText("已添加");
			tv.setTextColor(Color.parseColor("#fe0000"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			ll.addView(tv);
		}
		
		// All tiles share the id search_device, so onClick routes every tile to the same case and
		// tells them apart by tag.
		ll.setId(R.id.search_device);
		ll.setTag(showName);
		searchLayout.addView(ll);
		
		ll.setLayoutParams(rdp);
		
		FileLogger.logError(logTag, "ceate search button success");
		// Tiles land at left 80, 260, 440 and 620; the next would be 800, so it wraps to 80 and
		// moves down 200, giving four tiles per row.
		marginLeft+=180;
		if(marginLeft>=800){
			marginLeft=80;
			marginTop+=200;
		}
	}
	
}

/*
 * Presents a parameter menu for one cached device, chosen by the deviceIndex extra of the
 * launching intent. onCreate must run first: it binds each menu row and the back button to onClick
 * and stores the index. onClick closes the screen on back, passes the index on to
 * SystemConfigActivity for the device info row, and shows a short toast for every other row.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;

public class ParameterConfigurationActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Holds -1 until onCreate reads the launching intent's extra; onClick passes on whatever value
	 * it then holds.
	 */
	int deviceIndex=-1;
	DeviceInfo device=null;

	@Override
	public void onClick(View v) {
		Intent intent=getIntent();
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
			
		case R.id.device_info_layout:
			// Reuses the intent that started this screen, so its extras travel along; only the
			// target class changes and deviceIndex is written again.
			intent.setClass(ParameterConfigurationActivity.this, SystemConfigActivity.class);
			intent.putExtra("deviceIndex", deviceIndex);
			startActivity(intent);
			break;

		default:
			Toast.makeText(ParameterConfigurationActivity.this, "未实现",
					Toast.LENGTH_SHORT).show();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.parameter_configuration);
		LinearLayout item_layout=(LinearLayout)findViewById(R.id.modify_set_pw_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.motion_detection_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.recode_video_plan_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.set_Time_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.set_image_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.sd_card_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.set_wifi_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.set_audio_layout);
		item_layout.setOnClickListener(this);
		item_layout=(LinearLayout)findViewById(R.id.device_info_layout);
		item_layout.setOnClickListener(this);
		((ImageView) findViewById(R.id.back_button)).setOnClickListener(this);
		
		deviceIndex=getIntent().getIntExtra("deviceIndex", -1);
		// The index must name a position in the list from DeviceCache.getDevices(), for example 0
		// for the first cached device.
		device=DeviceCache.getDevices().get(deviceIndex);
	}

}

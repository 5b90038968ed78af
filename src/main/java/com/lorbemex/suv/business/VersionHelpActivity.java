/*
 * Shows the app's version with links to help and an update check. The help button opens
 * HelpActivity, the back button finishes the screen, and the check button constructs an AppUpdata
 * for this activity. The version line joins the version_now string with the name from
 * AppUpdata.getVersionName.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.AppUpdata;

public class VersionHelpActivity extends Activity{

	Button helpButton, backButton, checkVersionButton;
	TextView versionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_help);
		
		backButton = (Button)findViewById(R.id.help_back);
		helpButton = (Button)findViewById(R.id.helper_act);
		checkVersionButton = (Button)findViewById(R.id.check_version);
		versionText = (TextView)findViewById(R.id.version_this);
		
		helpButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VersionHelpActivity.this, HelpActivity.class);
		        startActivity(intent);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		checkVersionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Constructing the object is the whole action; the reference is not kept.
				new AppUpdata(VersionHelpActivity.this, 1);
			}
		});
		
		// For example, version name 2.1 shows as the version_now text followed by ": V2.1".
		versionText.setText(getString(R.string.version_now) + ": V" + AppUpdata.getVersionName(this));
	}
}

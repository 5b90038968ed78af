/*
 * Shows the help pages bundled in the app's assets in a WebView with JavaScript enabled, and
 * closes on either the on-screen back button or the hardware back key.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.ppyum.Hisee2.R;

public class NvrHelpActivity extends Activity {
	 private WebView helpWebView;
	 Button helpBackButton;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 setContentView(R.layout.nvr_help);
		 helpBackButton = (Button) findViewById(R.id.help_back);
		 
		 helpWebView = (WebView) findViewById(R.id.help_webview_doc);
		 WebSettings webSettings = helpWebView.getSettings(); 
         webSettings.setJavaScriptEnabled(true);
         helpWebView.loadUrl("file:///android_asset/index/index.htm");
         
		 helpBackButton.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
		    		finish();
		    	}
		 });
		 
	 }
	 @Override
	 protected void onStart() {
		 super.onStart();
         // onStart runs after onCreate and again whenever the screen returns to the foreground.
         // The help therefore restarts at its index page each time, and the first open loads it
         // twice.
         helpWebView.loadUrl("file:///android_asset/index/index.htm");
	 }
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back closes the screen instead of stepping back through pages visited in the WebView.
        if(keyCode==KeyEvent.KEYCODE_BACK){
                finish();
        }
            return super.onKeyDown(keyCode, event);
    }
}

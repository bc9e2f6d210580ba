/*
 * Shows a bundled HTML page from the app assets in a WebView with JavaScript on, under a back
 * label that closes the screen.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class UserProctelActivity extends Activity {

	private TextView textBack; 
	private WebView webUserProctel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this runs
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_proctel);
		setUpViews();
	}

	private void setUpViews(){
		textBack = (TextView)findViewById(R.id.register_back);
		textBack.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webUserProctel = (WebView)findViewById(R.id.web_userproctel);
		webUserProctel.getSettings().setJavaScriptEnabled(true);
		webUserProctel.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webUserProctel.loadUrl("file:///android_asset/index.html");
	}
}

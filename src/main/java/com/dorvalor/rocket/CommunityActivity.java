/*
 * Shows the community page in a WebView with JavaScript and zoom controls enabled. When the
 * launching intent carries an open id, it is added to the page address as an openId query
 * parameter. A cancellable progress dialog covers the load until the first page finishes.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvalor.rocket.util.DebugUtil;

public class CommunityActivity extends BaseActivity
{
	WebView webView;
	private static final String TAG=DebugUtil.makeTag(CommunityActivity.class);
	public static String OPEN_ID_EXTRA="open_id";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		this.initActionbar(true, R.string.cartoon_group);
		setContentView(R.layout.web_layout);
		setupViews();
		String openId=this.getIntent().getStringExtra(OPEN_ID_EXTRA);
		String webUrl="http://api.comics.example/mhapi//api/customer/forward";
		// Without an open id, the page is loaded with no query parameter.
		if(!TextUtils.isEmpty(openId))
		{
			webUrl=String.format("http://api.comics.example/mhapi//api/customer/forward?openId=%1$s", openId);
		}
		DebugUtil.logVerbose(TAG, "url==" + webUrl);
		webView.loadUrl(webUrl);
	}
	
	private void setupViews()
	{
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		final ProgressDialog pd = ProgressDialog.show(this, "", "Loading...",true);
		pd.setCancelable(true);
		
		webView.setWebViewClient(new WebViewClient(){
		 
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url){
		            // Returning false lets the WebView itself load every link, so navigation stays
		            // inside this screen instead of opening a browser.
		            return false;
		        }
		        @Override
		        public void onPageFinished(WebView view, String url) {
		            // The dialog is dismissed when any page finishes loading; later pages find it
		            // already dismissed and skip the call.
		            if(pd.isShowing() && pd!=null){
		                pd.dismiss();
		            }
		        }
		    });	
	}

}

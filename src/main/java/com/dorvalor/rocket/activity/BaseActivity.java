/*
 * Base activity for ActionBarSherlock screens. It configures the action bar, finishes the screen
 * on the home button, and forwards pause and resume to the analytics agent. The first
 * initActionBar call in the process also measures the screen into MyApplication's statics and then
 * builds the shared image worker, which sizes covers from that width.
 */
package com.dorvalor.rocket.activity;

import android.util.DisplayMetrics;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;

public class BaseActivity extends SherlockFragmentActivity {
	/**
	 * Shows the title; a positive res sets the icon, anything else clears it.
	 */
	protected void initActionBar(boolean whetherDisplayHome,int res){
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(whetherDisplayHome);
		ab.setDisplayShowTitleEnabled(true);
		if(res>0)
			ab.setIcon(res);
		else
			ab.setIcon(null);
		// Only the first call per process measures. The width must be stored before
		// initImageWorker, which derives cover sizes from it.
		if(MyApplication.sScreenWidth == -1) {
			DisplayMetrics matrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(matrics);
	        
	        MyApplication.sScreenWidth = matrics.widthPixels;
	        MyApplication.sScreenHeight = matrics.heightPixels;
	        MyApplication.INSTANCE.initImageWorker();
		}
	}
	
	/**
	 * Hides the title and lets the caller hide the home area; the icon and first-call measuring
	 * work as in the other overload.
	 */
	protected void initActionBar(boolean whetherDisplayHome,int res,boolean whetherdisplayActionBar){
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(whetherDisplayHome);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowHomeEnabled(whetherdisplayActionBar);
		if(res>0)
			ab.setIcon(res);
		else
			ab.setIcon(null);
		if(MyApplication.sScreenWidth == -1) {
			DisplayMetrics matrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(matrics);
	        
	        MyApplication.sScreenWidth = matrics.widthPixels;
	        MyApplication.sScreenHeight = matrics.heightPixels;
	        MyApplication.INSTANCE.initImageWorker();
		}
	}
	
	protected void setTitle(String title){
		final ActionBar ab = getSupportActionBar();
		ab.setTitle(title);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// Home/up closes this activity rather than starting a parent one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret=true;
		} else {
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}
	@Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }
}

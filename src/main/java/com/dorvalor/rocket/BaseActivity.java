/*
 * Base for the app's activities. It sets up the support action bar with the shared title-bar
 * background and back indicator, and can place a custom title layout in it. Pressing home/up
 * finishes the activity with a slide-out transition. Pause and resume are reported to the Umeng
 * analytics agent.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Hides the home icon and shows the up arrow with the app's back selector; a resid of 0 leaves
	 * the current title unchanged.
	 */
	protected void initActionbar(boolean isShowHome, int resid) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar)); //设置ActionBar背景图
		actionBar.setHomeAsUpIndicator(R.drawable.albumdetail_back_hasgap_selector);
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (resid != 0) {
			actionBar.setTitle(resid);
		}
	}
	
	/**
     * 携带标题的actionbar
     */
    public void setActionBarLayout(int layoutId,String title) {
        ActionBar actionBar = getSupportActionBar();
        
        // Does nothing when the activity has no support action bar.
        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar)); //设置ActionBar背景图
            actionBar.setHomeAsUpIndicator(R.drawable.albumdetail_back_hasgap_selector);
            actionBar.setDisplayHomeAsUpEnabled(true);
            
            actionBar.setTitle("  ");
            
            LayoutInflater inflator = LayoutInflater.from(this);
            // The inflated layout must contain a TextView with id text_actionbartitle, which
            // receives the title.
            View mCustomView = inflator.inflate(layoutId, null);
            TextView backTextView = (TextView)mCustomView.findViewById(R.id.text_actionbartitle);
            backTextView.setText(title);
            
            
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom view fills the action bar and is centred within it.
            ActionBar.LayoutParams localLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            actionBar.setCustomView(mCustomView, localLayoutParams);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity and plays the right-hand slide transition; every other
		// item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	
}

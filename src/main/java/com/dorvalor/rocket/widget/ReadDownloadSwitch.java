/*
 * A two-option toggle whose read and download TextViews swap highlight color and checked
 * background each time onSwitch runs, while mRead tracks the active side. The colors load at
 * construction; setup must run after the children exist and before onSwitch.
 */
package com.dorvalor.rocket.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalor.rocket.R;

public class ReadDownloadSwitch extends LinearLayout {
	private TextView mReadTv, mDownloadTv;
	private int mActiveTextColor, mInActiveTextColor;
	
	/**
	 * Starts true, so the first onSwitch moves the highlight to download.
	 */
	private boolean mRead = true;

	@TargetApi(11)
	public ReadDownloadSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ReadDownloadSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ReadDownloadSwitch(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mActiveTextColor = context.getResources().getColor(R.color.active);
		mInActiveTextColor = context.getResources().getColor(R.color.normal);
	}
	
	public void setup() {
		mReadTv = (TextView)findViewById(R.id.read_tv);
		mDownloadTv = (TextView)findViewById(R.id.download_tv);
	}
	
	/**
	 * Highlights the opposite side and then flips mRead, so isRead afterwards reports the side
	 * just highlighted; resource id 0 clears the background.
	 */
	public void onSwitch() {
		if (mRead) {
			mReadTv.setTextColor(mInActiveTextColor);
			mReadTv.setBackgroundResource(0);

			mDownloadTv.setTextColor(mActiveTextColor);
			mDownloadTv.setBackgroundResource(R.drawable.switch_text_checked);
		} else {
			mDownloadTv.setTextColor(mInActiveTextColor);
			mDownloadTv.setBackgroundResource(0);
			
			mReadTv.setTextColor(mActiveTextColor);
			mReadTv.setBackgroundResource(R.drawable.switch_text_checked);
		}
		
		mRead = !mRead;
	}
	
	public boolean isRead() {
		return mRead;
	}
}

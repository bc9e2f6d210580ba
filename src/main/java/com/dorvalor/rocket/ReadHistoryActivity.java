/*
 * Shows the read-history layout with an action bar titled by the latest_album string. Back
 * finishes it with a slide-right animation, and its RecordDeletedListener callback does nothing.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dorvalor.rocket.fragment.BrowseHistoryFragment;

public class ReadHistoryActivity extends BaseActivity implements
		BrowseHistoryFragment.RecordDeletedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_history_activity_layout);
		setActionBarLayout(R.layout.actionbar_title, getResources().getString(R.string.latest_album));
	}

	@Override
	public void recordDeleted() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}

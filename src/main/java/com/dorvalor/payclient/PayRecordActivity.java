/*
 * Shows recharge records and purchase records as two pages of a ViewPager, switched by swiping or
 * by a radio-group tab bar. An UnderlinePageIndicator is attached to the pager and follows the
 * current page.
 */
package com.dorvalor.payclient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.dorvalor.payclient.fragment.BuyRecordFragment;
import com.dorvalor.payclient.fragment.RechargeFragment;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.widget.UnderlinePageIndicator;

public class PayRecordActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	private static final String TAG = PayRecordActivity.class.getSimpleName();

	private RadioGroup mTabsGroup;
	private ViewPager mViewPager;
	private UnderlinePageIndicator mVpi;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		setContentView(R.layout.recharge_record_layout);
		initActionbar(true, R.string.rechage_record);
		setUpViews();
	}

	private void setUpViews() {
		mTabsGroup = (RadioGroup) findViewById(R.id.tabs);
		mTabsGroup.setOnCheckedChangeListener(this);

		mVpi = (UnderlinePageIndicator) findViewById(R.id.vpi);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mVpi.setViewPager(mViewPager);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than tab1 maps to the second page.
		int index = 0;
		if (checkedId == R.id.tab1) {
			index = 0;
		} else {
			index = 1;
		}
		// Skips the call when the pager is already on that page.
		if (mViewPager.getCurrentItem() != index)
			mViewPager.setCurrentItem(index, true);
	}

	/**
	 * FragmentPagerAdapter calls getItem only for pages it has not created yet, so returning a new
	 * fragment on each call is expected.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			if (pos == 0) {
				return RechargeFragment.makeInstance();
			} else {
				return BuyRecordFragment.makeInstance();
			}
		}

		@Override
		public int getCount() {
			// Must match the two branches of getItem and the two tabs.
			return 2;
		}
	}
}

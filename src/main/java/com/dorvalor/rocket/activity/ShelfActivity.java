/*
 * Presents the shelf as a two-page ViewPager, with LocalFragment on page 0 and CollectFragment on
 * page 1. A RadioGroup of tabs moves the pager, and an UnderlinePageIndicator follows it.
 * LocalFragment's NeedReloadCollect callback reaches notifyCollect, which asks the adapter to
 * reload the collect page.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.fragment.CollectFragment;
import com.dorvalor.rocket.fragment.LocalFragment;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.vpi.UnderlinePageIndicator;

import java.lang.ref.WeakReference;

public class ShelfActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        LocalFragment.NeedReloadCollect {

    private ViewPager mViewPager;

    private UnderlinePageIndicator mVpi;

    private MyAdapter mAdapter;

    private RadioGroup mTabsGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));
        setContentView(R.layout.my_shelf_layout);
        initActionBar(true, 0);
        mVpi = (UnderlinePageIndicator) findViewById(R.id.vpi);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabsGroup = (RadioGroup) findViewById(R.id.tabs);
        // With only two pages, a limit of 2 keeps both fragments alive when the user moves between
        // them.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mVpi.setViewPager(mViewPager);
        mViewPager.setOffscreenPageLimit(2);
        mTabsGroup.setOnCheckedChangeListener(this);
        TCAgent.setReportUncaughtExceptions(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * mfragments keeps a reference to each page so reloadData can reach the collect fragment.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        private Fragment[] mfragments = new Fragment[2];

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds LocalFragment and 1 builds CollectFragment; getCount caps
            // positions at 2, which matches the array size.
            if (mfragments[position] == null) {
                if (position == 0) {
                    mfragments[position] = new LocalFragment();
                } else if (position == 1) {
                    mfragments[position] = new CollectFragment();
                }
            }
            return mfragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return an existing fragment, such as a restored one, instead
            // of calling getItem, so storing its result keeps mfragments pointing at the live
            // instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mfragments[position] = fragment;
            return fragment;
        }

        public void reloadData() {
            // Does nothing if the collect page has not been created yet.
            if (mfragments[1] != null) {
                ((CollectFragment) mfragments[1]).reloadData();
            }
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // tab1 maps to page 0 and tab2 to page 1; any other id falls back to page 0.
        int pos = 0;
        switch (checkedId) {
            case R.id.tab1:
                pos = 0;
                break;
            case R.id.tab2:
                pos = 1;
                break;
        }
        // Skips the call when the pager already shows that page.
        if (mViewPager.getCurrentItem() != pos) {
            mViewPager.setCurrentItem(pos, true);
        }
    }

    @Override
    public void notifyCollect() {
        if (mAdapter != null) {
            mAdapter.reloadData();
        }
    }

}

/*
 * Shows a pager of cartoon tabs under a search bar and history button, plus a banner that appears
 * while the device is offline. onCreateView wires the pager to its adapter and tab strip and sets
 * the banner once from a direct connectivity check. onActivityCreated then registers a handler
 * with the connectivity listener, so later changes reach onNetWorkChange and toggle the banner.
 * The handler holds the fragment only weakly and is unregistered in onDetach. Clicks open search,
 * reading history or the system settings, or just hide the banner.
 */
package com.dorvalor.rocket.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.ReadHistoryActivity;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.db.UserAvatarModel;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkConnectivityListener;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.view.slidetabs.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;

public class CartoonFragment extends BaseFragment
		implements ViewPager.OnPageChangeListener, View.OnClickListener,
		UserAvatarModel.AvatarObserver, UserAvatarModel.DownloadCallback ,View.OnTouchListener{
	private static final String TAG = DebugUtil.makeTag(CartoonFragment.class);
	/** Custom handler constant for network change event */
	private static final int NETWORK_CHANGE = 100;

	private ViewPager mViewPager;
	private View networkView;
	private LinearLayout lineSearch;
	private Button imgRecommendHistory;

	private PagerSlidingTabStrip pagerSlidingTabStrip;

	private ImageView dismissIv;

	private Handler mHandler;
	private NetworkConnectivityListener mNetworkConnectivityListener;

	public CartoonFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugUtil.logVerbose(TAG, "onCreateView");
		View v = inflater
				.inflate(R.layout.cartoon_tabs_layout, container, false);

		networkView = v.findViewById(R.id.network_rl);
		dismissIv = (ImageView) networkView.findViewById(R.id.dismiss_iv);

		pagerSlidingTabStrip = (PagerSlidingTabStrip) v
				.findViewById(R.id.slidingTabStrip_cartoontabs);
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		mViewPager.setOnTouchListener(this);

		lineSearch = (LinearLayout) v.findViewById(R.id.line_search);
		imgRecommendHistory = (Button) v
				.findViewById(R.id.img_recommendtitle_readhistory);

		lineSearch.setOnClickListener(this);
		imgRecommendHistory.setOnClickListener(this);
		// The child fragment manager makes the tab pages belong to this fragment rather than to
		// the activity.
		mViewPager.setAdapter(new CartoonTabAdapter(getChildFragmentManager()));
		// Keeps up to two pages on each side alive; with the adapter's single page this keeps
		// nothing extra.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(this);
		// The adapter is set first so the strip can read the page count and the titles from
		// getPageTitle.
		pagerSlidingTabStrip.setViewPager(mViewPager);

		networkView.setOnClickListener(this);
		dismissIv.setOnClickListener(this);

		// Needed because the listener is only registered later, in onActivityCreated; without it
		// the banner keeps its layout default until the first change message.
		initializeNetworkViewState();

		return v;
	}

	/**
	 * Shows the banner when NetworkUtils reports no connection and hides it otherwise.
	 */
	private void initializeNetworkViewState() {
		if (NetworkUtils.isConnected(getActivity())) {
			networkView.setVisibility(View.GONE);
		} else {
			networkView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onActivityCreated");

		// The weak reference lets the fragment be collected even while a message for this handler
		// is still queued.
		mHandler = new NetworkHandler(new WeakReference<CartoonFragment>(this));
		mNetworkConnectivityListener = NetworkConnectivityListener
				.getNetWorkListener();
		mNetworkConnectivityListener
				.startListening(getActivity().getApplicationContext());
		mNetworkConnectivityListener.registerHandler(mHandler, NETWORK_CHANGE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	public void onClick(View v) {
		// Each view matches at most one of these checks, so a click runs one branch even though
		// the later checks are separate ifs.
		if (v == networkView) {
			navigateToNetworkSetting();
		} else if (v == dismissIv) {
			networkView.setVisibility(View.GONE);
		}
		if (v == lineSearch) {
			/**
			 * 首页搜索图标 点击次数统计
			 */
			MobclickAgent.onEvent(getActivity(), "home_search_line");
			Intent intent = new Intent(getActivity(), SearchAlbumActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
		if (v == imgRecommendHistory) {
			Intent intent = new Intent(getActivity(), ReadHistoryActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void navigateToNetworkSetting() {
		// API 19 and up opens the general settings screen; older versions open the wireless
		// settings screen.
		if (Build.VERSION.SDK_INT > 18) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		} else {
			startActivity(new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Null if the fragment detaches before onActivityCreated has run, so nothing was
		// registered.
		if (mNetworkConnectivityListener != null) {
			mNetworkConnectivityListener.unregisterHandler(mHandler);
		}
		mHandler = null;
	}

	public static class CartoonTabAdapter extends FragmentPagerAdapter {
		/**
		 * The array length fixes getCount at one page, and each slot caches the fragment built for
		 * that position.
		 */
		private Fragment[] mfragments = new Fragment[1];

		public CartoonTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mfragments.length;
		}

		/** The tab strip titles each page by this. */
		@Override
		public CharSequence getPageTitle(int position) {
			return "推荐";
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fra = mfragments[position];
			// A fragment is rebuilt when its slot is empty or the cached one was detached; only
			// position 0 has a fragment to build, so other slots stay null.
			if (fra == null || fra.isDetached()) {
				if (position == 0) {
					mfragments[position] = new RecommendFragment();
				} 
			}
			return mfragments[position];
		}
	}

	private static class NetworkHandler extends Handler {
		private WeakReference<CartoonFragment> mContextRef;

		public NetworkHandler(WeakReference<CartoonFragment> ref) {
			mContextRef = ref;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message code other than NETWORK_CHANGE is ignored.
			int what = msg.what;

			switch (what) {
			case NETWORK_CHANGE:
				CartoonFragment main = mContextRef.get();
				// Null once the fragment has been collected, in which case the message is dropped.
				if (main != null) {
					main.onNetWorkChange();
				}
				break;
			}
		}

	}

	/**
	 * Reads the current state from the listener instead of the message, so NOT_CONNECTED shows the
	 * banner and every other state hides it.
	 */
	public void onNetWorkChange() {
		NetworkConnectivityListener.State state = mNetworkConnectivityListener
				.getState();

		if (state == NetworkConnectivityListener.State.NOT_CONNECTED) {
			showNoNetworkView();
		} else {
			hideNoNetworkView();
		}
	}

	private void hideNoNetworkView() {
		networkView.setVisibility(View.GONE);
	}

	private void showNoNetworkView() {
		networkView.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadFinished(Bitmap avatarImage) {

	}

	@Override
	public void avatarDeleted() {
	}

	@Override
	public void avatarUpdated() {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the pager still handles swipes.
		return false;
	}
}

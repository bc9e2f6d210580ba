/*
 * Builds one zoomable image page for each path passed in the launching intent, loads each one
 * asynchronously, and pages through them with a ViewPager that opens at the "position" extra. A
 * checkbox mirrors a per-page flag in isChecked: onPageSelected copies the flag into the box, and
 * the box's listener writes changes back for the current page. Tapping any image or pressing back
 * closes the screen after pruning the shared Data lists. The intent must carry both extras, and
 * "position" must parse with Integer.parseInt.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.imageview.GestureImageView;
import com.dorvalor.rocket.with_the_dynamic.BitmapCompress;
import com.dorvalor.rocket.with_the_dynamic.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Pager that shows every entry of the "arrayList" extra except the last and lets each page be
 * unticked. Closing the screen removes unticked indices from Data.idList and Data.pathList, so
 * those lists must line up index for index with the pages.
 */
public class ImageExamine extends Activity {
	private ViewPager vPager;
	private ArrayList<View> pageViews;
	private ArrayList<String> arrayList;
	/**
	 * Start page index, kept as the raw string from the intent and parsed wherever an int is
	 * needed.
	 */
	private String position;
	private TextView pagination;
	private CheckBox abolish_affirm;
	/**
	 * One flag per shown page, all true at first; false marks a page whose Data entries are
	 * dropped when the screen closes.
	 */
	private ArrayList<Boolean> isChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_examine);
		vPager = (ViewPager) findViewById(R.id.vPager);
		pagination = (TextView) findViewById(R.id.pagination);
		abolish_affirm = (CheckBox) findViewById(R.id.abolish_affirm);
		pageViews = new ArrayList<View>();
		// initImage must run before the adapter is set and before position is parsed, because it
		// fills arrayList, position, isChecked and pageViews.
		initImage();
		vPager.setAdapter(new MyAdapter());
		vPager.setCurrentItem(Integer.parseInt(position));
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// The counter is 1-based over size - 1 pages; with four paths, page index 0 shows
				// "1/3".
				pagination.setText((arg0 + 1) + "/" + (arrayList.size() - 1));
				if (isChecked.get(arg0) == true) {
					abolish_affirm.setChecked(true);
				} else {
					abolish_affirm.setChecked(false);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		abolish_affirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean ischecked) {
				// Keyed by the pager's current item, so a toggle always updates the visible page's
				// flag; when onPageSelected sets the box, this runs again and stores the same
				// value.
				isChecked.set(vPager.getCurrentItem(), ischecked);
			}
		});
	}

	private void initImage() {
		Intent in = getIntent();
		arrayList = in.getStringArrayListExtra("arrayList");
		position = in.getStringExtra("position");
		initIsChecked(arrayList.size());
		// Both caches are shared by every loader built in the loop below, and each loader is
		// recorded in bitmapHashMap under its path right after it is started.
		WeakHashMap<String, Bitmap> weakHashMap = new WeakHashMap<String, Bitmap>();
		HashMap<String, BitmapCompress> bitmapHashMap = new HashMap<String, BitmapCompress>();
		// The last entry of arrayList is not shown as a page
		for (int i = 0; i < arrayList.size() - 1; i++) {
			GestureImageView iv = new GestureImageView(ImageExamine.this);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Walks from the last index down so that a removal never shifts an index still
					// to be visited: with flags [true, false, false] it removes index 2 and then
					// index 1, whereas going upward would move the old index 2 to 1 after the
					// first removal.
					for (int j = isChecked.size() - 1; j >= 0; j--) {
						if (!isChecked.get(j)) {
							Data.idList.remove(j);
							Data.pathList.remove(j);
						}
					}
					finish();
					overridePendingTransition(0, R.anim.zoomin);
				}
			});
			BitmapCompress bitmapCompress = new BitmapCompress(
					ImageExamine.this, iv, weakHashMap, bitmapHashMap);
			bitmapCompress.execute(arrayList.get(i));
			bitmapHashMap.put(arrayList.get(i), bitmapCompress);
			pageViews.add(iv);
		}
		pagination.setText((Integer.parseInt(position) + 1) + "/"
				+ (arrayList.size() - 1));
	}

	/**
	 * Sizes the flag list to size - 1 to match the page count; for a size of 0 or 1 the list stays
	 * empty.
	 */
	private void initIsChecked(int size) {
		isChecked = new ArrayList<Boolean>();
		for (int i = 0; i < size - 1; i++) {
			isChecked.add(true);
		}
	}

	/**
	 * Serves the prebuilt views in pageViews, so the page count and every page come straight from
	 * that list.
	 */
	class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no saved state of its own.
			return null;
		}

		/**
		 * Only detaches the view from the pager; it stays in pageViews so instantiateItem can add
		 * it again later.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back press with repeat count 0 closes the screen; the method returns false for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Both idList and pathList are pruned here, as on a tap on the image.
			for (int j = isChecked.size() - 1; j >= 0; j--) {
				if (!isChecked.get(j)) {
					Data.idList.remove(j);
					Data.pathList.remove(j);
				}
			}
			finish();
			overridePendingTransition(0, R.anim.zoomin);
		}
		return false;
	}

	/**
	 * Reports session resume here and pause in onPause to the Umeng analytics agent.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

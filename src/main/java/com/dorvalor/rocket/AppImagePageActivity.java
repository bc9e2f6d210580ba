/*
 * Full-screen pager of images whose URLs and starting index come from intent extras.
 * ImageBrowseAdapter creates one RecyclingImageView per page and loads its bitmap in a background
 * AsyncTask, using the screen width and height held in static fields. A CirclePageIndicator
 * follows the pager. Tapping any image toggles the action bar, which starts hidden.
 */
package com.dorvalor.rocket;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.android.rocket.widget.RecyclingImageView;
import com.dorvalor.rocket.util.BitmapUtil;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.CirclePageIndicator;

import java.lang.ref.WeakReference;

public class AppImagePageActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the activity through a WeakReference; once the activity has been collected,
	 * instantiateItem adds no page and returns null.
	 */
	static class ImageBrowseAdapter extends PagerAdapter {
		WeakReference<AppImagePageActivity> mContextRef;
		String[] urls;

		public ImageBrowseAdapter(
				WeakReference<AppImagePageActivity> contextRef, String[] urls) {
			this.mContextRef = contextRef;
			this.urls = urls;
		}

		@Override
		public int getCount() {
			// A missing URL array yields an empty pager instead of failing.
			return this.urls == null ? 0 : this.urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final RecyclingImageView view;
			AppImagePageActivity mContext = mContextRef.get();
			if (mContext != null) {
				view = new RecyclingImageView(mContext);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				view.setLayoutParams(lp);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setOnClickListener(mContext);
				// Every instantiation starts a fresh load that reads the static width and height
				// when it runs; the bitmap is set on the view in onPostExecute on the UI thread.
				new AsyncTask<String, Void, Bitmap>()
				{
					@Override
					protected Bitmap doInBackground(String... params) {
						return BitmapUtil.getBitmapFromURL(urls[position],width,height);
					}
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						view.setImageBitmap(result);
					}
				}.execute();
				container.addView(view, lp);
				return view;
			}
			return null;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned.
			container.removeView((View) object);
		}
	}

	/**
	 * Mirrors the action bar's visibility for onClick's toggle; false matches the hide call at the
	 * end of onCreate.
	 */
	private boolean actionBarShowing = false;

	public static final String EXTRA_STRING = "array_string";

	public static final String EXTRA_POSITION = "image_position";

	ViewPager viewPager;

	CirclePageIndicator indicator;

	DisplayImageOptions options;
	
	int position;
	
	/**
	 * Static so the static adapter's background tasks can read them; they are filled at the end of
	 * onCreate.
	 */
	static int width;
	static int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs ExceptionHandler as the process-wide default for uncaught exceptions, holding
		// this activity weakly.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
                new WeakReference<>(this)));

		// Must be requested before setContentView; the action bar then floats over the images
		// instead of shrinking them.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.app_image_layout);

		initActionbar(true, 0);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_black));

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.browse_image_default)
				.showImageForEmptyUri(R.drawable.browse_image_default)
				.showImageOnFail(R.drawable.browse_image_default)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();

		setupView();

		
		String[] urls = getIntent().getStringArrayExtra(EXTRA_STRING);
		 position = getIntent().getIntExtra(EXTRA_POSITION, 0);

		viewPager.setAdapter(new ImageBrowseAdapter(
				new WeakReference<AppImagePageActivity>(this), urls));

		indicator.setViewPager(viewPager);
		
		// Jumps to the requested page after the adapter is set; the index defaults to 0.
		viewPager.setCurrentItem(position);
		
		getSupportActionBar().hide();
		actionBarShowing = false;
		
		width = ViewUtils.getScreenWidth(this);
		height = ViewUtils.getScreenHeight(this);
	}

	private void setupView() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
	}

	@Override
	public void onClick(View v) {
		// toggle the action bar on image tap
		if (actionBarShowing) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}

		// Flips the tracked state after each tap so the next tap does the opposite.
		actionBarShowing = !actionBarShowing;
	}

}

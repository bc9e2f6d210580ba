/*
 * Shows a full-screen, swipeable gallery of images whose URLs arrive in the launching intent, with
 * a circle indicator and an overlay action bar that tapping an image toggles. onCreate builds the
 * display options, wires the pager and indicator, jumps to the requested page and hides the bar.
 * The adapter creates one image view per page on demand and loads it through the application's
 * image loader with the activity's options. Each view sends its clicks back to the activity's
 * onClick.
 */
package com.dorvalor.rocket.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.android.rocket.widget.RecyclingImageView;
import com.dorvalor.vpi.CirclePageIndicator;

import java.lang.ref.WeakReference;

public class AppImagePageActivity extends BaseActivity implements
		View.OnClickListener {

	ViewPager viewPager;
	CirclePageIndicator indicator;
    DisplayImageOptions options;
	
	public static final  String EXTRA_STRING = "array_string";
	public static final String EXTRA_POSITION = "image_position";

	int position;
	
	private boolean actionBarShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				new WeakReference<>(this)));
		// The overlay feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.app_image_layout);
		initActionBar(true, 0);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

        // These are built before the adapter exists because instantiateItem reads them from the
        // activity for every page it creates.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.browse_image_default)
                .showImageForEmptyUri(R.drawable.browse_image_default)
                .showImageOnFail(R.drawable.browse_image_default).cacheInMemory(true)
                .cacheOnDisc(true).build();
		setupView();
		
		String[] urls = getIntent().getStringArrayExtra(EXTRA_STRING);
		// With no position in the intent, the gallery opens at the first image.
		position = getIntent().getIntExtra(EXTRA_POSITION, 0);
		
		viewPager.setAdapter(new ImageBrowseAdapter(new WeakReference<>(this), urls));
		indicator.setViewPager(viewPager);
		// This runs after the indicator is attached, so the pager and the indicator both start on
		// the same page.
		viewPager.setCurrentItem(position);

		getSupportActionBar().hide();
		// onClick relies on this flag matching the bar's real visibility; after this, the first
		// tap shows the bar and sets the flag to true.
		actionBarShowing = false;
	}

	private void setupView() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
	}

	@Override
	public void onClick(View v) {
		if (actionBarShowing) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
		
		actionBarShowing = !actionBarShowing;
	}

	static class ImageBrowseAdapter extends PagerAdapter {
		WeakReference<AppImagePageActivity> mContextRef;
		String[] urls;
		
		public ImageBrowseAdapter(WeakReference<AppImagePageActivity> contextRef, String[] urls) {
			this.mContextRef = contextRef;
			this.urls = urls;
		}
		
		@Override
		public int getCount() {
			// A missing URL array gives an empty pager instead of a NullPointerException.
			return urls == null ? 0 : urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AppImagePageActivity mContext = mContextRef.get();
			RecyclingImageView iv = null;
			// Once the activity has been collected, nothing is added and null is returned as the
			// page key.
			if (mContext != null) {
				iv = new RecyclingImageView(mContext);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				iv.setLayoutParams(lp);
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setOnClickListener(mContext);
                MyApplication.imageLoader.displayImage(urls[position], iv,
						mContext.options);
				container.addView(iv, lp);
			}

			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view that instantiateItem added, so it can be removed directly.
			container.removeView((View) object);
		}
	}
}

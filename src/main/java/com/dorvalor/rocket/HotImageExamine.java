/*
 * Shows a list of image URLs one per page in a ViewPager, starting at a given page, with an
 * "n/total" label that follows the page; tapping any image closes the screen. The adapter and the
 * label both read picUrls, so the array is taken from the intent before the adapter is set.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看动态的图片：从 "position" 页开始逐张翻看 "pic_urls"，点图片返回。
 */
public class HotImageExamine extends Activity {
	private String[] picUrls;
	private TextView pagination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_image_examine);
		picUrls = getIntent().getStringArrayExtra("pic_urls");
		pagination = (TextView) findViewById(R.id.pagination);
		ViewPager vPager = (ViewPager) findViewById(R.id.vPager);
		vPager.setAdapter(new ImagePagerAdapter());
		vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagination.setText((position + 1) + "/" + picUrls.length);
			}
		});
		// Starts at page 0 when the caller gave no position.
		int position = getIntent().getIntExtra("position", 0);
		vPager.setCurrentItem(position);
		// Set here as well, because the listener is not told about the starting page when it is
		// already the current one, as with position 0; position 2 of 5 shows "3/5".
		pagination.setText((position + 1) + "/" + picUrls.length);
	}

	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * One set of options for every page: the default picture while loading and on failure,
		 * with memory and disk caching.
		 */
		private final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.browse_image_default)
				.showImageOnFail(R.drawable.browse_image_default).cacheInMemory(true).cacheOnDisc(true).build();

		@Override
		public int getCount() {
			return picUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(HotImageExamine.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			ImageLoader.getInstance().displayImage(picUrls[position], iv, options);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}

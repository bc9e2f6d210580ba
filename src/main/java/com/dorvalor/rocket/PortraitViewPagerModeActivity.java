/*
 * Shows the episode the base reader loaded as a flat list of pages in a pager: a head edge page,
 * one page per picture, then a foot edge page. Selecting a picture records it as read; selecting
 * an edge page checks the neighbouring episode and, when it may open, loads its data through the
 * shared decode service. Once loaded, on the UI thread, the edge page is swapped for that
 * episode's pages, so the list grows as the reader moves on, and edge tips kept in mTips are read
 * whenever a view is rebuilt.
 */
package com.dorvalor.rocket;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.DecodeService;
import com.dorvalor.rocket.reader.model.EpisodePage;
import com.dorvalor.rocket.reader.model.FootEpisodePage;
import com.dorvalor.rocket.reader.model.HeadEpisodePage;
import com.dorvalor.rocket.reader.model.ImageEpisodePage;
import com.dorvalor.rocket.reader.model.PageModel;
import com.dorvalor.rocket.reader.view.ImageViewPager;
import com.dorvalor.rocket.reader.view.TouchImageView;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 阅读页（翻页模式，PrefsUtil.getReadOrentation() != 0）：打开方式、权限与阅读记录同竖向阅读页，页面
 * 在 ImageViewPager 中一页一页显示。首页之前、末页之后各有一页（HeadEpisodePage、FootEpisodePage），
 * 翻到那里时按竖向阅读页 StartPage、EndPage 的规则接上前一话或后一话。
 */
public class PortraitViewPagerModeActivity extends VerticalReaderActivity implements
		ViewPager.OnPageChangeListener {

	private ImageViewPager mPager;
	/**
	 * Pager positions index this list directly; insertEpisode only ever swaps one edge page for a
	 * whole episode.
	 */
	private final ArrayList<EpisodePage> mPages = new ArrayList<EpisodePage>();
	/** The tip that an edge page shows, by page. */
	private final HashMap<EpisodePage, String> mTips = new HashMap<EpisodePage, String>();
	private PagesAdapter mAdapter;

	@Override
	protected void showDocument() {
		EpisodeEntity episode = mReaderModel.getCurrentEpisode();
		mPages.add(new HeadEpisodePage(-1, episode));
		for (int i = 0; i < episode.page; i++) {
			mPages.add(new ImageEpisodePage(i, episode));
		}
		mPages.add(new FootEpisodePage(-1, episode));
		mPager = new ImageViewPager(this);
		mAdapter = new PagesAdapter();
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(this);
		mContainer.addView(mPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Item 1 is the first picture: the last read page is clamped to 0..page-1 and shifted past
		// the head, so 20 pages and lastReadPage 25 open item 20, the last picture.
		showContent();
		// the pager tells onPageSelected of the first page it shows
		mPager.setCurrentItem(1 + Math.max(0, Math.min(episode.lastReadPage, episode.page - 1)));
	}

	@Override
	protected void switchMode() {
		PrefsUtil.setReadOrientation(PrefsUtil.READ_LANDSCAPE);
		startReader(VerticalReaderActivity.class);
	}

	@Override
	public void onPageSelected(int position) {
		EpisodePage page = mPages.get(position);
		if (page instanceof ImageEpisodePage) {
			showReading(page.mEpisode, page.index);
		} else if (page instanceof HeadEpisodePage) {
			HeadEpisodePage head = (HeadEpisodePage) page;
			loadNeighbour(head, head.getPreviousEpisode(head.mEpisode, this), R.string.read_tips_previous_none);
		} else {
			FootEpisodePage foot = (FootEpisodePage) page;
			loadNeighbour(foot, foot.getNextEpisode(foot.mEpisode, this), R.string.read_tips_next_none);
		}
	}

	/**
	 * At an edge page: none there, no permission (not downloaded, not unlocked; the first two
	 * episodes are open after the last page as in EndPage), or its pages are loaded and put in
	 * place of the edge page.
	 */
	private void loadNeighbour(final EpisodePage edge, final EpisodeEntity episode, int noneTip) {
		// No neighbour: the tip says there is no previous or no next episode, by which edge asked.
		if (episode == null) {
			showTip(edge, getString(noneTip));
		} else if (episode.downloadState != 5 && episode.unLock != 1
				&& (edge instanceof HeadEpisodePage || episode.orderNumber >= 2)) {
			// Only the wording depends on the network. A foot edge whose next episode has
			// orderNumber below 2 skips this branch and loads even if not downloaded or unlocked;
			// a head edge never does.
			showTip(edge, getString(NetworkUtils.isConnected(getApplicationContext())
					? R.string.read_tips_no_permission : R.string.read_tips_no_network));
		} else {
			showTip(edge, getString(R.string.page_loading));
			mDecodeService.loadEpisodeData(edge, episode, new DecodeService.LoadDataCallback() {
				@Override
				public void loadDataComplete(final boolean didLoad) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Applied on the UI thread; a failed load leaves a failure tip, and a
							// load whose edge page was already replaced by an earlier load changes
							// nothing.
							if (!didLoad) {
								showTip(edge, getString(R.string.page_loading_fail));
							} else if (mPages.contains(edge)) {
								insertEpisode(edge, episode);
							}
						}
					});
				}
			});
		}
	}

	private void insertEpisode(EpisodePage edge, EpisodeEntity episode) {
		// A head edge becomes a new head plus the previous episode's pictures, a foot edge becomes
		// the next episode's pictures plus a new foot, so an edge page stays at the open end.
		int at = mPages.indexOf(edge);
		ArrayList<EpisodePage> pages = new ArrayList<EpisodePage>();
		boolean before = edge instanceof HeadEpisodePage;
		if (before) {
			pages.add(new HeadEpisodePage(-1, episode));
		}
		for (int i = 0; i < episode.page; i++) {
			pages.add(new ImageEpisodePage(i, episode));
		}
		if (!before) {
			pages.add(new FootEpisodePage(-1, episode));
		}
		mPages.remove(at);
		mPages.addAll(at, pages);
		mAdapter.notifyDataSetChanged();
		// before: the last page of the previous episode; after: the first page of the next
		int position = before ? at + episode.page : at;
		// With the foot at 11 and 8 new pages, pictures take 11 to 18 and the pager stays on 11;
		// with the head at 0 and 15 new pages, the pager jumps to 15.
		if (mPager.getCurrentItem() != position) {
			mPager.setCurrentItem(position, false);
		} else {
			// Setting the item the pager already shows reports no selection, so the new picture at
			// the foot's old place is reported by hand.
			onPageSelected(position);
		}
	}

	private void showTip(EpisodePage edge, String tip) {
		mTips.put(edge, tip);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * One page view per page; the pages change as episodes join, so every view is made again on a
	 * change.
	 */
	private class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Needed because an insert shifts every later position, so no old view can be kept.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(PortraitViewPagerModeActivity.this).inflate(R.layout.reader_page_item,
					container, false);
			// The model rides on the view's tag, so destroyItem can find the page whose decoding
			// to stop.
			final PageModel model = new PageModel(position);
			model.episodePage = mPages.get(position);
			model.imageView = (TouchImageView) view.findViewById(R.id.page_image);
			model.linePageLoading = (LinearLayout) view.findViewById(R.id.page_loading);
			model.pb = (ProgressBar) view.findViewById(R.id.page_pb);
			model.textviewPageLoading = (TextView) view.findViewById(R.id.page_loading_text);
			model.linePageLast = (LinearLayout) view.findViewById(R.id.page_last);
			model.textView = (TextView) view.findViewById(R.id.page_tip);
			model.textviewPageIndex = (TextView) view.findViewById(R.id.page_index);
			model.imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View v, float x, float y) {
					showMenu(!isMenuShown());
				}
			});
			bind(model);
			container.addView(view);
			view.setTag(model);
			return view;
		}

		private void bind(final PageModel model) {
			final EpisodePage page = model.episodePage;
			// Edge pages show their stored tip, or the loading text before any tip is stored.
			if (!(page instanceof ImageEpisodePage)) {
				model.linePageLoading.setVisibility(View.GONE);
				model.linePageLast.setVisibility(View.VISIBLE);
				String tip = mTips.get(page);
				model.textView.setText(tip != null ? tip : getString(R.string.page_loading));
				return;
			}
			EpisodeEntity episode = page.mEpisode;
			model.textviewPageIndex.setText((page.index + 1) + "/" + episode.page);
			// Both the local file and the online URL are passed; a missing bitmap hides only the
			// spinner and shows a failure text.
			mDecodeService.loadImage(page, page.index, new DecodeService.DecodeCallback() {
				@Override
				public void onDecoding(long currentCount, long totalCount) {
				}

				@Override
				public void decodeComplete(final BitmapDrawable drawable) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (drawable != null && drawable.getBitmap() != null) {
								model.linePageLoading.setVisibility(View.GONE);
								model.imageView.setImageDrawable(drawable);
							} else {
								model.pb.setVisibility(View.GONE);
								model.textviewPageLoading.setText(R.string.image_loading_fail);
							}
						}
					});
				}
			}, episode.getLocalFile(page.index), episode.getOnlineUrl(page.index), page);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			mDecodeService.stopDecoding(((PageModel) view.getTag()).episodePage, "page gone");
			container.removeView(view);
		}
	}
}

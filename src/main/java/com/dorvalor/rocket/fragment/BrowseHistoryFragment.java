/*
 * Shows the user's reading history: a CursorLoader queries albums that have a last-read episode,
 * newest read first with a limit parameter of 20, and an inner CursorAdapter binds each row with
 * cover, name, read progress and update info. Clicks on the row, the cover or the checkbox go to
 * album detail or straight into the reader at the last episode. The delete menu item clears
 * history on a single background thread by zeroing the reading fields in the album and episode
 * providers, then dismisses the progress dialog and notifies the host activity, which must
 * implement RecordDeletedListener. onCreateView must run before onActivityCreated, since the
 * latter uses the list and empty views it finds.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.PortraitViewPagerModeActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SdcardNotAvailableActivity;
import com.dorvalor.rocket.VerticalReaderActivity;
import com.dorvalor.rocket.db.AlbumContentProvider;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrowseHistoryFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final String TAG = DebugUtil
			.makeTag(BrowseHistoryFragment.class);
	/**
	 * A one-thread pool, so successive clear requests run one after another rather than in
	 * parallel.
	 */
	private final ExecutorService executorService = Executors
			.newFixedThreadPool(1);
	/**
	 * Static, so it is shared by every instance; set in onActivityCreated before the adapter
	 * inflates any row, because newView sizes rows and covers from it.
	 */
	public static int mScreenWidth;
	protected DisplayImageOptions options;
	protected ListView mListView;
	protected TextView emptyView;

	private MenuItem operationMenu;
	private MenuItem clearItem;
	protected CollectAdapter mCollectAdapter;
	protected ProgressBar loadProgress;
	protected ProgressDialog pd;

	protected static final int UNEDIT_MODE = 0;
	protected static final int EDIT_MODE = 1;
	/**
	 * Every click handler checks this; outside UNEDIT_MODE a click only redraws the list instead
	 * of navigating.
	 */
	protected int currentMenuState = UNEDIT_MODE;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading cover is used for loading, an empty URI and a failed load alike, and images
		// are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		mScreenWidth = ViewUtils.getScreenWidth(getActivity());
		mCollectAdapter = new CollectAdapter(getActivity(), null, 0);
		mListView.setAdapter(mCollectAdapter);
		// Loader id 0 with no arguments; the callbacks are this fragment, so onCreateLoader and
		// onLoadFinished below drive the progress bar and list visibility.
		getLoaderManager().initLoader(0, null, this);
		// Hides the empty text while the first load is pending; the list's own empty-view handling
		// can show it again once data is swapped in.
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Reuses the collection menu but hides its sync, operation and state items, leaving only
	 * delete in use here.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.collect_fragment_menu, menu);
		operationMenu = menu.findItem(R.id.menu_operation);
		menu.findItem(R.id.menu_sync).setVisible(false);
		menu.findItem(R.id.menu_operation).setVisible(false);
		menu.findItem(R.id.menu_state).setVisible(false);
		clearItem = menu.findItem(R.id.menu_delete);
		if (mCollectAdapter != null && mCollectAdapter.getCount() > 0) {
			clearItem.setVisible(true);
		} else {
			clearItem.setVisible(true);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DebugUtil.logVerbose(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.collect_fragment_layout,
				container, false);
		mListView = (ListView) view.findViewById(R.id.list_view);
		emptyView = (TextView) view.findViewById(R.id.empty_tv);
		emptyView.setText(getString(R.string.no_browse_record));
		// The list shows emptyView by itself whenever the adapter has no rows.
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);
		loadProgress = (ProgressBar) view.findViewById(R.id.loading);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		return view;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_delete) {
			// With an empty list, or before the adapter exists, delete does nothing.
			if (mCollectAdapter != null && mCollectAdapter.getCount() > 0)
				clearAllRecord();
		}
		return super.onOptionsItemSelected(item);
	}

	private void clearAllRecord() {
		showProgressDialog(getString(R.string.delete_history));
		// The task holds only a weak reference, so a queued task does not keep the fragment alive
		// after it is destroyed.
		executorService.submit(new ClearRecordTask(
				new WeakReference<BrowseHistoryFragment>(this)));
	}

	static class ClearRecordTask implements Runnable {
		private WeakReference<BrowseHistoryFragment> weakReference;

		public ClearRecordTask(WeakReference<BrowseHistoryFragment> weakReference) {
			this.weakReference = weakReference;
		}

		@Override
		public void run() {
			final BrowseHistoryFragment fragment = weakReference.get();
			final Activity context = fragment != null ? fragment
					.getActivity() : null;
			if (fragment != null && context != null) {
				ContentValues cv = new ContentValues();
				cv.put("last_read_time", 0);
				cv.put("lastepisodeid", 0);
				cv.put("lastepisodeorder", 0);
				// Resets the read markers on exactly the album rows the loader selects
				// (lastepisodeid>0), so afterwards the history query matches none of them.
				int count = context.getContentResolver().update(
						AlbumContentProvider.CONTENT_URI, cv,
						"lastepisodeid>0", null);
				DebugUtil.logVerbose(TAG, "update album count==" + count);
				cv.clear();
				cv.put("last_read_time", 0);
				cv.put("last_read_page", 0);
				// Episodes are reset by last_read_time rather than by id, clearing the saved page
				// of every episode that was ever opened.
				count = context.getContentResolver().update(
						EpisodeContentProvider.CONTENT_URI, cv,
						"last_read_time>0", null);
				DebugUtil.logVerbose(TAG, "update episode count==" + count);
				// Dialog dismissal and the listener call touch the UI, so they are posted back to
				// the main thread.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (fragment != null) {
							fragment.hideProgressDialog();
							if (context != null)
								((RecordDeletedListener) context)
										.recordDeleted();
						}
					}
				});

			}
		}

	}

	/**
	 * Implemented by the host activity to learn when a history clear has finished.
	 */
	public interface RecordDeletedListener {
		public void recordDeleted();
	}

	protected void showProgressDialog(String message) {
		// Created lazily once and reused, so repeated clears show the same dialog with a new
		// message.
		if (pd == null)
			pd = new ProgressDialog(getActivity());
		pd.setMessage(message);
		pd.show();
	}

	protected void hideProgressDialog() {
		if (pd != null)
			pd.dismiss();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The list is hidden and the progress bar shown until onLoadFinished reverses both.
		loadProgress.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		// The limit is passed as a URI query parameter, not as SQL, so how it is applied is up to
		// AlbumContentProvider.
		return new CursorLoader(getActivity(),
				AlbumContentProvider.CONTENT_URI.buildUpon()
						.appendQueryParameter("limit", "20").build(), null,
				"lastepisodeid>0", null,
				"last_read_time desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null)
			DebugUtil.logVerbose(TAG, "onLoadFinished count==" + cursor.getCount());
		loadProgress.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// swapCursor hands the new cursor to the adapter without closing the old one; the loader
		// owns the cursors it delivers.
		mCollectAdapter.swapCursor(cursor);
		if (clearItem != null) {
			if (cursor.getCount() > 0) {
				clearItem.setVisible(true);
			} else {
				clearItem.setVisible(true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	protected void updateEpisodeText(int res, String episodeLabel, TextView tv) {
		// The resource text is a format string with one placeholder for the label, and the result
		// is parsed as HTML so the resource can style the number; e.g. a label of "12" is
		// substituted before parsing.
		String text = String.format(getText(res).toString(), episodeLabel);
		CharSequence showedText = Html.fromHtml(text);
		tv.setText(showedText);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cover) {
			// The tag is the row's cursor position, set in bindView on every bind so recycled
			// views always point at their current row.
			Integer position = (Integer) v.getTag();
			Cursor mCursor = mCollectAdapter.getCursor();
			mCursor.moveToPosition(position);

			int albumId = mCursor.getInt(mCursor
					.getColumnIndex("album_id"));
			String name = mCursor.getString(mCursor
					.getColumnIndex("_name"));
			Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
			intent.putExtra("extra_albumid", albumId);
			intent.putExtra("extra_albumname", name);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		} else if (v.getId() == R.id.item_cb) {
			Cursor mCursor = mCollectAdapter.getCursor();
			Integer position = (Integer) v.getTag();
			mCursor.moveToPosition(position);
			CheckBox cb = (CheckBox) v;
			String name = mCursor.getString(mCursor
					.getColumnIndex("_name"));
			if (currentMenuState != UNEDIT_MODE) {
				if (mCollectAdapter != null) {
					mCollectAdapter.notifyDataSetChanged();
				}
			} else {
				// In normal mode the checkbox opens the reader at the last episode read; with no
				// such episode it falls back to album detail.
				long read_episodeid = mCursor.getLong(mCursor
						.getColumnIndex("lastepisodeid"));
				if (read_episodeid > 0) {
					navigateToReaderActivity(read_episodeid, name);
				} else {
					int albumId = mCursor.getInt(mCursor
							.getColumnIndex("album_id"));
					Intent intent = new Intent(getActivity(),
							AlbumDetailActivity.class);
					intent.putExtra("extra_albumid",
							albumId);
					intent.putExtra("extra_albumname", name);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}

		}
	}

	private void navigateToReaderActivity(long readEpisodeId, String album_name) {

		Intent readerIntent = new Intent();
		// Without external storage the reader is not opened and a notice screen is shown instead.
		if (!DorvalorStorageManager.isSdcardAvailable()) {
			readerIntent.setClass(getActivity(),
					SdcardNotAvailableActivity.class);
			startActivity(readerIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		} else {
			int orientation = PrefsUtil.getReadOrentation();
			readerIntent.putExtra("read_episodeid",
					readEpisodeId);
			readerIntent.putExtra(
					"read_album_name",
					album_name);
			// A stored orientation of 0 selects the vertical reader; any other value selects the
			// page-swiping reader.
			if (orientation == 0)
				readerIntent.setClass(getActivity().getApplicationContext(),
						VerticalReaderActivity.class);
			else
				readerIntent.setClass(getActivity().getApplicationContext(),
						PortraitViewPagerModeActivity.class);
			startActivity(readerIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	class CollectAdapter extends CursorAdapter {

		public CollectAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		public CollectAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
			// The ViewHolder was attached in newView, so views are looked up only once per
			// inflated row.
			ViewHolder holder = (ViewHolder) view.getTag();
			String coverPic = cursor.getString(cursor
					.getColumnIndex("cover_url"));
			ImageLoader.getInstance().displayImage(coverPic, holder.coverIv,
					options);
			String albumName = cursor.getString(cursor
					.getColumnIndex("_name"));
			holder.albumNameTv.setText(albumName);
			int order = cursor.getInt(cursor
					.getColumnIndex("lastepisodeorder"));
			// An order of 0 means no episode has been read, giving the "not read" text instead of
			// the episode number.
			if (order > 0)
				holder.readDetailTv.setText((getString(
						R.string.already_read_order, order)));
			else
				holder.readDetailTv.setText(getString(R.string.not_read_order));
			int updateSize = cursor.getInt(cursor
					.getColumnIndex("update_size"));
			long updateTime = cursor.getLong(cursor
					.getColumnIndex("update_time"));
			if (updateSize == 0)
				holder.updateDetailTv
						.setText(getString(R.string.update_to_info_unknown));
			// Albums updated today get a marker icon on the left of the update text; otherwise the
			// icon is cleared, which recycled rows need.
			if (DateFormatUtil.isWithInToday(updateTime)) {
				holder.updateDetailTv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.today_update, 0, 0, 0);
			} else
				holder.updateDetailTv
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// The update line is always rewritten here with the update count as its label.
			updateEpisodeText(R.string.update_to_info,
					String.valueOf(updateSize), holder.updateDetailTv);
			if (currentMenuState == UNEDIT_MODE) {
				holder.operationCb
						.setButtonDrawable(R.drawable.collect_fragment_cb_bg);
			}
			// Positions are stored as Integer tags and read back in onClick to move the cursor to
			// the tapped row.
			holder.operationCb.setTag(cursor.getPosition());
			holder.coverIv.setTag(cursor.getPosition());
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup group) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.collect_item_layout, group, false);
			ViewHolder holder = new ViewHolder();
			holder.coverIv = (ImageView) view.findViewById(R.id.cover);
			holder.albumNameTv = (TextView) view.findViewById(R.id.title);
			holder.readDetailTv = (TextView) view.findViewById(R.id.read_order);
			holder.updateDetailTv = (TextView) view.findViewById(R.id.popular);
			holder.operationCb = (CheckBox) view.findViewById(R.id.item_cb);
			// Row height is 243/720 of the screen width in integer math; on a 1080-pixel-wide
			// screen that is 1080 * 243 / 720 = 364 pixels.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					mScreenWidth * 243 / 720);
			view.setLayoutParams(lp);
			view.setTag(holder);
			// The cover is 160/720 by 213/720 of the screen width, so 240 by 319 pixels at 1080
			// wide, keeping the same proportions on any width.
			LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(
					mScreenWidth * 160 / 720, mScreenWidth * 213 / 720);
			iv_lp.leftMargin = (int) getActivity().getResources().getDimension(
					R.dimen.application_margin);
			holder.coverIv.setLayoutParams(iv_lp);
			// Cover and checkbox clicks go to the fragment's onClick, which tells them apart by
			// view id.
			holder.coverIv.setOnClickListener(BrowseHistoryFragment.this);
			holder.operationCb.setOnClickListener(BrowseHistoryFragment.this);
			return view;
		}

	}

	/**
	 * Caches one row's child views; stored as the row view's tag.
	 */
	static class ViewHolder {
		public ImageView coverIv;
		public TextView albumNameTv;
		public TextView readDetailTv;
		public TextView updateDetailTv;
		public CheckBox operationCb;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor mCursor = mCollectAdapter.getCursor();
		mCursor.moveToPosition(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		String name = mCursor.getString(mCursor
				.getColumnIndex("_name"));
		// Tapping the whole row in normal mode always opens album detail, unlike the checkbox,
		// which may go straight to the reader.
		if (currentMenuState != UNEDIT_MODE) {
			if (mCollectAdapter != null) {
				mCollectAdapter.notifyDataSetChanged();
			}
		} else {
			int albumId = mCursor.getInt(mCursor
					.getColumnIndex("album_id"));
			Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
			intent.putExtra("extra_albumid", albumId);
			intent.putExtra("extra_albumname", name);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
	}

}

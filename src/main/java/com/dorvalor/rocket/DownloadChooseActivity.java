/*
 * Lets the user pick episodes of one album, pay for locked ones and queue the choice with
 * DownloadService. onCreate reads the album and user rows from the local database, and a
 * CursorLoader over the episode provider feeds onLoadFinished. That method sorts episodes by
 * workType into three lists, and handleData turns them into mItemList, a list of category headers
 * and four-episode rows that AlbumAdapter draws. Taps on episode buttons or on the select-all
 * title flip isSelected on shared EpisodeEntity objects and mSelectedList, after which
 * updateDownloadInfo recomputes size, the locked subset, the price and the payment JSON. The
 * download button either starts DownloadService directly or, when locked episodes are selected,
 * asks PassportModelService to pay or log in; paySuccess queues the download and refreshes the
 * album through GetAlbumTask, whose onPostExecute restarts the loader.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.AmazingButton;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the episode buttons, the title controls and the download
 * button, the loader callback for episode rows, and the payment callback reached through the weak
 * reference held by mHandler.
 */
public class DownloadChooseActivity extends BaseActivity implements	View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> , AlbumPermissionModel.PermissonCallback,PassportModelService.PassportCallback{
	
	/**
	 * Intent extra keys read in handleIntentData; a missing album id defaults to 0.
	 */
	public static final String EXTRA_ALBUMNAME = "extra_albumname";
	public static final String EXTRA_ALBUMID = "extra_albumid";
	/**
	 * Bytes per megabyte, held as a double so that totalDownloadSize / ONE_MEGABYTE divides in
	 * floating point: 3,145,728 bytes formats as 3.00.
	 */
	private static final double ONE_MEGABYTE = 1024 * 1024;
	protected static final int LOADER_ID = 1;
	private static final String TAG = DebugUtil.makeTag(DownloadChooseActivity.class);
	/**
	 * A cached pool shared by all instances; paySuccess runs GetAlbumTask on it.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Buckets filled in onLoadFinished (workType 1 into serialList, 2 into singleList, 3 into
	 * extraList). Each is created on first use and cleared, not nulled, once handleData has copied
	 * it into mItemList.
	 */
	private ArrayList<EpisodeEntity> serialList,singleList,extraList;
	protected ListView mListView;
	protected AlbumAdapter mAdapter;
	protected int mAlbumId;
	protected String name;
	private TextView mTitleBack, mTitleAllSelect;
	protected View mLoadingView,mRetryView;
	/**
	 * Volatile because doInBackground of GetAlbumTask reads it on a worker thread.
	 */
	protected volatile int customerId;
	/**
	 * vip_level from the user row; any value above 0 makes updateDownloadInfo charge the
	 * discounted price.
	 */
	protected int vip;
	private int totalEpisode;
	private View headerView,bottomBarView;
	protected AlbumEntity mAlbum;
	/**
	 * Sum of mAlbum.price over the selected locked episodes; updateDownloadInfo resets it to 0 on
	 * each call.
	 */
	private double totalPrice;
	/**
	 * One ContentValues shared by every album and episode write in GetAlbumTask; it is cleared
	 * before the album write.
	 */
	private final ContentValues cv = new ContentValues();
	private TextView text_columtitle,mEmptyView;
	/**
	 * Mirrors the select-all toggle in the title; only allBtnClicked changes it.
	 */
	private boolean isAllSelect = false;
	/**
	 * Set when the user toggles a single episode while select-all is on in an album with a package
	 * price; updateDownloadInfo then prices per episode instead of charging for the package.
	 */
	private boolean isAllSelectStatusIsBroken = false;// 全选状态遗弃
	private boolean isPaySuccess = false;

	/**
	 * The chosen episodes. These are the same objects held in mItemList rows, so allUnSelect must
	 * clear this list and the isSelected flags together.
	 */
	private ArrayList<EpisodeEntity> mSelectedList = new ArrayList<EpisodeEntity>();
	/**
	 * The subset of mSelectedList with unLock == 0, rebuilt by updateDownloadInfo. When it is
	 * non-empty, the download button goes through payment.
	 */
	private ArrayList<EpisodeEntity> mSelectedLockedList = new ArrayList<EpisodeEntity>();
	private TextView downloadInfoTv,downloadInfoTvPrice;
	private Button downloadButton;
	/**
	 * Two-decimal formatter for megabyte sizes and prices.
	 */
	private final DecimalFormat df = new DecimalFormat("0.00");
	private GetAlbumTask mTask;
	/**
	 * Screen width in pixels. Every pixel size below scales from a 480- or 720-wide design: on a
	 * 720 px screen, 8*720/480 gives 12 px of padding.
	 */
	protected static int mScreenWidth;
	/**
	 * Adapter data, flattened: each CategoryItem header is followed by EntryItem rows of up to
	 * four episodes.
	 */
	protected ArrayList<Item> mItemList = new ArrayList<Item>();
	
	/**
	 * Only the first back event (repeat count 0) closes the screen with the slide animation and
	 * returns true. Repeats and other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Created lazily by showProgressDialog.
	 */
	protected ProgressDialog permissionPd;
	protected AlbumPermissionModel.UserPermissonTask mPermissonTask;
	
	/**
	 * Filled by updateDownloadInfo after every selection change and read by downloadBtnClicked
	 * when it requests payment or login.
	 */
	private EpisodeBuyEntity episodeBuyEntity;

	
	/**
	 * Payment parameters. pid keeps its initial 0 in this code. The customerId field here is
	 * passed only to requestLogin, while requestPay takes the activity's customerId.
	 */
	class EpisodeBuyEntity{
		public int pid = 0;
		public int customerId ;
		public String subject;
		public double price;
		
		/**
		 * Keys albumId, whole (1 for the package, 0 per episode) and works (comma-separated
		 * workIds, or 0 for the package). put overwrites existing keys, so the object always
		 * reflects the last updateDownloadInfo call.
		 */
		public JSONObject extra = new JSONObject(); //json序列化好的额外参数

	}

	/**
	 * The handler holds this activity only through a WeakReference, so pending payment callbacks
	 * do not keep it strongly reachable.
	 */
	private PassportModelService.PayClientHandler mHandler;
	private PassportModelService mPassportModelService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and setContentView runs inside
		// onCreated, which is called after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		// onCreated builds the views and loads the user, so mTitleBack, text_columtitle and
		// downloadButton exist before the album query below touches them.
		onCreated();
		episodeBuyEntity = new EpisodeBuyEntity();
		
		mPassportModelService = PassportModelService.getInstance();
		mHandler = new PassportModelService.PayClientHandler(
				new WeakReference<PassportModelService.PassportCallback>(this));
		

		// Album row for mAlbumId. A missing row throws into the catch, which shows a toast and
		// finishes. initLoader with the id already started in onCreated reuses that loader rather
		// than creating another.
		Cursor cursor = DbService.query(getApplicationContext(), "album", null, "album_id="+mAlbumId, null, null);
		try {
			if (cursor.moveToFirst()) {
				mAlbum = AlbumEntity.parseCursor(cursor);
				mTitleBack.setText("");
				text_columtitle.setText(mAlbum.name);
				getSupportLoaderManager().initLoader(LOADER_ID, null, this);
				// A positive package price switches the title control to the package label and
				// enables the download button before anything is selected.
				if(mAlbum.packagePrice > 0.0){
					mTitleAllSelect.setText("整本");
					downloadButton.setEnabled(true);
				}
			} else {
				throw new Exception("cursor no data");
			}
		} catch (Exception e) {
			DebugUtil.logError(TAG, e.toString(), e);
			Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}finally{
			cursor.close();
		}
	}
	

	/**
	 * Three mutually exclusive states: content (list and bottom bar), loading and retry; each
	 * method sets all four views.
	 */
	protected void showContents() {
		mRetryView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		bottomBarView.setVisibility(View.VISIBLE);
	}
	
	protected void showLoading(){
		mRetryView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		bottomBarView.setVisibility(View.GONE);
	}
	
	protected void showRetry() {
		mRetryView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		bottomBarView.setVisibility(View.GONE);
	}
	
	/**
	 * The order matters: handleIntentData must set mAlbumId before initLoader, because
	 * onCreateLoader reads it, and the layout must be inflated before setUpViews looks up views.
	 */
	protected void onCreated() {
		df.setMaximumFractionDigits(2);
		mScreenWidth = ViewUtils.getScreenWidth(this);
		handleIntentData();
		setContentView(R.layout.choose_download_layout);
		setUpViews();
		initUserData();
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * A missing album id gives 0.
	 */
	protected void handleIntentData() {
		name = getIntent().getStringExtra(EXTRA_ALBUMNAME);
		mAlbumId = getIntent().getIntExtra(EXTRA_ALBUMID, 0);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor.getCount() > 0) {
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DebugUtil.logVerbose(TAG, "cursor current position=="
							+ cursor.getPosition());
					try {
						EpisodeEntity entity = EpisodeEntity
								.parseEpisodeEntity(cursor);
						// After restartLoader the rows come back as new objects, so selection is
						// restored by equality against mSelectedList.
						fixNonDataBaseFiledFactor(entity);
						if (entity.workType == 1) {
							
							if(serialList == null){
								serialList = new ArrayList<EpisodeEntity>();
							}
							serialList.add(entity);
							
						} else if (entity.workType == 2) {
							if(singleList == null){
								singleList = new ArrayList<EpisodeEntity>();
							}
							singleList.add(entity);
							
						} else if (entity.workType == 3) {
							
							if(extraList == null){
								extraList = new ArrayList<EpisodeEntity>();
							}
							extraList.add(entity);
							
						}
					} catch (Exception e) {
						DebugUtil.logVerbose(TAG, e.toString(), e);
					}
					cursor.moveToNext();
				}
				// Runs once every row has been bucketed.
				handleData();
			} else {
				DebugUtil.logVerbose(TAG, "cursor is null=="
						+ (cursor == null));
				if(cursor != null && cursor.getCount() == 0){
					showRetry();
				}
			}
			totalEpisode = cursor.getCount();
			totalEpisode = cursor.getCount();
			
		} else {
			// The loader's selection excludes download_status 5, so an empty result is shown
			// through mEmptyView with the label set in setUpViews. The list and the bottom bar are
			// hidden again after showContents.
			showContents();
			mListView.setVisibility(View.GONE);
			bottomBarView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds mItemList from scratch in a fixed order (serial, single, extra). A header is added
	 * only for a non-empty bucket. The buckets are cleared afterwards so the next load does not
	 * append the same episodes twice.
	 */
	private void handleData(){
		DebugUtil.logVerbose(TAG, "handleData");
		showContents();
		mItemList.clear();
		if(serialList != null && serialList.size() > 0){
			CategoryItem categoryItem = new CategoryItem();
			// The header text takes the count from a format resource; only the serial header also
			// shows the album's update time.
			categoryItem.categoryName = getString(R.string.serial_category_type, serialList.size());
			categoryItem.categoryExtraText = getString(R.string.last_update_time, DateFormatUtil.format(mAlbum.updateTime)); 
			mItemList.add(categoryItem);
			handleDataList(serialList);
		}
		if(singleList != null && singleList.size() > 0){
			CategoryItem categoryItem = new CategoryItem();
			categoryItem.categoryName = getString(R.string.single_category_type,singleList.size());
			mItemList.add(categoryItem);
			handleDataList(singleList);
		}
		if(extraList != null && extraList.size() > 0){
			CategoryItem categoryItem = new CategoryItem();
			categoryItem.categoryName = getString(R.string.extra_category_type);
			mItemList.add(categoryItem);
			handleDataList(extraList);
		}
		
		if(serialList != null && serialList.size() > 0){
			serialList.clear();
		}
		
		if(singleList != null && singleList.size() > 0){
			singleList.clear();
		}
		
		if(extraList != null && extraList.size() > 0){
			extraList.clear();
		}
		mAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Splits a list into rows of four, where limitCountByFour is the ceiling of size/4. Example:
	 * 10 episodes gives 10%4 = 2, so 10/4+1 = 3 rows. Rows 0 and 1 take indices 0 to 7, and the
	 * last row adds 8 and, through the nested checks, 9, then stops at size 10.
	 */
	private void handleDataList(ArrayList<EpisodeEntity> mDataList) {
		int limitCountByFour;
		if ((mDataList.size()) % 4 == 0) {
			limitCountByFour = (mDataList.size()) / 4;
		} else {
			limitCountByFour = (mDataList.size()) / 4 + 1;
		}
		for (int i = 0; i < limitCountByFour; i++) {
			// Every row but the last is full, so its four get calls stay in range.
			if (i < (limitCountByFour - 1)) {
				EntryItem item = new EntryItem();
				item.episodeList.add(mDataList.get(i * 4));
				item.episodeList.add(mDataList.get(i * 4 + 1));
				item.episodeList.add(mDataList.get(i * 4 + 2));
				item.episodeList.add(mDataList.get(i * 4 + 3));
				mItemList.add(item);
			} else {
				EntryItem item = new EntryItem();
				// Only the last row can be short, so each further index is checked against the
				// size before it is read.
				item.episodeList.add(mDataList.get(i * 4));
				if ((i * 4 + 1) < mDataList.size()) {
					item.episodeList.add(mDataList.get(i * 4 + 1));
					if ((i * 4 + 2) < mDataList.size()) {
						item.episodeList.add(mDataList.get(i * 4 + 2));
						if ((i * 4 + 3) < mDataList.size()) {
							item.episodeList.add(mDataList.get(i * 4 + 3));
						}
					}
				}
				mItemList.add(item);
			}
		}
	}

	
	/**
	 * Reads the first user row for uid and vip_level. With no row the activity is finished and
	 * customerId and vip keep their default 0.
	 */
	private void initUserData(){
		Cursor cursor = DbService.query(getApplicationContext(), "user", null, null, null, null);
		if(cursor.moveToFirst()){
			customerId = cursor.getInt(cursor.getColumnIndex("uid"));
			vip = cursor.getInt(cursor.getColumnIndex("vip_level"));
		}else{
			finish();
		}
		cursor.close();
	}

	/**
	 * Binds the list, title, bottom bar, loading and retry views, and registers this activity as
	 * click listener on the title controls, the retry button and the download button; onClick
	 * dispatches by view identity.
	 */
	private void setUpViews() {
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new AlbumAdapter();
		 mTitleBack = (TextView) findViewById(R.id.albumdetail_back);
		 mTitleBack.setOnClickListener(this);
		 text_columtitle = (TextView) findViewById(R.id.text_columtitle);
		mTitleAllSelect = (TextView) findViewById(R.id.albumdetail_share);
		mTitleAllSelect.setText("全选");
		mTitleAllSelect.setOnClickListener(this);
		mListView.setAdapter(mAdapter);
		mEmptyView = (TextView) findViewById(R.id.empty_tv);
		mEmptyView.setText("全部已下载");
		// The ListView shows mEmptyView whenever the adapter count is zero.
		mListView.setEmptyView(mEmptyView);
		bottomBarView = findViewById(R.id.download_bottom_bar);
		mLoadingView = findViewById(R.id.loading);
		mRetryView = findViewById(R.id.retry_container);
		mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);
		downloadInfoTv = (TextView) findViewById(R.id.choose_info_tv);
		downloadInfoTvPrice = (TextView) findViewById(R.id.choose_info_tv_price);
		downloadButton = (Button) findViewById(R.id.download_bt);
		downloadButton.setOnClickListener(this);

	}

	/**
	 * If called, this replaces mTitleBack, text_columtitle and mTitleAllSelect with views from the
	 * inflated header, so onClick identity checks then match the header's copies.
	 */
	private void setUpHeadViews() {
		headerView = LayoutInflater.from(this).inflate(R.layout.downloadchoose_head, mListView, false);
		 mTitleBack = (TextView) headerView.findViewById(R.id.albumdetail_back);
		 mTitleBack.setOnClickListener(this);
		 text_columtitle = (TextView) headerView.findViewById(R.id.text_columtitle);
		mTitleAllSelect = (TextView) headerView.findViewById(R.id.albumdetail_share);
		mTitleAllSelect.setText("全选");
		mTitleAllSelect.setOnClickListener(this);
	}

	
	/**
	 * A row of one to four episodes. Two rows are equal only when they belong to the same activity
	 * instance and their episode lists are equal element by element in the same order.
	 */
	protected class EntryItem implements Item {
		public ArrayList<EpisodeEntity> episodeList = new ArrayList<EpisodeEntity>();

		@Override
		public boolean isCategoryItem() {
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Including the outer instance keeps items from different activity instances from ever
			// comparing equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((episodeList == null) ? 0 : episodeList.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EntryItem other = (EntryItem) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (episodeList == null) {
				if (other.episodeList != null)
					return false;
			} else if (!episodeList.equals(other.episodeList))
				return false;
			return true;
		}

		private DownloadChooseActivity getOuterType() {
			return DownloadChooseActivity.this;
		}
	}
	
	/**
	 * A section header. Equality covers the outer instance, categoryName and categoryExtraText,
	 * and null fields compare equal to null.
	 */
	protected class CategoryItem implements Item{
		public String categoryExtraText;
		public String categoryName;
		@Override
		public boolean isCategoryItem() {
			return true;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime
					* result
					+ ((categoryExtraText == null) ? 0 : categoryExtraText.hashCode());
			result = prime * result + ((categoryName == null) ? 0 : categoryName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CategoryItem other = (CategoryItem) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (categoryExtraText == null) {
				if (other.categoryExtraText != null)
					return false;
			} else if (!categoryExtraText.equals(other.categoryExtraText))
				return false;
			if (categoryName == null) {
				if (other.categoryName != null)
					return false;
			} else if (!categoryName.equals(other.categoryName))
				return false;
			return true;
		}
		private DownloadChooseActivity getOuterType() {
			return DownloadChooseActivity.this;
		}
	}
	
	/**
	 * isCategoryItem decides the adapter view type: true gives 0, the header, and false gives 1,
	 * the episode row.
	 */
	protected interface Item{
		boolean isCategoryItem();
	}

	/**
	 * Reads mItemList directly, so notifyDataSetChanged must follow every change to it.
	 */
	protected class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DebugUtil.logVerbose(TAG, "getview position==" + position);
			// Inflates only when there is nothing to recycle. ListView recycles by
			// getItemViewType, so a recycled view always carries the holder type that matches its
			// position.
			if(convertView == null){
				if(getItemViewType(position) == 0){
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.category_item_layout, parent, false);
					// Horizontal padding of 8/480 of the screen width: 8 px at 480, 18 px at 1080.
					convertView.setPadding(8 * mScreenWidth / 480, convertView.getPaddingTop(), 
							8 * mScreenWidth / 480, convertView.getPaddingBottom());
					TextView categoryTv = (TextView) convertView.findViewById(R.id.category_name_tv);
					TextView infoTv = (TextView) convertView.findViewById(R.id.category_info_tv);
					// Reuses the holder classes declared in AlbumDetailActivity.
					AlbumDetailActivity.CategoryViewHolder viewHolder = new AlbumDetailActivity.CategoryViewHolder();
					viewHolder.categoryNameTv = categoryTv;
					viewHolder.categoryInfoTv = infoTv;
					convertView.setTag(viewHolder);
				}else{
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.detail_list_item, parent, false);
					convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), 
							convertView.getPaddingRight(), 8*mScreenWidth/480);
					// Full-width row whose height is the bottom padding plus the button height, so
					// the padding does not squeeze the buttons.
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							mScreenWidth, 8*mScreenWidth/480 + getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new));
					convertView.setLayoutParams(lp);
					
					AlbumDetailActivity.ViewHolder holder = new AlbumDetailActivity.ViewHolder();
					holder.btn1 = (AmazingButton) convertView.findViewById(R.id.item1);
					holder.btn2 = (AmazingButton) convertView.findViewById(R.id.item2);
					holder.btn3 = (AmazingButton) convertView.findViewById(R.id.item3);
					holder.btn4 = (AmazingButton) convertView.findViewById(R.id.item4);
					convertView.setTag(holder);
					initButtons(holder);
				}
		 	}
			// Runs for new and recycled views alike, so a recycled row always shows the current
			// data.
			bindView(position, convertView);
			
			return convertView;
		}
		
		/**
		 * Headers get their two texts. Rows show one button per episode and hide the rest, because
		 * a recycled row may have had four. Each shown button gets its episode, colours and tag,
		 * and onClicked reads the tag to find the episode.
		 */
		private void bindView(int position, View convertView){
			if(getItemViewType(position) == 0){
				AlbumDetailActivity.CategoryViewHolder viewHolder = (AlbumDetailActivity.CategoryViewHolder) convertView.getTag();
				CategoryItem item = (CategoryItem) getItem(position);
				viewHolder.categoryNameTv.setText(item.categoryName);
				viewHolder.categoryInfoTv.setText(item.categoryExtraText);
			}else{
				AlbumDetailActivity.ViewHolder viewHolder = (AlbumDetailActivity.ViewHolder) convertView.getTag();
				EntryItem item = (EntryItem) getItem(position);
				if(item.episodeList.size() == 4){
					viewHolder.btn1.setVisibility(View.VISIBLE);
					viewHolder.btn2.setVisibility(View.VISIBLE);
					viewHolder.btn3.setVisibility(View.VISIBLE);
					viewHolder.btn4.setVisibility(View.VISIBLE);
					viewHolder.btn1.setEpisode(item.episodeList.get(0));
					calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);
					viewHolder.btn2.setEpisode(item.episodeList.get(1));
					calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);
					viewHolder.btn3.setEpisode(item.episodeList.get(2));
					calculateEpisodeColor(item.episodeList.get(2), viewHolder.btn3);
					viewHolder.btn4.setEpisode(item.episodeList.get(3));
					calculateEpisodeColor(item.episodeList.get(3), viewHolder.btn4);

					viewHolder.btn1.setTag(item.episodeList.get(0));
					viewHolder.btn2.setTag(item.episodeList.get(1));
					viewHolder.btn3.setTag(item.episodeList.get(2));
					viewHolder.btn4.setTag(item.episodeList.get(3));
				}else if(item.episodeList.size() == 3){
					viewHolder.btn1.setVisibility(View.VISIBLE);
					viewHolder.btn2.setVisibility(View.VISIBLE);
					viewHolder.btn3.setVisibility(View.VISIBLE);
					viewHolder.btn4.setVisibility(View.GONE);
					viewHolder.btn1.setEpisode(item.episodeList.get(0));
					calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);
					viewHolder.btn2.setEpisode(item.episodeList.get(1));
					calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);
					viewHolder.btn3.setEpisode(item.episodeList.get(2));
					calculateEpisodeColor(item.episodeList.get(2), viewHolder.btn3);

					viewHolder.btn1.setTag(item.episodeList.get(0));
					viewHolder.btn2.setTag(item.episodeList.get(1));
					viewHolder.btn3.setTag(item.episodeList.get(2));
				}else if(item.episodeList.size() == 2){
					viewHolder.btn1.setVisibility(View.VISIBLE);
					viewHolder.btn2.setVisibility(View.VISIBLE);
					viewHolder.btn3.setVisibility(View.GONE);
					viewHolder.btn4.setVisibility(View.GONE);
					viewHolder.btn1.setEpisode(item.episodeList.get(0));
					calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);
					viewHolder.btn2.setEpisode(item.episodeList.get(1));
					calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);
					viewHolder.btn1.setTag(item.episodeList.get(0));
					viewHolder.btn2.setTag(item.episodeList.get(1));
				}else if(item.episodeList.size() == 1){
					viewHolder.btn1.setVisibility(View.VISIBLE);
					viewHolder.btn2.setVisibility(View.GONE);
					viewHolder.btn3.setVisibility(View.GONE);
					viewHolder.btn4.setVisibility(View.GONE);
					viewHolder.btn1.setEpisode(item.episodeList.get(0));
					calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);
					viewHolder.btn1.setTag(item.episodeList.get(0));
				}
			}
		}
		
		/**
		 * Button width is 111/480 of the screen; the first button's left margin is 9/480 and the
		 * others' are 7/480. At 480 px the row uses 9+111+3*(7+111) = 474 px. btn2 to btn4 share
		 * one LayoutParams object. Listeners are attached once per inflated row.
		 */
		private void initButtons(AlbumDetailActivity.ViewHolder holder){
			LinearLayout.LayoutParams itemLp1 = new LinearLayout.LayoutParams(
					new RelativeLayout.LayoutParams(111*mScreenWidth/480, getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new)));
			itemLp1.leftMargin = 9*mScreenWidth/480;
			itemLp1.gravity = Gravity.BOTTOM;
			holder.btn1.setLayoutParams(itemLp1);
			// The MarginLayoutParams copy takes width, height and margins from itemLp1, and the
			// left margin is then overwritten.
			LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) itemLp1);
			itemLp.gravity = Gravity.BOTTOM;
			itemLp.leftMargin = 7*mScreenWidth/480;
			holder.btn2.setLayoutParams(itemLp);
			holder.btn3.setLayoutParams(itemLp);
			holder.btn4.setLayoutParams(itemLp);
			
			holder.btn1.setOnClickListener(DownloadChooseActivity.this);
			holder.btn2.setOnClickListener(DownloadChooseActivity.this);
			holder.btn3.setOnClickListener(DownloadChooseActivity.this);
			holder.btn4.setOnClickListener(DownloadChooseActivity.this);
		}
		
		/**
		 * Must return values below getViewTypeCount, which is 2.
		 */
		@Override
		public int getItemViewType(int position) {
			Item item = (Item) getItem(position);
			return item.isCategoryItem() ? 0 : 1 ;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		return new CursorLoader(this, EpisodeContentProvider.CONTENT_URI,
				null, "album_id=? and download_status!=5", new String[]{String.valueOf(mAlbumId)}, "_order asc");
	}

	@Override
	public void onClick(View v) {
		if (v instanceof AmazingButton) {
			AmazingButton ab = (AmazingButton) v;
			onClicked(ab);
		} else if (v == mTitleAllSelect) {
			allBtnClicked();
		} else if (v == downloadButton) {
			downloadBtnClicked();
		}else if (v == mTitleBack) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	Cursor openPayCursor;
	/**
	 * With locked episodes selected, a network connection is required. A row in the pay client's
	 * users table leads to requestPay with episodeBuyEntity's fields; no row leads to
	 * requestLogin. Without locked episodes, the path goes in turn through an empty-selection
	 * toast, a check for an unavailable SD card, and finally queuing the selection with
	 * DownloadService.
	 */
	private void downloadBtnClicked() {
		if (mSelectedLockedList.size() > 0) {
			boolean isConnected = NetworkUtils.isConnected(getApplicationContext());
			if(!isConnected){
				Toast.makeText(getApplicationContext(), getString(R.string.no_network_tip), Toast.LENGTH_SHORT).show();
			}else{
				openPayCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()), "users", null, null, null, null,
						null, null);
				if (openPayCursor.moveToFirst()) {
					Log.e("tag", episodeBuyEntity.extra.toString()+"======"+customerId);
					mPassportModelService.requestPay(this, mHandler, episodeBuyEntity.pid,
							episodeBuyEntity.subject, customerId, episodeBuyEntity.price,
							episodeBuyEntity.extra.toString(), "http://api.comicapp.example/mhapi/api/album/unlock");
				} else {
					mPassportModelService.requestLogin(this, mHandler, String.valueOf(episodeBuyEntity.customerId));
				}
				// The cursor is only used to test for a row, so it is closed right after the
				// request is sent.
				openPayCursor.close();
			}
		} else {
			if (mSelectedList.size() == 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.non_selected_episode),
						Toast.LENGTH_SHORT).show();
			} else {
				if(!DorvalorStorageManager.isSdcardAvailable()){
					Intent intent = new Intent(this, SdcardNotAvailableActivity.class);
					startActivity(intent);
				}else{
					if(mSelectedList.size() <= 2){
						for(int i = 0; i < mSelectedList.size(); i++){
							EpisodeEntity entity = mSelectedList.get(i);
							if(entity.orderNumber > 2){
								break;
							}
						}
					}
					// The multiple-task action carries the selected episodes, the album name and
					// the album id in one bundle.
					Intent intent = new Intent(this, DownloadService.class);
					intent.setAction("com.dorvalor.rocket.add.multiple.task");
					Bundle bundle = new Bundle();
					bundle.putSerializable("add_task_episode_array", mSelectedList);
					bundle.putString("album_name", mAlbum.name);
					bundle.putInt("album_id", mAlbum.albumId);
					intent.putExtras(bundle);
					startService(intent);
					
					sendBroadcast(new Intent("com.dorvalor.android.cartoon.album.downloading"));
					// Runs after startService, so the bundle is filled before the selection is
					// cleared. It also resets button colours and disables the download button.
					allUnSelect();//mSelectedList中的数据被清掉了
				}
			}
		}
	}
	
	/**
	 * Shows the no-network toast for downloads.
	 */
	protected void handleNetWorkOff() {
		Toast.makeText(getApplicationContext(), getString(R.string.no_network_to_download), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Clears the list and the isSelected flag of every episode in mItemList, then recomputes the
	 * info and redraws. It does not touch isAllSelect or the title label.
	 */
	private void allUnSelect(){
		mSelectedList.clear();
		for (int i = 0; i < mItemList.size(); i++) {
			Item item = mItemList.get(i);
			if(item instanceof EntryItem){
				for(EpisodeEntity episode : ((EntryItem)item).episodeList){
					if(episode.isSelected){
						episode.isSelected = false;
					}
				}
			}
		}
		updateDownloadInfo();
		mAdapter.notifyDataSetChanged();
		downloadButton.setEnabled(false);
	}
	
	/**
	 * Selects every episode whose downloadState is neither 1 nor 2, the same states onClicked
	 * refuses to select. The button is enabled even if no episode qualified.
	 */
	private void allSelect(){
		DebugUtil.logVerbose(TAG, "allSelecte");
		mSelectedList.clear();
		for (int i = 0; i < mItemList.size(); i++) {
			Item item = mItemList.get(i);
			if (item instanceof EntryItem) {
				for (EpisodeEntity episode : ((EntryItem) item).episodeList) {
					if (episode.downloadState != 2
							&& episode.downloadState != 1) {
						episode.isSelected = true;
						mSelectedList.add(episode);
					}
				}
			}
		}
		updateDownloadInfo();
		mAdapter.notifyDataSetChanged();
		downloadButton.setEnabled(true);
	}

	/**
	 * Flips isAllSelect. The title label depends on whether the album has a package price. In
	 * package mode the broken flag is reset, so pricing starts from the intact select-all state
	 * again.
	 */
	private void allBtnClicked() {
		if (!isAllSelect) {
			isAllSelect = true;
			allSelect();
			if(mAlbum.packagePrice > 0.0){
				mTitleAllSelect.setText("取消整本");
				isAllSelectStatusIsBroken = false;
			}else{
				mTitleAllSelect.setText("取消全选");
			}
			
			
		} else {
			isAllSelect = false;
			allUnSelect();
			if(mAlbum.packagePrice > 0.0){
				mTitleAllSelect.setText("整本");
				isAllSelectStatusIsBroken = false;
			}else{
				mTitleAllSelect.setText("全选");
			}
		}
	}

	/**
	 * The episode comes from the button's tag. A selected episode is removed and gets its
	 * unselected look by lock state. States 1 and 2 change nothing. Any other episode is selected.
	 * Then the button's enabled state follows the selection, and the price is recomputed.
	 */
	protected void onClicked(AmazingButton ab) {
		EpisodeEntity entity = (EpisodeEntity) ab.getTag();
		if (entity.isSelected) {
			mSelectedList.remove(entity);
			ab.setChoosed(false);
			entity.isSelected = false;
			if(entity.unLock == 1){
				ab.setBackgroundResource(R.drawable.albumdetail_nolock_selector);
				ab.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
			}else{
				ab.setBackgroundResource(R.drawable.albumdetail_locked_selector);
				ab.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
			}
		} else if (entity.downloadState == 2
				|| entity.downloadState == 1) {
		} else {
			// Keeps duplicates out, since a second entry would count that episode's size and price
			// twice.
			if (!mSelectedList.contains(entity)) {
				mSelectedList.add(entity);
			}
			entity.isSelected = true;
			ab.setChoosed(true);
			if(entity.unLock == 1){
				ab.setBackgroundResource(R.drawable.img_albumdetail_unlockselect);
				ab.setTextColor(getResources().getColor(R.color.header_bg));
			}else{
				ab.setBackgroundResource(R.drawable.img_albumdetail_lockselect);
				ab.setTextColor(getResources().getColor(R.color.header_bg));
			}
		}
		
		if(mSelectedList.size() == 0){
			downloadButton.setEnabled(false);
		}else{
			downloadButton.setEnabled(true);
		}
		
		// In package mode, any single change after select-all marks the state broken, so
		// updateDownloadInfo switches to per-episode pricing.
		if(mAlbum.packagePrice > 0.0){//判断是否有整本的价格设置
			if(isAllSelect){
				isAllSelectStatusIsBroken = true;
			}
		}
			
		updateDownloadInfo();
	}
	/**
	 * Both helpers go through BigDecimal built from Double.toString to avoid binary rounding:
	 * mul(0.1, 3) gives 0.3 rather than 0.30000000000000004.
	 */
	public double sub(double d1, double d2) {// 两个Double数相减
		BigDecimal bd1 = new BigDecimal(Double.toString(d1));
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.subtract(bd2).doubleValue();
	}
	public double mul(double d1, double d2) {// 两个Double数相乘
		BigDecimal bd1 = new BigDecimal(Double.toString(d1));
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.multiply(bd2).doubleValue();
	}
	
	/**
	 * Rebuilds the locked subset and totals the selected sizes in bytes, then takes one of three
	 * paths: no package price, package with intact select-all, or package otherwise. Each path
	 * sets the info text, the price text, the button label and width, episodeBuyEntity.price and
	 * its extra. The subject is set last.
	 */
	private void updateDownloadInfo(){//更新下载信息的方法
		mSelectedLockedList.clear();
		int size = mSelectedList.size();
		int totalDownloadSize = 0;
		for (EpisodeEntity e : mSelectedList) {
			totalDownloadSize += e.size;
			if (e.unLock == 0) {
				mSelectedLockedList.add(e);
			}
		}
		totalPrice = 0.00d;
		
		// A package price of zero or less means every locked episode is priced one by one.
		if(!(mAlbum.packagePrice > 0.0)){//判断是否有整本的价格设置
			String works = "";
			for(int i = 0; i < mSelectedLockedList.size(); i++){
				EpisodeEntity e = mSelectedLockedList.get(i);
				// Each locked episode costs mAlbum.price. Example: 3 locked at 1.5 give 4.5, and a
				// VIP with discount 0.8 sees 3.60.
				totalPrice += mAlbum.price;
				// workIds are joined with commas and no trailing separator, for example
				// "11,12,13".
				if(i == 0){
					works += e.workId;
				}else{
					works += "," + e.workId;
				}
			}
			
			// An exception from put is swallowed so the UI update still runs.
			try {
				episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
				episodeBuyEntity.extra.put("whole", 0);
				episodeBuyEntity.extra.put("works", works);
			}catch (Exception e) { };
			

			downloadInfoTv.setText("已选定" + size
					+ "话，共计" + df.format(totalDownloadSize / ONE_MEGABYTE) + "Mb");

			if (mSelectedLockedList.size() > 0) {
				
				downloadInfoTvPrice.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
				// The wider label gets 200/720 of the screen width and the short one 100/720,
				// which is 200 px against 100 px on a 720 px screen.
				rl.width=200*mScreenWidth/720;
				downloadButton.setLayoutParams(rl);
				downloadButton.setText("购买并下载");
				// A VIP pays totalPrice times the discount. Anyone else pays the full totalPrice,
				// and the discounted price is shown as a hint only when the discount is below 1.0.
				if (vip > 0) {
					downloadInfoTvPrice.setText("需购买"+ (mSelectedLockedList.size())
							+ "话"+"  VIP专享价格："
							+  df.format(totalPrice * mAlbum.discount) + "趣币");
					
					episodeBuyEntity.price = totalPrice * mAlbum.discount;
					
				} else {
					
					
					episodeBuyEntity.price = totalPrice;
					

					if(mAlbum.discount < 1.0){//判断是否有VIP专享价格
						String showTxt = "需购买" + (mSelectedLockedList.size())
								+ "话"+" 总计:"+df.format(totalPrice) +"趣币"+  "  VIP只需" +  df.format(totalPrice * mAlbum.discount) +"趣币";
						int total = showTxt.length();
						// The index points just past the first two-character currency label, so
						// everything after the full total (the VIP hint) turns red.
						int index = showTxt.indexOf("趣币")+2;
						SpannableStringBuilder style=new SpannableStringBuilder(showTxt);
						style.setSpan(new ForegroundColorSpan(Color.RED),index,total,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						downloadInfoTvPrice.setText(style);
					}else{
						downloadInfoTvPrice.setText("需购买" + (mSelectedLockedList.size())
							+ "话"+"  总计："+df.format(totalPrice) +"趣币");
							
					}
				}
			} else {
				downloadInfoTvPrice.setVisibility(View.GONE);
				downloadButton.setText("下载");
				RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
				rl.width=100*mScreenWidth/720;
				downloadButton.setLayoutParams(rl);

			}
		}else{//有整本价格的相关UI业务
			// Intact select-all in a package album sends whole=1 and works 0, and the price is
			// packagePrice however many episodes are locked. With no locked episode selected, it
			// falls back to a plain download.
			if(isAllSelect && !isAllSelectStatusIsBroken){//全选中，并且不更改全选状态
				downloadInfoTv.setText("已选定整本，共计"+df.format(totalDownloadSize / ONE_MEGABYTE) + "Mb");
				try {
					episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
					episodeBuyEntity.extra.put("whole", 1);
					episodeBuyEntity.extra.put("works", 0);
				}catch (Exception e) { };
				if (mSelectedLockedList.size() > 0) {
					downloadInfoTvPrice.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
					rl.width=200*mScreenWidth/720;
					downloadButton.setLayoutParams(rl);
					downloadButton.setText("购买并下载");
					if(vip > 0){//Vip，只需整本VIP专享价格
						downloadInfoTvPrice.setText("购买整本VIP专享价格："+df.format(mAlbum.packagePrice * mAlbum.discount) + "趣币");
						episodeBuyEntity.price = mAlbum.packagePrice * mAlbum.discount;
					}else{//不是Vip，有两种情况：1、有折扣显示一般价格和Vip价格；2、没折扣显示一般价格
						episodeBuyEntity.price = mAlbum.packagePrice;
						if(mAlbum.discount < 1.0){//有折扣
							String showTxt = "购买整本总计："+mAlbum.packagePrice+"趣币   VIP只需"+df.format(mAlbum.packagePrice * mAlbum.discount)+"趣币";
							int total = showTxt.length();
							int index = showTxt.indexOf("趣币")+2;
							SpannableStringBuilder style=new SpannableStringBuilder(showTxt);
							style.setSpan(new ForegroundColorSpan(Color.RED),index,total,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							downloadInfoTvPrice.setText(style);
						}else{//没折扣
							downloadInfoTvPrice.setText("购买整本总计："+mAlbum.packagePrice+"趣币");
						}
					}
				}else{
					RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
					rl.width=100*mScreenWidth/720;
					downloadButton.setLayoutParams(rl);
					downloadButton.setText("下载");
					downloadInfoTvPrice.setVisibility(View.GONE);
				}
			
			}else{
				// The album has a package price but select-all is off or broken, so the same
				// per-episode pricing as the first path applies.
				String works = "";
				for(int i = 0; i < mSelectedLockedList.size(); i++){
					EpisodeEntity e = mSelectedLockedList.get(i);
					totalPrice += mAlbum.price;
					if(i == 0){
						works += e.workId;
					}else{
						works += "," + e.workId;
					}
				}
				
				try {
					episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
					episodeBuyEntity.extra.put("whole", 0);
					episodeBuyEntity.extra.put("works", works);
				}catch (Exception e) { };
				downloadInfoTv.setText("已选定" + size + "话，共计"
						+ df.format(totalDownloadSize / ONE_MEGABYTE) + "Mb");
				if(mSelectedLockedList.size() > 0){
					downloadInfoTvPrice.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
					rl.width=200*mScreenWidth/720;
					downloadButton.setLayoutParams(rl);
					downloadButton.setText("购买并下载");
					if(vip > 0){
						downloadInfoTvPrice.setText("需购买" + (mSelectedLockedList.size())
							+ "话"+" VIP专享价格:" +  df.format(totalPrice * mAlbum.discount) + "趣币");
						
						episodeBuyEntity.price = totalPrice * mAlbum.discount;
					}else{
						episodeBuyEntity.price = totalPrice;
						if(mAlbum.discount < 1.0){
							String showTxt = "需购买" + (mSelectedLockedList.size()) + "话"+" 总计:" +  df.format(totalPrice)+ "趣币"
									+"  VIP只需"+df.format(totalPrice * mAlbum.discount) + "趣币";
							int total = showTxt.length();
							int index = showTxt.indexOf("趣币")+2;
							SpannableStringBuilder style=new SpannableStringBuilder(showTxt);
							style.setSpan(new ForegroundColorSpan(Color.RED),index,total,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							downloadInfoTvPrice.setText(style);
						}else{
							downloadInfoTvPrice.setText("需购买" + (mSelectedLockedList.size())
									+ "话"+" 总计:" + totalPrice + "趣币");
								
						}
						
					}
				}else{
					RelativeLayout.LayoutParams rl =(RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
					rl.width=100*mScreenWidth/720;
					downloadButton.setLayoutParams(rl);
					downloadButton.setText("下载");
					downloadInfoTvPrice.setVisibility(View.GONE);
				}
			}
		}
		// Always the album name, whichever path ran.
		episodeBuyEntity.subject = mAlbum.name;
	}


	/**
	 * Restores isSelected on a freshly parsed entity when an equal entity (by
	 * EpisodeEntity.equals) is in mSelectedList. This is a linear scan for each loaded row.
	 */
	protected void fixNonDataBaseFiledFactor(EpisodeEntity episodeEntity) {
		for (int i = 0; i < mSelectedList.size(); i++) {
			EpisodeEntity selectedEntity = mSelectedList.get(i);
			if(selectedEntity.equals(episodeEntity)){
				DebugUtil.logVerbose(TAG, "find selected episode");
				episodeEntity.isSelected = true;
				break;
			}
		}
	}
	
	/**
	 * downloadState 1 or 2 is checked before isSelected, so those episodes always get the select
	 * drawable with the normal text colour. Otherwise the drawable depends on selection and
	 * unLock, and the text colour depends on selection.
	 */
	public void calculateEpisodeColor(EpisodeEntity entity, AmazingButton button) {
		if (entity.downloadState == 2
				|| entity.downloadState == 1) {
			button.setBackgroundResource(R.drawable.img_albumdetail_unlockselect);
			button.setTextColor(getResources().getColor(R.color.normal));
		} else if (entity.isSelected) {
			if (entity.unLock == 1) {
				button.setBackgroundResource(R.drawable.img_albumdetail_unlockselect);
			} else {
				button.setBackgroundResource(R.drawable.img_albumdetail_lockselect);
			}
			button.setTextColor(getResources().getColor(R.color.header_bg));
		} else {
			if (entity.unLock == 1) {
				button.setBackgroundResource(R.drawable.albumdetail_nolock_selector);
				button.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
			} else {
				button.setBackgroundResource(R.drawable.albumdetail_locked_selector);
				button.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
			}
		}
	}
	
	/**
	 * Fetches album JSON through NetApi. Code 101 upserts the album row, re-reads it into mAlbum,
	 * then writes each server episode inside a transaction. The result is "success" only on that
	 * path; any other code, JSON error or exception gives null.
	 */
	private class GetAlbumTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			DebugUtil.logVerbose(TAG, "update album data doInBackground");

			try {
				String resonseData = NetApi.getAlbumData(DownloadChooseActivity.this.mAlbumId, DownloadChooseActivity.this.customerId);

				JSONObject outerObject = new JSONObject(resonseData);
				int code = outerObject.getInt("code");
				if (code == 101) {
					ArrayList<EpisodeEntity> episodeList = null;
					// Both cursors are opened before the album write, so episodeCursor holds the
					// episodes as they were before this sync.
					Cursor albumCursor = DbService.query(
							DownloadChooseActivity.this.getApplicationContext(),
							"album", null, "album_id = "
									+ DownloadChooseActivity.this.mAlbumId, null, null);
					Cursor episodeCursor = DbService.query(
							DownloadChooseActivity.this.getApplicationContext(),
							"episode", null, "album_id = "
									+ DownloadChooseActivity.this.mAlbumId, null, null);
					JSONObject innerObject = outerObject.getJSONObject("data")
							.getJSONObject("object");
					JSONArray episodeArray = outerObject.getJSONObject("data").getJSONArray("list");
					AlbumEntity newAlbum = AlbumEntity
							.parseAlbumEntity(innerObject);
					// 存入本次请求时间
					newAlbum.lastRequestTime = System.currentTimeMillis();

					// The shared ContentValues is cleared so the album write starts empty.
					DownloadChooseActivity.this.cv.clear();
					Log.e("tag", newAlbum.price+"===newAlbum===="+newAlbum.packagePrice);
					if (albumCursor.moveToFirst()) {
						AlbumEntity.update(DownloadChooseActivity.this.getApplicationContext(),
								newAlbum, DownloadChooseActivity.this.cv);
					} else {
						AlbumEntity.save(DownloadChooseActivity.this.getApplicationContext(),
								newAlbum, DownloadChooseActivity.this.cv);
					}
					albumCursor.close();
					Cursor newAlbumCursor = DbService.query(
							DownloadChooseActivity.this.getApplicationContext(),
							"album", null, "album_id = "
									+ DownloadChooseActivity.this.mAlbumId, null, null);
					// Re-querying makes mAlbum hold the stored values; the assignment happens on
					// the worker thread.
					if (newAlbumCursor.moveToFirst()) {
						newAlbum = AlbumEntity.parseCursor(newAlbumCursor);
						DownloadChooseActivity.this.mAlbum = newAlbum;
						Log.e("tag", DownloadChooseActivity.this.mAlbum.price+"===mAlbum===="+DownloadChooseActivity.this.mAlbum.packagePrice);
					}
					newAlbumCursor.close();

					if (episodeCursor.moveToFirst()) {
						DebugUtil.logVerbose(TAG, "episoe cursor count=="
								+ episodeCursor.getCount());
						episodeList = new ArrayList<EpisodeEntity>();
						while (!episodeCursor.isAfterLast()) {
							episodeList.add(EpisodeEntity
									.parseEpisodeEntity(episodeCursor));
							episodeCursor.moveToNext();
						}
					}
					episodeCursor.close();
					DebugUtil.logVerbose(TAG, "episode array length=="
							+ episodeArray.length());

					SQLiteDatabase db = null;
					try {
						db = DatabaseHelper.getInstance(
								DownloadChooseActivity.this.getApplicationContext())
								.getWritableDatabase();
						// setTransactionSuccessful is reached only after every episode is written.
						// endTransaction in the finally then commits, or rolls back after an
						// SQLException, which returns null.
						db.beginTransaction();
						for (int i = 0; i < episodeArray.length(); i++) {

							DebugUtil.logVerbose(TAG, "i==" + i);
							EpisodeEntity entity = EpisodeEntity
									.parseEpisodeEntity(episodeArray
											.getJSONObject(i));
							boolean isUpdate = false;
							if (episodeList != null && episodeList.size() > 0) {
								for (int j = 0; j < episodeList.size(); j++) {
									// A server episode equal to a local one is updated and any
									// other is saved. This costs server count times local count
									// comparisons.
									if (episodeList.get(j).equals(entity)) {
										isUpdate = true;
										break;
									}
								}
							}
							if (isUpdate) {
								// 一样的剧集,保存状态
								EpisodeEntity.updateEpisode(
										DownloadChooseActivity.this.getApplicationContext(),
										entity, DownloadChooseActivity.this.cv);
							} else {
								EpisodeEntity.saveEpisode(
										DownloadChooseActivity.this.getApplicationContext(),
										entity, DownloadChooseActivity.this.cv);
							}
						}
						db.setTransactionSuccessful();
						return "success";
					} catch (SQLException sqlException) {
						return null;
					} finally {
						db.endTransaction();
					}
				}
			} catch (JSONException e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DebugUtil.logVerbose(TAG, "GET album onPostExecute");
			if (result == null) {
				Toast.makeText(
						DownloadChooseActivity.this.getApplicationContext(),
						DownloadChooseActivity.this.getString(R.string.get_album_data_failure),
						Toast.LENGTH_SHORT).show();
				if (DownloadChooseActivity.this.mAlbum == null) {
					DownloadChooseActivity.this.showRetry();
				} else {
					DownloadChooseActivity.this.loadEpisodeData();
				}
			} else {
				DownloadChooseActivity.this.loadEpisodeData();
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * restartLoader discards the old loader and runs onCreateLoader's query afresh, so
	 * onLoadFinished rebuilds the list.
	 */
	public void loadEpisodeData() {
		getSupportLoaderManager().restartLoader(LOADER_ID, null, DownloadChooseActivity.this);
		
	}
	
	/**
	 * The dialog is created on first use and cannot be cancelled by the user.
	 */
	protected void showProgressDialog() {
		if (permissionPd == null) {
			initPermissionDialog();
		}
		permissionPd.show();
	}

	protected void dismissPermissonDialog() {
		if (permissionPd != null && permissionPd.isShowing()) {
			permissionPd.dismiss();
		}
	}

	protected void initPermissionDialog() {
		permissionPd = new ProgressDialog(this);
		permissionPd.setMessage(getString(R.string.request_user_dataing));
		permissionPd.setCancelable(false);
	}

	@Override
	public void handleResponse(String response) {
		dismissPermissonDialog();
		try {
			JSONObject jsonData = new JSONObject(response);
			int code = jsonData.getInt("code");
			String info = jsonData.getString("info");
			if (code == 101) {
				Intent intent = new Intent(this, DownloadService.class);
				intent.setAction("com.dorvalor.rocket.add.multiple.task");
				Bundle bundle = new Bundle();
				bundle.putSerializable("add_task_episode_array",
						mSelectedList);
				bundle.putString("album_name", mAlbum.name);
				bundle.putInt("album_id", mAlbum.albumId);
				intent.putExtras(bundle);
				startService(intent);
				allUnSelect();//mSelectedList中的数据被清掉了
			} else if (code == 316) {
				Intent intent = new Intent(this,
						ScoreNotEnoughActivity.class);
				intent.putExtra("info", info);
				startActivity(intent);
			} else if (code == 317) {
				Intent intent = new Intent(this,
						BuyVipDialogActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("vip_extra", mAlbum.authRank);
				startActivity(intent);
			} else if (code == 318) {
				Intent intent = new Intent(this,
						BuyWithScoreDialogActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("score_extra", mAlbum.price);
				intent.putExtra("album_id_extra", mAlbum.albumId);
				intent.putExtra("user_id_extra", customerId);
				startActivity(intent);
			}else {
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
			}
		
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
		}
	}

	@Override
	public void loginSuccess(Object data) {
		
	}

	@Override
	public void registerSuccess(Object data) {
		
	}

	@Override
	public void paySuccess(Object data) {
		
		if (mSelectedList.size() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.non_selected_episode),
					Toast.LENGTH_SHORT).show();
		} else {
			if(!DorvalorStorageManager.isSdcardAvailable()){
				Intent intentA = new Intent(this, SdcardNotAvailableActivity.class);
				startActivity(intentA);
			}else{
				
				if(mSelectedList.size() <= 2){
					for(int i = 0; i < mSelectedList.size(); i++){
						EpisodeEntity entity = mSelectedList.get(i);
						if(entity.orderNumber > 2){
							break;
						}
					}
						
				}
				Intent intent = new Intent(this, DownloadService.class);
				intent.setAction("com.dorvalor.rocket.add.multiple.task");
				Bundle bundle = new Bundle();
				bundle.putSerializable("add_task_episode_array", mSelectedList);
				bundle.putString("album_name", mAlbum.name);
				bundle.putInt("album_id", mAlbum.albumId);
				intent.putExtras(bundle);
				startService(intent);
				
				sendBroadcast(new Intent("com.dorvalor.android.cartoon.album.downloading"));
				allUnSelect();//mSelectedList中的数据被清掉了
			}
		}
		// Runs whether or not anything was queued, including with an empty selection.
		mTask = new GetAlbumTask();
		mTask.executeOnExecutor(executorService, new Void[0]);
	}


}

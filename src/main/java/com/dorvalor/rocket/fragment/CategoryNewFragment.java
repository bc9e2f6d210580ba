/*
 * Shows categories as a list of rows with three tiles each, loaded from JSON that is cached in a
 * file for up to an hour. onActivityCreated starts loader 0. Its background load tries the cache
 * file, then the network, and stores the parsed list in the static categoryDataList.
 * onLoadFinished then swaps the loading view for the list built by BottomAdapter. The loader,
 * adapter and click handler all read that one static field instead of passing the list around.
 * Tapping a tile opens SearchAlbumActivity for the category whose index is stored in the tile's
 * tag.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.pojo.Category;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Description:
 * 分类Fragment,从网络加载json
 */
public class CategoryNewFragment extends SherlockFragment implements
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<ArrayList<Category>> {
	private static final String TAG = CategoryNewFragment.class.getSimpleName();

	private boolean mLoading = false;

	private ListAdapter adapter;
	private ListView mLv;
	private View mLoadingView;
	private View mRetryView;
	/**
	 * Static, so it outlives the fragment: the loader writes it from its background thread, and
	 * getCount, getView and onClick read it on the UI thread.
	 */
	private static ArrayList<Category> categoryDataList;
	private static final String FORCEREFRESH = "forcerefresh";

	/**
	 * PADDING and width are set in onCreate and read by BottomAdapter.getView, so onCreate must
	 * run before any row is built.
	 */
	private static int PADDING;
	private static int width;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// 初始化缓存
		if (MyApplication.sScreenWidth == -1) {
			// 获取屏幕信息，重新对imageworker赋值
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			MyApplication.sScreenWidth = metrics.widthPixels;
			MyApplication.sScreenHeight = metrics.heightPixels;
			MyApplication.INSTANCE.initImageWorker();
		}
		// 根据屏幕宽度计算图片大小和边距
		width = MyApplication.sScreenWidth * 200 / 720;
		PADDING = MyApplication.sScreenWidth * 15 / 720;
		MyApplication.INSTANCE.imageWorker.setImageSize(width, width);
		MyApplication.INSTANCE.imageWorker
				.setLoadingImage(R.drawable.category_default_background);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_4_new_layout, container, false);
		mLv = (ListView) view.findViewById(R.id.catalog_list);
		mLoadingView = view.findViewById(R.id.loading);
		mRetryView = view.findViewById(R.id.retry_container);
		view.findViewById(R.id.retry_btn).setOnClickListener(this);
		showLoading();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load categories
		getLoaderManager().initLoader(0, null, this);
		// Marking the loader's content as changed makes takeContentChanged in onStartLoading
		// return true. A fresh load then runs even when categoryDataList still holds an older
		// list.
		getLoaderManager().getLoader(0).onContentChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry_btn) {
			// load categories
			showLoading();
			// Passing null args means forceRefresh is false, so a recent cache file can still
			// satisfy the retry.
			getLoaderManager().restartLoader(0, null, this);
		} else {
			Intent intent = new Intent(getSherlockActivity(),
					SearchAlbumActivity.class);
			// The tag is the list index set in getView, boxed as an Integer, so it is unboxed
			// before get.
			intent.putExtra(
					"keyword",
					categoryDataList.get((int) (Integer) v.getTag()).name);
			intent.putExtra("categaryId",
					categoryDataList.get((int) (Integer) v.getTag()).id);
			startActivity(intent);
		}
	}

	/**
	 * 显示retry view
	 */
	private void showRetry() {
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mLv.getVisibility() != View.GONE) {
			mLv.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.VISIBLE) {
			mRetryView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示loading view
	 */
	private void showLoading() {
		// The spinner appears only when no rows are shown. On a reload over existing rows, those
		// rows stay visible.
		if (adapter == null || adapter.getCount() == 0) {
			if (mLoadingView.getVisibility() != View.VISIBLE) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}
		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}
		mLoading = true;
	}

	/**
	 * 显示内容
	 */
	private void showContents() {
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}
		// A new adapter is built each time, so the ListView reads getCount again from the current
		// static list.
		adapter = new BottomAdapter(this);
		mLv.setVisibility(View.VISIBLE);
		mLv.setAdapter(adapter);
	}

	/**
	 * 
	 * <p>
	 * Description: 分类列表Loader
	 */
	private static class CategoryListLoader extends
			AsyncTaskLoader<ArrayList<Category>> {
		/**
		 * When true, the cache file is skipped and the network is always queried.
		 */
		private boolean mForceRefresh;

		public CategoryListLoader(Context context, boolean forceRefresh) {
			super(context);

			mForceRefresh = forceRefresh;
		}

		@Override
		public ArrayList<Category> loadInBackground() {
			File jsonFile = FileUtils.getHomeJsonFile(getContext(), 4);
			if (!mForceRefresh && jsonFile != null && jsonFile.exists()
					&& jsonFile.length() > 0) {
				// 缓存不超过一小时
				if (System.currentTimeMillis() - jsonFile.lastModified() < 3600000L) {
					// 从缓存中加载
					parseJson(jsonFile);
					// 只要从缓存读取到，就返回结果
					if (categoryDataList != null) {
						return categoryDataList;
					}
				}
			}

			String jsonStr = NetApi.getCategoryList(MyApplication.UID,
					MyApplication.UUID);
			// The cache file is written only after the response parses, so a malformed response
			// never overwrites a good cache.
			boolean success = parseJson(jsonStr);
			if (success) {
				FileUtils.writeToFile(jsonStr, jsonFile);
			}

			// This is null only when no parse has ever succeeded; onLoadFinished treats null as a
			// failure.
			return categoryDataList;
		}

		private void parseJson(File jsonFile) {
			try {
				String content = FileUtils.getFileContent(jsonFile);
				parseJson(content);
			} catch (Exception e) {
				// 从文件系统读取出错，删除缓存文件
				jsonFile.delete();
			}
		}

		private boolean parseJson(String jsonStr) {
			boolean success = false;
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				if (jsonArray != null) {
					// Elements are collected in a local list and published only after all of them
					// parse. Any missing key or bad element leaves the previous list in place and
					// returns false.
					ArrayList<Category> list = new ArrayList<Category>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonInnerObject = jsonArray.getJSONObject(i);
						Category category = new Category();
						category.id = jsonInnerObject.getInt("id");
						category.label = jsonInnerObject.getString("label");
						category.name = jsonInnerObject.getString("name");
						category.pic = jsonInnerObject.getString("pic");
						list.add(category);
					}
					categoryDataList = list;
				}
				success = true;
			} catch (Exception e) {
			}
			return success;
		}

		@Override
		protected void onStartLoading() {
			// Loads when asked to refresh or when nothing has been loaded yet; otherwise no load
			// is started.
			if (takeContentChanged() || categoryDataList == null) {
				DebugUtil.verbose(TAG, "onStartLoading() force refresh");
				forceLoad();
			}
		}

	}

	/**
	 * 
	 * <p>
	 * Description:分类 adapter
	 * 
	 */
	private static class BottomAdapter extends BaseAdapter {
		private CategoryNewFragment mFragment;

		public BottomAdapter(CategoryNewFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public int getCount() {
			if (categoryDataList != null) {
				// Rounds up to whole rows of three: 7 categories give 7/3 = 2 plus 1 for the
				// remainder, so 3 rows; 6 give exactly 2.
				boolean isEqual = (categoryDataList.size() % 3 == 0);
				int division = categoryDataList.size() / 3;
				if (!isEqual)
					division++;
				return division;
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mFragment.getActivity())
						.inflate(R.layout.tab4_list_item_layout, parent, false);
				// 设置Layout的大小
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
				ImageView firstIv = (ImageView) convertView
						.findViewById(R.id.first_category_iv);
				ImageView secIv = (ImageView) convertView
						.findViewById(R.id.sec_category_iv);
				ImageView thirdIv = (ImageView) convertView
						.findViewById(R.id.third_category_iv);
				firstIv.setLayoutParams(lp);
				thirdIv.setLayoutParams(lp);
				secIv.setLayoutParams(lp);

				TextView firstTv = (TextView) convertView
						.findViewById(R.id.first_category_tv);
				TextView secTv = (TextView) convertView
						.findViewById(R.id.sec_category_tv);
				TextView thirdTv = (TextView) convertView
						.findViewById(R.id.third_category_tv);
				LinearLayout firstLv = (LinearLayout) convertView
						.findViewById(R.id.first_category);
				LinearLayout secLv = (LinearLayout) convertView
						.findViewById(R.id.sec_category);
				LinearLayout thirdLv = (LinearLayout) convertView
						.findViewById(R.id.third_category);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.mIv1 = firstIv;
				viewHolder.mIv2 = secIv;
				viewHolder.mIv3 = thirdIv;

				viewHolder.mTv1 = firstTv;
				viewHolder.mTv2 = secTv;
				viewHolder.mTv3 = thirdTv;

				viewHolder.mlv1 = firstLv;
				viewHolder.mlv2 = secLv;
				viewHolder.mlv3 = thirdLv;
				convertView.setTag(viewHolder);
				convertView.setPadding(PADDING, convertView.getPaddingTop(),
						PADDING, convertView.getPaddingBottom());
				// The fragment handles every tile click, and onClick finds the category from the
				// tag set below.
				viewHolder.mIv1.setOnClickListener(mFragment);
				viewHolder.mIv2.setOnClickListener(mFragment);
				viewHolder.mIv3.setOnClickListener(mFragment);

			}
			// Row p shows the categories at indices 3p, 3p+1 and 3p+2. The first tile always
			// exists, because getCount never creates a row past the end of the list.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			int size = categoryDataList.size();
			Category categoryFirst = categoryDataList.get(position * 3);
			MyApplication.INSTANCE.imageWorker.loadImage(categoryFirst.pic,
					holder.mIv1);
			holder.mTv1.setText(categoryFirst.name);
			holder.mIv1.setTag(position * 3);
			holder.mlv1.setVisibility(View.VISIBLE);
			// With 7 categories, row 2 shows index 6; indices 7 and 8 are past size, so those
			// tiles become INVISIBLE, which keeps their space and the column alignment.
			if (position * 3 + 1 < size) {
				holder.mlv2.setVisibility(View.VISIBLE);
				Category categorySec = categoryDataList.get(position * 3 + 1);
				MyApplication.INSTANCE.imageWorker.loadImage(categorySec.pic,
						holder.mIv2);
				holder.mTv2.setText(categorySec.name);
			} else {
				holder.mlv2.setVisibility(View.INVISIBLE);
			}
			// The tag is set even when the tile is hidden, so a recycled row never keeps an index
			// left over from another row.
			holder.mIv2.setTag(position * 3 + 1);
			if (position * 3 + 2 < size) {
				holder.mlv3.setVisibility(View.VISIBLE);
				Category categoryThird = categoryDataList.get(position * 3 + 2);
				MyApplication.INSTANCE.imageWorker.loadImage(categoryThird.pic,
						holder.mIv3);
				holder.mTv3.setText(categoryThird.name);
			} else {
				holder.mlv3.setVisibility(View.INVISIBLE);
			}
			holder.mIv3.setTag(position * 3 + 2);
			return convertView;
		}

		/**
		 * Holds the views found when a row is inflated, so recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			ImageView mIv1;
			ImageView mIv2;
			ImageView mIv3;

			TextView mTv1;
			TextView mTv2;
			TextView mTv3;

			LinearLayout mlv1;
			LinearLayout mlv2;
			LinearLayout mlv3;
		}

	}

	@Override
	public Loader<ArrayList<Category>> onCreateLoader(int id, Bundle args) {
		showLoading();
		boolean forceRefresh = false;
		if (args != null) {
			// Absent args or key default to false, which lets the cache be used.
			forceRefresh = args.getBoolean(FORCEREFRESH, false);
		}
		return new CategoryListLoader(getActivity(), forceRefresh);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Category>> loader,
			ArrayList<Category> data) {
		mLoading = false;
		if (data == null) {
			// 如果已经加载到数据了，读取失败时旧数据继续展示
			if (categoryDataList == null) {
				showRetry();
			}
		} else {
			// The loader returns the static list itself, so this keeps the field and the result in
			// step before the adapter is rebuilt.
			categoryDataList = data;
			showContents();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Category>> loader) {
	}

}

/*
 * Shows the purchase list for the user id in the first row of the local "user" table, as list rows
 * that each hold up to three album cells. onResume reads that id and starts a GetBuyListTask,
 * which fetches the list off the UI thread. On the UI thread the task parses the JSON into list,
 * appends a placeholder entity with albumId -1, and groups the entries into threes in
 * entryItemList. BuyListAdapter draws those rows using sizes that onActivityCreated derives from
 * the screen width, and tags each cover with its entity. onClick then opens the album detail
 * screen, or the album search screen for the placeholder.
 */
package com.dorvalor.rocket.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyHistoryFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = DebugUtil
			.makeTag(BuyHistoryFragment.class);
	private final ExecutorService executorService = Executors
			.newFixedThreadPool(1);

	protected ListView mListView;
	protected TextView emptyView;
	protected ProgressBar pd;

	protected DisplayImageOptions options;

	/**
	 * Holds the latest fetch task; it is replaced on each onResume that finds a user row, because
	 * one AsyncTask instance runs only once.
	 */
	private GetBuyListTask getBuyListTask;
	/**
	 * Starts at 0 and keeps the last id read when a later onResume finds no user row.
	 */
	int customerId;
	private BuyListAdapter buyListAdapter;
	/**
	 * Flat list of the parsed albums plus the trailing placeholder, rebuilt by every
	 * onPostExecute.
	 */
	private List<AlbumEntity> list = new ArrayList<AlbumEntity>();
	/**
	 * The adapter's data: each EntryItem is one list row holding one to three entities in list
	 * order.
	 */
	private ArrayList<EntryItem> entryItemList = new ArrayList<EntryItem>();

	/**
	 * Static, so all instances share these sizes; onActivityCreated sets them from the screen
	 * width with 720 px as the reference width, and GAP stays 20 until then.
	 */
	private static int screenWidth;
	private static int width;
	private static int height;
	private static int GAP = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugUtil.logVerbose(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.collect_fragment_layout,
				container, false);
		mListView = (ListView) view.findViewById(R.id.list_view);
		buyListAdapter = new BuyListAdapter(getActivity());
		mListView.setAdapter(buyListAdapter);
		emptyView = (TextView) view.findViewById(R.id.empty_tv);
		emptyView.setText(getString(R.string.no_buy_record));
		pd = (ProgressBar) view.findViewById(R.id.loading);
		// The ListView shows emptyView only while the adapter count is zero; a successful parse
		// always adds at least the placeholder row.
		mListView.setEmptyView(emptyView);

		return view;
	}

	@Override
	public void onResume() {
		Log.e("tag", "onResume=======================");
		super.onResume();
		Cursor query = DbService.query(getActivity(), "user",
				new String[] { "uid" }, null, null, null);
		// Only the first row's uid is used.
		if (query.moveToFirst()) {
			int tempUserId = query.getInt(query.getColumnIndex("uid"));

			if (customerId != tempUserId) {
				customerId = tempUserId;
			}
			// A fresh task is built on every resume that finds a user row, so the list reloads
			// each time the fragment becomes visible.
			getBuyListTask = new GetBuyListTask();
		}
		// An AsyncTask can execute only once, so only a task that has not started yet is run; when
		// no user row is found, nothing is executed.
		if (getBuyListTask != null
				&& getBuyListTask.getStatus() == AsyncTask.Status.PENDING) {
			getBuyListTask.execute(customerId);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		emptyView.setVisibility(View.GONE);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// Worked example for a 1080 px wide screen: width = 1080*220/720 = 330, height =
		// 1080*240/720 = 360, and GAP = 1080*15/720 = 22, because integer division drops the .5.
		screenWidth = ViewUtils.getScreenWidth(getActivity());
		width = screenWidth * 220 / 720;
		height = screenWidth * 240 / 720;
		GAP = screenWidth * 15 / 720;
	}

	/**
	 * Fills the single %-style argument of the string resource, then renders the result as HTML
	 * into tv.
	 */
	protected void updateEpisodeText(int res, String formatArgs1, TextView tv) {
		String text = String.format(getText(res).toString(), formatArgs1);
		CharSequence showedText = Html.fromHtml(text);
		tv.setText(showedText);
	}

	protected void showProgressDialog(String message) {
		// Swaps the list for the progress bar; hideProgressDialog reverses the swap.
		pd.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	protected void hideProgressDialog() {
		pd.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps each EntryItem to one row of three fixed cells; cells without an entity are hidden but
	 * still keep their space.
	 */
	class BuyListAdapter extends BaseAdapter {
		private Context context;

		public BuyListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return entryItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return entryItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EntryItem entryItem = (EntryItem) getItem(position);
			HorizontalViewHolder_1 viewHolder;
			// Views are looked up and sized only when a row is first inflated; recycled rows get
			// their views from the holder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.collectandbuy_list_item, parent, false);
				LinearLayout firstFl = (LinearLayout) convertView
						.findViewById(R.id.first_category);
				ImageView firstIv = (ImageView) convertView
						.findViewById(R.id.item1_cover);
				LinearLayout firstFl_1 = (LinearLayout) convertView
						.findViewById(R.id.line_title_1);
				TextView firstTv = (TextView) convertView
						.findViewById(R.id.item1_title);
				TextView firstTv_1 = (TextView) convertView
						.findViewById(R.id.item1_updatesize);

				LinearLayout secFl = (LinearLayout) convertView
						.findViewById(R.id.sec_category);
				ImageView secIv = (ImageView) convertView
						.findViewById(R.id.item2_cover);
				LinearLayout secFl_1 = (LinearLayout) convertView
						.findViewById(R.id.line_title_2);
				TextView secTv = (TextView) convertView
						.findViewById(R.id.item2_title);
				TextView secTv_1 = (TextView) convertView
						.findViewById(R.id.item2_updatesize);

				LinearLayout thirdFl = (LinearLayout) convertView
						.findViewById(R.id.third_category);
				ImageView thirdIv = (ImageView) convertView
						.findViewById(R.id.item3_cover);
				LinearLayout thirdFl_1 = (LinearLayout) convertView
						.findViewById(R.id.line_title_3);
				TextView thirdTv = (TextView) convertView
						.findViewById(R.id.item3_title);
				TextView thirdTv_1 = (TextView) convertView
						.findViewById(R.id.item3_updatesize);

				viewHolder = new HorizontalViewHolder_1();
				viewHolder.mfv1 = firstFl;
				viewHolder.mfv2 = secFl;
				viewHolder.mfv3 = thirdFl;
				viewHolder.mfv1_1 = firstFl_1;
				viewHolder.mfv2_2 = secFl_1;
				viewHolder.mfv3_3 = thirdFl_1;
				viewHolder.mIv1 = firstIv;
				viewHolder.mIv2 = secIv;
				viewHolder.mIv3 = thirdIv;
				viewHolder.mTv1 = firstTv;
				viewHolder.mTv2 = secTv;
				viewHolder.mTv3 = thirdTv;

				viewHolder.mTv1_1 = firstTv_1;
				viewHolder.mTv2_2 = secTv_1;
				viewHolder.mTv3_3 = thirdTv_1;

				// 设置linearlayout的宽高
				LinearLayout.LayoutParams firstFrameLayoutParmas = (LinearLayout.LayoutParams) firstFl
						.getLayoutParams();
				firstFrameLayoutParmas.width = width;
				// Cell height is the cover height plus a title band of screenWidth*80/720, so on a
				// 1080 px screen it is 360 + 120 = 480.
				firstFrameLayoutParmas.height = height + screenWidth * 80 / 720;
				firstFl.setLayoutParams(firstFrameLayoutParmas);
				LinearLayout.LayoutParams secFrameLayoutParmas = (LinearLayout.LayoutParams) secFl
						.getLayoutParams();
				secFrameLayoutParmas.width = width;
				secFrameLayoutParmas.height = height + screenWidth * 80 / 720;
				// Only the second and third cells get a left margin, which puts a GAP between
				// neighbouring cells.
				secFrameLayoutParmas.leftMargin = GAP;
				secFl.setLayoutParams(secFrameLayoutParmas);
				LinearLayout.LayoutParams thirdFrameLayoutParmas = (LinearLayout.LayoutParams) thirdFl
						.getLayoutParams();
				thirdFrameLayoutParmas.width = width;
				thirdFrameLayoutParmas.height = height + screenWidth * 80 / 720;
				thirdFrameLayoutParmas.leftMargin = GAP;
				thirdFl.setLayoutParams(thirdFrameLayoutParmas);

				// 设置imageview的宽高
				LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) firstIv
						.getLayoutParams();
				// One LayoutParams object is shared by all three covers. It makes each cover 2 dp
				// narrower and 1 dp shorter than the cell, with a 1 dp top margin; at density 3
				// that gives 330-6 by 360-3.
				imageViewLayoutParams.width = width
						- dp2Px(getActivity(), 2f);
				imageViewLayoutParams.height = height
						- dp2Px(getActivity(), 1f);
				imageViewLayoutParams.topMargin = dp2Px(getActivity(),
						1f);
				firstIv.setLayoutParams(imageViewLayoutParams);
				secIv.setLayoutParams(imageViewLayoutParams);
				thirdIv.setLayoutParams(imageViewLayoutParams);

				// 设置文字的布局设置

				LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) firstFl_1
						.getLayoutParams();
				textViewLayoutParams.width = width;
				// The three title bands also share one LayoutParams object, with the full cell
				// width and the band height.
				textViewLayoutParams.height = screenWidth * 80 / 720;
				firstFl_1.setLayoutParams(textViewLayoutParams);
				secFl_1.setLayoutParams(textViewLayoutParams);
				thirdFl_1.setLayoutParams(textViewLayoutParams);

				// 标题栏的左缩进
				firstFl_1.setPadding(GAP, 0, 0, 0);
				secFl_1.setPadding(GAP, 0, 0, 0);
				thirdFl_1.setPadding(GAP, 0, 0, 0);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HorizontalViewHolder_1) convertView.getTag();
			}
			// Each row has at least one entity, so index 0 is always present; albumId -1 marks the
			// placeholder, which shows the add image and no text.
			final AlbumEntity firstEntity = entryItem.entityDataList.get(0);
			if (firstEntity.albumId == -1) {
				viewHolder.mfv1_1.setVisibility(View.GONE);
				viewHolder.mTv1.setVisibility(View.GONE);
				viewHolder.mTv1_1.setVisibility(View.GONE);
				viewHolder.mIv1.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.img_collectandbuy_adddefault));
				viewHolder.mIv1.setTag(firstEntity);
				// Both branches set the listener, so every filled cell is clickable; onClick reads
				// the entity back from the tag.
				viewHolder.mIv1.setOnClickListener(BuyHistoryFragment.this);
			} else {
				// Visibility is reset here because a recycled row may have last shown the
				// placeholder with its text hidden.
				viewHolder.mfv1_1.setVisibility(View.VISIBLE);
				viewHolder.mTv1.setVisibility(View.VISIBLE);
				viewHolder.mTv1_1.setVisibility(View.VISIBLE);
				viewHolder.mTv1.setText(firstEntity.name);
				viewHolder.mTv1_1.setText(String
						.valueOf(firstEntity.updateSize) + "话");
				ImageLoader.getInstance().displayImage(firstEntity.coverPic,
						viewHolder.mIv1, options);
				viewHolder.mIv1.setTag(firstEntity);
				viewHolder.mIv1.setOnClickListener(BuyHistoryFragment.this);
			}
			// Missing second or third entities make their cells INVISIBLE rather than GONE, so the
			// cells that remain keep their width and position; VISIBLE is restored for recycled
			// rows.
			if (entryItem.entityDataList.size() >= 2) {
				viewHolder.mfv2.setVisibility(View.VISIBLE);
				final AlbumEntity secEntity = entryItem.entityDataList
						.get(1);
				if (secEntity.albumId == -1) {
					Log.e("tag", "第二个出现问题啦==================");
					viewHolder.mfv2_2.setVisibility(View.GONE);
					viewHolder.mTv2.setVisibility(View.GONE);
					viewHolder.mTv2_2.setVisibility(View.GONE);
					viewHolder.mIv2.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.img_collectandbuy_adddefault));
					viewHolder.mIv2.setTag(secEntity);
					viewHolder.mIv2.setOnClickListener(BuyHistoryFragment.this);
				} else {
					viewHolder.mfv2_2.setVisibility(View.VISIBLE);
					viewHolder.mTv2.setVisibility(View.VISIBLE);
					viewHolder.mTv2_2.setVisibility(View.VISIBLE);
					viewHolder.mTv2.setText(secEntity.name);
					viewHolder.mTv2_2.setText(String
							.valueOf(secEntity.updateSize) + "话");
					ImageLoader.getInstance().displayImage(
							secEntity.coverPic, viewHolder.mIv2, options);
					viewHolder.mIv2.setTag(secEntity);
					viewHolder.mIv2
							.setOnClickListener(BuyHistoryFragment.this);
				}

				if (entryItem.entityDataList.size() >= 3) {
					viewHolder.mfv3.setVisibility(View.VISIBLE);
					final AlbumEntity thirdEntity = entryItem.entityDataList
							.get(2);
					if (thirdEntity.albumId == -1) {
						viewHolder.mfv3_3.setVisibility(View.GONE);
						viewHolder.mTv3.setVisibility(View.GONE);
						viewHolder.mTv3_3.setVisibility(View.GONE);
						viewHolder.mIv3
								.setImageDrawable(context
										.getResources()
										.getDrawable(R.drawable.img_collectandbuy_adddefault));
						viewHolder.mIv3.setTag(thirdEntity);
						viewHolder.mIv3
								.setOnClickListener(BuyHistoryFragment.this);
					} else {
						viewHolder.mfv3_3.setVisibility(View.VISIBLE);
						viewHolder.mTv3.setVisibility(View.VISIBLE);
						viewHolder.mTv3_3.setVisibility(View.VISIBLE);
						viewHolder.mTv3.setText(thirdEntity.name);
						viewHolder.mTv3_3.setText(String
								.valueOf(thirdEntity.updateSize) + "话");
						ImageLoader.getInstance().displayImage(
								thirdEntity.coverPic, viewHolder.mIv3,
								options);
						viewHolder.mIv3.setTag(thirdEntity);
						viewHolder.mIv3
								.setOnClickListener(BuyHistoryFragment.this);
					}

				} else {
					viewHolder.mfv3.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.mfv2.setVisibility(View.INVISIBLE);
				viewHolder.mfv3.setVisibility(View.INVISIBLE);
			}

			// Only the first row gets a top padding of GAP; every row gets GAP/2 at the bottom,
			// which spaces the rows apart.
			if (position == 0) {
				convertView.setPadding(GAP, GAP, GAP, GAP / 2);
			} else {
				convertView.setPadding(GAP, 0, GAP, GAP / 2);
			}

			return convertView;
		}

	}

	/**
	 * Takes the customer id as its single parameter and hands the raw response string to
	 * onPostExecute.
	 */
	class GetBuyListTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			String response = NetApi.getBuyList(params[0]);
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在获取购买记录");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// Cleared before parsing, so albums from an earlier load never pile up.
			list.clear();
			try {
				JSONObject json = new JSONObject(result);
				int rtnCode = json.getInt("code");
				// Only code 101 leads to parsing; any other code leaves list holding just the
				// placeholder added below.
				if (rtnCode == 101) {
					JSONObject jsonData = json.getJSONObject("data");
					JSONArray jsonArray = jsonData.getJSONArray("list");

					if (jsonArray != null && jsonArray.length() > 0) {

						for (int i = 0; i < jsonArray.length(); i++) {
							AlbumEntity entity = AlbumEntity
									.parseAlbumEntity(jsonArray
											.getJSONObject(i));
							Log.e("tag", "====="+entity.name);
							list.add(entity);
						}
					}
				}
				// The placeholder is appended whatever code came back, so the last cell always
				// opens the search screen.
				AlbumEntity albumEntity = new AlbumEntity();
				albumEntity.albumId = -1;
				albumEntity.name = "";
				albumEntity.updateSize = 0;
				albumEntity.coverPic = "";
				list.add(albumEntity);

				entryItemList.clear();
				for (int i = 0; i < list.size(); i++) {
					EntryItem entryItem = new EntryItem();
					entryItem.entityDataList.add(list.get(i));
					if ((i + 1) < list.size())
						entryItem.entityDataList.add(list.get(i + 1));
					if ((i + 2) < list.size())
						entryItem.entityDataList.add(list.get(i + 2));
					// Together with the loop's i++, this moves i forward by three. Example with 5
					// entries: i=0 takes 0,1,2; i=3 takes 3,4; i=6 ends the loop, giving two rows.
					i += 2;
					entryItemList.add(entryItem);
				}
			} catch (Exception e) {
				
			}
			// This runs even after an exception has been swallowed; if the exception came before
			// entryItemList.clear(), the previous rows stay on screen.
			buyListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		// Only views tagged with an AlbumEntity react to clicks, and here these are the covers set
		// in getView.
		Object tag = view.getTag();
		if (null == tag || !(tag instanceof AlbumEntity)) {
			return;
		}
		AlbumEntity clickAlbumEntity = (AlbumEntity) tag;
		// The placeholder cell opens the album search screen instead of a detail page.
		if(clickAlbumEntity.albumId == -1){
			Intent intent = new Intent(getActivity(),
					SearchAlbumActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(
					R.anim.slide_in_left, R.anim.slide_out_left);
		}else{

		int albumId = clickAlbumEntity.albumId;
		String name = clickAlbumEntity.name;
		// start album detail activity
		Intent intent = new Intent(getActivity(),
				AlbumDetailActivity.class);
		// Passes the album id and name under these extra keys.
		intent.putExtra("extra_albumid", albumId);
		intent.putExtra("extra_albumname", name);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
		}
	}

	/**
	 * One list row; it reports itself as not being a head item.
	 */
	static class EntryItem implements RecommendFragment.Item {

		public ArrayList<AlbumEntity> entityDataList = new ArrayList<AlbumEntity>();

		@Override
		public boolean isHead() {
			return false;
		}

	}

	/**
	 * Caches one row's views: mfvN are the cell containers, mfvN_N the title bands, mIvN the
	 * covers, mTvN the titles, and mTvN_N the update counts.
	 */
	static class HorizontalViewHolder_1 {
		LinearLayout mfv1;
		LinearLayout mfv2;
		LinearLayout mfv3;
		LinearLayout mfv1_1;
		LinearLayout mfv2_2;
		LinearLayout mfv3_3;
		ImageView mIv1;
		ImageView mIv2;
		ImageView mIv3;
		TextView mTv1;
		TextView mTv1_1;
		TextView mTv2;
		TextView mTv2_2;
		TextView mTv3;
		TextView mTv3_3;
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel; for example, 1 dp at density 2.75
	 * gives (int)(2.75 + 0.5) = 3.
	 */
	public int dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	static class ViewHolder {

		public ImageView coverIv;

		public TextView readDetailTv;
		public TextView updateDetailTv;
		public TextView albumNameTv;
		public CheckBox operationCb;
	}
}

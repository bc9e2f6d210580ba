/*
 * Shows a user's red-packet points and a list of point tasks, and lets the user claim task
 * rewards, invite friends and open the point mall. The logged-in user's id, token and cached
 * points come from the local "user" table. If that row was written less than five seconds ago, the
 * header is drawn from it; otherwise GetUserPointTask fetches fresh data, writes it back and
 * redraws. GetTask loads the task list into dataList, which DataAdapter renders below the header
 * view. Clicks on row buttons start WinTask or ExchangeTask, and their results update dataList,
 * userData and the table before the list and header are refreshed.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketStoreActivity extends Activity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView mPullRefreshListView;
	private ListView listviewRedPackag;
	private Button btnRedPackageMall;
	private TextView textviewBack;
	private DataAdapter mDataAdapter;
	protected View mLoadingView;
	protected View mRetryView;
	/**
	 * Read by background work (GetUserPointTask reads it in doInBackground), hence volatile. It
	 * stays 0 when the user table has no row, which onCreate treats as no logged-in user.
	 */
	protected volatile int customerId;
	/**
	 * Session token from the user table, sent with the point request and placed in the mall page
	 * address.
	 */
	private String token;
	/**
	 * Last known user record. GetUserPointTask replaces it wholesale, while parseWinTaskResponse
	 * changes its counters in place; both then call showPoint to redraw the header.
	 */
	private User userData;
	private GetUserPointTask getUserPointTask;
	/**
	 * Set only when a pull gesture starts GetUserPointTask, so onPostExecute knows to end the pull
	 * animation. A fetch started from requestUserData leaves it false.
	 */
	private boolean isForceRefresh = false;
	private View headerView;
	private TextView textPoint, textPointToday, textPointTotal, textInviteCode,
			textBack;
	private Button btnRedpackageShare, btnMall;

	private DisplayImageOptions optionsTypeOne_StyleTwo;

	private int mScreenWidth;

	/**
	 * Banner height, scaled from a 140-unit-tall slot on a 720-unit-wide design. It is static, so
	 * each onCreate recomputes it.
	 */
	private static int heightForStyleFourAndFiveSmallPic;

	private ImageView imgADForRedPackage;
	/**
	 * Banner image address. It starts from the value cached in preferences and is replaced by each
	 * successful point fetch.
	 */
	private String advPic;
	

	/**
	 * Single click handler for the header buttons, the retry button and every list row's action
	 * button, dispatched by view id. Row buttons carry their item in the view tag, which
	 * DataAdapter.getView sets.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_redpackage_yaoqing) {
			MobclickAgent.onEvent(RedPacketStoreActivity.this,
					"redpackage_invite");
			showShare();
		} else if (v.getId() == R.id.textview_redpackage_back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		} else if (v.getId() == R.id.btn_redpackage_mall) {
			MobclickAgent.onEvent(RedPacketStoreActivity.this,
					"redpackage_icon");
			Intent intent = new Intent();
			intent.setClass(RedPacketStoreActivity.this,
					RedPackageMallWebActivity.class);
			// The mall button and the banner open the same web page, formatted with the numeric
			// customer id and the token.
			intent.putExtra(
					"url",
					String.format(
							"https://api.comics.example/mhapi/api/point/page?customerId=%1$d&token=%2$s",
							customerId, token));
			intent.putExtra("title", "红包商城");
			RedPacketStoreActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else if (v.getId() == R.id.first_zone_iv) {
			MobclickAgent.onEvent(RedPacketStoreActivity.this,
					"redpackage_banner");
			Intent intent = new Intent();
			intent.setClass(RedPacketStoreActivity.this,
					RedPackageMallWebActivity.class);
			intent.putExtra(
					"url",
					String.format(
							"https://api.comics.example/mhapi/api/point/page?customerId=%1$d&token=%2$s",
							customerId, token));
			intent.putExtra("title", "红包商城");
			RedPacketStoreActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else if (v.getId() == R.id.retry_btn) {
			// Retry reloads the task list, and parseResponse appends the results to dataList.
			showLoading();
			this.mGetTask = new GetTask();
			this.mGetTask.execute(this.customerId);
		} else if (v.getId() == R.id.action_bt) {
			DataItem dataItem = (DataItem) v.getTag();
			if (dataItem instanceof ExchangeItem) { // 兑换
				ExchangeItem exchangeItem = (ExchangeItem) dataItem;
				// Only one exchange request runs at a time; a tap while one is pending is ignored.
				if (this.mExchangeTask == null
						|| this.mExchangeTask.getStatus() == AsyncTask.Status.FINISHED) {
					this.mExchangeTask = new ExchangeTask();
					this.mExchangeTask.execute(this.customerId,
							exchangeItem.pid);
				}
			} else if (dataItem instanceof TaskItem) {
				TaskItem taskItem = (TaskItem) dataItem;
				// Claim rules: status 0 means not finished, draw 1 means already claimed, and only
				// status 1 with draw 0 sends a claim. Any other status with draw 0 matches no
				// branch and does nothing.
				if (taskItem.status == 0) { // 未完成
					Toast.makeText(
							getApplicationContext(),
							R.string.unable_to_win_for_unfinshed,
							Toast.LENGTH_SHORT).show();
				} else if (taskItem.draw == 1) { // 已领取
					Toast.makeText(
							getApplicationContext(),
							R.string.unable_to_win_for_wined,
							Toast.LENGTH_SHORT).show();
				} else if (taskItem.status == 1 && taskItem.draw == 0) { // 去领取
					WinTask task = new WinTask(taskItem.taskId);
					task.execute(this.customerId);
				}
			}

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before content is added, so it comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redpackage_activity_layout);
		advPic = PrefsUtil.getRedpackageAd();
		mScreenWidth = ViewUtils.getScreenWidth(this);
		// Example: a 1080-pixel-wide screen gives 1080 * 140 / 720 = 210 pixels. It is computed
		// before setUpViews, which applies it to the banner's layout params.
		heightForStyleFourAndFiveSmallPic = mScreenWidth * 140 / 720;
		optionsTypeOne_StyleTwo = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading_690_140)
				.showImageForEmptyUri(R.drawable.cover_loading_690_140)
				.showImageOnFail(R.drawable.cover_loading_690_140)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// Views are bound before requestUserData because that method may call showPoint, which
		// writes into the header text views.
		setUpViews();

		// get user data
		requestUserData();

		// customerId stays 0 when no user row exists, and the screen then closes without loading
		// tasks.
		if (this.customerId == 0) {
			finish();
		} else {
			showLoading();
			this.mGetTask = new GetTask();
			this.mGetTask.execute(customerId);
		}
		Log.e("tag", "customerId===" + customerId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("红包首页");
		MobclickAgent.onResume(this);
		// Re-reads the user row on each resume. The five-second check in requestUserData avoids a
		// network call when the row was written very recently.
		requestUserData();
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume so the analytics page and session timing are closed.
		MobclickAgent.onPageEnd("红包首页");
		MobclickAgent.onPause(this);
	};

	/**
	 * Loads the first row of the user table into userData, customerId and token, then either
	 * refreshes from the network or draws the cached values. If the table is empty, none of these
	 * fields change.
	 */
	private void requestUserData() {
		Cursor cursor = DbService.query(this, "user", null, null,
				null, null);
		if (cursor.moveToFirst()) {
			this.userData = User.parseCursor(cursor);
			this.customerId = cursor
					.getInt(cursor.getColumnIndex("uid"));
			this.token = cursor.getString(cursor
					.getColumnIndex("token"));
			// 1 * 5 * 1000 is 5000 ms. A row written more than five seconds ago starts
			// GetUserPointTask, which redraws the header when it completes; a fresher row is shown
			// directly.
			if (System.currentTimeMillis() - this.userData.lastRequestTime > 1 * 5 * 1000) {
				getUserPointTask = new GetUserPointTask();
				getUserPointTask.execute();
			} else {
				showPoint();
			}
		}
		cursor.close();
	}

	/**
	 * Points are stored as integers in hundredths and shown with two decimals, so 1234 becomes
	 * 12.34. A zero or negative count leaves that text view unchanged.
	 */
	private void showPoint() {
		if (this.userData.point > 0) {
			textPoint.setText(new StringBuilder(String.valueOf(df
					.format((double) this.userData.point / 100))).toString());
		}
		if (this.userData.pointToday > 0) {
			textPointToday.setText("今日收益："
					+ df.format((double) this.userData.pointToday / 100));
		}
		if (this.userData.pointTotal > 0) {
			textPointTotal.setText("累积收益："
					+ df.format((double) this.userData.pointTotal / 100));
		}
		textInviteCode.setText(this.userData.inviteCode);
		ImageLoader.getInstance().displayImage(advPic, imgADForRedPackage,
				optionsTypeOne_StyleTwo);
	}

	/**
	 * The pattern "0.00" prints two fractional digits and at least one integer digit, so 5
	 * hundredths shows as 0.05.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Binds the top bar, the pull-to-refresh list, and the loading and retry views, and registers
	 * this activity as both click and refresh listener.
	 */
	private void setUpViews() {
		textviewBack = (TextView) findViewById(R.id.textview_redpackage_back);
		textviewBack.setOnClickListener(this);
		btnRedPackageMall = (Button) findViewById(R.id.btn_redpackage_mall);
		btnRedPackageMall.setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.listview_redpackage);
		mPullRefreshListView.setOnRefreshListener(this);
		listviewRedPackag = mPullRefreshListView.getRefreshableView();
		this.mDataAdapter = new DataAdapter();
		this.mLoadingView = this.findViewById(R.id.loading);
		this.mRetryView = findViewById(R.id.retry_container);
		mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);
		setUpHeadView();
		// The header is added to the inner ListView before the adapter is set, so it scrolls with
		// the task rows.
		this.listviewRedPackag.addHeaderView(headerView);
		this.mPullRefreshListView.setAdapter(this.mDataAdapter);
	}

	private void setUpHeadView() {
		headerView = LayoutInflater.from(this).inflate(
				R.layout.redpackage_head_dp, listviewRedPackag, false);
		textPoint = (TextView) headerView
				.findViewById(R.id.text_currentmoney);
		textPointToday = (TextView) headerView
				.findViewById(R.id.text_currentmoney_today);
		textPointTotal = (TextView) headerView
				.findViewById(R.id.text_currentmoney_total);
		textInviteCode = (TextView) headerView
				.findViewById(R.id.text_invitecode);
		btnRedpackageShare = (Button) headerView
				.findViewById(R.id.btn_redpackage_yaoqing);
		btnRedpackageShare.setOnClickListener(this);
		imgADForRedPackage = (ImageView) headerView
				.findViewById(R.id.first_zone_iv);
		imgADForRedPackage.setOnClickListener(this);
		// The cast expects the banner to sit in a LinearLayout. Only the height is replaced, with
		// the screen-scaled value; the width stays as laid out.
		LinearLayout.LayoutParams first_layoutLayoutParams = (LinearLayout.LayoutParams) imgADForRedPackage
				.getLayoutParams();
		first_layoutLayoutParams.height = heightForStyleFourAndFiveSmallPic;
		imgADForRedPackage.setLayoutParams(first_layoutLayoutParams);
	}

	/**
	 * Each of the three show methods leaves exactly one of content, loading and retry visible.
	 */
	protected void showContents() {
		mRetryView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		listviewRedPackag.setVisibility(View.VISIBLE);
	}

	protected void showLoading() {
		mRetryView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		listviewRedPackag.setVisibility(View.GONE);
	}

	protected void showRetry() {
		this.mRetryView.setVisibility(View.VISIBLE);
		this.mLoadingView.setVisibility(View.GONE);
		this.listviewRedPackag.setVisibility(View.GONE);
	}

	/**
	 * Rows rendered by DataAdapter: section labels interleaved with task items. This list is
	 * touched only on the main thread, from the onPostExecute callbacks and the adapter.
	 */
	private LinkedList<Item> dataList = new LinkedList<Item>();
	private GetTask mGetTask;
	private ExchangeTask mExchangeTask;

	/**
	 * 初次加载时需要提示正在加载内容
	 * 
	 */
	private class GetTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return NetApi.getTaskList(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			parseResponse(result);
		}
	}

	/**
	 * Handles the task list response. "ERROR" from NetApi, a code other than 101, or malformed
	 * JSON all show the retry view. On code 101 it builds, for each non-empty list, a section
	 * label followed by the parsed tasks, daily list first, then appends them all to dataList.
	 */
	public void parseResponse(String res) {
		if ("ERROR".equals(res)) {
			showRetry();
		} else {
			try {
				JSONObject json = new JSONObject(res);
				final int code = json.getInt("code");
				final String info = json.getString("info");
				if (code == 101) {
					JSONObject data = json.getJSONObject("data");
					// daily
					LinkedList<Item> tmpList = new LinkedList<Item>();
					JSONArray dailyArray = data.optJSONArray("dailyList");
					JSONArray commonArray = data.optJSONArray("commonList");
					// Example: two daily entries and an empty common list produce [daily section,
					// task, task]. An entry missing a field parses to null and is skipped, so a
					// section label can stand with no tasks under it.
					if (dailyArray != null && dailyArray.length() > 0) {
						String label = this.getString(R.string.daily_task);
						SectionItem item = new SectionItem();
						item.label = label;
						tmpList.add(item);
						for (int i = 0; i < dailyArray.length(); i++) {
							TaskItem dailyItem = TaskItem
									.parseJSONObject(dailyArray
											.getJSONObject(i));
							if (dailyItem != null) {
								tmpList.add(dailyItem);
							}
						}
					}
					// common
					if (commonArray != null && commonArray.length() > 0) {
						String label = this.getString(R.string.common_task);
						SectionItem item = new SectionItem();
						item.label = label;
						tmpList.add(item);
						for (int i = 0; i < commonArray.length(); i++) {
							TaskItem dailyItem = TaskItem
									.parseJSONObject(commonArray
											.getJSONObject(i));
							if (dailyItem != null) {
								tmpList.add(dailyItem);
							}
						}
					}

					// The new rows are added after any already in dataList rather than replacing
					// them.
					this.dataList.addAll(tmpList);

					this.mDataAdapter.notifyDataSetChanged();
					showContents();
				} else {
					// Toasts the server's info text and keeps retry available.
					Toast.makeText(getApplicationContext(), info,
							Toast.LENGTH_SHORT).show();
					showRetry();
				}

			} catch (JSONException e) {
				DebugUtil.logVerbose("tag", e.toString(), e);
				showRetry();
			}
		}

	}

	/**
	 * Claims the reward for one task. The task id is kept so the response handler can mark the
	 * matching row.
	 */
	private class WinTask extends AsyncTask<Integer, Void, String> {

		public int taskId;

		public WinTask(int taskId) {
			this.taskId = taskId;
		}

		@Override
		protected String doInBackground(Integer... params) {
			return NetApi.winTask(params[0], this.taskId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			parseWinTaskResponse(result, this.taskId);
		}
	}

	/**
	 * Toasts the server's info for every parsed response, whatever its code. On 101 it marks the
	 * first TaskItem with this id as claimed, adds the returned point to all three counters, saves
	 * them to the user row and redraws the header. Example: a balance of 5000 plus an award of 200
	 * gives 5200, shown as 52.00.
	 */
	public void parseWinTaskResponse(String res, int taskId) {
		if ("ERROR".equals(res)) {
			Toast.makeText(getApplicationContext(),
					this.getString(R.string.http_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject json = new JSONObject(res);

				final String info = json.getString("info");
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
				final int code = json.getInt("code");
				if (code == 101) { // success
					for (Item item : this.dataList) {
						if (!(item instanceof TaskItem)) {
							continue;
						}
						TaskItem taskItem = (TaskItem) item;
						if (taskItem.taskId == taskId) {
							taskItem.draw = 1;
							break;
						}
					}
					// Because draw is now 1, the row's button switches to the claimed style on the
					// next getView.
					this.mDataAdapter.notifyDataSetChanged();
					// update the point
					JSONObject data = json.getJSONObject("data");
					int point = data.getInt("point");
					this.userData.point += point;
					this.userData.pointToday += point;
					this.userData.pointTotal += point;
					// save to db
					ContentValues cv = new ContentValues();
					cv.put("point", this.userData.point);
					cv.put("pointToday", this.userData.pointToday);
					cv.put("pointTotal", this.userData.pointTotal);
					// The update is keyed by uid, so only the current user's row changes.
					DbService.update(this, "user", cv,
							"uid=" + this.userData.uid, null);
					showPoint();
				}

			} catch (JSONException e) {
				DebugUtil.logVerbose("tag", e.toString(), e);
				Toast.makeText(getApplicationContext(),
						this.getString(R.string.http_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 兑换专区
	 */
	private class ExchangeTask extends AsyncTask<Integer, Void, String> {

		/**
		 * params[0] is the customer id and params[1] the product id, in the order onClick passes
		 * them.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			return NetApi.exchangeTask(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			parseExchangeTaskResponse(result);
		}
	}

	/**
	 * Only reports the outcome: the server's info text, or a generic error for "ERROR" or
	 * unparseable JSON. Points and the list are not changed here.
	 */
	public void parseExchangeTaskResponse(String res) {
		if ("ERROR".equals(res)) {
			Toast.makeText(getApplicationContext(),
					this.getString(R.string.http_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject json = new JSONObject(res);

				final String info = json.getString("info");
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				DebugUtil.logVerbose("tag", e.toString(), e);
				Toast.makeText(getApplicationContext(),
						this.getString(R.string.http_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Common type for list rows; isSecetion separates section labels from rows that have an action
	 * button.
	 */
	interface Item {
		public boolean isSecetion();
	}

	/**
	 * Base for rows that have an action button; onClick recovers the concrete type from the
	 * button's tag.
	 */
	static abstract class DataItem implements Item {
		@Override
		public boolean isSecetion() {
			return false;
		}

	}

	static class SectionItem implements Item {
		public String label;

		@Override
		public boolean isSecetion() {
			return true;
		}
	}

	/**
	 * status 0 means unfinished and 1 finished; draw 0 means unclaimed and 1 claimed. diff selects
	 * the type label (1, 2 or 3), and csc and value fill the progress text.
	 */
	static class TaskItem extends DataItem {
		public int taskId;
		public int point;
		public int status;
		public int csc;
		public int draw;
		public int diff;
		public int type;
		public int value;
		public String name;
		public String description;

		/**
		 * Requires all ten keys. Any missing or wrongly typed key logs the error and returns null,
		 * which parseResponse skips.
		 */
		public static TaskItem parseJSONObject(JSONObject json) {
			if (json == null) {
				return null;
			}
			try {
				TaskItem item = new TaskItem();
				item.taskId = json.getInt("taskId");
				item.name = json.getString("name");
				item.description = json.getString("description");
				item.value = json.getInt("value");
				item.type = json.getInt("type");
				item.point = json.getInt("point");
				item.status = json.getInt("status");
				item.csc = json.getInt("csc");
				item.draw = json.getInt("draw");
				item.diff = json.getInt("diff");
				return item;
			} catch (JSONException e) {
				DebugUtil.logVerbose("tag", e.toString(), e);
			}
			return null;
		}
	}

	static class ExchangeItem extends DataItem {
		public int pid;
		public String name;
		public int point;
		public String description;
		public int isInuse;

		/**
		 * Requires all five keys; any failure logs the error and returns null.
		 */
		public static ExchangeItem parseJSONObject(JSONObject json) {
			if (json == null) {
				return null;
			}
			try {
				ExchangeItem item = new ExchangeItem();
				item.pid = json.getInt("pid");
				item.name = json.getString("name");
				item.point = json.getInt("point");
				item.description = json.getString("description");
				item.isInuse = json.getInt("isInuse");
				return item;
			} catch (JSONException e) {
				DebugUtil.logVerbose("tag", e.toString(), e);
			}
			return null;
		}

	}

	/**
	 * Renders dataList with two view types, so section rows and data rows are recycled separately.
	 */
	private class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		/**
		 * Type 0 is for sections; type 1 covers both ExchangeItem and TaskItem, which share one
		 * layout and ViewHolder.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			// The type must match what getView inflates, so that a recycled view's tag is a
			// ViewHolder exactly when the row is a data row.
			Item item = (Item) this.getItem(position);
			return item instanceof SectionItem ? 0 : 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Item item = (Item) this.getItem(position);
			if (item instanceof SectionItem) {
				SectionItem sectionItem = (SectionItem) item;
				if (view == null) {
					view = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.point_section_item_layout, parent,
									false);
				}
				TextView lableTv = (TextView) view.findViewById(R.id.lable_tv);
				lableTv.setText(sectionItem.label);
			} else if (item instanceof ExchangeItem) {
				ExchangeItem exchangeItem = (ExchangeItem) item;
				ViewHolder viewHolder = null;
				if (view == null) {
					view = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.task_item_layout, parent, false);

					TextView nameTv = (TextView) view
							.findViewById(R.id.name_tv);
					TextView descripTv = (TextView) view
							.findViewById(R.id.descrip_tv);
					TextView statusTv = (TextView) view
							.findViewById(R.id.status_tv);
					TextView typeTv = (TextView) view
							.findViewById(R.id.type_tv);
					Button actionBt = (Button) view
							.findViewById(R.id.action_bt);

					viewHolder = new ViewHolder();
					viewHolder.actionBt = actionBt;
					viewHolder.nameTv = nameTv;
					viewHolder.descripTv = descripTv;
					viewHolder.statusTv = statusTv;
					viewHolder.typeTv = typeTv;
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				// Reset first, because a recycled row may have shown a claimed task, and that
				// state sets a different text colour.
				viewHolder.actionBt.setTextColor(getResources().getColor(
						R.color.white));
				// set the data && behavior
				viewHolder.nameTv.setText(exchangeItem.name);
				viewHolder.descripTv.setText(exchangeItem.description);
				// Exchange rows have no progress text, so the status view is hidden. TaskItem rows
				// make it visible again when they reuse this view.
				viewHolder.statusTv.setVisibility(View.GONE);

				viewHolder.typeTv.setVisibility(View.VISIBLE);
				viewHolder.typeTv.setText(getString(R.string.package_type));
				viewHolder.typeTv.setTextColor(getResources().getColor(
						R.color.vip_type_color));

				// set exchange btn
				viewHolder.actionBt.setTag(exchangeItem);
				viewHolder.actionBt
						.setBackgroundResource(R.drawable.new_red_selector);
				viewHolder.actionBt.setText(getString(R.string.exchange));
				viewHolder.actionBt.setOnClickListener(RedPacketStoreActivity.this);

			} else if (item instanceof TaskItem) {
				TaskItem taskItem = (TaskItem) item;
				ViewHolder viewHolder = null;
				if (view == null) {
					view = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.task_item_layout, parent, false);

					TextView nameTv = (TextView) view
							.findViewById(R.id.name_tv);
					TextView descripTv = (TextView) view
							.findViewById(R.id.descrip_tv);
					TextView statusTv = (TextView) view
							.findViewById(R.id.status_tv);
					TextView typeTv = (TextView) view
							.findViewById(R.id.type_tv);
					Button actionBt = (Button) view
							.findViewById(R.id.action_bt);

					viewHolder = new ViewHolder();
					viewHolder.actionBt = actionBt;
					viewHolder.nameTv = nameTv;
					viewHolder.descripTv = descripTv;
					viewHolder.statusTv = statusTv;
					viewHolder.typeTv = typeTv;
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				viewHolder.actionBt.setTextColor(getResources().getColor(
						R.color.white));
				// set the data && behavior
				viewHolder.nameTv.setText(taskItem.name);
				viewHolder.descripTv.setText(taskItem.description);
				viewHolder.statusTv.setVisibility(View.VISIBLE);
				viewHolder.typeTv.setVisibility(View.VISIBLE);
				// Progress text formatted from csc and value, passed in that order.
				viewHolder.statusTv.setText(getString(R.string.task_status,
						taskItem.csc, taskItem.value));

				// A diff other than 1, 2 or 3 leaves the label text and colour from the recycled
				// view.
				if (taskItem.diff == 1) { // 普通任务
					viewHolder.typeTv.setText(getString(R.string.task_type));
					viewHolder.typeTv.setTextColor(getResources().getColor(
							R.color.task_type_color));
				} else if (taskItem.diff == 2) { // 新手任务
					viewHolder.typeTv.setText(getString(R.string.fresh_type));
					viewHolder.typeTv.setTextColor(getResources().getColor(
							R.color.fresh_type_color));
				} else if (taskItem.diff == 3) { // VIP任务
					viewHolder.typeTv.setText(getString(R.string.vip_type));
					viewHolder.typeTv.setTextColor(getResources().getColor(
							R.color.vip_type_color));
				}
				// Button states follow onClick's rules: unfinished, claimable when draw is 0, and
				// otherwise claimed with its own text colour.
				if (taskItem.status == 0) {
					viewHolder.actionBt
							.setBackgroundResource(R.drawable.exchange_selector);
					viewHolder.actionBt.setText(getString(R.string.unfinished));
					viewHolder.actionBt.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
				} else if (taskItem.draw == 0) {
					viewHolder.actionBt
							.setBackgroundResource(R.drawable.new_red_selector);
					viewHolder.actionBt.setText(getString(R.string.win_task));
				} else {

					viewHolder.actionBt.setText(getString(R.string.wined_task));
					viewHolder.actionBt
							.setBackgroundResource(R.drawable.task_winned);
					viewHolder.actionBt.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
					viewHolder.actionBt.setTextColor(getResources().getColor(
							R.color.task_winned));
				}
				// The tag hands the item to onClick, and the listener is this activity.
				viewHolder.actionBt.setTag(taskItem);
				viewHolder.actionBt.setOnClickListener(RedPacketStoreActivity.this);
			}
			return view;
		}

	}

	/**
	 * Caches the row's child views in the row tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public Button actionBt;
		public TextView nameTv;
		public TextView descripTv;
		public TextView statusTv;
		public TextView typeTv;
	}

	/**
	 * Initialises ShareSDK, fills in the title, text, image and links for the customer's invite
	 * page, and opens the share menu. The text uses userData.nickName, so userData must already be
	 * loaded.
	 */
	private void showShare() {

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// title标题
		oks.setTitle("星河漫画红包");
		// titleUrl是标题的网络链接
		oks.setTitleUrl(String.format("http://api.comics.example/mhapi/api/point/invite/page?customerId=%1$s",customerId));
		// text是分享文本
		oks.setText("红包不用抢，也不用戳，你的好友"+ userData.nickName+"，送一个5元红包，赶紧领了去看漫画吧~~");
		// imageUrl是图片的网络路径
		oks.setImageUrl("http://cache.comics.example/app/screen/invite.png");
		// url是分享内容的链接
		oks.setUrl(String.format("http://api.comics.example/mhapi/api/point/invite/page?customerId=%1$s",customerId));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(String.format("http://api.comics.example/mhapi/api/point/invite/page?customerId=%1$s",customerId));
		OneKeyShareCallback callback = new OneKeyShareCallback(this, customerId+"", "红包分享得两元");
		oks.setCallback(callback);
		oks.setSilent(true);

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform,
					cn.sharesdk.framework.Platform.ShareParams paramsToShare) {
				// For the platform named "SinaWeibo", the invite link is appended to the text, and
				// if the result reaches 140 characters the text is shortened by the excess.
				// Example: 100 characters of text plus a 50-character suffix gives 150, beyond =
				// 10, so the text is cut to 90 and the result is 140 characters.
				if ("SinaWeibo".equals(platform.getName())) {
					String text = paramsToShare.getText()
							+ "  "
							+ String.format(
									"http://api.comics.example/mhapi/api/point/invite/page?customerId=%1$s",
									customerId);

					int len = text.length();
					if (len >= 140) { // 超过微薄长度
						int beyond = len - 140;
						String valid = paramsToShare.getText().substring(0,
								paramsToShare.getText().length() - beyond);
						text = valid
								+ "  "
								+ String.format(
										"http://api.comics.example/mhapi/api/point/invite/page?customerId=%1$s",
										customerId);
					}
					paramsToShare.setText(text);

				}

			}
		});
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Back on its first press, ignoring auto-repeat, closes with the same slide animation as the
	 * top bar's back button. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pull-to-refresh re-fetches user points only. If a fetch is still running, the pull ends at
	 * once instead of starting a second fetch.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (getUserPointTask == null
				|| getUserPointTask.getStatus() == AsyncTask.Status.FINISHED) {
			getUserPointTask = new GetUserPointTask();
			getUserPointTask.execute();
			isForceRefresh = true;
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Fetches the user's point data with customerId and token. On success it replaces userData,
	 * caches the banner address, redraws the header and writes the full record back to the user
	 * table with a new lastRequestTime.
	 */
	private class GetUserPointTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return NetApi.redpackagePoint(customerId, token);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Ends the pull animation only for fetches started by onRefresh.
			if (isForceRefresh) {
				mPullRefreshListView.onRefreshComplete();
				isForceRefresh = false;
			}
			User user = new User();
			try {

				ContentValues cv = new ContentValues();
				JSONObject res = new JSONObject(result);

				final int code = res.getInt("code");
				// Any code other than 101 shows the server's message and closes the screen.
				if (code != 101) {
					Toast.makeText(getBaseContext(), res.getString("info"),
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				JSONObject data = res.getJSONObject("data");
				advPic = data.getString("advPic");
				// Cached in preferences, so the next onCreate starts with this banner address.
				PrefsUtil.setRedpackageAd(advPic);
				Log.e("tag", "advPic===" + advPic);
				JSONObject json = data.getJSONObject("customer");
				user = User.parseJsonObject(json);
				userData = user;
				showPoint();

				cv.put("uid", Long.valueOf(user.uid));
				cv.put("avatar_url", user.avatarPic);
				cv.put("nickname", user.nickName);
				cv.put("phone_num", Long.valueOf(user.phoneNum));
				cv.put("signature", user.signature);
				cv.put("total_score", Long.valueOf(user.totalScore));
				cv.put("uuid", user.uuid);
				cv.put("vip_level", user.vipLevel);
				cv.put("token", user.token);
				cv.put("point", user.point);
				cv.put("pointToday", user.pointToday);
				cv.put("pointTotal", user.pointTotal);
				cv.put("inviteCode", user.inviteCode);
				cv.put("experience", user.experience);
				cv.put("visit", user.visit);
				cv.put("sheifStatus", Long.valueOf(user.sheifStatus));
				cv.put("messageStatus", Long.valueOf(user.messageStatus));
				cv.put("meStatus", user.meStatus);
				cv.put("myMessageList", user.myMessageList);
				// This timestamp drives the five-second check in requestUserData.
				cv.put("lastRequestTime",
						System.currentTimeMillis());

				cv.put("authorId", user.authorId);
				// update the local database
				DbService.update(RedPacketStoreActivity.this,
						"user", cv, "uid="
								+ userData.uid, null);
			} catch (Exception e) {

			}

		}

	}
}

/*
 * Shows a paged, pull-to-refresh list of fans, either for the user returned by
 * UserData.requestUserData or, when a customerId extra is passed, for another user. Loading runs
 * in RecommendListTask: it calls LoadRecommendData, which fetches one JSON page and replaces
 * recommendList, and then onPostExecute hands that list to listAdapter and switches between the
 * list and the empty-state container. The fields url, page and judge are shared by onResume, the
 * refresh listeners and the task. When judge is true the load starts again at the first page; when
 * it is false the load appends the next page. Each row's follow button flips its state locally and
 * sends an add-follow or cancel-follow request in the background.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.RecommendFriendEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyFansActivity extends Activity {

	private PullToRefreshListView mPullRefreshListView;
	private TextView titleTv;
	private View footerview;
	private TextView hint_tv;
	private static final String TAG = DebugUtil.makeTag(MyFansActivity.class);
	private listAdapter adpter;
	/**
	 * Current rows. LoadRecommendData replaces this list as a whole and never mutates it, so the
	 * adapter's own reference changes only on the UI thread, through showData.
	 */
	private ArrayList<RecommendFriendEntity> recommendList = new ArrayList<RecommendFriendEntity>();
	/**
	 * Request URL for the next load. onResume and the refresh listeners rewrite its customerId and
	 * page query values.
	 */
	private String url;
	private DisplayImageOptions options_icon;
	private JSONObject temp;
	private ListView recommend_list;
	/**
	 * True when the next load starts from page 1 and drops the old rows, false when it appends to
	 * them. It also decides whether a failed load rolls page back.
	 */
	private boolean judge = true;
	private ProgressBar pb;
	private View retry_container;
	private Button retry_btn;
	private TextView net_error_tip;
	private String customerId;
	private String MY_FANS_TEXT = "粉丝";
	/**
	 * Page last requested. It starts at 1 and is raised before each pull-up load.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_attention_layout);
		pb = (ProgressBar) findViewById(R.id.pb);
		retry_container = findViewById(R.id.retry_container);
		retry_btn = (Button) findViewById(R.id.retry_btn);
		net_error_tip = (TextView) findViewById(R.id.net_error_tip);
		net_error_tip.setText("没有任何粉丝");
		retry_btn.setText("去发动态");
		titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(getString(R.string.my_fans));
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.recommend_list);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page;
		// both handlers are set in initListview.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		recommend_list = mPullRefreshListView.getRefreshableView();
		// Stays hidden until a successful load returns at least one row.
		recommend_list.setVisibility(View.GONE);
		footerview = View.inflate(this, R.layout.my_attention_footer, null);
		hint_tv = (TextView) footerview.findViewById(R.id.hint_tv);
		hint_tv.setText("没有更多粉丝了");
		// The footer is added before setAdapter, which older ListView versions require.
		recommend_list.addFooterView(footerview);
		adpter = new listAdapter();
		recommend_list.setAdapter(adpter);
		initListview();

		InitOptions();
		// A null extra means the list belongs to the current user. Otherwise it is another user's
		// list and the title changes.
		customerId = getIntent().getStringExtra("customerId");

		if (customerId != null) {
			// Example: a customerId extra of 57 gives a URL ending customerId=57&page=1&size=20.
			url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
					.replace("customerId=4", "customerId=" + customerId);
			titleTv.setText("TA的粉丝");
		} else
			url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
					.replace("customerId=4", "customerId="
							+ UserData.requestUserData(MyFansActivity.this));
		Constants.IS_Refresh = true;
		InitClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The URL may still hold a later page from a pull-up, so it is reset; for example, page=3
		// becomes page=1. onResume follows onCreate, so the first load also starts here.
		url = url.replaceAll("page=\\d+", "page=1");
		page = 1;
		judge = true;
		new RecommendListTask().execute(url);
		MobclickAgent.onResume(MyFansActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(MyFansActivity.this);
	}

	/**
	 * The empty-state button opens With_the_dynamic_Activity with a slide-left transition.
	 */
	private void InitClick() {

		retry_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyFansActivity.this,
						With_the_dynamic_Activity.class));
				MyFansActivity.this.overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		});

	}

	/**
	 * One default head drawable covers loading, an empty URI and failure. Images are cached both
	 * in memory and on disk.
	 */
	private void InitOptions() {
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max)
				.showImageForEmptyUri(R.drawable.default_head_max)
				.showImageOnFail(R.drawable.default_head_max).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	private void initListview() {

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新
						judge = true;
						page = 1;
						if (customerId != null)
							url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
									.replace("customerId=4",
											"customerId=" + customerId);
						else
							url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
									.replace("customerId=4",
											"customerId="
													+ UserData
															.requestUserData(MyFansActivity.this));
						new RecommendListTask().execute(url);
					}

					// page is raised before the URL is built from the template. For example, after
					// page 1 it becomes 2 and the URL ends page=2&size=20.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载
						page++;
						if (customerId != null)
							url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
									.replace("customerId=4",
											"customerId=" + customerId)
									.replace("page=1", "page=" + page);
						else
							url = "http://api.fanfeed.example/mhapi/api/feed/fans/user?customerId=4&page=1&size=20"
									.replace("customerId=4",
											"customerId="
													+ UserData
															.requestUserData(MyFansActivity.this))
									.replace("page=1", "page=" + page);
						// Set before the task starts, because LoadRecommendData reads it on the
						// background thread to decide whether to append to the current rows.
						judge = false;
						new RecommendListTask().execute(url);
					}
				});
	}

	/**
	 * Runs LoadRecommendData off the UI thread. Any exception, including JSON or number-parsing
	 * errors, yields false and leaves recommendList as it was.
	 */
	private class RecommendListTask extends
			AsyncTask<String, Intent, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			try {
				String url = params[0];
				LoadRecommendData(url);
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The refresh indicator is closed and the initial spinner hidden on both success and
			// failure.
			mPullRefreshListView.onRefreshComplete();
			pb.setVisibility(View.GONE);
			if (result) {
				showData();

				// On an empty result the empty-state container appears only for the current user's
				// own list. For another user's list only the ListView is hidden.
				if (recommendList.size() == 0) {
					if (customerId == null) {
						retry_container.setVisibility(View.VISIBLE);
					}
					recommend_list.setVisibility(View.GONE);

				} else {
					retry_container.setVisibility(View.GONE);
					recommend_list.setVisibility(View.VISIBLE);

				}

			} else {
				// A failed pull-up undoes its page increment, so the next pull-up asks for the
				// same page again. For example, if page 3 fails, page returns to 2 and the next
				// pull-up requests 3.
				if (!judge)
					page--;
				Toast.makeText(MyFansActivity.this, "加载失败，请重试",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	private void showData() {
		DebugUtil.logVerbose(TAG, "showData");
		DebugUtil.logVerbose(TAG, "list消息总数：" + recommendList.size());

		// Passes the list object the background load produced, and the adapter keeps that
		// reference.
		adpter.setData(recommendList);

	}

	/**
	 * Builds a new list, empty for a first-page load or a copy of the current rows when appending.
	 * It assigns the new list to recommendList only after every item has parsed, so a failure
	 * partway leaves the shown rows intact. Exceptions reach the caller.
	 */
	public void LoadRecommendData(String url) throws Exception {
		ArrayList<RecommendFriendEntity> newList;
		if (judge == true) {
			newList = new ArrayList<RecommendFriendEntity>();
		} else {
			newList = new ArrayList<RecommendFriendEntity>(recommendList);
		}
		JSONArray arrayJson = JsonAnalysisHelp.getListJson(url);
		for (int i = 0; i < arrayJson.length(); i++) {
			RecommendFriendEntity pData = new RecommendFriendEntity();
			temp = (JSONObject) arrayJson.get(i);
			pData.setCustomerId(JsonAnalysisHelp.getJsonValue(temp,
					"customerId"));
			pData.setUserPic(JsonAnalysisHelp.getJsonValue(temp, "userPic"));
			pData.setNickName(JsonAnalysisHelp.getJsonValue(temp, "nickName"));
			// vip may be missing or the literal text null, and both give 0, which hides the VIP
			// label in getView.
			if (!"null".equals(JsonAnalysisHelp.getJsonValue(temp, "vip"))
					&& JsonAnalysisHelp.getJsonValue(temp, "vip") != null)
				pData.setVip(Integer.parseInt(JsonAnalysisHelp.getJsonValue(
						temp, "vip")));
			else
				pData.setVip(0);
			pData.setRemarks(JsonAnalysisHelp.getJsonValue(temp, "remarks"));
			// fansNum, followNum and isFollow are parsed without such a check. A missing or
			// non-numeric value throws, which makes the whole load report failure.
			pData.setFansNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(
					temp, "fansNum")));
			pData.setFollowNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(
					temp, "followNum")));
			pData.setIsFollow(Integer.parseInt(JsonAnalysisHelp.getJsonValue(
					temp, "isFollow")));
			pData.setAuthorId(JsonAnalysisHelp.getJsonValue(temp, "authorId"));
			newList.add(pData);
		}
		recommendList = newList;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first press of Back finishes with the slide-right transition and consumes the
		// event. Key repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			MyFansActivity.this.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Per-row view cache stored as the row view's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	private static class Holder {
		ImageView icon_iv;
		TextView nickname_text;
		TextView vip_text;
		TextView fans_count_text;
		Button attention_btn;
		TextView author_tv;
	}

	private class listAdapter extends BaseAdapter {
		private ArrayList<RecommendFriendEntity> list;
		/**
		 * Padding read from a newly inflated follow button. It is reapplied after each background
		 * change, because setting a background resource can replace a view's padding with the
		 * drawable's.
		 */
		int bottom, top, right, left;

		public void setData(ArrayList<RecommendFriendEntity> list) {
			this.list = list;
			DebugUtil.logVerbose(TAG, "this.list的长度：" + this.list.size());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before the first setData the list is null, which gives an empty list.
			return list == null ? 0 : list.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(MyFansActivity.this,
						R.layout.add_friends_cartoon_item, null);
				holder = new Holder();
				holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon);
				holder.nickname_text = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.vip_text = (TextView) convertView.findViewById(R.id.vip);
				holder.fans_count_text = (TextView) convertView
						.findViewById(R.id.fans_count);
				holder.attention_btn = (Button) convertView
						.findViewById(R.id.attention);
				holder.author_tv = (TextView) convertView
						.findViewById(R.id.author_tv);
				bottom = holder.attention_btn.getPaddingBottom();
				top = holder.attention_btn.getPaddingTop();
				right = holder.attention_btn.getPaddingRight();
				left = holder.attention_btn.getPaddingLeft();
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			DisplayImageOptions options = options_icon;
			ImageLoader.getInstance().displayImage(
					list.get(position).getUserPic(), holder.icon_iv, options);
			holder.nickname_text.setText(list.get(position).getNickName());
			// A VIP level of 0 hides the label; for example, level 3 shows VIP3.
			if (list.get(position).getVip() != 0) {
				holder.vip_text.setVisibility(View.VISIBLE);
				holder.vip_text.setText("VIP" + list.get(position).getVip());
			} else
				holder.vip_text.setVisibility(View.GONE);

			// The author label shows only for an authorId that is not null, not empty and not the
			// literal text null.
			if (list.get(position).getAuthorId() != null
					&& !"".equals(list.get(position).getAuthorId())
					&& !"null".equals(list.get(position).getAuthorId())) {
				holder.author_tv.setVisibility(View.VISIBLE);
			} else {
				holder.author_tv.setVisibility(View.GONE);
			}

			holder.fans_count_text.setText("粉丝:"
					+ list.get(position).getFansNum());

			if (list.get(position).getIsFollow() == 1) {
				holder.attention_btn.setText(" 已关注");
				holder.attention_btn
						.setBackgroundResource(R.drawable.attention_btn_bg);
				Drawable drawable = getResources()
						.getDrawable(R.drawable.yi_attention);
				// setCompoundDrawables uses the drawable's current bounds, so the bounds are set
				// to its minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				holder.attention_btn.setCompoundDrawables(drawable, null, null,
						null);

				holder.attention_btn.setPadding(left, top, right, bottom);
				holder.attention_btn.setTextColor(Color.parseColor("#ffffff"));

			} else {
				holder.attention_btn.setText(" 加关注");
				holder.attention_btn
						.setBackgroundResource(R.drawable.attention_one);

				Drawable drawable = getResources().getDrawable(R.drawable.add_jia);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				holder.attention_btn.setCompoundDrawables(drawable, null, null,
						null);

				holder.attention_btn.setPadding(left, top, right, bottom);
				holder.attention_btn.setTextColor(Color.parseColor("#01cf97"));
			}

			// The listener is set again on every getView call, so a recycled row acts on the
			// position it now shows.
			final int tposition = position;
			holder.attention_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AddFriendsActivity.isFastDoubleClick()) {
						Toast.makeText(MyFansActivity.this,
								"亲，你慢点！", Toast.LENGTH_SHORT)
								.show();
					} else {

						Button btn = (Button) v;

						// A row that is the current user shows only AddFriendsActivity.HINT, and
						// no request is sent.
						if (list.get(tposition).getCustomerId()
								.equals(UserData.requestUserData(MyFansActivity.this))) {
							Toast.makeText(MyFansActivity.this, AddFriendsActivity.HINT,
									Toast.LENGTH_SHORT).show();
						} else {
							// The button and the row's isFollow change at once, before the server
							// answers. Storing the new isFollow in the entity keeps the state
							// right when the row is redrawn or recycled.
							if (list.get(tposition).getIsFollow() == 1) {
								btn.setText(" 加关注");
								btn.setBackgroundResource(R.drawable.attention_one);
								Drawable drawable = getResources().getDrawable(
										R.drawable.add_jia);
								drawable.setBounds(0, 0,
										drawable.getMinimumWidth(),
										drawable.getMinimumHeight());
								btn.setCompoundDrawables(drawable, null, null,
										null);

								btn.setPadding(left, top, right, bottom);
								btn.setTextColor(Color.parseColor("#01cf97"));
								Toast.makeText(MyFansActivity.this, "已取消关注",
										Toast.LENGTH_SHORT).show();
								// Cancels the follow for the row's customerId. A response code of
								// 101 maps to true.
								new AsyncTask<String, Intent, Boolean>() {

									@Override
									protected Boolean doInBackground(
											String... params) {
										Boolean b = false;
										try {
											String followId = params[0];
											String json = NetApi
													.getJSONdata("http://api.fanfeed.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1"
															.replace(
																	"customerId=4",
																	"customerId="
																			+ UserData
																					.requestUserData(MyFansActivity.this))
															.replace(
																	"followId=1",
																	"followId="
																			+ followId));
											JSONTokener jsonParser = new JSONTokener(
													json);
											JSONObject jsonObject = (JSONObject) jsonParser
													.nextValue();
											String code = jsonObject
													.getString("code");
											b = "101".equals(code) ? true
													: false;
										} catch (Exception e) {
											b = false;
										}
										return b;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										if (result) {
										} else {
										}
									}

								}.execute(list.get(tposition).getCustomerId());
								list.get(tposition).setIsFollow(0);
							} else {
								btn.setText(" 已关注");
								btn.setBackgroundResource(R.drawable.attention_btn_bg);
								Drawable drawable = getResources().getDrawable(
										R.drawable.yi_attention);
								drawable.setBounds(0, 0,
										drawable.getMinimumWidth(),
										drawable.getMinimumHeight());
								btn.setCompoundDrawables(drawable, null, null,
										null);

								btn.setPadding(left, top, right, bottom);
								btn.setTextColor(Color.parseColor("#ffffff"));
								Toast.makeText(MyFansActivity.this, "已关注",
										Toast.LENGTH_SHORT).show();
								// Same request pattern as the cancel path, but sent to addFollow.
								new AsyncTask<String, Intent, Boolean>() {

									@Override
									protected Boolean doInBackground(
											String... params) {
										Boolean b = false;
										try {
											String followId = params[0];
											String json = NetApi
													.getJSONdata("http://api.fanfeed.example/mhapi/api/feed/addFollow?customerId=4&followId=1"
															.replace(
																	"customerId=4",
																	"customerId="
																			+ UserData
																					.requestUserData(MyFansActivity.this))
															.replace(
																	"followId=1",
																	"followId="
																			+ followId));
											JSONTokener jsonParser = new JSONTokener(
													json);
											JSONObject jsonObject = (JSONObject) jsonParser
													.nextValue();
											String code = jsonObject
													.getString("code");
											b = "101".equals(code) ? true
													: false;
										} catch (Exception e) {
											b = false;
										}
										return b;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										if (result) {
										} else {

										}
									}

								}.execute(list.get(tposition).getCustomerId());
								list.get(tposition).setIsFollow(1);
							}
						}
					}
				}
			});
			// Opens the home page of the row's user and passes MY_FANS_TEXT as the back-button
			// label.
			holder.icon_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(MyFansActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", list.get(tposition)
							.getCustomerId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT,
							MY_FANS_TEXT);
					startActivity(in);
					MyFansActivity.this.overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			return convertView;
		}

	}

	/**
	 * Handles clicks from the view with id back, finishing with the same slide-right transition as
	 * the Back key. Other ids are ignored.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			MyFansActivity.this.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		}
	}

}

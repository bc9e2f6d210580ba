/*
 * Shows a pageable list of the users a customer follows, loaded as JSON from a follow-list
 * endpoint, and lets the viewer follow or unfollow each one. onCreate builds the request URL for
 * either the customerId passed in the intent or the stored current user, and onResume reloads page
 * 1 through RecommendListTask. Pull-down resets to page 1 and pull-up requests the next page. The
 * shared judge flag tells LoadRecommendData whether to replace or extend recommendList, and
 * onPostExecute hands the result to the adapter on the UI thread. Follow buttons restyle the row
 * and update its entity at once, then send the add or cancel request in the background.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class MyAttentionActivity extends Activity {

	private PullToRefreshListView mPullRefreshListView;
	private View footerview, retry_container;
	private ProgressBar pb;
	private ListView recommend_list;
	/**
	 * Never mutated in place: each load builds a new list and assigns it here, and the adapter
	 * receives the new reference only through showData.
	 */
	private ArrayList<RecommendFriendEntity> recommendList = new ArrayList<RecommendFriendEntity>();
	private listAdapter adpter;
	/**
	 * Holds the JSON object of the row currently being parsed; only LoadRecommendData uses it.
	 */
	private JSONObject temp;
	private TextView titleTv;

	/**
	 * True means the next load replaces the list (page 1); false means it appends to the current
	 * rows. It is read on the worker thread in LoadRecommendData and on the UI thread in
	 * onPostExecute.
	 */
	private boolean judge = true;
	/**
	 * Sent to HimHomepageActivity as the text for its back button.
	 */
	private String MY_ATTENTION = "关注";
	private DisplayImageOptions options_icon;
	/**
	 * One-based number of the last requested page; pull-up increments it before the request, and a
	 * failed append decrements it again.
	 */
	private int page = 1;
	/**
	 * Full URL of the last list request; onResume rewrites its page parameter back to 1.
	 */
	private String url;
	private View retry_btn;
	/**
	 * Null when the stored current user's own list is shown; it also decides the title and whether
	 * the empty-state retry view appears.
	 */
	private String customerId;

	private static final String TAG = DebugUtil.makeTag(MyAttentionActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_attention_layout);
		retry_container = this.findViewById(R.id.retry_container);
		retry_btn = this.findViewById(R.id.retry_btn);
		pb = (ProgressBar) this.findViewById(R.id.pb);
		mPullRefreshListView = (PullToRefreshListView) this.findViewById(R.id.recommend_list);
		// BOTH enables pull-down and pull-up on the same list.
		mPullRefreshListView.setMode(Mode.BOTH);
		recommend_list = mPullRefreshListView.getRefreshableView();
		// Stays hidden until a load returns at least one row.
		recommend_list.setVisibility(View.GONE);
		this.titleTv = ((TextView) this.findViewById(R.id.title));
		footerview = View.inflate(this, R.layout.my_attention_footer, null);
		// Added before setAdapter, because on older Android versions addFooterView fails once an
		// adapter is set.
		recommend_list.addFooterView(footerview);
		adpter = new listAdapter();
		recommend_list.setAdapter(adpter);
		initListview();
		InitOptions();
		customerId = getIntent().getStringExtra("customerId");
		// The customerId=4 text is replaced by the real id; for example, an intent id of 77 gives
		// a query of customerId=77&page=1&size=20.
		String url_str = "http://api.comics.example/mhapi/api/feed/follow/user?customerId=4&page=1&size=20";
		if (customerId != null) {
			url = url_str.replace("customerId=4", "customerId=" + customerId);
			titleTv.setText("TA的关注");
		} else {
			url = url_str.replace("customerId=4", "customerId=" + UserData.requestUserData(MyAttentionActivity.this));
		}
		Constants.IS_Refresh = true;
		InitClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the page parameter in place: after two pull-ups page is 3, so "&page=3&" becomes
		// "&page=1&". The surrounding ampersands keep the match on the page parameter alone.
		url = url.replace("&page=" + page + "&", "&page=1&");
		page = 1;
		judge = true;
		// onCreate starts no load itself, so this is also the first fetch; it runs on every return
		// to the foreground.
		new RecommendListTask().execute(url);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void InitOptions() {
		// The same default head image is used while loading, for an empty URI and on failure;
		// images are cached in memory and on disk.
		options_icon = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head_max).showImageForEmptyUri(R.drawable.default_head_max).showImageOnFail(R.drawable.default_head_max).cacheInMemory(true).cacheOnDisc(true).build();
	}

	private void InitClick() {
		// The retry view is an entry point to AddFriendsActivity; it opens with the left slide
		// animations.
		retry_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyAttentionActivity.this, AddFriendsActivity.class));
				MyAttentionActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
	}

	private void initListview() {
		// You can change the pull label
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		// You can change the footer pull label
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");

		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			// 下拉刷新
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Set before the task starts so LoadRecommendData begins from an empty list.
				judge = true;
				page = 1;
				String url_str = "http://api.comics.example/mhapi/api/feed/follow/user?customerId=4&page=1&size=20";
				if (customerId != null) {
					url = url_str.replace("customerId=4", "customerId=" + customerId);
				} else {
					url = url_str.replace("customerId=4", "customerId=" + UserData.requestUserData(MyAttentionActivity.this));
				}
				new RecommendListTask().execute(url);
			}

			// 上拉刷新
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Incremented before the URL is built, so a list on page 1 requests page=2;
				// onPostExecute rolls it back if the load fails.
				page++;

				String url_str = "http://api.comics.example/mhapi/api/feed/follow/user?customerId=4&page=1&size=20";
				if (customerId != null) {
					// The page substitution runs after the customerId substitution on a fresh
					// template, so the old url value plays no part.
					url = url_str.replace("customerId=4", "customerId=" + customerId).replace("page=1", "page=" + page);
				} else {
					url = url_str.replace("customerId=4", "customerId=" + UserData.requestUserData (MyAttentionActivity.this)).replace("page=1", "page=" + page);
				}
				// Makes LoadRecommendData copy the current rows and append the new page to them.
				judge = false;
				new RecommendListTask().execute(url);
			}
		});
	}

	private void showData() {
		// Called only from onPostExecute after a successful load, so the adapter never sees a list
		// that is still being built.
		adpter.setData(recommendList);
	}

	/**
	 * Runs on the worker thread. It starts from an empty list for a refresh or a copy of the
	 * current rows for an append, and assigns the result only at the end. Any exception from
	 * fetching, casting or number parsing therefore leaves recommendList as it was.
	 */
	public void LoadRecommendData(String url) throws Exception {
		ArrayList<RecommendFriendEntity> newList;
		if (judge) {
			newList = new ArrayList<RecommendFriendEntity>();
		} else {
			newList = new ArrayList<RecommendFriendEntity>(recommendList);
		}
		// 将返回的数据判断转换成jsonarray

		JSONArray arrayJson = JsonAnalysisHelp.getListJson(url);
		// 加载到recommendList中
		for (int i = 0; i < arrayJson.length(); i++) {

			RecommendFriendEntity pData = new RecommendFriendEntity();
			temp = (JSONObject) arrayJson.get(i);
			pData.setCustomerId(JsonAnalysisHelp.getJsonValue(temp, "customerId"));
			pData.setUserPic(JsonAnalysisHelp.getJsonValue(temp, "userPic"));
			pData.setNickName(JsonAnalysisHelp.getJsonValue(temp, "nickName"));
			// A vip value that is Java null or the text "null" becomes 0; any other value is
			// parsed as an integer.
			if (!"null".equals(JsonAnalysisHelp.getJsonValue(temp, "vip")) && JsonAnalysisHelp.getJsonValue(temp, "vip") != null) {
				pData.setVip(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "vip")));
			} else {
				pData.setVip(0);
			}

			pData.setRemarks(JsonAnalysisHelp.getJsonValue(temp, "remarks"));
			// These three counts are parsed with no null check; a missing or non-numeric value
			// throws and aborts the whole page.
			pData.setFansNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "fansNum")));
			pData.setFollowNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "followNum")));
			pData.setIsFollow(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "isFollow")));
			pData.setAuthorId(JsonAnalysisHelp.getJsonValue(temp, "authorId"));
			newList.add(pData);
		}
		recommendList = newList;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r;
		// Only the first back press (repeat count 0) closes the screen with the right slide
		// animations; repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			finish();
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			r = true;
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	/**
	 * Only the view with id back is handled; clicks from any other id are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				break;
			default:
				break;
		}
	}

	/**
	 * Caches each row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class Holder {
		ImageView icon_iv;
		TextView vip_text, nickname_text, fans_count_text,author_tv;
		Button attention_btn;
	}

	private class listAdapter extends BaseAdapter {
		private ArrayList<RecommendFriendEntity> list;
		/**
		 * Button padding is read when a row is inflated and set again after each
		 * setBackgroundResource, because a new background can replace the padding. The fields are
		 * shared, so they hold the values from the last inflated row.
		 */
		int bottom, top, right, left;

		public void setData(ArrayList<RecommendFriendEntity> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before the first setData the list is null and the adapter reports no rows.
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
			Holder holder = null;
			if (convertView == null) {
				convertView = View.inflate(MyAttentionActivity.this, R.layout.add_friends_cartoon_item, null);
				holder = new Holder();
				holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon);
				holder.nickname_text = (TextView) convertView.findViewById(R.id.nickname);
				holder.vip_text = (TextView) convertView.findViewById(R.id.vip);
				holder.fans_count_text = (TextView) convertView.findViewById(R.id.fans_count);
				holder.attention_btn = (Button) convertView.findViewById(R.id.attention);
				holder.author_tv = (TextView)convertView.findViewById(R.id.author_tv);
				bottom = holder.attention_btn.getPaddingBottom();
				top = holder.attention_btn.getPaddingTop();
				right = holder.attention_btn.getPaddingRight();
				left = holder.attention_btn.getPaddingLeft();

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Every view property is set in both branches below, so a recycled row keeps nothing
			// from its previous user.
			ImageLoader.getInstance().displayImage(list.get(position).getUserPic(), holder.icon_iv, options_icon);
			holder.nickname_text.setText(list.get(position).getNickName());
			if (list.get(position).getVip() != 0) {
				holder.vip_text.setVisibility(View.VISIBLE);
				holder.vip_text.setText("VIP" + list.get(position).getVip());
			} else {
				holder.vip_text.setVisibility(View.GONE);
			}
			
			// The author badge shows only when authorId is non-null, non-empty and not the text
			// "null".
			if (list.get(position).getAuthorId()!=null&& !"".equals(list.get(position).getAuthorId())&&!"null".equals(list.get(position).getAuthorId())) {
				holder.author_tv.setVisibility(View.VISIBLE);
			} else {
				holder.author_tv.setVisibility(View.GONE);
			}
			holder.fans_count_text.setText("粉丝:" + list.get(position).getFansNum());
			// Listeners are attached again on each bind, so a recycled row's clicks always act on
			// the position it currently shows.
			final int tposition = position;
			// An isFollow of 1 gets the followed style; any other value gets the follow style.
			if (list.get(position).getIsFollow() == 1) {
				holder.attention_btn.setText(" 已关注");
				holder.attention_btn.setBackgroundResource(R.drawable.attention_btn_bg);
				Drawable layoutbackx = getResources().getDrawable(R.drawable.yi_attention);
				// 调用setBounds设置一个范围，这样才会显示图片
				layoutbackx.setBounds(0, 0, layoutbackx.getMinimumWidth(), layoutbackx.getMinimumHeight());
				holder.attention_btn.setCompoundDrawables(layoutbackx, null, null, null);
				holder.attention_btn.setPadding(left, top, right, bottom);
				holder.attention_btn.setTextColor(Color.parseColor("#ffffff"));
			} else {
				holder.attention_btn.setText(" 加关注");
				holder.attention_btn.setBackgroundResource(R.drawable.attention_one);
				Drawable layoutbackx = getResources().getDrawable(R.drawable.add_jia);
				// 调用setBounds设置一个范围，这样才会显示图片
				layoutbackx.setBounds(0, 0, layoutbackx.getMinimumWidth(), layoutbackx.getMinimumHeight());
				holder.attention_btn.setCompoundDrawables(layoutbackx, null, null, null);
				holder.attention_btn.setPadding(left, top, right, bottom);
				holder.attention_btn.setTextColor(Color.parseColor("#01cf97"));
			}
			holder.attention_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// 是否双击
					if (AddFriendsActivity.isFastDoubleClick()) {
					    Toast.makeText(MyAttentionActivity.this,"亲，你慢点！", Toast.LENGTH_SHORT).show();
					    return;
					}
					
					// 是否点击自己
					if (list.get(tposition).getCustomerId().equals(UserData.requestUserData(MyAttentionActivity.this))) {
						Toast.makeText(MyAttentionActivity.this, AddFriendsActivity.HINT, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The button and the entity change before the request returns, and the request
					// result does not alter them.
					Button btn = (Button) v;
					if (list.get(tposition).getIsFollow() == 1) {
						btn.setText(" 加关注");
						btn.setBackgroundResource(R.drawable.attention_one);
						Drawable layoutbackx = getResources().getDrawable(R.drawable.add_jia);
						// 调用setBounds设置一个范围，这样才会显示图片
						layoutbackx.setBounds(0, 0, layoutbackx.getMinimumWidth(), layoutbackx.getMinimumHeight());
						btn.setCompoundDrawables(layoutbackx, null, null, null);
						btn.setPadding(left, top, right, bottom);
						btn.setTextColor(Color.parseColor("#01cf97"));
						Toast.makeText(MyAttentionActivity.this, "已取消关注", Toast.LENGTH_SHORT).show();
						new AsyncTask<String, Intent, Boolean>() {// 取消关注
									@Override
									protected Boolean doInBackground(String... params) {
										String followId = params[0];
										boolean b = false;
										try {
											// customerId and followId are substituted into the
											// template; the request counts as a success only when
											// the response's code field equals "101".
											String url = "http://api.comics.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1";
											url = url.replace("customerId=4", "customerId=" + UserData.requestUserData(MyAttentionActivity.this));
											url = url.replace("followId=1", "followId=" + followId);
											String json = NetApi.getJSONdata(url);
											JSONTokener jsonParser = new JSONTokener(json);
											// A response that is not a JSON object makes the cast
											// throw, which the catch turns into false.
											JSONObject dataJson = (JSONObject) jsonParser.nextValue();
											String code = dataJson.getString("code");
											b = "101".equals(code);

										} catch (Exception e) {
											b = false;
										}
										return b;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										boolean b = result;
									}
								}.execute(list.get(tposition).getCustomerId());
						// Updating the entity lets later getView calls draw the row as not
						// followed.
						list.get(tposition).setIsFollow(0);
					} else {
						btn.setText(" 已关注");
						btn.setBackgroundResource(R.drawable.attention_btn_bg);
						Drawable layoutbackx = getResources().getDrawable(R.drawable.yi_attention);
						// 调用setBounds设置一个范围，这样才会显示图片
						layoutbackx.setBounds(0, 0, layoutbackx.getMinimumWidth(), layoutbackx.getMinimumHeight());
						btn.setCompoundDrawables(layoutbackx, null, null, null);
						btn.setPadding(left, top, right, bottom);
						btn.setTextColor(Color.parseColor("#ffffff"));
						Toast.makeText(MyAttentionActivity.this, "已关注", Toast.LENGTH_SHORT).show();
						new AsyncTask<String, Intent, Boolean>() {// 加关注
									@Override
									protected Boolean doInBackground(String... params) {
										String followId = params[0];
										boolean b = false;
										try {
											String url = "http://api.comics.example/mhapi/api/feed/addFollow?customerId=4&followId=1";
											url = url.replace("customerId=4", "customerId=" + UserData.requestUserData(MyAttentionActivity.this));
											url = url.replace("followId=1", "followId=" + followId);
											String json = NetApi.getJSONdata(url);
											JSONTokener jsonParser = new JSONTokener(json);
											JSONObject dataJson = (JSONObject) jsonParser.nextValue();
											String code = dataJson.getString("code");
											
											b = "101".equals(code);

										} catch (Exception e) {
											b = false;
										}
										return b;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										boolean b = result;
									}
								}.execute(list.get(tposition).getCustomerId());
						// Updating the entity lets later getView calls draw the row as followed.
						list.get(tposition).setIsFollow(1);
					}
				}
			});
			// A tap on the avatar opens that user's home page, passing their id and this screen's
			// back-button text.
			holder.icon_iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳到该用户的主页
					Intent in = new Intent(MyAttentionActivity.this, HimHomepageActivity.class);
					in.putExtra("customerId", list.get(tposition).getCustomerId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, MY_ATTENTION);
					startActivity(in);
					MyAttentionActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			return convertView;
		}

	}

	/**
	 * Loads one page off the UI thread; the Boolean result is true only when LoadRecommendData
	 * finishes without throwing.
	 */
	private class RecommendListTask extends AsyncTask<String, Intent, Boolean> {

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
		protected void onPostExecute(final Boolean result) {
			// Called on every outcome so the pull animation stops even after a failure.
			mPullRefreshListView.onRefreshComplete();

			pb.setVisibility(View.GONE);

			if (result) {
				showData();
				// An empty result hides the list and shows the retry view only on the user's own
				// list. A failed or empty append keeps the earlier rows, so it never reaches this
				// branch with size 0.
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
				// A failed append rolls page back, so the next pull-up asks for the same page
				// again; page 2 failing returns page to 1, and the retry requests page 2.
				if (!judge)
					page--;
				Toast.makeText(MyAttentionActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

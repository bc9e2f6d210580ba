/*
 * Shows a home screen of a self-advancing banner carousel above a two-column list of album tiles,
 * both filled from one JSON response. A background task parses a cached copy of page 1 first. It
 * then asks the network when that cache is missing, stale or a refresh is forced. parseJson fills
 * the shared RecommendData and appends each page to dataList, which the tile adapter renders
 * directly. The refresh and load-more handlers start a task only when none is running, taps open
 * album, game or web screens, and the passport callbacks store the returned user profile in the
 * local user table that later requests read their id from.
 */
package com.dorvalor.rocket.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.GetFlashScreenImageTask;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.DefiniteGames;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.WebActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.ColumnEntity;
import com.dorvalor.rocket.entity.RecommendObject;
import com.dorvalor.rocket.entity.StroglyRecommendWaterfallEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.CirclePageIndicator;
import com.dorvalor.rocket.view.MyStrokeImageView;
import com.dorvalor.rocket.view.waterfall.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for banner page changes to update the title, for both refresh styles, for passport
 * results and for the tile list's refresh and load-more callbacks.
 */
public class StronglyRecommendedFragment extends RetryFragment implements
		ViewPager.OnPageChangeListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PassportModelService.PassportCallback, XListView.IXListViewListener {
	/**
	 * Cache file name handed to FileUtils.getHomeJsonFile; only page-1 responses are written to
	 * that file and read back from it.
	 */
	private static final String PRIVATE_JSONFILENAME = "stronglyrecommend";
	/**
	 * Pause between automatic banner advances, 6 * 1000 = 6000 ms, used for the first scheduled
	 * slide and for each one after it.
	 */
	private static final long SWITCH_DELAY_IN_MILLONS = 6 * 1000L;
	private final static String TAG = DebugUtil
			.makeTag(StronglyRecommendedFragment.class);

	private CirclePageIndicator indicator;
	private ViewPager mViewPager;
	private TextView textRecommendTitle;
	private XListView listWaterFall;
	Animation animation;
	private RecommendAdapter recommedAdapter;
	private DisplayImageOptions optionsTop;
	private DisplayImageOptions optionsTypeTHree;
	/**
	 * Row read from the local user table in onActivityCreated; null when the table is empty, which
	 * makes parseJson save the response profile rather than update it.
	 */
	volatile User user;
	/**
	 * Identity sent as the first two parameters of every recommendation request: the stored uid or
	 * "0", and the stored uuid or the device MAC address.
	 */
	String requestId;
	String requestUUID;
	private LinearLayout lineRecommendOptionMenu;
	private GetUserDataTask getUserDataTask;
	Cursor openUserCursor;
	Cursor cartoonCursor;
	private Handler mHandler;
	/**
	 * Every tile loaded so far across pages; the adapter holds this same list object, so appending
	 * to it and notifying is enough to show a new page.
	 */
	private volatile ArrayList<StroglyRecommendWaterfallEntity> dataList = new ArrayList<StroglyRecommendWaterfallEntity>();
	/**
	 * Set from baseUrl by the last successful parse and read by TopPageAdapter to complete
	 * relative banner image paths.
	 */
	private static String BASE_URL;
	/**
	 * Screen metrics set in onActivityCreated by scaling a 720-pixel-wide design, then read by
	 * both adapters.
	 */
	private static int screenWidth;
	private static int heightDefault;
	private static int width;
	/**
	 * Starting value only; onActivityCreated replaces it with screenWidth * 15 / 720, which is 15
	 * at 720 px and 22 at 1080 px.
	 */
	private static int GAP = 20;
	public MainActivity mainActivity;
	ViewHolder viewHolder = null;

	/**
	 * Makes doInBackground skip the cache; onPostExecute clears it only after the task ends, so
	 * the background thread sees it for the whole run.
	 */
	private volatile boolean isForceRefresh = false;
	private TopPageAdapter topPageAdapter;
	private GetStronglyRecommendDataTask getStronglyRecommendDataTask;
	/**
	 * Null until the first successful parse; when it is already set in onActivityCreated, the new
	 * views are filled from it without a new request.
	 */
	private volatile RecommendData recommendData;

	/**
	 * Created lazily once the banner has more than one slide; both hold the fragment only through
	 * a WeakReference.
	 */
	private Handler screenHandler;
	private Runnable screenSlideRunnable;
	private File jsonFile;
	GetFlashScreenImageTask getFlashScreenImageTask;
	private PassportModelService mPassportModelService = PassportModelService.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		// The host must be a MainActivity; any other host makes this cast throw
		// ClassCastException.
		mainActivity = (MainActivity) getActivity();
		animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.shake_x);
		// Banner and cover options each use one placeholder for loading, empty URI and failure,
		// with memory and disk caching on.
		optionsTop = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.banner_loading)
				.showImageForEmptyUri(R.drawable.banner_loading)
				.showImageOnFail(R.drawable.banner_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		optionsTypeTHree = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading_295)
				.showImageForEmptyUri(R.drawable.cover_loading_295)
				.showImageOnFail(R.drawable.cover_loading_295).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreateView");
		View view = inflater
				.inflate(R.layout.stronglyrecommend_layout, container, false);
		listWaterFall = (XListView) view.findViewById(R.id.list_stronglyrecommend);
		// Turns on the load-more footer and registers this fragment for the list's no-argument
		// onRefresh and onLoadMore callbacks.
		listWaterFall.setPullLoadEnable(true);
		listWaterFall.setXListViewListener(this);
		setUpRetryView(view);
		// The header must exist before onActivityCreated, which resizes mViewPager and
		// lineRecommendOptionMenu.
		setUpViewPager();
		return view;
	}

	@Override
	protected void setUpRetryView(View view) {
		super.setUpRetryView(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onActivityCreated");
		// At 1080 px, heightDefault is 1080 * 295 / 720 = 442 after integer division, and GAP
		// becomes 22.
		screenWidth = ViewUtils.getScreenWidth(getActivity());
		heightDefault = screenWidth * 295 / 720;
		// This column width lasts only until RecommendAdapter is constructed, which replaces it
		// with (screenWidth - 4 * GAP) / 2.
		width = listWaterFall.getColumnWidth();
		GAP = (screenWidth * 15) / 720;
		// Only the first row of the user table is read; GetUserDataTask keeps the table to a
		// single row by deleting before saving.
		cartoonCursor = DbService.query(getActivity(), "user",
				null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			user = User.parseCursor(cartoonCursor);
		}
		if (user == null) {
			requestId = "0";
			requestUUID = NetworkUtils.getLocalMacAddress(getActivity()
					.getApplicationContext());
		} else {
			requestId = String.valueOf(user.uid);
			if (user.uuid == null) {
				requestUUID = NetworkUtils.getLocalMacAddress(getActivity()
						.getApplicationContext());
			} else {
				requestUUID = user.uuid;
			}
		}
		if (recommendData == null) {
			getStronglyRecommendDataTask = new GetStronglyRecommendDataTask();
			// Parameters are requestId, requestUUID, the fixed value 6, the current page and the
			// fixed value 20, in the order NetApi.getStronglyRecommendData receives them.
			getStronglyRecommendDataTask.execute(requestId,
					requestUUID,String.valueOf(6), String.valueOf(page),String.valueOf(20));
		} else {
			refreshView();
		}
		RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) mViewPager
				.getLayoutParams();
		// Banner height is screenWidth * 330 / 720 and the menu row screenWidth * 180 / 720: 330
		// and 180 at 720 px, 495 and 270 at 1080 px.
		frameLayoutParams.height = screenWidth * 330 / 720;
		mViewPager.setLayoutParams(frameLayoutParams);
		LinearLayout.LayoutParams lineLayoutParams = (LinearLayout.LayoutParams) lineRecommendOptionMenu
				.getLayoutParams();
		lineLayoutParams.height = screenWidth * 180 / 720;
		lineRecommendOptionMenu.setLayoutParams(lineLayoutParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("首页");
		if (screenHandler != null) {
			// Removes any queued ScreenSlideRunnable; onResume queues a new one.
			screenHandler.removeCallbacks(screenSlideRunnable);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DebugUtil.logVerbose(TAG, "onDestroyView");
		// Both adapters belong to the destroyed list and pager, so dropping them makes refreshView
		// build fresh ones for the views of the next onCreateView.
		recommedAdapter = null;
		topPageAdapter = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DebugUtil.logVerbose(TAG, "onDetach");
	}

	private void setUpViewPager() {
		// Inflated with the list as parent only for its layout params, then added as a list header
		// so the banner and menu row scroll with the tiles.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.recommend_viewpager_layout, listWaterFall, false);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		textRecommendTitle = (TextView) view
				.findViewById(R.id.text_slider_title);
		lineRecommendOptionMenu = (LinearLayout) view
				.findViewById(R.id.line_recommend_option_menu);
		listWaterFall.addHeaderView(view);
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views carry their data in the tag: banner pages hold a RecommendObject and tile covers a
		// StroglyRecommendWaterfallEntity; any other tag does nothing more here.
		Object tag = v.getTag();
		if (tag != null && tag instanceof RecommendObject) {
			RecommendObject recommendObject = (RecommendObject) tag;
			Intent intent = new Intent();
			// Type 0 opens an album, type 2 a game and type 1 a web page; any other type leaves the
			// intent without a target class, so nothing is started.
			if (recommendObject.type == 0) {
				intent.putExtra("extra_albumid",
						(int) recommendObject.albumId);
				intent.putExtra("extra_albumname",
						recommendObject.name);
				intent.setClass(getActivity(), AlbumDetailActivity.class);
			} else if (recommendObject.type == 2) {
				intent.setClass(getActivity(), DefiniteGames.class);
				intent.putExtra("gameId", ""+recommendObject.appId);
			} else if (recommendObject.type == 1) {
				intent.setClass(getActivity(), WebActivity.class);
				intent.putExtra("url", recommendObject.url);
				intent.putExtra("title", recommendObject.name);
			}
			if (intent.getComponent() != null) {
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		} else if (tag != null && tag instanceof StroglyRecommendWaterfallEntity) {
			// Tiles always open the album detail screen, passing albumId without the int cast the
			// banner path applies.
			StroglyRecommendWaterfallEntity recommendContentEntity = (StroglyRecommendWaterfallEntity) tag;
			Intent intent = new Intent();
			intent.putExtra("extra_albumid",
					recommendContentEntity.albumId);
			intent.putExtra("extra_albumname",
					recommendContentEntity.name);
			intent.setClass(getActivity(), AlbumDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	
	public boolean parseJson(File jsonFile) {
		// Parses the whole file as a cached response, so a customer profile inside it is not
		// stored again.
		String content = FileUtils.getFileContent(jsonFile);
		return parseJson(content,true);
	}

	@Override
	public void refreshView() {
		DebugUtil.logVerbose(TAG, "refreshView");
		// The list is shown even when data is missing, and the method then returns early; with
		// data, the tile adapter is created once and given the shared dataList, and the banner
		// adapter is created once or just notified.
		showContent();
		if (recommendData == null) {
			DebugUtil.logWarn(TAG, "data can't be null");
			return;
		}
		if (recommedAdapter == null) {
			recommedAdapter = new RecommendAdapter();
			listWaterFall.setAdapter(recommedAdapter);
			recommedAdapter.setDateList(dataList);
		} else {
			recommedAdapter.setDateList(dataList);
		}
		if (topPageAdapter == null) {
			handleTopViewPager();
		} else {
			topPageAdapter.notifyDataSetChanged();
		}
	}

	private void handleTopViewPager() {
		topPageAdapter = new TopPageAdapter();
		mViewPager.setAdapter(topPageAdapter);
		// The indicator is bound after the adapter is set and takes the page-change listener, so
		// onPageSelected keeps the banner title current.
		indicator.setViewPager(mViewPager);
		indicator.setOnPageChangeListener(this);
		// Auto-sliding starts only with more than one slide; a single slide never moves.
		if (mViewPager != null && mViewPager.getAdapter() != null
				&& mViewPager.getAdapter().getCount() > 1) {
			if (screenHandler == null) {
				screenHandler = new ScreenHandler(
						new WeakReference<StronglyRecommendedFragment>(this));
				screenSlideRunnable = new ScreenSlideRunnable(
						new WeakReference<StronglyRecommendedFragment>(this));
			}
			screenHandler.postDelayed(screenSlideRunnable, SWITCH_DELAY_IN_MILLONS);
		}
	}

	/**
	 * Holds the parsed banner slides and the tiles of the latest page only; copy-on-write lists
	 * let parseJson fill them on the task thread while the adapters read them.
	 */
	private static class RecommendData {
		public CopyOnWriteArrayList<RecommendObject> slideList;
		public CopyOnWriteArrayList<StroglyRecommendWaterfallEntity> waterFalllList;

		/**
		 * Empties both lists but keeps them, so adapters reading slideList see zero items rather
		 * than null.
		 */
		public void clear() {
			if (slideList != null) {
				slideList.clear();
			}
			if (waterFalllList != null) {
				waterFalllList.clear();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("首页");

		// Restarts the carousel after onPause with the same more-than-one-slide check as
		// handleTopViewPager; before data arrives the pager has no adapter and nothing is posted.
		if (mViewPager != null && mViewPager.getAdapter() != null
				&& mViewPager.getAdapter().getCount() > 1) {
			if (screenHandler == null) {
				screenHandler = new ScreenHandler(
						new WeakReference<StronglyRecommendedFragment>(this));
				screenSlideRunnable = new ScreenSlideRunnable(
						new WeakReference<StronglyRecommendedFragment>(this));
			}
			screenHandler.postDelayed(screenSlideRunnable,
					SWITCH_DELAY_IN_MILLONS);
		}
	}

	/**
	 * Advances the banner one page per message and wraps at the end: with 4 slides, page 3 goes to
	 * (3 + 1) % 4 = 0. Each handled message queues the next after SWITCH_DELAY_IN_MILLONS, so
	 * sliding continues while the fragment is reachable and the pager has items.
	 */
	static class ScreenHandler extends Handler {
		private WeakReference<StronglyRecommendedFragment> fragmentRef;

		public ScreenHandler(
				WeakReference<StronglyRecommendedFragment> fragmentRef) {
			this.fragmentRef = fragmentRef;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The weak reference returns null once the fragment is collected, and then no further
			// message is queued.
			StronglyRecommendedFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.mViewPager != null
					&& fragment.mViewPager.getAdapter() != null
					&& fragment.mViewPager.getAdapter().getCount() > 0) {
				fragment.mViewPager
						.setCurrentItem((fragment.mViewPager.getCurrentItem() + 1)
								% fragment.mViewPager.getAdapter().getCount());
				postDelayed(new Runnable() {
					@Override
					public void run() {
						sendEmptyMessage(0);
					}
				}, SWITCH_DELAY_IN_MILLONS);
			}
		}

	};

	/**
	 * Removes any waiting message 0 and sends one now, so the handler's chain begins with an
	 * immediate advance.
	 */
	private static class ScreenSlideRunnable implements Runnable {
		private WeakReference<StronglyRecommendedFragment> fragmentRef;

		public ScreenSlideRunnable(
				WeakReference<StronglyRecommendedFragment> fragmentRef) {
			this.fragmentRef = fragmentRef;
		}

		@Override
		public void run() {
			StronglyRecommendedFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.screenHandler.removeMessages(0);
				fragment.screenHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void showRetry() {
		super.showRetry();
		// The list is hidden while the retry or loading view shows and made visible again in
		// showContent.
		listWaterFall.setVisibility(View.GONE);
	}

	@Override
	public void showLoading() {
		super.showLoading();
		listWaterFall.setVisibility(View.GONE);
	}

	@Override
	public void showContent() {
		super.showContent();
		listWaterFall.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Accepts only a response whose code is 101; any other code, or malformed JSON, shows a toast
	 * and returns false, switching to the retry view only when no non-empty cache file exists.
	 * isFromCache is false for network responses, and only those may store the customer profile.
	 */
	public boolean parseJson(String content,boolean isFromCache) {
		try {
			JSONObject dataJson = new JSONObject(content);
			if (dataJson.getInt("code") == 101) {

				BASE_URL = dataJson.optString("baseUrl", "");
				JSONObject contentData = dataJson.optJSONObject("data");
				JSONArray slideArray = contentData.optJSONArray("sliders");
				JSONObject customerData = contentData
						.optJSONObject("customer");
				JSONArray columnArray = contentData.optJSONArray("albums");
				// The first parse creates both lists; later parses on page 1 empty them, while on
				// later pages any slides in the response are added after the existing ones.
				if (recommendData == null) {
					recommendData = new RecommendData();
					recommendData.waterFalllList = new CopyOnWriteArrayList<StroglyRecommendWaterfallEntity>();
					recommendData.slideList = new CopyOnWriteArrayList<RecommendObject>();
				} else {
					if (page == 1) {
						recommendData.clear();
					}
				}
				if (slideArray != null) {
					for (int i = 0; i < slideArray.length(); i++) {
						recommendData.slideList
								.add(RecommendObject.parseJsonObject(slideArray
										.getJSONObject(i)));
					}
				}
				// Emptied on every parse, so this list holds only the current page's tiles.
				recommendData.waterFalllList.clear();
				for (int i = 0; i < columnArray.length(); i++) {
					recommendData.waterFalllList
							.add(StroglyRecommendWaterfallEntity.parseColumnEntity(columnArray.getJSONObject(i)));
				}
				Log.e("tag", dataList.size() + "=======size");
				// dataList grows by one page per successful parse and starts over on page 1; it is
				// changed on the UI thread because the adapter renders from it.
				final boolean firstPage = page == 1;
				// The copy is taken before posting so the runnable adds this page's items even if
				// a later parse has already cleared waterFalllList.
				final ArrayList<StroglyRecommendWaterfallEntity> pageItems = new ArrayList<StroglyRecommendWaterfallEntity>(
						recommendData.waterFalllList);
				refreshHandler.post(new Runnable() {

					@Override
					public void run() {
						if (firstPage) {
							dataList.clear();
						}
						dataList.addAll(pageItems);
						if (recommedAdapter != null) {
							recommedAdapter.notifyDataSetChanged();
						}
					}
				});

				Log.e("tag", dataList.size() + "=======size");
				// Re-binds the shared list and refreshes the banner adapter on the UI thread;
				// skipped before the tile adapter exists, since refreshView creates it.
				if (recommedAdapter != null) {
				
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							recommedAdapter.setDateList(dataList);
							if (topPageAdapter != null) {
								topPageAdapter.notifyDataSetChanged();
							}
						}
					});
				}
				
				// The profile becomes a new row when no user was loaded at start, otherwise the
				// stored row is updated.
				if (customerData != null && !isFromCache) {
					ContentValues cv = new ContentValues();
					User newUser = User.parseJsonObject(customerData);
					if (newUser != null) {
						if (user == null) {
							User.saveUser(getActivity(), newUser);
						} else {
							User.uodateUser(getActivity(), newUser);
						}

					}
				}
				return true;
			} else {
				 refreshHandler.post(new Runnable() {
						
						@Override
						public void run() {
							 if (getActivity() != null) {
									Toast.makeText(getActivity(), getActivity().getString(R.string.server_error),
											Toast.LENGTH_SHORT).show();
									if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
										showRetry();
									}
				            }
						}
					});
				
			}

		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			refreshHandler.post(new Runnable() {
				
				@Override
				public void run() {
					 if (getActivity() != null) {
							Toast.makeText(getActivity(), getActivity().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
							if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
								showRetry();
							}
		            }
				}
			});
		}
		return false;
	}

	/**
	 * Page sent with every request, starting at 1: the list's refresh resets it, load-more
	 * increments it, and only page 1 uses the cache file.
	 */
	private int page = 1;

	/**
	 * Fetches a profile with the given id, uuid and value, and on code 101 replaces the whole user
	 * table with the returned row. onPostExecute does nothing more, so user, requestId and
	 * requestUUID stay unchanged until onActivityCreated reads the table again.
	 */
	private class GetUserDataTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			String result = NetApi.getUserDataByCustomedId(params[0],
					params[1],params[2]);
			try {
				ContentValues cv = new ContentValues();
				JSONObject dataJson = new JSONObject(result);
				if (dataJson.getInt("code") == 101) {
					User response_user = User.parseJsonObject(dataJson
							.getJSONObject("data"));
					cv.put("uid", response_user.uid);
					cv.put("avatar_url", response_user.avatarPic);
					cv.put("nickname", response_user.nickName);
					cv.put("phone_num", response_user.phoneNum);
					cv.put("signature", response_user.signature);
					cv.put("total_score", response_user.totalScore);
					cv.put("uuid", response_user.uuid);
					cv.put("vip_level", response_user.vipLevel);
					cv.put("token", response_user.token);
					cv.put("point", response_user.point);
					cv.put("pointToday", response_user.pointToday);
					cv.put("pointTotal", response_user.pointTotal);
					cv.put("inviteCode", response_user.inviteCode);
					cv.put("experience", response_user.experience);
					cv.put("visit", response_user.visit);
					cv.put("sheifStatus", response_user.sheifStatus);
					cv.put("messageStatus", response_user.messageStatus);
					cv.put("meStatus", response_user.meStatus);
					cv.put("myMessageList", response_user.myMessageList);
					// Stamped with the time the profile is stored, not taken from the response.
					cv.put("lastRequestTime", System.currentTimeMillis());
					cv.put("authorId", response_user.authorId);

					// Deleting every row before saving leaves just the new row, which
					// onActivityCreated reads with moveToFirst.
					DbService.delete(getActivity().getApplicationContext(),
							"user", null, null);
					DbService.save(getActivity().getApplicationContext(),
							"user", cv);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Looks up the selected slide so the title under the banner follows the page shown;
		// instantiateItem sets it for the first page.
		RecommendObject entity = recommendData.slideList.get(position);
		textRecommendTitle.setText(entity.title);

	}

	@Override
	protected void doRetry() {
		// Shows the loading view and re-requests the current page with the same parameters,
		// without checking for a running task.
		getStronglyRecommendDataTask = new GetStronglyRecommendDataTask();
		showLoading();
		getStronglyRecommendDataTask.execute(requestId,
				requestUUID,String.valueOf(6), String.valueOf(page),String.valueOf(20));
	}

	@Override
	public void loginSuccess(Object object) {
		Log.e("tag", "StronglyRecommendedFragment"+object.toString());
		// The callback object is cast to the payclient User; a non-empty openUUID is sent in place
		// of requestId to fetch that profile.
		com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
		if (!TextUtils.isEmpty(payclientuser.openUUID)) {
			getUserDataTask = new GetUserDataTask();
			getUserDataTask.execute(String.valueOf(payclientuser.openUUID),
					requestUUID, String.valueOf(6));
		}
		// The handler is unregistered whether or not a fetch started.
		mPassportModelService.unRegisterHandler(mHandler);

	}

	@Override
	public void registerSuccess(Object object) {
		// Same flow as loginSuccess, run for a completed registration.
		com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
		Log.e("tag", "payclientuser.openUUID===="+payclientuser.openUUID);
		if (!TextUtils.isEmpty(payclientuser.openUUID)) {
			getUserDataTask = new GetUserDataTask();
			getUserDataTask.execute(String.valueOf(payclientuser.openUUID),
					requestUUID,String.valueOf(6));
		}
		mPassportModelService.unRegisterHandler(mHandler);

	}

	@Override
	public void paySuccess(Object object) {
		// Same flow as loginSuccess, run for a completed payment.
		com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
		if (!TextUtils.isEmpty(payclientuser.openUUID)) {
			getUserDataTask = new GetUserDataTask();
			getUserDataTask.execute(String.valueOf(payclientuser.openUUID),
					requestUUID,String.valueOf(6));
		}
		mPassportModelService.unRegisterHandler(mHandler);
	}
	@Override
	public void onRefresh() {
		// Ignored while a data task is still running; otherwise restarts at page 1 with an empty
		// dataList and marks the refresh as forced so the cache is skipped.
		if (getStronglyRecommendDataTask == null
				|| getStronglyRecommendDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			page = 1;
			dataList.clear();
			getStronglyRecommendDataTask = new GetStronglyRecommendDataTask();
			// The loading view replaces the retry view only when retry is showing; a refresh from
			// visible content keeps the list on screen.
			if (retryContainer.getVisibility() == View.VISIBLE) {
				showLoading();
			} 
			getStronglyRecommendDataTask.execute(requestId,
					requestUUID,String.valueOf(6),String.valueOf(page),String.valueOf(20));
			isForceRefresh = true;
        }
	}
	@Override
	public void onLoadMore() {
		// Requests the next page, for example page 2 after the first load; with page above 1 the
		// cache is skipped and the result is appended to dataList.
		if (getStronglyRecommendDataTask == null
				|| getStronglyRecommendDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			page++;
			getStronglyRecommendDataTask = new GetStronglyRecommendDataTask();
			if (retryContainer.getVisibility() == View.VISIBLE) {
				showLoading();
			} 
			getStronglyRecommendDataTask.execute(requestId,
					requestUUID,String.valueOf(6),String.valueOf(page),String.valueOf(20));
        }
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		DebugUtil.logVerbose(TAG, "onRefresh");
		// Unlike the list's own refresh, this reloads the current page without resetting page or
		// dataList, and forces a network request.
		if (getStronglyRecommendDataTask == null
				|| getStronglyRecommendDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			getStronglyRecommendDataTask = new GetStronglyRecommendDataTask();
			if (retryContainer.getVisibility() == View.VISIBLE) {
				showLoading();
			} 
			getStronglyRecommendDataTask.execute(requestId,
					requestUUID,String.valueOf(6),String.valueOf(page),String.valueOf(20));
			isForceRefresh = true;
        }
	}

	private class GetStronglyRecommendDataTask extends
			AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Stops the list's refresh indicator once the task is done, whatever the outcome.
			listWaterFall.stopRefresh();
			
			
			// A forced run clears the flag through refreshHandler; a normal run also starts
			// GetFlashScreenImageTask.
			if (isForceRefresh) {
				refreshHandler.post(new Runnable() {
					
					@Override
					public void run() {
						isForceRefresh = false;
					}
				});
			} else {
				getFlashScreenImageTask = new GetFlashScreenImageTask(
						getActivity());
				getFlashScreenImageTask.execute();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			boolean parseResult =false;
			Log.e("tag", "page==="+page);
			// Only page 1 has a cache: it is parsed first unless a refresh is forced, and a good
			// parse sends message 1000 to refreshHandler before any network request.
			if (page == 1) {
			jsonFile = FileUtils.getHomeJsonFile(getActivity(), PRIVATE_JSONFILENAME);
				if (!isForceRefresh&&jsonFile != null&&jsonFile.exists()&&jsonFile.length()>0) {
					parseResult = parseJson(jsonFile);
					if (parseResult) {
						refreshHandler.sendEmptyMessage(1000);
					} 
				} 
			}
			// reload from the network when the cache is unusable, older than three hours, or a refresh was forced
			if (!parseResult||System.currentTimeMillis()-jsonFile.lastModified()>10800000L||isForceRefresh) {
				DebugUtil.logVerbose(TAG, "request new data");
				String result = NetApi.getStronglyRecommendData(params[0],
						params[1], params[2],params[3],params[4]);
				boolean parse = parseJson(result,false);
				Log.e("tag", "parse==="+parse);
				// A good network parse on page 1 overwrites the cache file, and a queued 1000
				// message is removed first so only one stays pending.
				if (parse) {
					if (page == 1) {
						FileUtils.writeToFile(result, jsonFile);
					}
					refreshHandler.removeMessages(1000);
					refreshHandler.sendEmptyMessage(1000);
				}else {
				   // On failure the retry view appears only when no usable cache file is left to
				   // show.
				   refreshHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
								showRetry();
							}
						}
					});
					
				}
			}
			return null;
		}
	}

	/**
	 * Item whose isHead always returns true, carrying a ColumnEntity.
	 */
	static class HeaderItem implements Item {
		public ColumnEntity columnEntity;

		@Override
		public boolean isHead() {
			return true;
		}
	}

	/**
	 * Tells a header row from an ordinary one through isHead.
	 */
	interface Item {
		boolean isHead();
	}

	/**
	 * Tile adapter; setDateList gives it the fragment's dataList object itself, so both refer to
	 * the same list.
	 */
	private class RecommendAdapter extends BaseAdapter {
		ArrayList<StroglyRecommendWaterfallEntity> waterFallList = new ArrayList<StroglyRecommendWaterfallEntity>();
		

		public RecommendAdapter() {
			// Two tiles fit across with four gaps: at 720 px, (720 - 4 * 15) / 2 = 330. The static
			// width is overwritten each time an adapter is made.
			width = (screenWidth - GAP * 4) / 2;
		}

		private void setDateList(ArrayList<StroglyRecommendWaterfallEntity> waterFallList) {
			Log.e("tag", "setDateList-======");
			this.waterFallList = waterFallList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return waterFallList.size();
		}

		@Override
		public Object getItem(int position) {
			return waterFallList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup containerView) {
			StroglyRecommendWaterfallEntity entryItem = waterFallList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(containerView.getContext())
						.inflate(R.layout.sronglyrecommend_wateritem, null);
				viewHolder = new ViewHolder();
				viewHolder.mfv1 = (LinearLayout) convertView.findViewById(R.id.first_category);
				viewHolder.mIv1 = (MyStrokeImageView) convertView.findViewById(R.id.item1_cover);
				viewHolder.mfv1_1 = (LinearLayout) convertView.findViewById(R.id.line_title_1);
				viewHolder.mTv1 = (TextView) convertView.findViewById(R.id.item1_title);
				viewHolder.mTv1_1 = (TextView) convertView
						.findViewById(R.id.item1_updatesize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.e("tag", width + "===width");
			// Sizes are set again on every bind because a recycled view may keep the height an
			// earlier image's onLoadingComplete gave it. A tile is heightDefault plus a text row
			// of screenWidth * 80 / 720, so 295 + 80 = 375 at 720 px.
			LinearLayout.LayoutParams firstFrameLayoutParmas = (LinearLayout.LayoutParams) viewHolder.mfv1
					.getLayoutParams();
			firstFrameLayoutParmas.width = width;
			firstFrameLayoutParmas.height = heightDefault + screenWidth * 80
					/ 720;
			viewHolder.mfv1.setLayoutParams(firstFrameLayoutParmas);
			LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) viewHolder.mIv1
					.getLayoutParams();
			imageViewLayoutParams.width = width;
			imageViewLayoutParams.height = heightDefault;
			viewHolder.mIv1.setLayoutParams(imageViewLayoutParams);
			LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) viewHolder.mfv1_1
					.getLayoutParams();
			textViewLayoutParams.width = width;
			textViewLayoutParams.height = screenWidth * 80 / 720;
			viewHolder.mfv1_1.setLayoutParams(textViewLayoutParams);
			viewHolder.mTv1.setText(entryItem.name);
			viewHolder.mTv1_1.setText(entryItem.updateSize + "话");
			// the listener runs later, so it must resize this item's views, not the last bound ones
			final ViewHolder holder = viewHolder;
			ImageLoader.getInstance().displayImage(entryItem.coverPic, viewHolder.mIv1,optionsTypeTHree,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
							// The cover height scales heightDefault by the image's aspect ratio
							// while the width stays fixed: a 300 by 400 image gives 295 * 400 /
							// 300 = 393 at 720 px, and the tile grows to 393 + 80 = 473.
							int oldW = loadedImage.getWidth();
							int oldH=loadedImage.getHeight();
							int newHeight = heightDefault * oldH / oldW;
							LinearLayout.LayoutParams firstFrameLayoutParmas = (LinearLayout.LayoutParams) holder.mfv1
									.getLayoutParams();
							firstFrameLayoutParmas.width = width;
							firstFrameLayoutParmas.height = screenWidth * 80
									/ 720 + newHeight;
							holder.mfv1.setLayoutParams(firstFrameLayoutParmas);
							LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) holder.mIv1
									.getLayoutParams();
							imageViewLayoutParams.width = width;
							imageViewLayoutParams.height = newHeight;
							holder.mIv1.setLayoutParams(imageViewLayoutParams);
							LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) holder.mfv1_1
									.getLayoutParams();
							textViewLayoutParams.width = width;
							textViewLayoutParams.height = screenWidth * 80 / 720;
							holder.mfv1_1.setLayoutParams(textViewLayoutParams);
						}
					});
			// The entry in the tag lets onClick open this tile's album.
			viewHolder.mIv1.setTag(entryItem);
			viewHolder.mIv1.setOnClickListener(StronglyRecommendedFragment.this);
			// Puts GAP on both sides and below each tile, with none on top.
			convertView.setPadding(GAP, 0, GAP, GAP);
			return convertView;
		}
	}

	private class TopPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Zero until data exists, which keeps the carousel from auto-sliding.
			return (recommendData != null && recommendData.slideList != null) ? recommendData.slideList
					.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new full-size ImageView stretched with FIT_XY; the view itself is
			// returned as the page key, compared by identity in isViewFromObject and removed in
			// destroyItem.
			ImageView imageView = new ImageView(getActivity());
			ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
			lp.width = ViewPager.LayoutParams.MATCH_PARENT;
			lp.height = ViewPager.LayoutParams.MATCH_PARENT;
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(imageView);
			RecommendObject entity = recommendData.slideList.get(position);
			// Page 0 sets the title here because ViewPager does not call onPageSelected for the
			// page shown first.
			if (position == 0) {
				textRecommendTitle.setText(entity.title);
			}
			String picUrl;
			if (entity.picURL != null && entity.picURL.startsWith("http://")) {
				picUrl = entity.picURL;
			} else {
				picUrl = BASE_URL + entity.picURL;
			}
			Log.e("tag", "picUrl======"+picUrl);
			ImageLoader.getInstance().displayImage(picUrl, imageView,
					optionsTop);
			imageView.setTag(entity);
			imageView.setOnClickListener(StronglyRecommendedFragment.this);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Caches one tile's views: the outer frame, the stroked cover, the title row and its name and
	 * update-count texts, found once per inflated view and kept in its tag.
	 */
	static class ViewHolder { 

		LinearLayout mfv1;
		MyStrokeImageView mIv1;
		LinearLayout mfv1_1;
		TextView mTv1;
		TextView mTv1_1;
	}

}

/*
 * Hosts the app's four-tab home screen: a FragmentTabHost with cartoon, shelf, friends and
 * personal-page fragments, each tab indicator carrying a status badge view. onCreate builds the
 * tabs and registers two broadcast receivers that stay until onDestroy. onResume reloads the
 * stored user row, registers a consume-status receiver that onPause removes, loads the most
 * recently read cover through the image loader and may start a daily update check. Broadcasts
 * either set badge state directly or start GetUserDataTask, which fetches the user, writes it to
 * the local user table and redraws the badges through updateUI. A gesture detector fed from
 * dispatchTouchEvent slides the tab bar out or back in on vertical flings.
 */
package com.dorvalor.rocket;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.fragment.BrowseHistoryFragment;
import com.dorvalor.rocket.fragment.CartoonFragment;
import com.dorvalor.rocket.fragment.FriendsCartoonFragment;
import com.dorvalor.rocket.fragment.HistoryFragment;
import com.dorvalor.rocket.fragment.MyHomepageFragment;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.receiver.ConsumeInfoReceiver;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.UpdateUtil;
import com.dorvalor.rocket.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the tab-change listener and the BrowseHistoryFragment delete callback; the click
 * and delete callbacks have empty bodies.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, TabHost.OnTabChangeListener,
		BrowseHistoryFragment.RecordDeletedListener {
	private static final String TAG = DebugUtil.makeTag(MainActivity.class);
	private FrameLayout container;
	/**
	 * Static so setHost4 can switch tabs without an instance; it holds the host of the most
	 * recently created activity.
	 */
	private static FragmentTabHost mTabHost;
	/**
	 * Set by the first back press and cleared by a delayed runnable after SHORT_TOAST_TIME; a
	 * second press while it is set exits.
	 */
	private boolean doubleBackToExitPressedOnce;
	private static final int SHORT_TOAST_TIME = 2000;//双击退出程序
	private DisplayImageOptions options;// 图片显示格式
	private ConsumeInfoReceiver mReceiver;// 消费状态变更接收
	/**
	 * Null until initUserData finds a row in the local user table; GetUserDataTask replaces it
	 * with the server response.
	 */
	private User userData = null;// 用户信息数据
	private GetUserDataTask getUserDataTask;// 获取用户数据异步请求
	/**
	 * These three badge values are written by GetUserDataTask or by the status broadcast and read
	 * by updateUI.
	 */
	private boolean isMessageUpdate = false;// 消息更新
	private boolean isSheifUpdate = false;// 书架更新
	private int meMessageCount = 0;
	/**
	 * Taken from the stored user row, or from the device MAC address when there is no row or the
	 * stored uuid is empty.
	 */
	private String requestUUID;// 请求UUID
	private int customerId;// 客户ID
	/**
	 * Filled in onCreate; screenWidth sizes the personal-tab badge.
	 */
	private static int screenHeight, screenWidth;
	int requiredDimension;
	GestureDetector mGestureDetector;// 手势检测器
	/**
	 * True while the tab bar is shown; it flips only when a slide animation ends, so a fling
	 * during the 300 ms animation still sees the old state.
	 */
	private boolean isDisplayTopAndBottom = true;
	private TabWidget tabWidget;

	/**
	 * The overlay feature is requested before super.onCreate and setContentView, because window
	 * features cannot be requested once content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        // Reads the TD_APP_ID manifest meta-data and logs it; any failure, such as absent
        // meta-data, is caught and only logged.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String data = info.metaData.getString("TD_APP_ID");
            Log.e("tag", data);
        }catch (Exception e){
            Log.e("tag", "fggfdgfdgfdgfdgdf");
        }
		screenWidth = ViewUtils.getScreenWidth(MainActivity.this);
		screenHeight = ViewUtils.getScreenHeight(MainActivity.this);
		// The action bar is hidden here and again on every tab change.
		ActionBar ab = getSupportActionBar();
		ab.hide();
		setContentView(R.layout.cartoon_main);
		container = (FrameLayout) findViewById(R.id.container_rl);
		PrefsUtil.isShowBookTip();
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);// FragmentTabHost
		// setup must run before addTab; R.id.realtabcontent is the container the tab fragments are
		// placed into.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		// The default user cover stands in while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_user_cover)
				.showImageForEmptyUri(R.drawable.default_user_cover)
				.showImageOnFail(R.drawable.default_user_cover)
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true).build();
		// Tab order fixes the child indices 0 to 3 that updateUI, updateMeStatus and setHost4 rely
		// on.
		addTabs();
		mTabHost.setOnTabChangedListener(this);
		// Both receivers registered here stay registered until onDestroy.
		registerBuySuccessReceiver();
		registerChangeMeStatusReceiver();
		JudgeExpressionPath();
	}

	/**
	 * Unregisters the receiver that onResume created; since each onResume makes a new one,
	 * registration stays balanced across pause and resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);// 解除消费状态变更广播
		}
	}

	/**
	 * Each spec is tagged with a title string, and onTabChanged compares the tag with the same
	 * strings to tell the tabs apart.
	 */
	private void addTabs() {
		mTabHost.addTab(
				setIndicator(getString(R.string.maintab_manhua),
						this.getResources()
								.getDrawable(R.drawable.cartoon_selector),
						mTabHost.newTabSpec(getString(R.string.see_cartoon_tabs_title))),
				CartoonFragment.class, null);
		mTabHost.addTab(
				setIndicator(getString(R.string.maintab_shief),
						this.getResources().getDrawable(
								R.drawable.shelf_tabs_selector),
						mTabHost.newTabSpec(getString(R.string.shelf_tabs_title))),
				HistoryFragment.class, null);
		mTabHost.addTab(
				setIndicator(
						getString(R.string.maintab_friend),
						this.getResources().getDrawable(
								R.drawable.cartoomfriend_tabs_selector),
						mTabHost.newTabSpec(getString(R.string.dynamic_tabs_title))),
				FriendsCartoonFragment.class, null);

		mTabHost.addTab(
				setIndicator(getString(R.string.maintab_mainme),
						this.getResources().getDrawable(
								R.drawable.red_package_tabs_selector),
						mTabHost.newTabSpec(getString(R.string.main_me))),
				MyHomepageFragment.class, null);
	}

	/**
	 * Inflates the shared tab layout, puts the label in tab_tv with the drawable above it and
	 * makes that view the indicator; the layout also holds the tab_status_tv badge that updateUI
	 * toggles.
	 */
	private TabHost.TabSpec setIndicator(String tag, Drawable drawable,
			TabHost.TabSpec tabspec) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_layout,
				null);
		TextView textview = (TextView) view.findViewById(R.id.tab_tv);
		textview.setText(tag);
		textview.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		return tabspec.setIndicator(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the user first, so customerId and requestUUID are ready before any broadcast
		// starts a network request.
		initUserData();
		DebugUtil.logVerbose(TAG, (userData != null) + "");
		mReceiver = new ConsumeInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorvalor.rocket.action.update");
		registerReceiver(mReceiver, filter);

		// Finds the newest read cover on a background thread and hands its URL to the image loader
		// on the main thread.
		AsyncTask<Void, Void, String> getCoverAsyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String cover_url = null;
				DatabaseHelper dbHelper = DatabaseHelper
						.getInstance(getApplicationContext());
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// Joins episode to album, keeps episodes with a positive last_read_time and takes
				// the newest; with nothing read the cursor is empty and null is returned.
				Cursor cursor = db.rawQuery(
						"select episode.last_read_time,cover_url from episode,album where episode.album_id=album.album_id "
								+ " and episode.last_read_time>0"
								+ " order by episode.last_read_time desc limit 1",
						null);
				if (cursor.moveToFirst()) {
					cover_url = cursor.getString(cursor.getColumnIndex("cover_url"));
					cursor.close();
				} else {
					cursor.close();
				}

				return cover_url;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				DebugUtil.logVerbose(TAG, "result==" + result);
				// The listener only logs whether a bitmap arrived; the image is not placed in any
				// view here.
				ImageLoader.getInstance().loadImage(result, new ImageSize(requiredDimension, requiredDimension),
						options, new SimpleImageLoadingListener(){
							private View mView;
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								super.onLoadingStarted(imageUri, view);
								mView = view;
							}
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if(loadedImage!=null){
									DebugUtil.logVerbose(TAG, "bitmap exists");
								}else{
									DebugUtil.logVerbose(TAG, "bitmap null");
								}
							}
						});
			}

		};
		getCoverAsyncTask.execute();
		// Checks for updates only when none is running, the network is up and more than 86400000
		// ms (24 hours) have passed; a check made 25 hours ago qualifies, one made 23 hours ago
		// does not.
		long lastCheckTime = PrefsUtil.getLastCheckTime();
		if (!UpdateUtil.sRunning && NetworkUtils.isConnected(getApplicationContext())
				&& ( System.currentTimeMillis()- lastCheckTime) > 86400000) {
            UpdateUtil.checkUpdate();
		}
	}

	/**
	 * Removes the two receivers that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (changUserStatusUIReceiver != null) {
			unregisterReceiver(changUserStatusUIReceiver);
		}
		if (changeUserMeStatusReceiver != null) {
			unregisterReceiver(changeUserMeStatusReceiver);
		}
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * Logs an analytics event per tab by matching the tag against the title strings; the cartoon
	 * tab logs none.
	 */
	@Override
	public void onTabChanged(String tag) {
		TabWidget tabWidget = mTabHost.getTabWidget();
		if (getString(R.string.dynamic_tabs_title).toString()
				.equals(tag)) {
			// Selecting the friends tab hides the badge of the indicator at index 1.
			TextView textview = (TextView) tabWidget.getChildAt(1)
					.findViewById(R.id.tab_status_tv);
			textview.setVisibility(View.GONE);
			MobclickAgent.onEvent(this, "home_friend");
		} else if (getString(R.string.shelf_tabs_title).toString()
				.equals(tag)) {
			MobclickAgent.onEvent(this, "home_shief");
		} else if (getString(R.string.main_me).toString().equals(tag)) {
			MobclickAgent.onEvent(this, "home_me");
		}
		Log.e("tag", tag);
		ActionBar ab = getSupportActionBar();
		ab.hide();
	}

	/**
	 * Only a second press within SHORT_TOAST_TIME of the first reaches the default handling; the
	 * first press shows a toast and sets the flag.
	 */
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.click_again_exit), Toast.LENGTH_SHORT)
					.show();
			// Clears the flag after 2000 ms, so a later press starts over.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, SHORT_TOAST_TIME);
		}
	}

	/**
	 * 
	 * @param view
	 *            滑动的view
	 */
	public void slideview(final View view, float toX, float toY) {
		// toX and toY are only logged; the distance moved comes from the view's own height in the
		// translation below.
		Log.e("tag", "动画开始=====");
		Log.e("tag", toY + "====动画开始=====" + toX);
		view.setVisibility(View.VISIBLE);
		
		AnimationSet as = new AnimationSet(true);
		TranslateAnimation ta;
		// When shown, moves the view down by its own height; when hidden, moves it from one height
		// below back to its place.
		if(isDisplayTopAndBottom){
			 ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
	                 Animation.RELATIVE_TO_SELF, 0f,
	                 Animation.RELATIVE_TO_SELF, 0f,
	                 Animation.RELATIVE_TO_SELF, 1f);
		}else{
		 ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                 Animation.RELATIVE_TO_SELF, 0f,
                 Animation.RELATIVE_TO_SELF, 1f,
                 Animation.RELATIVE_TO_SELF, 0f);
		}
		ta.setDuration(300);//设置动画播放的时长
		ta.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			// The state flips only here; after clearAnimation the tab bar is set GONE or VISIBLE,
			// so its final look comes from visibility rather than from the filled animation.
			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.e("tag", "onAnimationEnd");
				if (isDisplayTopAndBottom) {// 当前是显示的则选择去隐藏
					isDisplayTopAndBottom = false;
					view.clearAnimation();
					tabWidget.setVisibility(View.GONE);
				} else {
					isDisplayTopAndBottom = true;
					view.clearAnimation();
					tabWidget.setVisibility(View.VISIBLE);
				}
			}
			
		});
		as.addAnimation(ta);
		// fillAfter holds the end position until clearAnimation runs in onAnimationEnd.
		as.setFillAfter(true);
		view.startAnimation(as);
	}

	/**
	 * Only onFling acts; every other callback does nothing or returns false.
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		/**
		 * Uses the vertical distance from down to up event with a 100 px threshold: down at y=800
		 * and up at y=600 gives -200, which hides a shown bar; +200 shows a hidden bar; a 50 px
		 * move does nothing.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float yDown1 = e1.getY();
			float yUp = e2.getY();
			float min = 100f;
			float flag = yUp - yDown1;
			Log.e("tag", flag + "========" + isDisplayTopAndBottom);
			if (flag > min) {
				if (!isDisplayTopAndBottom) {
				slideview(tabWidget, 0f, -tabWidget.getHeight());
				}
			} else if(flag<-min){
				if(isDisplayTopAndBottom){
					slideview(tabWidget, 0f, tabWidget.getHeight());
				}
			}
			// Returning false leaves the event unconsumed.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {

		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {

			return false;
		}

	}

	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so flings are seen even
	 * when a child view handles the touch; the detector's result does not affect the return value.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void recordDeleted() {

	}

	///////////发送广播,改变主页面显示////////////////////
	public static final String NEED_CHANGE = "com.dorvalor.android.cartoon.main.changeuserstatus";
	private ChangUserStatusUIReceiver changUserStatusUIReceiver;

	/**
	 * Reads the first row of the local user table; with no row userData keeps whatever value it
	 * had and only requestUUID is set.
	 */
	private void initUserData() {
		Cursor cursor = DbService.query(getApplicationContext(), "user", null,
				null, null, null);
		if (cursor.moveToFirst()) {
			userData = User.parseCursor(cursor);
			customerId = cursor.getInt(cursor.getColumnIndex("uid"));
			requestUUID = cursor.getString(cursor.getColumnIndex("uuid"));
			if (TextUtils.isEmpty(requestUUID)) {
				requestUUID = NetworkUtils.getLocalMacAddress(getApplicationContext());
			}
		} else {
			requestUUID = NetworkUtils.getLocalMacAddress(getApplicationContext());
		}
		cursor.close();
	}

	/**
	 * Applies badge state by index: index 0 is hidden, index 1 follows isMessageUpdate, index 2
	 * follows isShiefUpdate and index 3 shows the count when positive, also setting
	 * Constants.IS_Refresh.
	 */
	private void updateUI(boolean isMessageUpdate, boolean isShiefUpdate,
			int meMessageCount) {
		TabWidget tabWidget = mTabHost.getTabWidget();
		for (int i = 0; i < 4; i++) {
			if (i == 0) {// 漫画
				TextView textview = (TextView) tabWidget.getChildAt(0)
						.findViewById(R.id.tab_status_tv);
				textview.setVisibility(View.GONE);
			} else if (i == 1) {// 订阅
				TextView textview = (TextView) tabWidget.getChildAt(1)
						.findViewById(R.id.tab_status_tv);
				if (isMessageUpdate) {
					textview.setVisibility(View.VISIBLE);
				} else {
					textview.setVisibility(View.GONE);
				}
			} else if (i == 2) {
				TextView textview = (TextView) tabWidget.getChildAt(2)
						.findViewById(R.id.tab_status_tv);
				if (isShiefUpdate) {
					textview.setVisibility(View.VISIBLE);
				} else {
					textview.setVisibility(View.GONE);
				}
			} else if (i == 3) {
				TextView textview = (TextView) tabWidget.getChildAt(3)
						.findViewById(R.id.tab_status_tv);
				if (meMessageCount > 0) {
					Constants.IS_Refresh=true;
					RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) textview.getLayoutParams();
                    Log.e("tag",rl.width+"========width");
					// The badge side scales from 18 px at 480 wide plus 10: 720 wide gives
					// 720*18/480 = 27, so 37 px; 1080 wide gives 40 after integer division, so 50
					// px.
					rl.width = (screenWidth * 18 / 480) + 10;
					rl.height = (screenWidth * 18 / 480) + 10;
					textview.setLayoutParams(rl);
					textview.setVisibility(View.VISIBLE);
					textview.setTextSize(10);
					textview.setText(meMessageCount + "");
				} else {
					textview.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Redraws only the personal-tab badge at index 3 with the same sizing as updateUI; visibility
	 * and text come from the meMessageCount field.
	 */
	private void updateMeStatus(int messageCount) {
		TabWidget tabWidget = mTabHost.getTabWidget();
		TextView textview = (TextView) tabWidget.getChildAt(3).findViewById(
				R.id.tab_status_tv);
		if (meMessageCount > 0) {
			 RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) textview.getLayoutParams();
			rl.width =(screenWidth * 18 / 480) + 10;
			rl.height = (screenWidth * 18 / 480) + 10;
			textview.setLayoutParams(rl);
			textview.setVisibility(View.VISIBLE);
			textview.setTextSize(10);
			textview.setText(meMessageCount + "");
		} else {
			textview.setVisibility(View.GONE);
		}
	}

	/**
	 * params[0..2] are customer id, uuid and a third value; doInBackground sets the badge fields
	 * and writes the user table, then onPostExecute draws the badges on the main thread.
	 */
	private class GetUserDataTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateUI(isMessageUpdate, isSheifUpdate, meMessageCount);
		}

		@Override
		protected Void doInBackground(String... params) {
			// A result of ERROR writes nothing and leaves all three badge fields as they were.
			String result = NetApi.getUserDataByCustomedId(params[0], params[1], params[2]);
			if (!result.equals("ERROR")) {
				Log.e("tag", "首页获取用户数据");
				try {
					ContentValues cv = new ContentValues();
					JSONObject dataJson = new JSONObject(result);
					// Code 101 counts as success; any other code clears all three badge values.
					if (dataJson.getInt("code") == 101) {// 获取用户数据成功
						User responseUser = User.parseJsonObject(dataJson.getJSONObject("data"));
						// With a stored user, a flag is set when the server status differs from
						// the stored one; this path never clears a flag, so an earlier true stays.
						if (userData != null) {
							if (responseUser.messageStatus != userData.messageStatus) {
								isMessageUpdate = true;
							}
							if (responseUser.sheifStatus != userData.sheifStatus) {
								isSheifUpdate = true;
							}
							// meStatus is itself a JSON string whose total becomes the
							// personal-tab count; a parse failure here jumps to the catch and
							// skips the database write.
							JSONObject meMessageJson = new JSONObject(responseUser.meStatus);
							int totalMessage = meMessageJson.getInt("total");
							meMessageCount = totalMessage;

							cv.put("uid", responseUser.uid);
							cv.put("avatar_url", responseUser.avatarPic);
							cv.put("nickname", responseUser.nickName);
							cv.put("phone_num", responseUser.phoneNum);// 手机号
							cv.put("signature", responseUser.signature);// 签名
							cv.put("total_score", responseUser.totalScore);// 总积分
							cv.put("uuid", responseUser.uuid);
							cv.put("vip_level", responseUser.vipLevel);
							cv.put("token", responseUser.token);
							cv.put("point", responseUser.point);
							cv.put("pointToday", responseUser.pointToday);
							cv.put("pointTotal", responseUser.pointTotal);
							cv.put("inviteCode", responseUser.inviteCode);
							cv.put("experience", responseUser.experience);
							cv.put("visit", responseUser.visit);
							// 消息通知
							cv.put("sheifStatus", responseUser.sheifStatus);// 书架通知状态
							cv.put("messageStatus", responseUser.messageStatus);
							cv.put("meStatus", responseUser.meStatus);
							cv.put("myMessageList", responseUser.myMessageList);
							cv.put("lastRequestTime", System.currentTimeMillis());// 上次请求时间
							cv.put("authorId", responseUser.authorId);
							// Updates the row matching the stored uid, recording the current time
							// as lastRequestTime.
							DbService.update(MainActivity.this, "user", cv,
									"uid=" + userData.uid, null);
						} else {
							// Without a stored user, any positive status counts as an update and
							// the response is inserted as a new row.
							if (responseUser.messageStatus > 0) {
								isMessageUpdate = true;
							} else {
								isMessageUpdate = false;
							}
							if (responseUser.sheifStatus > 0) {
								isSheifUpdate = true;
							} else {
								isSheifUpdate = false;
							}
							JSONObject meMessageJson = new JSONObject(responseUser.meStatus);
							int totalMessage = meMessageJson.getInt("total");
							meMessageCount = totalMessage;
							cv.put("uid", responseUser.uid);
							cv.put("avatar_url", responseUser.avatarPic);
							cv.put("nickname", responseUser.nickName);
							cv.put("phone_num", responseUser.phoneNum);// 手机号
							cv.put("signature", responseUser.signature);// 签名
							cv.put("total_score", responseUser.totalScore);// 总积分
							cv.put("uuid", responseUser.uuid);
							cv.put("vip_level", responseUser.vipLevel);
							cv.put("token", responseUser.token);
							cv.put("point", responseUser.point);
							cv.put("pointToday", responseUser.pointToday);
							cv.put("pointTotal", responseUser.pointTotal);
							cv.put("inviteCode", responseUser.inviteCode);
							cv.put("experience", responseUser.experience);
							cv.put("visit", responseUser.visit);
							// 消息通知
							cv.put("sheifStatus", responseUser.sheifStatus);// 书架通知状态
							cv.put("messageStatus", responseUser.messageStatus);
							cv.put("meStatus", responseUser.meStatus);
							cv.put("myMessageList", responseUser.myMessageList);
							cv.put("lastRequestTime", System.currentTimeMillis());// 上次请求时间
							cv.put("authorId", responseUser.authorId);
							DbService.save(MainActivity.this, "user", cv);
						}
						// Later comparisons use the server copy.
						userData = responseUser;
					} else {
						isMessageUpdate = false;
						isSheifUpdate = false;
						meMessageCount = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	private ChangeUserMeStatusReceiver changeUserMeStatusReceiver;
	public static final String NEED_CHANGE_ME = "com.dorvalor.android.cartoon.main.changeusermestatus";
	/**
	 * Switches to the personal tab at index 3 through the static host, so onCreate must have run
	 * first.
	 */
	public static void setHost4(){
		mTabHost.setCurrentTab(3);
	}

	/**
	 * Listens for NEED_CHANGE broadcasts, handled by ChangUserStatusUIReceiver.
	 */
	private void registerBuySuccessReceiver() {
		IntentFilter interFilter = new IntentFilter();
		interFilter.addAction(NEED_CHANGE);
		changUserStatusUIReceiver = new ChangUserStatusUIReceiver();
		registerReceiver(changUserStatusUIReceiver, interFilter);
	}

	public class ChangUserStatusUIReceiver extends BroadcastReceiver {

		/**
		 * An isNeedChange extra of 1 asks for a server refresh; any other value carries badge
		 * state in the extras and is drawn at once.
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			int isNeedChange = arg1.getIntExtra("isNeedChange", 0);
			if (isNeedChange == 1) {// 变更信息
				Log.e("tag", "isNeedChange更改用户数据");
				// Refreshes only for a known user whose last request is more than 3 * 60 * 1000 =
				// 180000 ms old and only when online; a request two minutes earlier is skipped.
				if (userData != null
						&& (System.currentTimeMillis() - userData.lastRequestTime) > (3 * 60 * 1000)) {
					if (userData != null) {// 用户信息不为空则

						boolean isConnected = NetworkUtils.isConnected(getApplicationContext());

						if (isConnected) {
							getUserDataTask = new GetUserDataTask();
							getUserDataTask.execute(String.valueOf(customerId), requestUUID,
								String.valueOf(6));
						}
					}
				}
			} else {
				isMessageUpdate = arg1.getBooleanExtra("isMessageUpdate", false);
				isSheifUpdate = arg1.getBooleanExtra("isShiefUpdate", false);
				meMessageCount = arg1.getIntExtra("meMessageCount", 0);
				updateUI(isMessageUpdate, isSheifUpdate, meMessageCount);
			}
		}

	}

	public class ChangeUserMeStatusReceiver extends BroadcastReceiver {

		/**
		 * Stores the count from NEED_CHANGE_ME broadcasts, defaulting to 0, which hides the badge.
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			meMessageCount = arg1.getIntExtra("meMessageCount", 0);
			updateMeStatus(meMessageCount);
		}

	}

	private void registerChangeMeStatusReceiver() {
		IntentFilter interFilter = new IntentFilter();
		interFilter.addAction(NEED_CHANGE_ME);
		changeUserMeStatusReceiver = new ChangeUserMeStatusReceiver();
		registerReceiver(changeUserMeStatusReceiver, interFilter);
	}
	/**
	 * 首次进入的引导提示：盖在主页面上，点击即消失，只显示一次。
	 */
	public void showFirstGuideTip() {
		// Inflated with container as parent for layout params but not attached, then added on top
		// of the main page; a click removes it.
		final View tipView = LayoutInflater.from(this).inflate(R.layout.first_guide_tip_layout, container, false);
		tipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.removeView(tipView);
			}
		});
		container.addView(tipView);
		// Records the tip as shown at once, before any click.
		PrefsUtil.setShowTip();
	}

	/**
	 * Switches the expression asset folders to face/png_h and face/gif_h when density is above 320
	 * dpi; at 320 or below the Constants values are left unchanged.
	 */
	private void JudgeExpressionPath(){
		// 屏幕密度判断
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int densityDpi = metric.densityDpi; // 屏幕密度（120/160/240/320）
		DebugUtil.logVerbose(TAG, "屏幕密度：" + densityDpi);
		if (densityDpi > 320) {
			Constants.PNG_EXPRESSION = "face/png_h";
			Constants.GIF_EXPRESSION = "face/gif_h";
		}
			
	}
}

/*
 * Shows the signed-in user's VIP status and lets them buy VIP. onCreate reads the customer id from
 * the first row of the local user table. Each onResume starts a GetVipInfoTask that fetches the
 * VIP data in the background. parseResponse turns the JSON into a VIPEntity, and fillViews renders
 * it; on failure it shows the retry view. The buy button reads vipEntity. It asks
 * PassportModelService for payment or for login, depending on whether the pay client's users table
 * has a row. Results come back through a weakly held PayClientHandler.
 */
package com.dorvalor.rocket;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVipActivity extends RetryActivity implements View.OnClickListener,
		PassportModelService.PassportCallback {
	private static final String TAG = DebugUtil.makeTag(MyVipActivity.class);
	/**
	 * Taken from the uid column of the first row in the local user table; it stays 0 when that
	 * table is empty.
	 */
	private int customerId;
	private GetVipInfoTask mTask;
	private View realContentView;// 包含一切VIP信息的View
	private TextView vipLevelTv;// VIP等级
	private TextView timeTv;// 过期时间
	private TextView priceTv;// 价格
	private TextView moreScoreTv;// 更多积分
	private TextView readTv;// 爱看的漫画
	private TextView noAdTv;// 无广告
	private TextView signTv;// 个性签名
	private TextView moreRightTv;// 更多特权
	private Button buyBtn;// 购买VIP
	/**
	 * Replaced after each successful response; fillViews and the buy branch of onClick read its
	 * fields.
	 */
	private VIPEntity vipEntity;// Vip信息实体
	private TextView name_tv;
	private ImageView icon_iv;
	private DisplayImageOptions options_icon;
	Cursor openCursor;
	private PassportModelService mPassportModelService;
	/**
	 * The handler holds this activity only through a WeakReference, so pending pay or login
	 * results do not keep it strongly reachable.
	 */
	private PassportModelService.PayClientHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		setContentView(R.layout.my_vip_layout);
		/** 初始化userInfo */
		name_tv = (TextView) findViewById(R.id.name_tv);
		icon_iv = (ImageView) findViewById(R.id.icon_iv);
		setupViews();
		setupRetryViews();
		mPassportModelService = PassportModelService.getInstance();
		mHandler = new PassportModelService.PayClientHandler(
				new WeakReference<PassportModelService.PassportCallback>(this));
		Cursor cursor = DbService.query(getApplicationContext(), "user",
				new String[] { "uid", "nickname" }, null, null, null);
		// When there is no row the activity finishes, but the rest of onCreate, including Init,
		// still runs after finish().
		if (cursor.moveToFirst()) {
			customerId = cursor.getInt(cursor.getColumnIndex("uid"));
		} else {
			// 用户未登录
			finish();
		}
		cursor.close();
		Init();
	}

	/**
	 * The show* overrides hide realContentView while loading or retrying and show it with content,
	 * so setupViews must have run before any of them.
	 */
	@Override
	protected void showLoading() {
		super.showLoading();
		realContentView.setVisibility(View.GONE);
	}

	@Override
	protected void showRetry() {
		super.showRetry();
		realContentView.setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		super.showContent();
		realContentView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task each time because an AsyncTask instance can be executed only once; the data
		// reloads on every return to this screen.
		mTask = new GetVipInfoTask();
		mTask.execute(customerId);
		// onPostExecute is posted to the main thread, so it cannot run before this method returns;
		// showLoading always comes before parseResponse's showContent or showRetry.
		showLoading();
	}

	private class GetVipInfoTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... customerIds) {
			Log.e("tag", "请求vip的数据");

			return NetApi.getVipInfoData(customerIds[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			parseResponse(result);
		}

	}

	private void Init() {
		// Every placeholder slot uses the default head drawable, so a missing icon_url extra, a
		// load in progress and a failed load all look the same.
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_head_max)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_head_max) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.build();// 创建配置过得DisplayImageOption对象
		Intent in = getIntent();
		// The name and the icon URL come from the launching Intent's "name" and "icon_url" extras.
		name_tv.setText(in.getStringExtra("name"));
		ImageLoader.getInstance().displayImage(in.getStringExtra("icon_url"),
				icon_iv, options_icon);
	}

	/** 查找VIP内容View */
	private void setupViews() {
		realContentView = findViewById(R.id.real_content_ll);
		vipLevelTv = (TextView) findViewById(R.id.vip_level_tv);
		timeTv = (TextView) findViewById(R.id.time_tv);
		priceTv = (TextView) findViewById(R.id.fees_tv);
		moreScoreTv = (TextView) findViewById(R.id.more_score_tv);
		readTv = (TextView) findViewById(R.id.cartoon_read_tv);
		noAdTv = (TextView) findViewById(R.id.no_ad_tv);
		signTv = (TextView) findViewById(R.id.personal_sign_tv);
		moreRightTv = (TextView) findViewById(R.id.more_privilage_tv);
		// Keeps priceTv exactly as wide as buyBtn after each layout pass; the cast needs priceTv's
		// parent to be a RelativeLayout.
		priceTv.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						android.widget.RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) priceTv
								.getLayoutParams();
						// Set only when it differs: setting it lays out again, and so on every frame.
						if (lp.width != buyBtn.getWidth()) {
							lp.width = buyBtn.getWidth();
							priceTv.setLayoutParams(lp);
						}
					}
				});
		// Assigned after the listener is registered; the listener reads buyBtn only when a layout
		// pass fires, which happens after onCreate returns.
		buyBtn = (Button) findViewById(R.id.bt);
		/** 注册监听 */
		moreScoreTv.setOnClickListener(this);
		readTv.setOnClickListener(this);
		noAdTv.setOnClickListener(this);
		signTv.setOnClickListener(this);
		moreRightTv.setOnClickListener(this);
		buyBtn.setOnClickListener(this);
	}

	/** 查找错误reload页面 */
	@Override
	protected void setupRetryViews() {
		// progressBar and retryContainer are fields of the base class; the retry button reports to
		// this activity's onClick.
		progressBar = findViewById(R.id.loading);
		retryContainer = findViewById(R.id.retry_container);
		retryContainer.findViewById(R.id.retry_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buying needs a network connection and a loaded vipEntity; a row in the pay client's
		// users table picks payment, and no row picks login with the customer id as a string.
		if (v == buyBtn) {
			boolean connected = NetworkUtils.isConnected(getApplicationContext());
			if (!connected) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_network_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			openCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()),"users", null, null, null, null, null, null);
			if (openCursor.moveToFirst()) {
				// Product id, subject, customer id and price come from the last VIP response and
				// are passed with an empty string and the buy endpoint.
				mPassportModelService.requestPay(this, mHandler, vipEntity.pid, vipEntity.subject, vipEntity.customerId, vipEntity.price, "", "http://api.comicshop.example/mhapi/api/customer/vip/buy");
			} else {
				mPassportModelService.requestLogin(this, mHandler, String.valueOf(vipEntity.customerId));
			}
			openCursor.close();
		} else if (v.getId() == R.id.retry_btn) {
			mTask = new GetVipInfoTask();
			mTask.execute(customerId);
			showLoading();
		}

		// This switch runs after the branches above on every click; only a view with id back
		// finishes the screen here.
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		}
	}

	/** 解析VIP接口请求到的数据 */
	public void parseResponse(String pResult) {
		try {
			JSONObject obj = new JSONObject(pResult);
			// Only code 101 counts as success. Any other code shows the server's info text and
			// then the retry view. Because info is read before this check, a response without it
			// ends in the catch.
			int code = obj.getInt("code");
			String info = obj.getString("info");
			if (code == 101) {
				JSONObject dataJson = obj.getJSONObject("data");
				vipEntity = VIPEntity.parseJSONObject(dataJson);
				if (vipEntity == null) {
					// A null entity is turned into a JSONException so the catch below treats it
					// like malformed JSON.
					throw new JSONException("parse failure");
				}
				fillViews();// 填充VIP信息数据,使其显示在屏幕上
			} else {
				Toast.makeText(getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
				showRetry();
			}
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			showRetry();
		}
	}

	/** 填充VIP信息数据,使其显示在屏幕上 */
	private void fillViews() {
		showContent();
		// Level above zero gets the level text, a bright badge and the expiry date. A negative
		// level gets a dark badge with the date. Zero gets a dark badge and the my_vip_not_work
		// text, and the level text is left as it was.
		if (vipEntity.level > 0) {
			vipLevelTv.setText(getString(R.string.my_vip_level_new,
					vipEntity.level));
			vipLevelTv.setBackgroundResource(R.drawable.vip_bright);
			Date date = new Date(vipEntity.expireTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);// 获取年份
			int month = cal.get(Calendar.MONTH);// 获取月份
			int day = cal.get(Calendar.DAY_OF_MONTH);// 获取日
			// expireTime is read as epoch milliseconds in the device's time zone; Calendar.MONTH
			// counts from 0, so a January expiry gives 0 and shows as 1.
			timeTv.setText(getString(R.string.vip_date, year, month + 1, day));
		} else if (vipEntity.level <= 0){
			vipLevelTv.setBackgroundResource(R.drawable.vip_dark);
			if (vipEntity.level < 0) {
				Date date = new Date(vipEntity.expireTime);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int year = cal.get(Calendar.YEAR);// 获取年份
				int month = cal.get(Calendar.MONTH);// 获取月份
				int day = cal.get(Calendar.DAY_OF_MONTH);// 获取日
				timeTv.setText(getString(R.string.vip_date, year, month + 1, day));
			} else {
				timeTv.setText(getString(R.string.my_vip_not_work));
			}
		}
		priceTv.setText(getString(R.string.vip_fees, vipEntity.price));
		buyBtn.setText(vipEntity.buttonInfo);
	}

	/** VIP实体类 */
	static class VIPEntity {
		public int level, price, pid,customerId;
		public String buttonInfo, subject;
		public long expireTime;

		/**
		 * All seven keys must be present with the right type; one failure makes the whole entity
		 * null, never a partly filled one.
		 */
		public static VIPEntity parseJSONObject(JSONObject dataJson) {
			if (dataJson == null) {
				return null;
			}
			VIPEntity vipEntity;
			try {
				vipEntity = new VIPEntity();
				vipEntity.price = dataJson.getInt("price");
				vipEntity.expireTime = dataJson.getLong("expire");
				vipEntity.level = dataJson.getInt("level");
				vipEntity.buttonInfo = dataJson.getString("button");
				vipEntity.subject = dataJson.getString("subject");
				vipEntity.pid = dataJson.getInt("pid");
				vipEntity.customerId = dataJson.getInt("customerId");
			} catch (JSONException e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				vipEntity = null;
			}
			return vipEntity;
		}
	}

	@Override
	public void loginSuccess(Object obj) {
	}

	@Override
	public void registerSuccess(Object object) {
		
	}

	@Override
	public void paySuccess(Object object) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event of a press finishes with the slide animation; repeats from
		// holding Back, and all other keys, go to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

/*
 * Shows one game's detail page and lets the user download, install, launch, like, comment on and
 * share it. onCreate reads the game id from the Intent and loads the stored user. MyTask then
 * fetches the game JSON off the main thread into pData, and showpage fills the views from it once
 * loading succeeds. The download button is a small state machine: a worker thread streams the APK
 * to external storage and posts progress, completion or error to mHandler, which updates the UI
 * and hands the finished file to the system installer. Most actions read pData, so they assume the
 * load has already finished.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.GameCountEntity;
import com.dorvalor.rocket.entity.GameHomeDataEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Must be started with a "gameId" String extra. The "packageName" and boolean "isdownload" extras
 * are optional, and isdownload set to true starts the APK download as soon as the page is shown.
 */
public class DefiniteGames extends Activity {
	private TextView name; // 游戏名字
	private TextView textGameName; // 大标题的名字
	private LinearLayout xinxin; // 显示游戏星级的控件
	private TextView size; // 游戏大小
	private ImageView game_icon; // 游戏图标
	private LinearLayout sliders;// 放置滑动机的父控件
	private TextView descriptions; // 游戏内容
	private LinearLayout label; // 标签
	private TextView versions; // 版本
	private TextView updateCurrentTextView;// 显示已下成功的文件大小
	private TextView updateTotalTextView;// 显示APK总下下成功的文件大小
	private ProgressBar pb_download; // 滚动条的进度
	private TextView downloade_state; // 显示下载状态
	private LinearLayout download_container;// 控制滚动条和下载值的显示与隐藏
	private Button download; // 下载游戏
	private ImageButton unfold; // 控制游戏描述展开与收缩
	private TextView goodtext; // 点赞
	private TextView commenttext; // 评论
	private LinearLayout goodbtn;// 赞的触摸监听
	private ProgressBar pb; // 数据传输中的动画
	private DisplayImageOptions options_img;// 显示图片的设置器
	private GameHomeDataEntity pData;// 游戏首页数据实体
	private User user; // 用户
	private String gameId; // 游戏ID
	private String packageName;// 游戏的包名
	private boolean isdownload; // 选择是否自动下载
	private ImageView webpage_game; // 标识网页游戏

	/**
	 * True when the button should launch rather than download. It is set for web games (type 1)
	 * and for native games whose package is found on the device.
	 */
	private boolean isinstall = false; // 判断是否安装
	/**
	 * Stays false through the first onResume, so the install check only reruns on later resumes,
	 * such as coming back from the installer.
	 */
	private boolean isTheFirstTime = false;
	private String uid; // 用户ID
	Cursor cartoonCursor;

	/**
	 * Directory under external storage where APKs are written; the download thread creates it if
	 * it is missing.
	 */
	private String savePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ File.separator
			+ "Android/data/com.dorvalor.rocket/file/"; // 下载位置

	private boolean interceptFlag = false; // 是否取消下载
	/**
	 * Fixed file name, so each download overwrites the previous APK whichever game it came from.
	 */
	private String saveFileName = savePath + "anzhuangbao.apk";
	private int state = 0; // 0 是空闲 1 下载中 2 暂停下载
	/**
	 * Read by the download thread between chunks; while it is true that thread sleeps in 500 ms
	 * steps instead of writing.
	 */
	private boolean paused = false;

	/**
	 * Taken from the HTTP content length, so it is -1 when the server sends none.
	 */
	private int apkLength; // APK总大小
	private int apkCurrentDownload; // 当前已下载APK的大小
	/**
	 * Percentage from 0 to 100, written by the download thread and read by mHandler on
	 * DOWN_UPDATE.
	 */
	private int progress;
	float sizeInMb; // 游戏大小

	private static final int DOWN_UPDATE = 1;// 下载进度更新
	private static final int DOWN_OVER = 2; // 下载完成

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the page with the slide-out animation; held-key
		// repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			this.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Thread downLoadThread;// 下载APK线程
	/**
	 * Sent by the worker thread on any exception and when the stream ends before the announced
	 * length.
	 */
	private static final int ERROR = 3; // 错误

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.definite_games); // 加载布局

		gameId = getIntent().getStringExtra("gameId");
		packageName = getIntent().getStringExtra("packageName");
		isdownload = getIntent().getBooleanExtra("isdownload", false);

		name = (TextView) findViewById(R.id.name); // 游戏名字
		textGameName = (TextView) findViewById(R.id.text_gamename);
		xinxin = (LinearLayout) findViewById(R.id.xinxin);
		size = (TextView) findViewById(R.id.size); // 游戏大小
		game_icon = (ImageView) findViewById(R.id.game_icon); // 游戏图标
		sliders = (LinearLayout) findViewById(R.id.sliders); // 放置滑动机的父控件
		descriptions = (TextView) findViewById(R.id.descriptions); // 游戏内容
		label = (LinearLayout) findViewById(R.id.label); // 标签
		versions = (TextView) findViewById(R.id.versions); // 版本

		pb_download = (ProgressBar) findViewById(R.id.pb_download); // 滚动条的进度
		updateCurrentTextView = (TextView) findViewById(R.id.updateCurrentTextView); // 显示已下成功的文件大小
		updateTotalTextView = (TextView) findViewById(R.id.updateTotalTextView); // 显示APK总下下成功的文件大小
		downloade_state = (TextView) findViewById(R.id.downloade_state); // 显示下载状态
		download_container = (LinearLayout) findViewById(R.id.download_container); // 控制滚动条和下载值的显示与隐藏
		download = (Button) findViewById(R.id.download); // 下载游戏

		unfold = (ImageButton) findViewById(R.id.unfold); // 控制游戏描述展开与收缩
		goodtext = (TextView) findViewById(R.id.goodtext); // 点赞
		commenttext = (TextView) findViewById(R.id.commenttext); // 评论

		pb = (ProgressBar) findViewById(R.id.pb); // 数据传输中的动画
		webpage_game = (ImageView) findViewById(R.id.webpage_game);// 标识网页游戏
		goodbtn = (LinearLayout) findViewById(R.id.goodbtn);

		// initOptions runs before doTask because showpage, reached when the task finishes, passes
		// options_img to the image loader.
		initOptions();
		requestUserData(); // 获取用户信息
		doTask(); // 开始任务
	}

	private void initOptions() {
		options_img = new DisplayImageOptions.Builder()
				// 设置图片在下载期间显示的图片
				.showImageOnLoading(R.drawable.cover_loading)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.cover_loading)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.cover_loading)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				.build(); // 创建配置过得DisplayImageOption对象

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// pData is null until MyTask finishes. The first resume is skipped because showpage makes
		// the initial install check itself.
		if (isTheFirstTime && pData != null) {
			IsInstall();
		}

		isTheFirstTime = true;

	}

	/**
	 * 获取用户信息
	 */
	private void requestUserData() {
		// Reads the first row of the local user table; if the table is empty, user and uid stay
		// null.
		cartoonCursor = DbService.query(this, "user", null, null, null,
				null);
		if (cartoonCursor.moveToFirst()) {

			user = User.parseCursor(cartoonCursor);
			uid = user.uid + "";
		}
		cartoonCursor.close();
	}

	/**
	 * 判断游戏是否安装
	 */
	private void IsInstall() {
		// Web games (type 1) have no package to look up, so their button keeps the state showpage
		// gave it.
		if (pData.getType() != 1) {
			PackageInfo packageInfo = null;
			try {
				// getPackageInfo throws when the package is not installed; the catch then leaves
				// packageInfo null and the button shows the install label.
				packageInfo = getPackageManager().getPackageInfo(
						pData.getPackageName(), 0);
			} catch (Exception e) {
				packageInfo = null;
				e.printStackTrace();
			}

			if (packageInfo != null) {
				download.setText("启动");
				download.setBackgroundResource(R.drawable.bt2);
				isinstall = true;

			} else {
				download.setText("安装");
				download.setBackgroundResource(R.drawable.btn);
				isinstall = false;

			}
		}

	}

	/**
	 * 显示界面
	 */
	private void showpage() {

		name.setText(pData.getName() + " V" + pData.getVersion());
		textGameName.setText(pData.getName());
		// Converts bytes to megabytes for display with two decimals: 5,242,880 bytes gives 5.00.
		sizeInMb = ((float) pData.getSize()) / (1024 * 1024);

		size.setText("大小：" + String.format("%.2f", sizeInMb) + "MB");
		// Appends one star image for each point of the game's star count.
		for (int i = 0; i < pData.getGameCount().getStar(); i++) {
			ImageView im = new ImageView(this);
			im.setBackgroundResource(R.drawable.xinxin03);
			xinxin.addView(im);
		}
		descriptions.setText(pData.getDescriptions());

		versions.setText("V" + pData.getVersion());
		goodtext.setText(pData.getGameCount().getGood() + "");
		commenttext.setText(pData.getGameCount().getComment() + "");
		Log.i("DefiniteGames", pData.getLabel());
		// Labels are separated by single spaces, so runs of spaces produce empty entries, which
		// the check below skips.
		final String[] label_list = pData.getLabel().split(" "); // 游戏的标签
		int btn_width = getResources().getDimensionPixelSize(
				R.dimen.classify_btn_width);
		int btn_width_San = getResources().getDimensionPixelSize(
				R.dimen.classify_btn_width_san);
		int btn_Height = getResources().getDimensionPixelSize(
				R.dimen.classify_btn_height);
		for (int i = 0; i < label_list.length; i++) {
			if (!"".equals(label_list[i])) {
				final TextView tv = (TextView) View.inflate(this,
						R.layout.seek_btn_layout, null);
				tv.setText(label_list[i]);
				label.addView(tv);

			}

		}

		// Screenshot URLs are comma-separated. Each one becomes an image in the slider row, with
		// 10 px of left padding on all but the first.
		final String[] pic_list = pData.getPic().split(",");

		ImageLoader.getInstance()
				.displayImage(pData.getIcon(), game_icon, options_img);

		ImageView img1;
		for (int i = 0; i < pic_list.length; i++) {
			img1 = new ImageView(this);

			img1.setAdjustViewBounds(true);
			if (i != 0) {
				img1.setPadding(10, 0, 0, 0);
			}
			// A final copy of i is captured by the listener, so each image opens the viewer at its
			// own index within the whole list.
			final int position = i;
			img1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DefiniteGames.this,
							AppImagePageActivity.class);
					intent.putExtra("array_string", pic_list);
					intent.putExtra("image_position", position);
					startActivity(intent);

				}
			});
			ImageLoader.getInstance().displayImage(pic_list[i], img1,
					options_img);
			sliders.addView(img1);

		}
		// Type 1 marks a web game: it is treated as launchable and shows the web-game badge.
		if (pData.getType() == 1) {
			download.setText("启动");

			download.setBackgroundResource(R.drawable.bt2);
			isinstall = true;
			webpage_game.setVisibility(View.VISIBLE);
		} else {
			IsInstall();
		}
		// Runs last because startDownload reads pData's URL and relies on the button state set
		// above.
		if (isdownload) {
			startDownload();
		}

	}

	/**
	 * 执行异步任务
	 */
	private void doTask() {
		MyTask mytask = new MyTask();
		mytask.execute();

	}

	/**
	 * Runs LoadData on a background thread. Any exception, network or JSON, yields false; the
	 * loading spinner then stays visible and a toast is shown instead of the page.
	 */
	class MyTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				LoadData();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showpage();
				pb.setVisibility(View.GONE);
			} else {
				Toast.makeText(getApplicationContext(), "我要挂了，正在抢救...",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Fills the game id into the request template, then unwraps the response: the root's "data"
	 * value is parsed again, and its "object" value is parsed once more. Each field is then copied
	 * into a new pData. A missing key, or a size, isInuse or type value that is not a number,
	 * throws, so MyTask reports failure.
	 */
	public void LoadData() throws Exception {
		String URL = "http://api.comics.example/mhapi//api/game/detail?gameId=2&page=1&size=20";
		String sUrl = URL.replace("gameId=2", "gameId=" + gameId); // 这个里面传入了地址和参数。
		String data = NetApi.getJSONdata(sUrl);
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		JSONObject jsonObject = new JSONObject(person1.getString("object"));

		pData = new GameHomeDataEntity();
		pData.setId(jsonObject.getString("id"));
		pData.setName(jsonObject.getString("name"));
		pData.setVersion(jsonObject.getString("version"));
		pData.setSource(jsonObject.getString("source"));
		pData.setUrl(jsonObject.getString("url"));
		pData.setPackageUrl(jsonObject.getString("packageUrl"));
		pData.setLabel(jsonObject.getString("label"));
		pData.setSize(Integer.parseInt(jsonObject.getString("size")));
		pData.setIcon(jsonObject.getString("icon"));
		pData.setPic(jsonObject.getString("pic"));
		pData.setDescriptions(jsonObject.getString("descriptions"));
		pData.setUpdateTime(jsonObject.getString("updateTime"));
		pData.setIsInuse(Integer.parseInt(jsonObject.getString("isInuse")));
		pData.setType(Integer.parseInt(jsonObject.getString("type")));
		pData.setGameCount(getgameCount(jsonObject.getString("gameCount")));
		pData.setPackageName(jsonObject.getString("packageName"));
	}

	/**
	 * Parses the gameCount string as its own JSON object; numeric fields arrive as strings and go
	 * through Integer.parseInt.
	 */
	private GameCountEntity getgameCount(String json) throws JSONException {

		JSONObject jsonObject = new JSONObject(json);

		GameCountEntity list = new GameCountEntity();
		list.setGameId(jsonObject.getString("gameId"));
		list.setStar(Integer.parseInt(jsonObject.getString("star")));
		list.setDown(Integer.parseInt(jsonObject.getString("down")));
		list.setGood(Integer.parseInt(jsonObject.getString("good")));
		list.setComment(Integer.parseInt(jsonObject.getString("comment")));

		return list;
	}

	/**
	 * 下载APK线程
	 */
	private Runnable mdownApkRunnable = new Runnable() {

		// Streams pData's URL to saveFileName in 1 KB chunks on the worker thread and reports
		// through mHandler. Any exception, such as an unwritable SD card, sends ERROR.
		@Override
		public void run() {
			try {

				// 判断文件目录是否存在
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				// Opening the stream truncates any earlier file at this path, so a restarted
				// download begins from an empty file.
				FileOutputStream fos = new FileOutputStream(ApkFile); // 打开文件

				URL url = new URL(pData.getUrl());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				apkLength = conn.getContentLength(); // 获取APK的大小
				System.out.println();
				InputStream is = conn.getInputStream();
				apkCurrentDownload = 0;
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					int numread = is.read(buf);
					// At end of stream, if the server gave a length and fewer bytes arrived, the
					// result is ERROR. With no length (-1), reaching the end counts as DOWN_OVER.
					if (numread == -1) {
						mHandler.sendEmptyMessage(apkLength > 0
								&& apkCurrentDownload < apkLength ? ERROR
								: DOWN_OVER);
						break;
					}
					// 是否暂停
					while (paused) {
						Thread.sleep(500);
					}
					apkCurrentDownload += numread;
					// For example, 512,000 of 1,024,000 bytes gives 50.
					progress = (int) (((float) apkCurrentDownload / apkLength) * 100);
					// 正在下载进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					fos.write(buf, 0, numread); // 写入文件

					// With a known length, completion is signaled as soon as the byte count
					// matches, without waiting for end of stream.
					if (apkCurrentDownload == apkLength) { // 下载完成后
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;

					}
					if (interceptFlag) { // 取消下载时
						ApkFile.delete();
						break;
					}

				} while (true);
				fos.close();
				is.close();
			} catch (Exception e) {

				mHandler.sendEmptyMessage(ERROR);
			}

		}
	};

	/**
	 * Created on the main thread along with the activity, so it handles the worker's messages on
	 * the UI thread, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWN_UPDATE:

				pb_download.setProgress(progress);
				try {

					// Splits the byte counts into whole megabytes plus leftover kilobytes shown
					// after a dot. For example, 1,572,864 bytes is 1536 KB, giving currentM 1 and
					// currentK 512, shown as "1.512MB".
					int currentM = apkCurrentDownload / 1024 / 1024;
					int currentK = apkCurrentDownload / 1024 - currentM * 1024;
					int totalM = apkLength / 1024 / 1024;
					int totalK = apkLength / 1024 - totalM * 1024;

					updateCurrentTextView.setText((currentM + "." + currentK
							+ "") + "MB");
					updateTotalTextView.setText("/" + totalM + "." + totalK
							+ "MB");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWN_OVER:

				installApk();
				break;
			case ERROR:
				// Resets to idle so the next tap on the button starts a fresh download from zero.
				state = 0;
				paused = false;
				download.setText("安装");
				download.setTextColor(Color.WHITE);
				download.setBackgroundResource(R.drawable.btn);
				Toast.makeText(getApplicationContext(), "请检查您的SD卡是否可用！",
						Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	/**
	 * 启动下载线程
	 */
	private void downloadApk() {
		// Creates a new thread on each call; onClick reaches this only through startDownload, when
		// state is idle.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// Reports the download to the server before opening the installer.
		DownloadCall_back();
		File apkfile = new File(saveFileName);
		if (apkfile.exists()) {
			download_container.setVisibility(View.GONE);
			// Hands the APK to the system package installer through a file Uri with the APK MIME
			// type. After the user returns, onResume rechecks whether the package is now
			// installed.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			startActivity(i);
		}
	}

	/**
	 * 统计下载
	 */
	private void DownloadCall_back() {
		// Runs on its own thread because network calls may not run on the main thread. It fills
		// gameId and uid into the template and only logs the response.
		new Thread() {
			@Override
			public void run() {
				String surl = "http://api.comics.example/mhapi//api/game/appdown?gameId=2&customerId=1";
				String sUrl = surl.replace("gameId=2", "gameId=" + gameId)
						.replace("customerId=1", "customerId=" + uid);

				String json = NetApi.getJSONdata(sUrl);
				DebugUtil.logVerbose("DownloadCall_back", json);
			};
		}.start();
	}

	/**
	 * Offers the share text to any app that accepts plain text through ACTION_SEND, then reports
	 * the share with shareFeedback.
	 */
	private void share() {
		String shareContent = "我在#有趣岛漫画#发现一个有趣的游戏：" + pData.getName()
				+ "，分享一下！下载地址：http://web.comics.example/mhwebapp/web/game/detail?gameId="
				+ pData.getId() + "&page=1，来自#有趣岛漫画-游戏推荐";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); // 纯文本
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		shareFeedback(shareContent);
	}

	/**
	 * 分享回馈.
	 * 
	 * @param shareContent
	 */
	private void shareFeedback(final String shareContent) {
		new Thread() {
			@Override
			public void run() {
				try {
					String surl = "http://api.comics.example/mhapi//api/customer/share?customerId=9&description=abc";
					// The content is URL-encoded as UTF-8 because it contains non-ASCII text, '#'
					// and '&', which would otherwise cut off or split the query.
					String sUrl = surl
							.replace("customerId=9", "customerId=" + uid)
							.replace("description=abc", "description="+ URLEncoder.encode(shareContent, "utf-8"));
				
					String json = NetApi.getJSONdata(sUrl);
					DebugUtil.logVerbose("shareContent", json);
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();
	}

	private int isunfold = 0; // 描述展开与收缩的点击次数

	/**
	 * 点击
	 */
	public void onClick(View v) {
		// Dispatches taps by view id; the download case depends on isinstall and on pData having
		// been loaded.
		switch (v.getId()) {
		case R.id.return_headline: // 返回
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.download:

			// For an installed or web game: web games open their URL in a browser, while native
			// ones start the package's launch Intent. A launch failure is silently ignored.
			if (isinstall) {
				if (pData.getType() == 1) {

					Toast.makeText(this, "游戏为页游，将打开浏览器", Toast.LENGTH_SHORT)
							.show();
					Uri uri = Uri.parse(pData.getUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					PackageManager packageManager = getPackageManager();
					Intent intent = new Intent();
					try {
						intent = packageManager
								.getLaunchIntentForPackage(pData
										.getPackageName());
						startActivity(intent); // 启动该包名下的MainActivity
					} catch (Exception e) {

					}

				}
			} else {
				// Download state machine: idle starts a download, downloading pauses it, and
				// paused resumes it.
				if (state == 0) {
					startDownload();
				} else if (state == 1) {
					pauseDownload();
				} else if (state == 2) {
					continueDownload();
				}
			}
			break;
		case R.id.unfold: // 游戏描述展开与收缩

			// Odd counts expand the description to 150 lines and even counts collapse it back to
			// 4; the first tap makes the count 1 and expands.
			isunfold++;
			if (isunfold % 2 == 0) {
				unfold.setBackgroundResource(R.drawable.unfold);
				descriptions.setMaxLines(4);
			} else {
				unfold.setBackgroundResource(R.drawable.shrink);
				descriptions.setMaxLines(150);
			}
			break;

		case R.id.goodbtn: // 点赞
			Toast.makeText(getApplicationContext(), "已赞", Toast.LENGTH_SHORT)
					.show();
			// Bumps the shown count locally without waiting for the server.
			goodtext.setText(Integer.parseInt(goodtext.getText().toString()) + 1
					+ "");
			// Sends the like request off the main thread; the response is parsed but does not
			// change the UI.
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {

					String URL = "http://api.comics.example/mhapi//api/game/up?gameId=2";
					URL = URL.replace("gameId=2", "gameId=" + gameId); // 这个里面传入了地址和参数。
					return NetApi.getJSONdata(URL);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					String code = "";
					try {
						JSONObject jsonObject = new JSONObject(result);
						code = jsonObject.getString("code");
						if (code.equals("101")) {

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute();
			// Disabling the button limits each visit to one like.
			goodbtn.setClickable(false);
			break;
		case R.id.commentbtnLayout:
			// Opens this game's comment list with a slide-in animation.
			Intent in = new Intent(DefiniteGames.this, GameCommentActivity.class);
			in.putExtra("id", gameId);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			break;
		case R.id.sharebtn: // 显示游戏界面分享
			showShare();
			break;
		default:
			break;
		}

	}

	/**
	 * 继续下载
	 */
	private void continueDownload() {
		// Only clears the flag. The worker thread, still sleeping in its pause loop, carries on
		// from where it stopped.
		state = 1;
		paused = false;
		download.setText("暂停");
		download.setTextColor(getResources().getColor(R.color.set_text_color));
		download.setBackgroundResource(R.drawable.q);
		downloade_state.setText("下载中");
	}

	/**
	 * 暂停下载
	 */
	private void pauseDownload() {
		// Sets the flag the worker thread polls between chunks. Nothing is closed, so the
		// connection stays open while paused.
		state = 2;
		paused = true;
		download.setText("继续");
		download.setTextColor(Color.WHITE);
		download.setBackgroundResource(R.drawable.btn);
		downloade_state.setText("已暂停");

	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		// Shows the progress area, switches the button to its pause look, sets state 1 and starts
		// the worker thread.
		download_container.setVisibility(View.VISIBLE);
		download.setText("暂停");
		download.setTextColor(getResources().getColor(R.color.set_text_color));
		download.setBackgroundResource(R.drawable.q);
		state = 1;

		downloadApk();
		downloade_state.setText("下载中");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 分享
	 */
	private void showShare() {
		// 在使用SDK各个功能之前，都需要调用初始化方法
		ShareSDK.initSDK(this);
		// Builds a share dialog whose title, text, image and links all come from pData, so it can
		// only run after loading.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name)); // 自定义通知栏
		// 分享时Notification的图标和文字
		// 对应不同平台的title
		oks.setTitle(pData.getName());
		// 对应不同平台的URL
		oks.setTitleUrl("http://web.comics.example/mhwebapp/web/game/detail?gameId="
				+ pData.getId() + "&page=1");
		oks.setText("我在#有趣岛漫画#发现一个有趣的游戏：" + pData.getName()
				+ "，分享一下！下载地址：http://web.comics.example/mhwebapp/web/game/detail?gameId="
				+ pData.getId() + "&page=1，来自#有趣岛漫画-游戏推荐");
		// 对应不同平台的分享图片 

		oks.setImageUrl(pData.getIcon());
		// 对应不同平台的链接路径

		oks.setUrl("http://web.comics.example/mhwebapp/web/game/detail?gameId="
				+ pData.getId() + "&page=1");
		// 对应不同平台的web链接路径

		oks.setSiteUrl("http://web.comics.example/mhwebapp/web/game/detail?gameId="
				+ pData.getId() + "&page=1");

		// 分享结果回调
		oks.setCallback(new OneKeyShareCallback(this, uid,
				"我在#有趣岛漫画#发现一个有趣的游戏：" + pData.getName()
						+ "，分享一下！下载地址：http://web.comics.example/mhwebapp/web/game/detail?gameId="
						+ pData.getId() + "&page=1，来自#有趣岛漫画-游戏推荐"));
		oks.setSilent(true);

		// Rewrites the text only for the platform named SinaWeibo, appending the game link to it.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if ("SinaWeibo".equals(platform.getName())) {
						
						String str= paramsToShare.getText() + "  http://web.comics.example/mhwebapp/web/game/detail?gameId="
							+ pData.getId() + "&page=1";
						int length=str.length();
						// 新浪微博限140字，超出部分从分享文本末尾截掉
						if(length>=140){
							// Removes the overflow from the end of the text before re-adding the
							// link. A 150-character result loses 10 characters and ends at exactly
							// 140; at exactly 140, nothing is removed.
							int beyondLength=length-140;
							str=paramsToShare.getText().substring(0, paramsToShare.getText().length()-beyondLength)+"  http://web.comics.example/mhwebapp/web/game/detail?gameId="
									+ pData.getId() + "&page=1";
							
						}
						paramsToShare.setText(str);

				}
			}

		});

		// 启动分享GUI
		oks.show(this);
	}

}

/*
 * Builds a game home screen from a JSON feed. A background task fetches the feed, or falls back to
 * the copy saved in SharedPreferences when the fetch returns "ERROR", and parses it into a banner
 * (slider) list and a game list. On the UI thread it then builds a banner pager as the list header
 * and fills the list. A worker thread rotates the banner by posting the shared page index to a
 * main-thread Handler every 5 s. Touches pause the rotation through isContinue, and onDestroyView
 * ends it by clearing isStrat and thread. Each row's button launches an installed app, opens a web
 * game in the browser, or opens the detail screen to download.
 */
package com.dorvalor.rocket.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.android.asyncTask.AsyncImageLoader;
import com.dorvalor.rocket.DefiniteGames;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.GameCountEntity;
import com.dorvalor.rocket.entity.GameHomeDataEntity;
import com.dorvalor.rocket.entity.SlidersEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameFragment extends Fragment implements ViewPager.OnPageChangeListener {

	private View backview;// 返回按钮
	/**
	 * The heap limit is narrowed to int and split by 12 for the bitmap cache; for example, a 192
	 * MB heap gives a 16 MB cache.
	 */
	private final int maxMemory = (int) Runtime.getRuntime().maxMemory();
	private final int cacheSize = maxMemory / 12;
	/**
	 * Bitmap memory cache shared with AsyncImageLoader, only through loadBitmap.
	 */
	private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes entries in bytes, the same unit as the cache limit of one twelfth of the max heap.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private DisplayImageOptions options; // 配置图片加载及显示选项
	private ListView parent_data;

	private ArrayList<GameHomeDataEntity> gamehome_data_list;// 数据集合
	private ArrayList<SlidersEntity> Sliders_list;
	/**
	 * Static, so it is shared by all instances; it is refreshed in every onCreateView and used by
	 * setSliders to size the banner height.
	 */
	private static int screenWidth;// 手机屏幕宽度

	/************* 顶部广告相关 begin ***********/
	private ViewPager advPager = null;// 广告
	private List<ImageView> advPics;// 广告图片集合
	/**
	 * Cleared by the pager's touch listener during down and move events so that rotation pauses
	 * while the user drags.
	 */
	private volatile boolean isContinue = true;// 是否轮播
	/**
	 * Index of the banner page to show next; the carousel thread reads it, posts it, then advances
	 * and wraps it in whatOption.
	 */
	private AtomicInteger what = new AtomicInteger(0);
	/**
	 * Loop condition for the carousel thread; onDestroyView sets it false and onCreateView sets it
	 * true again.
	 */
	private volatile boolean isStrat = true;
	/**
	 * The carousel loop compares itself with this field, so replacing it or setting it to null
	 * makes an older loop exit.
	 */
	private volatile Thread thread;

	private ImageView[] imageViews;
	/**
	 * Binds to the looper of the thread that constructs the fragment, so page changes sent by the
	 * carousel thread run on that thread rather than on the worker.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message's what field carries the page index taken from the shared counter.
			advPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};
	private ProgressBar pb;

	/************ 顶部广告相关 end **************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.play_games, container,false);
		backview = view.findViewById(R.id.back);
		parent_data = (ListView) view.findViewById(R.id.parent_data);
		screenWidth = ViewUtils.getScreenWidth(getActivity());
		pb = (ProgressBar) view.findViewById(R.id.pb);
		// Must be assigned before initialize starts the task, because LoadData reads and writes
		// these preferences on the background thread.
		sp = getActivity().getSharedPreferences("GameData", Context.MODE_PRIVATE);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_screen_default)// 默认图片
				.showImageForEmptyUri(R.drawable.app_screen_default)// 空路径显示图片
				.showImageOnFail(R.drawable.app_screen_default)// 加载失败显示图片
				.cacheInMemory(true)// 缓存
				.cacheOnDisc(true)// 缓存
				.build();
		// Restores the loop flag that a previous onDestroyView cleared, so a re-created view gets
		// a running carousel.
		isStrat = true;
		/**
		 * 初始化数据
		 */
		initialize();
		/**
		 * 设置监听
		 */
		initClick();
		return view;
	}

	/**
	 * 初始化数据集合
	 */
	private void initialize() {
		doTask();
	}

	/**
	 * 填充控制
	 */
	private void showdata() {
		parent_data.setAdapter(new MyBaseAdapter());
	}

	private void doTask() {
		MyTask mytask = new MyTask();
		// doInBackground runs off the UI thread and fills gamehome_data_list and Sliders_list;
		// onPostExecute reads them only after that finishes.
		mytask.execute();
	}

	class MyTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception during fetch or parsing, such as a JSON error, a bad cast or a
			// non-numeric field, turns into false and the error toast.
			try {
				LoadData();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The fragment may be detached or its view destroyed before the task ends, so no UI
			// work is done then.
			if (getActivity() == null || getView() == null) {
				return;
			}
			if (result) {
				// The banner header is added before the adapter is set; older ListView versions
				// accept header views only before setAdapter.
				setSliders();
				showdata();
				pb.setVisibility(View.GONE);
			} else {
				Toast.makeText(getActivity(), "我要挂了，正在抢救...",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/* 加载主页游戏信息 */
	public void LoadData() throws Exception {
		String data = NetApi.getJSONdata("https://api.gamehub.example/mhapi//api/game?page=1&size=20");
		// On "ERROR" the last saved feed is used; if nothing was saved, the empty default fails to
		// parse and the task reports failure.
		if ("ERROR".equals(data)) {
			data = sp.getString("json", "");
		} else {
			cachedata(data);
		}
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject rootObject = ((JSONObject) jsonParser.nextValue());
		// The data field is parsed a second time from its string form, which works whether it
		// holds a nested object or a JSON-encoded string.
		JSONTokener dataParser = new JSONTokener(rootObject.getString("data"));
		JSONObject dataObject = (JSONObject) dataParser.nextValue();
		getSliders(dataObject.getString("sliders"));
		JSONArray arrayJson = new JSONArray(dataObject.getString("games"));
		gamehome_data_list = new ArrayList<GameHomeDataEntity>();
		// Each element is cast to JSONObject, so a non-object entry throws and fails the whole
		// load.
		for (int i = 0; i < arrayJson.length(); i++) {
			GameHomeDataEntity pData = new GameHomeDataEntity();
			JSONObject temp = (JSONObject) arrayJson.get(i);
			pData.setId(getJsonValue(temp, "id"));
			pData.setName(getJsonValue(temp, "name"));
			pData.setVersion(getJsonValue(temp, "version"));
			pData.setSource(getJsonValue(temp, "source"));
			pData.setUrl(getJsonValue(temp, "url"));
			pData.setPackageUrl(getJsonValue(temp, "packageUrl"));
			pData.setLabel(getJsonValue(temp, "label"));
			// A missing key yields "" from getJsonValue, and parseInt then throws, which fails the
			// load; the same holds for isInuse, type and orderNum.
			pData.setSize(Integer.parseInt(getJsonValue(temp, "size")));
			pData.setIcon(getJsonValue(temp, "icon"));
			pData.setPic(getJsonValue(temp, "pic"));// 游戏背景大图标
			// Descriptions over 40 characters are cut to the first 40 plus "..."; for example, 55
			// characters become 43.
			if (getJsonValue(temp, "descriptions").length() > 40) {
				pData.setDescriptions(getJsonValue(temp, "descriptions")
						.substring(0, 40) + "...");
			} else {
				pData.setDescriptions(getJsonValue(temp, "descriptions"));
			}
			pData.setUpdateTime(getJsonValue(temp, "updateTime"));
			pData.setIsInuse(Integer.parseInt(getJsonValue(temp, "isInuse")));
			pData.setType(Integer.parseInt(getJsonValue(temp, "type")));
			// The nested count object goes through getgameCount, and a missing gameCount gives "",
			// which new JSONObject rejects.
			pData.setGameCount(getgameCount(getJsonValue(temp, "gameCount")));
			pData.setPackageName(getJsonValue(temp, "packageName"));
			gamehome_data_list.add(pData);
		}

	}

	/**
	 * 获取JSON统计数对象
	 * 
	 * @param json
	 *            JSONObject对象
	 * @return 统计数对象
	 * @throws JSONException
	 */
	private GameCountEntity getgameCount(String json) throws JSONException {
		// Counts are read as strings and then parsed, so a JSON number 12 becomes "12" and then
		// 12.
		JSONObject jsonObject = new JSONObject(json);
		GameCountEntity countEntity = new GameCountEntity();
		countEntity.setGameId(jsonObject.getString("gameId"));
		countEntity.setStar(Integer.parseInt(jsonObject.getString("star")));
		countEntity.setDown(Integer.parseInt(jsonObject.getString("down")));
		countEntity.setGood(Integer.parseInt(jsonObject.getString("good")));
		countEntity
				.setComment(Integer.parseInt(jsonObject.getString("comment")));
		return countEntity;
	}

	/**
	 * 解析广告实体集合
	 * 
	 * @param json
	 *            JSON数组字符串
	 * @throws JSONException
	 */
	private void getSliders(String json) throws JSONException {
		// Replaces the slider list on every load and builds one entity per array element, in array
		// order.
		JSONArray arrayJson = new JSONArray(json);
		Sliders_list = new ArrayList<SlidersEntity>();
		for (int i = 0; i < arrayJson.length(); i++) {
			SlidersEntity pData = new SlidersEntity();
			JSONObject temp = (JSONObject) arrayJson.get(i);
			pData.setId(getJsonValue(temp, "id"));
			pData.setAppId(getJsonValue(temp, "appId"));
			pData.setCover(getJsonValue(temp, "cover")); // 封面海报
			pData.setDesc(getJsonValue(temp, "desc")); // 描述
			pData.setCreateTime(getJsonValue(temp, "createTime"));
			pData.setOrderNum(Integer.parseInt(getJsonValue(temp, "orderNum")));// 排序
			pData.setAppName(getJsonValue(temp, "appName"));
			Sliders_list.add(pData);
		}
	}

	/**
	 * 获取json对应key 的值
	 * 
	 * @param temp
	 *            JSONObject对象
	 * @param key
	 *            键
	 * @return key对应的值，不存在时为空字符串
	 */
	private String getJsonValue(JSONObject temp, String key) {
		// The default "" is returned whenever getString throws, which includes a missing key.
		String res = "";
		try {
			res = temp.getString(key);
		} catch (JSONException e) {
		}
		return res;
	}

	/**
	 * ListView Item内部控件
	 */
	private static class Holder {
		TextView nameText;
		TextView explainText;
		TextView people_sizeText;
		LinearLayout particularsLayout;
		ImageView iconImage;
		ImageView webpage_gameImage;
		Button install_startBtu;
	}

	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter is created only after a successful load, so this list has already been
			// set here.
			return gamehome_data_list.size();
		}

		@Override
		public Object getItem(int position) {
			return gamehome_data_list.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final copy of the position, for the click listeners created below.
			final int tposition = position;
			Holder holder;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// its Holder is stored as the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getActivity(),
						R.layout.parent_data_item, null);
				holder.particularsLayout = (LinearLayout) convertView
						.findViewById(R.id.particulars);
				holder.iconImage = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.name);
				holder.people_sizeText = (TextView) convertView
						.findViewById(R.id.people_size);
				holder.explainText = (TextView) convertView
						.findViewById(R.id.explain);
				holder.install_startBtu = (Button) convertView
						.findViewById(R.id.install_start);
				holder.webpage_gameImage = (ImageView) convertView
						.findViewById(R.id.webpage_game);// 网页游戏标志
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.nameText.setText(gamehome_data_list.get(position).getName());
			// Bytes divided by 1048576 give megabytes; for example, 52428800 bytes show as
			// 50.00MB.
			float sizeInMb = ((float) gamehome_data_list.get(position)
					.getSize()) / 1048576;// 把byte转换为mb
			holder.people_sizeText.setText(gamehome_data_list.get(position)
					.getGameCount().getDown()
					+ "人安装  "
					+ String.format("%.2f", sizeInMb) + "MB");
			holder.explainText.setText(gamehome_data_list.get(position)
					.getDescriptions());
			// Web games (type 1) always get the launch label; other games get it only when the
			// package is installed.
			if (judge_install(gamehome_data_list.get(position).getPackageName())
					|| gamehome_data_list.get(position).getType() == 1) {
				holder.install_startBtu.setText("启动");
				holder.install_startBtu.setBackgroundResource(R.drawable.bt2);
			} else {
				holder.install_startBtu.setText("安装");
				holder.install_startBtu.setBackgroundResource(R.drawable.btn);
			}
			if (gamehome_data_list.get(position).getType() == 1) {
				holder.webpage_gameImage.setVisibility(View.VISIBLE);
			} else {
				holder.webpage_gameImage.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind, so a recycled row acts on its current
			// position, not the one it was first built for.
			holder.particularsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(getActivity(), DefiniteGames.class);
					in.putExtra("gameId", gamehome_data_list.get(tposition)
							.getId());
					startActivity(in);
				}
			});
			holder.install_startBtu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action is chosen from the button's current text, so the labels set above
					// decide what a tap does.
					if ("启动".equals(((Button) v).getText().toString())) {
						if (gamehome_data_list.get(tposition).getType() == 1) {
							Toast.makeText(getActivity(), "游戏为页游，将打开浏览器",
									Toast.LENGTH_SHORT).show();
							Uri uri = Uri.parse(gamehome_data_list.get(
									tposition).getUrl());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else {
							Toast.makeText(getActivity(), "启动游戏",
									Toast.LENGTH_SHORT).show();
							start_game(gamehome_data_list.get(tposition)
									.getPackageName());
						}
					} else {
						Intent in = new Intent(getActivity(),
								DefiniteGames.class);
						in.putExtra("gameId", gamehome_data_list.get(tposition)
								.getId());
						// Marks the detail screen as opened from the install button.
						in.putExtra("isdownload", true);
						startActivity(in);
					}
				}
			});
			// While the icon loads, and when the URI is empty or loading fails, the default
			// drawable from options is shown.
			ImageLoader.getInstance().displayImage(
					gamehome_data_list.get(position).getIcon(),
					holder.iconImage, options);
			return convertView;
		}
	}

	/**
	 * 异步加载图片
	 * 
	 * @param urlStr
	 *            图片路径
	 * @param image
	 *            ImageView控件
	 */
	@SuppressWarnings("unused")
	private void loadBitmap(String urlStr, ImageView image) {
		// Shows a cached bitmap at once; otherwise it shows a placeholder and loads in the
		// background into the same LruCache.
		AsyncImageLoader asyncLoader = new AsyncImageLoader(image, mLruCache);
		Bitmap bitmap = asyncLoader.getBitmapFromMemoryCache(urlStr);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.category_default_background);
			asyncLoader.execute(urlStr);
		}
	}

	/**
	 * 判断是否安装
	 * 
	 * @param packageName
	 *            包名
	 * @return true为已安装
	 */
	private boolean judge_install(String packageName) {
		boolean gg = false;
		try {
			// getPackageInfo throws when the package is absent, so reaching the next line means it
			// is installed; any exception gives false.
			getActivity().getPackageManager().getPackageInfo(
					packageName, 0);
			gg = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gg;
	}

	/* 启动游戏 */
	private void start_game(String packageName) {
		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent();
		try {
			// Any exception thrown while resolving or starting the launch intent is swallowed, so
			// the tap then does nothing.
			intent = packageManager.getLaunchIntentForPackage(packageName);
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	private void setSliders() {
		advPics = new ArrayList<ImageView>();
		View v = View.inflate(getActivity(), R.layout.top_pager_layout, null);
		advPager = (ViewPager) v.findViewById(R.id.adv_pager);
		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) advPager
				.getLayoutParams();
		// Keeps a 720:300 aspect ratio with integer maths; for example, a 1080 px wide screen
		// gives a 450 px high banner.
		frameLayoutParams.height = (screenWidth * 300) / 720;
		advPager.setLayoutParams(frameLayoutParams);
		CirclePageIndicator indicator = (CirclePageIndicator) v
				.findViewById(R.id.viewGroup);
		// 循环添加广告ImageView
		for (int i = 0; i < Sliders_list.size(); i++) {
			ImageView img1 = new ImageView(getActivity());
			// Final copy of the loop index, for the click listener.
			final int j = i;
			img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(getActivity(), DefiniteGames.class);
					in.putExtra("gameId", Sliders_list.get(j).getAppId());
					startActivity(in);
				}
			});
			ImageLoader.getInstance().displayImage(
					Sliders_list.get(i).getCover(), img1, options);
			advPics.add(img1);
		}
		// Only its length is used, as the page count that whatOption wraps at.
		imageViews = new ImageView[advPics.size()];
		advPager.setAdapter(new AdvAdapter(advPics));// 广告数据适配器
		indicator.setViewPager(advPager);
		// The fragment's page-change callbacks are empty, so this listener has no effect beyond
		// the indicator's own drawing.
		indicator.setOnPageChangeListener(this);// 设置指示点改变监听器
		advPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {// 触摸图片控制
				// Down and move events pause rotation; up and every other action, including
				// cancel, resume it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isContinue = false;
					break;
				case MotionEvent.ACTION_MOVE:
					isContinue = false;
					break;
				case MotionEvent.ACTION_UP:
					isContinue = true;
					break;
				default:
					isContinue = true;
					break;
				}
				// Returning false leaves the event to ViewPager, so swiping still works.
				return false;
			}
		});

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until onDestroyView clears isStrat or this thread is no longer the current
				// carousel thread. While isContinue is false the loop
				// spins without sleeping; while true it posts the current page index and then
				// sleeps 5 s inside whatOption.
				while (isStrat && Thread.currentThread() == thread) {
					if (isContinue) {
						// Posts the current index to the main-thread handler, which switches the
						// page.
						viewHandler.sendEmptyMessage(what.get());
						whatOption();
					}
				}
			}
		});
		thread.start();
		// The inflated banner layout becomes the list's first row.
		parent_data.addHeaderView(v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing both fields makes the running loop fail its condition and exit after its
		// current sleep.
		isStrat = false;
		thread = null;
	}

	/**
	 * Advances the index and wraps it; with 3 banners it goes 0, 1, 2, 0. With no banners, 1 is
	 * greater than -1, so it stays 0.
	 */
	private void whatOption() {
		what.incrementAndGet();
		if (what.get() > imageViews.length - 1) {
			what.set(0);
		}
		try {
			// Sets the 5 s interval between page changes; an interrupt only cuts the wait short.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
	}

	private SharedPreferences sp;
	private boolean isOnce = true;

	/** 缓存数据 **/
	private void cachedata(String json) {
		// Only the first successful fetch in each fragment instance is saved; commit writes
		// synchronously on the background thread.
		if (isOnce) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("json", json);
			editor.commit();
			isOnce = false;
		}
	}

	@Override
	public void onPageScrollStateChanged(int status) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * 广告数据适配器
	 */
	private final class AdvAdapter extends PagerAdapter {
		/**
		 * All banner views are kept here and reused as pages are added and removed.
		 */
		private List<ImageView> views = null;

		public AdvAdapter(List<ImageView> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Returns the view itself as the page key, which matches the identity check in
			// isViewFromObject.
			ImageView iv = views.get(position);
			ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			iv.setLayoutParams(lp);
			iv.setLayoutParams(lp);
			// FIT_XY stretches each cover to fill the whole banner, ignoring its aspect ratio.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			// Returning null saves no pager state across configuration changes.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	public void initClick() {

		// Finishes the hosting activity and applies a right-slide exit animation.
		backview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
			}
		});
	}
}

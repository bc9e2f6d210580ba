/*
 * Runs a search screen that first shows a three-column category grid with hot-keyword and history
 * chips, and then switches to an album result list once a search starts. onCreate builds the views
 * and loads saved history from SharedPreferences. It then starts GetCategoryTask, which reads a
 * cached JSON file or fetches fresh data; parseJson fills the categories, BASE_URL and
 * KeywordsList, and posts UI changes through refreshHandler. Search saves the query, resets mData
 * and calls doSearch, which starts SearchAsyncTask with the loaded count as offset.
 * newSearchDataAvailable appends each page, or starts GetNewTask when a search returns nothing.
 * onScroll asks for the next page while mSearchFetching, forbideOnScrollSearch and mSearchHasMore
 * allow it.
 */
package com.dorvalor.rocket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.asynctask.SearchAsyncTask;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.CategoryEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.SystemUtils;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.FixGridLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles its own clicks (back, retry, search and the three shortcut buttons), item clicks on the
 * result list, and scroll events; the scroll events arrive through a PauseOnScrollListener
 * wrapper.
 */
public class SearchAlbumActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnScrollListener
{
	/** 搜索Intent的标识，搜索关键字 **/
	public static final String EXTRA_KEYWORD = "keyword";
	/** 搜索Intent的标识，分类id **/
	public static final String EXTRA_CATEGARYID = "categaryId";

	/** 标记 **/
	public static final String MARK = "mark";
	/** log标志位 **/
	private static final String TAG = DebugUtil.makeTag(SearchAlbumActivity.class);
	/** 提示搜索视图 **/
	private View mViewHeader;
	/** 底部视图：正在加载更多 **/
	private View mViewFooter;
	/** 搜索结果的ListView **/
	private ListView mLv;
	/** 加载提示视图 **/
	private View mLoadingView;
	/** 失败重试视图 **/
	private View mRetryView;
	/** 为空视图 **/
	private View mEmptyView;
	/** 显示数据的列表适配器 **/
	private AlbumListAdapter mAdapter;
	/** 分类id **/
	private int mCategoryId;
	/** 屏幕宽 **/
	private static int sScreenWidth;
	/** 搜索结果数据 **/
	private ArrayList<AlbumEntity> mData = new ArrayList<AlbumEntity>();
	/** 搜索异步任务 **/
	private SearchAsyncTask mTask;
	/**
	 * Fallback task that loads a list of new albums when a search finds nothing; doSearch cancels
	 * it so a late result cannot overwrite a newer search in mData.
	 */
	private GetNewTask mNewTask;
	/** 是否正在搜索加载更多 **/
	private boolean mSearchFetching;
	/** 搜索可以加载更多 **/
	private boolean mSearchHasMore;
	/** 是否网络异常 **/
	private boolean mNetError;
	/** 搜索词 **/
	private String mSearchWord;
	/** searchView的搜索词 **/
	String keyWord;
	/** 搜索加载更多的前提判断，表示是不是要在onScroll加载更多 **/
	private int mSearchItemCount;
	/** 原来的搜索词 **/
	private String orignalText;
	/** 原来的分类Id号 **/
	private int orignalCategory;
	/** 相似关键词列表 **/
	private LinearLayout llayout;
	/** scroll监听时是否加载 **/
	private boolean forbideOnScrollSearch = false;
	/** 文本变化监听之后屏蔽第一次的不执行 **/
	private boolean isFirst = true;
	/** url base **/
	private static String BASE_URL;
	/** 分类listview **/
	private ListView categoryListView;
	/** 下载数据的异步类 **/
	private GetCategoryTask getTask;
	/** 存放热门搜索词列表 **/
	private List<String> KeywordsList = new ArrayList<String>();
	/** 内容 **/
	private TextView content;
	/** 搜索记录(sp中的字符) **/
	private String history;
	/** 搜索记录 **/
	private FixGridLayout search_history_layout;
	/** 热门搜索 **/
	private FixGridLayout search_hot_layout;
	/** 历史界面 **/
	private RelativeLayout rlview;
	/** 单个item的宽度 **/
	private static int width;
	/** 屏幕宽度 **/
	private static int mScreenWidth;
	/** item之间的space **/
	private static int PADDING;
	/** 缓存文件项目 **/
	private File jsonFile;
	/** 刷新用Handler **/
	protected Handler refreshHandler;
	/** 显示需要的分类列表项目 **/
	private CopyOnWriteArrayList<CategoryEntity> mDataList = new CopyOnWriteArrayList<CategoryEntity>();
	/** 分类Adapter **/
	private CategoryAdapter categoryAdapter;
	/** 是否强制刷新 **/
	private volatile boolean isForceRefresh = false;
	/** 存储的分隔符 **/
	private String DECOLLATOR = "∑";
	/** 保存数据缓存的对象 **/
	private SharedPreferences sp;
	/** 不允许搜索栏搜索条数超出设置 **/
	private int sum_astrict = 7;
	/**
	 * Shared by the result adapter and the category image loads; the same drawable is shown while
	 * loading, for an empty URI and on failure, and images are cached in memory and on disk.
	 */
	DisplayImageOptions options;

	/**
	 * The order of steps matters: the category header must be added before the category adapter is
	 * set, history loading needs the header's views, and initdata needs categoryAdapter to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		mLv = (ListView) findViewById(R.id.search_list);
		mLoadingView = findViewById(R.id.loading);
		mRetryView = findViewById(R.id.retry_container);
		findViewById(R.id.retry_btn).setOnClickListener(this);
		// The wrapper pauses image loading only during a fling and passes every scroll event on to
		// this activity, so onScroll still drives paging.
		mLv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, this));
		mLv.setOnItemClickListener(this);
		mViewHeader = LayoutInflater.from(this).inflate(R.layout.search_hint_layout, null);
		llayout = (LinearLayout) mViewHeader.findViewById(R.id.llayout);
		mViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		// The hint header takes position 0 of the result list, which is why onItemClick shifts
		// positions by one.
		mLv.addHeaderView(mViewHeader);
		mEmptyView = findViewById(R.id.empty_tv);
		sScreenWidth = ViewUtils.getScreenWidth(this);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading).showImageOnFail(R.drawable.cover_loading)
				.cacheInMemory(true).cacheOnDisc(true).build();
		/** 内容 **/
		content = (TextView) findViewById(R.id.content);
		// Must be found before SetCListViewHeader, which adds its header to this list.
		categoryListView = (ListView) findViewById(R.id.pull_refresh_list);
		SetCListViewHeader();
		categoryAdapter = new CategoryAdapter();
		categoryListView.setAdapter(categoryAdapter);
		initTextview();
		// 获取历史纪录
		initSP();
		// Runs after initSP, which needs rlview and the history layout from the category header.
		initdata();
		// 从分类或关键词进入时直接搜索，并记住原来的搜索词和分类
		String keyWord = getIntent().getStringExtra(EXTRA_KEYWORD);
		// -1 means no category filter; the value is kept in orignalCategory so that
		// onQueryTextChange can restore it later.
		orignalCategory = mCategoryId = getIntent().getIntExtra(EXTRA_CATEGARYID, -1);
		// Without a keyword extra, the screen opens on the category grid and no search runs.
		if (keyWord != null)
		{
			mSearchWord = orignalText = keyWord;
			showListview();
			showLoading();
			doSearch();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * The Handler is created on the main thread; background parsing posts toasts and list swaps
	 * through it, so it must exist before the task starts.
	 */
	private void initdata()
	{
		// 初始化刷新obj
		refreshHandler = new Handler();
		// mDataList is empty on a fresh activity, so the first call always loads categories in the
		// background.
		if (mDataList.size() == 0)
		{
			DebugUtil.logVerbose(TAG, "dataList size 0 request data");
			getTask = new GetCategoryTask();
			getTask.execute();
		} else
		{
			Hot_Search();
			categoryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 分类header
	 */
	private void SetCListViewHeader()
	{
		// Sizes scale from a 720-pixel design width. For example, a 1080-pixel screen gives width
		// 1080*220/720 = 330 and PADDING 1080*15/720 = 22 after integer division. Both are static
		// and are also used by CategoryAdapter.
		mScreenWidth = ViewUtils.getScreenWidth(this);
		width = mScreenWidth * 220 / 720;
		PADDING = mScreenWidth * 15 / 720;
		View view = View.inflate(this, R.layout.category_listview_header, null);
		search_hot_layout = (FixGridLayout) view.findViewById(R.id.search_hot_layout);
		search_history_layout = (FixGridLayout) view.findViewById(R.id.search_history_layout);
		rlview = (RelativeLayout) view.findViewById(R.id.rl1);
		Button hot_bt = (Button) view.findViewById(R.id.hot_bt);
		Drawable defaultDrawable2 = getResources().getDrawable(R.drawable.hot_btn_bg);
		// setCompoundDrawables uses the drawable's own bounds, so each top icon is given an
		// explicit width-by-width square.
		defaultDrawable2.setBounds(0, 0, width, width);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) hot_bt.getLayoutParams();
		lp2.width = width;
		// Only the outer two buttons get side margins; the middle button only gets its width.
		lp2.leftMargin = PADDING;
		lp2.rightMargin = PADDING;
		hot_bt.setLayoutParams(lp2);
		hot_bt.setCompoundDrawables(null, defaultDrawable2, null, null);
		Button newest_btn = (Button) view.findViewById(R.id.newest_btn);
		Drawable defaultDrawable1 = getResources().getDrawable(R.drawable.newest_btn_bg);
		defaultDrawable1.setBounds(0, 0, width, width);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) newest_btn.getLayoutParams();
		lp1.width = width;
		newest_btn.setLayoutParams(lp1);
		newest_btn.setCompoundDrawables(null, defaultDrawable1, null, null);
		Button over_bt = (Button) view.findViewById(R.id.over_bt);
		Drawable defaultDrawable3 = getResources().getDrawable(R.drawable.over_btn_bg);
		defaultDrawable3.setBounds(0, 0, width, width);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) over_bt.getLayoutParams();
		lp3.width = width;
		lp3.leftMargin = PADDING;
		lp3.rightMargin = PADDING;
		over_bt.setLayoutParams(lp3);
		over_bt.setCompoundDrawables(null, defaultDrawable3, null, null);
		// Clearing stores an empty string, which both showSearchHistory and saveSP treat as "no
		// history".
		view.findViewById(R.id.clear).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				history = "";
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("history", history);
				editor.commit();
				search_history_layout.removeAllViews();
				rlview.setVisibility(View.GONE);
			}
		});
		// Added here, before onCreate sets the adapter on this list.
		categoryListView.addHeaderView(view);
	}

	/**
	 * 初始化缓存数据对象！
	 */
	private void initSP()
	{
		// Mode 0 is MODE_PRIVATE.
		sp = getSharedPreferences("search_history", 0);
		// History is stored as one string of entries joined by DECOLLATOR, oldest first and newest
		// last.
		history = sp.getString("history", "");
		showSearchHistory(history);
	}

	/** 显示历史列表 **/
	private void showSearchHistory(String text)
	{
		Log.i("sdfdsdsf", text);
		// An empty string hides the whole history section instead of showing an empty grid.
		if ("".equals(text))
		{
			rlview.setVisibility(View.GONE);
		} else
		{
			// The loop runs backwards so that the newest entry comes first; for example, "a∑b∑c"
			// is shown as c, b, a.
			final String historys[] = text.split(DECOLLATOR);
			search_history_layout.removeAllViews();
			for (int i1 = historys.length - 1; i1 >= 0; i1--)
			{
				TextView tv = (TextView) View.inflate(this, R.layout.seek_btn_layout, null);
				tv.setText(historys[i1]);
				// A final copy of the index is needed because the anonymous listener cannot
				// capture the changing loop variable.
				final int j = i1;
				tv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Search(historys[j]);
						content.setText(historys[j]);
					}
				});
				search_history_layout.addView(tv);
				// The newest entry, which is the last one in the stored string, is also placed in
				// the input field.
				if (i1 == historys.length - 1)
				{
					content.setText(historys[i1]);
				}
			}
		}
	}

	// 搜索动作监听器
	private void initTextview()
	{
		content.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard's search action with a non-empty field starts a search.
				// Returning false leaves the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && isTextNull())
				{
					// 按下搜索按钮动作
					Search(content.getText().toString());
				}
				return false;
			}
		});
	}

	/**
	 * 保存搜索记录
	 */
	private void saveSP(String text)
	{
		// 注意：每次都会进行重复利用，为了控制元素的个数，要进行处理最多显示的数量
		// 需要对拿回来的数据进行切分，查看其是不是超过数量，如有，则排除
		if ("".equals(history))
		{
			// The first entry is stored alone, with no separator.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("history", text);
			editor.commit();
			history = sp.getString("history", "");
		} else
		{
			// Rebuilds the list without any copy of text and then appends text as the newest
			// entry, so a repeated query moves to the end instead of appearing twice.
			final String historys[] = history.split(DECOLLATOR);
			// 判断数组大小，重新赋值
			if (historys.length >= sum_astrict)
			{
				history = "";
				// At or above the limit of 7, only the last 6 old entries are kept. For example,
				// with a..g stored and text "h", i runs from 1 to 6, which keeps b..g and then
				// adds h, giving 7 entries.
				for (int i = historys.length - sum_astrict + 1; i < historys.length; i++)
				{
					// 凡是不相同的保存起来
					if (!historys[i].equals(text))
					{
						history += historys[i] + DECOLLATOR;
					}
				}
			} else
			{
				// Below the limit, every old entry is kept except a duplicate of text.
				history = "";
				for (int i = 0; i < historys.length; i++)
				{
					// 凡是不相同的保存起来
					if (!historys[i].equals(text))
					{
						history += historys[i] + DECOLLATOR;
					}
				}
			}
			SharedPreferences.Editor editor = sp.edit();
			// Each kept entry ends with the separator, so appending text gives a string with no
			// trailing separator.
			editor.putString("history", history + text);
			editor.commit();
			// The field is reloaded so that it matches what was committed.
			history = sp.getString("history", "");
			DebugUtil.logVerbose(TAG, history);
		}
	}

	/**
	 * Rebuilds the hot-keyword chips from KeywordsList. It is called on the main thread after the
	 * category load, so it shows whatever the last successful parse stored.
	 */
	private void Hot_Search()
	{
		search_hot_layout.removeAllViews();
		for (int i = 0; i < KeywordsList.size(); i++)
		{
			TextView tv = (TextView) View.inflate(this, R.layout.seek_btn_layout, null);
			tv.setText(KeywordsList.get(i));
			final int j = i;
			tv.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Search(KeywordsList.get(j));
					content.setText(KeywordsList.get(j));
				}
			});
			search_hot_layout.addView(tv);
		}
	}

	/**
	 * 解析获取数据
	 * 
	 * @param jsonFile
	 *            分类缓存文件
	 * @return 分类列表项
	 */
	public List<CategoryEntity> parseJson(File jsonFile)
	{
		// 读数据
		String content = FileUtils.getFileContent(jsonFile);
		// Reads the cached file as text and parses it the same way as a network response.
		return parseJson(content);
	}

	/**
	 * Returns the category list only when the response code is 101; otherwise it returns null. It
	 * runs on GetCategoryTask's background thread, so toasts and the retry view are posted through
	 * refreshHandler. As side effects of a successful parse it sets BASE_URL and KeywordsList.
	 */
	private List<CategoryEntity> parseJson(String content)
	{
		try
		{
			LinkedList<CategoryEntity> list = new LinkedList<CategoryEntity>();
			// The keyword list is rebuilt on every parse and replaces KeywordsList only when the
			// parse succeeds. Hot_Search later reads it on the main thread in onPostExecute.
			List<String> keywords = new ArrayList<String>();
			// The text is parsed twice: dataJson supplies code and baseUrl, while person supplies
			// "data", whose text is parsed again into person1 to reach the category and keyword
			// arrays.
			JSONObject dataJson = new JSONObject(content);
			JSONTokener jsonParser = new JSONTokener(content);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
			JSONObject person1 = (JSONObject) jsonParser1.nextValue();
			if (dataJson.getInt("code") == 101)
			{
				// baseurl
				BASE_URL = dataJson.optString("baseUrl");
				// 解析category
				JSONArray contentData = new JSONArray(person1.getString("category"));
				int i = 0;
				for (; i < contentData.length(); i++)
				{
					CategoryEntity categoryEntity = CategoryEntity.parseCategoryObject(contentData.getJSONObject(i));
					list.add(categoryEntity);
				}
				// 解析keyword
				JSONArray contentKeywords = new JSONArray(person1.getString("keywords"));
				for (i = 0; i < contentKeywords.length(); i++)
				{
					keywords.add(contentKeywords.getString((i)));
				}
				// Assigned only after both arrays have been parsed, so a failure part-way leaves
				// the previous keyword list in place.
				KeywordsList = keywords;
				return list;
			} else
			{
				// A non-success code shows a toast. The retry view appears only if no non-empty
				// cache file exists, so cached categories stay usable.
				refreshHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (SearchAlbumActivity.this == null)
						{
							return;
						}
						Toast.makeText(SearchAlbumActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT)
								.show();
						// 当当前界面为请求下来的数据时，如果失败，给予用户失败页面
						if (jsonFile == null || !(jsonFile.exists() && jsonFile.length() != 0))
						{
							showRetry();
						}
					}
				});
			}
		} catch (JSONException e)
		{
			DebugUtil.logWarn(TAG, e.toString(), e);
			// Malformed JSON is handled like a non-success code, but with a different message.
			refreshHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (SearchAlbumActivity.this == null)
					{
						return;
					}
					Toast.makeText(SearchAlbumActivity.this, getString(R.string.data_error), Toast.LENGTH_SHORT).show();
					// 当当前界面为请求下来的数据时，如果失败，给予用户失败页面
					if (jsonFile == null || !(jsonFile.exists() && jsonFile.length() != 0))
					{
						showRetry();
					}
				}
			});
		}
		// Reached from both the non-success branch and the exception path; callers treat null as a
		// failed parse.
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 ignores auto-repeat from a held key. Back first returns from the
		// result list to the category grid, and only a second press finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (mLv.getVisibility() == View.VISIBLE)
			{
				hideListview();
			} else
			{
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gives the back button the same two-step behaviour as the hardware back key.
	 */
	private void myFinsh()
	{
		if (mLv.getVisibility() == View.VISIBLE)
		{
			hideListview();
		} else
		{
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			myFinsh();
			break;
		// Retry reruns the current mSearchWord and mCategoryId, using the size of mData as the
		// offset.
		case R.id.retry_btn:
			showLoading();
			doSearch();
			break;
		case R.id.search_btn:
			// 检测内容是否为空
			if (isTextNull())
			{
				// 保存搜索历史
				Search(content.getText().toString());
			}
			break;
		// The three shortcut buttons each open their own screen with the same slide-in animation.
		case R.id.hot_bt:
			Intent intent = new Intent();
			intent.setClass(this, HotActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		case R.id.newest_btn:
			Intent intent1 = new Intent();
			intent1.setClass(this, NewActivity.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		case R.id.over_bt:
			Intent intent2 = new Intent();
			intent2.setClass(this, OverActivity.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		default:
			break;
		}
	}

	/** 判断文本框字段是否不为空 **/
	private Boolean isTextNull()
	{
		// Returns true when the field is not empty; whitespace-only text counts as non-empty here
		// and is rejected later in Search.
		return "".equals(content.getText().toString()) == true ? false : true;

	}

	private void showLoading()
	{
		if (mLoadingView.getVisibility() != View.VISIBLE)
		{
			mLoadingView.setVisibility(View.VISIBLE);
		}
		if (mRetryView.getVisibility() != View.GONE)
		{
			mRetryView.setVisibility(View.GONE);
		}
		if (mEmptyView.getVisibility() != View.GONE)
		{
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves the empty view untouched, unlike showLoading and showRetry.
	 */
	private void hideLoading()
	{
		DebugUtil.logVerbose(TAG, "hideLoading()");
		if (mLoadingView.getVisibility() != View.GONE)
		{
			mLoadingView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.GONE)
		{
			mRetryView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示listview
	 */
	private void showListview()
	{
		// 检测是否显示搜索listview
		if (mLv.getVisibility() != View.VISIBLE)
		{
			// The result list and the category list are shown in turn, never together.
			mLv.setVisibility(View.VISIBLE);
		}
		// 检测是否显示分类listview
		if (categoryListView.getVisibility() != View.GONE)
		{
			categoryListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏搜索listview
	 */
	private void hideListview()
	{
		// 检测是否显示失败重试
		if (mRetryView.getVisibility() == View.VISIBLE)
		{
			mRetryView.setVisibility(View.GONE);
		}
		// 检测是否显示搜索listview
		if (mLv.getVisibility() != View.GONE)
		{
			mLv.setVisibility(View.GONE);
		}
		// 检测是否显示分类listview
		if (categoryListView.getVisibility() != View.VISIBLE)
		{
			categoryListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示搜索结果
	 */
	private void showContents()
	{
		DebugUtil.logVerbose(TAG, "showContents()");
		// The adapter is created lazily on the first result and holds mData; later updates go
		// through setDatalist.
		if (mAdapter == null)
		{
			DebugUtil.logVerbose(TAG, "mAdapter == null");
			mAdapter = new AlbumListAdapter(this, sScreenWidth, mData, options);
			mLv.setAdapter(mAdapter);
		}
	}

	/**
	 * 显示失败重试视图
	 */
	private void showRetry()
	{
		DebugUtil.logVerbose(TAG, "showRetry()");
		if (mLoadingView.getVisibility() != View.GONE)
		{
			mLoadingView.setVisibility(View.GONE);
		}
		if (mEmptyView.getVisibility() != View.GONE)
		{
			mEmptyView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.VISIBLE)
		{
			mRetryView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 点击专辑列表项
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 is the hint header, so result i sits at position i+1. The upper bound
		// excludes the footer; for example, with 3 results, positions 1..3 map to mData[0..2] and
		// position 4 is ignored.
		if (position != 0 && position <= mData.size())
		{
			AlbumEntity album = mData.get(position - 1);
			Intent detailIntent = new Intent(this, AlbumDetailActivity.class);
			detailIntent.putExtra("extra_albumid", album.albumId);
			detailIntent.putExtra("extra_albumname", album.name);
			startActivity(detailIntent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	/** 获得搜索专辑数据 **/
	public void newSearchDataAvailable(ArrayList<AlbumEntity> list, boolean hasMore)
	{
		// Handles one page of search results. It clears both flags so paging can resume, and
		// updates the footer to match hasMore.
		DebugUtil.logVerbose(TAG, "hasMore-->" + hasMore);
		mSearchFetching = false;
		forbideOnScrollSearch = false;
		hideLoading();
		mSearchHasMore = hasMore;
		// The footer is added or removed only when its presence does not match hasMore, so it is
		// never added twice.
		if (mSearchHasMore && mLv.getFooterViewsCount() == 0)
		{
			mLv.addFooterView(mViewFooter);
		} else if (!mSearchHasMore && mLv.getFooterViewsCount() > 0)
		{
			mLv.removeFooterView(mViewFooter);
		}
		// A null list means the request failed; the retry view replaces the list only when no
		// earlier results are on screen.
		if (list == null)
		{
			Toast.makeText(SearchAlbumActivity.this, R.string.net_error, 0).show();
			DebugUtil.logVerbose(TAG, "mData==null is" + (mData == null ? true : false));
			if (mData != null)
			{
				DebugUtil.logVerbose(TAG, "mData.isEmpty() is" + mData.isEmpty());
			}
			if (mData.isEmpty())
			{
				showRetry();
			}
		} else if (list.size() > 0)
		{
			// Pages accumulate: each non-empty list is appended to mData, and the hint layout is
			// hidden.
			mData.addAll(list);
			llayout.setVisibility(View.GONE);
			showContents();
			mAdapter.setDatalist(mData);
		} else
		{
			llayout.setVisibility(View.VISIBLE);
			// An empty result shows the hint layout and makes sure mAdapter exists, because
			// GetNewTask's onPostExecute calls setDatalist on it.
			showContents();
			mNewTask = new GetNewTask();
			mNewTask.execute();
		}
	}

	/**
	 * Any change of scroll state hides the soft keyboard.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 隐藏keyboard
		SystemUtils.hideSoftKeyboard(this);

	}

	/** 执行搜索 **/
	private void doSearch()
	{
		DebugUtil.logVerbose(TAG, "doSearch()");
		// Set before the task starts so that onScroll cannot start a second page request while
		// this one runs.
		mSearchFetching = true;
		// A pending fallback load is cancelled so its onPostExecute cannot replace the results of
		// the new search.
		if (mNewTask != null)
		{
			mNewTask.cancel(true);
			mNewTask = null;
		}
		// The offset is the number of results already loaded. It is 0 right after Search clears
		// mData, and 20 when asking for the page after 20 results.
		int i = mData == null ? 0 : mData.size();
		mTask = new SearchAsyncTask(new WeakReference<>(this), i, mCategoryId);
		mTask.execute(mSearchWord);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// 搜索tab,翻页
		mSearchItemCount = firstVisibleItem - mLv.getFooterViewsCount() + visibleItemCount;
		if (!forbideOnScrollSearch && !mSearchFetching && mAdapter != null && mSearchItemCount == mAdapter.getCount()
				&& mSearchHasMore)
		{
			DebugUtil.logVerbose(TAG, "onScroll search");
			doSearch();
		}
	}

	/**
	 * 搜索框提交触发搜索
	 */
	public void Search(String query)
	{
		// 判断是否空字符
		if ("".equals(query.replace(" ", "").replace("\n", "")))
		{
			Toast.makeText(SearchAlbumActivity.this, "\u641c\u7d22\u6846\u7a7a\u7a7a\u54d2\uff01", 0).show();
		} else
		{
			// Queries are cut to 10 characters, so a 12-character query is saved and searched as
			// its first 10.
			if (query.length() > 10)
			{
				query = query.substring(0, 10);
			}
			// The query is saved to history even when it repeats the current search.
			saveSP(query);
			// Blocks scroll paging until newSearchDataAvailable clears the flag, so the old list
			// cannot trigger a page request for the new word.
			forbideOnScrollSearch = true;
			SystemUtils.hideSoftKeyboard(this);
			DebugUtil.logVerbose(TAG, "query text==" + query);
			// A new request runs only for a different word or when mNetError is set; otherwise the
			// existing results are shown again.
			if (query != null && (!(query.equals(mSearchWord)) || mNetError))
			{
				if (mTask != null && !(mTask.isCancelled()))
				{
					mTask.cancel(true);
					mTask = null;
				}
				// A typed search drops any category filter.
				mCategoryId = -1;
				mSearchWord = query;
				if (query.trim().length() == 0)
				{
					mCategoryId = orignalCategory;
					mSearchWord = orignalText;
				}
				// Clearing mData resets the offset that doSearch sends to 0.
				mSearchItemCount = 0;
				if (mData != null)
				{
					mData.clear();
					if (mAdapter != null)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
				showListview();
				showLoading();
				doSearch();
			} else
			{
				DebugUtil.logVerbose(TAG, "\u76f4\u63a5\u663e\u793a");
				showListview();
			}
		}
	}

	/**
	 * SearchView文字内容变化监听，只监听被清空动作
	 */
	public boolean onQueryTextChange(String query)
	{
		// Ignores the first call, then reacts only when the text is cleared. Clearing restores
		// orignalText and orignalCategory and reruns that search. It returns true whenever the
		// cleared case was handled.
		boolean flag = false;
		if (isFirst)
		{
			isFirst = false;
		} else
		{
			Log.i(TAG, "onQueryTextChange,query-->" + query + "query==null?" + (query == null));
			// 检测search de query
			if (query.trim().length() == 0)
			{
				forbideOnScrollSearch = true;
				if (query != null && (!(query.equals(mSearchWord)) || mNetError))
				{
					if (mTask != null && !(mTask.isCancelled()))
					{
						mTask.cancel(true);
						mTask = null;
					}
					mCategoryId = orignalCategory;
					mSearchWord = orignalText;

					mSearchItemCount = 0;
					if (mData != null)
					{
						mData.clear();
						if (mAdapter != null)
						{
							mAdapter.notifyDataSetChanged();
						}
					}
					// With no original word to restore, the list stays cleared and no request is
					// made.
					if (TextUtils.isEmpty(mSearchWord))
					{
						// 没有原来的搜索词，禁止搜索
						return true;
					}
					showLoading();
					doSearch();
				}
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Shows mDataList three categories per row; row p holds indices 3p, 3p+1 and 3p+2.
	 */
	private class CategoryAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// The row count is the ceiling of size/3; for example, 7 categories give 3 rows, and
			// the last row holds one category.
			return mDataList == null ? 0 : mDataList.size() % 3 == 0 ? mDataList.size() / 3 : mDataList.size() / 3 + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Sizing runs once per new row view; recycled rows keep their layout and only get new
			// data below.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(SearchAlbumActivity.this).inflate(
						R.layout.category_tab_list_item_layout, parent, false);
				TextView firstTv = (TextView) convertView.findViewById(R.id.first_category_tv);
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) firstTv.getLayoutParams();
				lp1.width = width;
				lp1.leftMargin = PADDING;
				lp1.rightMargin = PADDING;
				firstTv.setLayoutParams(lp1);
				TextView secTv = (TextView) convertView.findViewById(R.id.sec_category_tv);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) secTv.getLayoutParams();
				lp2.width = width;
				secTv.setLayoutParams(lp2);
				TextView thirdTv = (TextView) convertView.findViewById(R.id.third_category_tv);
				LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) secTv.getLayoutParams();
				lp3.width = width;
				lp3.rightMargin = PADDING;
				thirdTv.setLayoutParams(lp3);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.mTv1 = firstTv;
				viewHolder.mTv2 = secTv;
				viewHolder.mTv3 = thirdTv;
				convertView.setTag(viewHolder);

			}
			// 对子控件进行赋值操作
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			// Listeners are set again on every bind because recycled views may belong to a
			// different row; row 2, for example, maps to categories 6, 7 and 8.
			final int tposition = position;
			holder.mTv1.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Search(mDataList.get((tposition) * 3).name);
				}
			});
			holder.mTv2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Search(mDataList.get((tposition) * 3 + 1).name);

				}
			});
			holder.mTv3.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Search(mDataList.get((tposition) * 3 + 2).name);

				}
			});

			// The placeholder is set before loading so a recycled row does not keep the previous
			// row's pictures; one drawable object is shared by all three cells.
			Drawable defaultDrawable = getResources().getDrawable(R.drawable.category_default_background);
			defaultDrawable.setBounds(0, 0, width, width);
			holder.mTv1.setCompoundDrawables(null, defaultDrawable, null, null);
			holder.mTv2.setCompoundDrawables(null, defaultDrawable, null, null);
			holder.mTv3.setCompoundDrawables(null, defaultDrawable, null, null);
			// 设置第一个
			holder.mTv1.setTag(position * 3);
			holder.mTv1.setVisibility(View.VISIBLE);
			// The first cell always exists, because the row count rounds up only when a row has at
			// least one category.
			CategoryEntity firstEntity = mDataList.get((position) * 3);
			holder.mTv1.setText(firstEntity.name);
			String picFirstUrl;
			// A picture starting with "http:" is used as is; anything else is treated as a path
			// under BASE_URL.
			if (firstEntity.pic != null && firstEntity.pic.startsWith("http:"))
			{
				picFirstUrl = firstEntity.pic;

			} else
			{
				picFirstUrl = BASE_URL + firstEntity.pic;
			}
			// 加载图片
			ImageLoader.getInstance().loadImage(picFirstUrl, options, new SimpleImageLoadingListener()
			{
				private View mView;

				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					super.onLoadingStarted(imageUri, view);
					mView = view;
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
					drawable.setBounds(0, 0, width, width);
					holder.mTv1.setCompoundDrawables(null, drawable, null, null);
				}
			});
			// A missing second category hides the cell with INVISIBLE, not GONE, so the cells in
			// the row stay aligned.
			if (((position) * 3 + 1) < mDataList.size())
			{
				CategoryEntity secEntity = mDataList.get((position) * 3 + 1);
				holder.mTv2.setVisibility(View.VISIBLE);
				holder.mTv2.setText(secEntity.name);
				String picSecUrl;
				if (secEntity.pic != null && secEntity.pic.startsWith("http:"))
				{
					picSecUrl = secEntity.pic;

				} else
				{
					picSecUrl = BASE_URL + secEntity.pic;
				}

				// 加载图片
				ImageLoader.getInstance().loadImage(picSecUrl, options, new SimpleImageLoadingListener()
				{
					private View mView;

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						super.onLoadingStarted(imageUri, view);
						mView = view;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
						drawable.setBounds(0, 0, width, width);
						holder.mTv2.setCompoundDrawables(null, drawable, null, null);
					}
				});
			} else
			{
				holder.mTv2.setVisibility(View.INVISIBLE);
			}
			// 设置第二个
			holder.mTv2.setTag(position * 3 + 1);
			// The same rule applies to the third cell.
			if ((position) * 3 + 2 < mDataList.size())
			{

				holder.mTv3.setVisibility(View.VISIBLE);
				CategoryEntity thirdEntity = mDataList.get((position) * 3 + 2);
				holder.mTv3.setText(thirdEntity.name);
				String picThirdUrl;
				if (thirdEntity.pic != null && thirdEntity.pic.startsWith("http:"))
				{
					picThirdUrl = thirdEntity.pic;

				} else
				{
					picThirdUrl = BASE_URL + thirdEntity.pic;
				}

				// 加载图片
				ImageLoader.getInstance().loadImage(picThirdUrl, options, new SimpleImageLoadingListener()
				{
					private View mView;

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						super.onLoadingStarted(imageUri, view);
						mView = view;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
						drawable.setBounds(0, 0, width, width);
						holder.mTv3.setCompoundDrawables(null, drawable, null, null);
					}
				});
			} else
			{
				holder.mTv3.setVisibility(View.INVISIBLE);
			}
			holder.mTv3.setTag(position * 3 + 2);
			return convertView;
		}

	}

	/**
	 * Loads categories in the background. It uses the cache file first and requests fresh data
	 * when needed; mDataList is always swapped on the main thread through refreshHandler.
	 */
	private class GetCategoryTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Starts false, so when no cache file exists the network branch runs.
		 */
		private boolean parseResult = false;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Runs after everything posted from doInBackground, so Hot_Search sees the keywords
			// from the last successful parse.
			isForceRefresh = false;
			DebugUtil.logVerbose(TAG, "\u5206\u7c7b\u5217\u8868\u957f\u5ea6:" + mDataList.size());
			Hot_Search();
			hideLoading();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// 获取缓存文件
			jsonFile = FileUtils.getHomeJsonFile(SearchAlbumActivity.this, "hot_category");

			if (!isForceRefresh && (jsonFile != null && jsonFile.exists() && jsonFile.length() > 0))
			{
				DebugUtil.logVerbose(TAG, "cache file exists");
				final List<CategoryEntity> fileData = parseJson(jsonFile);
				// 证明数据已经读取成功，开始进行读取
				if (fileData != null)
				{
					DebugUtil.logVerbose(TAG, "cache file refresh");
					// The adapter reads mDataList on the main thread, so the swap is posted there;
					// fileData is cleared once copied.
					refreshHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mDataList.clear();
							mDataList.addAll(fileData);
							fileData.clear();
							if (categoryAdapter != null)
							{
								categoryAdapter.notifyDataSetChanged();
							}
						}
					});
					parseResult = true;
				} else
				{
					parseResult = false;
				}
			}
			// 当强制刷新、缓存文件无法使用，或者超过规定时间时，重新获取
			if (isForceRefresh
					|| (!parseResult || (System.currentTimeMillis() - jsonFile.lastModified() > 3 * 60 * 60 * 1000)))
			{
				// Reached when a refresh is forced, when the cache was missing or failed to parse,
				// or when a parsed cache is older than 3 hours (3*60*60*1000 = 10,800,000 ms).
				// lastModified is read only when the cache parsed.
				DebugUtil.logVerbose(TAG, "request new data");
				String result = NetApi.getCategoryData();
				final List<CategoryEntity> fileData = parseJson(result);
				parseResult = fileData != null ? true : false;
				// 解析成功
				if (parseResult)
				{
					// The raw response is cached only after it parses with a success code, so a
					// failed response never overwrites a good cache.
					FileUtils.writeToFile(result, jsonFile);
					refreshHandler.removeCallbacks(null);
					refreshHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mDataList.clear();
							mDataList.addAll(fileData);
							fileData.clear();
							if (categoryAdapter != null)
							{
								categoryAdapter.notifyDataSetChanged();
							}
						}
					});
				} else
				// 当无法解析时，需要区别
				{
					// On failure the cached categories, if any, stay on screen; retry appears only
					// when no non-empty cache file exists.
					refreshHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// 当当前界面为请求下来的数据时，如果失败，给予用户失败页面
							if (jsonFile == null || !(jsonFile.exists() && jsonFile.length() != 0))
							{
								showRetry();
							}
						}
					});
				}
			}
			return null;
		}
	}

	// 获取新碟列表
	private ArrayList<AlbumEntity> getNewList() throws Exception
	{
		// Parsed in the same two-step way as the category data: "data" is read as text and parsed
		// again, and its "list" array goes to AlbumEntity.LoadData. Any exception reaches
		// GetNewTask.
		String responseData = NetApi.getNewData(String.valueOf(6), String.valueOf(1), String.valueOf(20));
		DebugUtil.logVerbose(TAG, "response data==" + responseData);
		JSONTokener jsonParser = new JSONTokener(responseData);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		JSONArray arrayJson = new JSONArray(person1.getString("list"));
		// The fallback result is kept by the task; it replaces mData and is pushed to the adapter
		// in onPostExecute on the main thread.
		return AlbumEntity.LoadData(arrayJson);

	}

	/**
	 * Fallback load run after an empty search. It fetches in the background and publishes the
	 * result on the main thread.
	 */
	private class GetNewTask extends AsyncTask<Void, Void, Boolean>
	{
		private ArrayList<AlbumEntity> newList;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				newList = getNewList();
			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure returns false, and onPostExecute then leaves mData and the adapter
				// unchanged.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				// Replaces mData instead of appending, so a later scroll page request uses this
				// list's size as its offset.
				mData = newList;
				mAdapter.setDatalist(mData);
			}
		}
	}

	/**
	 * Holds the three cells of one category row and is stored as the row view's tag so recycled
	 * rows skip the findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView mTv1;
		TextView mTv2;
		TextView mTv3;
	}
}

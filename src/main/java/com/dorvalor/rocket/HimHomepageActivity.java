/*
 * Shows another user's profile: a header with avatar, name, signature, VIP level and follow and
 * fan counts, above a pull-to-refresh list of that user's feed posts. onCreate reads customerId
 * from the Intent and starts GetDataTask, which fetches the profile; fillViews then fills the
 * header and starts FirstLoadDataTask on the profile's embedded message list, plus
 * GetAttentionStatusTask. Each list load builds loadedList and loadedSsb on a worker thread, and
 * these replace hotList and ssblist only on the UI thread, so the adapter always reads a matched
 * pair. Follow, praise, forward and comment requests fill placeholder parameters in URL templates,
 * and only a response code of "101" counts as success.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.entity.IsPraiseEntity;
import com.dorvalor.rocket.imageview.CircularImage;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;
import com.dorvalor.rocket.util.PassportModelService;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * [个人主页-tab个人主页]
 */
public class HimHomepageActivity extends Activity implements OnScrollListener{
	/**
	 * Log tag used by every DebugUtil call in this class.
	 */
	private static final String TAG = DebugUtil.makeTag(HimHomepageActivity.class);
	//Intent中左上角返回按钮标题的键
	public static String BACK_BTN_TEXT = "backBtnText";
	private ImageView attention_iv;
	/**
	 * Created lazily by initializePopup on the first qualifying scroll, reused after that, and
	 * released in onDestroy.
	 */
	private PopupWindow popup;
	/**
	 * pb is hidden once the profile arrives. popup_ll is the header's menu bar: its screen
	 * position decides when the popup shows, and its measured size sets the popup's size.
	 */
	private View title_bar,popup_ll,pb;
	private CircularImage iconImg;
	private TextView vipTv, userNameTv, signatureTv, red_packetTv,titleTx,
			followNumTv, fansNumTv, backTex;
	private ImageView crownImg;
	private Button  collect_btn, dynamic_btn,collect_btn_two, 
					production_btn,production_btn_two;
	private View my_attentionView, my_fansView,
		 red_packet_ll, vip_ll;
	User openUser;   //数据库对象
	private PullToRefreshListView mPullRefreshListView;
	// handler
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				hotList = loadedList;
				ssblist = loadedSsb;
				listAdapter.setData(hotList);
				break;
			case 2:
				Toast.makeText(HimHomepageActivity.this, "我要挂了，正在抢救...", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * page is the feed page of the next request. It is reset to 1 on pull-down and incremented
	 * before each pull-up request.
	 */
	private int page=1;private GetDataTask getdataTask;
	Cursor cartoonCursor,openCursor;
	/**
	 * customerId identifies the profile owner and comes from the Intent. authorId is copied from
	 * the profile in fillViews; null or the text "null" means the owner has no works.
	 */
	private String customerId,authorId;
	PassportModelService.CartoonUserDataTask mTask;
	/**
	 * Parsed profile. It stays null unless the profile response carries code 101.
	 */
	com.dorvalor.rocket.entity.User user;
	private DisplayImageOptions options_icon,options_cover,options_img;
	private listBaseAdapter listAdapter;

	private String uri;
	/**
	 * true means the next load replaces the list; false means it appends. The refresh listeners
	 * set it before starting MyListTask, and LoadData reads it on the worker thread.
	 */
	private boolean judge = true;
	private ListView listview;
	/**
	 * hotList and ssblist are parallel by position: ssblist[i] holds the prebuilt span for
	 * hotList[i] when that post's content has a face tag, and null otherwise.
	 */
	private ArrayList<DynamicListEntity> hotList= new ArrayList<DynamicListEntity>();
	private ArrayList<SpannableStringBuilder> ssblist=new ArrayList<SpannableStringBuilder>();
	// A load fills these on its worker thread; they replace hotList and ssblist on the UI thread.
	private ArrayList<DynamicListEntity> loadedList;
	private ArrayList<SpannableStringBuilder> loadedSsb;
	/**
	 * Comment length limit used by the counter in publish_comment.
	 */
	private int words=100;
	/**
	 * Whether the comment box holds text. The send button's touch handler acts only while this is
	 * true.
	 */
	private Boolean if_usable=false;
	/**
	 * Whether the current user follows the profile owner. GetAttentionStatusTask sets it, and the
	 * follow button flips it at once on each accepted click.
	 */
	private Boolean isattention=false;
	/**
	 * Mids of posts the current user has praised. getMidList loads it from the local table, and
	 * PraiseTask appends to it on success.
	 */
	private List<String> praise_list = new ArrayList<String>();
	/**
	 * Album descriptions longer than this are cut to 40 characters plus "...", so a 55-character
	 * text shows as 43 characters.
	 */
	private int album_text_size=40;
	protected AlbumEntity mAlbum;
	

	/**
	 * Dismisses a still-showing popup so its window is not left attached to the destroyed
	 * activity, then drops the reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (popup != null) {
			if (popup.isShowing())
				popup.dismiss();
			popup = null;
		}
	}
	

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_homepage_layout);
		pb=findViewById(R.id.pb);
		attention_iv=(ImageView)findViewById(R.id.attention_iv);
		findViewById(R.id.my_home_rl).setVisibility(View.GONE);
		title_bar=findViewById(R.id.him_home_rl);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.dynamic);
		mPullRefreshListView.setMode(Mode.BOTH);
		// The actual ListView inside the pull-to-refresh wrapper. The header, adapter and scroll
		// listener attach to it.
		listview = mPullRefreshListView.getRefreshableView();
		initListview();
		// setHeader creates the buttons that initIncident binds listeners to, so it must run
		// first. The header is also added before setAdapter, which older ListView versions
		// require.
		setHeader();initIncident();
		listAdapter = new listBaseAdapter();
		listview.setAdapter(listAdapter);
		initOptions();
		// 接收customerId
		customerId = getIntent().getStringExtra("customerId");
		DebugUtil.logVerbose(TAG, "customerId:"+customerId);
		// The profile load starts at once. The list stays empty until fillViews passes the
		// profile's message list to FirstLoadDataTask.
		getdataTask = new GetDataTask();
		getdataTask.execute(customerId);
		// Drives the sticky popup menu in onScroll.
		listview.setOnScrollListener(this);
	}

	/**
	 * Builds one option set each for avatars, album covers and post images. Each set uses a single
	 * drawable for the loading, empty-URI and failure states, and caches in memory and on disk.
	 */
	private void initOptions() {
		options_icon = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head_max)			//在网络获取图片时显示
		.showImageForEmptyUri(R.drawable.default_head_max)			//如果给了空的URL或null时显示
		.showImageOnFail(R.drawable.default_head_max)				//获取失败时显示
		.cacheInMemory(true)						//是否将资源文件保存到内存
		.cacheOnDisc(true).build();
		
		options_cover = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.cover_loading)			//在网络获取图片时显示
		.showImageForEmptyUri(R.drawable.cover_loading)			//如果给了空的URL或null时显示
		.showImageOnFail(R.drawable.cover_loading)				//获取失败时显示
		.cacheInMemory(true)						//是否将资源文件保存到内存
		.cacheOnDisc(true).build();
		
		options_img = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.item_img_bg)			//在网络获取图片时显示
		.showImageForEmptyUri(R.drawable.item_img_bg)			//如果给了空的URL或null时显示
		.showImageOnFail(R.drawable.item_img_bg)				//获取失败时显示
		.cacheInMemory(true)						//是否将资源文件保存到内存
		.cacheOnDisc(true).build();
	}
	
	/**
	 * Inflates a separate copy of the menu bar with its own collect and production buttons. The
	 * popup copies popup_ll's measured width and its height plus 2 pixels, so this only works
	 * after the header is laid out; onScroll calls it only once the list has scrolled. The
	 * production button is hidden when authorId, set in fillViews, is null or "null".
	 */
	private void initializePopup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.my_home_page_menubar_layout, null);
		collect_btn_two =(Button) popupView.findViewById(R.id.collect_btn);
		production_btn_two =(Button) popupView.findViewById(R.id.production_btn);
		if(authorId==null | "null".equals(authorId)){
			production_btn_two.setVisibility(View.GONE);
		}
		
		// 借助明确的宽度和高度制作PopupWindow
		popup = new PopupWindow(popupView,popup_ll.getWidth(), popup_ll.getHeight()+2);
		// 为popup添加动画
		popup.setAnimationStyle(R.style.popup_anim);
		// Same target as the header's collect button, but with the roll animation.
		collect_btn_two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, HimCollectActivity.class);
				in.putExtra("customerId", customerId);
				startActivity(in);
				overridePendingTransition(R.anim.roll_up, R.anim.roll);
			}
		});
		
		// Reads the authorId field copied in fillViews, while the header button reads
		// user.authorId directly.
		production_btn_two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, HimProductionActivity.class);
				in.putExtra("authorId", authorId);
				startActivity(in);
				overridePendingTransition(R.anim.roll_up, R.anim.roll);
			}
		});
	}

	/**
	 * Runs on GetDataTask's worker thread. A missing or non-int "code" throws JSONException, which
	 * the task reports as a failure. A code other than 101 leaves user unchanged, so on the first
	 * load user stays null.
	 */
	public void GetReturnData(String result) throws JSONException {
		JSONObject jsonOuter = new JSONObject(result);
		int code = jsonOuter.getInt("code");
		if (code == 101) {
			user = com.dorvalor.rocket.entity.User.parseJsonObject(jsonOuter.getJSONObject("data"));
		}
	}
	
	/**
	 * Inflates the header layout, keeps its views in fields for fillViews and the click handlers,
	 * and adds it as the list's header view.
	 */
	private void setHeader() {
		View view = View.inflate(this, R.layout.him_homepage_top_layout, null);
		iconImg = (CircularImage) view.findViewById(R.id.icon);
		iconImg.setIsBorder(false);
		vipTv = (TextView) view.findViewById(R.id.vip);
		red_packetTv = (TextView) view.findViewById(R.id.red_packet);
		userNameTv = (TextView) view.findViewById(R.id.userName);
		signatureTv = (TextView) view.findViewById(R.id.signature);
		crownImg = (ImageView) view.findViewById(R.id.crown);
		collect_btn = (Button) view.findViewById(R.id.collect_btn);
		dynamic_btn = (Button) view.findViewById(R.id.dynamic_btn);
		production_btn = (Button) view.findViewById(R.id.production_btn);
		// Overrides the button text from the layout. The button stays hidden until fillViews sees
		// an author id.
		production_btn.setText("TA的作品");
		// Shown by fillViews once the profile says the user is an author.
		production_btn.setVisibility(View.GONE);
		followNumTv = (TextView) view.findViewById(R.id.followNum);
		fansNumTv = (TextView) view.findViewById(R.id.fansNum);
		my_attentionView = view.findViewById(R.id.my_attention);
		my_fansView = view.findViewById(R.id.my_fans);
		red_packet_ll = view.findViewById(R.id.red_packet_ll);
		vip_ll = view.findViewById(R.id.vip_ll);
		popup_ll = view.findViewById(R.id.popup_ll);
		// 加入header
		listview.addHeaderView(view);
	}
	
	/**
	 * Sets the labels for both pull directions; Mode.BOTH, set in onCreate, enables both ends.
	 */
	private void initListview() {
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(
				false, true);

		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		// 下拉刷新或上拉加载监听器
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新, 重新请求数据，不用考虑已加载的项数
						if (!isNetworkConnected(HimHomepageActivity.this)) {
							Toast.makeText(HimHomepageActivity.this, "网络不给力", Toast.LENGTH_SHORT)
									.show();
						} else {
							// Pull-down restarts at page 1 in replace mode, so LoadData discards
							// the rows already loaded.
							judge = true;
							page=1;
							// The template's customerId placeholder is replaced with the profile
							// owner's id, and page=1 is left as it is.
							uri="http://api.comicfeed.example/mhapi//api/feed/self?customerId=4&page=1&size=20"
									.replace("customerId=4","customerId="+customerId);
							new MyListTask().execute(uri);
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载更多，在原来基础上加（原项数+新请求项数）
						if (!isNetworkConnected(HimHomepageActivity.this)) {
							Toast.makeText(HimHomepageActivity.this, "网络不给力", Toast.LENGTH_SHORT)
									.show();
						} else {
							// For example, after two pull-ups page is 3 and the request asks for
							// page=3 with size=20.
							page++;
							uri="http://api.comicfeed.example/mhapi//api/feed/self?customerId=4&page=1&size=20"
									.replace("customerId=4","customerId="+customerId)
									.replace("page=1", "page="+page);
							// Append mode: LoadData copies hotList and adds the new page to the
							// copy.
							judge = false;
							new MyListTask().execute(uri);
						}
					}
				});
	}

	/**
	 * Binds the header's navigation buttons and the follow toggle. The production button reads
	 * user.authorId, and it only becomes visible after fillViews has run with a non-null user.
	 */
	private void initIncident() {
		collect_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, HimCollectActivity.class);
				in.putExtra("customerId", customerId);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		production_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, HimProductionActivity.class);
				in.putExtra("authorId", user.authorId);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		my_attentionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, MyAttentionActivity.class);
				in.putExtra("customerId", customerId);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		my_fansView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(HimHomepageActivity.this, MyFansActivity.class);
				in.putExtra("customerId", customerId);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		attention_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click within 500 ms of the last accepted click is rejected with a toast.
				if(isFastDoubleClick()){
					Toast.makeText(HimHomepageActivity.this, "亲，你慢点！", Toast.LENGTH_SHORT).show();
					return;   //这里发现它调用了return，所以就不会走下面的代码了
				}
				ImageView img=(ImageView)v;
				img=(ImageView)v;
				// The icon and isattention flip right away, before the request finishes. The
				// request's result does not change them back.
				if(isattention){
					cancelAttention(customerId);
					attention_iv.setImageResource(R.drawable.him_add_attention);
					isattention=false;
				}else{
					addAttention(customerId);
					attention_iv.setImageResource(R.drawable.him_clean_attention);
					isattention=true;
				}
			}
		});
	}
	
	/**
	 * Handles only the view with id R.id.back. It finishes with the same right-slide transition as
	 * onKeyDown.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		}
	}

	/**
	 * If the target id equals the current user's id from UserData, only the hint toast is shown
	 * and no request is sent. Otherwise the success toast appears before the request is made.
	 */
	private void addAttention(String customerId){
		if(customerId.equals(UserData.requestUserData(this))){
			Toast.makeText(HimHomepageActivity.this, AddFriendsActivity.HINT, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(HimHomepageActivity.this, "已添加关注", Toast.LENGTH_SHORT).show();
		new AsyncTask<String, Intent, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				String followId=params[0];
				Boolean b;
				try {
					// The customerId placeholder becomes the current user and followId becomes the
					// profile owner passed as params[0].
					String uri="http://api.comicfeed.example/mhapi/api/feed/addFollow?customerId=4&followId=1";
					uri=uri.replace("customerId=4", "customerId="+UserData.requestUserData(HimHomepageActivity.this)).
							replace("followId=1", "followId="+followId);
					String json=NetApi.getJSONdata(uri);
					JSONTokener jsonParser = new JSONTokener(json);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					String code = person.getString("code");
					// Any network or parse exception also yields false.
					if ("101".equals(code))
						b = true;
					else
						b = false;
				} catch (Exception e1) {
					b=false;
				}
				return b;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
				}else{	
				}
			}
			}.execute(customerId);
		}
	}
	
	/**
	 * Same request pattern as addAttention against the cancel endpoint, but without the
	 * self-check.
	 */
	private void cancelAttention(String customerId){
		Toast.makeText(HimHomepageActivity.this, "已取消关注", Toast.LENGTH_SHORT).show();
		new AsyncTask<String, Intent, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				String followId=params[0];
				Boolean b;
				try {
					String uri="http://api.comicfeed.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1";
					uri=uri.replace("customerId=4", "customerId="+UserData.requestUserData(HimHomepageActivity.this)).
							replace("followId=1", "followId="+followId);
					String json=NetApi.getJSONdata(uri);
					JSONTokener jsonParser = new JSONTokener(json);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					String code = person.getString("code");
					if ("101".equals(code))
						b = true;
					else
						b = false;
				} catch (Exception e1) {
					b=false;
				}
				return b;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
				}else{	
				}
			}
		}.execute(customerId);
	}
	
	/**
	 * Returns false for a null context or when there is no active network; otherwise returns the
	 * active network's isAvailable().
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	//查看大图
	private void LargerImager(String urlStr){
		// Passes the image URL under the "url" key. An exit animation of 0 leaves this activity
		// without an animation.
		Intent in = new Intent(this, LargerImager.class);
		in.putExtra("url", urlStr);
		startActivity(in);
		overridePendingTransition(R.anim.zoomax, 0);
	}
	
	// 从网络获取数据并填充
	private class GetDataTask extends AsyncTask<String, Intent, Boolean> {
		
		/**
		 * Fetches the profile for customerId through NetApi with two fixed extra arguments and
		 * parses it with GetReturnData. true only means no exception was thrown; user can still be
		 * null.
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			String customerId = arg0[0];
			Boolean b;
			try {
				String result = NetApi.getUserDataByCustomedId(customerId,"4","1");
				GetReturnData(result);
				b = true;
			} catch (Exception e) {
				b = false;
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Three outcomes: a profile fills the header; a parsed response without a profile asks
			// the user to refresh; an exception shows the failure toast.
			if (result){
				if(user == null){
					Toast.makeText(HimHomepageActivity.this, "请刷新下吧", Toast.LENGTH_SHORT).show();
				}else{
					fillViews(user);
				}
			}else{
				Toast.makeText(HimHomepageActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
				
		}
	}
	
	//用获取到的用户信息填充布局
	private void fillViews(com.dorvalor.rocket.entity.User user) {
		// Runs on the UI thread from GetDataTask.onPostExecute. It also starts the first list load
		// and the follow-status check, so neither begins until the profile has arrived.
		pb.setVisibility(View.GONE);
		followNumTv.setText(String.valueOf(user.followNum));
		fansNumTv.setText(String.valueOf(user.fansNum));
		// 昵称
		if (TextUtils.isEmpty(user.nickName) || "null".equals(user.nickName)) {
			// Fallback name formatted from R.string.user_default_name with the user's uid. It is
			// used when the nickname is empty or the literal "null".
			userNameTv.setText(getString(R.string.user_default_name, user.uid));
		} else {
			userNameTv.setText(user.nickName);
		}
		// 个性签名
		if (TextUtils.isEmpty(user.signature) || "null".equals(user.signature)) {
			signatureTv.setText(getString(R.string.no_signature));
		} else {
			signatureTv.setText(user.signature);
		}
		// vip等级
		if (user.vipLevel > 0) {
			// vipTv is written only when vipLevel is above 0. Otherwise just the crown is hidden,
			// and vipTv keeps its layout text.
			crownImg.setVisibility(View.VISIBLE);
			vipTv.setText(new StringBuilder().append(user.vipLevel).toString());
		} else {
			crownImg.setVisibility(View.GONE);
		}
		
		ImageLoader.getInstance().displayImage(user.avatarPic, iconImg,options_icon);
		// A fixed placeholder; no value for this field is loaded here.
		red_packetTv.setText("--");
		// The argument is the JSON text of the profile's own message list, not a URL;
		// FirstLoadData parses it as an array.
		firstloadTask = new FirstLoadDataTask();
		firstloadTask.execute(user.myMessageList);
		// Kept for initializePopup, which may run later when the user scrolls.
		authorId=user.authorId;
		
		if (user.authorId == null | "null".equals(user.authorId)) {
			production_btn.setVisibility(View.GONE);
		} else {
			production_btn.setVisibility(View.VISIBLE);
		}
		// Checks whether the current user already follows this profile, so the follow icon can
		// start in the right state.
		new GetAttentionStatusTask().execute(customerId);
	}
	
	/**
	 * 首次加载数据
	 * **/
 	public void FirstLoadData(String json) throws JSONException {
 		// Runs on the worker thread. It writes only loadedList; hotList is replaced later in
 		// onPostExecute. Unlike LoadData, the input is a bare array with no wrapping object.
 		DebugUtil.logVerbose(TAG, "json-->>" + json);
		JSONArray arrayJson = new JSONArray(json);
		loadedList=DynamicListEntity.LoadData(arrayJson);
		DebugUtil.logVerbose(TAG, "hotList.size-->>" + loadedList.size());
	}
    
    private FirstLoadDataTask firstloadTask;
    /**
     * First list load, taken from the profile response rather than from the feed endpoint. Any
     * failure is only logged, and the list stays empty.
     */
    private class FirstLoadDataTask extends AsyncTask<String, Intent, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			String json= arg0[0];
			Boolean b;
			try {
				// Order matters: setSsblist reads the loadedList that FirstLoadData builds, and
				// getMidList refreshes praise_list before the adapter draws praise icons.
				FirstLoadData(json);
				setSsblist();
				getMidList();
				b = true;
			} catch (Exception e) {
				b = false;
				DebugUtil.logVerbose(TAG, e.toString(), e);
				e.printStackTrace();
			}
			return b;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				// Swaps the lists directly here, since onPostExecute already runs on the UI
				// thread.
				hotList = loadedList;
				ssblist = loadedSsb;
				listAdapter.setData(hotList);				
			}
		}
	}
    
	/**
	 * Loads one feed page for a pull gesture. Unlike FirstLoadDataTask it does not reload
	 * praise_list.
	 */
	class MyListTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			String uri= arg0[0];
			try {
				LoadData(uri);
				setSsblist();
			} catch (Exception e) {
				Log.i("LoadData",e.toString());
				return false;
			}

			return true;

		}
		

		/**
		 * onRefreshComplete runs on both success and failure; without it the refresh animation
		 * would keep spinning.
		 */
		protected void onPostExecute(Boolean result) {
			// 如果数据加载完毕，停止刷新动画
			mPullRefreshListView.onRefreshComplete();

			if (result) {
				handler.sendEmptyMessage(1);				//只是发送数字，除此之外还可以发送一些其它信息，如Bundle
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	}
	
	private void showlist() {
		if (judge) {
			listview.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The response is an object whose "data" value holds an object with a "list" array. With 20
	 * rows shown and 20 more returned in append mode, loadedList ends with 40 rows, the old 20
	 * first.
	 */
	public void LoadData(String uri) throws Exception{				//涉及网络IO等耗时操作，不能放在主线程中
		String data = NetApi.getHeadlineData(uri);
		DebugUtil.logVerbose(TAG, "data-->>"+data);
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		// getString followed by a new tokenizer accepts "data" either as a nested object or as a
		// string that holds JSON.
		jsonParser = new JSONTokener(person.getString("data"));
		person = (JSONObject) jsonParser.nextValue();
		JSONArray arrayJson = new JSONArray(person.getString("list"));
		if (judge) {
			loadedList=DynamicListEntity.LoadData(arrayJson);
		} else {
			// Copies hotList instead of adding to it, so the list the adapter is drawing is never
			// changed from this worker thread.
			ArrayList<DynamicListEntity> more = new ArrayList<DynamicListEntity>(hotList);
			more.addAll(DynamicListEntity.LoadData(arrayJson));
			loadedList = more;
		}
	}
			
	/**
	 * [对hotlist的值进行对转化及正则处理] 
	 */
	private void setSsblist(){		
		// Builds a list parallel to loadedList: a styled span for content containing "#[face/", or
		// null. The adapter later looks up entries by the same index. It runs on the worker thread
		// and publishes the result only after the loop completes.
		ArrayList<SpannableStringBuilder> list=new ArrayList<SpannableStringBuilder>();				//该类的作用是处理字符串，添加或替换字符串内容
		TextView tv=new TextView(this);
		for(int i=0;i<loadedList.size();i++){
			if(loadedList.get(i).getContent().contains("#[face/")){
				SpannableStringBuilder ssb=handler(tv,loadedList.get(i).getContent());
				list.add(ssb);
			}else{
				list.add(null);
			}
		}
		loadedSsb = list;
	}

	/**
	 * Parses the content as HTML, copies it to a builder, clears all spans, and puts back each
	 * link as a MyURLSpan over the same range. Each face tag is then overlaid with an ImageSpan
	 * decoded from the app's assets. Matching runs on sp's text, which equals sb's text, so the
	 * offsets line up.
	 */
	private SpannableStringBuilder handler(final TextView gifTextView, String content) {
		Log.e("tag", content);
		Spanned sp = Html.fromHtml(content);
		SpannableStringBuilder sb = new SpannableStringBuilder(sp);
		int end = sb.length();
		URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	    sb.clearSpans();		//去掉一些不需要的样式，因为处理过后会导致样式重叠，导致bug
	    for (URLSpan url : urls) {
	    	MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
	    	sb.setSpan(myURLSpan, sp.getSpanStart(url),
	    	sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    }
		// Needs exactly three digits, so "#[face/png/f_static_12.png]#" does not match and stays
		// as plain text.
		String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(sp.toString());
		while (m.find()) {
			String tempText = m.group();
			// "#[face/png/f_static_012.png]#" loses its "#[" and "]#" to give
			// "face/png/f_static_012.png", then "face/png" is replaced with
			// Constants.PNG_EXPRESSION to form the asset path.
			String png = tempText.substring("#[".length(), tempText.length() -"]#".length())
								.replace("face/png", Constants.PNG_EXPRESSION);
			DebugUtil.logVerbose(TAG, png);
			try {
				// If the asset is missing, open throws IOException, which is printed, and the tag
				// text stays visible.
				sb.setSpan(new ImageSpan(this,BitmapFactory.decodeStream(getAssets().open(png))),
								m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				continue;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb;
	}
    
	/**
	 * The link's URL string is passed unchanged as the customerId of a new instance of this
	 * activity, so a tap on a link in a post opens another profile.
	 */
	private class MyURLSpan extends ClickableSpan{			//该类的作用为点击超链接事件
    	   private String mUrl;
    	   MyURLSpan(String url) {
	             mUrl = url;
    	   }
    	   @Override
	       public void onClick(View widget) {
    		   Intent in = new Intent(HimHomepageActivity.this, HimHomepageActivity.class);
    		   in.putExtra("customerId", mUrl);
    		   in.putExtra(BACK_BTN_TEXT, "个人主页");
	    	   startActivity(in);
	    	   overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    	   }
    	}
	
	
	/**
	 * hotlist数据填充器
	 * **/
	private class listBaseAdapter extends BaseAdapter{
		/**
		 * sdf and time are recreated or overwritten on every getView call; they hold no state
		 * between rows.
		 */
		SimpleDateFormat sdf;
		private ArrayList<DynamicListEntity> list;
		String time;
		//列表中图片的宽度
		private int img_width;

		/**
		 * Image width is the screen width minus the list margin on both sides; for example 1080 −
		 * 2×24 = 1032 pixels.
		 */
		public listBaseAdapter(){
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int list_margin=(int)getResources().getDimension(R.dimen.friends_listview_margin);
			img_width = wm.getDefaultDisplay().getWidth()-list_margin*2;
		}
		
		/**
		 * Replaces the reference and redraws. Before the first load list is null, and getCount
		 * returns 0 for it.
		 */
		public void setData(ArrayList<DynamicListEntity> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int tposition = position;
			View view=convertView;
			final Holder holder;
			if(convertView == null){
				view = View.inflate(HimHomepageActivity.this, R.layout.choiceness_two_layout, null);
				holder = new Holder();
				holder.clicklayout=(LinearLayout)view.findViewById(R.id.clicklayout);
				holder.feature_layout=(LinearLayout)view.findViewById(R.id.feature_layout);
				holder.user_img = (ImageView) view.findViewById(R.id.user_img);
				holder.nickName = (TextView)view.findViewById(R.id.nickName);
				holder.sendTime = (TextView)view.findViewById(R.id.sendTime);
				holder.content = (TextView)view.findViewById(R.id.content);
				holder.album_name = (TextView)view.findViewById(R.id.album_name);
				holder.album_author_name = (TextView)view.findViewById(R.id.album_author_name);
				holder.albumCover = (ImageView)view.findViewById(R.id.albumCover);
				holder.album_text = (TextView)view.findViewById(R.id.album_text);
				holder.img_layout = (ImageView) view.findViewById(R.id.img_gv);
				holder.img_sum_tv = (TextView) view.findViewById(R.id.img_sum_tv);
				holder.good_tv=(TextView)view.findViewById(R.id.good_tv);
				holder.comment_tv=(TextView)view.findViewById(R.id.comment_tv);
				holder.transpond_tv=(TextView)view.findViewById(R.id.transpond_tv);
				holder.good_ll=(LinearLayout)view.findViewById(R.id.good_ll);
				holder.comment_ll=(LinearLayout)view.findViewById(R.id.comment_ll);
				holder.transpond_ll=(LinearLayout)view.findViewById(R.id.transpond_ll);
				holder.good_iv=(ImageView)view.findViewById(R.id.good_iv);
				view.setTag(holder);
			}else{
				holder = (Holder) view.getTag();
			}
			ImageLoader.getInstance().displayImage(list.get(position).getIcon(),holder.user_img,options_icon);
			holder.nickName.setText(list.get(position).getNickName());		
			sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
			// sendTime is epoch milliseconds as a string. A non-numeric value makes Long.parseLong
			// throw. The formatted text then goes through DateFormatUtil.getBeforeDate.
			time = sdf.format(new Date(Long.parseLong(list.get(position).getSendTime())));
			time=DateFormatUtil.getBeforeDate(time);
			holder.sendTime.setText(time);
			if("".equals(list.get(position).getContent())){
				holder.content.setVisibility(View.GONE);
			}else{
				holder.content.setVisibility(View.VISIBLE);
				// Uses the prebuilt span at the same index in ssblist. Any exception is caught,
				// and the recycled view keeps whatever text it had.
				if(list.get(position).getContent().contains("#[face/")){
					try{
					holder.content.setText(ssblist.get(position));
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					Log.e("tag", list.get(position).getContent());
					holder.content.setText(Html.fromHtml(list.get(position).getContent()));
					// Plain content also has its links rebuilt as MyURLSpan, so a tap opens a
					// profile instead of the link's default handling.
					holder.content.setMovementMethod(LinkMovementMethod.getInstance());			//如果不设置这个，无法响应超链接点击时间
					CharSequence text = holder.content.getText();
					if (text instanceof Spannable) {
						int end = text.length();
						Spannable sp = (Spannable) holder.content.getText();
						URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
						SpannableStringBuilder style=new SpannableStringBuilder(text);
					    style.clearSpans();		//去掉一些不需要的样式，因为处理过后会导致样式重叠，导致bug
					    for (URLSpan url : urls) {
					    	MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
					    	style.setSpan(myURLSpan, sp.getSpanStart(url),
					    	sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					    }
					    holder.content.setText(style);
					}
				}
			}
			//这里判断专辑信息是否为空
			if("0".equals(list.get(position).getAlbumId())||"".equals(list.get(position).getAlbumId())||list.get(position).getAlbumId()==null){
				holder.feature_layout.setVisibility(View.GONE);
			}else{
				holder.feature_layout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(list.get(position).getAlbum().coverPic,holder.albumCover,options_cover);			//给ImageView加载图片
				holder.album_name.setText(list.get(position).getAlbum().name);
				holder.album_author_name.setText(list.get(position).getAlbum().author);
				String text=list.get(position).getAlbum().descriptions;
				// For example, a 55-character description becomes its first 40 characters plus
				// "...".
				if(text.length()>album_text_size){
					text=text.substring(0, album_text_size)+"...";
				}
				holder.album_text.setText(text);
			}
			
			// Final copy of the holder that the image and praise callbacks capture.
			final Holder tholder=holder;
			// Empty, null or literal "null" pic values hide both the image and the count label.
			if("".equals(list.get(position).getPic())||list.get(position).getPic()==null || "null".equals(list.get(position).getPic())){
				holder.img_layout.setVisibility(View.GONE);
				holder.img_sum_tv.setVisibility(View.GONE);
			}else{
				holder.img_layout.setVisibility(View.VISIBLE);
				holder.img_sum_tv.setVisibility(View.VISIBLE);
				// pic holds comma-separated URLs. Only the first one is shown, and the count label
				// appears only when there are two or more.
				String[] pics=list.get(position).getPic().split(",");
				if(pics.length>1){
					holder.img_sum_tv.setVisibility(View.VISIBLE);
					holder.img_sum_tv.setText(getString(R.string.hot_img_sum, pics.length));
				}else{
					holder.img_sum_tv.setVisibility(View.GONE);
				}
				ImageLoader.getInstance().displayImage(pics[0],holder.img_layout,options_img,
					new ImageLoadingListener() {
				    	@Override
				    	public void onLoadingStarted(String imageUri, View view) {
				    		// While loading, the image takes a placeholder size of full width by
				    		// half width.
				    		tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width,img_width/2));
				    	}
				    	
				    	@Override
				    	public void onLoadingFailed(String imageUri, View view,
				    			FailReason failReason) {
				    	}

				    	@Override
				    	public void onLoadingComplete(String uri, View view,
				    			Bitmap bitmap) {
				    		int bitmap_W=bitmap.getWidth();
			    			int bitmap_H=bitmap.getHeight();
			    			DebugUtil.logVerbose(TAG, "width:"+bitmap_W+",height:"+bitmap_H);
			    			// Height keeps the bitmap's aspect ratio: a 800×600 bitmap at width
			    			// 1032 gets a height of 1032×600/800 = 774.
			    			tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width,img_width*bitmap_H/bitmap_W));
				    	}

				    	@Override
				    	public void onLoadingCancelled(String uri, View view) {
				    	}
	    		});
			}
			holder.good_tv.setText(String.valueOf(list.get(position).getUpCount()));
			holder.comment_tv.setText(String.valueOf(list.get(position).getCommentCount()));
			holder.transpond_tv.setText(String.valueOf(list.get(position).getReCount()));
			// The praised icon depends only on whether the post's mid is in praise_list.
			if(praise_list.contains(list.get(tposition).getMid())){
				holder.good_iv.setImageResource(R.drawable.praise);
			}else{
				holder.good_iv.setImageResource(R.drawable.dynamic_praise_one);
			}
			
			// The label and model count increase at once. The mid enters praise_list only when
			// PraiseTask succeeds, so another tap before then is accepted again.
			holder.good_ll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(!praise_list.contains(list.get(tposition).getMid())){
            			Toast.makeText(HimHomepageActivity.this, "赞", Toast.LENGTH_SHORT).show();
						// Scales to 1.4× around the icon's center for 400 ms, then reverses once,
						// for about 800 ms in total.
						ScaleAnimation an=new ScaleAnimation(1f, 1.4f,1f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						an.setDuration(400);
						an.setRepeatCount(1);
						an.setRepeatMode(Animation.REVERSE);
						tholder.good_iv.startAnimation(an);
						tholder.good_tv.setText(String.valueOf(Integer.parseInt(tholder.good_tv.getText().toString())+1));
						new PraiseTask().execute(list.get(tposition).getMid());
						list.get(tposition).setUpCount(list.get(tposition).getUpCount()+1);
					}else{
						Toast.makeText(HimHomepageActivity.this, "已赞过了", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// Opens the post details with isComment set, as opposed to the plain detail opens
			// below.
			holder.comment_ll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent in = new Intent(HimHomepageActivity.this,HotParticularsActivity.class);	
					in.putExtra("mid", list.get(tposition).getMid());
					in.putExtra("isComment", true);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			
			holder.transpond_ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the row's count label and position, so a successful forward can
					// increase both the label and the model.
					open_transpond_dialog(tholder.transpond_tv, list.get(tposition).getMid(),tposition);
				}
			});
			
			holder.feature_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HimHomepageActivity.this, AlbumDetailActivity.class);
					// albumId is parsed as an int. Ids "0", "" and null never reach here because
					// the album block is hidden for them.
					intent.putExtra("extra_albumid",Integer.parseInt(list.get(tposition).getAlbumId()));
					intent.putExtra("extra_albumname",list.get(tposition).getAlbum().name);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			
			holder.clicklayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(HimHomepageActivity.this,HotParticularsActivity.class);		//此处是一个intent意图，抽象地描述将要执行的操作，startActivity的参数为一个intent对象
					in.putExtra("mid", list.get(tposition).getMid());
					startActivity(in);
				}
			});
			
			holder.img_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugUtil.logVerbose(TAG, "img_url="+list.get(tposition).getPic());
					Intent in = new Intent(HimHomepageActivity.this,HotImageExamine.class);
					in.putExtra("position", 0);
					// Sends every URL of the post and starts the viewer at the first one.
					in.putExtra("pic_urls", list.get(tposition).getPic().split(","));
					startActivity(in);
				}
			});
			
			holder.content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(HimHomepageActivity.this,HotParticularsActivity.class);
					in.putExtra("mid", list.get(tposition).getMid());
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			
			return view;
		}
		
	}
		
	/**
	 * Caches one row's views so getView skips findViewById on recycled rows.
	 */
	private static class Holder{
		LinearLayout clicklayout,feature_layout;
		ImageView user_img,good_iv;
		TextView nickName, sendTime,content,album_text;
		TextView album_name,album_author_name;
		ImageView albumCover;
		ImageView img_layout;
		TextView good_tv,comment_tv,transpond_tv;
		LinearLayout good_ll,comment_ll,transpond_ll;
		TextView img_sum_tv;
	}

	/**
	 * Sends a praise for one post. On success it records the mid in memory and in local storage.
	 */
	class PraiseTask extends AsyncTask<String, Integer, Boolean> {
		String mid;
		private ContentValues cv;

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Kept in a field so onPostExecute can record the mid after the request.
			mid = arg0[0];
			Boolean b;
			try {
				// Placeholders become the current user's id and the post's mid.
				String uri="http://api.comicfeed.example/mhapi/api/feed/up?customerId=12&mid=317"
						.replace("customerId=12", "customerId="+UserData.requestUserData(HimHomepageActivity.this))
						.replace("mid=317", "mid="+mid);
				String json = NetApi.praise(uri);
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				if ("101".equals(code))
					b = true;
				else
					b = false;
			} catch (Exception e1) {
				b=false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean hold) {
			if(hold) {
				// Adding to praise_list switches the icon on the next redraw, and saving
				// IsPraiseEntity lets getMidList find the praise on a later first load.
				praise_list.add(mid);
				cv=new ContentValues();
				IsPraiseEntity ipe=new IsPraiseEntity();
				ipe.mid=mid;
				IsPraiseEntity.save(HimHomepageActivity.this, ipe, cv);
			}
		}
	}
	
	/**
	 * Reads every row of the local "dynamic_list_entry" table and replaces praise_list with the
	 * mids IsPraiseEntity extracts. It runs on FirstLoadDataTask's worker thread and closes the
	 * cursor afterwards.
	 */
	private void getMidList(){
		Cursor albumCursor=DbService.query(HimHomepageActivity.this, "dynamic_list_entry", null, null, null, null);
		praise_list=IsPraiseEntity.getMidList(albumCursor);
		albumCursor.close();
	}
	
	private static class Holder_two{
		ImageView iv;
	}
	
	/**
	 * Grid adapter for a post's images. Each cell is a square of hot_img_width, and a tap opens
	 * the image viewer at that cell's index.
	 */
	private class hot_img_Adapter extends BaseAdapter{
		String[] pic_urls;
		int hot_img_width;
		
		public hot_img_Adapter(String[] pic_urls, int hot_img_width) {
			this.pic_urls=pic_urls;
			this.hot_img_width=hot_img_width;
		}
		
		@Override
		public int getCount() {
			return pic_urls == null ? 0 : pic_urls.length;
		}
		@Override
		public Object getItem(int position) {
			return pic_urls[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DebugUtil.logVerbose(TAG, position+"");
			View view=convertView;
			final int tposition = position;
			Holder_two holder;
			if(convertView == null){
				view = View.inflate(HimHomepageActivity.this, R.layout.hot_gv_item, null);
				holder = new Holder_two();
				holder.iv = (ImageView)view.findViewById(R.id.hot_img);
				LayoutParams para;
				para = holder.iv.getLayoutParams();
				// Width and height are set equal, so every thumbnail is square.
				para.height = hot_img_width;
				para.width = hot_img_width;
				holder.iv.setLayoutParams(para);
				holder.iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(HimHomepageActivity.this,HotImageExamine.class);
						in.putExtra("position", tposition);
						in.putExtra("pic_urls", pic_urls);
						startActivity(in);
					}
				});

				view.setTag(holder);
			}else{
				holder = (Holder_two) view.getTag();
			}
			ImageLoader.getInstance().displayImage(pic_urls[position],holder.iv,options_img);
			
			return view;
		}
	}
	
	/**
	 * 专辑详情页的评论对话框
	 * **/
	private void publish_comment(final Button tv, final String mid, final int position){
		// Builds a full-width comment dialog at the bottom of the screen, with a live character
		// counter. Sending runs commentTask for the given mid, position and count label.
		final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);						//使用带style参数的构造方法
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		//将发布评论界面与本类建立联系
		View view = inflater.inflate(R.layout.publish_comment_dialog, null);						
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, params);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);			//设置文件显示在界面的底部
		Button abolish = (Button) view.findViewById(R.id.abolish);
		abolish.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Consumes every touch: pressed look on down, then restore and dismiss on up.
					v.setBackgroundResource(R.drawable.white_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.white_default);
					dialog.dismiss();
				}
				return true;
			}
		});
		final TextView words_astrict=(TextView)view.findViewById(R.id.words_astrict);
		words_astrict.setText(String.valueOf(words));
		final Button send = (Button) view.findViewById(R.id.send);
		final EditText comment_text=(EditText)view.findViewById(R.id.comment_text);			//要声明为final类型
		comment_text.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text disables sending and shows the inactive style.
				if("".equals(""+comment_text.getText())){
					if_usable=false;
					send.setBackgroundResource(R.drawable.white_press);
					send.setTextColor(getResources().getColor(R.color.send));
				}else{
					if_usable=true;
					send.setBackgroundResource(R.drawable.blue_default);		//drawable文件夹下的资源，根据需要见过的大小加在资源名称后
					send.setTextColor(Color.WHITE);
				}
				// With a limit of 100, 95 characters leave 5 and the counter turns red. 103
				// characters are cut back to 100, and that setText triggers this method again with
				// a surplus of 0.
				int surplus=words-comment_text.getText().toString().length();
				if(surplus<10){
					words_astrict.setTextColor(Color.RED);
				}else{
					words_astrict.setTextColor(Color.BLACK);
				}
				if(surplus<0){
					String text=comment_text.getText().toString().substring(0, 100);
					comment_text.setText(text);
					words_astrict.setText("0");
					Toast.makeText(HimHomepageActivity.this, "已经达到最大字数限制", Toast.LENGTH_SHORT).show();
				}else{
					words_astrict.setText(String.valueOf(surplus));
				}
			}
		});
		
		send.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					// Touches are still consumed while sending is disabled, so the button does
					// nothing until text exists.
					if(if_usable){
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.drawable.blue_press);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundResource(R.drawable.blue_default);
							new commentTask(mid, tv, position).execute(comment_text.getText().toString());
							dialog.dismiss();
							// Reset so a second tap cannot send again from the same dialog.
							if_usable=false;
						}
					}
				return true;
			}
		});
	
		// The window width is set after show(), stretching the dialog to the display width.
		dialog.show();
		// 宽度尽可能占满手机分辨率宽度
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth(); // 设置宽度确保占满
		dialog.getWindow().setAttributes(lp);
		//弹出软键盘
		Timer timer=new Timer();
		 // Shows the keyboard for the text box 200 ms later, after the dialog has been shown.
		 timer.schedule(new TimerTask() {
			 @Override
			 public void run() {
				 InputMethodManager inputManager = (InputMethodManager) comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				 inputManager.showSoftInput(comment_text, 0);
			 }
		},200); //延迟0.2秒执行
	}
	
	/**
	 * Full-width bottom dialog for forwarding one post with optional text; empty text is sent as
	 * well. Releasing the send button dismisses the dialog and posts in the background. position
	 * indexes hotList.
	 */
	private void open_transpond_dialog(final TextView tv,final String mid, final int position){
		final Dialog dialog = new Dialog(HimHomepageActivity.this, R.style.FullScreenDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view = inflater.inflate(R.layout.dynamic_transpond_dialog, null);						
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, params);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);			
		final Button send = (Button) view.findViewById(R.id.send);
		final EditText comment_text=(EditText)view.findViewById(R.id.comment_text);
		send.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.blue_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.blue_default);
					dialog.dismiss();
					
					new AsyncTask<String, Intent, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							Boolean b;
							try {
								b=transpond(comment_text.getText().toString(), mid);
							} catch (Exception e) {
								e.printStackTrace();
								b=false;
							}
							return b;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							if(result){
								Toast.makeText(HimHomepageActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
								// Both the model and the visible label increase, so a recycled row
								// later shows the new count as well.
								hotList.get(position).setReCount(hotList.get(position).getReCount()+1);
								tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString())+1));
							}else{
								Toast.makeText(HimHomepageActivity.this, "转发失败", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute("");
				}
			return true;
			}
		});
		dialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth(); 
		dialog.getWindow().setAttributes(lp);
		Timer timer=new Timer();
		timer.schedule(new TimerTask() {
		@Override
		public void run() {
			 InputMethodManager inputManager = (InputMethodManager) comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			 inputManager.showSoftInput(comment_text, 0);
		}
		},200); //延迟0.2秒执行
	}
	
	//转发动态
	private Boolean transpond(String content, String mid) throws Exception {
		// The text is URL-encoded as UTF-8, so "hi there" is sent as "hi+there". forward carries
		// the post's mid. Exceptions go to the caller, which treats them as failure.
		String uri="http://api.comicfeed.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0";
		uri=uri.replace("customerId=4", "customerId="+UserData.requestUserData(this))
				.replace("content=1", "content="+URLEncoder.encode(content, "utf-8"))
				.replace("forward=0", "forward="+mid);
		String json=NetApi.getJSONdata(uri);
		JSONTokener jsonParser = new JSONTokener(json);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String code = person.getString("code");
		if ("101".equals(code))
			return true;
		else
			return false;
	}
	
	/**
	 * [评论任务类] 
	 */
	private class commentTask extends AsyncTask<String, Intent, Boolean> {
		/**
		 * The label, mid and position come from the caller, because doInBackground receives only
		 * the comment text.
		 */
		TextView tv;String mid;int position;
		public commentTask(String mid,Button tv,int position ) {
			this.mid = mid;
			this.tv= tv;
			this.position = position;
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			String comment= arg0[0];
			try {
				String uri="http://api.comicfeed.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0";
						String url = uri.replace("customerId=4", "customerId="+UserData.requestUserData(HimHomepageActivity.this))
						.replace("content=1", "content="+URLEncoder.encode(comment, "utf-8"))
						.replace("mid=317", "mid="+mid);
				String data = NetApi.send_comment(url);
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				// Only "101" returns true; any exception is swallowed and gives false.
				if ("101".equals(code))
					return true;
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the label goes up by one and the post's detail screen opens.
			if (result) {
				hotList.get(position).setUpCount(hotList.get(position).getUpCount()+1);
				Toast.makeText(HimHomepageActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
				tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString())+1));
				Intent in = new Intent(HimHomepageActivity.this,HotParticularsActivity.class);
				in.putExtra("mid", mid);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		}
	}
	
	/**
	 * [检索当前用户是否已关注TA] 
	 */
	private class GetAttentionStatusTask extends AsyncTask<String, Intent, Boolean> {
		/**
		 * Any exception counts as "not following". The icon changes only on true; otherwise it
		 * keeps its layout default.
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean b;
			try {
				b=LoadRecommendData(arg0[0]);
			} catch (Exception e) {
				e.printStackTrace();
				b=false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			DebugUtil.logVerbose(TAG, "检查结果："+result);
			if (result){
				attention_iv.setImageResource(R.drawable.him_clean_attention);
				isattention=true;
			}else{
				isattention=false;
			}		
		}
	}
	
    /**
     * Fetches the current user's follow list with the size parameter raised from 20 to 2000, then
     * scans each entry's customerId for cuid. Only that single page of results is checked.
     */
    public Boolean LoadRecommendData(String cuid) throws Exception{				//涉及网络IO等耗时操作，不能放在主线程中
    	DebugUtil.logVerbose(TAG, "LoadRecommendData_customerId"+cuid);
    	String uri="http://api.comicfeed.example/mhapi/api/feed/follow/user?customerId=4&page=1&size=20";
		uri=uri.replace("customerId=4", "customerId="+UserData.requestUserData(this)).replace("size=20", "size=2000");
		DebugUtil.logVerbose(TAG, "LoadRecommendData:"+uri);
		JSONArray arrayJson;
		arrayJson = JsonAnalysisHelp.getListJson(uri);
		String id;
		for (int i = 0; i < arrayJson.length(); i++) {
			JSONObject object = (JSONObject) arrayJson.get(i);
			id = JsonAnalysisHelp.getJsonValue(object, "customerId");
			if(id.equals(cuid)){
				return true;
			}
		}
		return false;
	}
    
	/**
	 * Static, so all instances of this activity share it.
	 */
	private static long lastClickTime;
	  
	/**
	 * Clicks at t, t+300 and t+600 ms: the second returns true and leaves lastClickTime unchanged,
	 * and the third is 600 ms after the first, so it is accepted. The 0 < timeD test also accepts
	 * a click when the clock reads the same or earlier.
	 */
	public static boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();  
	    long timeD = time - lastClickTime;//点击2次事件的时间间隔
	    if ( 0 < timeD && timeD < 500) {     
	        return true;     
	    }     
	    lastClickTime = time;     
	    return false;     
	}  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A single back press finishes with the right-slide transition. Repeats from a held key go
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	//滚动条监听
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//这个函数我们这不需要用啦
	}
	
	/**
	 * Does nothing while the first visible item is at the top. After that, the popup is shown
	 * under title_bar once the menu bar reaches the title area, and dismissed once it moves back
	 * down.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem>0 && popup_ll!=null){
			int location[] = new int[2];
			popup_ll.getLocationOnScreen(location);
			// With a 50-pixel status bar and a 144-pixel header dimension, the popup appears when
			// the menu bar's top is at y ≤ 194.
			if(location[1]<=getStatusBarHeight()+getResources().getDimension(R.dimen.cartoon_header_height)){
				if(popup==null)initializePopup();
				Log.i(TAG,"进入了判断");
				//弹出popup窗口
				popup.showAsDropDown(title_bar);
			}else{
				if(popup!=null && popup.isShowing())popup.dismiss();
			}
		}
	}
	
	/**
	 * Top of the window's visible frame, which equals the status bar height when one is shown.
	 */
	@SuppressWarnings("deprecation")
	public int getStatusBarHeight(){
		Rect r = new Rect();  
		Window w = getWindow();  
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent counts the time this screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

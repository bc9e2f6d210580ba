/*
 * Shows a paged feed of popular posts from a JSON web API in a pull-to-refresh list, and lets the
 * user praise, comment on and forward posts. A load starts from onActivityCreated, from either
 * pull direction or from the refresh button, and each one runs HotListTask. Its background step
 * fetches JSON (falling back to a SharedPreferences copy), parses it into hotList, prebuilds
 * emoticon text into the index-aligned ssblist and reloads praised post ids from the local
 * database. Its onPostExecute closes the refresh header and posts a message to handler, which
 * passes hotList to listBaseAdapter. The judge flag and the page counter decide whether a load
 * replaces the list from page 1 or appends the next page, and whether a bad response falls back to
 * the cache.
 */
package com.dorvalor.rocket.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.HimHomepageActivity;
import com.dorvalor.rocket.HotImageExamine;
import com.dorvalor.rocket.HotParticularsActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.entity.IsPraiseEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;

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
 * 热门动态Fragment页面
 */
public class FriendsCartoonHotFragment extends Fragment{
	private static final String TAG = DebugUtil.makeTag(FriendsCartoonHotFragment.class);

	/**
	 * Passed as the back-button text when a row opens a user's homepage through the avatar or the
	 * nickname.
	 */
	private static String HOT_TEXT = "热门";
	/**
	 * Maximum number of album description characters shown in a row before it is cut and "..." is
	 * added; a 50-character description shows its first 40 characters plus "...".
	 */
	public static int album_text_size = 40;
	/**
	 * Toast text shown when the user taps forward on a post whose userId matches the current user.
	 */
	public static String HINT = "该条动态是您自己发的，试试转发他人的动态吧";
	protected AlbumEntity mAlbum;
	/**
	 * Rows of the feed; LoadData replaces this reference with a newly built list instead of
	 * changing the old one, and the adapter gets the new list through handler message 1.
	 */
	private ArrayList<DynamicListEntity> hotList = new ArrayList<DynamicListEntity>();
	private PullToRefreshListView listview;
	/** Also run by hand after setRefreshing(): PullToRefresh 2.1.1 starts it only on a finger pull. */
	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener;
	private ProgressBar pb;
	/**
	 * Holds the last cached feed response under the key "json"; FetchData reads it when offline or
	 * when a page-1 request fails.
	 */
	private SharedPreferences sp;
	private listBaseAdapter listAdapter;
	private DisplayImageOptions options_icon;
	private DisplayImageOptions options_cover;
	private DisplayImageOptions options_img;
	/**
	 * Shared ContentValues: saveAlbumDB clears and reuses it, while PraiseTask assigns a fresh
	 * instance before saving.
	 */
	private ContentValues cv = new ContentValues();
	private JSONObject temp;
	/**
	 * Comment length limit; the counter in the comment dialog starts at this value and counts
	 * down.
	 */
	private int words = 100;
	/**
	 * Parallel to hotList by index: entries hold prebuilt span text for posts containing
	 * "#[face/", and are null for all other posts.
	 */
	private ArrayList<SpannableStringBuilder> ssblist;
	/**
	 * Set by the comment dialog's text watcher when the field is non-empty; the send button
	 * ignores touches while it is false.
	 */
	private Boolean if_usable = false;
	private ImageView refresh_btn;
	private Animation operatingAnim;
	private Boolean isRefresh;
	private int cardinality = 2;
	/**
	 * Mids of posts the user has praised, loaded from the "dynamic_list_entry" table on each list
	 * load and extended by PraiseTask after a successful praise.
	 */
	private List<String> praise_list = new ArrayList<String>();
	/**
	 * Holds only the task started from onActivityCreated, so onDestroy can cancel it; tasks
	 * started by pulls are not kept here.
	 */
	private HotListTask listTask;
	/**
	 * True when the next load starts again from page 1 and replaces the list; false when it
	 * appends the next page. FetchData also reads it to choose between the cache fallback and
	 * throwing.
	 */
	private boolean judge;
	private String uri;
	private Resources res;
	/**
	 * Message 1 hides the progress bar and hands hotList to the adapter; message 2 shows the
	 * failure toast. HotListTask.onPostExecute sends one or the other.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				pb.setVisibility(View.GONE);
				listAdapter.setData(hotList);
				break;
			case 2:
				Toast.makeText(getActivity(), "我要挂了，正在抢救...", 0).show();
				break;
			}
		}
	};
	
	/**
	 * Keeps the listener in refreshListener as well as registering it, so the refresh button and
	 * onActivityCreated can call onPullDownToRefresh directly.
	 */
	private void init(){
		listview.setOnRefreshListener(refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no network no task will call onRefreshComplete, so delayFewer closes the
				// pull header itself.
				if (!isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力", 0).show();
					delayFewer();
				} else {
					isRefresh = true;
					judge = true;
					// Pull-down starts again at page 1, and judge = true makes LoadData replace
					// the list rather than append to it.
					page = 1;
					uri = "http://api.comicfeed.example/mhapi//api/feed/hot?customerId=4&page=1&size=20"
							.replace("customerId=4", "customerId=" + requestUserData());
					new HotListTask().execute(uri);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力", 0).show();
					delayFewer();
				} else {
					isRefresh = true;
					// Page advances before the request, so after a fresh load the first pull-up
					// asks for page=2 and the second asks for page=3.
					page++;
					uri = "http://api.comicfeed.example/mhapi//api/feed/hot?customerId=4&page=1&size=20"
							.replace("customerId=4", "customerId=" + requestUserData())
							.replace("page=1", "page=" + page);
					// judge = false makes LoadData copy the current rows and append the new page,
					// and makes FetchData throw on a bad response instead of reading the cache.
					judge = false;
					new HotListTask().execute(uri);
				}
			
			}
		});
		
	}
	
	/**
	 * Closes the refresh header one second later, through a Handler bound to the calling thread's
	 * looper.
	 */
	private void delayFewer(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listview.onRefreshComplete();
			}
		}, 1000);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	DebugUtil.logVerbose(TAG, "onCreateView");
        // The list view must be found before init() registers its listener, and before setMode
        // enables pulling from both the top and the bottom.
        View view = View.inflate(getActivity(), R.layout.friends_cartoon_hot_layout, null);
        refresh_btn = (ImageView) view.findViewById(R.id.refresh_btn);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        listview = (PullToRefreshListView) view.findViewById(R.id.listview);
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        init();
        initOptions();
        // The first load replaces the (empty) list rather than appending to it.
        judge = true;
		// sp must exist before any HotListTask runs, because FetchData reads it and cachedata
		// writes it.
		sp = getActivity().getSharedPreferences("FriendsCartoonHotData", Context.MODE_PRIVATE);
		// The adapter constructor reads res, which onCreate sets, so onCreate must already have
		// run.
		listAdapter = new listBaseAdapter();
		listview.setAdapter(listAdapter);
        // This page-1 URL is what onActivityCreated passes to the initial HotListTask.
        uri = "http://api.comicfeed.example/mhapi//api/feed/hot?customerId=4&page=1&size=20"
				.replace("customerId=4", "customerId=" + requestUserData());
		// Spin animation for the refresh button; a linear interpolator gives a constant rotation
		// speed, and HotListTask clears it after a load.
		operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
        initClick();
        return view;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	isRefresh = false;
    	// res is stored here because listBaseAdapter's constructor uses it to read the list
    	// margin.
    	res = getActivity().getResources();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	isRefresh = false;
    }
    
    private void showlist(){
		// Re-attaching the adapter rebinds every row, while notifyDataSetChanged only refreshes
		// the views already attached.
		if (judge) {
			listview.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
		
	}
    
    private void initOptions() {
		// The three option sets differ only in the placeholder drawable (avatar, album cover, post
		// image), which is used while loading, for an empty URI and on failure; results are cached
		// in memory and on disk.
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max)
				.showImageForEmptyUri(R.drawable.default_head_max)
				.showImageOnFail(R.drawable.default_head_max).cacheInMemory(true)
				.cacheOnDisc(true).build();
		options_cover = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		options_img = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.item_img_bg)
		.showImageForEmptyUri(R.drawable.item_img_bg)
		.showImageOnFail(R.drawable.item_img_bg).cacheInMemory(true)
		.cacheOnDisc(true).build();
	}
    
    private String requestUserData() {
		// Stays empty when the "user" table has no rows, so request URLs then end up with an empty
		// customerId value.
		String uid = new String();
		Cursor cartoonCursor = DbService.query(getActivity(), "user",
				null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			User user = User.parseCursor(cartoonCursor);
			// Appending "" turns the uid into its string form for URL building.
			uid = user.uid + "";
		}
		// The cursor is closed on both paths, because the read happens inside the if.
		cartoonCursor.close();
		return uid;
	}
    
    /**
	 * 获取json数据
	 * 
	 * @param url
	 * @throws JSONException
	 */
	private String FetchData(String url) throws JSONException {
		// Returns raw response JSON. If the request fails or the code is not "101", a page-1 load
		// (judge true) falls back to the cached copy. A pull-up load throws instead, so
		// HotListTask reports failure rather than appending the cached first page again.
		String data = "";
		if (!NetworkUtils.isNetworkConnected(getActivity())) {// 如果没有网络份情况
			DebugUtil.logVerbose(TAG, "无网络");
			data = sp.getString("json", "");// 从缓存文件里读取数据
		} else {
			data = NetApi.getHeadlineData(url);// 从网络获取数据
			if (!"ERROR".equals(data)) {// 验证返回的数据是否是预期格式
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				if ("101".equals(code)) {// 如果格式有效
					JSONTokener jsonParser1 = new JSONTokener(
							person.getString("data"));
					String list = ((JSONObject) jsonParser1.nextValue())
							.getString("list");
					// Only a response whose data.list is non-empty is offered to the cache; an
					// empty list is still returned and simply adds no rows.
					if (list != null && !"[]".equals(list) && !"null".equals(list)) {// 如果服务器上有有效数据
						DebugUtil.logVerbose(TAG, "验证格式后保存数据：" + data);
						cachedata(data);
					}
				} else {// 如果格式无效
					if (!judge) {
						throw new JSONException("ERROR");
					}
					data = sp.getString("json", "");// 从缓存文件里读取数据
				}
			} else {// 如果没有数据
				if (!judge) {
					throw new JSONException("ERROR");
				}
				data = sp.getString("json", "");// 从缓存文件里读取数据
			}
		}
		return data;
	}
	
	/**
	 * Parses data.list into DynamicListEntity rows. A page-1 load starts from an empty list, while
	 * a pull-up load copies hotList and appends. hotList is reassigned only after every item
	 * parses, so any parse error leaves the previous rows in place. An empty cached string fails
	 * to parse and ends the load as a failure.
	 */
	public void LoadData(String url) throws Exception {
		/**
		 * 1：获取json数据
		 */
		String data = FetchData(url);// 获取json数据
		DebugUtil.logVerbose(TAG, "json字符串:" + data);
		/**
		 * 2：检验数据是否有效并简单处理
		 */
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		JSONArray arrayJson = new JSONArray(person1.getString("list"));
		ArrayList<DynamicListEntity> newList = judge ? new ArrayList<DynamicListEntity>()
				: new ArrayList<DynamicListEntity>(hotList);
		for (int i = 0; i < arrayJson.length(); i++) {
			DynamicListEntity pData = new DynamicListEntity();
			temp = (JSONObject) arrayJson.get(i);
			pData.setId(getJsonValue(temp, "id"));
			pData.setMid(getJsonValue(temp, "mid"));
			pData.setUserId(getJsonValue(temp, "userId"));
			pData.setContent(getJsonValue(temp, "content"));
			pData.setForward(getJsonValue(temp, "forward"));
			// getJsonValue returns "" for a missing key, and Integer.parseInt("") throws
			// NumberFormatException, which aborts the whole load; the same holds for each numeric
			// field below.
			pData.setReCount(Integer.parseInt(getJsonValue(temp, "reCount")));
			pData.setUpCount(Integer.parseInt(getJsonValue(temp, "upCount")));
			pData.setCommentCount(Integer.parseInt(getJsonValue(temp, "commentCount")));
			pData.setReadCount(Integer.parseInt(getJsonValue(temp, "readCount")));
			pData.setStatus(Integer.parseInt(getJsonValue(temp, "status")));
			pData.setSendTime(getJsonValue(temp, "sendTime"));
			pData.setAlbumId(getJsonValue(temp, "albumId"));
			pData.setPic(getJsonValue(temp, "pic"));
			pData.setUpdateTime(getJsonValue(temp, "updateTime"));
			pData.setTop(Integer.parseInt(getJsonValue(temp, "top")));
			pData.setIcon(getJsonValue(temp, "icon"));
			pData.setNickName(getJsonValue(temp, "nickName"));
			pData.setIsFollow(Integer.parseInt(getJsonValue(temp, "isFollow")));
			// The nested album arrives as a string; JSON null comes back as the text "null", so
			// both that and a real null leave the album unset.
			String alumjson = getJsonValue(temp, "album");
			if (alumjson != null && !"null".equals(alumjson)) {
				AlbumEntity albumentity = AlbumEntity
						.parseAlbumEntity(new JSONObject(alumjson));
				pData.setAlbum(albumentity);
			} else {
				pData.setAlbum(null);
			}
			pData.setUicon(getJsonValue(temp, "uicon"));
			newList.add(pData);
		}
		hotList = newList;
	}
	
	private void setSsblist(){
		// Builds a new list and assigns it at the end, keeping ssblist index-aligned with the
		// hotList that LoadData has just produced.
		ArrayList<SpannableStringBuilder> list = new ArrayList<SpannableStringBuilder>();
		// The throwaway TextView only satisfies handler's parameter; it needs an Activity context,
		// so this must run while the fragment is attached.
		TextView tv = new TextView(getActivity());
		for (int i = 0; i < hotList.size(); i ++){
			if (hotList.get(i).getContent().contains("#[face/")){
				SpannableStringBuilder ssb = handler(tv, hotList.get(i).getContent());
				list.add(ssb);
			} else {
				list.add(null);
			}
		}
		ssblist = list;
	}
	
	/**
	 * Reloading from the database on every load lets praises saved by PraiseTask mark their rows
	 * again after a refresh.
	 */
	private void getMidList(){
		Cursor albumCursor;
		albumCursor = DbService.query(getActivity(), "dynamic_list_entry",
				null, null, null, null);
		praise_list = IsPraiseEntity.getMidList(albumCursor);
		albumCursor.close();
	}
	
	/**
	 * Cleared by the first cachedata call, so each fragment instance writes the cache at most
	 * once.
	 */
	private boolean isOnce = true;
	
	/**
	 * Page number for pull-up paging; a pull-down resets it to 1.
	 */
	private int page = 1;
	

	

	
	/**
	 * Stores only the first valid response seen by this fragment instance; later responses,
	 * including later page-1 refreshes, do not overwrite it.
	 */
	private void cachedata(String json) {
		if (isOnce) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("json", json);
			editor.commit();
			isOnce = false;
		}
	}

	/**
	 * Turns a missing key into "" instead of an exception; a JSON null value comes back as the
	 * string "null", which is why callers compare against "null".
	 */
	private String getJsonValue(JSONObject temp, String key) {
		String res = "";
		try {
			res = temp.getString(key);
		} catch (JSONException e) {
		}
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels only the initial load task kept in listTask, and only when it has not finished
		// yet.
		if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED) {// 关闭线程
			listTask.cancel(true);
		}
	}
	
	/**
	 * Caches one row's child views in the row's tag, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	private static class Holder{
		ImageView albumCover;
		TextView album_author_name;
		TextView album_name;
		TextView album_text;
		View img_rl;
		ImageView img_layout;
		TextView img_sum_tv;
		LinearLayout feature_layout;
		LinearLayout transpond_ll;
		LinearLayout comment_ll;
		LinearLayout good_ll;
		ImageView user_img;
		ImageView text_js;
		TextView nickName;
		TextView sendTime;
		TextView content;
		TextView transpond_tv;
		TextView comment_tv;
		TextView good_tv;
		LinearLayout clicklayout;
		ImageView good_iv;
	}
	
	private void LargerImager(String urlStr) {
		// Opens the full-screen image viewer for one URL and uses a zoom-in animation as the enter
		// transition.
		Intent in = new Intent(getActivity(), LargerImager.class);
		in.putExtra("url", urlStr);
		startActivity(in);
		getActivity().overridePendingTransition(R.anim.zoomax, 0);
	}
	
	/**
	 * Turns HTML post content into display text: each HTML link becomes a MyURLSpan, and each
	 * emoticon token becomes an ImageSpan loaded from assets. The regex runs on the plain text
	 * produced by Html.fromHtml, so its match offsets line up with sb.
	 */
	private SpannableStringBuilder handler(final TextView gifTextView, String content)

	{

		Log.e("tag",content);

		Spanned sp = Html.fromHtml(content); 

		SpannableStringBuilder sb = new SpannableStringBuilder(sp);
		// Links are collected before clearSpans empties sb; their positions are read from sp,
		// which still holds them.
		URLSpan urls[] = sp.getSpans(0, sb.length(), URLSpan.class); 
		sb.clearSpans();  
		for(URLSpan url : urls){  
		MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
		sb.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		// A token needs exactly three digits. "#[face/png/f_static_012.png]#" matches, while a
		// two-digit token is left as plain text.
		String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)"; // 正则表达式

		Pattern p = Pattern.compile(regex);

		Matcher m = p.matcher(sp.toString()); // 操作的字符串

		while (m.find()) {

			String tempText = m.group();

			try {

				// The token "#[face/png/f_static_012.png]#" loses "#[" and "]#" to give
				// "face/png/f_static_012.png", and then "face/png" is replaced by
				// Constants.PNG_EXPRESSION to form the asset path.
				String png = tempText.substring("#[".length(), tempText.length()-"]#".length()).replace("face/png", Constants.PNG_EXPRESSION);

				ImageSpan span = new ImageSpan(getActivity(), BitmapFactory.decodeStream(getActivity().getAssets().open(png)));//从assets读取表情图片，用一个ImageSpan来包装

				sb.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//用此span替换匹配到的表情文本

			} catch (IOException e) {

				// A missing asset leaves that token as plain text and moves on to the next match.
				e.printStackTrace();

			}

		}

		return sb;

	}
	
	/**
	 * Replaces the default link behaviour: the link target is passed as the customerId of the user
	 * homepage that opens, instead of being opened as a web address.
	 */
	private class MyURLSpan extends ClickableSpan {  
		   
		  private String mUrl;  
		  MyURLSpan(String url) {  
		   mUrl = url;   
		  }  
		  @Override  
		  public void onClick(View widget) {
		    Intent in = new Intent(getActivity(), HimHomepageActivity.class);
			in.putExtra("customerId", mUrl);
			in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, "个人主页");
			startActivity(in);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		  }   
		 }
	
	/**
	 * 评论
	 * @param tv
	 * @param mid
	 * @param position 评论动态在list中的位置
	 */
	private void publish_comment(final Button tv, final String mid, final int position){
	// Bottom-aligned, full-width dialog with a countdown of characters left. Send is enabled only
	// while the field is non-empty, and a release on send starts commentTask, closes the dialog
	// and disables send again. The keyboard is requested 200 ms after the dialog is shown.
	final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
	LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	final View view=inflater.inflate(R.layout.publish_comment_dialog, null);
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	ViewGroup.LayoutParams.WRAP_CONTENT);
	dialog.addContentView(view, params);
	Window window = dialog.getWindow();
	window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
	Button abolish = (Button) view.findViewById(R.id.abolish);
	// Returning true consumes every touch, so press colouring and dismissal are handled here
	// rather than by a click listener.
	abolish.setOnTouchListener(new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.white_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.white_default);
				dialog.dismiss();
			}
			return true;
		}
	});
	final TextView words_astrict = (TextView) view.findViewById(R.id.words_astrict);
	words_astrict.setText(String.valueOf(words));
	final Button send = (Button) view.findViewById(R.id.send);
	final EditText comment_text = (EditText) view.findViewById(R.id.comment_text);
	comment_text.addTextChangedListener(new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field disables send and switches it to its inactive colours.
			if ("".equals("" + comment_text.getText())){
				if_usable = false;
				send.setBackgroundResource(R.drawable.white_press);
				send.setTextColor(getResources().getColor(R.color.send));
			} else {
				if_usable = true;
				send.setBackgroundResource(R.drawable.blue_default);
				send.setTextColor(android.graphics.Color.WHITE);
			}
			// With 95 characters, 5 remain and the counter turns red because 5 < 10. With 103
			// characters the result is -3, so the text is cut to its first 100 characters (the
			// literal matches words), the counter shows 0 and a toast appears. setText then runs
			// this watcher again with exactly 100 characters.
			int current_words = words - comment_text.getText().toString().length();
			if (current_words < 10){
				words_astrict.setTextColor(android.graphics.Color.RED);
			} else {
				words_astrict.setTextColor(android.graphics.Color.BLACK);
			}
			if (current_words < 0){
				String text = comment_text.getText().toString().substring(0, 100);
				comment_text.setText(text);
				words_astrict.setText("0");
				Toast.makeText(getActivity(), "已经达到最大字数限制", Toast.LENGTH_SHORT).show();
			} else {
				words_astrict.setText(String.valueOf(current_words));
			}
		}});
	send.setOnTouchListener(new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While if_usable is false every touch is consumed and ignored, so an empty comment
			// cannot be sent.
			if (if_usable){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.blue_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.blue_default);
					new commentTask(mid, tv, position).execute(comment_text.getText().toString());
					dialog.dismiss();
					if_usable = false;
				}
			return true;
		}else{
			return true;
		}
		}
	});
	
	dialog.show();
	
	WindowManager windowManager = getActivity().getWindowManager();
	Display display = windowManager.getDefaultDisplay();
	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 
	// Width is set after show(), stretching the bottom dialog across the whole display width.
	lp.width = (int)(display.getWidth()); //设置宽度
	dialog.getWindow().setAttributes(lp);
	
	Timer timer = new Timer();
	// The keyboard request runs on the Timer's own thread, 200 ms after the dialog appears.
	timer.schedule(new TimerTask(){

		@Override
		public void run() {
			InputMethodManager inputManager = 
        		  (InputMethodManager)comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(comment_text, 0);
		}}, 200);
}
	
	private void open_transpond_dialog(final TextView tv, final String mid, final int position){
		// Forward dialog. Releasing send closes it and calls transpond in the background with
		// whatever text was typed, empty text included. Success bumps reCount on the hotList entry
		// and the row's forward count; failure or any exception shows the failure toast.
		final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
		LayoutInflater inflater=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view=inflater.inflate(R.layout.dynamic_transpond_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, params);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
		final Button send = (Button) view.findViewById(R.id.send);
		final EditText comment_text = (EditText) view.findViewById(R.id.comment_text);
		send.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.blue_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.blue_default);
					dialog.dismiss();
					new AsyncTask<String, Intent, Boolean>(){

						protected Boolean doInBackground(String... params) {
							Boolean b = false;
							try {
								b = transpond(comment_text.getText().toString(), mid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return b;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result){
								Toast.makeText(getActivity(), "转发成功", Toast.LENGTH_SHORT).show();
								// position is the hotList index captured when the row was bound,
								// and the row's count text is parsed and incremented so the change
								// shows without a reload.
								hotList.get(position).setReCount(hotList.get(position).getReCount() + 1);
								tv.setText(new StringBuilder(String.valueOf(Integer.parseInt(tv.getText().toString()) + 1)).toString());
							} else {
								Toast.makeText(getActivity(), "转发失败", Toast.LENGTH_SHORT).show();
							}
						}
						
					}.execute("");
				}
				return true;
			}
		});
		dialog.show();
		
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 
		lp.width = (int)(display.getWidth()); //设置宽度
		dialog.getWindow().setAttributes(lp);
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				InputMethodManager inputManager = 
	        		  (InputMethodManager)comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(comment_text, 0);
			}}, 200);
	}
	
	private Boolean transpond(String content, String mid) throws Exception{
		// The typed text is URL-encoded as UTF-8 ("hi there" becomes "hi+there"), forward carries
		// the original post's mid, and albumId stays 0. The method returns true only when the
		// response code is "101".
		String url = "http://api.comicfeed.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0"
				 .replace("customerId=4", "customerId=" + requestUserData())
				 .replace("content=1", "content=" + URLEncoder.encode(content, "utf-8"))
				 .replace("forward=0", "forward=" + mid);
		String json = NetApi.getJSONdata(url);
		JSONTokener jsonParser = new JSONTokener(json);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String code = person.getString("code");
		return "101".equals(code) ? true : false;
	}
	
	private class listBaseAdapter extends BaseAdapter{
		/**
		 * Shares the list reference passed to setData; it is null until the first setData, so
		 * getCount reports 0 before any load.
		 */
		private ArrayList<DynamicListEntity> list;
		private int img_width;
		public listBaseAdapter(){
			WindowManager wm = (WindowManager) getActivity()
	                .getSystemService(Context.WINDOW_SERVICE);
			int list_margin = (int)res.getDimension(R.dimen.friends_listview_margin);
			// Post images span the screen width minus both list margins; on a 1080 px screen with
			// a 24 px margin, that is 1080 - 48 = 1032 px.
			img_width = wm.getDefaultDisplay().getWidth() - list_margin*2;
		}
		
		public void setData(ArrayList<DynamicListEntity> list){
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
		SimpleDateFormat sdf;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows may be recycled from any position, so every visible state and every listener
			// below is set again on each bind. Listeners capture tposition and tholder and read
			// the adapter's list when tapped.
			final int tposition = position;
			View view;
			final Holder holder;
			if (convertView == null) {
				view = View.inflate(getActivity(), R.layout.choiceness_two_layout, null);
				holder = new Holder();
				holder.clicklayout = (LinearLayout) view.findViewById(R.id.clicklayout);
				holder.feature_layout = (LinearLayout) view.findViewById(R.id.feature_layout);
				holder.user_img = (ImageView) view.findViewById(R.id.user_img);
				holder.nickName = (TextView) view.findViewById(R.id.nickName);
				holder.sendTime = (TextView) view.findViewById(R.id.sendTime);
				holder.text_js = (ImageView) view.findViewById(R.id.jiantou);
				holder.content = (TextView) view.findViewById(R.id.content);
				holder.album_name = (TextView) view.findViewById(R.id.album_name);
				holder.album_author_name = (TextView) view.findViewById(R.id.album_author_name);
				holder.albumCover = (ImageView) view.findViewById(R.id.albumCover);
				holder.album_text = (TextView) view.findViewById(R.id.album_text);
				holder.img_rl = view.findViewById(R.id.img_rl);
				holder.img_layout = (ImageView) view.findViewById(R.id.img_gv);
				holder.img_sum_tv = (TextView) view.findViewById(R.id.img_sum_tv);
				holder.good_tv = (TextView) view.findViewById(R.id.good_tv);
				holder.comment_tv = (TextView) view.findViewById(R.id.comment_tv);
				holder.transpond_tv = (TextView) view.findViewById(R.id.transpond_tv);
				holder.good_ll = (LinearLayout) view.findViewById(R.id.good_ll);
				holder.comment_ll = (LinearLayout) view.findViewById(R.id.comment_ll);
				holder.transpond_ll = (LinearLayout) view.findViewById(R.id.transpond_ll);
				holder.good_iv = (ImageView) view.findViewById(R.id.good_iv);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (Holder) view.getTag();
			}
			ImageLoader.getInstance().displayImage(list.get(position).getIcon(),
					holder.user_img, options_icon);
			holder.nickName.setText(list.get(position).getNickName());
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// sendTime holds epoch milliseconds as text; it is formatted first and then handed to
			// DateFormatUtil.getBeforeDate for display.
			String time = sdf.format(new Date(Long.parseLong(list.get(position).getSendTime())));
	    	time =  DateFormatUtil.getBeforeDate(time);
			holder.sendTime.setText(time);
			if ("".equals(list.get(position).getContent())){
				holder.content.setVisibility(View.GONE);
				holder.text_js.setVisibility(View.GONE);
			} else {
				holder.content.setVisibility(View.VISIBLE);
				holder.text_js.setVisibility(View.VISIBLE);
				if (list.get(position).getContent().contains("#[face/")) {
					try {
						// Emoticon posts use the prebuilt span text at the same index in ssblist;
						// the catch absorbs a lookup failure if the two lists differ in length.
						holder.content.setText(ssblist.get(position));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					
				Log.e("tag",list.get(position).getContent()); 
				// Plain posts are parsed here; LinkMovementMethod is needed before the replacement
				// ClickableSpans can receive taps.
				holder.content.setText(Html.fromHtml(list.get(position).getContent()));
		        holder.content.setMovementMethod(LinkMovementMethod.getInstance()); 
		        CharSequence text = holder.content.getText();  
		        if (text instanceof Spannable) {  
		         int end = text.length();  
		         Spannable sp = (Spannable) holder.content.getText();  
		         URLSpan urls[] = sp.getSpans(0, end, URLSpan.class);  
		         SpannableStringBuilder style = new SpannableStringBuilder(text);  
		         style.clearSpans();// should clear old spans  
		         // Each URLSpan is swapped for a MyURLSpan over the same range, so tapping a link
		         // opens the user's homepage.
		         for (URLSpan url : urls) {  
		          MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
		         style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
		           }  
		         
		         holder.content.setText(style);  
		        }
				}
			}
			// The literal comparisons come first, so a null albumId reaches the == null test
			// without throwing. Any other albumId expects a non-null album.
			if ("0".equals(list.get(position).getAlbumId()) || "".equals(list.get(position).getAlbumId()) ||
					list.get(position).getAlbumId() == null){
				holder.feature_layout.setVisibility(View.GONE);
			} else {
				holder.feature_layout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(list.get(position).getAlbum().coverPic,
						holder.albumCover, options_cover);
				holder.album_name.setText(list.get(position).getAlbum().name);
				holder.album_author_name.setText(list.get(position).getAlbum().author);
				String text = list.get(position).getAlbum().descriptions;
				// A 60-character description becomes its first 40 characters plus "...".
				if (text.length() > album_text_size){
					text = text.substring(0, album_text_size) + "...";
				}
				holder.album_text.setText(text);
			}
			final Holder tholder = holder;
			if ("".equals(list.get(position).getPic()) || list.get(position).getPic() == null ||
					"null".equals(list.get(position).getPic())){
				holder.img_rl.setVisibility(View.GONE);
			} else {
				holder.img_rl.setVisibility(View.VISIBLE);
				// pic is a comma-separated list of URLs; only the first is shown.
				// "a.jpg,b.jpg,c.jpg" gives 3 parts and shows the count label with 3.
				String[] pics =list.get(position).getPic().split(",");
				if (pics.length > 1){
					holder.img_sum_tv.setVisibility(View.VISIBLE);
					holder.img_sum_tv.setText(getString(R.string.hot_img_sum, pics.length));
				} else {
					holder.img_sum_tv.setVisibility(View.GONE);
				}
				ImageLoader.getInstance().displayImage(pics[0],
						holder.img_layout, options_img, 
						new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// While loading, the image box is img_width wide and half as tall.
						tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width, img_width / 2));
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						int bitmap_W =  loadedImage.getWidth();
						int bitmap_H =  loadedImage.getHeight();
						// Height follows the bitmap's aspect ratio with integer maths, multiplying
						// first: 1032 * 600 / 800 = 774 for an 800x600 image.
						tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width, img_width * bitmap_H / bitmap_W));
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
				});
			}
			holder.good_tv.setText(String.valueOf(list.get(position).getUpCount()));
			holder.comment_tv.setText(String.valueOf(list.get(position).getCommentCount()));
			holder.transpond_tv.setText(String.valueOf(list.get(position).getReCount()));
			// The filled praise icon marks posts whose mid is already in praise_list.
			if (praise_list.contains(list.get(tposition).getMid())){
				holder.good_iv.setImageResource(R.drawable.praise);
			} else {
				holder.good_iv.setImageResource(R.drawable.dynamic_praise_one);
			}
			holder.good_ll.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The icon, animation, count text and entity upCount change at once;
					// praise_list gains the mid only when PraiseTask gets code "101" back.
					if (!praise_list.contains(list.get(tposition).getMid())){
						tholder.good_iv.setImageResource(R.drawable.praise);
						Toast.makeText(getActivity(), "赞", Toast.LENGTH_SHORT).show();
						// Scales from 1 to 1.4 around the icon's centre over 400 ms, then plays
						// once in reverse, so the icon grows and shrinks back over 800 ms.
						ScaleAnimation an = new ScaleAnimation(1f, 1.4f, 1f, 1.4f,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						an.setDuration(400);
						an.setRepeatCount(1);
						an.setRepeatMode(Animation.REVERSE);
						tholder.good_iv.startAnimation(an);
						tholder.good_tv.setText(new StringBuilder(
								String.valueOf(Integer.parseInt(tholder.good_tv
										.getText().toString()) + 1))
								.toString());
						new PraiseTask().execute(list.get(tposition).getMid());
						list.get(tposition).setUpCount(list.get(tposition).getUpCount() + 1);
					} else {
						Toast.makeText(getActivity(), "已赞过了", Toast.LENGTH_SHORT).show();
						
					}
						
				}});
			holder.comment_ll.setOnClickListener(new View.OnClickListener(){//进入评论界面
	                @Override
                    public void onClick(View v) {
	                	Intent in = new Intent(getActivity(), HotParticularsActivity.class);
	                	in.putExtra("mid", list.get(tposition).getMid());
	                	in.putExtra("isComment", true);
	                	startActivity(in);
	                	getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
	        	
                });
			holder.transpond_ll.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                	// The post's userId is compared with the current user's id from UserData; on a
                	// match, HINT is shown and no dialog opens.
                	if (list.get(tposition).getUserId().equals(UserData.requestUserData(getActivity()))){
                        Toast.makeText(getActivity(), HINT, Toast.LENGTH_SHORT).show();
        			} else {
                		open_transpond_dialog(tholder.transpond_tv, list.get(tposition).getMid(), tposition);
        			}
                }});
			holder.clicklayout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                	Intent in = new Intent(getActivity(), HotParticularsActivity.class);
                	in.putExtra("mid", list.get(tposition).getMid());
                	startActivity(in);
                	getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }});
			holder.feature_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
					// The album id is parsed as an int for the detail screen; this branch is
					// reachable only when the album block is visible.
					intent.putExtra("extra_albumid", Integer
							.parseInt(list.get(tposition).getAlbumId()));
					intent.putExtra("extra_albumname",
							list.get(tposition).getAlbum().name);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			holder.user_img.setOnClickListener(new View.OnClickListener(){//进入该好友主页

                @Override
                public void onClick(View v) {
                	Intent in = new Intent(getActivity(),HimHomepageActivity.class);
    				in.putExtra("customerId", list.get(tposition).getUserId());
    				in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, HOT_TEXT);
    				startActivity(in);
    				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }});
			holder.nickName.setOnClickListener(new View.OnClickListener(){//进入该好友主页

                @Override
                public void onClick(View v) {
                	Intent in = new Intent(getActivity(),HimHomepageActivity.class);
    				in.putExtra("customerId", list.get(tposition).getUserId());
    				in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, HOT_TEXT);
    				startActivity(in);
    				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }});
			holder.img_layout.setOnClickListener(new View.OnClickListener(){//放大图片

                @Override
                public void onClick(View v) {
                	DebugUtil.logVerbose(TAG, "img_url=" + list.get(tposition).getPic());
                	Intent in = new Intent(getActivity(),HotImageExamine.class);
	                in.putExtra("position",0);
	                // All image URLs of the post are passed, and the viewer starts at the first
	                // one.
	                in.putExtra("pic_urls",list.get(tposition).getPic().split(","));
	                startActivity(in);
                }});
			holder.content.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                	Intent in = new Intent(getActivity(), HotParticularsActivity.class);
                	in.putExtra("mid", list.get(tposition).getMid());
                	startActivity(in);
                	getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }});

			return view;
		}
	}
	
	/**
	 * Upserts an album keyed by album_id: if the query finds a row it updates, otherwise it saves.
	 * The shared cv is cleared first; any exception makes the result false.
	 */
	private class saveAlbumDB extends AsyncTask<AlbumEntity, Intent, Boolean>{//保存专辑到数据库，已存在则更新

		@Override
		protected Boolean doInBackground(AlbumEntity... params) {
			AlbumEntity albumentity = params[0];
			Boolean b = true;
			Cursor albumCursor;
			try {
				cv.clear();
				albumCursor = DbService.query(getActivity(), "album",
						null, "album_id" 
						+ " = " + albumentity.albumId, null, null);
				if (albumCursor.moveToFirst()) {
					AlbumEntity.update(getActivity(), albumentity, cv);
				} else {
					AlbumEntity.save(getActivity(), albumentity, cv);
				}
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}
		protected void onPostExecute(Boolean result) {
			
		}
		
	}
	
	/**
	 * Sends a praise for one mid. On code "101", the mid is added to praise_list and saved as an
	 * IsPraiseEntity so getMidList restores it on later loads; any exception gives false and
	 * records nothing.
	 */
	class PraiseTask extends AsyncTask<String, Integer, Boolean>{
		String mid;
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			// The mid is kept in a field because onPostExecute needs it after the background step
			// ends.
			mid = params[0];
			try {
				 String json = NetApi.praise(
						 "http://api.comicfeed.example/mhapi/api/feed/up?customerId=12&mid=317"
						 .replace("customerId=12", "customerId=" + requestUserData())
						 .replace("mid=317", "mid=" + mid));
				 JSONTokener jsonParser = new JSONTokener(json);
				 JSONObject person = (JSONObject) jsonParser.nextValue();
				 String code = person.getString("code");
				 b = "101".equals(code) ? true : false;
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean hold) {
			if (hold){
				praise_list.add(mid);
				cv = new ContentValues();
				IsPraiseEntity ipe = new IsPraiseEntity();
				ipe.mid = mid;
				IsPraiseEntity.save(getActivity(), ipe, cv);
			}
		}
		
	}
	
	/**
	 * The background step loads, builds the span list and reloads praised mids in that order,
	 * because setSsblist reads the new hotList. Any exception ends the task as a failure.
	 */
	class HotListTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String uri = params[0];
			try {
				LoadData(uri);
				setSsblist();
				getMidList();
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the pull header and stops the refresh button spin after 500 ms, whatever the
			// result.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh_btn.clearAnimation();
					listview.onRefreshComplete();
				}
			}, 500);
			DebugUtil.logVerbose(TAG, "执行了收起");
			if (result) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * Posts a comment for one mid, with the user id taken from UserData. On code "101" it bumps a
	 * counter on the hotList entry at position, increments the number shown in tv and opens the
	 * post's detail screen.
	 */
	private class commentTask extends AsyncTask<String, Intent, Boolean>{
		String mid;
		TextView tv;
		int position;
		
		public commentTask(String mid, Button tv, int position){
			this.mid = mid;
			this.tv = tv;
			this.position = position;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			String comment = params[0];
			try {
				 String url = "http://api.comicfeed.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0"
						 .replace("customerId=4", "customerId=" + UserData.requestUserData(getActivity()))
						 .replace("content=1", "content=" + URLEncoder.encode(comment,"utf-8"))
						 .replace("mid=317", "mid=" + mid);
				 String data = NetApi.send_comment(url);
				 JSONTokener jsonParser = new JSONTokener(data);
				 JSONObject person = (JSONObject) jsonParser.nextValue();
				 String code = person.getString("code");
				 if ("101".equals(code)){
					 b = true;
				 }
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				hotList.get(position).setUpCount(hotList.get(position).getUpCount() + 1);
				Toast.makeText(getActivity(), "评论成功", Toast.LENGTH_SHORT).show();
				tv.setText(new StringBuilder(String.valueOf(Integer.parseInt(tv.getText().toString()) + 1)).toString());
				Intent in = new Intent(getActivity(), HotParticularsActivity.class);
            	in.putExtra("mid", mid);
            	startActivity(in);
            	getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		}

	}
	
	private void initClick() {
		refresh_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ListView)listview.getRefreshableView()).setSelection(0);
				// Switching briefly to PULL_FROM_START makes setRefreshing show the top header;
				// BOTH is restored right after the listener call.
				listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				listview.setRefreshing();
				refreshListener.onPullDownToRefresh(listview);
				listview.setMode(PullToRefreshBase.Mode.BOTH);
				// The spin is stopped by HotListTask.onPostExecute after a load; with no network
				// no task runs.
				refresh_btn.setAnimation(operatingAnim);
			}

		});
	}
	
	/**
	 * 检测网络状态 返回Boolean值
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNetworkConnected(Context context) {
		/** 网络连接判断 **/
		if (context != null) {
			// Returns false for a null context or when there is no active network; otherwise it
			// returns whether the active network is available.
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	public int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no rows or no span list, this shows the progress bar and runs the tracked page-1
		// load. With data already present, it shows that data at once and starts a pull-down
		// refresh by hand.
		if (hotList == null || ssblist == null || hotList.size() == 0 || ssblist.size() == 0) {
			pb.setVisibility(View.VISIBLE);
			listTask = new HotListTask();
			listTask.execute(uri);
		} else {
			pb.setVisibility(View.GONE);
			listAdapter.setData(hotList);
			listview.setRefreshing();
			refreshListener.onPullDownToRefresh(listview);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}

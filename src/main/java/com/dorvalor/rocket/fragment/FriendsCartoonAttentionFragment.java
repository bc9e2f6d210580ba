/*
 * Loads and shows a paged feed of posts from followed users in a pull-to-refresh list, with like,
 * comment, forward and navigation actions on each row. A load starts from onActivityCreated,
 * onResume, the refresh button or a pull gesture: each builds a request URL that carries the
 * logged-in user id read from the local "user" table, then runs HotListTask. In the background,
 * HotListTask fetches JSON (falling back to a SharedPreferences copy), parses it into hotList,
 * builds emoji spans into the parallel ssblist and reloads the liked post ids. On the main thread,
 * handler message 1 then hands hotList to listBaseAdapter. The judge flag decides whether a load
 * replaces the list from page 1 or appends the next page, and praise_list decides which like icon
 * each row shows.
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
import android.graphics.Color;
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

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.AddFriendsActivity;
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

/**好友漫 关注动态列表
 *
 */
public class FriendsCartoonAttentionFragment extends Fragment{
	private static final String TAG = DebugUtil.makeTag(FriendsCartoonAttentionFragment.class);
	/**
	 * Passed to HimHomepageActivity as the back-button text when a row's avatar or nickname opens
	 * a profile.
	 */
	private static String ATTENTION_TEXT = "关注";
	/**
	 * Static, so it is shared by all instances; when it is true, the next onResume forces a page-1
	 * refresh and then resets it.
	 */
	public static Boolean isUpdate = false;
	/**
	 * Set to Mode.BOTH in onCreateView, so both the header pull and the footer pull reach
	 * refreshListener.
	 */
	private PullToRefreshListView listview;
	/** Also run by hand after setRefreshing(): PullToRefresh 2.1.1 starts it only on a finger pull. */
	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener;
	/**
	 * Shown only when a successful load leaves hotList empty, and hidden otherwise; its button
	 * opens AddFriendsActivity.
	 */
	private View retry_container;
	private View retry_btn;
	/**
	 * Hidden when handler message 1 delivers the first successful load, or in onActivityCreated
	 * when data already exists.
	 */
	private ProgressBar pb;
	private HotListTask listTask; 
	private listBaseAdapter listAdapter;
	/**
	 * Image-loader settings for avatars, album covers and post images; initOptions builds them
	 * before the adapter first binds a row.
	 */
	private DisplayImageOptions options_cover,options_icon,options_img;
	/**
	 * Never mutated in place: LoadData swaps in a new ArrayList on each load, and the adapter sees
	 * it only after setData, so its indexes must stay aligned with ssblist.
	 */
	private ArrayList<DynamicListEntity> hotList = new ArrayList<DynamicListEntity>();// 热门列表数据源
	/**
	 * Shared ContentValues, replaced with a fresh instance by PraiseTask before each save.
	 */
	private ContentValues cv = new ContentValues();
	private Resources res;
	private Boolean isRefresh;
	/**
	 * True means the next load replaces the list from page 1; false means a pull-up page is
	 * appended, and FetchData then throws on failure instead of returning the cached page-one
	 * JSON.
	 */
	private boolean judge;
	private String uri;
	/**
	 * Maximum comment length; the comment dialog's counter starts here and counts down as text is
	 * typed.
	 */
	private int words = 100; // 限制字数
	/**
	 * Enables the comment dialog's send button only while the text is non-empty; it is a field, so
	 * its value carries over to the next dialog.
	 */
	private Boolean if_usable = false; // 发布按钮是否可用
	/**
	 * Album descriptions longer than this many characters are cut and given a trailing "...".
	 */
	private int album_text_size = 40;
	/**
	 * Rotation applied to refresh_btn when it is tapped, and cleared 500 ms after HotListTask
	 * finishes.
	 */
	private Animation operatingAnim;
	private ImageView refresh_btn;
	/**
	 * Mids of posts the current user has liked; reloaded from the database on every list load and
	 * extended when a like succeeds.
	 */
	private List<String> praise_list= new ArrayList<String>();
	/**
	 * Created on the main thread, so the task's messages are handled there: 1 means success (hide
	 * the progress bar and give hotList to the adapter), 2 means failure (show a toast).
	 */
	private Handler handler = new Handler(){ // 更新列表的Handler
	public void handleMessage(Message msg) {
		   switch (msg.what) {
		case 1:
			pb.setVisibility(View.GONE);
		    listAdapter.setData(hotList);
			break;
		case 2:
			Toast.makeText(getActivity(), "我要挂了，正在抢救...", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	};
    /**
     * Reset to 1 by a pull-down and incremented before each pull-up request, so it holds the page
     * number last requested.
     */
    private int page = 1; // 当前页码
    /**
     * Lets cachedata write only the first non-empty response that arrives during this fragment
     * instance's life.
     */
    private boolean isOnce = true; //是否是第一次缓存
/***************缓存************************/
    private SharedPreferences sp;
    /**
     * Holds the feed item currently being parsed inside LoadData's loop.
     */
    private JSONObject temp;
    protected AlbumEntity mAlbum;
    /**
     * 表情处理后的内容
     */
    private ArrayList<SpannableStringBuilder> ssblist;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	DebugUtil.logVerbose(TAG, "onCreateView");
    	// Order matters below: init must run before initClick because it assigns refreshListener,
    	// and the adapter constructor reads res, which onCreate has already set.
    	View view = View.inflate(getActivity(), R.layout.friends_cartoon_hot_layout, null);
        refresh_btn = (ImageView)view.findViewById(R.id.refresh_btn);
        retry_container = view.findViewById(R.id.retry_container);
        retry_btn = view.findViewById(R.id.retry_btn);
    	pb = (ProgressBar)view.findViewById(R.id.pb);
    	listview = (PullToRefreshListView) view.findViewById(R.id.listview);
    	// Mode.BOTH enables the header (pull down, reload page 1) and the footer (pull up, next
    	// page).
    	listview.setMode(PullToRefreshBase.Mode.BOTH);
    	init();
    	initOptions();
    	judge = true;
    	// Must be ready before any HotListTask runs, because FetchData and cachedata read and
    	// write it.
    	sp = getActivity().getSharedPreferences("FriendsCartoonAttentionData", Context.MODE_PRIVATE);
		listAdapter = new listBaseAdapter();
		listview.setAdapter(listAdapter);
		// Only the customerId value of the template is replaced, so the first load asks for page 1
		// with size 20; if the user table is empty the id part becomes blank.
		uri = "http://api.comics.example/mhapi//api/feed/follow?customerId=4&page=1&size=20"
				.replace("customerId=4", "customerId="+requestUserData());
		// A linear interpolator keeps the spin speed constant instead of easing in and out.
		operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
	    LinearInterpolator lin = new LinearInterpolator();
	    operatingAnim.setInterpolator(lin);
		initClick();
	    return view;
    }
    /**
     * 初始化刷新按钮和添加好友按钮的点击事件
     */
    private void initClick() {
        // Scrolls to the top and limits the mode to PULL_FROM_START so that setRefreshing shows
        // the header indicator, calls the pull-down handler directly, then restores BOTH so paging
        // still works.
        refresh_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ListView)listview.getRefreshableView()).setSelection(0);
                listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                listview.setRefreshing();
                refreshListener.onPullDownToRefresh(listview);
                listview.setMode(PullToRefreshBase.Mode.BOTH);
                // The spinning icon is stopped by clearAnimation in HotListTask.onPostExecute.
                refresh_btn.setAnimation(operatingAnim);
            }
        });
        // This button sits in the empty-state container, so it leads to the screen for adding
        // friends rather than retrying the request.
        retry_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AddFriendsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
    }
/**
 * 初始化PulllToRefreshListView
 */
	private void init() {
		// The (true, false) proxy is the header at the list start and the (false, true) proxy is
		// the footer at the list end.
		ILoadingLayout proxy = listview.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel("下拉刷新...");
		proxy.setRefreshingLabel("正在载入...");
		proxy.setReleaseLabel("放开刷新...");

		ILoadingLayout end_label = listview.getLoadingLayoutProxy(false, true);
		end_label.setPullLabel("上拉刷新...");
		end_label.setRefreshingLabel("正在载入...");
		end_label.setReleaseLabel("放开刷新...");

		// These calls set the same proxies again, so these labels replace the ones above; the
		// refreshing label that shows is the one given here.
		listview.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新...");// 刚下来时，显示的提示
		listview.getLoadingLayoutProxy(false, true).setReleaseLabel("放开刷新...");// 下拉到一定距离时，显示的提示
		listview.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");// 刷新时

		listview.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下来时，显示的提示
		listview.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新...");// 下拉到一定距离时，显示的提示
		listview.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在加载...");// 刷新时

		// The listener is also stored in refreshListener so that the refresh button, onResume and
		// onActivityCreated can call onPullDownToRefresh directly.
		listview.setOnRefreshListener(refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no network, no request is sent and page and judge stay as they were;
				// delayFewer only closes the indicator the gesture opened.
				if (!isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力",
							Toast.LENGTH_SHORT).show();
					delayFewer();
				} else {
					// A pull-down always restarts from page 1 with judge true, so LoadData
					// replaces hotList rather than appending to it.
					isRefresh = true;
					judge = true;
					page = 1;
					uri = "http://api.comics.example/mhapi//api/feed/follow?customerId=4&page=1&size=20"
							.replace("customerId=4","customerId="+ requestUserData());
					new HotListTask().execute(uri);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(), "网络不给力",
							Toast.LENGTH_SHORT).show();
					delayFewer();
				} else {
					isRefresh = true;
					// Incremented before the request is built: after the first load page is 1, so
					// the first pull-up asks for page=2, the next for page=3.
					page++;
					// Two replacements on the template: customerId gets the current user id and
					// "page=1" becomes the new page number.
					uri = "http://api.comics.example/mhapi//api/feed/follow?customerId=4&page=1&size=20"
							.replace("customerId=4","customerId=" + requestUserData())
							.replace("page=1", "page=" + page);
					// With judge false, LoadData copies the current list and appends the new
					// items, and FetchData fails instead of serving the cache.
					judge = false;
					new HotListTask().execute(uri);
				}
			}

		});

	}

	/**
	 * Ends the refresh indicator one second later on the main thread, so an offline pull still
	 * shows its indicator briefly before it closes.
	 */
	private void delayFewer() {
		Handler handler = new Handler();
		Runnable run = new Runnable() {
			public void run() {
				listview.onRefreshComplete();
			}
		};
		handler.postDelayed(run, 1000);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	isRefresh = false;
    	// Fetched here because onCreate runs before onCreateView, whose listBaseAdapter
    	// constructor needs res for the margin dimension.
    	res = getActivity().getResources();
    }

    @Override
    public void onResume() {
        super.onResume();
    	isRefresh = false;
        // Goes through the same path as a manual pull-down, so page, judge and uri are all reset
        // before the task runs.
        if(isUpdate){
            listview.setRefreshing();
            refreshListener.onPullDownToRefresh(listview);
            isUpdate = false;
        }
    }

    private void showlist() {
    	if(judge){
    		listview.setAdapter(listAdapter);
    	}else{
    		listAdapter.notifyDataSetChanged();
    	}
	}
    /**
     * 异步请求数据， list 刷新
     */
	class HotListTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
		    String uri=params[0];
			try {
				LoadData(uri);
				setSsblist();
				getMidList();
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(),e);
				return false;
			}
			return true;
		}


		@Override
		protected void onPostExecute(Boolean result) {		
		    // Posted on every result: the refresh indicator and the refresh-button spin stop 500
		    // ms later, whether or not the load succeeded.
		    new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        refresh_btn.clearAnimation();
                        listview.onRefreshComplete();
                    }
                }, 500);
			if(result){
			    // On success the data goes through handler message 1; the empty-state container is
			    // shown only when the new list has no items.
			    handler.sendEmptyMessage(1);
			    if(hotList.size() == 0){
			        retry_container.setVisibility(View.VISIBLE);
			    }else{
			        retry_container.setVisibility(View.GONE);
			    }
			}else{
				// On failure no setData call happens, so the adapter keeps showing the list
				// reference it already had.
				handler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * 初始化图片解码设置
	 */
	private void initOptions() {
		/**
		 * 用户头像的设置选项
		 */
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_head_max)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_head_max) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build(); // 创建DisplayImageOptions对象
		/**
		 * 专辑封面的设置选项
		 */
		options_cover = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.cover_loading)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.cover_loading) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build(); // 创建DisplayImageOptions对象
		/**
		 * 用户动态图片设置选项
		 */		
		options_img = new DisplayImageOptions.Builder()
		        .showImageOnLoading(R.drawable.item_img_bg) // 设置图片在下载期间显示的图片
		        .showImageForEmptyUri(R.drawable.item_img_bg)// 设置图片Uri为空或是错误的时候显示的图片
		        .showImageOnFail(R.drawable.item_img_bg) // 设置图片加载或解码过程中发生错误显示的图片
		        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		        .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中  
		        .build(); // 创建DisplayImageOptions对象
	}

	/**
	 * 查询当前登录用户的id
	 * 
	 */
	private String requestUserData() {
		// Returns the uid of the first row in the local "user" table as text, or an empty string
		// when the table has no rows.
		String uid = new String();
		Cursor cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			User user = User.parseCursor(cartoonCursor);
			uid = "" + user.uid;
		}
		// Closed on both paths, since the cursor is opened whether or not a row exists.
		cartoonCursor.close();
		return uid;
	}

    /**
     * Returns the feed JSON text: the cached copy when offline, otherwise the server response. A
     * response that is usable and has a non-empty list is cached; a failed one either falls back
     * to the cache (page-1 loads) or throws (paging, judge false), so a failed page is never mixed
     * with cached page-one items.
     */
    private String FetchData(String url) throws JSONException {
    	String data;
    	//检测网络连接
    	if(!NetworkUtils.isNetworkConnected(getActivity())){
    		 DebugUtil.logVerbose(TAG, "无网络");
             //读取缓存数据
        	 data = sp.getString("json", "");
    	}else{
    	    data = NetApi.getHeadlineData(url);
    	    // NetApi.getHeadlineData signals a failed request with the literal text "ERROR", which
    	    // is checked before any parsing.
    	    if(!"ERROR".equals(data)){ 
        		JSONTokener jsonParser = new JSONTokener(data);
        		JSONObject person = (JSONObject) jsonParser.nextValue();
        		String code = person.getString("code");
        		// Only a "code" of "101" is handled as a good response; any other code takes the
        		// fallback branch below.
        		if("101".equals(code)){
        		    // The "data" field is read as text and parsed again, which works whether the
        		    // server sends it as a nested object or as a string holding JSON.
        		    JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
        		    JSONObject data1= (JSONObject) jsonParser1.nextValue();	    
        		    String list =data1.getString("list");
        		    // The list text must be non-null, not "[]" and not the literal "null" before
        		    // it is cached; an empty list is still returned and shown, it just is not
        		    // stored.
        		    if(list!=null&&!"[]".equals(list)&&!"null".equals(list)){
        		        //执行缓存操作 
        		        cachedata(data);
        		    }
        		}else{
        		    if(!judge){
        		        throw new JSONException("ERROR");
        		    }
        		     //读取缓存数据
                	data = sp.getString("json", "");
        		}   
        	}else{
        		if(!judge){
        		    throw new JSONException("ERROR");
        		}
        		//读取缓存数据
            	data = sp.getString("json", "");
        	}	 	
    	}	   
		return data;
    }
    
	/**
	 * Parses the top-level object, then its "data" object, then the "list" array, and turns each
	 * element into a DynamicListEntity that it adds to hotList.
	 */
	public void LoadData(String url) throws Exception {
		String data =  FetchData(url);
		DebugUtil.logVerbose(TAG, "json字符:"+data);
		JSONTokener jsonParser = new JSONTokener(data);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
			JSONObject data1= (JSONObject) jsonParser1.nextValue();	   
				
			JSONArray arrayJson = new JSONArray(data1.getString("list"));
			// A fresh list for page-1 loads; for paging, a copy of the current items, so the
			// adapter's existing reference is not changed until setData receives the new list.
			if(judge){
				hotList = new ArrayList<DynamicListEntity>();
			}else{
				hotList = new ArrayList<DynamicListEntity>(hotList);
			}
			// getJsonValue returns "" for a missing key, and Integer.parseInt("") throws, so an
			// item missing any of the numeric fields fails the whole load.
			for(int i = 0;i<arrayJson.length();i++){
				 DynamicListEntity pData = new DynamicListEntity();
				 temp = (JSONObject) arrayJson.get(i);
				 pData.setId(getJsonValue(temp,"id"));// 主键
				 pData.setMid(getJsonValue(temp,"mid")); // 用户动态ID
				 pData.setUserId(getJsonValue(temp,"userId"));//用户id
				 pData.setContent(getJsonValue(temp,"content"));//动态内容
				 pData.setForward(getJsonValue(temp,"forward"));//转发内容
				 pData.setReCount(Integer.parseInt(getJsonValue(temp,"reCount")));//转发数
				 pData.setUpCount(Integer.parseInt(getJsonValue(temp,"upCount")));//点赞数
				 pData.setCommentCount(Integer.parseInt(getJsonValue(temp,"commentCount")));//评论数
				 pData.setReadCount(Integer.parseInt(getJsonValue(temp,"readCount")));//阅读数
				 pData.setStatus(Integer.parseInt(getJsonValue(temp,"status")));//状态
				 pData.setSendTime(getJsonValue(temp,"sendTime"));//发送时间
				 pData.setAlbumId(getJsonValue(temp,"albumId"));//专辑ID
				 // pic may hold several URLs joined by commas; getView splits them.
				 pData.setPic(getJsonValue(temp,"pic"));//图片，多张以逗号分隔
				 pData.setUpdateTime(getJsonValue(temp,"updateTime"));//更新动态时间
				 pData.setTop(Integer.parseInt(getJsonValue(temp,"top")));//是否精选
				 pData.setIcon(getJsonValue(temp,"icon"));//头像
				 pData.setNickName(getJsonValue(temp,"nickName"));//昵称
				 pData.setIsFollow(Integer.parseInt(getJsonValue(temp,"isFollow")));//是否已经关注
				 // org.json returns the text "null" for a JSON null, so both null and "null" mean
				 // the post has no album; otherwise the album's JSON text is parsed by
				 // AlbumEntity.parseAlbumEntity.
				 String alumjson=getJsonValue(temp,"album");
				 if(alumjson==null){
                     pData.setAlbum(null);
                 }else if("null".equals(alumjson)){
                     pData.setAlbum(null);
                 }else{
                     AlbumEntity albumentity =AlbumEntity.parseAlbumEntity(new JSONObject(alumjson));
                     pData.setAlbum(albumentity);
                 }
				 pData.setUicon(getJsonValue(temp,"uicon"));
				 hotList.add(pData);
			}
	}
/**
 * 处理表情，为含表情的内容生成SpannableStringBuilder
 */
	private void setSsblist() {
		// Builds a new list with one entry per hotList item and assigns ssblist only at the end,
		// so index i always matches hotList index i.
		ArrayList<SpannableStringBuilder> list = new ArrayList<SpannableStringBuilder>();
		TextView tv = new TextView(getActivity());
		for(int i =0;i<hotList.size();i++){
			// Only content that holds the "#[face/" marker gets the span builder; the adapter
			// checks the same marker to decide whether to read ssblist.
			if(hotList.get(i).getContent().contains("#[face/")){
			    SpannableStringBuilder ssb =handler(tv,hotList.get(i).getContent());
			    list.add(ssb);
				}else{
				list.add(null);
				}
		 }
		ssblist = list;
		}
	/**
	 * 点击评论 弹出评论对话框
	 * @param tv
	 */
	 private void publish_comment(final Button tv,final String mid,final int position){

		// A full-screen-style dialog placed at the bottom of the screen; its width is set to the
		// display width after show().
		final Dialog dialog = new Dialog(getActivity(),R.style.FullScreenDialog);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.publish_comment_dialog,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
		dialog.addContentView(view, params);  
		
		//获得dialog的window窗口  
		Window window = dialog.getWindow();
    	//设置dialog在屏幕底部  
    	window.setGravity(Gravity.BOTTOM);  
		
		Button abolish = (Button)view.findViewById(R.id.abolish);
		// Returning true consumes every touch event, so the press background and the dismiss on
		// finger-up are done here instead of in a click listener.
		abolish.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
					v.setBackgroundResource(R.drawable.white_press);
	            }else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	v.setBackgroundResource(R.drawable.white_default);
	            	dialog.dismiss();
				}
				return true;
			}
		});
		final TextView words_astrict = (TextView)view.findViewById(R.id.words_astrict);// 剩余字数
		// The counter starts at words (100) and shows how many characters remain.
		words_astrict.setText(String.valueOf(words));
		final Button send = (Button)view.findViewById(R.id.send);
		final EditText comment_text = (EditText)view.findViewById(R.id.comment_text);
		comment_text.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text disables send and gives it the grey pressed style; any text enables
				// it with blue and white.
				if("".equals(""+comment_text.getText())){
					if_usable = false;
					send.setBackgroundResource(R.drawable.white_press);
					send.setTextColor(res.getColor(R.color.send));
				}else{
					if_usable = true;
					send.setBackgroundResource(R.drawable.blue_default);
					send.setTextColor(Color.WHITE);
				}
				// Remaining characters: for example, 95 typed characters leave 5, and because 5 <
				// 10 the counter turns red.
				int surplus = words - comment_text.getText().toString().length();
				if(surplus < 10){
					words_astrict.setTextColor(Color.RED);
				}else{
					words_astrict.setTextColor(Color.BLACK);
				}
				// Pasting 105 characters gives surplus -5: the text is cut to its first 100
				// characters, and that setText fires this watcher again, which then computes 0.
				if(surplus < 0){
					// 超出字数时截断
					String text = comment_text.getText().toString().substring(0, 100);
					comment_text.setText(text);
					words_astrict.setText("0");
					Toast.makeText(getActivity(), "已经达到最大字数限制", Toast.LENGTH_SHORT).show();
				}else{
					words_astrict.setText(String.valueOf(surplus));
				}
			}
		});
		send.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While if_usable is false every touch is swallowed, so the button does nothing
				// until text has been typed.
				if(if_usable){
					if (event.getAction() == MotionEvent.ACTION_DOWN) {  
						v.setBackgroundResource(R.drawable.blue_press);
		            }else if(event.getAction() == MotionEvent.ACTION_UP) {
		            	v.setBackgroundResource(R.drawable.blue_default);
		            	// The comment task gets the post's mid, the count view and the row
		            	// position so it can update them when it finishes; if_usable is cleared so
		            	// the next dialog starts disabled.
		            	new commentTask(mid, tv, position).execute(comment_text.getText().toString());
		            	dialog.dismiss();
		            	if_usable = false;
					}
				}
				return true;
			}
		});
		dialog.show(); 
		// The width is changed after show() by rewriting the window's attributes to the full
		// display width.
		WindowManager windowManager = getActivity().getWindowManager();
		 Display display = windowManager.getDefaultDisplay();
	     WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    lp.width = (int)(display.getWidth()); //设置宽度
		    dialog.getWindow().setAttributes(lp);
		// The Timer runs its task 200 ms later on its own thread and asks the input method to show
		// the keyboard for the comment field.
		Timer timer = new Timer();  
		timer.schedule(new TimerTask() {  
		    public void run() {  
		    InputMethodManager inputManager = (InputMethodManager)comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
		    inputManager.showSoftInput(comment_text,0);  
		    }  
		}, 200);
	 }
	/**
	 * 点击转发 
	 * @param tv
	 */
	
	 private void open_transpond_dialog(final TextView tv,final String mid,final int position){

		// Built the same way as the comment dialog, but it has no character counter and no enabled
		// check, so an empty forward text can still be sent.
		final Dialog dialog = new Dialog(getActivity(),R.style.FullScreenDialog);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dynamic_transpond_dialog,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
		dialog.addContentView(view, params);  
		
		//获得dialog的window窗口  
		Window window = dialog.getWindow();
    	//设置dialog在屏幕底部  
    	window.setGravity(Gravity.BOTTOM);  
		
		Button send = (Button)view.findViewById(R.id.send);
		final EditText comment_text = (EditText)view.findViewById(R.id.comment_text);
		// Finger-up dismisses the dialog first, then sends the forward request in the background.
		send.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
					v.setBackgroundResource(R.drawable.blue_press);
	            }else if(event.getAction() == MotionEvent.ACTION_UP) {
	            	v.setBackgroundResource(R.drawable.blue_default);
	            	dialog.dismiss();
	            	 new AsyncTask<String, Intent, Boolean>() {

				            @Override
				            protected Boolean doInBackground(String... params) {
				                try {
				                	// Any exception from transpond is printed and turned into a
				                	// false result.
				                	Boolean b = transpond(comment_text.getText().toString(),mid);
				                	return b;
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }

				                return false;
				            }

				            @Override
				            protected void onPostExecute(Boolean result) {
				                if (result) {
				                    Toast.makeText(getActivity(), "转发成功", Toast.LENGTH_SHORT).show();
				                    // On success both the model's reCount and the visible count go
				                    // up by one, so the row stays correct after rebinding.
				                    hotList.get(position).setReCount(hotList.get(position).getReCount()+1);
				                    tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString())+1));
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
		timer.schedule(new TimerTask() {  
		    public void run() {  
		    InputMethodManager inputManager = (InputMethodManager)comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
		    inputManager.showSoftInput(comment_text,0);  
		    }  
		}, 200);
	 }
	/**
	 * 点击转发 请求
	 * @param content
	 * @throws Exception
	 */
	private Boolean transpond(String content,String mid) throws Exception{
		 	// Fills the send template: customerId gets the current user id, content gets the UTF-8
		 	// URL-encoded text (a space becomes "+"), and forward gets the forwarded post's mid.
		 	String url = "http://api.comics.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0"
		 			.replace("customerId=4", "customerId="+ requestUserData())
				   								 .replace("content=1", "content="+URLEncoder.encode(content, "utf-8")).replace("forward=0", "forward="+mid);
		 	String json = NetApi.getJSONdata(url);
		 	JSONTokener jsonParser = new JSONTokener(json);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			String code = person.getString("code");
			// true only when the response "code" is "101"; any other code gives false, and parse
			// errors propagate to the caller.
			if("101".equals(code)){
				return true;
			}else{
			    return false;
			}
	}
	
	/**
	 * Sends a like for one post; mid is kept in a field so onPostExecute knows which post
	 * succeeded.
	 */
	class PraiseTask extends AsyncTask<String, Integer, Boolean>{
		String mid ;
		@Override
		protected Boolean doInBackground(String... params) {
			mid = params[0];
			Boolean b;
			try {
				// The template's customerId and mid values are replaced with the current user id
				// and the liked post's mid.
				String url = "http://api.comics.example/mhapi/api/feed/up?customerId=12&mid=317"
						.replace("customerId=12", "customerId="+requestUserData()).replace("mid=317", "mid="+mid);
				String json = NetApi.praise(url);
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code =person.getString("code");
				// Any exception, including a parse failure, is turned into false.
				b = "101".equals(code)?true:false;
			} catch (Exception e) {
			    b = false;
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean hold) {
			// Only on success is the mid added to praise_list and saved as an IsPraiseEntity, so a
			// later getMidList reload still sees the like; on failure nothing changes here.
			if(hold){
				 praise_list.add(mid); 
				 cv = new ContentValues();
				 IsPraiseEntity ipe = new IsPraiseEntity();
				 ipe.mid = mid;
				 IsPraiseEntity.save(getActivity(), ipe, cv);
			}
		}
	}
	
	/**
	 * 评论 的请求
	 */
	private class commentTask extends AsyncTask<String, Intent, Boolean>{

	    /**
	     * Holds the post mid, the view whose number is bumped, and the row's index in hotList.
	     */
	    String mid;
	    TextView tv;
	    int position;
	    public commentTask(String mid, Button tv, int position) {
	        this.mid = mid;
	        this.tv = tv;
	        this.position = position;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            String comment = params[0];
            try {
                // Unlike the other requests here, the user id comes from UserData.requestUserData;
                // the comment text is URL-encoded as UTF-8.
                String url = "http://api.comics.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0"
                .replace("customerId=4","customerId="+UserData.requestUserData(getActivity()))
                .replace("content=1","content="+URLEncoder.encode(comment,"utf-8"))
                .replace("mid=317", "mid="+mid);
                String data = NetApi.send_comment(url);
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject person = (JSONObject) jsonParser.nextValue();
                String code = person.getString("code");
                if("101".equals(code)){
                    return true;
                }
            } catch (Exception e) {
            }
                // Reached for any code other than "101" and for any exception, which is swallowed.
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the number shown in tv goes up by one, and the post's detail screen opens
            // for that mid.
            if(result){
                hotList.get(position).setUpCount(hotList.get(position).getUpCount()+1);
                Toast.makeText(getActivity(), "评论成功", Toast.LENGTH_SHORT).show();
                tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString())+1));
                Intent in = new Intent(getActivity(),HotParticularsActivity.class);
                in.putExtra("mid", mid);
                startActivity(in);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
	    
	}
	/**
	 * 获取mid存在数据库的集合，以此判断是否已赞过
	 */
	private void getMidList() {
		// Replaces praise_list with the mids stored in the "dynamic_list_entry" table, so a like
		// counts as known only if PraiseTask saved it.
		Cursor albumCursor = DbService.query(getActivity(), "dynamic_list_entry", null, null, null, null);
		 praise_list = IsPraiseEntity .getMidList(albumCursor);
        albumCursor.close();
	}

	/**
	 * 点击打开大图
	 */
	private void LargerImager(String urlStr) {
		Intent in = new Intent(getActivity(),LargerImager.class);
		in.putExtra("url", urlStr);
		startActivity(in);
		getActivity().overridePendingTransition(R.anim.zoomax, 0);
	} 
	
	/**
	 * 列表项ViewHolder
	 * 
	 */
	private static class Holder {
	    /**
	     * Caches the row's child views on the row's tag so recycled rows skip findViewById.
	     */
	    TextView content,album_name,album_author_name,album_text,nickName,sendTime,img_sum_tv,good_tv,comment_tv,transpond_tv;
	    ImageView user_img,albumCover,img_layout,good_iv,text_js;
	    LinearLayout feature_layout,good_ll,comment_ll,transpond_ll,clicklayout; 
	    View img_rl;
    }

	/**
	 * 图片列表ViewHolder
	 */
	private static class Holder_two {
		ImageView iv;
	}

	/**
	 * 动态图片列表的适配器
	 */
	private class hot_img_Adapter extends BaseAdapter {
		String[] pic_urls;
		int hot_img_width;

		public hot_img_Adapter(String[] pic_urls, int hot_img_width) {
			this.pic_urls = pic_urls;
			this.hot_img_width = hot_img_width;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			DebugUtil.logVerbose(TAG, String.valueOf(position));
			View view = convertView;
			final int tposition = position;
			Holder_two holder;
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.hot_gv_item, null);
				holder = new Holder_two();
				holder.iv = (ImageView) view.findViewById(R.id.hot_img);
				ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
				para.height = hot_img_width;
				para.width = hot_img_width;
				holder.iv.setLayoutParams(para);
				holder.iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getActivity(), HotImageExamine.class);
						in.putExtra("position", tposition);
						in.putExtra("pic_urls", pic_urls);
						startActivity(in);
					}
				});
				view.setTag(holder);
			} else {
				holder = (Holder_two) view.getTag();
			}
			ImageLoader.getInstance().displayImage(pic_urls[position], holder.iv, options_img);
			return view;
		}
	}

	/**
	 * Binds each DynamicListEntity to a recycled row and wires the row's click actions; it reads
	 * its own list but uses the fragment's ssblist and praise_list by position.
	 */
	private class listBaseAdapter extends BaseAdapter {
		
		private ArrayList<DynamicListEntity> list;
		private int img_width;
		SimpleDateFormat sdf;
		String time;
		public listBaseAdapter() {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			int list_margin = (int)res.getDimension(R.dimen.friends_listview_margin);//图片的距离边缘的距离
			// Post images span the screen minus both side margins: for example, a 1080 px wide
			// display with a 30 px margin gives 1080 - 60 = 1020.
			img_width = wm.getDefaultDisplay().getWidth() -list_margin * 2;
		}

		public void setData(ArrayList<DynamicListEntity> list) {
			// Replaces the list reference and notifies the view; getCount returns 0 until the
			// first call.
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
			final View view;
			final Holder holder;
			// New rows inflate the layout and store a Holder in the tag; recycled rows reuse it,
			// so every field below must be set on each bind.
			if (convertView == null) {
				convertView = view = View.inflate(getActivity(), R.layout.choiceness_two_layout, null);
				holder = new Holder();
				holder.clicklayout = (LinearLayout) view.findViewById(R.id.clicklayout);// 引用话题列表
				holder.feature_layout = (LinearLayout) view.findViewById(R.id.feature_layout);// 引用专辑内容
				holder.user_img = (ImageView) view.findViewById(R.id.user_img); // 用户头像
				holder.nickName = (TextView) view.findViewById(R.id.nickName); // 用户昵称
				holder.sendTime = (TextView) view.findViewById(R.id.sendTime);// 发送时间
				holder.text_js = (ImageView) view.findViewById(R.id.jiantou);// 内容文本与专辑的箭头
				holder.content = (TextView) view.findViewById(R.id.content); // 推荐内容
				holder.album_name = (TextView) view.findViewById(R.id.album_name);// 专辑名称
				holder.album_author_name = (TextView) view.findViewById(R.id.album_author_name); // 专辑作者
				holder.albumCover = (ImageView) view.findViewById(R.id.albumCover); // 专辑封面图
				holder.album_text = (TextView) view.findViewById(R.id.album_text);// 专辑介绍
				holder.img_rl = view.findViewById(R.id.img_rl);// 图片区域
				holder.img_layout = (ImageView) view.findViewById(R.id.img_gv);
				holder.img_sum_tv = (TextView) view.findViewById(R.id.img_sum_tv);
                holder.good_tv = (TextView)view.findViewById(R.id.good_tv);// 点赞数
                holder.comment_tv = (TextView)view.findViewById(R.id.comment_tv);// 评论数
                holder.transpond_tv = (TextView)view.findViewById(R.id.transpond_tv);// 转发数
                holder.good_ll = (LinearLayout) view.findViewById(R.id.good_ll);//赞这一行
                holder.comment_ll = (LinearLayout) view.findViewById(R.id.comment_ll);//评论这一行
                holder.transpond_ll = (LinearLayout) view.findViewById(R.id.transpond_ll);//转发这一行
                holder.good_iv = (ImageView)view.findViewById(R.id.good_iv); // 赞图
				view.setTag(holder);
				
			} else {
				view = convertView;
				holder = (Holder) view.getTag();
			}
			ImageLoader.getInstance().displayImage(list.get(position).getIcon(),holder.user_img, options_icon);
			holder.nickName.setText(list.get(position).getNickName());
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 // sendTime is parsed as epoch milliseconds, formatted, then passed to
			 // DateFormatUtil.getBeforeDate; a non-numeric value throws here.
			 time = sdf.format(new Date(Long.parseLong(list.get(position).getSendTime())));
		     time = DateFormatUtil.getBeforeDate(time);
		     holder.sendTime.setText(time);
			// Empty content hides both the text and the arrow that links the text to the album
			// block.
			if("".equals(list.get(position).getContent())){
			    holder.content.setVisibility(View.GONE);
			    holder.text_js.setVisibility(View.GONE);
			}else{
                holder.content.setVisibility(View.VISIBLE);
                holder.text_js.setVisibility(View.VISIBLE);
                if(list.get(position).getContent().contains("#[face/")){
                    try{
                        // Reads the precomputed span at the same index; an exception, such as an
                        // index outside ssblist, is printed and the row keeps its old text.
                        holder.content.setText(ssblist.get(position));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{  
                    //将链接替换为跳转个人主页的MyURLSpan
                    Log.e("tag", list.get(position).getContent());
                    // Plain content is read as HTML, and each link is then swapped for a MyURLSpan
                    // over the same range, so tapping it opens a profile instead of a browser.
                    holder.content.setText(Html.fromHtml(list.get(position).getContent()));
                    holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                    CharSequence text = holder.content.getText();
                    if (text instanceof Spannable) {
                        int end = text.length();
                        Spannable sp = (Spannable) holder.content.getText();
                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                        // clearSpans removes every span, including HTML styling; only the link
                        // ranges are added back, as MyURLSpan.
                        style.clearSpans(); // should clear old spans
                        for (URLSpan url : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        holder.content.setText(style);
                    }
                }                
			}
			
			// The album block is shown only when albumId is non-null, non-empty and not "0".
			if(!"0".equals(list.get(position).getAlbumId())&&!"".equals(list.get(position).getAlbumId())&& list.get(position).getAlbumId()!= null){
			    holder.feature_layout.setVisibility(View.VISIBLE);//专栏标签
				ImageLoader.getInstance().displayImage(list.get(position).getAlbum().coverPic, holder.albumCover, options_cover);
				 holder.album_name.setText(list.get(position).getAlbum().name);
				 holder.album_author_name.setText(list.get(position).getAlbum().author);
				 String text = list.get(position).getAlbum().descriptions;
				 // For example, a 50-character description is shown as its first 40 characters
				 // followed by "...".
				 if(text.length() > album_text_size){
					 text = text.substring(0,album_text_size)+"...";
				 }
				 holder.album_text.setText(text);
			}else{
			    holder.feature_layout.setVisibility(View.GONE);
			}
			/**
			 * 动态图片，显示第一张并按图片比例调整高度
			 */
            if("".equals(list.get(position).getPic()) || list.get(position).getPic() == null||"null".equals(list.get(position).getPic())){
                holder.img_rl.setVisibility(View.GONE);
            }else{
            	holder.img_rl.setVisibility(View.VISIBLE);
                // Only the first image is shown; with more than one, the count label shows how
                // many there are.
                final String[] pics = list.get(position).getPic().split(",");
                if(pics.length > 1){
                	holder.img_sum_tv.setVisibility(View.VISIBLE);
                	holder.img_sum_tv.setText(getString(R.string.hot_img_sum, pics.length));
                }else{
                	holder.img_sum_tv.setVisibility(View.GONE);
                }
                ImageLoader.getInstance().displayImage(pics[0], holder.img_layout, options_img,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View imageView) {
						// Until the bitmap arrives, the image box is set to a 2:1 placeholder,
						// img_width by img_width / 2.
						holder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(
									img_width, img_width / 2));
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
						// 重新计算图片的尺寸
						int bitmap_W = loadedImage.getWidth();
						int bitmap_H = loadedImage.getHeight();
						// The height follows the bitmap's aspect ratio: a width of 1020 and an
						// 800x600 bitmap give 1020 * 600 / 800 = 765; multiplying before dividing
						// keeps the integer result precise.
						holder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(
								img_width, img_width * bitmap_H / bitmap_W));
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View imageView) {
				
					}
				});
            }
            holder.good_tv.setText(String.valueOf(list.get(position).getUpCount()));
            holder.comment_tv.setText(String.valueOf(list.get(position).getCommentCount()));
            holder.transpond_tv.setText(String.valueOf(list.get(position).getReCount()));
            // The filled like icon appears when the post's mid is in praise_list.
            if(praise_list.contains(list.get(tposition).getMid())){
            	holder.good_iv.setImageResource(R.drawable.praise);
            }else{
            	holder.good_iv.setImageResource(R.drawable.dynamic_praise_one);
            }
			holder.good_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new like updates the UI and the model count right away, before PraiseTask
					// answers; praise_list itself changes only when the server reports success.
					if(!praise_list.contains(list.get(tposition).getMid())){
						Toast.makeText(getActivity(), "赞", Toast.LENGTH_SHORT).show();
						// Grows the icon to 1.4x around its centre over 400 ms, then the reversed
						// repeat shrinks it back, 800 ms in all.
						ScaleAnimation an = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f,
				                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);  
				        an.setDuration(400); 
				        an.setRepeatCount(1);
				        an.setRepeatMode(Animation.REVERSE);
						holder.good_iv.startAnimation(an);
						holder.good_tv.setText(String.valueOf(Integer.parseInt(holder.good_tv.getText().toString())+1));
						new PraiseTask().execute(list.get(tposition).getMid());
						list.get(tposition).setUpCount(list.get(tposition).getUpCount()+1);
					}else{
						Toast.makeText(getActivity(), "已赞过了", Toast.LENGTH_SHORT).show();
					 }
				 }
			});
			/**
			 * 评论按钮的监听
			 */
            holder.comment_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(),HotParticularsActivity.class);
                    in.putExtra("mid", list.get(tposition).getMid());
                    // isComment asks the detail screen to start in commenting mode; the in-list
                    // comment dialog is not used from this button.
                    in.putExtra("isComment", true);
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
			/**
			 * 转发按钮的监听
			 */
			holder.transpond_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users cannot forward their own posts: when the post's userId equals the
                    // current user id, a hint toast appears instead of the dialog.
                    if(list.get(tposition).getUserId().equals(UserData.requestUserData(getActivity()))){
                        Toast.makeText(getActivity(), FriendsCartoonHotFragment.HINT, Toast.LENGTH_SHORT).show();
                    }else{
                        open_transpond_dialog(holder.transpond_tv,list.get(tposition).getMid(),tposition);
                    }
                }
            });
			/**
			 * 点击item触发事件监听
			 */
            //动态的点击监听，跳转动态详情页面
            holder.clicklayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(),HotParticularsActivity.class);
                    in.putExtra("mid", list.get(tposition).getMid());
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
            //专辑的点击监听，跳转专辑详情页面
            holder.feature_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),AlbumDetailActivity.class);
                    // albumId is parsed as an int here; this block is visible only when the id
                    // passed the checks above.
                    intent.putExtra("extra_albumid", Integer.parseInt(list.get(tposition).getAlbumId()));
                    intent.putExtra("extra_albumname", list.get(tposition).getAlbum().name);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
            //用户头像的点击事件，跳转用户页面
            holder.user_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(),HimHomepageActivity.class);
                    in.putExtra("customerId", list.get(tposition).getUserId());
                    in.putExtra(HimHomepageActivity.BACK_BTN_TEXT,ATTENTION_TEXT);
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
            //用户名的点击事件，跳转用户页面
            holder.nickName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(),HimHomepageActivity.class);
                    in.putExtra("customerId", list.get(tposition).getUserId());
                    in.putExtra(HimHomepageActivity.BACK_BTN_TEXT,ATTENTION_TEXT);
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
			/**
			 * 小图片的监听事件
			 */
			holder.img_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugUtil.logVerbose(TAG, "img_url="+list.get(tposition).getPic());
                    Intent in = new Intent(getActivity(),HotImageExamine.class);
                    // Opens the image viewer at index 0 with all of the post's image URLs,
                    // matching the single first image shown in the row.
                    in.putExtra("position", 0);
                    in.putExtra("pic_urls", list.get(tposition).getPic().split(","));
                    startActivity(in);
                }
            });
			/**
			 * 动态内容的监听事件，跳转到动态详情页面
			 */
			holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(),HotParticularsActivity.class);
                    in.putExtra("mid", list.get(tposition).getMid());
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
			return view;

		}
    }

	/**
	 * A link span that opens the profile screen, passing the link's URL text as the customerId.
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
            getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);

        }
    }

	/**
	 * 保存或更新专辑到数据库
	 */
	private class saveAlbumDB extends AsyncTask<AlbumEntity, Intent, Boolean> {

		@Override
		protected Boolean doInBackground(AlbumEntity... params) {
			AlbumEntity albumentity = params[0];
			try {
				cv.clear();
				Cursor albumCursor = DbService.query(getActivity(), "album", null, "album_id = " + albumentity.albumId, null, null);
				if (albumCursor.moveToFirst()) {
					AlbumEntity.update(getActivity(), albumentity, cv);
				} else {
					AlbumEntity.save(getActivity(), albumentity, cv);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * Writes at most once per fragment instance; commit() writes synchronously, which is
	 * acceptable because it runs on the task's worker thread.
	 */
	private void cachedata(String json) {
	    if(isOnce){
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putString("json", json); // 存buffer
	        editor.commit();
	        isOnce = false;
	    }

    }
    /**
     * Returns the field as text, or "" when the key is missing; a JSON null comes back as the text
     * "null".
     */
    private String getJsonValue(JSONObject temp, String string) {
		String res = "";
		try {
			res = temp.getString(string);
		} catch (JSONException e) {
		}
		return res;
	}
	
	public boolean isNetworkConnected(Context context) {
		// Returns false for a null context, such as getActivity() after the fragment has detached,
		// and when there is no active network.
		if (context != null) {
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
	   @Override
	    public void onPause() {
	        super.onPause();
	    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the task started in onActivityCreated if it is still running when the fragment
        // is destroyed.
        if(listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED ){
        	listTask.cancel(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onActivityCreated");
		// With no data yet, the page-1 uri built in onCreateView is loaded; if hotList already has
		// items (the view was recreated), they are shown at once and a pull-down refresh follows.
		if(hotList.size() == 0){
			listTask = new HotListTask();
			listTask.execute(uri);
		}else{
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
/**
 * 
 * @param gifTextView
 * @param content
 * @return
 * 处理表情的方法
 */
private SpannableStringBuilder handler(TextView gifTextView, String content) {
    Log.e("tag", content);
    // HTML is parsed first so that the emoji offsets found below line up with the plain text the
    // builder holds.
    Spanned sp = Html.fromHtml(content);  // 先处理 a标签内容
    SpannableStringBuilder sb = new SpannableStringBuilder(sp);
    
    int end = sb.length();
    URLSpan[] urls = sp.getSpans(0, end,
            URLSpan.class);
    // Every span is cleared, then each link range gets a MyURLSpan, the same swap getView does for
    // plain content.
    sb.clearSpans(); // should clear old spans
    for(URLSpan url : urls)
    {
        MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
        sb.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }
    // Matches markers such as "#[face/png/f_static_012.png]#": the fixed prefix, exactly three
    // digits, then the png suffix and the closing "]#".
    String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(sp.toString());
    while (m.find()) {
        String tempText = m.group();
        // Removes the "#[" and "]#" wrappers and replaces "face/png" with Constants.PNG_EXPRESSION
        // to get the asset path, for example "face/png/f_static_012.png" becomes that prefix plus
        // "/f_static_012.png".
        String png = tempText.substring("#[".length(), tempText.length() - "]#".length()).replace("face/png", Constants.PNG_EXPRESSION);
        DebugUtil.logVerbose(TAG, png);
        try {
            // The ImageSpan covers the whole marker so the picture replaces its text; if the asset
            // cannot be opened, the IOException is printed and the marker text stays visible.
            sb.setSpan(new ImageSpan(getActivity(), BitmapFactory.decodeStream(getActivity().getAssets().open(png))), m.start(), m.end(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    return sb;

}

}

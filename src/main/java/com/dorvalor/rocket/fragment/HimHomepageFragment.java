/*
 * Shows another user's homepage: a header with that user's profile and a pull-to-refresh list of
 * their feed posts. onCreateView builds the header and list, then GetDataTask fetches the profile
 * for the "customerId" intent extra. On success fillViews fills the header and starts
 * FirstLoadDataTask, which parses the feed carried inside the profile. Pulling down reloads page 1
 * and pulling up appends the next page through MyListTask, whose worker thread builds loadedList
 * and loadedSsb and hands them to the UI thread through the handler. The adapter reads hotList and
 * ssblist by the same position, so the two are always replaced together on the UI thread.
 */
package com.dorvalor.rocket.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.HotImageExamine;
import com.dorvalor.rocket.MyAttentionActivity;
import com.dorvalor.rocket.MyCollectActivity;
import com.dorvalor.rocket.MyFansActivity;
import com.dorvalor.rocket.MyHomepageParticularsActivity;
import com.dorvalor.rocket.MyProductionActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PassportModelService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HimHomepageFragment extends Fragment{
	private static final String TAG = DebugUtil.makeTag(HimHomepageFragment.class);
	/**
	 * 展现列表控件
	 */
	private ListView listview;
	/**
	 * Wrapper that owns the pull gestures; listview below is the ListView inside it that actually
	 * holds the header and rows.
	 */
	private PullToRefreshListView mPullRefreshListView;//上拉下拉控件
	private listBaseAdapter listAdapter;
	
	//用户资料
	private ImageView iconImg;
	private TextView userNameTv,vipTv,signatureTv,red_packetTv,followNumTv,fansNumTv,experienceTv,all_page_viewTv;
	private Button collect_btn,production_btn,dynamic_btn;
	private View my_attentionView,my_fansView;
	private ImageView crownImg;
	private View setting;
	
	protected AlbumEntity mAlbum;
	private String customerId;
	Cursor cartoonCursor;
	Cursor openCursor;
	User openUser;
	PassportModelService.CartoonUserDataTask mTask;
	
	
	//是否为刷新（否则为加载更多）
	private boolean judge = true;
	//页数
	private int page = 1;
	//网络请求参数
	private String uri;
	/**
	 * Both task references are kept only so onDestroy can cancel them.
	 */
	private GetDataTask getdataTask;
	private FirstLoadDataTask firstloadTask;
	//存放用户数据
	com.dorvalor.rocket.entity.User user;
	//列表数据类集
	private ArrayList<DynamicListEntity> hotList = new ArrayList<DynamicListEntity>();
	/**
	 * 插件显示修饰类集
	 */
	private ArrayList<SpannableStringBuilder> ssblist = new ArrayList<SpannableStringBuilder>();
	// A load fills these on its worker thread; they replace hotList and ssblist on the UI thread.
	private ArrayList<DynamicListEntity> loadedList;
	private ArrayList<SpannableStringBuilder> loadedSsb;
	
	/**
	 * Created when the fragment is constructed, so it delivers to that thread's looper; MyListTask
	 * sends what 1 after a successful load and what 2 after a failure.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				//更新列表
				hotList = loadedList;
				ssblist = loadedSsb;
				showlist();
				break;
			case 2://异常
				// A load can finish after the fragment is detached, when there is no activity to
				// show a toast in.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "加载失败！请重试..", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	
	@Override
	public void onDestroy() {
		// cancel(true) interrupts the worker and stops onPostExecute from running, so no views are
		// touched after destroy.
		if (getdataTask != null) {
			getdataTask.cancel(true);
		}
		if (firstloadTask != null) {
			firstloadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugUtil.logVerbose(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.my_homepage_layout, container, false);
		setting = view.findViewById(R.id.setting);
		// The settings entry from the shared layout is hidden on this screen.
		setting.setVisibility(View.GONE);
		mPullRefreshListView =  (PullToRefreshListView) view.findViewById(R.id.dynamic);//获取下拉视图控件
        // BOTH enables pull down (refresh) and pull up (next page) on the same list.
        mPullRefreshListView.setMode(Mode.BOTH);
        
        listview = mPullRefreshListView.getRefreshableView();
        // Order matters: initListview needs mPullRefreshListView, setHeader must add the header
        // before setAdapter, and initIncident wires the buttons that setHeader has just found.
        initListview();
        setHeader();
        initIncident();
		// The adapter constructor reads the display width through getActivity, so it is built only
		// once the fragment is attached.
		listAdapter = new listBaseAdapter();
        listview.setAdapter(listAdapter);
        // Image options are ready before any row is bound, because hotList is still empty here and
        // the adapter reports zero rows.
        initOptions();
	    
	    // The profile and every later feed request use this id; GetDataTask runs first, and the
	    // feed list is filled only after it succeeds.
	    customerId = getActivity().getIntent().getStringExtra("customerId");
	    getdataTask = new GetDataTask();
	    getdataTask.execute(customerId);
        
		return view;
	}
	/**
	 * 固定图片下载样式
	 */
	private DisplayImageOptions options_icon,options_cover,options_img;
	/**
	 * 图片默认显示样式
	 */
	private void initOptions() {
		// Three option sets that differ only in placeholder: avatar, album cover and post picture;
		// all cache in memory and on disc.
		options_icon = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head_max) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_head_max) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_head_max) // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.build(); // 创建配置过得DisplayImageOption对象
		
		options_cover = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.cover_loading) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.cover_loading) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.cover_loading) // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.build(); // 创建配置过得DisplayImageOption对象
		
		options_img = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.category_default_background) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.category_default_background) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.category_default_background) // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.build(); // 创建配置过得DisplayImageOption对象
	}

    /**
     * 处理返回的用户数据
     * @param result
     * @throws JSONException
     */
	public void GetReturnData(String result) throws JSONException {
		// Runs on GetDataTask's worker thread. Only code 101 fills user from "data"; any other
		// code leaves user as it was, null on the first load, and onPostExecute then asks for a
		// refresh.
		JSONObject jsonOuter = new JSONObject(result);
		int code = jsonOuter.getInt("code");
		if(code == 101){
			user = com.dorvalor.rocket.entity.User.parseJsonObject(jsonOuter.getJSONObject("data"));
		}
	}
	
	/**
	 * Fetches the profile off the UI thread; any exception, network or JSON, becomes false and a
	 * failure toast.
	 */
	private class GetDataTask extends AsyncTask<String,Intent,Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			String customerId = params[0];
			boolean flag = true;
			try {
				GetReturnData(NetApi.getUserDataByCustomedId(customerId, "4", "1"));
			} catch (Exception e) {
				flag = false;
				e.printStackTrace();
			}
			return flag;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// true with a null user means the server answered but not with code 101.
			if(result){
				if(user == null){
					Toast.makeText(getActivity(), "请刷新下吧", Toast.LENGTH_SHORT).show();
				}else{
					
				    fillViews(user);
				}
			}else{
				Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 设置界面
	 * @param user
	 */
	private void fillViews(com.dorvalor.rocket.entity.User user){
		// Fills the header from the parsed profile, then starts parsing the feed list that came
		// inside the same response.
		followNumTv.setText(String.valueOf(user.followNum));
		fansNumTv.setText(String.valueOf(user.fansNum));		
		// The text "null" is treated like an empty value, so neither is shown.
		if(!TextUtils.isEmpty(user.nickName) && !"null".equals(user.nickName)){
			userNameTv.setText(user.nickName);
		}
		else{
			// Without a nickname a default name formatted with the uid is shown.
			userNameTv.setText(getString(R.string.user_default_name, user.uid));
		}
		if(!TextUtils.isEmpty(user.signature) && !"null".equals(user.signature)){
			signatureTv.setText(user.signature);
		}
		else{
			signatureTv.setText(getString(R.string.no_signature));
		}
		
		DebugUtil.logVerbose(TAG, "TA的VIP等级："+user.vipLevel);
		if(user.vipLevel > 0){
			crownImg.setVisibility(View.VISIBLE);
		}
		else{
			crownImg.setVisibility(View.GONE);
		}
		// The signature view is hidden whatever text was set above.
		signatureTv.setVisibility(View.INVISIBLE);
		// point is divided by 100 and printed with at least two digits on each side of the point:
		// 1234 gives "12.34", 5 gives "00.05", 123456 gives "1234.56".
		DecimalFormat df = new DecimalFormat("00.00");
		red_packetTv.setText(df.format(user.point / 100.0));
		vipTv.setText(String.valueOf(user.vipLevel));
		experienceTv.setText(user.experience+"%");
		all_page_viewTv.setText(String.valueOf(user.visit));        
		firstloadTask = new FirstLoadDataTask();
		// myMessageList is handed over as a JSON array string; FirstLoadDataTask replaces the list
		// with it.
		firstloadTask.execute(user.myMessageList);

	}
	/**
	 * The profile header is added as a list header view, so it scrolls with the posts; adapter
	 * positions still start at the first post.
	 */
	private void setHeader() {
		View view = View.inflate(getActivity(), R.layout.him_homepage_top_layout, null);
		iconImg = (ImageView) view.findViewById(R.id.icon);
		vipTv = (TextView) view.findViewById(R.id.vip);
		red_packetTv = (TextView) view.findViewById(R.id.red_packet);
		userNameTv = (TextView) view.findViewById(R.id.userName);
		signatureTv = (TextView) view.findViewById(R.id.signature);
		crownImg = (ImageView) view.findViewById(R.id.crown);
		collect_btn = (Button) view.findViewById(R.id.collect_btn);
		dynamic_btn = (Button) view.findViewById(R.id.dynamic_btn);
		production_btn = (Button) view.findViewById(R.id.production_btn);
		followNumTv = (TextView) view.findViewById(R.id.followNum);
		fansNumTv = (TextView) view.findViewById(R.id.fansNum);
		my_attentionView = view.findViewById(R.id.my_attention);
		my_fansView = view.findViewById(R.id.my_fans);
		// Must run before listview.setAdapter, which is why onCreateView calls setHeader first.
		listview.addHeaderView(view);
	}
	/**
	 * 初始化上拉下拉刷新
	 */
	private void initListview() {
		//设置下拉刷新文本
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        // The start proxy labels only the pull-down indicator; the end proxy below labels only the
        // pull-up one.
        startLabels.setPullLabel("下拉刷新...");//正在下拉的状态
        startLabels.setRefreshingLabel("正在载入...");//正在刷新的状态
        startLabels.setReleaseLabel("放开刷新...");
        //设置上拉刷新文本
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");
        
        // Both callbacks set judge, page and uri on the UI thread before starting MyListTask,
        // whose worker reads judge when merging results.
        mPullRefreshListView.setOnRefreshListener(new  OnRefreshListener2<ListView>() {
    		@Override
    		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    			//下拉刷新
    			if(isNetworkConnected(getActivity())){
    				// judge true makes LoadData replace the list and showlist rebind the adapter.
    				judge = true;
    				page=1;
					// Only the customer id is substituted: id "77" gives
					// "...customerId=77&page=1&size=20".
					uri = "http://api.example/mhapi//api/feed/self?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+customerId);
    				new MyListTask().execute(uri);
    			}else{
    				Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
    			}
    		}

    		@Override
    		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    			//上拉加载下一页
    			if(isNetworkConnected(getActivity())){
    				 // The page is advanced before the request; from page 1 the uri becomes
    				 // "...customerId=77&page=2&size=20".
    				 page++;
    				 uri = "http://api.example/mhapi//api/feed/self?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+customerId)
    						 .replace("page=1", "page="+page);
    				 // judge false makes LoadData append to the current list and showlist only
    				 // notify the adapter, keeping the scroll position.
    				 judge = false;
    				 new MyListTask().execute(uri);
    			}else{
    				Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
    			}
    		}
			  
          });

	}
	/**
	 * Each header button opens its own screen with the same slide animation and passes no extras.
	 */
	private void initIncident(){
		collect_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),MyCollectActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		production_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    startActivity(new Intent(getActivity(),MyProductionActivity.class));
			    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		my_attentionView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(getActivity(),MyAttentionActivity.class);
			    startActivity(intent);
			    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		my_fansView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(),MyFansActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

	}


	/**
	 * 网络判断，是否有连接
	 */
	public boolean isNetworkConnected(Context context) {
	    // A null context, as when the fragment is detached, or no active network both give false.
	    if (context != null) {
	    	ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        if (mNetworkInfo != null) {
	            return mNetworkInfo.isAvailable();
	        }
	    }
	    return false;
	}

	/**
	 * dp转换为px
	 * @param context
	 * @param dp
	 * @return
	 */
	private int Dp2Px(Context context, float dp) {
		// Rounds half up for positive values: at density 2.0, 4dp gives 8.5 and so 8; at density
		// 1.5, 10dp gives 15.5 and so 15.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
    /**
     * 展现列表
     */
	private void showlist() {
		// On refresh the adapter is set again so the list is redrawn from the top; on load more a
		// change notice keeps the user where they are.
		if(judge){
			listview.setAdapter(listAdapter);
		}else{
			listAdapter.notifyDataSetChanged();
		}
	}
    

	/**
	 * Loads one feed page; the worker builds loadedList and loadedSsb, and the handler installs
	 * them on the UI thread.
	 */
	class MyListTask extends AsyncTask<String,Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag=true;
			String uri = params[0];
			try {
				// LoadData must run first because setSsblist builds its spans from loadedList.
				LoadData(uri);
				setSsblist();
			} catch (Exception e) {

				Log.i("LoadData", e.toString());
				flag=false;
			}
			return flag;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Called for success and failure alike, so the pull indicator always closes.
			mPullRefreshListView.onRefreshComplete();//刷新结束
			if(result){
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(2);
			}
		}
		
	}
   

    /**
     * 解析Json数据方法
     * @param uri
     * @throws Exception 
     */
	public void LoadData(String uri) throws Exception {
		// Expects an object whose "data" holds a "list" array; "data" is read as a string and
		// parsed again, so either a nested object or a string containing one is accepted.
		String data = NetApi.getHeadlineData(uri);
		DebugUtil.logVerbose(TAG, "data-->>" + data);
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person =(JSONObject) jsonParser.nextValue();
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 =(JSONObject) jsonParser1.nextValue();
		JSONArray arrayJson = new JSONArray(person1.getString("list"));
		// judge is set by the pull listener before this task starts.
		if (judge) {
			loadedList = DynamicListEntity.LoadData(arrayJson);
		} else {
			// Appending to a copy leaves hotList untouched while the adapter may still be reading
			// it; 20 old posts plus a page of 20 give a new list of 40.
			ArrayList<DynamicListEntity> more = new ArrayList<DynamicListEntity>(hotList);
			more.addAll(DynamicListEntity.LoadData(arrayJson));
			loadedList = more;
		}
	}
	
	/**
	 * Parses the feed array embedded in the profile; it always replaces the list rather than
	 * appending.
	 */
	public void FirstLoadData(String json) throws JSONException {
		DebugUtil.logVerbose(TAG, "json-->>" + json);
		JSONArray arrayJson = new JSONArray(json);
		loadedList = DynamicListEntity.LoadData(arrayJson);
		DebugUtil.logVerbose(TAG, "hotList.size-->>" + loadedList.size());
	}
	
	/**
	 * 将插件表情显示
	 */
	private void setSsblist(){
		// ssblist is rebuilt from scratch on every load and holds exactly one entry per loaded
		// item, in the same order. Entries are null where the content has no face tag, so getView
		// can index it by the same position as hotList.
		ArrayList<SpannableStringBuilder> list = new ArrayList<SpannableStringBuilder>();
		// Creating this TextView needs an attached activity, so setSsblist fails if the fragment
		// has been detached.
		TextView tv=new TextView(getActivity());
		for(int i=0;i<loadedList.size();i++){
			if(loadedList.get(i).getContent().contains("#[face/")){
				SpannableStringBuilder ssb=handler(tv, loadedList.get(i).getContent());		
				list.add(ssb);
			}else{
				list.add(null);
			}
		}
		loadedSsb = list;
	}
	
	 /**
     * 读取表情及文本
     * @param gifTextView
     * @param content
     * @return
     */
    private SpannableStringBuilder handler(final TextView gifTextView, String content) {
        // Each tag such as "#[face/png/f_static_012.png]#" loses its "#[" and "]#" and has
        // "face/png" replaced by Constants.PNG_EXPRESSION to form an asset path; its span then
        // draws that image over the tag's characters.
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        while (m.find()) {
            String tempText = m.group();
            String png = tempText.substring("#[".length(), tempText.length() - "]#".length()).replace("face/png", Constants.PNG_EXPRESSION);
            DebugUtil.logVerbose(TAG, png);
            try {
                // The span covers the whole tag, so the raw tag text is not shown; if the asset
                // cannot be opened the tag stays as plain text.
                sb.setSpan(new ImageSpan(getActivity(), BitmapFactory.decodeStream(getActivity()
                        .getAssets().open(png))), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb;
    }
    
    
	/**
	 * Parses the feed that came with the profile and installs it directly in onPostExecute,
	 * without the handler.
	 */
	private class FirstLoadDataTask extends AsyncTask<String,Intent,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String json = params[0];
			boolean flag = true;
			try {
				//在AsyncTask线程中,用synchronized同步异步任务中的参数
				//两个任务属于异步任务，在规定执行顺序的时候需要用synchronized
				synchronized(HimHomepageFragment.this){
					FirstLoadData(json);
					setSsblist();
				}
			} catch (Exception e) {

				DebugUtil.logVerbose(TAG, e.toString(), e);
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A failure here leaves the list empty and shows no message; a pull can still load the
			// feed.
			if(result){
				hotList = loadedList;
				ssblist = loadedSsb;
				listAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * 自订义列表适配器
	 *
	 */
	private class listBaseAdapter extends BaseAdapter
	{
		/**
		 * Cell size and gap for the picture grid of a post, computed once from the screen width.
		 */
		private int hot_img_width;//图片大小
		private int hot_img_margin;// 图片间距
		public listBaseAdapter(){
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			hot_img_margin = Dp2Px(getActivity(),4.0f);
			// Three cells fit beside fixed insets: width 1080 at density 3 gives 10dp=30,
			// 42dp=126, margin 12, so (1080 - 60 - 126 - 24) / 3 = 290.
			hot_img_width = (wm.getDefaultDisplay().getWidth() - Dp2Px(getActivity(),10.0f)*2-Dp2Px(getActivity(),42.0f)- hot_img_margin*2) / 3;
		}
		@Override
		public int getCount() {
			return hotList == null ? 0 : hotList.size();
		}

		@Override
		public Object getItem(int position) {
			return hotList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Standard holder reuse: click listeners are attached once per new row and read the row
		 * from a view tag, which is refreshed on every bind below.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int tposition=position;
			Holder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.choiceness_one_layout, null);
				holder = new Holder();
				holder.clicklayout=(LinearLayout)convertView.findViewById(R.id.clicklayout);
				holder.feature_layout=(RelativeLayout)convertView.findViewById(R.id.feature_layout);
				holder.user_img=(ImageView)convertView.findViewById(R.id.user_img);
				holder.nickName=(TextView)convertView.findViewById(R.id.nickName);
				holder.sendTime=(TextView)convertView.findViewById(R.id.sendTime);
				holder.content=(TextView)convertView.findViewById(R.id.content);
				holder.comment_sum=(TextView)convertView.findViewById(R.id.comment_sum);
				holder.album_name=(TextView)convertView.findViewById(R.id.album_name);
				holder.album_author_name=(TextView)convertView.findViewById(R.id.album_author_name);
				holder.albumCover=(ImageView)convertView.findViewById(R.id.albumCover);
				holder.img_layout=(GridView)convertView.findViewById(R.id.img_gv);
				holder.good_btn=(Button)convertView.findViewById(R.id.good_btn);
				holder.comment_btn=(Button)convertView.findViewById(R.id.comment_btn);
				holder.transpond_btn=(Button)convertView.findViewById(R.id.transpond_btn);
				holder.feature_layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//进入专辑详情
						int pos = (Integer) v.getTag(R.id.feature_layout);
						Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
						intent.putExtra("extra_albumid",Integer.parseInt(hotList.get(pos).getAlbumId()));
						intent.putExtra("extra_albumname",hotList.get(pos).getAlbum().name);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
				holder.clicklayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getActivity(),MyHomepageParticularsActivity.class);
						in.putExtra("mid",hotList.get((Integer) v.getTag(R.id.clicklayout)).getMid());
						startActivity(in);
						getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Without refreshing these tags a recycled row would open the post or album it showed
			// before.
			holder.feature_layout.setTag(R.id.feature_layout, position);
			holder.clicklayout.setTag(R.id.clicklayout, position);
			
			ImageLoader.getInstance().displayImage(hotList.get(position).getIcon(), holder.user_img, options_icon);
			holder.nickName.setText(hotList.get(position).getNickName());
			holder.good_btn.setText(String.valueOf(hotList.get(position).getUpCount()));
			holder.comment_btn.setText(String.valueOf(hotList.get(position).getCommentCount()));
			holder.transpond_btn.setText(String.valueOf(hotList.get(position).getReCount()));
				
			// sendTime holds milliseconds since the epoch; when the helper returns null the full
			// "yyyy-MM-dd HH:mm" form is used instead.
			String time = DateFormatUtil.timeInTodayInHour(Long.parseLong(hotList.get(position).getSendTime()), getActivity(), false);
			if (time==null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = sdf.format(new Date(Long.parseLong(hotList.get(position).getSendTime())));
			}
			holder.sendTime.setText(time);
			if("".equals(hotList.get(position).getContent())){
				holder.content.setVisibility(View.GONE);
			}else{
				holder.content.setVisibility(View.VISIBLE);
                // Rows with a face tag show the prebuilt span at the same index in ssblist; if
                // that lookup throws, the view keeps its previous text.
                if(hotList.get(position).getContent().contains("#[face/")){
					try {
						holder.content.setText(ssblist.get(position));
					} catch (Exception e) {
						e.printStackTrace();					
					}
				}else{
					holder.content.setText(hotList.get(position).getContent());
				}
			}	
			// An album id of "0", empty or null means the post has no album, so the album block is
			// hidden.
			if("0".equals(hotList.get(position).getAlbumId())
					|| "".equals(hotList.get(position).getAlbumId())
					|| hotList.get(position).getAlbumId() == null){
				holder.feature_layout.setVisibility(View.GONE);
			}else{
				holder.feature_layout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(hotList.get(position).getAlbum().coverPic,
						holder.albumCover, options_cover);
				holder.album_name.setText(hotList.get(position).getAlbum().name);
				holder.album_author_name.setText(hotList.get(position).getAlbum().author);
			}
			// An empty, null or "null" picture field hides the grid; otherwise it is a comma
			// separated URL list.
			if("".equals(hotList.get(position).getPic())
					|| hotList.get(position).getPic() == null
					|| "null".equals(hotList.get(position).getPic())){
				holder.img_layout.setVisibility(View.GONE);	
			}else{
				holder.img_layout.setVisibility(View.VISIBLE);	
				String[] pics = hotList.get(position).getPic().split(",");
				// Rows are the count of pictures divided by 3, rounded up: 4 pictures give 2 rows,
				// 3 give 1.
				int line_number = pics.length / 3;
				if (pics.length % 3 != 0) {
					line_number += 1;
				}
				// With 2 rows, width 290 and margin 12 the grid is 290*2 + 12 = 592 pixels high,
				// so it needs no scrolling inside the list.
				int gridviewheight = hot_img_width * line_number + (line_number - 1) * hot_img_margin;
				LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,gridviewheight);
				holder.img_layout.setLayoutParams(para);

				// A new adapter is built on each bind so the grid always shows this row's
				// pictures.
				holder.img_layout.setAdapter(new hot_img_Adapter(pics,hot_img_width));
			}
			return convertView;
		}
	}
	
	/**
	 * 列表控件对象
	 */
	private static class Holder {
		LinearLayout clicklayout;//总体点击布局
		RelativeLayout feature_layout;//列表最上面ALBUM布局层
		ImageView user_img;//用户头像
		TextView nickName,sendTime,content;//用户昵称，发送时间，发送信息内容
		TextView comment_sum;
		TextView album_name,album_author_name;//ALBUM名称，ALBUM作者
		ImageView albumCover;//ALBUM 图片封面
		GridView img_layout;
		Button good_btn;
		Button comment_btn;
		Button transpond_btn;
	}
	
	/**
	 * 列表内容图片样式控件类
	 *
	 */
	private static class Holder_two {
		ImageView iv;
	}
	
	//自订义适配器
	private class hot_img_Adapter extends BaseAdapter{
		String []pic_urls;
		int hot_img_width;//图片大小
		public hot_img_Adapter(String [] pic_urls,int hot_img_width) {
			super();
			this.pic_urls=pic_urls;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int tposition = position;
			DebugUtil.logVerbose(TAG, position+"");
			Holder_two holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.hot_gv_item, null);
				holder = new Holder_two();
				holder.iv = (ImageView) convertView.findViewById(R.id.hot_img);
				// The size is applied once, when the cell is inflated; reused cells keep it.
				LayoutParams para = holder.iv.getLayoutParams();
				para.height = hot_img_width;
				para.width = hot_img_width;
				holder.iv.setLayoutParams(para);
				convertView.setTag(holder);
			} else {
				holder = (Holder_two) convertView.getTag();
			}
			ImageLoader.getInstance().displayImage(pic_urls[position], holder.iv, options_img);
			// Set on every bind, so a reused cell opens the picture that it shows now.
			holder.iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent in = new Intent(getActivity(),HotImageExamine.class);
					// The viewer receives the tapped index together with every picture URL of the
					// post.
					in.putExtra("position", tposition);
					in.putExtra("pic_urls", pic_urls);
					startActivity(in);
				}
			});

			return convertView;
		}
		
	}
}

/*
 * Shows one zone's content. The zone id and name come from the launching intent, and the data is
 * fetched off the UI thread by an AsyncTask. The first page's header object decides what appears:
 * a banner with a paged album list, or the zone's URL loaded in a WebView. Later pages are
 * requested in steps of DEFAULT_PAGE_SIZE, either when the list is scrolled to its last row or
 * when the footer reload button is tapped. The fetch callbacks, scroll callbacks and click
 * handlers coordinate through the shared fields page, hasNext, isLoading, dataList and
 * headerObject. parseResponse depends on headerObject having been set by an earlier first-page
 * response.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, scroll and item-click listener, so one onClick handles both the footer
 * reload button and the retry button.
 */
public class ZoneDetailActivity extends RetryActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
	
	/**
	 * optionsTop is used for the header banner image, and options is handed to the album list
	 * adapter for cover images.
	 */
	private DisplayImageOptions optionsTop;
    private DisplayImageOptions options;
    private static final String TAG = DebugUtil.makeTag(ZoneDetailActivity.class);
    /**
     * Number of albums requested per page. A response with exactly this many items is taken to
     * mean another page may exist.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
	/**
	 * Intent extra keys. A missing zone id falls back to 0.
	 */
	public static final String ZONE_ID_EXTRA="zone_id_extra";
	public static final String ZONE_NAME_EXTRA="zone_name_extra";
	
	private ListView mListView;
	private AlbumListAdapter mAdapter;
	private View mFooterView;                           //loading more footer
	private View mHeaderView;
	private int mScreenWidth;
	private ImageView headerIv;
	private TextView headerTv;
	/**
	 * Set only when a page-1 response parses. Later pages reuse its type to choose between list
	 * and web display.
	 */
	private ZoneHeader headerObject;
	
	private Button mReloadBtn;
	private ZoneDetailTask mZoneTask;
	/**
	 * Collects albums from every page in order. onItemClick indexes into it after subtracting the
	 * header count.
	 */
	private ArrayList<AlbumEntity> dataList = new ArrayList<AlbumEntity>();
	/**
	 * One-based page number. Its value when a response arrives decides whether the header is
	 * parsed and how a failure is shown.
	 */
	private int page = 1;
	private boolean hasNext = false;
	/**
	 * Set in onPreExecute and in onScroll, and cleared in onPostExecute. Any fetch that starts
	 * while a previous one is still running, except a retry-button reload, is blocked by it.
	 */
	private volatile boolean isLoading = false;
	private int zoneId;
	private String zoneName;
	TextView textback;
	TextView textName;
	private WebView webView;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count limits this to the first press event, so a held key does not
        // finish again. It plays the same slide-out animation as the back text.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      // Window features must be requested before any content is added, so this call comes
	      // before setContentView.
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
		  super.onCreate(savedInstanceState);
		  DebugUtil.logVerbose(TAG, "onCreate");
		  zoneId = getIntent().getIntExtra(ZONE_ID_EXTRA, 0);
		  zoneName = getIntent().getStringExtra(ZONE_NAME_EXTRA);
		  Log.e("tag", zoneId+"===="+zoneName);
		  setContentView(R.layout.zone_detail_layout);
		  mScreenWidth = ViewUtils.getScreenWidth(this);
	      // setUpViews assigns textName, so it has to run before the zone name is set below.
	      setUpViews();
	      setupRetryViews();
	      textName.setText(zoneName);
	      optionsTop = new DisplayImageOptions.Builder()
          .showImageOnLoading(R.drawable.banner_loading)
          .showImageForEmptyUri(R.drawable.banner_loading)
          .showImageOnFail(R.drawable.banner_loading)
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .build();
	      
	      options = new DisplayImageOptions.Builder()
          .showImageOnLoading(R.drawable.cover_loading)
          .showImageForEmptyUri(R.drawable.cover_loading)
          .showImageOnFail(R.drawable.cover_loading)
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .build();
	      mZoneTask = new ZoneDetailTask();
	      // Arguments are read in this order in doInBackground: zone id, page, page size.
	      mZoneTask.execute(zoneId, page, DEFAULT_PAGE_SIZE);
	}
	
	private void setUpViews(){
		textback = (TextView) findViewById(R.id.textview_zone_back);
		textback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
	            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
		});
		textName = (TextView) findViewById(R.id.text_zonetitle);
		mListView = (ListView) findViewById(R.id.list_view);
		// The inflation is given the list as parent but not attached, so the header gets
		// list-appropriate layout params.
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.zone_detail_header, mListView, false);
		headerTv = (TextView) mHeaderView.findViewById(R.id.header_tv);
		headerIv =  (ImageView) mHeaderView.findViewById(R.id.header_iv);
		
		// This cast holds only if the header image's parent in the header layout is a
		// LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerIv.getLayoutParams();
		if(lp != null){
			// Gives the banner a 720:330 aspect ratio. For example, a width of 1080 yields
			// 1080*330/720 = 495. Multiplying first keeps integer division from truncating the
			// ratio.
			lp.height = mScreenWidth * 330/720;
			headerIv.setLayoutParams(lp);
		}
		// The header is added here, before parseResponse sets the adapter.
		mListView.addHeaderView(mHeaderView);
		
		// The footer is not attached yet. parseResponse adds or removes it as hasNext changes.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		mReloadBtn = (Button)mFooterView.findViewById(R.id.loading_more_btn);
		mReloadBtn.setOnClickListener(this);
		
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings(); 
		// JavaScript is enabled for web-type zones, whose page is loaded into this view.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
	}
	
	@Override
	protected void setupRetryViews() {
		// These fields and the show* methods are inherited, and they switch between loading, retry
		// and content states.
		progressBar = findViewById(R.id.loading);
    	retryContainer = findViewById(R.id.retry_container);
    	retryContainer.findViewById(R.id.retry_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The footer reload button retries the next page after a failed load. It reaches here only
		// once a response has created the adapter.
		if(v == mReloadBtn){
			if(!isLoading){
				showLoadingProgress();
				mZoneTask = new ZoneDetailTask();
				// The next page follows from the rows already held. For example, 40 albums give
				// 40/20 + 1 = 3.
				page = mAdapter.getCount()/DEFAULT_PAGE_SIZE + 1;
				mZoneTask.execute(zoneId, page, DEFAULT_PAGE_SIZE);
			}
		}else if(v.getId() == R.id.retry_btn){
			showLoading();
			mZoneTask = new ZoneDetailTask();
			page = 1;
	        mZoneTask.execute(zoneId, page, DEFAULT_PAGE_SIZE);
		}
	}
	
	/**
	 * Runs one zone fetch. The result is the raw response string, parsed on the UI thread.
	 */
	private class ZoneDetailTask extends AsyncTask<Integer, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			return NetApi.getZoneData(params[0], params[1], params[2]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DebugUtil.logVerbose(TAG, "column response=="+result);
			// Cleared before parsing, so a failed parse still leaves loading unblocked for the
			// next attempt.
			isLoading = false;
			parseResponse(result);
		}
	}
	
	public void parseResponse(String result) {
        try {
            final JSONObject jsonData = new JSONObject(result);
            final int code = jsonData.getInt("code");
            final String info = jsonData.getString("info");
            // Code 101 marks success. Any other code shows the server's info text as a toast.
            if (code == 101) {
              JSONObject jsonObject = jsonData.getJSONObject("data");
              // The header object is present in page-1 responses, and only those set it.
              if(page == 1){
            	  JSONObject topData = jsonObject.getJSONObject("object");
            	  headerObject = ZoneHeader.parseJSONObject(topData);
            	  headerTv.setText(headerObject.descriptions);
            	  ImageLoader.getInstance().displayImage(headerObject.pic, headerIv, optionsTop);
              }
              //list data  headerObject.type:1列表，2网页
              if(headerObject.type == 1){
              LinkedList<AlbumEntity> tempList = new LinkedList<AlbumEntity>();
              JSONArray jsonArray = jsonObject.optJSONArray("list");
              if (jsonArray != null) {
                  final int length = jsonArray.length();
                  for (int i = 0; i < length; i++) {
                      JSONObject outerObject = jsonArray.getJSONObject(i);
                      // Each list element wraps its album under the albumDto key.
                      AlbumEntity entity = AlbumEntity.parseAlbumEntity(outerObject.getJSONObject("albumDto"));
                      tempList.add(entity);
                  }
              }
              
              // For example, 20 items set hasNext and keep the footer, while 13 items clear it and
              // remove the footer.
              hasNext = tempList.size()==DEFAULT_PAGE_SIZE;
              dataList.addAll(tempList);
              // Checking the footer count means the footer is added at most once and removed only
              // if present.
              if(hasNext && mListView.getFooterViewsCount()==0){
                  mListView.addFooterView(mFooterView); 
              }else if(!hasNext && mListView.getFooterViewsCount() > 0){
            	  mListView.removeFooterView(mFooterView);
              }
              // The adapter is created on the first list response and reused afterward, since rows
              // are appended to the same dataList.
              if(mAdapter == null){
                  mAdapter = new AlbumListAdapter(getApplicationContext(), mScreenWidth, dataList,options);
                  mListView.setAdapter(mAdapter);
              }
              showContent();
              mListView.setVisibility(View.VISIBLE);
              // Refreshes the list only when this page actually added rows.
              if(tempList.size() > 0){
                  mAdapter.notifyDataSetChanged();
              }
              }else {
            	  showContent();
            	  webView.setVisibility(View.VISIBLE);
            	    // The dialog stays up until onPageFinished dismisses it.
            	    final ProgressDialog pd = ProgressDialog.show(this, "", "Loading...", true);   
            	    webView.setWebViewClient(new WebViewClient() {
            	        @Override  
            	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	           
            	           // Returning false lets the WebView load followed links itself.
            	           return false;  
            	        }  
            	        
            	        @Override
            	        public void onPageFinished(WebView view, String url) {
            	        	if (pd.isShowing()&&null != pd){
            				pd.dismiss();
            			} 
                    } 
            	    });  
            	    webView.loadUrl(headerObject.url);
            	    
              }
              
            } else {
                //error
                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                // With no header yet, the whole screen shows retry. On a later page, the footer
                // switches to its reload button.
                if (headerObject == null) {
                    showRetry();
                } else {
                	if(page > 1){
                		showLoadingMore();
                	}
                }
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
            // After a parse failure, an empty list means nothing usable was ever shown, so the
            // retry screen is used.
            if (dataList.size() == 0) {
                showRetry();
            } else {
            	if(page > 1){
            		showLoadingMore();
            	}
            }
        }catch(Exception e){
        	DebugUtil.logWarn(TAG, e.toString(), e);
        	if(dataList.size() == 0) {
                showRetry();
            } else {
                if(page > 1){
                	showLoadingMore();
                }
            }
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
  	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This converts the last visible list position into an adapter index. For example, 8
		// albums shown with header and footer give 0+10-1-1-1 = 7 = getCount()-1.
		int lastShowItemPosition = firstVisibleItem+visibleItemCount-1
                -mListView.getFooterViewsCount()-mListView.getHeaderViewsCount(); // -1, for whole list plus 1 position
		// Auto-fetch needs the last data row visible, more pages available and the reload button
		// hidden. While a failed load is waiting for a manual reload, scrolling does not refetch.
		if (!isLoading && mAdapter != null && lastShowItemPosition==mAdapter.getCount()-1
                 && hasNext && mReloadBtn.getVisibility() == View.GONE) {
            DebugUtil.logVerbose(TAG, "mAdapter.getCount()=="+mAdapter.getCount());
            isLoading = true;
            // For example, 20 rows loaded give page 20/20 + 1 = 2.
            page = mAdapter.getCount()/DEFAULT_PAGE_SIZE + 1;
            DebugUtil.logVerbose(TAG, "auto fetch page index=="+page);
            mZoneTask = new ZoneDetailTask();
            mZoneTask.execute(zoneId, page, DEFAULT_PAGE_SIZE);
            showLoadingProgress();
        }
	}
	
	/**
	 * This is the footer's failure state: the spinner is hidden and the reload button shown. That
	 * visible button also stops onScroll from auto-fetching.
	 */
	protected void showLoadingMore(){
		DebugUtil.logVerbose(TAG, "showLoadingMore");
		mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.GONE);
		mReloadBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * This is the footer's loading state, the reverse of showLoadingMore.
	 */
	protected void showLoadingProgress(){
        mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.VISIBLE);
        mReloadBtn.setVisibility(View.GONE);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DebugUtil.logVerbose(TAG, "position=="+position);
		// Position 0 is the header. The upper bound excludes the footer row.
		if(position > 0 && position-mListView.getHeaderViewsCount() < dataList.size()){
			 AlbumEntity entity = dataList.get(position-mListView.getHeaderViewsCount());
			
			 Intent intent = new Intent();
		     // These extras carry the chosen album's id and name to AlbumDetailActivity.
		     intent.putExtra("extra_albumid", entity.albumId);
		     intent.putExtra("extra_albumname", entity.name);
		     intent.setClass(this, AlbumDetailActivity.class);
		     startActivity(intent);
		     overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}
	
	/**
	 * Holds the first page's top object. Its type is compared against 1 to pick list display; any
	 * other value leads to the URL being loaded in the WebView.
	 */
	static class ZoneHeader{
		public int id;
		public String name;
		public String pic;
		public String descriptions;
		public int type;
		public String url;
		public static final int LIST_TYPE=1;
		public static final int WEB_TYPE=2;
		/**
		 * Returns null for null input or when any required key is missing or has the wrong type.
		 * Only the exception text is logged.
		 */
		public static ZoneHeader parseJSONObject(JSONObject jsonObject){
			try {
				if(jsonObject == null ){
					return null;
				}
				ZoneHeader header = new ZoneHeader();
				header.id = jsonObject.getInt("id");
				header.name = jsonObject.getString("name");
				header.descriptions = jsonObject.getString("descriptions");
				header.pic = jsonObject.getString("pic1");
				header.type = jsonObject.getInt("type");
				header.url = jsonObject.getString("url");
				return header;
			} catch (JSONException e) {
				DebugUtil.logVerbose(TAG, e.toString());
			}
			return null;
		}
	}

}

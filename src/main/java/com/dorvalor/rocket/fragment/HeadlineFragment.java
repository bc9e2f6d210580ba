/*
 * Shows a paged, pull-to-refresh list of headline items fetched as JSON. onCreateView, onRefresh
 * and onLoadMore set url, page and judge, then doTask starts MyTask, whose background LoadData
 * fetches and parses a page into loadedList. MyTask's onPostExecute messages handler, and showlist
 * either replaces headlineList or appends to it, depending on judge. The adapter draws each row by
 * its type and opens a detail, web or image screen on tap. A praise tap stores the row in jokeId
 * and index and runs MyTask1, which raises the count on success.
 */
package com.dorvalor.rocket.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.HaadlineParticularVerticalActivity;
import com.dorvalor.rocket.HeadlineWebActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.HeadlineEntity;
import com.dorvalor.rocket.entity.PraiseCommentRefresh;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.listview.XListView;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DateFormatUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeadlineFragment extends Fragment implements XListView.IXListViewListener{
	private ProgressBar pb;
	private XListView amusing_headline_list;
	private JSONObject temp;
	private ArrayList<HeadlineEntity> headlineList;
	private ArrayList<HeadlineEntity> loadedList;
	private DisplayImageOptions options;
	private MyBaseAdapter myBaseAdapter;
	private Handler mHandler;
	private SharedPreferences sp;
	/**
	 * True for a first-page load (replace the list, allow the cached fallback) and false for
	 * load-more (append, fail without fallback).
	 */
	private boolean judge;
	private String url;
	/**
	 * Page number written into the url by onLoadMore; onRefresh resets it to 1.
	 */
	private int page;
	private boolean isNetworkConnections;
	private int screen_width;

	/**
	 * what 1 follows a successful load and is the only path that hides the progress bar; what 2
	 * shows the failure toast only while the fragment is attached to an activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pb.setVisibility(View.GONE);
				showlist();
				break;
			case 2:
				if(getActivity()!=null){
					Toast.makeText(getActivity(), "加载失败！请重试..", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.amusing_headline_layout, container, false); 
		 pb = (ProgressBar) view.findViewById(R.id.pb);
		 sp=getActivity().getSharedPreferences("HeadlineData",0);
		 // The same default drawable covers loading, empty uri and failure, and loaded images are
		 // cached in memory and on disc.
		 options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_screen_default).showImageForEmptyUri(R.drawable.app_screen_default).showImageOnFail(R.drawable.app_screen_default).cacheInMemory(true).cacheOnDisc(true).build();
		 WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
	     screen_width = wm.getDefaultDisplay().getWidth()-30;
	     // Connectivity is sampled here, and sampled again by onRefresh and onLoadMore.
	     isNetworkConnections=isNetworkConnected(getActivity());
	     amusing_headline_list=(XListView) view.findViewById(R.id.amusing_headline_list);
	     amusing_headline_list.setPullLoadEnable(true);
	     amusing_headline_list.setXListViewListener(this);  
	     mHandler = new Handler();
	     myBaseAdapter=new MyBaseAdapter();
	     judge=true;
	     url="http://api.headline-app.example/mhapi/api/joke/list?page=1&size=20";//默认第一页
	     page=1;
	     // The view is returned before any data arrives, so the progress bar stays visible until
	     // handler receives what 1.
	     doTask();
		return view;
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	}
	
	private void doTask(){
		MyTask mytask = new MyTask();
		mytask.execute();
	}
	
	private void doTask1(Holder layout) {
		MyTask1 mytask = new MyTask1();
		mytask.execute(layout);
	}
	
	/**
	 * Runs on MyTask's background thread; any exception thrown here, including a parse failure,
	 * becomes a false result and the failure toast.
	 */
	public void LoadData() throws Exception{
		String data = NetApi.getHeadlineData(url);
		String JSONData=null;
		// When NetApi reports "ERROR" on a first load or refresh, the last cached response is
		// parsed instead, so a failed request can still show the first page that was stored.
		if("ERROR".equals(data)){
			// On load-more a failed request throws, so the rows already shown stay untouched.
			if(!judge){
				throw new Exception("ERROR");
			}
			// If nothing has been cached yet, the default value yields no JSON object, so parsing
			// below fails and the load is reported as failed.
			JSONData=sp.getString("json", "");
		}else{
			// cachedata stores only the first successful response of this fragment instance.
			cachedata(data);
			JSONData=data;
		}
		JSONTokener jsonParser = new JSONTokener(JSONData);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		// The response nests twice: "data" is read as a string and parsed again, and its "list"
		// holds the row objects.
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		JSONArray arrayJson = new JSONArray(person1.getString("list"));
		// Rows are collected in a new list. showlist replaces the list with it or appends it on
		// the UI thread, according to judge.
		ArrayList<HeadlineEntity> items = new ArrayList<HeadlineEntity>();
		for (int i = 0; i < arrayJson.length(); i++) {
			HeadlineEntity pData = new HeadlineEntity();
			temp = (JSONObject) arrayJson.get(i);
			pData.setId(getJsonValue(temp,"id"));
			pData.setTitle(getJsonValue(temp,"title"));
			pData.setImg(getJsonValue(temp,"img"));
			pData.setThumbnails(getJsonValue(temp,"thumbnails"));
			pData.setLink(getJsonValue(temp,"link"));
			pData.setContent(getJsonValue(temp,"content"));
			pData.setCreate_time(getJsonValue(temp,"create_time"));
			// getJsonValue returns an empty string for a missing key, and Integer.parseInt then
			// throws, so one bad row fails the whole page.
			pData.setGood(Integer.parseInt(getJsonValue(temp,"good")));
			pData.setIsinuse(Integer.parseInt(getJsonValue(temp,"isinuse")));
			pData.setType(Integer.parseInt(getJsonValue(temp,"type")));
			pData.setKeywords(getJsonValue(temp,"keywords"));
			pData.setCommentCount(Integer.parseInt(getJsonValue(temp,"commentCount")));
			pData.setStyle(Integer.parseInt(getJsonValue(temp,"style")));
			items.add(pData);
		}
		// loadedList is assigned only after every row has parsed, so showlist never sees a
		// half-built page.
		loadedList=items;
	}
	
	/**
	 * Gives the key's value as a string (JSONObject.getString converts numbers) or an empty string
	 * when the key is absent.
	 */
	private String getJsonValue(JSONObject temp,String key){
		String res="";
		try{
			res=temp.getString(key);
		}catch (JSONException e) {
		}
		return res;
		
	}

	private void showlist() {
		// A null headlineList means no load has succeeded yet, so even a load-more result replaces
		// the list. setAdapter also returns the list to its top.
		if(judge || headlineList==null){
			headlineList=loadedList;
		    amusing_headline_list.setAdapter(myBaseAdapter); 
		}else{
			headlineList.addAll(loadedList);
			myBaseAdapter.notifyDataSetChanged();
		}
	}

	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return headlineList.size();
		}

		@Override
		public Object getItem(int position) {
			return headlineList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled: a new view gets its child views looked up once and stored in a
			// Holder via setTag.
			View view=convertView;
			final Holder tholder;
			if(view==null){
				tholder=new Holder();
				view=View.inflate(getActivity(), R.layout.headlineitem, null);
				tholder.contentTEXT=(TextView) view.findViewById(R.id.contentText);
				tholder.goodTEXT=(TextView) view.findViewById(R.id.goodText);
				tholder.commentCountTEXT=(TextView) view.findViewById(R.id.commentCountText);
				tholder.enshrineTEXT=(TextView) view.findViewById(R.id.enshrineText);
				tholder.timeTEXT=(TextView) view.findViewById(R.id.time);
				tholder.thumbnailsImage=(ImageView) view.findViewById(R.id.thumbnails);
				tholder.linkButton=(ImageButton) view.findViewById(R.id.linkButton);
				tholder.goodLayout=(LinearLayout) view.findViewById(R.id.goodLayout);
				tholder.commentCountLayout=(LinearLayout) view.findViewById(R.id.commentCountLayout);
				tholder.enshrineButton=(ImageButton) view.findViewById(R.id.enshrineButton);
				tholder.linearlayout=(LinearLayout) view.findViewById(R.id.linearlayout);
				tholder.goodImage=(ImageView) view.findViewById(R.id.goodImage);
				view.setTag(tholder);
			}else{
				tholder=(Holder) view.getTag();
			}
			
			tholder.contentTEXT.setText(headlineList.get(position).getContent());
			tholder.goodTEXT.setText(headlineList.get(position).getGood()+"");
			tholder.commentCountTEXT.setText(headlineList.get(position).getCommentCount()+"");
			// create_time must be a numeric string, or Long.parseLong throws while the row is
			// drawn.
			String time=DateFormatUtil.timeInTodayInHour(Long.parseLong(headlineList.get(position).getCreate_time()), getActivity(), false);
			tholder.timeTEXT.setText(time);
			tholder.enshrineTEXT.setText("0");
			
			//显示图片
			switch(headlineList.get(position).getType()){
			case 0:
				tholder.thumbnailsImage.setVisibility(View.GONE);
				tholder.linkButton.setVisibility(View.GONE);
				break;
			case 1:
				tholder.thumbnailsImage.setVisibility(View.VISIBLE);
				tholder.linkButton.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(headlineList.get(position).getImg(), tholder.thumbnailsImage, options);
				break;
			case 2:
				tholder.thumbnailsImage.setVisibility(View.GONE);
				tholder.linkButton.setVisibility(View.VISIBLE);
				break;
			}
			// Listeners are attached again on every bind, so each one captures the position the
			// view currently shows.
			final int dposition=position;
			//评论
			tholder.commentCountLayout.setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	
		        	// Returning true consumes the whole gesture; the detail screen opens only on
		        	// ACTION_UP, after the pressed background is restored.
		        	if(event.getAction() == MotionEvent.ACTION_DOWN){
		        		v.setBackgroundResource(R.drawable.press);
		        	}else if(event.getAction() == MotionEvent.ACTION_UP){
		        		v.setBackgroundResource(R.drawable.uplift);
		        		Intent in =new Intent(HeadlineFragment.this.getActivity(),HaadlineParticularVerticalActivity.class);
		    			in.putExtra("id", headlineList.get(dposition).getId());
		    			in.putExtra("create_time", headlineList.get(dposition).getCreate_time());
		    			in.putExtra("content", headlineList.get(dposition).getContent());
		    			in.putExtra("good", headlineList.get(dposition).getGood());
		    			in.putExtra("commentCount", headlineList.get(dposition).getCommentCount());
		    			in.putExtra("imgurl", headlineList.get(dposition).getImg());
		    			in.putExtra("thumbnails", headlineList.get(dposition).getThumbnails());
		    			HeadlineFragment.this.startActivity(in);
		     		}
		        	return true;
		        }
			});
			
			final Holder tholder1=tholder;
			//赞
			tholder.goodLayout.setOnTouchListener(new View.OnTouchListener() {
				// bool lives in this listener instance, and a new listener is made on each bind,
				// so a row drawn again accepts another praise tap.
				boolean bool=true;
				
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
		        		v.setBackgroundResource(R.drawable.press);
		        	}else if(event.getAction() == MotionEvent.ACTION_UP){
		        		v.setBackgroundResource(R.drawable.uplift);
		        		if(bool){
		        			    // jokeId and index are fields read later by MyTask1, so they
		        			    // always hold the most recently tapped row.
		        			    jokeId=headlineList.get(dposition).getId();
			        			index=dposition;
			        			// The toast appears before the server has answered.
			        			Toast.makeText(getActivity(), "已赞！", Toast.LENGTH_SHORT).show();
								doTask1(tholder1);
		        		}
		        		bool=false;
		        	}
		        	
		        	return true;
				}
			});
			
			//图片
			tholder.thumbnailsImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LargerImager(headlineList.get(dposition).getImg());
				}
			});
			
			// A type 2 row opens its link in HeadlineWebActivity. Any other row opens the detail
			// screen, after passing this row's comment-count view to
			// PraiseCommentRefresh.setTextView.
			tholder.linearlayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(headlineList.get(dposition).getType()!=2){
						PraiseCommentRefresh.setTextView(tholder.commentCountTEXT);
		    			Intent in =new Intent(HeadlineFragment.this.getActivity(),HaadlineParticularVerticalActivity.class);
		    			in.putExtra("id", headlineList.get(dposition).getId());
		    			in.putExtra("create_time", headlineList.get(dposition).getCreate_time());
		    			in.putExtra("content", headlineList.get(dposition).getContent());
		    			in.putExtra("good", headlineList.get(dposition).getGood());
		    			in.putExtra("commentCount", headlineList.get(dposition).getCommentCount());
		    			in.putExtra("imgurl", headlineList.get(dposition).getImg());
		    			in.putExtra("thumbnails", headlineList.get(dposition).getThumbnails());
		    			HeadlineFragment.this.startActivity(in);
					}else{
						Intent in =new Intent(HeadlineFragment.this.getActivity(),HeadlineWebActivity.class);
		    			in.putExtra("url", headlineList.get(dposition).getLink());
		    			HeadlineFragment.this.startActivity(in);
					}
				}
			});
			return view;
		}
		
	}
	
	/**
	 * Holds one row's child views so recycled rows skip findViewById.
	 */
	private static class Holder {
		TextView contentTEXT;
		TextView goodTEXT;
		TextView commentCountTEXT;
		TextView enshrineTEXT;
		TextView timeTEXT;
		ImageView thumbnailsImage;
		ImageButton linkButton;
		LinearLayout goodLayout;
		LinearLayout commentCountLayout;
		ImageButton enshrineButton;
		LinearLayout linearlayout;
		ImageView goodImage;
	}
	
	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 10*1.5+0.5 = 15.5, cast to 15.
	 */
	public int dp2px(int dp) {
	    float scale = getActivity().getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	  }
	
	/**
	 * Stops both indicators, whichever gesture started the load.
	 */
	private void onLoad() {
		amusing_headline_list.stopRefresh();
		amusing_headline_list.stopLoadMore();
		amusing_headline_list.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// When offline only the refresh indicator is stopped and the current list stays.
		isNetworkConnections=isNetworkConnected(getActivity());
		if(!isNetworkConnections){
			Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
			amusing_headline_list.stopRefresh();
		}else{
			// url, page and judge change inside the delayed runnable, so they switch only when the
			// 2-second wait ends and the fetch starts.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					url="http://api.headline-app.example/mhapi/api/joke/list?page=1&size=20";//默认第一页
					page=1;
					judge=true;
					doTask();
				}
			}, 2000);
		}
	}

	@Override
	public void onLoadMore() {
		isNetworkConnections=isNetworkConnected(getActivity());
		if(!isNetworkConnections){
			Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
			amusing_headline_list.stopLoadMore();
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					page=page+1;
					// For example, page 2 turns the base url's query into page=2&size=20.
					url="http://api.headline-app.example/mhapi/api/joke/list?page=1&size=20".replace("page=1", "page="+page);
					judge=false;
					doTask();
				}
			}, 2000);
		}
	}
	
	/**
	 * Once a response has been stored, later responses are not written, so the cache keeps the
	 * first successful response of this instance.
	 */
	private boolean isOnce=true;
	private void cachedata(String json){
		if(isOnce){
			SharedPreferences.Editor editor =sp.edit();
			editor.putString("json", json);
			editor.commit();
			isOnce=false;
		}
	}
	
	/**
	 * Returns false when the context is null (fragment detached) or there is no active network.
	 */
	public boolean isNetworkConnected(Context context) {  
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
	 * Opens the image viewer with the tapped image's url and a zoom-in animation.
	 */
	private void LargerImager(String urlStr){
		Intent in =new Intent(getActivity(),LargerImager.class);
		in.putExtra("url", urlStr);
		startActivity(in);
		getActivity().overridePendingTransition(R.anim.zoomax, 0);
	}
	
	private String jokeId="";
	private int index;
	/**
	 * Returns the tapped row's Holder only when the server answers code "101"; any other code or
	 * an exception returns null and changes nothing.
	 */
	class MyTask1 extends AsyncTask<Holder,Integer,Holder>{

		@Override
		protected Holder doInBackground(Holder... params) {
			Holder hold=null;
			try{
				String url="http://api.headline-app.example/mhapi/api/joke/up?jokeId=12";
				    // Substitutes the stored jokeId for the placeholder id in the query, giving
				    // jokeId=<id>.
				    url=url.replace("12",jokeId);
				String json=NetApi.praise(url);
				JSONTokener jsonParser = new JSONTokener(json);
				String code = ((JSONObject) jsonParser.nextValue()).getString("code");
	     		if("101".equals(code)){
	     			hold=params[0];
	     		}
			}catch (Exception e) {
			}
			return hold;
		}
		@Override
		protected void onPostExecute(Holder hold) {
			if(hold!=null){
				// Raises both the shown count and the model's count, using index as it stands when
				// the request finishes.
				hold.goodTEXT.setText((headlineList.get(index).getGood()+1)+"");
				headlineList.get(index).setGood(headlineList.get(index).getGood()+1);
			}
		}
	}
	
	/**
	 * Wraps LoadData and reports true on success or false on any exception.
	 */
	class MyTask extends AsyncTask<Void, Integer, Boolean>{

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
			// The refresh or load-more indicator is stopped whether or not the load succeeded.
			onLoad();
			if(result){
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(2);
			}
		}
	}
}

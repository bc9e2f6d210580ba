/*
 * Shows a game's comments as an expandable list, with each top-level comment as a group and its
 * replies as children, and lets the user post a comment or a reply. Loading goes through MyTask1:
 * getComment fetches the page named by url on a background thread and parses it into loadedData,
 * then onPostExecute either replaces comment_data (judge true) or appends to it (judge false)
 * before showCommentList rebinds the list. Pull-to-refresh, load-more and a successful post each
 * set url, page and judge together before starting a new task. Posting runs from the
 * publish_comment dialog to comment on a plain thread, whose result returns to the UI thread as
 * handler messages 0 or 1. parentId, set by a group's reply button, decides whether a post is a
 * reply.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.AsyncImageLoader;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.GameCommentEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.listview.EXListview;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DateFormatUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameCommentActivity extends Activity implements EXListview.IXListViewListener {
	 Cursor cartoonCursor ;
	 private User user;
	 private String uid;
	 private String nickName;
	 /**
	  * Id of the comment being replied to; null means a top-level post. comment() clears it once
	  * it has been put into the request URL.
	  */
	 private String parentId;
	 /**
	  * Used only to delay refresh and load-more by 2000 ms.
	  */
	 private Handler mHandler;
	 /**
	  * comment_data is what the adapter reads; loadedData holds the last parsed page, written on
	  * the worker thread and read in onPostExecute.
	  */
	 private ArrayList<GameCommentEntity>comment_data;
	 private ArrayList<GameCommentEntity>loadedData;
	 /**
	  * True while the input box holds text; the send button ignores touches while it is false.
	  */
	 private Boolean if_usable=false;
	 private EXListview comments;
	 private String url;
	 private MyexpandableListAdapter myAdapter;
	 private TextView no_comment;
	 private String id;
	 private ProgressBar pb;
	 private Dialog dialog;
	 /**
	  * Maximum heap in KB; the cache gets a twelfth of it, e.g. a 65536 KB heap gives 5461 KB.
	  */
	 private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	private final int cacheSize = maxMemory / 12;
	private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize) {

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes are in KB to match cacheSize, e.g. a 100x100 ARGB_8888 bitmap has 400 row
			// bytes * 100 rows / 1024 = 39 KB.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	};
	/**
	 * True means the next result replaces the list and the adapter is set again; false means it is
	 * appended.
	 */
	private boolean judge=true;
	/**
	 * Number of the last requested page; reset to 1 by refresh and after a successful post.
	 */
	private int page=1;
	/**
	 * Receives post results from the comment thread: 0 shows a failure toast, 1 shows success and
	 * reloads page 1 so the new comment appears.
	 */
	private Handler handler=new Handler(){
	public void handleMessage(Message msg){
		switch(msg.what){
		case 0:Toast.makeText(getApplicationContext(),"评论失败",Toast.LENGTH_SHORT).show();
		       break;
		case 1:Toast.makeText(getApplicationContext(),"评论成功",Toast.LENGTH_SHORT).show();
		       url="http://api.service.example/mhapi//api/game/comment/list?gameId=3&page=1&size=20".replace("gameId=3", "gameId="+id);
		       judge=true;
		       page=1;
		       LoadCommentAsyncTask();
		default:break;
		}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{   
	 
		boolean bRet = false;
	    // Only the first back key event finishes with the slide animation; repeats and other keys
	    // get the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0)
	    {
	    	finish();				
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	        bRet = true;
	    }
	    else
	    {
	        bRet = super.onKeyDown(keyCode, event);
	    }
	    return bRet;
	}   
	/**
	 * Limit used both for the counter shown in the dialog and for truncating longer input.
	 */
	private int words=100;//最大输入字数
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_comment);
		mHandler=new Handler();
		no_comment=(TextView)findViewById(R.id.no_comment);
		comments=(EXListview)findViewById(R.id.comments);
		// Shows the load-more footer, whose trigger calls onLoadMore.
		comments.setPullLoadEnable(true);
		comments.setXListViewListener(this);
		// Game id from the launching intent; it is substituted into every list and post URL.
		id=getIntent().getStringExtra("id");
        myAdapter=new MyexpandableListAdapter();
		pb=(ProgressBar)findViewById(R.id.pb);
		// Starts at page 1 with 20 comments per page.
		url="http://api.service.example/mhapi//api/game/comment/list?gameId=3&page=1&size=20".replace("gameId=3", "gameId="+id);
		comment_data=new ArrayList<GameCommentEntity>();
		// Reads the stored user before loading; if the user table has no row, uid and nickName
		// stay null.
		requestUserData();
		LoadCommentAsyncTask();

	}
    private void requestUserData() {
    	
    	// Only the first row of the user table is used.
    	cartoonCursor = DbService.query(this,"user", null, null,null, null);
    	if (cartoonCursor.moveToFirst()) {
	    	user=User.parseCursor(cartoonCursor);
	    	uid=user.uid+"";
	    	nickName=user.nickName+"";
    	}
    	cartoonCursor.close();
    }
	
	//异步加载数据
	private void LoadCommentAsyncTask(){
		// A fresh task is created on each load, since one AsyncTask instance can run only once.
		MyTask1 mytask1=new MyTask1();	
		mytask1.execute();
					
	}
	private void showCommentList(){
		 // A full load sets the adapter again, which resets the list; an append only notifies so
		 // the scroll position stays.
		 if(judge)
		  comments.setAdapter(myAdapter);
		 else 
			 myAdapter.notifyDataSetChanged();
		// Every group is expanded, so all replies are always shown under their comment.
		for (int i = 0; i < myAdapter.getGroupCount(); i++) {
			comments.expandGroup(i);
		}
	}
//分析数据	
	private  void getComment(String id) throws Exception{
		// Fetches the current url field, not something built from the argument. The response is an
		// object whose "data" value holds an object whose "list" is the array of comments.
		String data=NetApi.getHeadlineData(url);
		JSONTokener jsonParser=new JSONTokener(data);
		// A non-object response fails the cast, and the exception reaches doInBackground, which
		// reports failure.
		JSONObject response=(JSONObject)jsonParser.nextValue();
		JSONTokener dataParser=new JSONTokener(response.getString("data"));
		JSONObject dataObject=(JSONObject)dataParser.nextValue();
		JSONArray arrayJson=new JSONArray(dataObject.getString("list"));
		ArrayList<GameCommentEntity> list=new ArrayList<GameCommentEntity>();
		for(int i=0;i<arrayJson.length();i++){
			GameCommentEntity pData=new GameCommentEntity();
			JSONObject temp=(JSONObject)arrayJson.get(i);
			pData.setId(getJsonValue(temp,"id"));
			pData.setCustomerId(getJsonValue(temp,"customerId"));
			pData.setParentId(getJsonValue(temp,"parentId"));
			pData.setGameId(getJsonValue( temp,"gameId"));
			pData.setComment(getJsonValue( temp,"comment"));
			pData.setCustomerIp(getJsonValue( temp,"customerIp"));
			// dateTime is read as epoch milliseconds. A missing key gives "" from getJsonValue, so
			// parseLong throws and the whole page fails. When the helper returns null, the date
			// falls back to yyyy-MM-dd.
			String time=DateFormatUtil.timeInTodayInHour(Long.parseLong(getJsonValue(temp, "dateTime")), getApplicationContext(), false);
			
		    if( time==null){
		    SimpleDateFormat  sdf= new SimpleDateFormat("yyyy-MM-dd");
				 time=sdf.format(new Date(Long.parseLong(getJsonValue(temp, "dateTime"))));
		    }
			pData.setDateTime(time);
			pData.setNickName(getJsonValue( temp,"nickName"));
			pData.setReplay(getJsonValue(temp,"replay"));
			 // A null replayTime stays null instead of being parsed.
			 time=temp.isNull("replayTime") ? null : DateFormatUtil.timeInTodayInHour(Long.parseLong(getJsonValue(temp, "replayTime")),getApplicationContext(),false);
			pData.setReplayTime(time);
			pData.setGameName(getJsonValue(temp, "gameName"));
			pData.setGood(getJsonValue(temp, "good"));
			pData.setUserPic( getJsonValue(temp,"userPic"));
			// vip must hold an integer; anything else aborts the page the same way a bad date
			// does.
			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			// Replies are parsed only when childList is present, and the reply count is taken from
			// their number.
			if(!temp.isNull("childList")){
			pData.setChildList(getChildList(getJsonValue(temp, "childList")));
			pData.setReply_number(pData.getChildList().size());
			  }
			list.add(pData);
			
		}
		// Assigned only after every item has parsed, so a failed page never replaces earlier data.
		loadedData=list;
}
	/**
	 * Parses replies with the same fields as top-level comments but without childList, so nesting
	 * stops at one level.
	 */
	private ArrayList<GameCommentEntity>getChildList(String josn)throws Exception{
		ArrayList<GameCommentEntity>list=new ArrayList<GameCommentEntity>();
		JSONArray arrayJson=new JSONArray(josn);
		for(int i=0;i<arrayJson.length();i++){
			GameCommentEntity pData=new GameCommentEntity();
			JSONObject temp=(JSONObject)arrayJson.get(i);
			pData.setId(getJsonValue(temp,"id"));
			pData.setCustomerId(getJsonValue(temp,"customerId"));
			pData.setParentId(getJsonValue(temp,"parentId"));
			pData.setGameId(getJsonValue( temp,"gameId"));
			pData.setComment(getJsonValue( temp,"comment"));
			pData.setCustomerIp(getJsonValue( temp,"customerIp"));
			String time=DateFormatUtil.timeInTodayInHour(Long.parseLong(getJsonValue(temp, "dateTime")), getApplicationContext(), false);
			
			
			if( time==null){
				SimpleDateFormat  sdf= new SimpleDateFormat("yyyy-MM-dd");
				time=sdf.format(new Date(Long.parseLong(getJsonValue(temp, "dateTime"))));
			}
			pData.setDateTime(time);
			pData.setNickName(getJsonValue( temp,"nickName"));
			pData.setReplay(getJsonValue(temp,"replay"));
			 time=temp.isNull("replayTime") ? null : DateFormatUtil.timeInTodayInHour(Long.parseLong(getJsonValue(temp, "replayTime")),getApplicationContext(),false);
			pData.setReplayTime(time);
			pData.setGameName(getJsonValue(temp, "gameName"));
			pData.setGood(getJsonValue(temp, "good"));
			pData.setUserPic( getJsonValue(temp,"userPic"));
			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			list.add(pData);
			
		}

		return list;
		
	}
	
	
	//列表
	class MyexpandableListAdapter extends BaseExpandableListAdapter{
		@Override
		public int getGroupCount() {
			// Treats a null list as no groups.
			return comment_data==null ? 0:comment_data.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			// A comment without a child list has zero children.
			return comment_data.get(groupPosition).getChildList()!=null?comment_data.get(groupPosition).getChildList().size():0;
		}
		@Override
		public Object getGroup(int groupPosition) {
			
			return null;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			return null;
		}
		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions, declared stable through hasStableIds.
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			
			return true;
		}
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
		// A recycled row keeps its view lookups in a GroupHolder tag, so findViewById runs only
		// when a row is first inflated.
		GroupHolder groupHolder;
		 if(convertView==null){
			 groupHolder=new GroupHolder();
	         convertView=View.inflate(getApplicationContext(), R.layout.comment_item, null);
	         groupHolder.nameText=(TextView)convertView.findViewById(R.id.name); 
	         groupHolder.commentText=(TextView)convertView.findViewById(R.id.comment);
	         groupHolder.time=(TextView)convertView.findViewById(R.id.time);
	         groupHolder.reply_but=(Button)convertView.findViewById(R.id.reply);
	         groupHolder.portrait=(ImageView)convertView.findViewById(R.id.portrait);
	         groupHolder.vipText=(TextView)convertView.findViewById(R.id.vip_tv);
	         convertView.setTag(groupHolder);
		 }else{
			 groupHolder=(GroupHolder)convertView.getTag();
		 }
		final int pgroupPosition=groupPosition;
		// The listener is set again on every bind, so a recycled row replies to its current group,
		// not the one it first showed.
		groupHolder.reply_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting parentId before opening the dialog turns the next post into a reply to
				// this comment.
				parentId=comment_data.get(pgroupPosition).getId();
				publish_comment();
			}
		});
		 groupHolder.nameText.setText(comment_data.get(groupPosition).getNickName());
		 groupHolder.commentText.setText(comment_data.get(groupPosition).getComment());
		 groupHolder.time.setText(comment_data.get(groupPosition).getDateTime());
		 // The badge is hidden when vip is 0 or less; setting GONE explicitly stops a recycled row
		 // from keeping an earlier badge.
		 if(comment_data.get(groupPosition).getVip()>0){
		    groupHolder.vipText.setVisibility(View.VISIBLE);			
		    groupHolder.vipText.setText(getString(R.string.my_vip_level_new, comment_data.get(groupPosition).getVip()));			
	    	groupHolder.vipText.setTextColor(getResources().getColor(R.color.vip_text_color_heighlight));
		}else
			groupHolder.vipText.setVisibility(View.GONE);
		 
		 // Button label shows the reply count taken from childList.
		 groupHolder.reply_but.setText("回复("+comment_data.get(groupPosition).getReply_number()+")");
		 loadBitmap(comment_data.get(groupPosition).getUserPic(), groupHolder.portrait);
		 return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder;
			if(convertView==null){
				childHolder=new ChildHolder();
				convertView=View.inflate(getApplicationContext(), R.layout.comment_child_item, null);
		         childHolder.nameText=(TextView)convertView.findViewById(R.id.name); 
		         childHolder.child_commentText=(TextView)convertView.findViewById(R.id.child_comment);
		         childHolder.timeText=(TextView)convertView.findViewById(R.id.item);
		         childHolder.portrait=(ImageView)convertView.findViewById(R.id.portrait);
		         childHolder.vipText=(TextView)convertView.findViewById(R.id.vip_tv);
		         childHolder.floorText=(TextView)convertView.findViewById(R.id.floor);
		         convertView.setTag(childHolder);
		}else
			 childHolder=(ChildHolder) convertView.getTag();
			childHolder.nameText.setText(comment_data.get(groupPosition).getChildList().get(childPosition).getNickName());
			childHolder.child_commentText.setText(comment_data.get(groupPosition).getChildList().get(childPosition).getComment());
			childHolder.timeText.setText(comment_data.get(groupPosition).getChildList().get(childPosition).getDateTime());
			// Floors count from 1, so childPosition 0 shows "1楼".
			childHolder.floorText.setText((childPosition+1)+"楼");
		    if(comment_data.get(groupPosition).getChildList().get(childPosition).getVip()>0){
		    	childHolder.vipText.setVisibility(View.VISIBLE);			
		    	childHolder.vipText.setText(getString(R.string.my_vip_level_new, comment_data.get(groupPosition).getChildList().get(childPosition).getVip()));
			    childHolder.vipText.setTextColor(getResources().getColor(R.color.vip_text_color_heighlight));

		    }else
		    	 childHolder.vipText.setVisibility(View.GONE);
			loadBitmap(comment_data.get(groupPosition).getChildList().get(childPosition).getUserPic(),childHolder.portrait);
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		
		
	}
	class GroupHolder{
		TextView nameText;
		TextView commentText;
		TextView time;
		Button reply_but;
		ImageView portrait;
		TextView vipText;
		TextView reply_numberText;
	}
	class ChildHolder{
		TextView nameText;
		TextView child_commentText;
		TextView timeText;
		ImageView portrait;
		TextView vipText;
		TextView floorText;

	}
	/**
	 * Checks the shared LRU cache first; on a miss it shows the placeholder and starts a new
	 * loader for that view and URL with the same cache.
	 */
	private void loadBitmap(String urlStr,ImageView image) {
		  AsyncImageLoader asyncLoader = new AsyncImageLoader(image,mLruCache); 
		  Bitmap bitmap = asyncLoader.getBitmapFromMemoryCache(urlStr);
			 if(bitmap != null)  
		     {  
				 image.setImageBitmap(bitmap);  
			 }  
		     else  
		     {  
				 image.setImageResource(R.drawable.category_default_background);  
		    asyncLoader.execute(urlStr);
		     }
		
	}

	/**
	 * Runs getComment off the UI thread and applies the result to the list on the UI thread.
	 */
	class MyTask1 extends AsyncTask<Void,Integer,Boolean >{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any network or parse exception makes the load report false, which onPostExecute
			// treats as no data.
			try{getComment(id);}catch(Exception ex){ex.printStackTrace();
			Log.i("exception", ex.toString());
			return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Stops both the refresh and load-more indicators, whichever started this task.
			onLoad();
			comments.setVisibility(View.VISIBLE);
			if(result){
				// judge picks replacement for a full load or appending for a next page.
				if(judge)
					comment_data=loadedData;
				else
					comment_data.addAll(loadedData);
				showCommentList();
				        no_comment.setVisibility(View.GONE);
				        comments.setVisibility(View.VISIBLE);
	 		}else {
				// On failure with nothing shown, the empty-state text replaces the list; with data
				// already shown, it is treated as the end of the pages.
				if(comment_data.size()==0){
					no_comment.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "没有任何评论，您来说两句？", Toast.LENGTH_SHORT).show();
			        comments.setVisibility(View.INVISIBLE);
				}else
					Toast.makeText(getApplicationContext(), "没有更多了，亲！",Toast.LENGTH_SHORT).show();
			}
			// Hides the initial progress bar after any load, successful or not.
			pb.setVisibility(View.GONE);
		}
	
		
		
		
	}
	//取得JSON数值
	
	
	
	private String getJsonValue(JSONObject temp,String key){
		String res="";
		try{res=temp.getString(key);}catch(JSONException e){
		Log.e("Exception", e.toString());
		}
		return res;
		
	}
	//评论窗口
	private void publish_comment(){
		// A new dialog is built on each call, placed at the bottom and later stretched to full
		// display width.
		dialog=new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.publish_comment_dialog, null);           
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);    
		dialog.addContentView(view, layout);
		dialog.getWindow().setGravity(Gravity.BOTTOM); 
		Button abolish=(Button)view.findViewById(R.id.abolish);
		// Shows the pressed background on touch down, and restores it and closes the dialog on
		// touch up; returning true consumes the touch.
		abolish.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.white_press);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.white_default);
					dialog.dismiss();
				}
				return true;
			}
		});

		final TextView words_astrict=(TextView)view.findViewById(R.id.words_astrict);
		// The counter starts at the full limit.
		words_astrict.setText(String.valueOf(words));
		final Button send=(Button)view.findViewById(R.id.send);

		final EditText comment_text=(EditText)view.findViewById(R.id.comment_text);
		comment_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty input gives the send button its disabled look and blocks sending.
				if("".equals(comment_text.getText()+"")){
					if_usable=false;
					send.setBackgroundResource(R.drawable.white_press);
					send.setTextColor(getResources().getColor(R.color.send));
					
				}else {
					if_usable=true;
					send.setBackgroundResource(R.drawable.blue_default);
					send.setTextColor(0xFFFFFFFF);
				}
				// Remaining characters, e.g. 95 typed gives 100 - 95 = 5, shown in red because it
				// is under 10.
				int surplus =words-comment_text.getText().toString().length();
				if(surplus <10){
					words_astrict.setTextColor(0xffff0000);
				}else {
					words_astrict.setTextColor(0xff000000);
				}
				if(surplus<0){
					// Over the limit, the text is cut to 100 characters; setText runs this watcher
					// again with surplus 0, which leaves the counter at "0".
					String text=comment_text.getText().toString().substring(0,100);
					comment_text.setText(text);
					words_astrict.setText("0");
					Toast.makeText(GameCommentActivity.this, "已经达到最大字数限制", Toast.LENGTH_SHORT).show();
				}else words_astrict.setText(String.valueOf(surplus));
			}
		});

		send.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are consumed but ignored while the input is empty.
				if(if_usable){
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						v.setBackgroundResource(R.drawable.blue_press);
					 }else if(event.getAction()==MotionEvent.ACTION_UP){
	    				 v.setBackgroundResource(R.drawable.blue_default);
	    				 // Text made only of spaces and newlines is not sent, but the text that is
	    				 // sent keeps its original spacing.
	    				 String text=comment_text.getText().toString().replace(" ", "").replace("\n","");
	    				if(!"".equals(text)){
	    				 comment(comment_text.getText().toString());
	    				 dialog.dismiss();
	    				 // Reset so a dialog opened later starts disabled until text is typed.
	    				 if_usable=false;
	    				}
    				 }
				}
			return true;
			}
		});

         // The width is changed after show, once the dialog's window exists, so the dialog spans
         // the whole display.
         dialog.show();
         WindowManager windowManager = getWindowManager();
		 Display display = windowManager.getDefaultDisplay();
		 WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) (display.getWidth()); //设置宽度
		dialog.getWindow().setAttributes(lp);
		// The keyboard is requested 200 ms later through a timer.
		Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
				InputMethodManager inputManager = (InputMethodManager)                 
				comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(comment_text, 0);
            }
        }, 200);
		 
	
	}
	
	/**
	 * Builds the post URL by swapping values into the template's placeholders; comment text and
	 * nickname are URL-encoded, while id, uid and parentId are inserted as they are.
	 */
	private void comment(final String comment){
		new Thread(){
			public void run(){
		            try{
		            	String url="http://api.service.example/mhapi//api/game/comment?gameId=2&customerId=1&parentId=0&comment=aa&nickName=aa".replace("comment=aa", "comment="+URLEncoder.encode(comment,"utf-8")).replace("gameId=2", "gameId="+id).replace("nickName=aa", "nickName="+URLEncoder.encode(nickName,"utf-8")).replace("customerId=1","customerId="+uid);
		            	// With no parentId, parentId=0 stays in the URL and the post is top level.
		            	if(parentId!=null){
		            		url=url.replace("parentId=0", "parentId="+parentId);
		            		parentId=null;   		
		            	}
		            	String data=NetApi.send_comment(url);
		            	Log.i("url", url);
		            	JSONTokener jsonParser=new JSONTokener(data);
		        		JSONObject response=(JSONObject)jsonParser.nextValue();
		        		String code=response.getString("code");
		        		// Only code "101" counts as success; any other code or any exception sends
		        		// message 0.
		        		if("101".equals(code))
		        		handler.sendEmptyMessage(1);
		        		else
		        		handler.sendEmptyMessage(0);
		        	}catch(Exception e){
		        		e.printStackTrace();
		        		handler.sendEmptyMessage(0);
		        		
		        	}
		        
			}
		}.start();
	}
	/**
	 * The return button finishes with the slide animation; the comment button clears parentId so
	 * the post is top level.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_headline:
			finish();				
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			break;
		case R.id.comment:
			parentId=null;
			publish_comment();
			break;
		}
	}
	//结束刷新与加载
	private void onLoad() {
		// Both indicators are stopped, since this one callback ends refreshes and load-mores
		// alike.
		comments.stopRefresh();
		comments.stopLoadMore();
		comments.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		//列表刷新
		mHandler.postDelayed(new Runnable() {
			public void run() {
					url="http://api.service.example/mhapi//api/game/comment/list?gameId=3&page=1&size=20".replace("gameId=3", "gameId="+id);
					judge=true;
					page=1;
					LoadCommentAsyncTask();
				}
		}, 2000);
		
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				    // page is increased before the URL is built, e.g. from 1 to 2, giving page=2,
				    // and the result is appended.
				    page++;
					url="http://api.service.example/mhapi//api/game/comment/list?gameId=3&page=1&size=20".replace("gameId=3", "gameId="+id).replace("page=1", "page="+page);
					judge=false;
					LoadCommentAsyncTask();
				 }
		}, 2000);
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    // The analytics agent's pause and resume calls are paired with the activity lifecycle.
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
}

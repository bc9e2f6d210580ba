/*
 * Shows one post's detail screen: a header with the post text, time, like count and image, above
 * an expandable list of comments with their replies. The header is filled from Intent extras.
 * MyTask loads the thumbnail. MyTask1 runs getComment off the main thread into loaded_data, then
 * copies it into comment_data on the main thread for the adapter. MyTask2 sends a like. Posting
 * runs from publish_comment's dialog to comment()'s thread to the handler, which reloads the list
 * on success. parentId chooses between a top-level comment and a reply, and every portrait goes
 * through the shared mLruCache.
 */
package com.dorvalor.rocket;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.android.asyncTask.AsyncImageLoader;
import com.dorvalor.android.asyncTask.SimpleImageLoade;
import com.dorvalor.rocket.entity.Comment_Entity;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DateFormatUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HaadlineParticularHorizontalActivity extends Activity {
	private ExpandableListView comments;
	private Dialog dialog;
	/**
	 * id is the post id put into every request URL; uid and nickName come from the "ures"
	 * preferences and are sent with each posted comment.
	 */
	private String id, imgurl, thumbnails, uid, nickName;
	/**
	 * identifying counts refresh taps and decides whether showCommentList sets or only notifies
	 * the adapter; parentId 0 means a top-level comment, otherwise it holds the id of the group
	 * comment being replied to.
	 */
	private int identifying,parentId;
	private TextView goodtext, content, create_time, comment_sum,no_comment;
	private ArrayList<Comment_Entity> comment_data;
	/**
	 * loaded_data is written by getComment on the background thread and only read in
	 * MyTask1.onPostExecute; comment_data is what the adapter reads.
	 */
	private ArrayList<Comment_Entity> loaded_data;
	private JSONObject temp;
	private MyexpandableListAdapter myAdapter;
	private ImageView img,rotate_image;
	private ProgressBar pb;
	private LinearLayout goodLayout;
	/**
	 * True only while the dialog's text field is non-empty; it gates the send button's touch
	 * handling.
	 */
	private Boolean if_usable = false;
	private ObjectAnimator anim;
	private View view;
	private SharedPreferences sp;
	private LinearLayout refresh;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "评论失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "评论成功",
						Toast.LENGTH_SHORT).show();
				// Reloads the list so the newly posted comment appears.
				doTask1();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 获取系统的最大内存
	 */
	private final int maxMemory = (int) Runtime.getRuntime().maxMemory();
	/**
	 * 设置缓存为最大内存的9分之一
	 */
	private final int cacheSize = maxMemory / 9;
	/**
	 * sizeOf reports bytes, so cacheSize is a byte budget; with a 268435456-byte heap limit the
	 * cache holds up to 29826161 bytes of bitmaps.
	 */
	private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Bytes per row times rows, e.g. a 100x100 ARGB_8888 bitmap counts as 400 * 100 =
			// 40000 bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haadline_particular);
		pb = (ProgressBar) findViewById(R.id.pb);
		
		// Missing preference values become empty strings, which comment() then sends as they are.
		sp=getSharedPreferences("ures", Activity.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		nickName=sp.getString("nickName", "");
		comments = (ExpandableListView) findViewById(R.id.comments);
		// The adapter exists before initialize because initialize's doTask1 ends in
		// showCommentList, which uses it.
		myAdapter=new MyexpandableListAdapter();
		initialize();
	}

	private void initialize() {
		Intent intent = this.getIntent();
		id = intent.getStringExtra("id");
		String time = intent.getStringExtra("create_time");
		String cont = intent.getStringExtra("content");

		int good = intent.getIntExtra("good", 0);
		// The comment count extra is read but discarded; the header count comes from the loaded
		// list instead.
		intent.getIntExtra("commentCount", 0);

		imgurl = intent.getStringExtra("imgurl");
		thumbnails = intent.getStringExtra("thumbnails");

		// create_time must be a numeric string; null or non-numeric text makes Long.parseLong
		// throw inside onCreate.
		time = DateFormatUtil.timeInTodayInHour(Long.parseLong(time),
				HaadlineParticularHorizontalActivity.this, false);
		View view = View.inflate(getApplicationContext(), R.layout.header_item1,
				null);
		create_time = (TextView) view.findViewById(R.id.create_time);
		goodtext = (TextView) view.findViewById(R.id.goodtext);
		content = (TextView) view.findViewById(R.id.content);
		
		rotate_image=(ImageView) view.findViewById(R.id.rotate_image);
		// 3600 degrees is ten turns over 6 seconds; it spins as a loading indicator and MyTask1
		// ends it one second after comments arrive.
		anim = ObjectAnimator.ofFloat(rotate_image, "rotation", 0F, 3600);
		anim.setDuration(6000);
		anim.setRepeatMode(ValueAnimator.RESTART);
		anim.start();
		img = (ImageView) view.findViewById(R.id.img);
		// Calling equals on the literal avoids a NullPointerException; a null imgurl leaves the
		// image visible.
		if ("".equals(imgurl)) {
			img.setVisibility(View.GONE);
		}
        img.setAdjustViewBounds(true);
        // The header shows the thumbnail that MyTask loads, while a tap opens LargerImager with
        // the full imgurl.
        img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), LargerImager.class);
				in.putExtra("url", imgurl);
				startActivity(in);
				overridePendingTransition(R.anim.zoomax, 0);
			}
		});
		comment_sum = (TextView) view.findViewById(R.id.comment_sum);
		create_time.setText(time);
		content.setText(cont);

		refresh=(LinearLayout)view.findViewById(R.id.refresh);
		// Returns true to consume every event; the pressed background shows on ACTION_DOWN, and
		// only ACTION_UP bumps identifying, restarts the spinner and reloads.
		refresh.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.uplift);
					identifying++;
					anim.start();
					doTask1();
				}
				return true;
			}
		});
		goodLayout=(LinearLayout) view.findViewById(R.id.goodLayout);
		// The toast appears before the network result; disabling clicks stops repeat likes on this
		// screen, while the count only rises if MyTask2 succeeds.
		goodLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Toast.makeText(getApplicationContext(), "已赞！", Toast.LENGTH_SHORT).show(); 
				doTask2();
				goodLayout.setClickable(false);
			}
		});
		// The header is added before showCommentList first calls setAdapter, an order older
		// ListView versions require.
		comments.addHeaderView(view);

		goodtext.setText(good + "");
		no_comment = (TextView) view.findViewById(R.id.no_comment);
		
		// The thumbnail and comment loads run as independent tasks, so either can finish first.
		doTask();
		doTask1();
	}

	private void doTask() {
		MyTask mytask = new MyTask();
		mytask.execute();

	}

	private void doTask1() {
		MyTask1 mytask1 = new MyTask1();
		mytask1.execute();

	}
	private void doTask2() {
		MyTask2 mytask = new MyTask2();
		mytask.execute();

	}

	/**
	 * 展示评论
	 */
	private void showCommentList() {
		// The first load attaches the adapter; after any refresh tap the existing adapter is only
		// notified of the new comment_data.
		if (identifying > 0) {
			myAdapter.notifyDataSetChanged();
		} else{
			comments.setAdapter(myAdapter);

		}
		// Expands every group so replies show without a tap.
		for (int i = 0; i <myAdapter.getGroupCount(); i++) {
			comments.expandGroup(i);
		}// 展开一级列表
	}

	class MyexpandableListAdapter extends BaseExpandableListAdapter {

		public int getGroupCount() {
			// comment_data stays null until a load succeeds, giving zero groups.
			return comment_data == null ? 0 : comment_data.size();
		}

		public int getChildrenCount(int groupPosition) {
			// A null child list counts as no replies.
			return comment_data.get(groupPosition).getChildList() != null ? comment_data
					.get(groupPosition).getChildList().size() : 0;
		}

		/**
		 * getGroup and getChild return null; the row views read comment_data directly by position.
		 */
		public Object getGroup(int groupPosition) {
			return null;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are plain positions.
		 */
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses convertView through a GroupHolder tag so findViewById runs only when a row is
		 * first inflated.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final int groupIndex = groupPosition;
			GroupHolder groupHolder;
			if (convertView == null) {
				groupHolder = new GroupHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.comment_item, null);
				groupHolder.nameText = (TextView) convertView
						.findViewById(R.id.name);
				groupHolder.commentText = (TextView) convertView
						.findViewById(R.id.comment);
				groupHolder.time = (TextView) convertView.findViewById(R.id.time);
				groupHolder.reply_but = (Button) convertView.findViewById(R.id.reply);
				groupHolder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
				groupHolder.vipText = (TextView) convertView.findViewById(R.id.vip_tv);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			
			// The listener is set on every bind, so a recycled row replies to its current group;
			// it stores that comment's id in parentId before opening the dialog.
			groupHolder.reply_but.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parentId=comment_data.get(groupIndex).getId();
					publish_comment();

				}
			});
			
			groupHolder.nameText.setText(comment_data.get(groupPosition)
					.getNickName());
			groupHolder.commentText.setText(comment_data.get(groupPosition)
					.getComment());
			groupHolder.time.setText(comment_data.get(groupPosition)
					.getCreateTime());
			// A vip above 0 shows the badge; the else branch hides it so a recycled row keeps no
			// stale badge.
			if(comment_data.get(groupPosition).getVip()>0){
				groupHolder.vipText.setVisibility(View.VISIBLE);
				groupHolder.vipText.setText(getString(R.string.my_vip_level_new, comment_data.get(groupPosition).getVip()));
				groupHolder.vipText.setBackgroundResource(R.drawable.vip_bright);
				groupHolder.vipText.setTextColor(getResources().getColor(R.color.vip_text_color_heighlight));
			}else{
				groupHolder.vipText.setVisibility(View.GONE);
			}
			// getComment sets the reply number from the child list size; entries without a
			// childList keep the entity's default.
			groupHolder.reply_but.setText("回复("+comment_data.get(groupPosition).getReply_number()+")");
			// The portrait comes from the cache or from an async load with a placeholder.
			loadBitmap(comment_data.get(groupPosition).getCustomerPic(), groupHolder.portrait);

			return convertView;
		}

		/**
		 * Binds one reply row with the same holder reuse and badge rules as getGroupView.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder cvh;
			if (convertView == null) {
				cvh = new ChildHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.comment_child_item, null);
				cvh.nameText = (TextView) convertView.findViewById(R.id.name);
				cvh.child_commentText = (TextView) convertView
						.findViewById(R.id.child_comment);
				// This row's time text lives in the view with id item.
				cvh.timeText = (TextView) convertView.findViewById(R.id.item);
				cvh.portrait = (ImageView) convertView.findViewById(R.id.portrait);
				cvh.vipText = (TextView) convertView.findViewById(R.id.vip_tv);
				convertView.setTag(cvh);
			} else {
				cvh = (ChildHolder) convertView.getTag();
			}

			cvh.nameText.setText(comment_data.get(groupPosition)
					.getChildList().get(childPosition).getNickName());
			cvh.child_commentText.setText(comment_data.get(groupPosition)
					.getChildList().get(childPosition).getComment());
			cvh.timeText.setText(comment_data.get(groupPosition)
					.getChildList().get(childPosition).getCreateTime());
			
			if(comment_data.get(groupPosition).getChildList().get(childPosition).getVip()>0){
				cvh.vipText.setVisibility(View.VISIBLE);
				cvh.vipText.setText(getString(R.string.my_vip_level_new, comment_data.get(groupPosition).getChildList().get(childPosition).getVip()));
				cvh.vipText.setBackgroundResource(R.drawable.vip_bright);
				cvh.vipText.setTextColor(getResources().getColor(R.color.vip_text_color_heighlight));
			}else{
				cvh.vipText.setVisibility(View.GONE);
			}
			
			loadBitmap(comment_data.get(groupPosition).getChildList().get(childPosition).getCustomerPic(), cvh.portrait);
			
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}

	class ChildHolder {
		TextView nameText, child_commentText, timeText,vipText;
		ImageView portrait;
	}

	class GroupHolder {
		TextView nameText, commentText,reply_numberText,time,vipText;
		Button reply_but;
		ImageView portrait;
	}

	/**
	 * Fetches the thumbnail bitmap off the main thread; on IOException the image is left as it
	 * was.
	 */
	class MyTask extends AsyncTask<Void, Integer, Boolean> {
		private Bitmap bitmap;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 引用SimpleImageLoade获取bitmap
				bitmap = SimpleImageLoade.getBitmap(thumbnails);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {

				img.setImageBitmap(bitmap);

			}

		}

	};
	/**
	 * Any exception from getComment, whether network, JSON or number parsing, turns into a false
	 * result.
	 */
	class MyTask1 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				getComment(id);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				
				// Swaps in the whole new list instead of merging it.
				comment_data = loaded_data;
				// comment_sum changes only when there is at least one comment; an empty result
				// keeps the previous text.
				if (comment_data.size() > 0) {
					comment_sum.setText(comment_data.size() + "");
				}
				no_comment.setVisibility(View.GONE);
			} else {
				// On failure comment_data keeps its earlier value, so a failed refresh still shows
				// the old list.
				Toast.makeText(getApplicationContext(), "没有任何评论，您来说两句？", Toast.LENGTH_SHORT).show();
				no_comment.setVisibility(View.VISIBLE);
			}
			showCommentList();
			// The Handler is created in onPostExecute, on the main thread; the one-second delay
			// keeps the spinner visible before anim.end().
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					anim.end();
				}
			}, 1000);
			
		}

	};
	/**
	 * Sends a like for the post and reports whether the server accepted it.
	 */
	class MyTask2 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			 Boolean b;
			try {
				String url="http://api.jokeapp.example/mhapi/api/joke/up?jokeId=12";
		    	// Puts the post id into the jokeId parameter by string replacement.
		    	url=url.replace("12", id);
		    	String json=NetApi.praise(url);
		    	JSONTokener jsonParser=new JSONTokener(json);
				JSONObject person = (JSONObject) jsonParser.nextValue(); 
				String code=person.getString("code");
				// Only a code field equal to "101" counts as success; any exception also yields
				// false.
				if("101".equals(code)){
					b=true;
				}else{
					b=false;
				}
			} catch (Exception e) {
				b=false;
			}
			return b;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				
				// Raises the shown count by one locally, parsing the current text, rather than
				// fetching the count again.
				int good=Integer.parseInt(goodtext.getText().toString())+1;
				goodtext.setText(good+"");
			} 
		}

	};
	
	

	/**
	 * Each call makes its own AsyncImageLoader sharing mLruCache; a hit sets the bitmap at once, a
	 * miss shows the default drawable and starts a download.
	 */
	private void loadBitmap(String imageUrl, ImageView imageView) {
		AsyncImageLoader task = new AsyncImageLoader(imageView, mLruCache);
		Bitmap bitmap = task.getBitmapFromMemoryCache(imageUrl);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.category_default_background);
			task.execute(imageUrl);
		}
	}
     /**
      * Reads the first page of up to 20 comments and expects a body whose data field holds an
      * object with a list array. Every entry needs numeric id, customerId, good, vip and
      * createTime values; a missing one gives "" from getJsonValue and parseInt throws, so MyTask1
      * reports failure.
      */
     private  void getComment(String id)throws Exception{
    	 String data;
    	 String url="http://api.jokeapp.example/mhapi/api/joke/comment/list?jokeId=226&page=1&size=20";
    	 // Puts the post id into the jokeId parameter.
    	 url=url.replace("226", id);
		data = NetApi.getHeadlineData(url);
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person = (JSONObject) jsonParser.nextValue(); 
		// The data field is read as text and parsed a second time to reach list.
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue(); 
		JSONArray arrayJson = new JSONArray(person1.getString("list"));

		 ArrayList<Comment_Entity> data_list = new ArrayList<Comment_Entity>();
		for (int i = 0; i < arrayJson.length(); i++) {
			Comment_Entity pData = new Comment_Entity();
			
			// Reuses the temp field for each array entry.
			temp = (JSONObject) arrayJson.get(i);

			pData.setId(Integer.parseInt(getJsonValue(temp,"id")));
			pData.setCustomerId(Integer
					.parseInt(getJsonValue(temp,"customerId")));
			pData.setJokeId(getJsonValue(temp,"jokeId"));
			pData.setComment(getJsonValue(temp,"comment"));
			pData.setCustomerIp(getJsonValue(temp,"customerIp"));

			String time = DateFormatUtil.timeInTodayInHour(Long.parseLong(
					getJsonValue(temp,"createTime")), getApplicationContext(), false);
			pData.setCreateTime(time);
			pData.setNickName(getJsonValue(temp,"nickName"));
			pData.setCustomerPic(getJsonValue(temp,"customerPic"));
			pData.setGood(Integer.parseInt(getJsonValue(temp,"good")));
			pData.setParentId(getJsonValue(temp,"parentId"));
			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			// isNull is true both when childList is absent and when it is JSON null; such entries
			// get no child list and no reply number.
			if(!temp.isNull("childList")){
				// getJsonValue returns the childList array as JSON text, which getChildList parses
				// again.
				pData.setChildList((getChildList(getJsonValue(temp,"childList"))));
				pData.setReply_number(pData.getChildList().size());
			}
			data_list.add(pData);

		}
		// Published only after every entry parsed, so a failure midway never exposes a partial
		// list.
		loaded_data = data_list;
	}
     /**
      * Parses reply entries with the same field rules as getComment; a reply's own childList is
      * not read.
      */
     private ArrayList<Comment_Entity> getChildList(String josn)throws Exception{
    	 ArrayList<Comment_Entity> list = new ArrayList<Comment_Entity>();
    	 JSONArray childList = new JSONArray(josn);
 		for (int i = 0; i < childList.length(); i++) {
 			Comment_Entity pData = new Comment_Entity();
			
 			JSONObject temp = (JSONObject) childList.get(i);
 			pData.setId(Integer.parseInt(getJsonValue(temp,"id")));
 			pData.setCustomerId(Integer
 					.parseInt(getJsonValue(temp,"customerId")));
 			pData.setJokeId(getJsonValue(temp,"jokeId"));
 			pData.setComment(getJsonValue(temp,"comment"));
 			pData.setCustomerIp(getJsonValue(temp,"customerIp"));
 			String time=DateFormatUtil.timeInTodayInHour(Long.parseLong(getJsonValue(temp, "createTime")), getApplicationContext(), false);
 			pData.setCreateTime(time);
 			pData.setNickName(getJsonValue(temp,"nickName"));
 			pData.setCustomerPic(getJsonValue(temp,"customerPic"));
 			pData.setGood(Integer.parseInt(getJsonValue(temp,"good")));
 			pData.setParentId(getJsonValue(temp,"parentId"));
 			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
 	    	  list.add(pData);
 		}
    	 
     	return list;
     }
	/**
	 * getString turns non-string values into text, e.g. the number 42 becomes "42"; a missing key
	 * yields "".
	 */
	private String getJsonValue(JSONObject temp, String key){
		String res="";
		try{
			res=temp.getString(key);
		}catch(JSONException e){
			// 字段缺失时返回空字符串
		}
		return res;
	}
	
	/**
	 * Builds a bottom-anchored, full-width dialog with cancel and send buttons and a text field.
	 */
	private void publish_comment (){
		dialog = new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog_view = inflater.inflate(R.layout.publish_comment_dialog, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(dialog_view, layoutParams);
		dialog.getWindow().setGravity(Gravity.BOTTOM); 
		Button abolish=(Button)dialog_view.findViewById(R.id.abolish);
		// Consumes touches; the dialog closes on ACTION_UP.
		abolish.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.white_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.white_default);
					dialog.dismiss();
				}
				return true;
			}
		});
		final Button send=(Button)dialog_view.findViewById(R.id.send);
		final EditText comment_text = (EditText)dialog_view.findViewById(R.id.comment_text);
		
	    comment_text.addTextChangedListener(new TextWatcher(){  
	           
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        }
       
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
        int after) {  
        }
       
        @Override  
        public void afterTextChanged(Editable s) {   
        // Any non-empty text, even spaces, enables send; clearing the field disables it again.
        String tmp = comment_text.getText() + "";  
        if ("".equals(tmp)) {  
        	if_usable = false;
        	send.setBackgroundResource(R.drawable.white_press);
			send.setTextColor(getResources().getColor(R.color.send));
       } else {  
    	   if_usable = true;
    	   send.setBackgroundResource(R.drawable.blue_default);
			send.setTextColor(Color.WHITE);
       }
      }  
     });
        send.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the field is empty every touch is swallowed with no effect; after a send,
				// if_usable resets so the next dialog starts disabled.
				if(if_usable){
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.blue_press);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.blue_default);
						// Posts using whatever parentId holds now: 0 from the comment button, or a
						// group's id from its reply button.
						comment(comment_text.getText().toString());
						dialog.dismiss();
						if_usable=false;
					}
				}
				return true;
			}
		});
        // The width is set after show(); lp.width takes the display width so the dialog spans the
        // screen horizontally.
        dialog.show();
     // 充满屏幕横向宽度
 		WindowManager windowManager = getWindowManager();
 		// 屏幕宽度
 		Display display = windowManager.getDefaultDisplay();

 		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

 		lp.width = display.getWidth();
 		dialog.getWindow().setAttributes(lp);
 		
 		 // 延时弹出软键盘
 		 Timer timer = new Timer();   
 		 // Shows the soft keyboard 200 ms later, on the Timer's own thread.
 		 timer.schedule(new TimerTask() {   
 		     public void run() {
 		    	InputMethodManager inputManager = (InputMethodManager) comment_text.getContext()
 		        .getSystemService(Context.INPUT_METHOD_SERVICE);
 		         inputManager.showSoftInput(comment_text, 0);
 		     }
 		 }, 200);  
		
	}
	
	/**
	 * Runs the request on a new thread and reports back through handler, since toasts and the
	 * reload must run on the main thread. The comment text and nickName are URL-encoded as UTF-8,
	 * while uid and id go in as they are. parentId replaces the default only when nonzero.
	 */
	private void comment(final String comment){
		new Thread() {
			public void run() {
			      try {
			    	  String url="http://api.jokeapp.example/mhapi/api/joke/comment?customerId=4&parentId=0&jokeId=226&comment=aa&nickName=aa";
				    	url=url.replace("comment=aa", "comment="+URLEncoder.encode(comment,"utf-8") ).replace("jokeId=226", "jokeId="+id).replace("nickName=aa", "nickName="+URLEncoder.encode(nickName,"utf-8")).replace("customerId=4", "customerId="+uid);
				    if(parentId!=0){
				    	url=url.replace("parentId=0", "parentId="+parentId);
				    }
			    	String data = NetApi.send_comment(url);
			    	JSONTokener jsonParser = new JSONTokener(data);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					String code=person.getString("code");
					if("101".equals(code)){
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			      
			      // Resets parentId after every attempt, successful or not, so the next post
			      // defaults to top-level.
			      parentId=0;
			}
		}.start();
	}

	/**
	 * The comment id resets parentId to 0 so the dialog posts a top-level comment; return_headline
	 * closes the screen with a slide-out animation.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.comment:
			parentId=0;
			publish_comment ();
			break;
		case R.id.return_headline:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}
	
	/**
	 * onPause and onResume only call super.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

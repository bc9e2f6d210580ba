/*
 * Shows one headline item, passed in through Intent extras (time, text, like count, optional
 * image), as the header of an expandable comment list where each top-level comment is a group and
 * its replies are its children. On creation it reads the stored user row from the local database,
 * then starts background tasks that fetch the image and the comment list; the comment task fills
 * loaded_data on a worker thread, and onPostExecute copies it into comment_data, which the adapter
 * reads. Tapping like sends a praise request and raises the counter when the server accepts it. A
 * reply button or the comment view opens a bottom dialog whose send button posts on a plain thread
 * and reports back through handler, which reloads the comments on success. The field parentId
 * carries the comment being replied to from the click to the posting thread.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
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
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.Comment_Entity;
import com.dorvalor.rocket.entity.PraiseCommentRefresh;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HaadlineParticularVerticalActivity extends Activity {
	private String id;
	private String uid;
	private String nickName;
	/**
	 * Id of the comment being replied to; 0 means a new top-level comment. A reply button sets it,
	 * and comment() resets it after every post attempt.
	 */
	private int parentId;
	private String imgurl;
	private TextView create_time, content, goodtext,comment_sum, no_comment;
	private ExpandableListView comments;
	private LinearLayout goodLayout,refresh;
	private ImageView img,rotate_image;
	private Dialog dialog;
	/**
	 * Scratch holder for the JSON item that getComment is currently reading.
	 */
	private JSONObject temp;
	private ProgressBar pb;
	private MyexpandableListAdapter myAdapter;
	private ArrayList<Comment_Entity> comment_data;
	/**
	 * Written by getComment on the worker thread; only copied into comment_data on the UI thread,
	 * so the adapter never sees a list that is still being built.
	 */
	private ArrayList<Comment_Entity> loaded_data;
	/**
	 * True while the dialog's text box is non-empty; the send button ignores touches while it is
	 * false.
	 */
	private Boolean if_usable = false;
	private Animation operatingAnim;
	/**
	 * Counts refresh taps; while it is 0, showCommentList attaches the adapter instead of
	 * notifying it.
	 */
	private int identifying;
	private User user;
	Cursor cartoonCursor;
	private View view;
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread: what 1 means the post succeeded and reloads comments, what 0 means it failed.
	 */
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
				doTask1();
				break;
			}
		}

	};

	//////////// 图片缓存
	private final int maxMemory = (int) Runtime.getRuntime().maxMemory();
	/**
	 * Cache budget in bytes, one ninth of the heap limit; for a 900 MB limit that is 100 MB.
	 */
	private final int cacheSize = maxMemory / 9;
	private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Measures entries in bytes so they match cacheSize; a 100x100 ARGB_8888 bitmap has
			// 400 row bytes and counts as 40,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haadline_particular);
		pb = (ProgressBar) findViewById(R.id.pb);
		comments = (ExpandableListView) findViewById(R.id.comments);
		// The adapter must exist before initialize starts the comment task, whose result goes
		// through showCommentList.
		myAdapter = new MyexpandableListAdapter();
		// If the user table has no row, uid and nickName stay null; encoding the null nickName
		// then throws inside comment(), so every post shows the failure toast.
		requestUserData();
		initialize();
	}

	/**
	 * 加载用户数据
	 */
	private void requestUserData() {
		cartoonCursor = DbService.query(this, "user", null, null, null,
				null);
		// Only the first row is read; any other rows are ignored.
		if (cartoonCursor.moveToFirst()) {
			user = User.parseCursor(cartoonCursor);
			uid = "" + user.uid;
			nickName = "" + user.nickName;
		}
		cartoonCursor.close();
	}

	private void initialize() {
		Intent intent = getIntent();
		// 头条的ID
		id = intent.getStringExtra("id");
		String time = intent.getStringExtra("create_time");
		String cont = intent.getStringExtra("content");
		int good = intent.getIntExtra("good", 0);
		intent.getIntExtra("commentCount", 0);
		// 图片链接
		imgurl = intent.getStringExtra("imgurl");
		// The create_time extra must be a decimal long string; otherwise parseLong throws and the
		// activity fails to start.
		time = DateFormatUtil.timeInTodayInHour(Long.parseLong(time),
				HaadlineParticularVerticalActivity.this, false);
		View view = View.inflate(getApplicationContext(), R.layout.header_item,
				null);
		create_time = (TextView) view.findViewById(R.id.create_time);
		content = (TextView) view.findViewById(R.id.content);
		goodtext = (TextView) view.findViewById(R.id.goodtext);
		rotate_image = (ImageView) view.findViewById(R.id.rotate_image);
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// The refresh spinner runs during the first load and is stopped 500 ms after the comments
		// arrive.
		rotate_image.startAnimation(operatingAnim);
		img = (ImageView) view.findViewById(R.id.img);
		// The image is hidden only for an empty URL; a missing extra (null) leaves it visible with
		// no bitmap.
		if ("".equals(imgurl)) {
			img.setVisibility(View.GONE);
		}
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
		refresh = (LinearLayout) view.findViewById(R.id.refresh);
		// Consumes every touch so it can swap the pressed and released backgrounds itself; on
		// release it marks a refresh, restarts the spinner and reloads comments.
		refresh.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.uplift);
					identifying++;
					rotate_image.startAnimation(operatingAnim);
					doTask1();
				}
				return true;
			}
		});
		goodLayout = (LinearLayout) view.findViewById(R.id.goodLayout);
		// Disables itself after the first tap, so each opening of the screen sends at most one
		// praise; the toast appears before the server answers.
		goodLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "已赞！", Toast.LENGTH_SHORT)
						.show();
				doTask2();
				goodLayout.setClickable(false);
			}
		});
		// The header is added here, before the adapter is first set in showCommentList, the order
		// a list view needs for header views.
		comments.addHeaderView(view);
		goodtext.setText("" + good);
		no_comment = (TextView) view.findViewById(R.id.no_comment);
		// The image and the comments load independently; either can finish first.
		doTask();
		doTask1();
	}

	// image
	private void doTask() {
		MyTask mytask = new MyTask();
		mytask.execute();
	}

	// comment
	private void doTask1() {
		MyTask1 mytask1 = new MyTask1();
		mytask1.execute();
	}

	// good
	private void doTask2() {
		MyTask2 mytask = new MyTask2();
		mytask.execute();
	}

	// 展开评论列表
	private void showCommentList() {
		// On a refresh tap the existing adapter is notified. A reload after a successful post with
		// no prior refresh tap takes the setAdapter path again.
		if (identifying > 0) {
			myAdapter.notifyDataSetChanged();
		} else {
			comments.setAdapter(myAdapter);
		}
		// Expands every group so replies show without tapping each top-level comment.
		for (int i = 0; i < myAdapter.getGroupCount(); i++) {
			comments.expandGroup(i);
		}
	}

	// image(bitmap)异步任务
	class MyTask extends AsyncTask<Void, Integer, Boolean> {
		private Bitmap bitmap;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// On IOException the task reports false and the image stays empty; a true result
				// can still carry a null bitmap, which is logged below.
				bitmap = SimpleImageLoade.getBitmap(imgurl);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			DebugUtil.logVerbose("Haadline_ParticularActivity",result+"");
			if (result) {
				DebugUtil.logVerbose("Haadline_ParticularActivity", ""+(bitmap==null));
				img.setImageBitmap(bitmap);
			}
		}
	}

	class MyTask1 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception from the request or the parsing, including a bad number field,
				// makes the whole load count as failed.
				getComment(id);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Swapped on the UI thread, where the adapter reads comment_data.
				comment_data = loaded_data;
				//评论条数
				if(comment_data.size()>0){
					comment_sum.setText(""+comment_data.size());
					// Keeps a count view held statically elsewhere in sync when one is registered;
					// with zero comments neither count is touched.
					if (PraiseCommentRefresh.getTextView()!=null){
						PraiseCommentRefresh.getTextView().setText(""+comment_data.size());
					}
				}
				no_comment.setVisibility(View.GONE);
			} else {
				// Any load failure is reported to the user as having no comments yet.
				Toast.makeText(getApplicationContext(), "没有任何评论，您来说两句？", Toast.LENGTH_SHORT).show();
				no_comment.setVisibility(View.VISIBLE);
			}
			showCommentList();
			pb.setVisibility(View.GONE);
			
			// This Handler belongs to the main thread, since onPostExecute runs there; the delay
			// keeps the spinner visible for at least 500 ms after loading.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					rotate_image.clearAnimation();
				}
			}, 500);
		}
	}

	class MyTask2 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;

			try {
				// The headline id is put into the request URL; only a response whose JSON "code"
				// equals the string "101" counts as success.
				String response = NetApi
						.praise("http://api.headline-service.example/mhapi/api/joke/up?jokeId=12"
								.replace("12", id));
				JSONTokener jsonParser = new JSONTokener(response);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				if ("101".equals(code))
					b = true;
				else
					b = false;
			} catch (Exception e) {
				// Network or parse errors leave the like counter unchanged.
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Raises the shown count locally instead of re-reading it from the server; the
				// text always holds an integer set in initialize.
				int good = Integer.parseInt(goodtext.getText().toString()) + 1;
				goodtext.setText("" + good);
			}
		}
	}

	// 头像获取
	private void loadBitmap(String url, ImageView image) {
		// 复用检测缓存
		AsyncImageLoader asyncLoader = new AsyncImageLoader(image, mLruCache);
		// Each call makes a new loader but shares mLruCache, so avatars fetched for one row are
		// reused by the others.
		Bitmap bitmap = asyncLoader.getBitmapFromMemoryCache(url);
		if (bitmap != null) {
			// 如果缓存中找到对应的缓存，则直接更新UI
			image.setImageBitmap(bitmap);
		} else {
			// 否则显示空图像并执行
			image.setImageResource(R.drawable.category_default_background);
			// The placeholder is set first so a recycled row does not keep showing the previous
			// comment's avatar while the download runs.
			asyncLoader.execute(url);
		}
	}

	private void getComment(String id) throws Exception {

		// Requests page 1 with size 20, then replaces the placeholder jokeId with this headline's
		// id; later pages are never requested.
		String url = "http://api.headline-service.example/mhapi/api/joke/comment/list?jokeId=226&page=1&size=20";
		url = url.replace("226", id);
		String data = NetApi.getHeadlineData(url);
		JSONTokener jsonParser = new JSONTokener(data);
		// Expected shape: an object whose "data" holds an object whose "list" is the comment
		// array; each level is read as text and parsed again.
		JSONObject person = (JSONObject) jsonParser.nextValue();
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		JSONArray arrayJson = new JSONArray(person1.getString("list"));
		ArrayList<Comment_Entity> data_list = new ArrayList<Comment_Entity>();
		for (int i = 0; i < arrayJson.length(); i++) {
			Comment_Entity pData = new Comment_Entity();
			temp = (JSONObject) arrayJson.get(i);
			// A missing key yields "" from getJsonValue, and parseInt("") throws, which aborts the
			// whole comment load.
			pData.setId(Integer.parseInt(getJsonValue(temp, "id")));
			pData.setCustomerId(Integer
					.parseInt(getJsonValue(temp, "customerId")));
			pData.setJokeId(getJsonValue(temp, "jokeId"));
			pData.setComment(getJsonValue(temp, "comment"));
			pData.setCustomerIp(getJsonValue(temp, "customerIp"));
			String time = DateFormatUtil.timeInTodayInHour(Long
					.parseLong(getJsonValue(temp, "createTime")),
					getApplicationContext(), false);
			pData.setCreateTime(time);
			pData.setNickName(getJsonValue(temp, "nickName"));
			pData.setCustomerPic(getJsonValue(temp, "customerPic"));
			pData.setGood(Integer.parseInt(getJsonValue(temp, "good")));
			pData.setParentId((getJsonValue(temp, "parentId")));
			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			// Replies are parsed only when "childList" is present and not JSON null; the reply
			// count shown on the button is their number.
			if (!temp.isNull("childList")){
				pData.setChildList(getChildList(getJsonValue(temp, "childList")));
				pData.setReply_number(pData.getChildList().size());
			}
			data_list.add(pData);
		}
		// Published only after every item parsed, so a failed load leaves the previous list in
		// place.
		loaded_data = data_list;

	}

	// 获得子楼
	private ArrayList<Comment_Entity> getChildList(String josn) throws Exception {
		ArrayList<Comment_Entity> list = new ArrayList<Comment_Entity>();
		JSONArray arrayJson = new JSONArray(josn);
		for (int i = 0; i < arrayJson.length(); i++) {
			Comment_Entity pData = new Comment_Entity();
			JSONObject temp = (JSONObject) arrayJson.get(i);
			pData.setId(Integer.parseInt(getJsonValue(temp, "id")));
			pData.setCustomerId(Integer
					.parseInt(getJsonValue(temp, "customerId")));
			pData.setJokeId(getJsonValue(temp, "jokeId"));
			pData.setComment(getJsonValue(temp, "comment"));
			pData.setCustomerIp(getJsonValue(temp, "customerIp"));
			String time = DateFormatUtil.timeInTodayInHour(Long
					.parseLong(getJsonValue(temp, "createTime")),
					getApplicationContext(), false);
			pData.setCreateTime(time);
			pData.setNickName(getJsonValue(temp, "nickName"));
			pData.setCustomerPic(getJsonValue(temp, "customerPic"));
			pData.setGood(Integer.parseInt(getJsonValue(temp, "good")));
			pData.setParentId((getJsonValue(temp, "parentId")));
			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			list.add(pData);
		}
		return list;
	}

	/**
	 * Returns "" when the key is missing; org.json's getString also turns numbers into their text,
	 * so 42 becomes "42".
	 */
	private String getJsonValue(JSONObject temp, String key) {
		String res = "";
		try {
			res = (temp.getString(key));
		} catch (JSONException e) {
		}
		return res;
	}

	class MyexpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Reports no groups until the first successful load has filled comment_data.
			return comment_data == null ? 0 : comment_data.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A comment without a reply list has 0 children.
			return comment_data.get(groupPosition).getChildList() != null?comment_data.get(groupPosition).getChildList().size():0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null, so any caller has to work from positions and comment_data.
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, so after a reload the same id can belong to a different
			// comment.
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
			} else{
				groupHolder = (GroupHolder)convertView.getTag();
			}
			// The listener is rebuilt on every bind, so a recycled row always replies to the
			// comment it currently shows.
			final int pgroupPosition = groupPosition;
			groupHolder.reply_but.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//点击时把父节点的ID记住
					parentId = comment_data.get(pgroupPosition).getId();
					publish_comment();
				}
			});
			groupHolder.nameText.setText(comment_data.get(groupPosition).getNickName());
			groupHolder.commentText.setText(comment_data.get(groupPosition).getComment());
			groupHolder.time.setText(comment_data.get(groupPosition).getCreateTime());
			// Both branches set visibility because rows are recycled; a badge from a VIP row would
			// otherwise stay on a later non-VIP row.
			if (comment_data.get(groupPosition).getVip()>0){
				groupHolder.vipText.setVisibility(View.VISIBLE);
				groupHolder.vipText.setText(
						getString(R.string.my_vip_level_new,
								comment_data.get(groupPosition).getVip())
						);
				groupHolder.vipText.setBackgroundResource(
						R.drawable.vip_bright);
				groupHolder.vipText.setTextColor(
						getResources().getColor(R.color.vip_text_color_heighlight));
			}
			else{
				groupHolder.vipText.setVisibility(View.GONE);
			}
			// Shows the reply count, e.g. "回复(3)" for three replies.
			groupHolder.reply_but.setText("回复("+comment_data.get(groupPosition).getReply_number()+")");
			loadBitmap(comment_data.get(groupPosition).getCustomerPic(),groupHolder.portrait);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder;
			if (convertView == null) {
				childHolder = new ChildHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.comment_child_item, null);
				childHolder.nameText = (TextView) convertView
						.findViewById(R.id.name);
				childHolder.child_commentText = (TextView) convertView
						.findViewById(R.id.child_comment);
				childHolder.timeText = (TextView) convertView.findViewById(R.id.item);
				childHolder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
				childHolder.vipText = (TextView) convertView.findViewById(R.id.vip_tv);
				childHolder.floorText = (TextView)convertView.findViewById(R.id.floor);
				convertView.setTag(childHolder);
			} else{
				childHolder = (ChildHolder)convertView.getTag();
			}
			childHolder.nameText.setText(
					comment_data.get(groupPosition).getChildList().get(childPosition).getNickName()
					);
			childHolder.child_commentText.setText(
					comment_data.get(groupPosition).getChildList().get(childPosition).getComment()
					);
			childHolder.timeText.setText(
					comment_data.get(groupPosition).getChildList().get(childPosition).getCreateTime()
					);
			// Floors count from 1, so childPosition 0 shows "1楼".
			childHolder.floorText.setText(
					(childPosition+1)+"楼"
					);
			if (comment_data.get(groupPosition).getChildList().get(childPosition).getVip()>0){
				childHolder.vipText.setVisibility(View.VISIBLE);
				childHolder.vipText.setText(
						getString(R.string.my_vip_level_new,
								comment_data.get(groupPosition).getChildList().get(childPosition).getVip())
						);
				childHolder.vipText.setBackgroundResource(
						R.drawable.vip_bright);
				childHolder.vipText.setTextColor(
						getResources().getColor(R.color.vip_text_color_heighlight));
			}
			else{
				childHolder.vipText.setVisibility(View.GONE);
			}
			loadBitmap(comment_data.get(groupPosition).getChildList().get(childPosition).getCustomerPic(),childHolder.portrait);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Reply rows ignore selection; only the reply button in a group row reacts.
			return false;
		}

	}
	
	class GroupHolder{
		ImageView portrait;
		TextView nameText,commentText,time,vipText;
		Button reply_but;
	}
	class ChildHolder{
		ImageView portrait;
		TextView nameText,child_commentText, timeText,vipText,floorText;
	}
	/**
	 * Dispatches by view id: the return view closes the screen with a slide animation, and the
	 * comment view opens the dialog for a new top-level comment.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_headline:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.comment:
			// Cleared so a reply target chosen earlier is not reused for a top-level comment.
			parentId = 0;
			publish_comment();
			break;
		}
	}

	// 发表评论弹出框
	private void publish_comment() {
		// A new dialog is built on each call and replaces the field, which the cancel and send
		// handlers dismiss.
		dialog = new Dialog(HaadlineParticularVerticalActivity.this,
				R.style.FullScreenDialog);

		LayoutInflater inflater = (LayoutInflater) HaadlineParticularVerticalActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.publish_comment_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, params);
		// Anchored to the bottom of the screen, above where the keyboard opens.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		Button abolish = (Button) view.findViewById(R.id.abolish);
		abolish.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Handles its own pressed state and closes the dialog on release without sending.
				if (event.getAction() == event.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.white_press);
				} else if (event.getAction() == event.ACTION_UP) {
					v.setBackgroundResource(R.drawable.white_default);
					dialog.dismiss();
				}
				return true;
			}
		});
		final Button send = (Button) view.findViewById(R.id.send);
		final EditText comment_text = (EditText) view
				.findViewById(R.id.comment_text);
		comment_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables send styling and if_usable only when the box is non-empty; clearing the
				// text disables send again.
				if ("".equals("" + comment_text.getText())) {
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
				// Touches are consumed even while disabled, so an empty send does nothing.
				if (if_usable) {
					if (event.getAction() == event.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.blue_press);
					} else if (event.getAction() == event.ACTION_UP) {
						v.setBackgroundResource(R.drawable.blue_default);
						comment(comment_text.getText().toString());
						dialog.dismiss();
						// Reset so the shared flag starts false for the next dialog, whose box is
						// empty.
						if_usable = false;
					}
				}
				return true;
			}
		});
		dialog.show();

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The width is set after show(), then written back, so the dialog spans the full display
		// width.
		lp.width = display.getWidth(); // 设置宽度显示屏
		dialog.getWindow().setAttributes(lp);

		Timer timer = new Timer();
		// Waits 200 ms so the dialog is attached before the keyboard is requested; the task runs
		// on the Timer's thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) comment_text
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(comment_text, 0);
			}
		}, 200);
	}

	private void comment(final String comment) {
		new Thread() {
			public void run() {
				try {
					// Each placeholder in the template is replaced; comment and nickName are
					// URL-encoded as UTF-8, while uid and id are inserted as they are.
					String url = "http://api.headline-service.example/mhapi/api/joke/comment?customerId=4&parentId=0&jokeId=226&comment=aa&nickName=aa";
					url = url.replace("comment=aa", "comment="
							+ URLEncoder.encode(comment, "utf-8"));
					url = url.replace("jokeId=226", "jokeId=" + id);
					url = url.replace("nickName=aa", "nickName="
							+ URLEncoder.encode(nickName, "utf-8"));
					url = url.replace("customerId=4", "customerId=" + uid);
					// The template already carries parentId=0, so it is replaced only for a reply.
					if (parentId!=0)
					{
						url = url.replace("parentId=0","parentId=" + parentId);
					}
					String data = NetApi
							.send_comment(url);
					JSONTokener jsonParser = new JSONTokener(data);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					String code = person.getString("code");
					// Only the string "101" in "code" counts as success; anything else, including
					// exceptions below, sends the failure message.
					if ("101".equals(code)) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
				//默认是父节点没有ID的
				parentId = 0;
			}

		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

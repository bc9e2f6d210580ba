/*
 * Shows the detail page of one feed post: its author, its text with emoji images and tappable
 * links, an attached album, a picture grid, counters, participant avatars, the newest comment and
 * a two-level comment list. onCreate reads the post id from the intent and starts
 * HotParticularsTask, which downloads and parses the detail JSON into the shared pData entity on a
 * background thread and reloads the praised-id list; show() then renders everything on the UI
 * thread. Follow, praise, forward and comment actions each send their own background request.
 * After a successful comment, is_comment is set and the detail task runs again, so its result is
 * drawn by the lighter showNewest() path instead of show(). The parentId field carries the comment
 * being replied to from a reply click, through publish_comment(), into the request built by
 * comment().
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.KeyEvent;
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
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.entity.IsPraiseEntity;
import com.dorvalor.rocket.entity.MsgCommentEntity;
import com.dorvalor.rocket.fragment.FriendsCartoonHotFragment;
import com.dorvalor.rocket.imageview.CircularImage;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.view.AnimatedGifDrawable;
import com.dorvalor.rocket.view.AnimatedImageSpan;

import java.io.IOException;
import java.io.InputStream;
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

public class HotParticularsActivity extends Activity {
	/**
	 * Passed as the back-button text to every profile screen opened from this page.
	 */
	private static String PARTICULARS = "动态详情";
	protected AlbumEntity mAlbum;
	private DisplayImageOptions options_icon;
	private DisplayImageOptions options_cover;
	private DisplayImageOptions options_img;
	private ImageView userimg;
	private TextView nickName, sendTime, content;
	private Button attention;
	private LinearLayout feature_layout;
	private ImageView albumCover;
	private TextView album_name, album_author_name, album_text,
			read_count_text, transpond_text, good_text;
	private LinearLayout read_count_ll, transpond_ll, good_ll, line;
	private RelativeLayout comment_hint_layout;
	private ImageView good_iv;
	private GridView img_gv;
	private LinearLayout last_comment, last_Child_comment;
	private ImageView icon_one;
	private TextView nickName_one, sendTime_one, content_one, vip_tv, author_tv;
	private Button reply;
	private LinearLayout head_portrait_layout;
	private ExpandableListView commentlistview;
	private ProgressBar pb;
	/**
	 * The post on screen. It is created once in onCreate, and each load fills its fields in place
	 * from a background thread; show(), showNewest() and the click handlers read it when they run.
	 */
	private DynamicListEntity pData = null;
	private Button good_btn, comment_btn, transpond_btn;
	private CommentAdapter comnentadapter;
	private ImageView refresh_btn;
	private Animation operatingAnim;
	private String TAG = "HotParticularsActivity";
	/**
	 * Gates the send button in the comment dialog. The text watcher sets it true whenever the box
	 * is non-empty, and it is cleared after a comment is sent.
	 */
	private Boolean if_usable = false;
	/**
	 * Chooses how the next HotParticularsTask result is drawn: true after a successful comment
	 * (partial refresh through showNewest), false after a manual refresh (full show()).
	 */
	private Boolean is_comment = false;
	/**
	 * Maximum comment length in characters; it is also the starting value of the
	 * remaining-characters counter.
	 */
	private int words = 140;
	/**
	 * Holds the array element currently being parsed in getMsgCommentList. Nested calls overwrite
	 * it, but the outer loop reads no more keys after recursing, so it only has to stay valid
	 * within one iteration.
	 */
	private JSONObject temp;
	/**
	 * Id of the comment being replied to, or null for a top-level comment. Click handlers set it
	 * before opening the dialog, and comment() reads it only when its background task builds the
	 * request URL.
	 */
	private String parentId;
	/**
	 * Post id from the intent extra "mid", reused by every reload and by the refresh button.
	 */
	private String mid;
	/**
	 * Intent flag asking to scroll to the last comment after the first full render; show() clears
	 * it so the scroll happens only once.
	 */
	private Boolean isComment;
	/**
	 * Ids of posts already praised, loaded from the local table by getMidList and extended by
	 * PraiseTask on success; the praise handler uses it to refuse a repeat praise.
	 */
	private List<String> praise_list = new ArrayList<String>();
	/**
	 * Album descriptions longer than this many characters are cut to this length and followed by
	 * "...".
	 */
	private final int ALBUM_TEXT_SIZE = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView installs the content, so this
		// call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_particulars_layout);
		commentlistview = (ExpandableListView) findViewById(R.id.comment);
		pb = (ProgressBar) findViewById(R.id.pb);
		good_btn = (Button) findViewById(R.id.good_btn);
		comment_btn = (Button) findViewById(R.id.comment_btn);
		transpond_btn = (Button) findViewById(R.id.transpond_btn);
		refresh_btn = (ImageView) findViewById(R.id.refresh_btn);
		// The refresh icon spins with this animation while a reload runs; the linear interpolator
		// keeps the speed constant instead of easing at each turn.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// Empty entity that LoadData fills; click handlers read its fields, so they only hold real
		// values after the first load finishes.
		pData = new DynamicListEntity();
		mid = getIntent().getStringExtra("mid");
		// The image options must exist before show() runs. setHead() needs commentlistview already
		// found, because it attaches the header and the adapter to it.
		initOptions();
		setHead();
		// Read before the task starts, so the first onPostExecute already sees the flag.
		isComment = getIntent().getBooleanExtra("isComment", false);
		// Starts the first load; show() runs in the task's onPostExecute once parsing succeeds.
		new HotParticularsTask().execute(new String[] { mid });
		initClick();
	}

	/**
	 * Builds three image-loader option sets: avatars, album cover and grid pictures. Each shows
	 * its placeholder while loading, for an empty URI and on failure, and caches in memory and on
	 * disk.
	 */
	private void initOptions() {
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max)
				.showImageForEmptyUri(R.drawable.default_head_max)
				.showImageOnFail(R.drawable.default_head_max)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();

		options_cover = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true)
				.build();

		options_img = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.category_default_background)
				.showImageForEmptyUri(R.drawable.category_default_background)
				.showImageOnFail(R.drawable.category_default_background)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	/**
	 * Runs on the background thread inside HotParticularsTask. It replaces praise_list with a
	 * fresh list read from the local table, then closes the cursor.
	 */
	private void getMidList() {
		Cursor albumCursor = DbService.query(this,
				"dynamic_list_entry", null, null, null, null);
		praise_list = IsPraiseEntity.getMidList(albumCursor);
		albumCursor.close();
	}

	private void initClick() {
		comment_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing parentId makes the comment a top-level one, so comment() leaves the
				// placeholder parentId in the URL.
				parentId = null;
				publish_comment();
			}
		});

		refresh_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A manual refresh takes the full show() path, not the partial one used after
				// commenting.
				is_comment = false;
				// The spin is stopped 500 ms after the task finishes, in
				// HotParticularsTask.onPostExecute, whether the load succeeded or failed.
				refresh_btn.setAnimation(operatingAnim);
				new HotParticularsTask().execute(new String[] { mid });
				// Scrolls to the top at once, before the reload completes.
				commentlistview.setSelection(0);
			}
		});

	}

	/**
	 * Inflates the header layout holding the post, album, counters, newest comment and avatar row,
	 * caches its views in fields, and wires the header's click handlers. The header is added
	 * before setAdapter, which ListView required on older Android versions.
	 */
	private void setHead() {
		View view = View.inflate(this, R.layout.hot_particulars_top_one_layout,
				null);
		userimg = (ImageView) view.findViewById(R.id.user_img);
		icon_one = (ImageView) view.findViewById(R.id.icon_one);
		comment_hint_layout = (RelativeLayout) view
				.findViewById(R.id.comment_hint_layout);
		nickName = (TextView) view.findViewById(R.id.nickName);
		sendTime = (TextView) view.findViewById(R.id.sendTime);
		content = (TextView) view.findViewById(R.id.content);
		attention = (Button) view.findViewById(R.id.attention);
		feature_layout = (LinearLayout) view.findViewById(R.id.feature_layout);
		albumCover = (ImageView) view.findViewById(R.id.albumCover);
		album_name = (TextView) view.findViewById(R.id.album_name);
		album_author_name = (TextView) view
				.findViewById(R.id.album_author_name);
		album_text = (TextView) view.findViewById(R.id.album_text);
		read_count_text = (TextView) view.findViewById(R.id.read_count_text);
		transpond_text = (TextView) view.findViewById(R.id.transpond_text);
		good_text = (TextView) view.findViewById(R.id.good_text);
		read_count_ll = (LinearLayout) view.findViewById(R.id.read_count_ll);
		transpond_ll = (LinearLayout) view.findViewById(R.id.transpond_ll);
		good_ll = (LinearLayout) view.findViewById(R.id.good_ll);
		good_iv = (ImageView) view.findViewById(R.id.good_iv);
		img_gv = (GridView) view.findViewById(R.id.img_gv);
		last_comment = (LinearLayout) view.findViewById(R.id.last_comment);
		nickName_one = (TextView) view.findViewById(R.id.nickName_one);
		sendTime_one = (TextView) view.findViewById(R.id.sendTime_one);
		vip_tv = (TextView) view.findViewById(R.id.vip_tv);
		author_tv = (TextView) view.findViewById(R.id.author_tv);
		content_one = (TextView) view.findViewById(R.id.content_one);
		reply = (Button) view.findViewById(R.id.reply);
		head_portrait_layout = (LinearLayout) view
				.findViewById(R.id.head_portrait_layout);
		last_Child_comment = (LinearLayout) view
				.findViewById(R.id.last_Child_comment);
		line = (LinearLayout) view.findViewById(R.id.line_hot_newest_comment);

		commentlistview.addHeaderView(view);
		comnentadapter = new CommentAdapter();
		commentlistview.setAdapter(comnentadapter);

		userimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(HotParticularsActivity.this,
						HimHomepageActivity.class);
				// The user id is read at click time, so before the first load completes it is
				// whatever the empty entity holds.
				in.putExtra("customerId", pData.getUserId());
				in.putExtra(HimHomepageActivity.BACK_BTN_TEXT,PARTICULARS);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		});

		// Padding is captured once because setBackgroundResource can replace it with the new
		// drawable's padding; each background swap below restores these values.
		final int bottom = attention.getPaddingBottom();
		final int top = attention.getPaddingTop();
		final int right = attention.getPaddingRight();
		final int left = attention.getPaddingLeft();

		attention.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Throttles rapid taps; a second tap within the helper's window only shows a
				// toast.
				if (AddFriendsActivity.isFastDoubleClick()) {
					Toast.makeText(HotParticularsActivity.this, "亲，你慢点！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Button btn = (Button) v;
				// Following yourself is refused with a hint and no request is sent.
				if (pData.getUserId().equals(
						UserData.requestUserData(HotParticularsActivity.this))) {
					Toast.makeText(HotParticularsActivity.this,
							AddFriendsActivity.HINT, Toast.LENGTH_SHORT).show();
				} else if (pData.getIsFollow() == 1) {
					btn.setText(" 加关注");
					btn.setBackgroundResource(R.drawable.attention_one);
					Drawable drawable = getResources().getDrawable(
							R.drawable.add_jia);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					btn.setCompoundDrawables(drawable, null, null, null);
					btn.setPadding(left, top, right, bottom);
					btn.setTextColor(Color.parseColor("#01cf97"));
					Toast.makeText(HotParticularsActivity.this, "已取消关注",
							Toast.LENGTH_SHORT).show();
					new AsyncTask<String, Intent, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							String followId = params[0];
							try {
								// The template's placeholder query pairs are swapped by string
								// replacement, first the customerId pair with the current user id,
								// then the followId pair with the post author's id.
								String json = NetApi.getJSONdata("http://api.comicfeed.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1"
										.replace(
												"customerId=4",
												"customerId="
														+ UserData
																.requestUserData(HotParticularsActivity.this))
										.replace("followId=1",
												"followId=" + followId));
								JSONTokener jsonParser = new JSONTokener(json);
								JSONObject person = (JSONObject) jsonParser
										.nextValue();
								String code = person.getString("code");
								// The server reports success with code "101"; every request in
								// this class uses the same test.
								if ("101".equals(code)) {
									return true; // 成功
								} else {
									return false;// 失败
								}
							} catch (Exception e) {
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean result) {
						}

					}.execute(new String[] { pData.getUserId() });
					// Flipped right after the request is queued, so the next tap takes the
					// opposite branch.
					pData.setIsFollow(0);
				} else {
					btn.setText(" 已关注");
					btn.setBackgroundResource(R.drawable.attention_btn_bg);
					Drawable drawable = getResources().getDrawable(
							R.drawable.yi_attention);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					btn.setCompoundDrawables(drawable, null, null, null);
					btn.setPadding(left, top, right, bottom);
					btn.setTextColor(Color.parseColor("#ffffff"));
					Toast.makeText(HotParticularsActivity.this, "已关注",
							Toast.LENGTH_SHORT).show();
					// Same flow as the cancel branch, against the add-follow endpoint; the request
					// result is likewise not used.
					new AsyncTask<String, Intent, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							String followId = params[0];
							try {
								String json = NetApi.getJSONdata("http://api.comicfeed.example/mhapi/api/feed/addFollow?customerId=4&followId=1"
										.replace(
												"customerId=4",
												"customerId="
														+ UserData
																.requestUserData(HotParticularsActivity.this))
										.replace("followId=1",
												"followId=" + followId));
								JSONTokener jsonParser = new JSONTokener(json);
								JSONObject person = (JSONObject) jsonParser
										.nextValue();
								String code = person.getString("code");
								if ("101".equals(code)) {
									return true; // 成功
								} else {
									return false;// 失败
								}
							} catch (Exception e) {
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean result) {
						}

					}.execute(new String[] { pData.getUserId() });
					pData.setIsFollow(1);
				}
			}
		});

		good_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Praise is offered only once per post id. praise_list grows only when PraiseTask
				// succeeds, so the block applies after a confirmed praise or one stored from an
				// earlier session.
				if (!praise_list.contains(pData.getMid())) {
					// Scales the thumb icon from 1.0 to 1.4 about its centre over 400 ms, then one
					// reversed repeat brings it back, 800 ms in total.
					ScaleAnimation an = new ScaleAnimation(1.0f, 1.4f, 1.0f,
							1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					an.setDuration(400);
					an.setRepeatCount(1);
					an.setRepeatMode(Animation.REVERSE);
					good_iv.startAnimation(an);
					// The counter is bumped on screen and in pData before the server answers; for
					// example upCount 5 shows "6" and stores 6.
					good_text.setText(pData.getUpCount() + 1 + "人点赞");
					new PraiseTask().execute(new String[] { pData.getMid() });
					pData.setUpCount(pData.getUpCount() + 1);
				} else {
					Toast.makeText(HotParticularsActivity.this, "已赞过了",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		transpond_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwarding your own post is refused with a hint; otherwise the forward dialog
				// opens for this post id.
				if (pData.getUserId().equals(
						UserData.requestUserData(HotParticularsActivity.this))) {
					Toast.makeText(HotParticularsActivity.this,
							FriendsCartoonHotFragment.HINT, Toast.LENGTH_SHORT)
							.show();
				} else {
					open_transpond_dialog(pData.getMid());
				}
			}
		});

		// Opens the album's detail page. show() hides this layout when the post has no album, so
		// the album getters are only reached when one was parsed.
		feature_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotParticularsActivity.this,
						AlbumDetailActivity.class);
				intent.putExtra("extra_albumid",
						pData.getAlbum().albumId);
				intent.putExtra("extra_albumname",
						pData.getAlbum().name);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		});

		reply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replying to the newest comment makes it the parent of the new comment.
				parentId = pData.getLastComment().getId();
				publish_comment();
			}
		});

		icon_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(HotParticularsActivity.this,
						HimHomepageActivity.class);
				// Opens the newest commenter's profile; the nickname below does the same.
				in.putExtra("customerId", pData.getLastComment().getUserId());
				in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		});

		nickName_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(HotParticularsActivity.this,
						HimHomepageActivity.class);
				in.putExtra("customerId", pData.getLastComment().getUserId());
				in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		});

	}

	/**
	 * Fills every header view and the comment list from pData. It runs on the UI thread after a
	 * successful full load, and again after each manual refresh.
	 */
	private void show() {
		pb.setVisibility(View.GONE);
		commentlistview.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(
				pData.getIcon(), userimg, options_icon);
		nickName.setText(pData.getNickName());
		// The send time is a millisecond timestamp string. If the date helper returns null for it,
		// the full "yyyy-MM-dd HH:mm" form is used instead; a non-numeric value throws here.
		String time = DateFormatUtil.timeInTodayInHour(Long.parseLong(pData
				.getSendTime()), this, false);
		if (time == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			time = sdf.format(new Date(Long.parseLong(pData.getSendTime())));
		}
		sendTime.setText(time);
		// Empty text hides the content view. The movement method is needed for the clickable link
		// spans built by handler() to react to taps.
		if ("".equals(pData.getContent()) || pData.getContent() == null) {
			content.setVisibility(View.GONE);
		}
		content.setMovementMethod(LinkMovementMethod.getInstance() );
		SpannableStringBuilder sb = handler(content, pData.getContent());
		content.setText(sb);
		
		final int bottom = attention.getPaddingBottom();
		final int top = attention.getPaddingTop();
		final int right = attention.getPaddingRight();
		final int left = attention.getPaddingLeft();

		// Draws the follow button from the loaded flag with the same look the click handler uses,
		// restoring the captured padding after each background change.
		if (pData.getIsFollow() == 1) {
			attention.setText(" 已关注");
			attention.setBackgroundResource(R.drawable.attention_btn_bg);
			Drawable drawable = getResources().getDrawable(R.drawable.yi_attention);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			attention.setCompoundDrawables(drawable, null, null, null);
			attention.setPadding(left, top, right, bottom);
			attention.setTextColor(Color.parseColor("#ffffff"));
		} else {
			attention.setText(" 加关注");
			attention.setBackgroundResource(R.drawable.attention_one);
			Drawable drawable = getResources().getDrawable(
					R.drawable.add_jia);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			attention.setCompoundDrawables(drawable, null, null, null);
			attention.setPadding(left, top, right, bottom);
			attention.setTextColor(Color.parseColor("#01cf97"));
		}

		if (pData.getAlbum() == null) {
			feature_layout.setVisibility(View.GONE);
		} else {
			feature_layout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					pData.getAlbum().coverPic, albumCover, options_cover);
			album_name.setText(pData.getAlbum().name);
			album_author_name.setText(pData.getAlbum().author);
			String text = pData.getAlbum().descriptions;
			// For example, a 45-character description becomes its first 30 characters plus "...";
			// one of exactly 30 characters is left whole.
			if (text.length() > ALBUM_TEXT_SIZE) {
				text = text.substring(0, ALBUM_TEXT_SIZE) + "...";
			}
			album_text.setText(text);
		}
		read_count_text.setText(pData.getReadCount() + "浏览");
		transpond_text.setText(pData.getReCount() + "转发");
		good_text.setText(pData.getUpCount() + "点赞");
		String pic = pData.getPic();
		// The picture field may be empty, the literal string "null" (what org.json gives for a
		// JSON null), or null; any of these hides the grid.
		if ("".equals(pic) || "null".equals(pic) || pic == null) {
			img_gv.setVisibility(View.GONE);
		} else {
			img_gv.setVisibility(View.VISIBLE);
			// URLs are comma-separated and laid out three per row, so rows = ceil(n / 3): 4
			// pictures give 1 full row plus 1, so 2 rows.
			String[] pics = pData.getPic().split(",");
			int line_number = pics.length / 3;
			if (pics.length % 3 != 0) {
				line_number++;
			}

			// Cell side = (screen width − 2×10dp − 42dp − 2×4dp) / 3. At density 3 on a 1080 px
			// screen: (1080 − 60 − 126 − 24) / 3 = 290 px.
			int img_width = (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getWidth()
					- Dp2Px(this, 10)
					* 2
					- Dp2Px(this, 42) - Dp2Px(this, 4) * 2) / 3;
			// The grid gets an explicit height of rows × cell plus 4dp between rows, so it shows
			// fully inside the list header without scrolling: 2 rows at 290 px give 580 + 12 = 592
			// px.
			int gridviewheight = line_number * img_width + (line_number - 1)
					* Dp2Px(this, 4);

			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, gridviewheight);
			img_gv.setLayoutParams(para);
			img_gv.setAdapter(new hot_img_Adapter(pics, img_width));
		}

		// Fills the newest-comment block and its replies. The VIP and author badges are only made
		// visible here, never hidden again.
		if (pData.getLastComment() != null) {
			ImageLoader.getInstance().displayImage(
					pData.getLastComment().getIcon(), icon_one,
					options_icon);
			nickName_one.setText(pData.getLastComment().getNickName());
			time = DateFormatUtil.timeInTodayInHour(Long
					.parseLong(pData.getLastComment().getCommentTime()), this,
					false);
			if (time == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = sdf.format(new Date(Long.parseLong(pData
						.getLastComment().getCommentTime())));
			}
			if (pData.getLastComment().getVip() > 0) {
				vip_tv.setVisibility(View.VISIBLE);
				vip_tv.setText("VIP" + pData.getLastComment().getVip());
			}
			// The author badge needs a real id: null, empty and the string "null" all count as
			// none.
			if (pData.getLastComment().getAuthorId() != null
					&& !"".equals(pData.getLastComment().getAuthorId())
					&& !"null".equals(pData.getLastComment().getAuthorId())) {
				author_tv.setVisibility(View.VISIBLE);
			}

			sendTime_one.setText(time);
			content_one.setText(pData.getLastComment().getContent());
			reply.setText("回复(" + pData.getLastComment().getReplay() + ")");
			// Old reply rows are removed first, so a reload does not stack a second copy of each
			// reply.
			last_Child_comment.removeAllViews();
			if (pData.getLastComment().getMsgCommentlist() != null) {
				for (int i = 0; i < pData.getLastComment().getMsgCommentlist()
						.size(); i++) {

					View v = View.inflate(getApplicationContext(),
							R.layout.hto_particulars_item_two_layout, null);
					ImageView icon_img = (ImageView) v.findViewById(R.id.icon);
					TextView nickName_text = (TextView) v
							.findViewById(R.id.nickName);
					TextView commentTime_text = (TextView) v
							.findViewById(R.id.sendTime);
					TextView content_text = (TextView) v
							.findViewById(R.id.content);

					ImageLoader.getInstance().displayImage(
							((MsgCommentEntity) pData.getLastComment().getMsgCommentlist().get(i))
									.getIcon(), icon_img, options_icon);
					nickName_text.setText(((MsgCommentEntity) pData.getLastComment()
							.getMsgCommentlist().get(i)).getNickName());
					time = DateFormatUtil.timeInTodayInHour(Long.parseLong(((MsgCommentEntity) pData
							.getLastComment().getMsgCommentlist().get(i))
							.getCommentTime()), this, false);
					if (time == null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						time = sdf.format(new Date(Long.parseLong(((MsgCommentEntity) pData
								.getLastComment().getMsgCommentlist().get(i))
								.getCommentTime())));
					}
					commentTime_text.setText(time);
					content_text.setText(((MsgCommentEntity) pData.getLastComment()
							.getMsgCommentlist().get(i)).getContent());

					last_Child_comment.addView(v);
				}
			}
		}

		// Each participant avatar is a square one tenth of the screen width.
		int uicon_width = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 10;
		String[] uicon = pData.getUicon().split(",");
		// Avatars and user ids come from two comma lists read at the same index i, so the two are
		// expected to be in the same order.
		final String[] Users = pData.getUsers().split(",");

		int icon_margin = (int) getResources().getDimension(
				R.dimen.friends_particulars_icon_margin);
		
		head_portrait_layout.removeAllViews();
		// At most six avatars: five icons give five, eight give six.
		for (int i = 0; i < (uicon.length < 6 ? uicon.length : 6); i++) {
			CircularImage add = new CircularImage(this);
			add.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					uicon_width, uicon_width);
			para.rightMargin = icon_margin;
			add.setLayoutParams(para);
			ImageLoader.getInstance().displayImage(uicon[i], add,
					options_icon);
			// Final copy of the loop index for the listener to capture.
			final int j = i;
			add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String customerId = Users[j];
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", customerId);
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			head_portrait_layout.addView(add);
		}

		// With no comments the hint shows and the divider hides; neither is reversed in this
		// method, and showNewest() only hides the hint again.
		if (pData.getMsgCommentList() == null
				|| pData.getMsgCommentList().size() == 0) {
			comment_hint_layout.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);
		}
		// Every group is expanded after the data is set, so all replies show without a tap.
		comnentadapter.setData(pData.getMsgCommentList());
		for (int i = 0; i < comnentadapter.getGroupCount(); i++) {
			commentlistview.expandGroup(i);
		}
		if (isComment) {
			parentId = null;
			isComment = false;
			// The 200 ms delay lets the list lay out the new data before the scroll to the last
			// comment position is requested.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (pData.getMsgCommentList() != null
							&& pData.getMsgCommentList().size() != 0) {
						commentlistview.setSelection(pData.getMsgCommentList()
								.size() - 1);
					}
				}
			}, 200);

		}
	}

	// gif表情的处理
	private SpannableStringBuilder handler(final TextView gifTextView,
			String content) {
		Log.e("tag",content);
        // Parses the post text as HTML, then clears every span and puts back only the link spans
        // as MyURLSpan, so a tapped link opens a profile instead of a browser; other HTML styling
        // is dropped by clearSpans.
        Spanned sp = Html.fromHtml(content);
        SpannableStringBuilder sb = new SpannableStringBuilder(sp);  
        int end = sb.length();  
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
        sb.clearSpans();
        for(URLSpan url: urls){  
            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
            sb.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),  
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
        }
		// Matches emoji tokens of the form #[face/png/f_static_NNN.png]# with exactly three
		// digits. It runs over the plain text of sp, which has the same characters and positions
		// as sb, so match offsets apply to sb.
		String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(sp.toString());
		while (m.find()) {
			String tempText = m.group();
			try {
				// Takes the digits between the fixed prefix and suffix; for a token with digits
				// 012 the animated asset path becomes face/gif/f012.gif, whose folder is then
				// swapped for Constants.GIF_EXPRESSION.
				String num = tempText.substring("#[face/png/f_static_".length(), tempText.length()
						- ".png]#".length());
				String gif = "face/gif/f" + num + ".gif";
				gif = gif.replace("face/gif", Constants.GIF_EXPRESSION);
				InputStream is = getAssets().open(gif);
				// The animated span asks the TextView to redraw on each frame update; the asset
				// stream is closed once the drawable has been built from it.
				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is,
						new AnimatedGifDrawable.UpdateListener() {
							@Override
							public void update() {
								gifTextView.postInvalidate();
							}
						})), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				is.close();
			} catch (Exception e) {
				// If the animated asset cannot be loaded, the token minus its "#[" and "]#"
				// wrapper is used as a static PNG asset path; if that also fails the token stays
				// as plain text.
				String png = tempText.substring("#[".length(),
						tempText.length() - "]#".length());
				try {
					sb.setSpan(new ImageSpan(HotParticularsActivity.this,
							BitmapFactory.decodeStream(getAssets().open(png))),
							m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		return sb;
	}
	
	/**
	 * Converts dp to pixels using the screen density and rounds half up: 10dp at density 1.5 gives
	 * 15 + 0.5, cut to 15.
	 */
	private int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Partial refresh after posting a comment: it redraws only the newest-comment block and its
	 * replies and hides the no-comment hint once comments exist. Counters, post text and avatars
	 * are left as they were.
	 */
	private void showNewest() {

		if (pData.getLastComment() != null) {
			ImageLoader.getInstance().displayImage(
					pData.getLastComment().getIcon(), icon_one,
					options_icon);
			nickName_one.setText(pData.getLastComment().getNickName());
			String time = DateFormatUtil.timeInTodayInHour(Long
					.parseLong(pData.getLastComment().getCommentTime()), this,
					false);
			if (time == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = sdf.format(new Date(Long.parseLong(pData
						.getLastComment().getCommentTime())));
			}
			sendTime_one.setText(time);
			content_one.setText(pData.getLastComment().getContent());
			reply.setText("回复(" + pData.getLastComment().getReplay() + ")");
			// The listeners are set again here; they read pData when tapped, so they always target
			// the newest comment as loaded.
			reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					parentId = pData.getLastComment().getId();
					publish_comment();
				}
			});

			icon_one.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", pData.getLastComment().getUserId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			// Cleared before re-adding, as in show(), so replies are not duplicated.
			last_Child_comment.removeAllViews();
			if (pData.getLastComment().getMsgCommentlist() != null) {
				for (int i = 0; i < pData.getLastComment().getMsgCommentlist()
						.size(); i++) {

					View v = View.inflate(getApplicationContext(),
							R.layout.hto_particulars_item_two_layout, null);
					ImageView icon_img = (ImageView) v.findViewById(R.id.icon);
					TextView nickName_text = (TextView) v
							.findViewById(R.id.nickName);
					TextView commentTime_text = (TextView) v
							.findViewById(R.id.sendTime);
					TextView content_text = (TextView) v
							.findViewById(R.id.content);

					ImageLoader.getInstance().displayImage(
							((MsgCommentEntity) pData.getLastComment().getMsgCommentlist().get(i))
									.getIcon(), icon_img, options_icon);
					nickName_text.setText(((MsgCommentEntity) pData.getLastComment()
							.getMsgCommentlist().get(i)).getNickName());
					String time1 = DateFormatUtil.timeInTodayInHour(Long
							.parseLong(((MsgCommentEntity) pData.getLastComment().getMsgCommentlist()
									.get(i)).getCommentTime()), this,
							false);
					if (time1 == null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						time1 = sdf.format(new Date(Long.parseLong(((MsgCommentEntity) pData
								.getLastComment().getMsgCommentlist().get(i))
								.getCommentTime())));
					}
					commentTime_text.setText(time1);
					content_text.setText(((MsgCommentEntity) pData.getLastComment()
							.getMsgCommentlist().get(i)).getContent());

					last_Child_comment.addView(v);
				}
			}
			if (pData.getLastComment().getVip() > 0) {
				vip_tv.setVisibility(View.VISIBLE);
			}
			if (pData.getLastComment().getAuthorId() != null
					&& !"".equals(pData.getLastComment().getAuthorId())
					&& !"null".equals(pData.getLastComment().getAuthorId())) {
				author_tv.setVisibility(View.VISIBLE);
			}
			if (pData.getMsgCommentList() != null
					&& pData.getMsgCommentList().size() != 0) {
				comment_hint_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Blocking network call plus parse, so it must run off the UI thread; HotParticularsTask calls
	 * it from doInBackground. Strict getters are used, so any missing key or non-numeric count
	 * throws and the whole load is reported as failed.
	 */
	public void LoadData(String url) throws Exception {
		String data = NetApi.getJSONdata(url);
		Log.e("LoadData", data);
		JSONTokener jsonParser = new JSONTokener(data);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		// The "data" member is read as a string and parsed a second time into the post object.
		JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));
		JSONObject person1 = (JSONObject) jsonParser1.nextValue();
		pData.setId(person1.getString("id"));
		pData.setMid(person1.getString("mid"));
		pData.setUserId(person1.getString("userId"));
		pData.setContent(person1.getString("content"));
		pData.setForward(person1.getString("forward"));
		// Counts come back as strings and are parsed to int, so a value such as "" throws
		// NumberFormatException.
		pData.setReCount(Integer.parseInt(person1.getString("reCount")));
		pData.setUpCount(Integer.parseInt(person1.getString("upCount")));
		pData.setCommentCount(Integer.parseInt(person1
				.getString("commentCount")));
		pData.setReadCount(Integer.parseInt(person1.getString("readCount")));
		pData.setStatus(Integer.parseInt(person1.getString("status")));
		pData.setSendTime(person1.getString("sendTime"));
		pData.setAlbumId(person1.getString("albumId"));

		pData.setPic(person1.getString("pic"));
		pData.setUpdateTime(person1.getString("updateTime"));
		pData.setTop(Integer.parseInt(person1.getString("top")));

		String msgcomment = person1.getString("msgCommentList");
		// org.json returns the string "null" for a JSON null, so both "null" and "" are treated as
		// no comments.
		if ("".equals(msgcomment) || "null".equals(msgcomment)
				|| msgcomment == null) {
			pData.setMsgCommentList(null);
		} else {
			pData.setMsgCommentList(getMsgCommentList(person1
					.getString("msgCommentList")));
		}
		pData.setIcon(person1.getString("icon"));
		pData.setNickName(person1.getString("nickName"));
		pData.setIsFollow(Integer.parseInt(person1.getString("isFollow")));
		String alumjson = person1.getString("album");
		// Album and newest comment are parsed only when present; a null in the JSON leaves them
		// null, which show() checks before drawing them.
		if (alumjson == null || "null".equals(alumjson)) {
			pData.setAlbum(null);
		} else {
			AlbumEntity albumentity = AlbumEntity.parseAlbumEntity(new JSONObject(alumjson));
			pData.setAlbum(albumentity);
		}

		String lastCommentjson = person1.getString("lastComment");
		if (lastCommentjson == null || "null".equals(lastCommentjson)) {
			pData.setLastComment(null);
		} else {
			pData.setLastComment(getlastCommentjson(lastCommentjson));
		}
		pData.setUsers(person1.getString("users"));
		pData.setUicon(person1.getString("uicon"));
	}

	/**
	 * Parses one comment object with strict getters, so missing keys throw, unlike
	 * getMsgCommentList. Its replies are parsed with getMsgCommentList. The local variable shadows
	 * the pData field.
	 */
	private MsgCommentEntity getlastCommentjson(String json)
			throws JSONException {

		MsgCommentEntity pData = new MsgCommentEntity();
		JSONTokener jsonParser = new JSONTokener(json);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		pData.setId(person.getString("id"));
		pData.setUserId(person.getString("userId"));
		pData.setContent(person.getString("content"));

		pData.setMid(person.getString("mid"));
		pData.setParentId(person.getString("parentId"));
		pData.setStatus(Integer.parseInt(person.getString("status")));
		pData.setUpCount(Integer.parseInt(person.getString("upCount")));
		pData.setCommentTime(person.getString("commentTime"));

		pData.setIcon(person.getString("icon"));
		pData.setNickName(person.getString("nickName"));
		pData.setReplay(Integer.parseInt(person.getString("replay")));

		// vip is read as a JSON int here, while the list parser reads it as a string and parses
		// it.
		pData.setVip(person.getInt("vip"));
		pData.setAuthorId(person.getString("authorId"));

		String msgcomment = person.getString("msgCommentList");
		if ("".equals(msgcomment) || "null".equals(msgcomment)
				|| msgcomment == null) {
			pData.setMsgCommentlist(null);
		} else {
			pData.setMsgCommentlist(getMsgCommentList(msgcomment));
		}

		return pData;
	}

	/**
	 * Parses a JSON array of comments, recursing into each element's msgCommentList, so replies
	 * can nest to any depth. Missing string keys become "", but status, upCount, replay and vip go
	 * through Integer.parseInt, so those four must be present and numeric.
	 */
	private ArrayList<MsgCommentEntity> getMsgCommentList(String json)
			throws JSONException {
		ArrayList<MsgCommentEntity> list = new ArrayList<MsgCommentEntity>();
		JSONArray arrayJson = new JSONArray(json);
		for (int i = 0; i < arrayJson.length(); i++) {
			MsgCommentEntity pData = new MsgCommentEntity();
			temp = (JSONObject) arrayJson.get(i);
			pData.setId(getJsonValue(temp, "id"));
			pData.setUserId(getJsonValue(temp, "userId"));
			pData.setContent(getJsonValue(temp, "content"));

			pData.setMid(getJsonValue(temp, "mid"));
			pData.setParentId(getJsonValue(temp, "ParentId"));
			pData.setStatus(Integer.parseInt(getJsonValue(temp, "status")));
			pData.setUpCount(Integer.parseInt(getJsonValue(temp, "upCount")));
			pData.setCommentTime(getJsonValue(temp, "commentTime"));

			pData.setIcon(getJsonValue(temp, "icon"));
			pData.setNickName(getJsonValue(temp, "nickName"));
			pData.setReplay(Integer.parseInt(getJsonValue(temp, "replay")));

			pData.setVip(Integer.parseInt(getJsonValue(temp, "vip")));
			pData.setAuthorId(getJsonValue(temp, "authorId"));

			String msgcomment = getJsonValue(temp, "msgCommentList");
			if ("".equals(msgcomment) || "null".equals(msgcomment)
					|| msgcomment == null) {
				pData.setMsgCommentlist(null);
			} else {
				pData.setMsgCommentlist(getMsgCommentList(msgcomment));
			}

			list.add(pData);
		}
		return list;
	}

	/**
	 * Returns the key's value as a string, "" when the key is missing, and "null" for a JSON null.
	 */
	private String getJsonValue(JSONObject temp, String key) {
		String res = "";
		try {
			res = temp.getString(key);
		} catch (JSONException e) {
		}
		return res;
	}

	/**
	 * Shows a bottom dialog for a forward comment. Releasing the send button closes it and posts
	 * the forward in the background; on success the forward count on screen shows one more than
	 * pData holds, while pData itself is unchanged.
	 */
	private void open_transpond_dialog(final String mid) {
		final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dynamic_transpond_dialog, null);
		dialog.addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		Button send = (Button) view.findViewById(R.id.send);
		final EditText comment_text = (EditText) view
				.findViewById(R.id.comment_text);

		// The touch listener swaps the pressed and normal backgrounds by hand and returns true,
		// consuming every event, so the release here does the sending.
		send.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.blue_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.blue_default);
					dialog.dismiss();
					new AsyncTask<String, Intent, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {
							try {
								return transpond(comment_text.getText()
										.toString(), mid);
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result) {
								Toast.makeText(HotParticularsActivity.this,
										"转发成功", Toast.LENGTH_SHORT).show();
								transpond_text.setText(pData.getReCount() + 1
										+ "人转发");
							} else {
								Toast.makeText(HotParticularsActivity.this,
										"转发失败", Toast.LENGTH_SHORT).show();
							}
						}

					}.execute(new String[] { "" });
				}
				return true;
			}
		});
		dialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Stretches the dialog window to the full display width once it is shown.
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);
		Timer timer = new Timer();
		// The soft keyboard is requested 200 ms later, giving the dialog time to put the EditText
		// on screen.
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

	/**
	 * Sends the forward request and returns true only for code "101". The text is URL-encoded as
	 * UTF-8 and the forwarded post id goes into the forward parameter. Network and parse errors
	 * are thrown to the caller, which reports them as failure.
	 */
	private Boolean transpond(String content, String mid) throws Exception {
		String url = "http://api.comicfeed.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0"
				.replace("customerId=4",
						"customerId=" + UserData.requestUserData(this))
				.replace("content=1", "content=" + URLEncoder.encode(content, "utf-8"))
				.replace("forward=0", "forward=" + mid);
		String json = NetApi.getJSONdata(url);
		JSONTokener jsonParser = new JSONTokener(json);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		String code = person.getString("code");
		if ("101".equals(code)) {
			return true; // 成功
		} else {
			return false;// 失败
		}
	}

	/**
	 * Opens the comment dialog with a cancel button, a remaining-characters counter and a send
	 * button. The text goes to comment() with the post id, and comment() reads parentId at send
	 * time.
	 */
	private void publish_comment() {
		final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.publish_comment_dialog,
				null);
		dialog.addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		Button abolish = (Button) view.findViewById(R.id.abolish);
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
		final TextView words_astrict = (TextView) view
				.findViewById(R.id.words_astrict);
		words_astrict.setText(String.valueOf(words));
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
				/***
				 * 发送按钮可用性控制
				 */
				if ("".equals("" + comment_text.getText())) {
					if_usable = false;
					send.setBackgroundResource(R.drawable.white_press);
					send.setTextColor(getResources().getColor(R.color.send));
				} else {
					if_usable = true;
					send.setBackgroundResource(R.drawable.blue_default);
					send.setTextColor(Color.WHITE);
				}

				/***
				 * 输入字数对文本字数进行控制
				 */
				int surplus = words - comment_text.getText().toString().length();
				if (surplus < 10) {
					words_astrict.setTextColor(Color.RED);
				} else {
					words_astrict.setTextColor(getResources().getColor(
							R.color.comment_dialog_text));
				}
				// Over the limit the text is cut to 140 characters. setText fires this watcher
				// again with 0 left, and the counter reads "0"; pasting 150 characters therefore
				// leaves the first 140.
				if (surplus < 0) {
					String text = comment_text.getText().toString()
							.substring(0, words);
					comment_text.setText(text);
					words_astrict.setText("0");
					Toast.makeText(HotParticularsActivity.this, "已经达到最大字数限制",
							Toast.LENGTH_SHORT).show();
				} else {
					words_astrict.setText(String.valueOf(surplus));
				}
			}
		});

		send.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are ignored while the box is empty. Text made only of spaces and
				// newlines is not sent and the dialog stays open; otherwise the original text,
				// spaces included, is sent.
				if (if_usable) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.blue_press);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.blue_default);
						String text = comment_text.getText().toString()
								.replace(" ", "").replace("\n", "");
						DebugUtil.logVerbose(TAG,text);
						if (!"".equals(text)) {
							comment(comment_text.getText().toString(),
									pData.getMid());
							dialog.dismiss();
							if_usable = false;
						}
					}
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
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) comment_text
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(comment_text, 0);
			}
		}, 500);
	}

	/**
	 * Posts a comment or reply in the background. On success it sets is_comment and reruns the
	 * detail task, so the result is drawn by showNewest() and the list scrolls to the last
	 * comment.
	 */
	private void comment(final String comment, final String mid) {
		new AsyncTask<String, Intent, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					String url = "http://api.comicfeed.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0".replace("customerId=4",
							"customerId=" + UserData.requestUserData(HotParticularsActivity.this))
							.replace("content=1", "content=" + URLEncoder.encode(comment, "utf-8"))
							.replace("mid=317", "mid=" + mid);
					// With no parent the placeholder parentId=0 stays in the URL, which makes the
					// comment top-level.
					if (parentId != null) {
						url = url.replace("parentId=0", "parentId=" + parentId);
					}
					// This request uses a separate NetApi method from the detail and follow calls,
					// with the same "101" success check.
					String data = NetApi.send_comment(url);
					JSONTokener jsonParser = new JSONTokener(data);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					String code = person.getString("code");
					if ("101".equals(code)) {
						return true; // 成功
					} else {
						return false;// 失败
					}
				} catch (Exception e) {
					return false;// 失败
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(getApplicationContext(), "评论成功",
							Toast.LENGTH_SHORT).show();
					is_comment = true;
					new HotParticularsTask().execute(new String[] { mid });
				} else {
					Toast.makeText(getApplicationContext(), "评论失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(new String[] { "" });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Only the first press of back closes the page, with the slide-right animation; repeats
		// from a held key and all other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * The back view closes the page with the same animation as the back key.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported to the analytics agent in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Adapter for the picture grid; every cell is a square of the side worked out in show().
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
			return pic_urls.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			Holder_two holder;
			if (view == null) {
				view = View.inflate(HotParticularsActivity.this,
						R.layout.hot_gv_item, null);
				holder = new Holder_two();
				holder.iv = (ImageView) view.findViewById(R.id.hot_img);
				ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
				// The cell size is set only when a view is first inflated; recycled views keep it.
				para.height = hot_img_width;
				para.width = hot_img_width;
				holder.iv.setLayoutParams(para);
				view.setTag(holder);
			} else {
				holder = (Holder_two) view.getTag();
			}
			ImageLoader.getInstance().displayImage(pic_urls[position], holder.iv,
					options_img);
			final int tposition = position;
			holder.iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HotImageExamine.class);
					// The viewer gets the whole URL array plus the tapped index.
					in.putExtra("position", tposition);
					in.putExtra("pic_urls", pic_urls);
					startActivity(in);
				}
			});
			return view;
		}
	}

	private static class Holder_two {
		ImageView iv;
	}
	class GroupHolder {
		ImageView icon_img;
		TextView nickName_text, commentTime_text, content_text, vip_tv,
				author_tv;
		Button reply;
	}

	class ChildHolder {
		ImageView icon_img;
		TextView nickName_text, commentTime_text, content_text, vip_tv,
				author_tv;
	}

	/**
	 * Two-level adapter: each top-level comment is a group and its replies are its children. A
	 * null list or a null reply list counts as zero rows.
	 */
	class CommentAdapter extends BaseExpandableListAdapter {

		ArrayList<MsgCommentEntity> list;

		/**
		 * Replacing the list and notifying makes the list rebuild its rows; show() expands the
		 * groups afterwards.
		 */
		public void setData(ArrayList<MsgCommentEntity> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return list.get(groupPosition).getMsgCommentlist() == null ? 0
					: list.get(groupPosition).getMsgCommentlist().size();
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
				convertView = View.inflate(HotParticularsActivity.this
						.getApplicationContext(),
						R.layout.hto_particulars_item_one_layout, null);
				groupHolder.icon_img = (ImageView) convertView
						.findViewById(R.id.icon);
				groupHolder.nickName_text = (TextView) convertView
						.findViewById(R.id.nickName);
				groupHolder.commentTime_text = (TextView) convertView
						.findViewById(R.id.sendTime);
				groupHolder.content_text = (TextView) convertView
						.findViewById(R.id.content);
				groupHolder.reply = (Button) convertView
						.findViewById(R.id.reply);
				groupHolder.vip_tv = (TextView) convertView
						.findViewById(R.id.vip_tv);
				groupHolder.author_tv = (TextView) convertView
						.findViewById(R.id.author_tv);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			ImageLoader.getInstance().displayImage(
					list.get(groupPosition).getIcon(), groupHolder.icon_img,
					options_icon);
			groupHolder.nickName_text.setText(list.get(groupPosition)
					.getNickName());
			String time = DateFormatUtil.timeInTodayInHour(Long.parseLong(list
					.get(groupPosition).getCommentTime()),
					HotParticularsActivity.this, false);
			if (time == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = sdf.format(new Date(Long.parseLong(list
						.get(groupPosition).getCommentTime())));
			}
			groupHolder.commentTime_text.setText(time);
			groupHolder.content_text.setText(list.get(groupPosition)
					.getContent());
			groupHolder.reply.setText("回复("
					+ list.get(groupPosition).getReplay() + ")");
			// Badges are shown and hidden in both branches because row views are recycled and may
			// still hold the last comment's state.
			if (list.get(groupPosition).getVip() > 0) {
				groupHolder.vip_tv.setVisibility(View.VISIBLE);
				groupHolder.vip_tv.setText("VIP"
						+ list.get(groupPosition).getVip());
			} else {
				groupHolder.vip_tv.setVisibility(View.GONE);
			}
			if (list.get(groupPosition).getAuthorId() != null
					&& !"".equals(list.get(groupPosition).getAuthorId())
					&& !"null".equals(list.get(groupPosition).getAuthorId())) {
				groupHolder.author_tv.setVisibility(View.VISIBLE);
			} else {
				groupHolder.author_tv.setVisibility(View.GONE);
			}

			final int pgroupPosition = groupPosition;
			groupHolder.icon_img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", list.get(pgroupPosition)
							.getUserId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			groupHolder.nickName_text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", list.get(pgroupPosition)
							.getUserId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			groupHolder.reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Replying to a group comment makes it the parent of the new comment.
					parentId = list.get(pgroupPosition).getId();
					publish_comment();
				}
			});

			return convertView;
		}

		/**
		 * Draws one reply under a group comment. Entries are cast to MsgCommentEntity and read
		 * fresh from the list for every field.
		 */
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder childHolder;
			if (convertView == null) {
				childHolder = new ChildHolder();
				convertView = View.inflate(HotParticularsActivity.this
						.getApplicationContext(),
						R.layout.hto_particulars_item_two_layout, null);
				childHolder.icon_img = (ImageView) convertView
						.findViewById(R.id.icon);
				childHolder.nickName_text = (TextView) convertView
						.findViewById(R.id.nickName);
				childHolder.commentTime_text = (TextView) convertView
						.findViewById(R.id.sendTime);
				childHolder.content_text = (TextView) convertView
						.findViewById(R.id.content);
				childHolder.vip_tv = (TextView) convertView
						.findViewById(R.id.vip_tv);
				childHolder.author_tv = (TextView) convertView
						.findViewById(R.id.author_tv);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}

			ImageLoader.getInstance().displayImage(
					((MsgCommentEntity) list.get(groupPosition).getMsgCommentlist()
							.get(childPosition)).getIcon(),
					childHolder.icon_img, options_icon);
			childHolder.nickName_text.setText(((MsgCommentEntity) list.get(groupPosition)
					.getMsgCommentlist().get(childPosition)).getNickName());
			String time = DateFormatUtil.timeInTodayInHour(Long
					.parseLong(((MsgCommentEntity) list.get(groupPosition).getMsgCommentlist()
							.get(childPosition)).getCommentTime()),
					HotParticularsActivity.this, false);
			if (time == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				time = sdf.format(new Date(Long.parseLong(((MsgCommentEntity) list
						.get(groupPosition).getMsgCommentlist()
						.get(childPosition)).getCommentTime())));
			}
			childHolder.commentTime_text.setText(time);
			childHolder.content_text.setText(((MsgCommentEntity) list.get(groupPosition)
					.getMsgCommentlist().get(childPosition)).getContent());

			// Badge visibility is set in both branches for the same recycling reason as group
			// rows.
			if (((MsgCommentEntity) list.get(groupPosition).getMsgCommentlist().get(childPosition))
					.getVip() > 0) {
				childHolder.vip_tv.setVisibility(View.VISIBLE);
				childHolder.vip_tv.setText("VIP"
						+ ((MsgCommentEntity) list.get(groupPosition).getMsgCommentlist()
								.get(childPosition)).getVip());
			} else {
				childHolder.vip_tv.setVisibility(View.GONE);
			}

			if (((MsgCommentEntity) list.get(groupPosition).getMsgCommentlist().get(childPosition))
					.getAuthorId() != null
					&& !""
							.equals(((MsgCommentEntity) list.get(groupPosition)
									.getMsgCommentlist().get(childPosition))
									.getAuthorId())
					&& !"null".equals(((MsgCommentEntity) list.get(groupPosition)
							.getMsgCommentlist().get(childPosition))
							.getAuthorId())) {
				childHolder.author_tv.setVisibility(View.VISIBLE);
			} else {
				childHolder.author_tv.setVisibility(View.GONE);
			}

			final int tgroupPosition = groupPosition;
			final int tchildPosition = childPosition;
			childHolder.icon_img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", ((MsgCommentEntity) list.get(tgroupPosition)
							.getMsgCommentlist().get(tchildPosition))
							.getUserId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			childHolder.nickName_text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(HotParticularsActivity.this,
							HimHomepageActivity.class);
					in.putExtra("customerId", ((MsgCommentEntity) list.get(tgroupPosition)
							.getMsgCommentlist().get(tchildPosition))
							.getUserId());
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, PARTICULARS);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Reply rows cannot be selected; only their avatar and nickname react to taps.
			return false;
		}

	}

	/**
	 * Link span from post text whose URL is passed as the customerId of a profile screen.
	 */
	private class MyURLSpan extends ClickableSpan {  
	    private String mUrl;  
	    MyURLSpan(String url) {  
	        mUrl = url;  
	    }  
	    @Override  
	    public void onClick(View widget) {  
	        Intent in = new Intent(HotParticularsActivity.this,
					HimHomepageActivity.class);
			in.putExtra("customerId", mUrl);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
	    }
	}
	
	/**
	 * Sends a praise for one post id. On success it adds the id to praise_list and saves it to the
	 * local table, so getMidList finds it on the next reload or visit.
	 */
	class PraiseTask extends AsyncTask<String, Integer, Boolean> {

		private ContentValues cv;
		String mid ;
		@Override
		protected Boolean doInBackground(String... params) {
			// The id is kept in a field so onPostExecute can record it.
			mid = params[0];
			try {
				String json = NetApi.praise("http://api.comicfeed.example/mhapi/api/feed/up?customerId=12&mid=317"
						.replace(
								"customerId=12",
								"customerId="
										+ UserData.requestUserData(HotParticularsActivity.this))
						.replace("mid=317", "mid=" + mid));
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				if ("101".equals(code)) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hold) {
			if (hold) {
				Toast.makeText(HotParticularsActivity.this, "赞", Toast.LENGTH_SHORT).show();
				praise_list.add(mid);
				cv = new ContentValues();
				IsPraiseEntity ipe = new IsPraiseEntity();
				ipe.mid = mid;
				IsPraiseEntity.save(HotParticularsActivity.this, ipe, cv);
			}
		}
	}
	
	/**
	 * Loads the post detail and the praised-id list off the UI thread, then draws the result. Both
	 * steps sit in one try, so a failure in either shows the error toast and nothing is redrawn.
	 */
	private class HotParticularsTask extends AsyncTask<String, Intent, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String mid = params[0];
			try {
				LoadData("http://api.comicfeed.example/mhapi/api/feed/detail?customerId=4&mid=317"
						.replace(
								"customerId=4",
								"customerId=" + UserData.requestUserData(HotParticularsActivity.this))
						.replace("mid=317", "mid=" + mid));
				getMidList();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// After a comment only the adapter data and the newest-comment block change, and
				// the list jumps to the last comment index.
				if (is_comment) {
					comnentadapter.setData(pData.getMsgCommentList());
					showNewest();
					commentlistview.setSelection(pData.getMsgCommentList()
							.size() - 1);
				} else {
					show();
				}
			} else {
				Toast.makeText(HotParticularsActivity.this, "我要挂了，正在抢救...",
						Toast.LENGTH_SHORT).show();
			}

			// Clears the refresh spin 500 ms later in every case, success or failure.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					refresh_btn.clearAnimation();
				}
			}, 500);

		}

	}

}

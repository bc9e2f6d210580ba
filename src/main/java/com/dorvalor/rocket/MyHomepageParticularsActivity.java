/*
 * Shows one feed post in detail and lets the user comment on it, reply to comments and forward it.
 * onCreate reads the post id from the launching intent and starts HotParticularsTask, whose
 * background step calls LoadData to fetch the detail JSON into the shared pData entity, and whose
 * UI step calls show() to bind pData into a list header and a CommentAdapter. Posting a comment or
 * reply goes through publish_comment and comment(), which reload the post on success; the parentId
 * field carries the target comment id from a reply button to that request. Inline HTML links
 * become MyURLSpan spans that open a user page, and face markers in the text become animated GIF
 * or static image spans.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.entity.MsgCommentEntity;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Order matters here: onCreate builds the header and adapter before any data exists, and every
 * later screen update goes through HotParticularsTask, which overwrites pData in place and then
 * re-binds all views through show().
 */
public class MyHomepageParticularsActivity extends Activity {
    private ImageView userimg;
    private TextView nickName;
    private TextView sendTime;
    private TextView content;
    private ImageView albumCover;
    private TextView album_name;
    private TextView album_author_name;
    private TextView album_text;
    private TextView read_count_text,  transpond_text,  good_text;
    private GridView img_gv;
    private ImageView icon_one;
    private TextView nickName_one;
    private TextView sendTime_one;
    private TextView vip_tv;
    private TextView author_tv;
    private TextView content_one ;
    private Button reply;
    private Button good_btn,  comment_btn,  transpond_btn;
    private ProgressBar pb;
    private ImageView refresh_btn;
    private ExpandableListView commentlistview;
    private CommentAdapter comnentadapter;
    protected AlbumEntity mAlbum;
    /**
     * One entity is reused across loads. LoadData overwrites its fields on the background thread
     * and show() reads them on the UI thread, so show() must only run after a load has succeeded.
     */
    private DynamicListEntity pData = null;
    /**
     * Post id taken from the intent extra "mid"; the first load, each refresh and each reload
     * after a comment pass it to HotParticularsTask.
     */
    private String mid;
    private DisplayImageOptions options_icon ;
    private DisplayImageOptions options_cover ;
    private DisplayImageOptions options_img ;
    /**
     * Scratch holder for the array element that getMsgCommentList is reading. Because it is a
     * field, the recursive call for nested replies overwrites it. Nothing reads it again later in
     * the same iteration, so the outer loop is not affected.
     */
    private JSONObject temp;
    private RelativeLayout comment_hint_layout;
    private LinearLayout last_Child_comment ,head_portrait_layout  ,line , last_comment ,feature_layout;
    private String TAG ="MyHomepageParticularsActivity";
    /**
     * Id of the comment being replied to. A reply button sets it just before publish_comment, and
     * comment() only puts it in the request when it is non-null; otherwise the template's
     * parentId=0 is kept.
     */
    private  String parentId;
    /**
     * Set by the comment box's text watcher while the box holds any text. The send button ignores
     * touches while it is false and resets it after each send.
     */
    private  Boolean if_usable =false;
    /**
     * Set true after a successful comment and false on manual refresh. HotParticularsTask reads
     * it, but both of its branches call show().
     */
    private  Boolean is_comment =false;
    /**
     * Maximum comment length in characters. The counter starts here and counts down as the user
     * types.
     */
    private int  words = 100;
    /**
     * Rotation played on the refresh icon while a reload runs; HotParticularsTask clears it 500 ms
     * after finishing.
     */
    private Animation operatingAnim;
 
    protected void onCreate(Bundle savedInstanceState) {
    	  // A window feature request has to come before the content view is set, so this line
    	  // stays ahead of setContentView.
    	  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_particulars_layout);
             refresh_btn = (ImageView) findViewById(R.id.refresh_btn);
        commentlistview = (ExpandableListView) findViewById(R.id.comment);
      
       // The header must be attached before setAdapter on the ExpandableListView, so setHead runs
       // between finding the list and creating the adapter.
       setHead();
        comnentadapter = new CommentAdapter();
        commentlistview.setAdapter(comnentadapter);
        pb = (ProgressBar) findViewById(R.id.pb);
        good_btn = (Button) findViewById(R.id.good_btn);
        comment_btn = (Button) findViewById(R.id.comment_btn);
        transpond_btn = (Button) findViewById(R.id.transpond_btn);
            // The linear interpolator keeps the refresh icon spinning at a constant speed, with no
            // ease-in or ease-out.
            operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
 
        // pData must exist before the task starts, because LoadData only sets fields on it and
        // never creates it.
        pData = new DynamicListEntity();
        mid = getIntent().getStringExtra("mid");
        // The display options are built before the first load, because show() passes them to
        // ImageLoader as soon as data arrives.
        initOptions();
        new HotParticularsTask().execute(mid);
        initClick();
    }
    
      /**
       * Builds three image option sets: avatars, album covers and post pictures. Each set shows
       * one placeholder drawable while loading, for an empty URI and on failure, and caches the
       * result in memory and on disk.
       */
      private void initOptions() {
  		options_icon = new DisplayImageOptions.Builder()
  				.showImageOnLoading(R.drawable.default_head_max)
  				.showImageForEmptyUri(R.drawable.default_head_max)
  				.showImageOnFail(R.drawable.default_head_max)
  				.cacheInMemory(true).cacheOnDisc(true).build();
  
  		options_cover = new DisplayImageOptions.Builder()
  				.showImageOnLoading(R.drawable.cover_loading)
  				.showImageForEmptyUri(R.drawable.cover_loading)
  				.showImageOnFail(R.drawable.cover_loading)
				.cacheInMemory(true).cacheOnDisc(true).build();
  	
			options_img = new DisplayImageOptions.Builder()
  				.showImageOnLoading(R.drawable.category_default_background)
				.showImageForEmptyUri(R.drawable.category_default_background)
				.showImageOnFail(R.drawable.category_default_background)
			.cacheInMemory(true).cacheOnDisc(true).build();
			
			}
 
	       /**
	        * Only the refresh icon is wired here; the other post buttons found in onCreate get no
	        * listeners in this file.
	        */
	       private void  initClick(){
	    	   refresh_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {  
					// A manual refresh is not a post-comment reload, so the flag is cleared before
					// reloading. The rotation then runs until the task's delayed clearAnimation.
					is_comment=false;			 
					    refresh_btn.setAnimation(operatingAnim);			
        			new HotParticularsTask().execute(mid);
        			// Scrolls back to the header right away, before the reload finishes, so the
        			// refreshed post is in view when show() re-binds it.
        			commentlistview.setSelection(0);
        			
				}
			});
	       }
        
       
      /**
       * Inflates the header that holds the post body, album card, counters, image grid, liker
       * avatars and newest comment, keeps references to its views, and attaches it to the comment
       * list. Click handlers read pData when clicked, so they always act on the latest loaded
       * data.
       */
      private void  setHead(){
    	  View view = View.inflate(this, R.layout.home_particulars_top_one_layout, null);
        userimg = (ImageView)view.findViewById(R.id.user_img);
        comment_hint_layout = (RelativeLayout) view.findViewById(R.id.comment_hint_layout); 
    	nickName = (TextView)view.findViewById(R.id.nickName);
    	sendTime = (TextView)view.findViewById(R.id.sendTime);
    	content = (TextView)view.findViewById(R.id.content);
    	feature_layout=(LinearLayout) view.findViewById(R.id.feature_layout);
    	albumCover = (ImageView)view.findViewById(R.id.albumCover);
    	album_name = (TextView) view.findViewById(R.id.album_name);
    	album_author_name = (TextView) view.findViewById(R.id.album_author_name);
    	album_text = (TextView) view.findViewById(R.id.album_text);
    	read_count_text = (TextView)view.findViewById(R.id.read_count_text);
    	transpond_text= (TextView)view.findViewById(R.id.transpond_text);
    	good_text = (TextView)view.findViewById(R.id.good_text);
    	img_gv = (GridView)view.findViewById(R.id.img_gv);
    	icon_one= (ImageView)view.findViewById(R.id.icon_one);
    	last_comment =(LinearLayout) view.findViewById(R.id.last_comment);
    	nickName_one  = (TextView)view.findViewById(R.id.nickName_one);
    	sendTime_one  = (TextView)view.findViewById(R.id.sendTime_one);
    	vip_tv = (TextView)view.findViewById(R.id.vip_tv);
    	author_tv  = (TextView)view.findViewById(R.id.author_tv);
    	content_one = (TextView) view.findViewById(R.id.content_one);
    	reply= (Button)view.findViewById(R.id.reply);
    	last_Child_comment = (LinearLayout) view.findViewById(R.id.last_Child_comment);
    	head_portrait_layout= (LinearLayout) view.findViewById(R.id.head_portrait_layout);
    	line = (LinearLayout) view.findViewById(R.id.line_hot_newest_comment);
    	// Header views count as list positions, so setSelection(0) in the refresh handler scrolls
    	// to this header.
    	commentlistview.addHeaderView(view);
			
    	
			 // The album card is only visible when show() found a non-null album, so
			 // pData.getAlbum() is set whenever this can be clicked.
			 feature_layout.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {			
					Intent intent =  new Intent(MyHomepageParticularsActivity.this, AlbumDetailActivity.class);
	        		intent.putExtra("extra_albumid" , pData.getAlbum().albumId);
	        		intent.putExtra("extra_albumname" , pData.getAlbum().name);
	        		startActivity(intent);
	        		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});		 
			reply.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {						
			    	  // Replying to the header's newest comment stores that comment's id as the
			    	  // reply target before the dialog opens; comment() later reads it.
			    	  parentId = pData.getLastComment().getId();
				        publish_comment();						        
				}
			});
			
			// Both the avatar and the nickname of the newest comment open that commenter's
			// homepage, using the same customerId extra.
			icon_one.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", pData.getLastComment().getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});
			
			nickName_one.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", pData.getLastComment().getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});
        }    
 
    /**
     * Binds everything in pData to the header and adapter: it hides the progress bar, fills post
     * fields, sizes the image grid, rebuilds the newest-comment block and the liker avatars, then
     * hands the comment list to the adapter. It runs again on every successful reload, so each
     * dynamic container is cleared before it is refilled.
     */
    private void show() {
        pb.setVisibility(View.GONE);
        commentlistview.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(pData.getIcon(),  userimg, options_icon);
        nickName.setText(pData.getNickName());
        // sendTime holds epoch milliseconds as text. When timeInTodayInHour returns null, the
        // fallback prints a full yyyy-MM-dd HH:mm timestamp instead. A non-numeric value makes
        // Long.parseLong throw.
        String time = DateFormatUtil.timeInTodayInHour(
				Long.parseLong(pData.getSendTime()),
				MyHomepageParticularsActivity.this, false);
		if (time == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			time = sdf.format(new Date(Long.parseLong(pData
					.getSendTime())));

		}
        sendTime.setText(time);
        // Without LinkMovementMethod, the MyURLSpan spans built by handler would draw but not
        // react to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder sb = handler(content, pData.getContent());
        content.setText(sb);
      // A null album hides the whole album card, which also keeps its click handler from reading a
      // missing album.
      if( pData.getAlbum() == null){
    	    feature_layout.setVisibility(View.GONE);
      }else{
    	feature_layout.setVisibility(View.VISIBLE);
    	ImageLoader.getInstance().displayImage(  pData.getAlbum().coverPic, albumCover ,options_cover);
    	album_name.setText(pData.getAlbum().name);
    	album_author_name.setText(pData.getAlbum().author);
    	album_text.setText(pData.getAlbum().descriptions);
      }
        
        // Each counter is the number from the entity with a fixed label appended.
        read_count_text.setText(pData.getReadCount() + "次浏览");
        transpond_text.setText(pData.getReCount()  + "人转发");
        good_text.setText( pData.getUpCount() + "人点赞");
        String pic = pData.getPic();
     // The server may send an empty string or the text "null" for no pictures, so both are treated
     // like a real null and the grid is hidden.
     if("".equals(pic) || "null".equals(pic) || pic ==null ){
    	  img_gv.setVisibility(View.GONE);
        }else{
      img_gv.setVisibility(View.VISIBLE);
         String[] pics = pData.getPic().split(",");
   	 // Rows are the ceiling of count / 3. With 7 pictures, 7 / 3 = 2 and 7 % 3 = 1, so there are 3
   	 // rows.
   	 int line_number = pics.length / 3 ;
      if( pics.length % 3 !=0 )
    		  line_number ++ ;

		// Cell width is the screen width minus 10dp padding on each side, a 42dp column and two
		// 4dp gaps, split into three. At 1080px and density 3: 1080 - 60 - 126 - 24 = 870, so each
		// cell is 290px.
		int img_width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth()
				- Dp2Px(this, 10) * 2 - Dp2Px(this, 42) - Dp2Px(this, 4) * 2;
		img_width = img_width / 3;
        // The grid gets a fixed height so it shows every row inside the scrolling list. For 3 rows
        // of 290px with 12px gaps, that is 3*290 + 12*2 = 894px.
        int  gridviewheight = line_number*img_width+Dp2Px(this, 4)*(line_number-1);   
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, gridviewheight);
        img_gv.setLayoutParams(para);
        img_gv.setAdapter(new hot_img_Adapter(pics, img_width));
       }     
        // The newest-comment block is filled only when a last comment exists; its time follows the
        // same today-or-full-date fallback as the post time.
        if(pData.getLastComment() != null){
        	last_comment.setVisibility(View.VISIBLE);
        	ImageLoader.getInstance().displayImage( pData.getLastComment().getIcon(),  icon_one, options_icon);
        	nickName_one.setText(pData.getLastComment().getNickName());
            String time1 = DateFormatUtil.timeInTodayInHour(
    				Long.parseLong(pData.getLastComment().getCommentTime()),
    				MyHomepageParticularsActivity.this, false);
    		if (time1 == null) {
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    			time1 = sdf.format(new Date(Long.parseLong(pData
    					.getLastComment().getCommentTime())));
    		}
    		DebugUtil.logVerbose(TAG , "VIP:"+pData.getLastComment().getVip());
    		// The VIP label is only made visible here. This block never hides it again, so once
    		// shown it stays visible after a later reload.
    		if( pData.getLastComment().getVip() > 0 ){
    			vip_tv.setVisibility(View.VISIBLE);
    	        vip_tv.setText("VIP" +pData.getLastComment().getVip());
    		}
    		// An author badge is shown when authorId is a real value, meaning not null, not empty
    		// and not the text "null".
    		if(pData.getLastComment().getAuthorId() !=null  &&    !("".equals(pData.getLastComment().getAuthorId()) )  && !("null".equals(pData.getLastComment().getAuthorId()))){
                  author_tv.setVisibility(View.VISIBLE);
    		}
    		sendTime_one.setText(time1);
  		  content_one.setText(pData.getLastComment().getContent());
  		  reply.setText("回复("+pData.getLastComment().getReplay()+")");
  		  // Nested replies are rebuilt from scratch on each show() call; without this removal a
  		  // reload would append a second copy.
  		  last_Child_comment.removeAllViews();
  		  if( pData.getLastComment().getMsgCommentlist() != null){
	 		// Replies to the newest comment are inflated straight into the header layout, one view
	 		// per entry, instead of going through an adapter.
	 		for(int i=0 ; i< pData.getLastComment().getMsgCommentlist().size(); i++){			 
	  			 View v = View.inflate(getApplicationContext(), R.layout.hto_particulars_item_two_layout, null);
	  			 ImageView icon_img = (ImageView) v.findViewById(R.id.icon);
	  			 TextView nickName_text = (TextView) v.findViewById(R.id.nickName);
	  			 TextView commentTime_text = (TextView) v.findViewById(R.id.sendTime);
	  			 TextView content_text = (TextView) v.findViewById(R.id.content);
	  			ImageLoader.getInstance().displayImage(pData.getLastComment().getMsgCommentlist().get(i).getIcon() , icon_img,options_icon);
	  			 nickName_text.setText( pData.getLastComment().getMsgCommentlist().get(i).getNickName());
	  			time = DateFormatUtil.timeInTodayInHour(
	    				Long.parseLong(pData.getLastComment().getMsgCommentlist().get(i).getCommentTime()),
	    				MyHomepageParticularsActivity.this, false);
	    			if (time == null) {
	    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    				time = sdf.format(new Date(Long.parseLong(pData
	    						.getLastComment().getMsgCommentlist().get(i).getCommentTime())));
	    			}
					commentTime_text.setText(time);		 
					content_text.setText(pData.getLastComment().getMsgCommentlist().get(i).getContent());		 
					last_Child_comment.addView(v);  			
	  		  	}
  		  	}
        	 }
    
     // add user head protrait
  int uicon_width =(((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth())/10;
   // uicon and users are parallel comma lists. The i-th avatar opens Users[i], so the two lists
   // are expected to line up index by index.
   String[] uicon = pData.getUicon().split(",");
   final  String[] Users  = pData.getUsers().split(",");
   int icon_margin =(int)getResources().getDimension(R.dimen.friends_particulars_icon_margin); 
   // The avatar row is cleared first because show() runs on every reload.
   head_portrait_layout.removeAllViews();
	// At most six avatars are shown: the loop bound is the smaller of the icon count and 6.
	for(int i=0 ; i<(uicon.length<6?uicon.length:6); i++ ){
		CircularImage add  = new CircularImage(this);
		add.setScaleType(ScaleType.CENTER_CROP);
        android.widget.LinearLayout.LayoutParams para =new android.widget.LinearLayout.LayoutParams(uicon_width, uicon_width);
 	    para.setMargins(0, 0, icon_margin, 0);
		add.setLayoutParams(para);
        ImageLoader.getInstance().displayImage(uicon[i], add, options_icon);
  	    // The click listener needs an effectively final copy of the loop index to pick the
  	    // matching user id.
  	    final int j=i;
        add.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				String customerId =Users[j];
				 Intent in = new Intent(MyHomepageParticularsActivity.this,
							HimHomepageActivity.class);
				    in.putExtra("customerId", customerId);
				    startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
			}
		});		
	  	head_portrait_layout.addView(add);	
  }  
	
   // With no comments, the empty hint replaces the separator line above the comment list.
   if(  (pData.getMsgCommentList() == null  )  ||  (pData.getMsgCommentList().size() == 0   ) ){
	    comment_hint_layout.setVisibility(View.VISIBLE);
	    line.setVisibility(View.GONE);
	   
   }
        // Every group is expanded after the data is set, so nested replies are always visible and
        // the user never has to open a comment to see them.
        comnentadapter.setData(pData.getMsgCommentList());
        for (int i = 0; i < comnentadapter.getGroupCount(); i++) {
            commentlistview.expandGroup(i);
        }
    }
    
        /**
         * Turns the post HTML into styled text. It parses the HTML, drops every span, re-adds each
         * link as a MyURLSpan over the same range, then covers each face marker with an image
         * span. On the fallback path, an asset that fails to load leaves the marker as plain text.
         */
        private SpannableStringBuilder   handler(final TextView gifTextView, String content) {
      	  Log.e("tag", content);
      	    Spanned sp = Html.fromHtml(content); 
      		SpannableStringBuilder sb = new SpannableStringBuilder(sp);      		
      		int end = sb.length();
      		URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
              // Clearing removes the framework's URLSpans, so a tap runs MyURLSpan and opens a
              // user page instead of a browser. The link ranges are read from sp, which still
              // holds the original spans.
              sb.clearSpans();
              for (URLSpan url : urls) {
                  MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
                  sb.setSpan(myURLSpan, sp.getSpanStart(url),
                          sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              	  }		 		
      		// Matches a face marker: the static prefix, exactly three digits, then the suffix. Any
      		// other text between the hash brackets is left alone.
      		String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";							
      		Pattern p = Pattern.compile(regex);							
      		// Matching runs on sp's text, which has the same characters as sb, so m.start() and
      		// m.end() are valid offsets into sb.
      		Matcher m = p.matcher(sp.toString());						
      		while (m.find()) {									
      			    InputStream is;													
      				String tempText = m.group();								
      			try {
      				// The three digits are cut out between the fixed prefix and suffix. For
      				// "#[face/png/f_static_012.png]#" the result is "012", which gives
      				// "face/gif/f012.gif" before the folder is swapped.
      				String num = tempText.substring("#[face/png/f_static_".length(), tempText.length() - ".png]#".length());				
      				String gif = "face/gif/f" + num + ".gif";			
      				// The folder part is replaced with the asset directory held in
      				// Constants.GIF_EXPRESSION, so only that constant decides where the GIFs are
      				// loaded from.
      				gif = gif.replace("face/gif", Constants.GIF_EXPRESSION);								
      				is = getAssets().open(gif);
      				// Each redraw request from the GIF drawable invalidates the TextView, which is
      				// how its frames keep animating inside static text.
      				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is,
      						new AnimatedGifDrawable.UpdateListener() {
      							@Override
      							public void update() {
      								gifTextView.postInvalidate();
      							}
      						})), m.start(), m.end(),
      						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);							
      				is.close();
      				} catch (Exception e) {
      						// fall back to the static png face
      						String png = tempText.substring("#[".length(), tempText.length() - "]#".length());
      						try {
      							sb.setSpan(new ImageSpan(this, BitmapFactory.decodeStream(getAssets().open(png))), m.start(), m.end(),
      									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      					} catch (IOException e1) {
      							e1.printStackTrace();
      					}
      						e.printStackTrace();
      				}
      		}
      		return sb;
   }
    
    /**
     * Rounds to the nearest pixel. At density 1.5, 10dp gives 15 + 0.5 = 15.5, which is truncated
     * to 15.
     */
    private int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
    }

    /**
     * Fetches the detail JSON and copies it into pData. The response's "data" field is read as
     * text and parsed a second time. getString throws on any missing key, and Integer.parseInt
     * throws on non-numeric counts; either one aborts the load, and HotParticularsTask reports it
     * as a failure.
     */
    public void LoadData(String url) throws Exception {
        String data = NetApi.getJSONdata(url);
        JSONTokener jsonParser = new JSONTokener(data);
        JSONObject person = (JSONObject) jsonParser.nextValue(); 
        // getString on a nested object returns its JSON text, so the inner object is re-tokenized
        // from that text.
        jsonParser = new JSONTokener(person.getString("data"));
        person = (JSONObject) jsonParser.nextValue();
        
        pData.setId(person.getString("id"));
        pData.setMid(person.getString("mid"));
        pData.setUserId(person.getString("userId"));
        pData.setContent(person.getString("content"));
        pData.setForward(person.getString("forward"));
        // Counts come in as strings or numbers. getString turns either into text, and parseInt
        // then requires plain decimal digits.
        pData.setReCount(Integer.parseInt(person.getString("reCount")));
        pData.setUpCount(Integer.parseInt(person.getString("upCount")));
        pData.setCommentCount(Integer.parseInt(person.getString("commentCount")));
        pData.setReadCount(Integer.parseInt(person.getString("readCount")));
        pData.setStatus(Integer.parseInt(person.getString("status")));
        pData.setSendTime(person.getString("sendTime"));
        pData.setAlbumId(person.getString("albumId"));
        pData.setPic(person.getString("pic"));
        pData.setUpdateTime(person.getString("updateTime"));
        pData.setTop(Integer.parseInt(person.getString("top")));
        String msgcomment = person.getString("msgCommentList");
        // An explicit JSON null comes back from getString as the text "null", so it is checked for
        // together with the empty string and Java null.
        if ("".equals(msgcomment) || "null".equals(msgcomment) || msgcomment == null){
        	  pData.setMsgCommentList(null);
        }else 
            pData.setMsgCommentList(getMsgCommentList(person.getString("msgCommentList")));            
        pData.setIcon(person.getString("icon"));
        pData.setNickName(person.getString("nickName"));

        pData.setIsFollow(Integer.parseInt(person.getString("isFollow")));

        // A non-null album text is parsed into a fresh JSONObject and handed to
        // AlbumEntity.parseAlbumEntity.
        String alumjson = person.getString("album");
    	if (alumjson == null || "null".equals(alumjson)) {
    		pData.setAlbum(null);
    		
    	} else {
    		AlbumEntity albumentity= AlbumEntity.parseAlbumEntity(new JSONObject(alumjson));     
                pData.setAlbum(albumentity);
        }

        
        // The newest comment is stored as null when absent. show() relies on this to hide or fill
        // the header block.
        String lastCommentjson = person.getString("lastComment");
    	if (lastCommentjson == null || "null".equals(lastCommentjson)) {
    		pData.setLastComment(null);;
    	} else {
    		pData.setLastComment(getlastCommentjson(lastCommentjson));
    	}
        // The liker ids and avatars are kept as raw comma lists; show() splits them.
        pData.setUsers(person.getString("users"));
        pData.setUicon(person.getString("uicon"));   
   
    }
     
    
    /**
     * Parses the newest comment with strict getString and getInt calls, so any missing field
     * throws. Nested replies go through the lenient getMsgCommentList. The local pData shadows the
     * activity field and is a new MsgCommentEntity.
     */
    private MsgCommentEntity getlastCommentjson(String json) throws JSONException {
    	MsgCommentEntity pData  = new MsgCommentEntity();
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
		// vip is read with getInt, which accepts a number or numeric text.
		pData.setVip(person.getInt("vip"));
		pData.setAuthorId(person.getString("authorId"));
		String msgcomment = person.getString("msgCommentList");
	       if ("".equals(msgcomment) || "null".equals(msgcomment) || msgcomment == null){
	    	    pData.setMsgCommentlist(null);
	        }else 
	    	pData.setMsgCommentlist(getMsgCommentList(msgcomment));
		
	return pData;	   
    }
    
    /**
     * Parses a comment array into entities. Each element's msgCommentList is parsed by this same
     * method, so nesting can go to any depth. Missing text fields become empty strings through
     * getJsonValue. A missing numeric field gives an empty string, which Integer.parseInt rejects
     * with NumberFormatException.
     */
    private ArrayList<MsgCommentEntity> getMsgCommentList(String json) throws JSONException{
    	        ArrayList<MsgCommentEntity> list = new ArrayList<MsgCommentEntity>();  	
    	  	    JSONArray arrayJson = new JSONArray(json);
    		    for (int i = 0; i < arrayJson.length(); i++) {	    	
    		    	MsgCommentEntity pData  = new MsgCommentEntity();
    		    	   // Array elements are assumed to be objects; any other element makes the
    		    	   // cast throw ClassCastException, which LoadData lets through.
    		    	   temp = (JSONObject) arrayJson.get(i);
    		    	   pData.setId(getJsonValue(temp  , "id"));
    		    	   pData.setUserId(getJsonValue(temp  , "userId"));
    		    	   pData.setContent(getJsonValue(temp  , "content"));
    		    	   pData.setMid(getJsonValue(temp  , "mid"));
    		    	   pData.setParentId(getJsonValue(temp  , "ParentId"));
    		    	   pData.setStatus(Integer.parseInt(getJsonValue(temp  , "status")));
    		    	   pData.setUpCount(Integer.parseInt(getJsonValue(temp  , "upCount")));
    		    	   pData.setCommentTime(getJsonValue(temp  , "commentTime"));
    				   pData.setIcon(getJsonValue(temp  , "icon"));				
    				   pData.setNickName(getJsonValue(temp  , "nickName"));
    				   pData.setReplay(Integer.parseInt(getJsonValue(temp  , "replay")));
    				   pData.setVip(Integer.parseInt(getJsonValue(temp  , "vip")));
    				   pData.setAuthorId(getJsonValue(temp  , "authorId"));
    				   // The same "", "null" and null test as in LoadData decides whether this
    				   // comment has its own reply list.
    				   String msgcomment =getJsonValue(temp  ,"msgCommentList");
    			       if ("".equals(msgcomment) || "null".equals(msgcomment) || msgcomment == null){
    			    	    pData.setMsgCommentlist(null);
    			        }else 
    			    	pData.setMsgCommentlist(getMsgCommentList(msgcomment));
    				   list.add(pData);
    	        }

    		    return list;
    }
    
   /**
    * Lenient lookup: it returns the value as text, or "" when the key is missing or cannot be
    * read. A JSON null value comes back as the text "null".
    */
   private String getJsonValue(JSONObject temp , String key){
	   String  res ="";
	    try {
			res =temp.getString(key);
		} catch (JSONException e) {
		
		}
		return res;
	   
   }
   
   /**
    * Opens a full-width bottom dialog for forwarding the post with an optional text. Releasing the
    * send button dismisses the dialog and runs transpond in the background, then shows a toast
    * with the result.
    */
   private void open_transpond_dialog(final String mid){
    final	   EditText comment_text;
	    final Dialog dialog  = new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dynamic_transpond_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, params);
		// Bottom gravity together with the full display width set after show() makes the dialog a
		// full-width bar at the bottom of the screen.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		Button send = (Button) view.findViewById(R.id.send);
	    comment_text=(EditText) view.findViewById(R.id.comment_text);
		
		// Press and release are handled by hand: the pressed background on down, the default one
		// on up. Returning true consumes every event, so no click listener would fire.
		send.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	v.setBackgroundResource(R.drawable.blue_press);
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.blue_default);
				dialog.dismiss();	
				// The network call runs off the UI thread. The comment text is read inside
				// doInBackground, which happens after the dialog has been dismissed.
				new AsyncTask<String , Intent , Boolean>(){

				@Override
				protected Boolean doInBackground(String... params) {
					Boolean b;
					try {
						 b = transpond(comment_text.getText().toString(),mid);
					} catch (JSONException e) {
						e.printStackTrace();
						b = false;
					}
					return b ;
				}
				
					@Override
				protected void onPostExecute(Boolean result) {
					 if(result){
						 Toast.makeText(MyHomepageParticularsActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
						 transpond_text.setText((Integer.parseInt(transpond_btn.getText().toString()) + 1) + "人转发");

					 }else{
						 Toast.makeText(MyHomepageParticularsActivity.this, "转发失败", Toast.LENGTH_SHORT).show();
					 }
						
					}
				}.execute("");				
		      }
				return true ;
			}			
      });
	dialog.show();
	WindowManager windowManager = getWindowManager();
	Display display = windowManager.getDefaultDisplay();
	LayoutParams lp = dialog.getWindow().getAttributes();
	// Window attributes are changed after show(), so they apply to the window that is already
	// visible.
	lp.width = display.getWidth();                                         //设置宽度  		
	dialog.getWindow().setAttributes(lp);
	// The soft keyboard is requested after a 200 ms delay instead of right away, giving the dialog
	// time to appear first.
	Timer timer = new Timer();  
	timer.schedule(new TimerTask() {  
        public void run() {  
        InputMethodManager inputManager =(InputMethodManager)comment_text.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);  
        inputManager.showSoftInput(comment_text, 0);  
        }  
     },  200);  	   
 		   
   }
   
   /**
    * Sends a forward request with the current user, the encoded text and the post id in the
    * forward slot. It returns true only when the response code is "101"; a malformed response
    * throws JSONException.
    */
   private  Boolean transpond(String content , String mid) throws JSONException{
    	// The URL is built by replacing placeholder query pairs in a fixed template. Each replace
    	// targets one exact text, such as "customerId=4", so changing the template means changing
    	// the matching replace calls too.
    	String url="http://api.comicapp.example/mhapi//api/feed/send?customerId=4&content=1&forward=0&albumId=0".replace("customerId=4", "customerId="+UserData.requestUserData(this)).replace("content=1", "content="+Uri.encode(content)).replace("forward=0", "forward="+mid);	
    		String json=NetApi.getJSONdata(url);									
    	    JSONTokener jsonParser =new JSONTokener(json);							
    		JSONObject post =(JSONObject)jsonParser.nextValue();					
    		String code=post.getString("code");									
    		if("101".equals(code)){											
        	return true;								
           }										
    		return false;
   }
   
   
   /**
    * Opens the comment dialog: a cancel button, a live character counter and a send button that
    * stays inactive until text is entered. The request goes to comment() with the current post's
    * mid, and parentId decides whether it is a top-level comment or a reply.
    */
   private void publish_comment(){
		  final Dialog  dialog  = new Dialog(this, R.style.FullScreenDialog);
          LayoutInflater   mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
          View view = mLayoutInflater.inflate(R.layout.publish_comment_dialog, null);
          ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          dialog.addContentView(view, params);
          dialog.getWindow().setGravity(Gravity.BOTTOM);
          Button abolish = (Button) view.findViewById(R.id.abolish);
          // Cancel only dismisses the dialog; it does not clear parentId.
          abolish.setOnTouchListener(new OnTouchListener() {            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
              	v.setBackgroundResource(R.drawable.white_press);
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.white_default);
				dialog.dismiss();
		      }
				return true;
			}			
        });
          final    TextView words_astrict =(TextView) view. findViewById(R.id.words_astrict);
          // The counter starts at the full allowance of words characters.
          words_astrict.setText(String.valueOf(words));
          final Button send = (Button) view.findViewById(R.id.send);
          final	   EditText comment_text=(EditText) view.findViewById(R.id.comment_text);
          comment_text.addTextChangedListener(new TextWatcher() {
  			
  			@Override
  			public void onTextChanged(CharSequence s, int start, int before, int count) {
  			}
  			
  			@Override
  			public void beforeTextChanged(CharSequence s, int start, int count,  int after) {
  			}
  			
  			@Override
  			public void afterTextChanged(Editable s) {
  				// An empty box disables send by clearing if_usable and greying the button; any
  				// text enables it.
  				if ("".equals(comment_text.getText()+"") ){
  					if_usable=false;
  					send.setBackgroundResource(R.drawable.white_press);
  					send.setTextColor(getResources().getColor(R.color.send));
					}
  				else{
  					if_usable= true;
  					send.setBackgroundResource(R.drawable.blue_default);
  					send.setTextColor(Color.WHITE);	
  				}
  				
  				  // surplus is the characters left. Below 10 the counter turns red; for example,
  				  // 95 typed characters leave 5.
  				  int surplus=words-(comment_text.getText().toString()).length();
  				            if(surplus < 10 ){
  				            	  words_astrict.setTextColor(Color.RED);
  				            }else{
  				            	 words_astrict.setTextColor(Color.BLACK);
  				            }
  				        
  				            // Over the limit, the text is cut to its first 100 characters. That
  				            // 100 is written separately from words, so the two must be changed
  				            // together. setText fires this watcher again with 0 left, then the
  				            // counter is set to 0 and a toast is shown. For example, pasting 105
  				            // characters keeps 100.
  				            if(surplus < 0){
  				            	String text = comment_text.getText().toString().substring(0, 100);
  				                comment_text.setText(text);
  				                words_astrict.setText("0");
  	  				    	  Toast.makeText(MyHomepageParticularsActivity.this, "已经达到最大字数限制", Toast.LENGTH_SHORT).show();
  				            }else{
  				                words_astrict.setText(String.valueOf(surplus));
  				            }
  			}
  		});
          
          // Touches are ignored while the box is empty. On release, the comment is sent and the
          // dialog closed; clearing if_usable stops a second send until the text changes again.
          send.setOnTouchListener(new OnTouchListener() {			
  			@Override
  			public boolean onTouch(View v, MotionEvent event) {
                  if (if_usable){
  				if (event.getAction() == MotionEvent.ACTION_DOWN) {
  			    	v.setBackgroundResource(R.drawable.blue_press);
  				}else if (event.getAction() == MotionEvent.ACTION_UP) {
  					  v.setBackgroundResource(R.drawable.blue_default);
  				    comment(comment_text.getText().toString() , pData.getMid());	
  					    	    	dialog.dismiss();
  					    	if_usable=false;
  					}
                  }				
  				return true;
  			}			
        });
   	 	dialog.show();
   	 	WindowManager windowManager = getWindowManager();
   		Display display = windowManager.getDefaultDisplay();
          LayoutParams lp = dialog.getWindow().getAttributes();
          lp.width = display.getWidth();                                         //设置宽度  		
          dialog.getWindow().setAttributes(lp);
          Timer timer = new Timer();  
          timer.schedule(new TimerTask() {  
             public void run() {  
             InputMethodManager inputManager =(InputMethodManager)comment_text.getContext().
                     getSystemService(Context.INPUT_METHOD_SERVICE);  
             inputManager.showSoftInput(comment_text, 0);  
             }  
          },  200);  	   
   }
    
    /**
     * Posts a comment, or a reply when parentId is set, in the background. Success means response
     * code "101"; any exception counts as failure. On success it sets is_comment and reloads the
     * post, so the new comment appears through show().
     */
    private void comment(final String comment , final String mid ){
    	new AsyncTask<String , Intent , Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				   try{
					   // URLEncoder with UTF-8 encodes the text for the query string, where spaces
					   // become plus signs. transpond uses Uri.encode for the same purpose.
					   String url = "http://api.comicapp.example/mhapi/api/feed/sendComment?customerId=4&content=1&mid=317&parentId=0".replace("customerId=4", "customerId="+UserData.requestUserData(MyHomepageParticularsActivity.this)).replace("content=1", "content="+URLEncoder.encode(comment, "utf-8")).
				        		replace("mid=317", "mid="+mid);
				        // A null parentId leaves parentId=0 in the URL, so the comment is posted
				        // at top level.
				        if( parentId !=null)
				        	url = url.replace("parentId=0", "parentId="+parentId);
			         	  String data = NetApi.send_comment(url);
			         	   JSONTokener jsonParser = new JSONTokener(data);
			         	   JSONObject post  = (JSONObject) jsonParser.nextValue();
			         	   String code=  post.getString("code");
			         	   if("101".equals(code)){
			         		     return true ;
			         	   }        
				   }catch (Exception e) {
				}
					return false;
			}
			
			@Override
    		protected void onPostExecute(Boolean result) {				
    			if(result){
    				Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
    				is_comment = true;
    				new HotParticularsTask().execute(mid);
    			} else {
    				Toast.makeText(getApplicationContext(), "评论失败", Toast.LENGTH_SHORT).show();
    			}
    		}		
		}.execute("");
    }
    
    /**
     * Cached child-row views for a nested reply, stored as the row's tag so recycled rows skip the
     * findViewById calls.
     */
    class ChildHolder {
        ImageView icon_img;
        TextView nickName_text;
        TextView commentTime_text;
        TextView content_text;
        TextView vip_tv;
		TextView author_tv;
    }

    /**
     * Cached group-row views for a top-level comment, plus its reply button.
     */
    class GroupHolder {
        ImageView icon_img;
        TextView nickName_text;
        TextView commentTime_text;
        TextView content_text;
        Button  reply;
        TextView vip_tv;
		TextView author_tv;
    }

    /**
     * Groups are the post's top-level comments and children are each comment's nested replies. The
     * row views read the list directly by position, which is why getGroup and getChild can return
     * null.
     */
    class CommentAdapter extends BaseExpandableListAdapter {

        ArrayList<MsgCommentEntity> list;

        /**
         * Replacing the list and notifying is the only way new data reaches the adapter; show()
         * calls it on every reload.
         */
        public void setData(ArrayList<MsgCommentEntity> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {           
        	 // A null list means zero groups, so the list can render before the first load.
        	 return list == null ? 0 : list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) 
        {        	
        	// A comment without a reply list has zero children.
        	return list.get(groupPosition).getMsgCommentlist() != null ?  list.get(groupPosition).getMsgCommentlist().size() : 0;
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

        /**
         * Binds one top-level comment. Rows are recycled, so every optional view gets an explicit
         * visible or gone state and every listener is re-attached with the current position;
         * otherwise a reused row would keep the previous comment's badge or click target.
         */
        @Override
        public View getGroupView(final  int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {                  
            GroupHolder groupHolder;
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.hto_particulars_item_one_layout, null);
                groupHolder.icon_img = (ImageView) convertView.findViewById(R.id.icon);
                groupHolder.nickName_text = (TextView) convertView.findViewById(R.id.nickName);
                groupHolder.commentTime_text = (TextView) convertView.findViewById(R.id.sendTime);
                groupHolder.content_text = (TextView) convertView.findViewById(R.id.content);
                groupHolder.reply = (Button)convertView.findViewById(R.id.reply);
                groupHolder.vip_tv =  (TextView) convertView.findViewById(R.id.vip_tv);
                groupHolder.author_tv= (TextView) convertView.findViewById(R.id.author_tv);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(list.get(groupPosition).getIcon(), groupHolder.icon_img, options_icon);
            groupHolder.nickName_text.setText(list.get(groupPosition).getNickName());
            String time = DateFormatUtil.timeInTodayInHour(
    				Long.parseLong(list.get(groupPosition).getCommentTime()),
    				MyHomepageParticularsActivity.this, false);
    			if (time == null) {
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    				time = sdf.format(new Date(Long.parseLong(list.get(groupPosition)
    						.getCommentTime())));
    			}
            groupHolder.commentTime_text.setText(time);
            groupHolder.content_text.setText(list.get(groupPosition).getContent());
            groupHolder.reply.setText("回复("+list.get(groupPosition).getReplay()+")");
            // The VIP label shows the level after the text "VIP", for example "VIP3", and is
            // hidden for level 0 or below.
            if( list.get(groupPosition).getVip() > 0 ){
        		groupHolder.vip_tv.setVisibility(View.VISIBLE);
            	groupHolder.vip_tv.setText("VIP" + list.get(groupPosition).getVip());
            }else{ 	 
            	groupHolder.vip_tv.setVisibility(View.GONE);
            }
            if(list.get(groupPosition).getAuthorId() !=null  &&    !("".equals(list.get(groupPosition).getAuthorId()) )  && !("null".equals(list.get(groupPosition).getAuthorId()))){
            	 groupHolder.author_tv.setVisibility(View.VISIBLE);
                 } else{
                 	groupHolder.author_tv.setVisibility(View.GONE);
                 }
            final int   pgroupPosition=groupPosition;
            groupHolder.reply.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping reply on a comment makes it the reply target, then opens the shared
					// comment dialog.
					parentId = list.get(pgroupPosition).getId();
			        publish_comment();
				}
			});
            groupHolder.icon_img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", list.get(pgroupPosition).getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});
            
            groupHolder.nickName_text.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", list.get(pgroupPosition).getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});         
            return convertView;
        }

        /**
         * Binds one nested reply the same way as getGroupView: views come from the holder, badge
         * visibility is set in both branches, and listeners are rebuilt so a recycled row points
         * at the right user.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.hto_particulars_item_two_layout, null);
                childHolder.icon_img = (ImageView) convertView.findViewById(R.id.icon);
                childHolder.nickName_text = (TextView) convertView.findViewById(R.id.nickName);
                childHolder.commentTime_text = (TextView) convertView.findViewById(R.id.sendTime);
                childHolder.content_text = (TextView) convertView.findViewById(R.id.content);
                childHolder.vip_tv =  (TextView) convertView.findViewById(R.id.vip_tv);
                childHolder.author_tv= (TextView) convertView.findViewById(R.id.author_tv);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(list.get(groupPosition).getMsgCommentlist().get(childPosition).getIcon(), childHolder.icon_img, options_icon);
            childHolder.nickName_text.setText(list.get(groupPosition).getMsgCommentlist().get(childPosition).getNickName());
 
            String time = DateFormatUtil.timeInTodayInHour(
    				Long.parseLong(list.get(groupPosition)
							.getMsgCommentlist().get(childPosition)
							.getCommentTime()),
    				MyHomepageParticularsActivity.this, false);
    			if (time == null) {
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    				time = sdf.format(new Date(Long.parseLong(list.get(	groupPosition)
    						.getMsgCommentlist().get(childPosition)
    						.getCommentTime())));
    			}

													
    			childHolder.commentTime_text.setText(time);
    			

            childHolder.content_text.setText(list.get(groupPosition).getMsgCommentlist().get(childPosition).getContent());
        
            // Visibility is reset in the else branch because a recycled row may still show the
            // badge of an earlier reply.
            if( list.get(groupPosition).getMsgCommentlist().get(childPosition).getVip() > 0 ){
        		childHolder.vip_tv.setVisibility(View.VISIBLE);
            	childHolder.vip_tv.setText("VIP" + list.get(groupPosition).getMsgCommentlist().get(childPosition).getVip());
            }else{ 	 
            	childHolder.vip_tv.setVisibility(View.GONE);
            }
            if(list.get(groupPosition).getMsgCommentlist().get(childPosition).getAuthorId() !=null  &&    !("".equals(list.get(groupPosition).getMsgCommentlist().get(childPosition).getAuthorId()) )  && !("null".equals(list.get(groupPosition).getMsgCommentlist().get(childPosition).getAuthorId()))){
            	 childHolder.author_tv.setVisibility(View.VISIBLE);
                 } else{
                 	childHolder.author_tv.setVisibility(View.GONE);
                 			}
            
            final int tgroupPosition = groupPosition;
            final int  tchildPosition = childPosition;
            childHolder.icon_img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", list.get(tgroupPosition).getMsgCommentlist().get(tchildPosition).getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});
            
            childHolder.nickName_text.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   Intent in = new Intent(MyHomepageParticularsActivity.this,
								HimHomepageActivity.class);
					    in.putExtra("customerId", list.get(tgroupPosition).getMsgCommentlist().get(tchildPosition).getUserId());
					    startActivity(in);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				}
			});
            
            return convertView;
        }

        /**
         * Child rows cannot be selected; taps are handled only by the avatar and nickname
         * listeners.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
    
  /**
   * Only the first back press event closes the screen with the slide-right exit animation. Repeat
   * events from a held key, and all other keys, go to the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount()==0){
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }      
    }
  
  
  /**
   * Closes the screen when the view with id back is clicked, using the same exit animation as the
   * back key; every other id is ignored.
   */
  public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.back:
		 	 finish();
		 	 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	    
}
  
  @Override
  protected void onResume() {
	  super.onResume();
	  // Pause and resume are passed on to the analytics agent so it can track time spent on this
	  // screen.
	  MobclickAgent.onResume(this);
  }
  
  @Override
  protected void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
  }
  
  /**
   * A link span that treats the link target as a customer id and opens that user's homepage
   * instead of a browser.
   */
  private class MyURLSpan extends ClickableSpan {  

      private String mUrl;  
      MyURLSpan(String url) {  
          mUrl = url;  
      }  
  
      @Override  
      public void onClick(View widget) {  
           
   		   Intent in = new Intent(MyHomepageParticularsActivity.this,
				HimHomepageActivity.class);
          in.putExtra("customerId", mUrl);
          startActivity(in);
          overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
      }  
  } 


    /**
     * Loads the post for the given mid in the background, then shows it or shows a failure toast.
     * In every case the refresh animation is cleared 500 ms later.
     */
    private class HotParticularsTask extends AsyncTask<String , Intent , Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			String mid = params[0];		
		      Boolean b;
			try {
				// The detail URL gets the current user id and the post id by replacing
				// placeholders in the template.
				LoadData("http://api.comicapp.example/mhapi/api/feed/detail?customerId=4&mid=317".replace("customerId=4", "customerId="+UserData.requestUserData(MyHomepageParticularsActivity.this)).replace("mid=317", "mid="+mid));
				b= true;
			} catch (Exception e) {
				e.printStackTrace();
				b =false;
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			 if(result ){
		    // is_comment does not change the outcome here: both branches call show().
		    if(is_comment){
		    	show();
		     }else{				   	
				show();
		     }	     	
			 		
		  }else{
			 Toast.makeText(MyHomepageParticularsActivity.this, "我要挂了，正在抢救...", Toast.LENGTH_SHORT).show(); 
		  }
			    	
			   // Clearing the animation after a short delay keeps the spin visible for at least
			   // half a second, even when the load finishes quickly.
			   new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {					 
					refresh_btn.clearAnimation();
				}
			}, 500);
		}
    	    
    }
    
	/**
	 * Sends a like for the given mid and shows a toast only when the response code is "101";
	 * failures and exceptions end silently.
	 */
	class PraiseTask extends AsyncTask<String , Integer, Boolean>{
		protected Boolean doInBackground(String... params) {
			String mid = params[0];		
			Boolean b;
			try {
		    String json=NetApi.praise("http://api.comicapp.example/mhapi/api/feed/up?customerId=12&mid=317".replace("customerId=12", "customerId="+UserData.requestUserData(MyHomepageParticularsActivity.this)).replace("mid=317", "mid="+mid)); 	
		  	JSONTokener jsonParser =new JSONTokener(json);							
			JSONObject post =(JSONObject)jsonParser.nextValue();					
			String code=post.getString("code");									
			if("101".equals(code)){
				b = true ;	
			}else{
				 b = false ;	
			}
			} catch (Exception e) {				
				  b = false ;	
			}		
			return b;
		}		
		 
		@Override
		protected void onPostExecute(Boolean hold) {	
			if( hold ){
			Toast.makeText(MyHomepageParticularsActivity.this, "赞", Toast.LENGTH_SHORT).show();
			}
		}
		
	}


    /**
     * Caches the single picture view of a grid cell.
     */
    private static class Holder_two {
    	ImageView iv;
    	
    }

    
     /**
      * Feeds the post's picture URLs to the grid as square cells of hot_img_width pixels. Tapping
      * a cell opens HotImageExamine with that cell's index and the full URL array, so the viewer
      * can page through every picture.
      */
     private class hot_img_Adapter extends BaseAdapter{		
		String[] pic_urls;
		int hot_img_width;
		public hot_img_Adapter(String[] pic_urls , int hot_img_width){
		this.pic_urls = pic_urls ;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			 View view  = convertView ;
	    		Holder_two holder_two;
	    		// The cell size is applied only when a cell is inflated; recycled cells keep their
	    		// layout params, and every cell in a grid has the same width.
	    		if( view == null ){
	    		view = View.inflate(MyHomepageParticularsActivity.this, R.layout.hot_gv_item, null);
	    		holder_two =  new Holder_two();
	    		holder_two.iv = (ImageView) view.findViewById(R.id.hot_img);
	    	    ViewGroup.LayoutParams para =  holder_two.iv.getLayoutParams();
	    	    para.height =  hot_img_width;
	    	    para.width = hot_img_width;
	    	    holder_two.iv.setLayoutParams(para);
	    		view.setTag(holder_two);
	    		}else{
	    			holder_two = (Holder_two) view.getTag();
	    		}			
			  // The image is loaded on every bind, so a recycled cell shows the URL at its new
			  // position.
			  ImageLoader.getInstance().displayImage(pic_urls[position] , holder_two.iv ,options_img);
	    		final int tposition = position ; 
	    		holder_two.iv.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						Intent in = new Intent(MyHomepageParticularsActivity.this, HotImageExamine.class);
						in.putExtra("position", tposition);
						in.putExtra("pic_urls", pic_urls);
						startActivity(in);					
					}
				});
	    	
	    		return view;
		}

	 }
}

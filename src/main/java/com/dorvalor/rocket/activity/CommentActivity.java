/*
 * Shows the comments of one album in a paged, pull-to-refresh list and lets the user post a new
 * comment. A GetCommentTask is started with the album id, an anchor comment id and a mode; it is
 * created with this activity, and showContent and showRetry handle the outcomes. Only the first
 * successful showContent swaps the loading/retry screen for the list layout. After that, pull-down
 * prepends newer results, while reaching the list end or tapping the footer button appends the
 * next page. mTask holds the current fetch and is cleared on each outcome, which gates new
 * requests. CommentAddTask posts, then finishAddComment or errorAddComment handles the result.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.CommentAddTask;
import com.dorvalor.rocket.aynctask.GetCommentTask;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.pojo.Comment;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.widget.RefreshableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CommentActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    public static final String ALBUM_EXTRA_ID = "album_id";
    public static final String ALBUM_EXTRA_NAME = "album_name";

    private static final String TAG = CommentActivity.class.getSimpleName();

    /**
     * Third execute argument for a "load more" fetch, anchored on the last comment's id; the
     * pull-down path passes 0L directly.
     */
    private static final long PULL_UP_REQUEST = 1;
    private static final long PULL_DOWN_REQUEST = 0;
    /**
     * A page shorter than this is taken as the last one and clears mHasMore.
     */
    private static final int DEFAULT_REQUEST_SIZE = 20;

    private View mLoadingView;
    private View mRetryView;
    private View mFooterView;
    private RefreshableListView mListView;

    private View pageLoaderView;
    private Button mReloadBtn;
    private GetCommentTask mTask;

    /**
     * False while the net_error layout is shown; the first showContent sets it, and later results
     * go to the list instead.
     */
    private boolean isViewSetup = false;
    private int firstVisibleItem;
    /**
     * Stays true only after full pages, so it also guarantees commentList is non-empty wherever
     * the last element is read for a "load more" request.
     */
    public boolean mHasMore = true;
    private boolean isPullDownRefresh = false;

    private ArrayList<Comment> commentList;

    private CommentAdapter mAdapter;

    private String mAlbumName;
    private long mAlbumId;

    private CommentAddTask commentAddTask;
    private EditText inputEd;
    private Button subbmitBtn;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler, so an uncaught exception on any thread prints,
        // finishes this activity and is then passed to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));
        // The net_error layout supplies the loading and retry views that stand in until the first
        // page arrives.
        setContentView(R.layout.net_error);
        initActionBar(true,0);
        mAlbumId = getIntent().getLongExtra(ALBUM_EXTRA_ID, 0);
        mAlbumName = getIntent().getStringExtra(ALBUM_EXTRA_NAME);
        setTitle(getString(R.string.comment_ab_title,mAlbumName));
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);
        mTask = new GetCommentTask(this);
        // Initial fetch: anchor id 0 and mode 0.
        mTask.execute(mAlbumId,0L,0L);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() ==R.id.retry_btn){
            // Only reachable before the list is set up, since the retry button exists only on the
            // net_error layout.
            showLoading();
            mTask = new GetCommentTask(this);
            mTask.execute(mAlbumId, 0L,0L);
        }else if(v.getId()==R.id.loading_more_btn){
            // Swaps the footer's reload button for its spinner while the next page loads;
            // showRetry reverses this on failure.
            mReloadBtn.setVisibility(View.GONE);
            pageLoaderView.setVisibility(View.VISIBLE);
            mTask = new GetCommentTask(CommentActivity.this);
            mTask.execute(mAlbumId,commentList.get(commentList.size()-1).commentId,PULL_UP_REQUEST);
        }else if(v==subbmitBtn){
            // Posts only when no add task is pending and the input is non-empty; a tap during a
            // pending post is ignored without a message.
            if ((commentAddTask == null
                    || commentAddTask.getStatus() == AsyncTask.Status.FINISHED || commentAddTask
                        .isCancelled())
                            && !TextUtils.isEmpty(inputEd.getText())) {
                commentAddTask = new CommentAddTask(mAlbumId,0,this);
                // Without a nickname, the author name is the user_name string formatted with the
                // UID.
                if(!TextUtils.isEmpty(MyApplication.nickName)){
                    commentAddTask.execute(inputEd.getText().toString(),MyApplication.nickName);
                }else{
                    commentAddTask.execute(inputEd.getText().toString(),getString(R.string.user_name,MyApplication.UID));
                }
            }else{
                if(TextUtils.isEmpty(inputEd.getText())){
                    Toast.makeText(CommentActivity.this, getString(R.string.input_blank), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void showRetry() {
        mTask = null;
        // The loading and retry views are nulled once the list is shown, so null here means the
        // failure belongs to a refresh or a "load more".
        if (mLoadingView == null || mRetryView == null) {
            if (isPullDownRefresh) {
                // last pull-down-refresh failed
                Toast.makeText(this, getString(R.string.error_get_content), Toast.LENGTH_SHORT).show();
                mListView.completeRefreshing();
                isPullDownRefresh = false;
            } else {
                Toast.makeText(this, getString(R.string.error_get_content), Toast.LENGTH_SHORT).show();
                // The footer stays attached, so onScroll (which needs zero footers) will not retry
                // by itself; only the reload button requests again.
                mReloadBtn.setVisibility(View.VISIBLE);
                pageLoaderView.setVisibility(View.GONE);
            }
            return;
        }

        // First-load failure: hide the spinner and show the retry screen.
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.VISIBLE) {
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    public void showContent(List<Comment> result) {
        mTask = null;
        if (!isViewSetup) {
            mLoadingView = null;
            mRetryView = null;
            // Records the refresh time on the first load and on each pull-down, but not when a
            // page is appended.
            PrefsUtil.setCommentUpdateTime(DateFormatUtil.formatToTime(Calendar.getInstance()));
            setContentView(R.layout.comment_layout);
            setupViews();
            mListView.setEmptyView(emptyView);
            // Keeps the task's list itself, so it must be an ArrayList or this cast throws.
            commentList = (ArrayList<Comment>) result;
            mAdapter = new CommentAdapter();
            if(commentList.size()<DEFAULT_REQUEST_SIZE){
                mHasMore = false;
            }
            // Adding the footer before setAdapter makes older ListView versions wrap the adapter
            // so that footers can be added later; it is removed straight after, so the list starts
            // without one.
            if(mHasMore)
                mListView.addFooterView(mFooterView);
            mListView.setAdapter(mAdapter);
            if(mListView.getFooterViewsCount()>0)
                mListView.removeFooterView(mFooterView);
            isViewSetup = true;

        } else {
            if (isPullDownRefresh) { // pull-down-refresh
                // Pull-down results go to the top and do not touch mHasMore.
                commentList.addAll(0,result);
                PrefsUtil.setCommentUpdateTime(DateFormatUtil.formatToTime(Calendar.getInstance()));
                mListView.completeRefreshing();
                isPullDownRefresh = false;
            } else {
                commentList.addAll(result);
                // A short appended page ends paging; removing the footer re-arms onScroll for the
                // next page when more remain.
                if(result.size()<DEFAULT_REQUEST_SIZE){
                    mHasMore = false;
                }
                if(mListView.getFooterViewsCount()>0)
                    mListView.removeFooterView(mFooterView);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setupViews() {
        mListView = (RefreshableListView) findViewById(R.id.comment_lv);
        inputEd = (EditText) findViewById(R.id.comment_input_ed);
        subbmitBtn = (Button) findViewById(R.id.comment_submit_bt);
        emptyView = findViewById(R.id.empty_tv);

        // Inflated without a parent; it is attached only while a page is loading or a reload is
        // offered.
        mFooterView = LayoutInflater.from(CommentActivity.this)
                .inflate(R.layout.footer, null);
        mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
        mReloadBtn.setOnClickListener(this);
        pageLoaderView = mFooterView.findViewById(R.id.list_footer_progress);
        mListView.setOnScrollListener(this);
        mListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshableListView listView) {
                // This flag decides how showContent and showRetry treat the next result. It is set
                // only when a new refresh task starts.
                if (mTask == null || mTask.isCancelled()
                        || mTask.getStatus() == AsyncTask.Status.FINISHED) {
                    isPullDownRefresh = true;
                    mTask = new GetCommentTask(CommentActivity.this);
                    // Anchored on the newest (first) comment with mode 0.
                    mTask.execute(mAlbumId, commentList.get(0).commentId, 0L);
                } else {
                    listView.completeRefreshing();
                }
            }
        });
        subbmitBtn.setOnClickListener(this);
        // One-shot: before the first draw, matches the button height to the input's measured
        // height, then removes itself; returning true lets the frame draw.
        subbmitBtn.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                subbmitBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = subbmitBtn.getLayoutParams();
                lp.height = inputEd.getHeight();
                subbmitBtn.setLayoutParams(lp);
                return true;
            }
        });
    }

    private void showLoading() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        // Position just past the last visible data row, e.g. one header, first 0 and 21 visible
        // rows give 20, which equals getCount() of 20 when the list end is on screen.
        int lastItem = firstVisibleItem + visibleItemCount
                - mListView.getHeaderViewsCount();
        this.firstVisibleItem = firstVisibleItem;

        if (mAdapter != null && lastItem == mAdapter.getCount()
                && mListView.getFooterViewsCount() == 0) {
            // Relies on showContent/showRetry nulling mTask, since a finished task is not checked
            // here.
            if ((mTask == null || mTask.isCancelled()) && mHasMore) {
                mListView.addFooterView(mFooterView);
                mTask = new GetCommentTask(this);
                // The footer added just before both shows progress and blocks further triggers
                // until it is removed.
                mTask.execute(mAlbumId, commentList.get(commentList.size()-1).commentId,1L);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        hideSoftKeyboard();
        // Any scroll state change hides the keyboard; at the top with a header present, the
        // header's update-time display is refreshed too.
        if (mAdapter != null && firstVisibleItem == 0 && mListView.getHeaderViewsCount()>0) {
            mListView.handleUpdateTime();
        }
    }
    
    public void errorAddComment(){
        Toast.makeText(CommentActivity.this, getString(R.string.add_comment_failure), Toast.LENGTH_SHORT).show();
    }
    
    public void finishAddComment(Comment comment){
        // The new comment goes on top, and the input is cleared only on success.
        commentList.add(0,comment);
        mAdapter.notifyDataSetChanged();
        hideSoftKeyboard();
        inputEd.setText("");
        Toast.makeText(CommentActivity.this, getString(R.string.operation_success), Toast.LENGTH_SHORT).show();
    }

    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // getCount returns 0 while commentList is still null, before the first page arrives.
            return commentList == null ? 0 : commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return commentList == null ? null : commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as id, so ids shift when comments are prepended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(CommentActivity.this).inflate(
                        R.layout.comment_item_layout, parent, false);
                TextView nickNameTv = (TextView) convertView.findViewById(R.id.comment_nick_name_tv);
                TextView postTimeTv = (TextView) convertView.findViewById(R.id.comment_post_time_tv);
                TextView contentTv = (TextView) convertView.findViewById(R.id.comment_tv);
                viewHolder.nickNameTv = nickNameTv;
                viewHolder.postTimeTv = postTimeTv;
                viewHolder.contentTv = contentTv;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Comment comment = commentList.get(position);
            viewHolder.nickNameTv.setText(comment.nickName);
            viewHolder.contentTv.setText(comment.comment);
            // dateTime must hold a numeric string; when timeInTodayInHour returns null, the
            // server's postTime text is shown instead.
            String timeInHours = DateFormatUtil.timeInTodayInHour(Long.parseLong(comment.dateTime), getApplicationContext(), false);
            if(timeInHours==null){
                viewHolder.postTimeTv.setText(comment.postTime);
            }else{
                viewHolder.postTimeTv.setText(timeInHours);
            }
            return convertView;
        }

    }

    static class ViewHolder {
        public TextView nickNameTv;
        public TextView postTimeTv;
        public TextView contentTv;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whichever fetch or post is still running when the activity is destroyed.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        if (commentAddTask != null && commentAddTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentAddTask.cancel(true);
        }
    }
    
    private void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
}

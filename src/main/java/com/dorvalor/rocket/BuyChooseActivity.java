/*
 * Shows the still-locked episodes of one album as a grid of selectable buttons, lets the user pick
 * single episodes or the whole album, prices the pick, and starts a purchase. onCreate reads the
 * album id and an optional preselected episode from the Intent, loads the local user and album
 * rows, and starts a CursorLoader over the album's locked episodes. onLoadFinished sorts the rows
 * into three work-type lists, and handleData flattens them into mItemList as header rows plus rows
 * of up to four episodes for AlbumAdapter. Button taps update mSelectedList, and
 * updateDownloadInfo turns it into a price and the JSON extra held in episodeBuyEntity, which
 * downloadBtnClicked hands to PassportModelService. After a successful payment the bought episodes
 * are marked unlocked and the loader restarts, so they leave the list.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.AmazingButton;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every episode button and title control, its own
 * loader callback for the episode cursor, and the callback target that the pay handler reaches
 * through a weak reference.
 */
public class BuyChooseActivity extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AlbumPermissionModel.PermissonCallback,
        PassportModelService.PassportCallback {
    private static final String      TAG                        = DebugUtil.makeTag(DownloadChooseActivity.class);

    /**
     * Intent keys read by handleIntentData; a missing album id falls back to 0, which then matches
     * no album row and makes onCreate finish.
     */
    public static final String       EXTRA_ALBUMID              = "extra_albumid";
    public static final String       EXTRA_ALBUMNAME            = "extra_albumname";

    private static final ExecutorService executorService  = Executors.newCachedThreadPool();

    private static final double      ONE_MEGABYTE               = 1 * 1024 * 1024;
    protected static final int       LOADER_ID                  = 1;

    /**
     * Static, so it is shared by every instance and refreshed in onCreated; layout sizes in the
     * adapter scale this width against a 480-pixel design width.
     */
    protected static int             mScreenWidth;

    protected ProgressDialog         permissionPd;

    protected ListView               mListView;
    private View                   headerView;
    private View                   bottomBarView;
    protected String                 name;
    private TextView               mTitleBack;
    private TextView               mTitleAllSelect;
    private TextView               text_columtitle;
    private TextView               mEmptyView;
    protected View                   mLoadingView;
    protected View                   mRetryView;

    protected int                    mAlbumId;
    protected AlbumEntity            mAlbum;

    /**
     * Filled from the first row of the local user table in initUserData; vip above zero switches
     * every price to the discounted VIP price.
     */
    protected volatile int           customerId;
    protected int                    vip;

    protected AlbumAdapter           mAdapter;
    private GetAlbumTask           mTask;

    private Button downloadButton;

    /** 各种状态说明 */
    // 判断当前是否是全选（有两个状态，全选或是不全选）
    private boolean                  isAllSelect                = false;
    // 判断当前全选是否被破环(整本被破坏变成按单话计价，对于此种解锁方式之前的全选状态将要被破坏)
    private boolean                  isAllSelectStatusIsBroken  = false;
    // 判断当前付费状态
    private boolean                  isPaySuccess               = false;

    // 已选择的话

    private ArrayList<EpisodeEntity> mSelectedList              = new ArrayList<EpisodeEntity>();

    // 作品部分
    protected ArrayList<Item> mItemList = new ArrayList<Item>();
    /**
     * Work-type buckets filled by onLoadFinished (type 1, 2 and 3) and emptied again by handleData
     * once their rows are built, so a reload does not add duplicates.
     */
    private ArrayList<EpisodeEntity> serialList;
    private ArrayList<EpisodeEntity> singleList;
    private ArrayList<EpisodeEntity> extraList;

    /**
     * Episode passed in by the caller under "selectEpisode"; while it is non-null,
     * calculateEpisodeColor forces any episode with the same workId into the selected state, so it
     * is cleared whenever the user deselects it or uses select-all.
     */
    private EpisodeEntity episodeEntity;
    /**
     * One instance per activity; updateDownloadInfo rewrites its price, subject and extra on every
     * selection change, and downloadBtnClicked sends whatever it holds at that moment.
     */
    private EpisodeBuyEntity episodeBuyEntity;
    private TextView buyInfoTv,buyInfoTvPrice;

    /**
     * Wraps this activity in a WeakReference, so payment results can come back here without the
     * handler holding the activity alive.
     */
    private PassportModelService.PayClientHandler mHandler;
    private PassportModelService mPassportModelService;
    Cursor openPayCursor;
    
    /**
     * A single ContentValues reused for every album and episode write; each writer clears it first
     * so columns from an earlier entity are not carried into the next save or update.
     */
    private final ContentValues cv=new ContentValues();

    /**
     * Purchase request fields; extra carries albumId, whole (1 for the whole album, 0 for single
     * episodes) and works (comma-separated workIds, or 0 for the whole album).
     */
    class EpisodeBuyEntity{
        public String subject;
        public double price; 
        public int customerId; 
        public int pid=0;
        public JSONObject extra=new JSONObject();
    }

    /**
     * The two row kinds in mItemList; isCategoryItem is what getItemViewType maps to view type 0
     * (header) or 1 (episode row).
     */
    protected static interface Item {
        public boolean isCategoryItem();
    }

    /**
     * Section header row, such as the serial section with its episode count and last update time;
     * only the serial header sets categoryExtraText.
     */
    protected class CategoryItem implements Item {

        public String categoryName;
        public String categoryExtraText;

        @Override
        public boolean isCategoryItem() {
            return true;
        }

        /**
         * Mixes in the enclosing activity's hash so headers from different activity instances do
         * not collide even with equal texts.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime
                    * result
                    + ((categoryExtraText == null) ? 0 : categoryExtraText
                            .hashCode());
            result = prime * result
                    + ((categoryName == null) ? 0 : categoryName.hashCode());
            return result;
        }


        /**
         * Two headers are equal only if they belong to the same activity instance and both texts
         * match, with null equal to null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CategoryItem other = (CategoryItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (categoryExtraText == null) {
                if (other.categoryExtraText != null)
                    return false;
            } else if (!categoryExtraText.equals(other.categoryExtraText))
                return false;
            if (categoryName == null) {
                if (other.categoryName != null)
                    return false;
            } else if (!categoryName.equals(other.categoryName))
                return false;
            return true;
        }

        private BuyChooseActivity getOuterType() {
            return BuyChooseActivity.this;
        }

    }

    /**
     * One grid row holding one to four episodes in display order; handleDataList never builds an
     * empty one.
     */
    protected class EntryItem implements Item {

        public ArrayList<EpisodeEntity> episodeList = new ArrayList<EpisodeEntity>();

        @Override
        public boolean isCategoryItem() {
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result
                    + ((episodeList == null) ? 0 : episodeList.hashCode());
            return result;
        }

        /**
         * Equality defers to ArrayList.equals, so two rows match when they belong to the same
         * activity and hold equal episodes in the same order.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EntryItem other = (EntryItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (episodeList == null) {
                if (other.episodeList != null)
                    return false;
            } else if (!episodeList.equals(other.episodeList))
                return false;
            return true;
        }

        private BuyChooseActivity getOuterType() {
            return BuyChooseActivity.this;
        }

    }

    /**
     * Reads mItemList directly, so any change to that list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    protected class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row only when no recycled view is given; because getViewTypeCount reports
         * two types, a recycled view always matches the position's type, which keeps the holder
         * cast in bindView valid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            DebugUtil.logVerbose(TAG, "getview position==" + position);
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.category_item_layout, container,
                                    false);
                    // Horizontal padding of 8/480 of the screen width, for example 18 pixels on a
                    // 1080-pixel-wide screen (1080 * 8 / 480).
                    convertView
                            .setPadding(
                                    mScreenWidth * 8 / 480,
                                    convertView.getPaddingTop(),
                                    mScreenWidth * 8 / 480,
                                    convertView.getPaddingBottom());
                    TextView categoryTv = (TextView) convertView
                            .findViewById(R.id.category_name_tv);
                    /** 更新时间 */
                    TextView infoTv = (TextView) convertView
                            .findViewById(R.id.category_info_tv);
                    AlbumDetailActivity.CategoryViewHolder viewHolder = new AlbumDetailActivity.CategoryViewHolder();
                    viewHolder.categoryNameTv = categoryTv;
                    viewHolder.categoryInfoTv = infoTv;
                    convertView.setTag(viewHolder);

                } else {
                    convertView = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.detail_list_item, container,
                                    false);
                    convertView
                            .setPadding(
                                    convertView.getPaddingLeft(),
                                    convertView.getPaddingTop(),
                                    convertView.getPaddingRight(),
                                    mScreenWidth * 8 / 480);
                    // Row height is the same 8/480 gap plus the button height, so the bottom
                    // padding set just above leaves the button its full height.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            mScreenWidth,
                            mScreenWidth * 8 / 480
                                    + getResources().getDimensionPixelSize(
                                            R.dimen.amazingbtn_height_new));
                    convertView.setLayoutParams(lp);
                    AlbumDetailActivity.ViewHolder holder = new AlbumDetailActivity.ViewHolder();
                    holder.btn1 = (AmazingButton) convertView
                            .findViewById(R.id.item1);
                    holder.btn2 = (AmazingButton) convertView
                            .findViewById(R.id.item2);
                    holder.btn3 = (AmazingButton) convertView
                            .findViewById(R.id.item3);
                    holder.btn4 = (AmazingButton) convertView
                            .findViewById(R.id.item4);
                    convertView.setTag(holder);
                    initButtons(holder);
                }
            }
            // Binding runs for new and recycled rows alike, so all visible text, colour and tag
            // state is rewritten each time.
            bindView(position, convertView);
            return convertView;
        }

        /**
         * Header rows get their two texts; episode rows show as many buttons as the row has
         * episodes and hide the rest, which clears stale buttons left on a recycled row.
         */
        private void bindView(int position, View convertView) {
            if (getItemViewType(position) == 0) {
                AlbumDetailActivity.CategoryViewHolder viewHolder = (AlbumDetailActivity.CategoryViewHolder) convertView
                        .getTag();
                CategoryItem item = (CategoryItem) getItem(position);
                viewHolder.categoryNameTv.setText(item.categoryName);
                viewHolder.categoryInfoTv.setText(item.categoryExtraText);
            } else {
                AlbumDetailActivity.ViewHolder viewHolder = (AlbumDetailActivity.ViewHolder) convertView
                        .getTag();
                EntryItem item = (EntryItem) getItem(position);
                // Each shown button gets its episode as tag, which onClicked later reads back to
                // know which episode was tapped.
                if (item.episodeList.size() == 4) {
                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.VISIBLE);
                    viewHolder.btn4.setVisibility(View.VISIBLE);
                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);
                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);
                    viewHolder.btn3.setEpisode(item.episodeList.get(2));
                    calculateEpisodeColor(item.episodeList.get(2), viewHolder.btn3);
                    viewHolder.btn4.setEpisode(item.episodeList.get(3));
                    calculateEpisodeColor(item.episodeList.get(3), viewHolder.btn4);
                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));
                    viewHolder.btn3.setTag(item.episodeList.get(2));
                    viewHolder.btn4.setTag(item.episodeList.get(3));
                } else if (item.episodeList.size() == 3) {
                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.VISIBLE);
                    viewHolder.btn4.setVisibility(View.GONE);
                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0),viewHolder.btn1);
                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1),viewHolder.btn2);
                    viewHolder.btn3.setEpisode(item.episodeList.get(2));
                    calculateEpisodeColor(item.episodeList.get(2),viewHolder.btn3);
                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));
                    viewHolder.btn3.setTag(item.episodeList.get(2));
                } else if (item.episodeList.size() == 2) {
                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.GONE);
                    viewHolder.btn4.setVisibility(View.GONE);
                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0),viewHolder.btn1);
                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1),viewHolder.btn2);
                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));
                } else if (item.episodeList.size() == 1) {
                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.GONE);
                    viewHolder.btn3.setVisibility(View.GONE);
                    viewHolder.btn4.setVisibility(View.GONE);
                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0),viewHolder.btn1);
                    viewHolder.btn1.setTag(item.episodeList.get(0));
                }
            }
        }

        /**
         * Sizes and listens once per inflated row: each button is 111/480 of the screen wide (249
         * pixels at 1080) with a bottom gravity.
         */
        private void initButtons(AlbumDetailActivity.ViewHolder holder) {
            LinearLayout.LayoutParams itemLp1 = new LinearLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
                            mScreenWidth * 111 / 480,
                            getResources().getDimensionPixelSize(
                                    R.dimen.amazingbtn_height_new)));
            // The first button gets a 9/480 left margin (20 pixels at 1080) and the other three
            // get 7/480 (15 pixels), so four buttons and margins fill roughly the row width.
            itemLp1.leftMargin = mScreenWidth * 9 / 480;
            itemLp1.gravity = Gravity.BOTTOM;
            holder.btn1.setLayoutParams(itemLp1);
            // Copies the first button's size into a new params object; the three remaining buttons
            // share this one object, which is why it is changed only before it is assigned.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) itemLp1);
            itemLp.gravity = Gravity.BOTTOM;
            itemLp.leftMargin = mScreenWidth * 7 / 480;
            holder.btn2.setLayoutParams(itemLp);
            holder.btn3.setLayoutParams(itemLp);
            holder.btn4.setLayoutParams(itemLp);
            holder.btn1.setOnClickListener(BuyChooseActivity.this);
            holder.btn2.setOnClickListener(BuyChooseActivity.this);
            holder.btn3.setOnClickListener(BuyChooseActivity.this);
            holder.btn4.setOnClickListener(BuyChooseActivity.this);
        }

        /**
         * Headers map to type 0 and episode rows to 1; these values must stay below
         * getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            Item item = (Item) getItem(position);
            return item.isCategoryItem() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

    }

    /**
     * Only the first back press closes the screen with the slide-out animation; repeated key
     * events from a held key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The album row must exist locally; if the query finds none, an exception is thrown so the
     * shared catch shows an error toast and finishes the activity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before any content view is set, which happens inside
        // onCreated, so this stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        
        DebugUtil.logVerbose(TAG, "onCreate");
        onCreated();
        
        episodeBuyEntity = new EpisodeBuyEntity();
        mPassportModelService=PassportModelService.getInstance();
        mHandler=new PassportModelService.PayClientHandler(new WeakReference<PassportModelService.PassportCallback>(this));
        
        // Runs after onCreated, so mAlbumId is already read from the Intent and the title views
        // exist when the album name is written into them.
        Cursor cursor = DbService.query(getApplicationContext(),
                "album", null,
                "album_id=" + mAlbumId, null, null);
        try {
            if (cursor.moveToFirst()) {
                mAlbum = AlbumEntity.parseCursor(cursor);
                mTitleBack.setText("");
                text_columtitle.setText(mAlbum.name);
                getSupportLoaderManager().initLoader(LOADER_ID, null,
                        this);
                // A positive packagePrice means the album can be bought whole: the select-all
                // label switches to the whole-album wording and the buy button is enabled before
                // anything is picked.
                if(mAlbum.packagePrice>0) {
                 mTitleAllSelect.setText("整本");
                 downloadButton.setEnabled(true);
                }

            } else {
                // Routes the missing-row case into the same catch as a parse failure.
                throw new Exception("cursor no data");
            }
        } catch (Exception e) {
            DebugUtil.logError(TAG, e.toString(), e);
            Toast.makeText(getApplicationContext(),  getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            finish();
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Order matters: the Intent is read before the layout so the album id is known, and the views
     * exist before user data and the loader touch them.
     */
    protected void onCreated(){
        // Prices are shown with two decimals, for example 4.5 becomes 4.50.
        df.setMaximumFractionDigits(2);
        mScreenWidth = ViewUtils.getScreenWidth(this);
        handleIntentData();
        setContentView(R.layout.choose_download_layout);
        setUpViews();
        initUserData();
        getSupportLoaderManager().initLoader(LOADER_ID, null,
                this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorloader) {
    }

    /**
     * Only episodes of this album with unLock equal to 0 are loaded, sorted by _order, so paid
     * episodes drop out on the next load.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(this, EpisodeContentProvider.CONTENT_URI, null,
                "album_id=? and unLock=0",
                new String[] { String.valueOf(mAlbumId) },
                "_order asc");
    }
    
    /**
     * The "0.00" pattern always prints two decimals; the maximum set in onCreated keeps it from
     * printing more.
     */
    DecimalFormat   df         = new DecimalFormat("0.00");
    
    /**
     * Builds the grid from the cursor, or shows the empty view (with the all-unlocked text) when
     * the album has no locked episodes left.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor.getCount() > 0) {
            if (null != cursor && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    DebugUtil.logVerbose(TAG, "cursor current position=="
                            + cursor.getPosition());
                    try {
                        EpisodeEntity entity = EpisodeEntity
                                .parseEpisodeEntity(cursor);
                        // Restores the selection flag for episodes already in mSelectedList, since
                        // each load creates fresh entity objects from the cursor.
                        fixNonDataBaseFiledFactor(entity);
                        // Work type 1 goes to the serial list, 2 to the single list and 3 to the
                        // extra list; rows of any other type are not shown.
                        if (entity.workType == 1) {
                            if (serialList == null) {
                                serialList = new ArrayList<EpisodeEntity>();
                            }
                            serialList.add(entity);
                        } else if (entity.workType == 2) {
                            if (singleList == null) {
                                singleList = new ArrayList<EpisodeEntity>();
                            }
                            singleList.add(entity);
                        } else if (entity.workType == 3) {
                            if (extraList == null) {
                                extraList = new ArrayList<EpisodeEntity>();
                            }
                            extraList.add(entity);
                        }
                    } catch (Exception e) {
                        DebugUtil.logVerbose(TAG, e.toString(), e);
                    }
                    cursor.moveToNext();
                }
                // 数据取完之后开始设置数据
                handleData();
            } else {
                DebugUtil
                        .logVerbose(
                                TAG,
                                "cursor is null=="
                                        + (cursor == null))
                                        ;
                if (cursor != null && cursor.getCount() == 0) {
                    showRetry();
                }
            }

            // 首次加载完成后如果前个页面带数据则将其设置为选择状态
            totalEpisode = cursor.getCount();
            // Adds the caller's preselected episode once, so a reload after the first load does
            // not add it a second time.
            if (episodeEntity != null && !mSelectedList.contains(episodeEntity)) {
                mSelectedList.add(episodeEntity);
                downloadButton.setEnabled(true);
                updateDownloadInfo();
                
            }
        } else {
            // With no rows the list and bottom bar are hidden and the empty view alone is shown.
            showContents();
            mListView.setVisibility(View.GONE);
            bottomBarView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Row count of the most recent episode cursor, stored by onLoadFinished.
     */
    private int totalEpisode;
    /**
     * Rebuilds mItemList in a fixed section order (serial, single, extra), each section as one
     * header followed by its grid rows, then refreshes the adapter.
     */
    private void handleData() {
        DebugUtil.logVerbose(TAG, "handleData");
        showContents();
        mItemList.clear();
        if (serialList != null && serialList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(
                    R.string.serial_category_type, serialList.size());
            categoryItem.categoryExtraText = getString(
                    R.string.last_update_time,DateFormatUtil.format(mAlbum.updateTime));
            mItemList.add(categoryItem);
            handleDataList(serialList);
        }
        if (singleList != null && singleList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(
                    R.string.single_category_type, singleList.size());
            mItemList.add(categoryItem);
            handleDataList(singleList);
        }
        if (extraList != null && extraList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(R.string.extra_category_type);
            mItemList.add(categoryItem);
            handleDataList(extraList);
        }
        // Emptying the buckets here keeps the next onLoadFinished from appending to the previous
        // load's episodes.
        if (serialList != null && serialList.size() > 0) {
            serialList.clear();
        }
        if (singleList != null && singleList.size() > 0) {
            singleList.clear();
        }
        if (extraList != null && extraList.size() > 0) {
            extraList.clear();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Splits one section into rows of four with a shorter last row; for 10 episodes, 10 % 4 is 2,
     * so there are 3 rows holding 4, 4 and 2 episodes.
     */
    private void handleDataList(ArrayList<EpisodeEntity> mDataList) {
        int limitCountByFour ;
        // Ceiling division: an exact multiple of four needs no partial row, anything else needs
        // one more.
        if (mDataList.size() % 4 == 0) {
            limitCountByFour = mDataList.size() / 4;
        } else {
            limitCountByFour = mDataList.size() / 4 + 1;
        }

        for (int i = 0; i < limitCountByFour; i++) {
            // Every row before the last is full, so its four indexes are within range; only the
            // last row checks each index against the size.
            if (i < limitCountByFour - 1) {
                EntryItem item = new EntryItem();
                item.episodeList.add(mDataList.get(i * 4));
                item.episodeList.add(mDataList.get(i * 4 + 1));
                item.episodeList.add(mDataList.get(i * 4 + 2));
                item.episodeList.add(mDataList.get(i * 4 + 3));
                mItemList.add(item);
            } else {
                EntryItem item = new EntryItem();
                item.episodeList.add(mDataList.get(i * 4));
                if (i * 4 + 1 < mDataList.size()) {
                    item.episodeList.add(mDataList.get(i * 4 + 1));
                    if (i * 4 + 2 < mDataList.size()) {
                        item.episodeList.add(mDataList.get(i * 4 + 2));
                        if (i * 4 + 3 < mDataList.size()) {
                            item.episodeList.add(mDataList.get(i * 4 + 3));
                        }
                    }
                }
                mItemList.add(item);
            }
        }
    }

    /**
     * The three show methods switch between content, loading and retry states; each sets all four
     * views so only one state is ever visible.
     */
    protected void showContents() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        bottomBarView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        bottomBarView.setVisibility(View.GONE);
    }

    protected void showRetry() {
        mRetryView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        bottomBarView.setVisibility(View.GONE);
    }

    /**
     * The preselected episode is optional and stays null when the caller passes none.
     */
    protected void handleIntentData() {
        name = getIntent().getStringExtra(EXTRA_ALBUMNAME);
        mAlbumId = getIntent().getIntExtra(EXTRA_ALBUMID, 0);
        episodeEntity = (EpisodeEntity) getIntent().getSerializableExtra("selectEpisode");
    }
    /**
     * Uses the first row of the local user table; with no user row the activity finishes, since
     * prices and payment need the uid and vip level.
     */
    private void initUserData(){
        Cursor cursor = DbService.query(getApplicationContext(),
                "user", null, null, null, null);
        if(cursor.moveToFirst()){
            customerId = cursor.getInt(cursor.getColumnIndex("uid"));
            vip=cursor.getInt(cursor.getColumnIndex("vip_level"));
        }else{
            finish();
        }
        cursor.close();
    }
    /**
     * Binds the title bar, list, status views and bottom bar; the adapter is attached here while
     * mItemList is still empty and is filled later by handleData.
     */
    private void setUpViews() {
        Log.e("tag", "ggsfdgfsdgsfdg");
        mListView = (ListView) findViewById(R.id.list);
            mAdapter = new AlbumAdapter();
        mTitleBack = (TextView)  findViewById(R.id.albumdetail_back);
        mTitleBack.setOnClickListener(this);
        text_columtitle = (TextView) findViewById(R.id.text_columtitle);
        mTitleAllSelect = (TextView)  findViewById(R.id.albumdetail_share);
        mTitleAllSelect.setText("全选");
        mTitleAllSelect.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mEmptyView = (TextView) findViewById(R.id.empty_tv);
        mEmptyView.setText("全部已解锁");
        // The list shows this view by itself whenever the adapter reports zero rows.
        mListView.setEmptyView(mEmptyView);

        bottomBarView = findViewById(R.id.download_bottom_bar);
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);

        buyInfoTv = (TextView) findViewById(R.id.choose_info_tv);
        buyInfoTvPrice = (TextView) findViewById(R.id.choose_info_tv_price);

        downloadButton = (Button) findViewById(R.id.download_bt);
        downloadButton.setText("购买");
    
        downloadButton.setOnClickListener(this);

    }
    

    /**
     * Creates the dialog on first use and reuses it afterwards.
     */
    protected void showProgressDialog() {
        if (permissionPd == null) {
            initPermissionDialog();
        }

        permissionPd.show();
    }

    protected void dismissPermissonDialog() {
        if (null != permissionPd && permissionPd.isShowing()) {
            permissionPd.dismiss();
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the request runs; dismissPermissonDialog
     * is the way it closes.
     */
    protected void initPermissionDialog() {
        permissionPd = new ProgressDialog(this);
        permissionPd.setMessage(getString(R.string.request_user_dataing));
        permissionPd.setCancelable(false);
    }

    /**
     * Inflates a list header layout and rebinds the back, title and select-all fields to views
     * inside it, replacing the references that setUpViews took from the activity layout.
     */
    private void setUpHeadViews() {
        headerView = LayoutInflater.from(this).inflate(
                R.layout.downloadchoose_head, mListView, false);
        mTitleBack = (TextView)headerView.findViewById(R.id.albumdetail_back);
        mTitleBack.setOnClickListener(this);
        text_columtitle = (TextView) headerView.findViewById(R.id.text_columtitle);
        mTitleAllSelect =(TextView) headerView.findViewById(R.id.albumdetail_share);
        mTitleAllSelect.setText("全选");
        mTitleAllSelect.setOnClickListener(this);
    }


    /**
     * Fetches album data from the network for this album and user, and on code 101 writes the
     * album and all listed episodes into the local database, returning "success"; any other code
     * or an error yields null.
     */
    private class GetAlbumTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            DebugUtil.logVerbose(TAG, "update album data doInBackground");
            try {
                ArrayList<EpisodeEntity> episodeList=null;
                String resonseData = NetApi.getAlbumData(mAlbumId, customerId);
                JSONObject outerObject = new JSONObject(resonseData);
                // 业务判断避免以后如果接口失败出错
                if (outerObject.getInt("code") == 101) {
                    // Both cursors are taken before any write, so the existing-row checks below
                    // reflect the database as it was before this refresh.
                    Cursor albumCursor = DbService.query(
                            getApplicationContext(), "album",
                            null, "album_id = " + mAlbumId, null,
                            null);

                    Cursor episodeCursor = DbService.query(
                            getApplicationContext(),
                            "episode", null,
                            "album_id = " + mAlbumId, null, null);

                    JSONObject innerObject = outerObject.getJSONObject("data")
                            .getJSONObject("object");

                    JSONArray episodeArray = outerObject.getJSONObject("data")
                            .getJSONArray("list");
                    // 专辑数据的插入
                    AlbumEntity newAlbum = AlbumEntity
                            .parseAlbumEntity(innerObject);
                    // Stamps the album with the time of this refresh before it is stored.
                    newAlbum.lastRequestTime = System.currentTimeMillis();
                    // Cleared before the album write because the shared ContentValues may still
                    // hold columns from an earlier save.
                    cv.clear();
                    Log.e("tag", newAlbum.price+"===newAlbum===="+newAlbum.packagePrice);
                    if (albumCursor.moveToFirst()) {
                        AlbumEntity.update(getApplicationContext(), newAlbum,cv);
                    } else {
                        AlbumEntity.save(getApplicationContext(), newAlbum,cv);
                    }

                    albumCursor.close();

                    // 重新查询从数据库中取得最新的Album实例

                    Cursor newAlbumCursor = DbService
                            .query(getApplicationContext(),
                                    "album", null,
                                    "album_id = " + mAlbumId,
                                    null, null);
                    // Reads the stored row back so mAlbum reflects what the database actually
                    // holds after the save or update.
                    if (newAlbumCursor.moveToFirst()) {
                        newAlbum = AlbumEntity.parseCursor(newAlbumCursor);
                        mAlbum=newAlbum;
                        Log.e("tag", mAlbum.price+"===mAlbum===="+mAlbum.packagePrice);
                    }

                    newAlbumCursor.close();
                    if (episodeCursor.moveToFirst()) {
                        DebugUtil.logVerbose(TAG, "episoe cursor count=="
                                + episodeCursor.getCount());
                        episodeList = new ArrayList<EpisodeEntity>();
                        while (!episodeCursor.isAfterLast()) {
                            episodeList.add(EpisodeEntity.parseEpisodeEntity(episodeCursor));
                            episodeCursor.moveToNext();
                        }
                    }
                    episodeCursor.close();
                    DebugUtil.logVerbose(TAG, "episode array length=="
                            + episodeArray.length());
                    // All episode writes run inside one transaction, so a SQLException rolls back
                    // every episode of this refresh instead of leaving half the list written.
                    SQLiteDatabase db = null;
                    try {
                        db = DatabaseHelper.getInstance(
                                getApplicationContext()).getWritableDatabase();
                        db.beginTransaction();
                        for (int i = 0; i < episodeArray.length(); i++) {
                            boolean isUpdate = false;
                            DebugUtil.logVerbose(TAG, "i==" + i);
                            EpisodeEntity entity = EpisodeEntity
                                    .parseEpisodeEntity(episodeArray
                                            .getJSONObject(i));
                            // An incoming episode that equals one already stored is updated, any
                            // other is inserted; equality comes from EpisodeEntity.equals.
                            if (episodeList != null && episodeList.size() > 0) {
                                for (int n = 0; n < episodeList.size(); n++) {
                                    if (episodeList.get(n).equals(entity)) {
                                        isUpdate = true;
                                        break;
                                    }
                                }
                            }
                            if (isUpdate) {
                                // 如果数据库中以上对象存在
                                EpisodeEntity.updateEpisode(
                                        getApplicationContext(), entity,cv);
                            } else {
                                EpisodeEntity.saveEpisode(
                                        getApplicationContext(), entity,cv);
                            }
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException se) {
                        // Returning here skips setTransactionSuccessful, so endTransaction in the
                        // finally block rolls the writes back.
                        return null;
                    } finally {
                        // Runs on both the success and the error path, committing only when
                        // setTransactionSuccessful was reached.
                        db.endTransaction();
                    }
                    return "success";
                }

            } catch (JSONException je) {
                DebugUtil.logVerbose(TAG, je.toString(), je);
            } catch (Exception e) {
                DebugUtil.logVerbose(TAG, e.toString(), e);
            }
            return null;
        }

        /**
         * Adds nothing beyond the base class; the result is not used here.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Dispatches by which view was tapped: episode buttons toggle selection, the title toggles
     * select-all, the buy button starts payment and the back label closes the screen.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof AmazingButton) {
            AmazingButton ab = (AmazingButton) view;
            onClicked(ab);
        } else if (view == mTitleAllSelect) {
            // Using select-all drops the caller's preselected episode, so calculateEpisodeColor
            // stops forcing it to selected after a deselect-all.
            if (episodeEntity != null) {
                episodeEntity = null;
            }
            allBtnClicked();
        } else if (view == downloadButton) {
            
            // Blocks repeat taps while the payment flow starts; onResume or the offline branch of
            // downloadBtnClicked turns the button back on.
            downloadButton.setClickable(false);
            downloadButton.setFocusable(false);   
            
            downloadBtnClicked();
        }else if(view==mTitleBack){
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
    
    /**
     * Re-enables the buy button each time the screen returns to the front, for example after a
     * payment screen closes.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	downloadButton.setClickable(true);
        downloadButton.setFocusable(true);	
    }

    /**
     * Without a network connection it only shows a toast and re-enables the button; otherwise it
     * pays when the payment client has a stored user and asks for login when it has none.
     */
    private void downloadBtnClicked() {
        boolean isConnected = NetworkUtils.isConnected(getApplicationContext());
        if(!isConnected){
              Toast.makeText(getApplicationContext(),
                      getString(R.string.no_network_tip), Toast.LENGTH_SHORT)
                      .show();
              downloadButton.setClickable(true);
              downloadButton.setFocusable(true);
          
        }else{

            // Reads the payment client's own users table, which is separate from the app's user
            // table read in initUserData.
            openPayCursor=com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()), "users", null,
                  null,
                  null, null, null, null);
          if(openPayCursor.moveToFirst()){
              Log.e("tag", episodeBuyEntity.extra.toString()+"======"+customerId);
              // Sends the price, subject and JSON extra that updateDownloadInfo last prepared, so
              // they describe the current selection only if that method ran after the last change.
              mPassportModelService.requestPay(this, mHandler, episodeBuyEntity.pid, episodeBuyEntity.subject, customerId,
                      episodeBuyEntity.price,episodeBuyEntity.extra.toString(), "http://api.comicshop.example/mhapi/api/album/unlock");
          }else{
              // With no stored payment user the flow asks for login first, and no payment is
              // requested on this tap.
              mPassportModelService.requestLogin( this,  mHandler,String.valueOf(episodeBuyEntity.customerId));
          }
          openPayCursor.close();
        }
    }
    
    /**
     * Shows the toast for the case where no network is available to download.
     */
    protected void handleNetWorkOff() {
        Toast.makeText(getApplicationContext(), 
                getString(R.string.no_network_to_download),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the selection list and every episode's flag, recomputes the price for zero episodes
     * and disables the buy button.
     */
    private  void allUnSelect() { 
        mSelectedList.clear();
        for (int i = 0; i < mItemList.size(); i++) {
            Item item = mItemList.get(i);
            if (item instanceof EntryItem) {
                EntryItem entryItem = (EntryItem) item;
                for (EpisodeEntity episode : entryItem.episodeList) {
                    if (episode.isSelected) {
                            episode.isSelected = false;
                    }
                }
            }
        }
        updateDownloadInfo();
        mAdapter.notifyDataSetChanged();
        downloadButton.setEnabled(false);
    }
    
    /**
     * Selects every shown episode except those with downloadState 1 or 2, then recomputes the
     * price and enables the buy button.
     */
    private void allSelect() {
        DebugUtil.logVerbose(TAG, "allSelecte");
        mSelectedList.clear();
        for (int i = 0; i < mItemList.size(); i++) {
            Item item = mItemList.get(i);
            if (item instanceof EntryItem) {
                EntryItem entryItem = (EntryItem) item;
                for (EpisodeEntity episode : entryItem.episodeList) {
                    // Episodes in download state 1 or 2 are never selected here, matching the same
                    // test in onClicked.
                    if (episode.downloadState != 2
                            && episode.downloadState != 1) {
                            episode.isSelected = true;
                            mSelectedList.add(episode);
                    }
                }
            }
        }
        updateDownloadInfo();
        mAdapter.notifyDataSetChanged();
        downloadButton.setEnabled(true);
    }

    /**
     * Flips isAllSelect and runs the matching bulk action; for a whole-album priced album it also
     * resets the broken flag, so a fresh select-all is priced as the whole album again.
     */
    private void allBtnClicked() {
        if (!isAllSelect) { // 全体选定
            isAllSelect = true;
            allSelect();

            // 修改按钮的文字为取消全选
            if (mAlbum.packagePrice > 0) {
                mTitleAllSelect.setText("取消整本");
                isAllSelectStatusIsBroken = false;
            } else {
                mTitleAllSelect.setText("取消全选");
            }
        } else { // 取消全选
            isAllSelect = false;
            allUnSelect();
            if (mAlbum.packagePrice > 0) {
                mTitleAllSelect.setText("整本");
                isAllSelectStatusIsBroken = false;
            } else {
                mTitleAllSelect.setText("全选");
            }
        }
    }

    /**
     * 2个状态 未点击 已点击
     * 
     * @param ab
     */
    protected void onClicked(AmazingButton ab) {
        // The tapped button's tag holds its episode, set in bindView; removal from mSelectedList
        // goes through EpisodeEntity.equals.
        EpisodeEntity entity = (EpisodeEntity) ab.getTag();
        // 两个状态 未选定（灰色） 已选定 (蓝色)
        if (entity.isSelected) {
            // 传入取消的对象 （抓取的时候需要将其删除）
            mSelectedList.remove(entity);
            ab.setChoosed(false);
            entity.isSelected = false;
            // When the caller's preselected episode is deselected it is forgotten, or
            // calculateEpisodeColor would mark it selected again on the next bind.
            if (episodeEntity != null && entity.workId == episodeEntity.workId) {
                episodeEntity = null;
            }
            ab.setBackgroundResource(R.drawable.albumdetail_locked_selector);
            ab.setTextColor(getResources().getColor(
                    R.color.albumdetail_episodetext));
        } else if (entity.downloadState != 2
                && entity.downloadState != 1) {
            if (!mSelectedList.contains(entity)) { // 如果原始的里面不包含当前对象，
                mSelectedList.add(entity);
            }
            entity.isSelected = true;
            ab.setChoosed(true);
            ab.setBackgroundResource(R.drawable.img_albumdetail_lockselect);
            ab.setTextColor(getResources().getColor(
                    R.color.header_bg));
        }

        // 判断如果没有选择任何一个改变该按钮的点击效果为不可点击状态（如果已经是不可点击状态则不做任何事情）
        if (mSelectedList.size() == 0) {
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setEnabled(true);
        }

        // 影响点击单个item会使全选按钮状态和整本购买按钮状态破坏
        if (mAlbum.packagePrice > 0) {
            // Any single tap after a whole-album select-all marks that state as broken, so
            // updateDownloadInfo falls back to per-episode pricing even if the same set is picked
            // again.
            if (isAllSelect) {
                isAllSelectStatusIsBroken = true;
            }
        }
        updateDownloadInfo();
    }

    /**
     * Subtracts through BigDecimal built from each double's decimal string, so 0.3 minus 0.1
     * returns 0.2 instead of the plain double result 0.19999999999999998.
     */
    public double sub(double value1, double value2) {
        BigDecimal b1 = new BigDecimal(Double.toString(value1));
        BigDecimal b2 = new BigDecimal(Double.toString(value2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * Multiplies the same way, avoiding binary rounding noise in the product.
     */
    public double mul(double value1, double value2) {
        BigDecimal b1 = new BigDecimal(Double.toString(value1));
        BigDecimal b2 = new BigDecimal(Double.toString(value2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * Sum of the per-episode prices of the current selection, reset to zero at the start of each
     * updateDownloadInfo.
     */
    private double totalPrice ;
    /**
     * Recomputes the summary text, the request price and the request extra from the selection; it
     * must run after every change to mSelectedList or to the select-all flags, since
     * downloadBtnClicked sends what this leaves in episodeBuyEntity.
     */
    private void updateDownloadInfo() {
        Log.e("tag", "更新界面================"+mAlbum.packagePrice);
        EpisodeEntity e;
        int size = mSelectedList.size();
        totalPrice=0;
        String works="";
        // Three cases: whole-album price when the album has a package price and an unbroken
        // select-all, otherwise per-episode pricing; the same per-episode code also serves albums
        // without a package price.
        if (mAlbum.packagePrice>0) {
            // Whole-album branch: extra becomes albumId, whole 1, works 0, and the price is
            // packagePrice, multiplied by discount for a VIP.
            if (isAllSelect && (!isAllSelectStatusIsBroken)) {
                buyInfoTv.setText("已选定整本");
                try{
                episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
                episodeBuyEntity.extra.put("whole", 1);
                episodeBuyEntity.extra.put("works", 0);
                }catch(Exception ex){
                    
                }
                if (vip>0) {
                    buyInfoTvPrice.setText("VIP专享价格："
                            + df.format(mAlbum.packagePrice*mAlbum.discount) + "趣币");
                    episodeBuyEntity.price=mAlbum.packagePrice*mAlbum.discount;
                } else {
                    episodeBuyEntity.price=mAlbum.packagePrice;
                    if(mAlbum.discount<1){
                       String showTxt = "总计：" + mAlbum.packagePrice + "趣币   VIP只需"
                                + df.format(mAlbum.packagePrice*mAlbum.discount) + "趣币";
                       int total = showTxt.length(); 
                       // Red colouring starts just after the first currency word, so only the VIP
                       // part is red; in a text of 3 header characters, a 4-character price and
                       // the 2-character currency word, it starts at 7 plus 2, index 9, and runs
                       // to the end.
                       int index = showTxt.indexOf("趣币") + 2;  
                       SpannableStringBuilder style = new SpannableStringBuilder(showTxt);  
                       ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);  
                       style.setSpan(span, index, total,  
                               Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
                       buyInfoTvPrice.setText(style);
                    }else{
                        buyInfoTvPrice.setText("总计：" + mAlbum.packagePrice
                                + "趣币");
                    }
     
                }
            } else {
                // Each episode costs the album's single price, so 3 episodes at 1.5 total 4.5,
                // shown as 3.60 for a VIP with discount 0.8.
                buyInfoTv.setText("已选定" + size + "话");
                for (int i = 0; i < size; i++) {
                    e = mSelectedList.get(i);
                        totalPrice += mAlbum.price;
                        if (i == 0) {
                            // Builds the works list as workIds joined by commas, for example
                            // "12,15,18"; with nothing selected it stays empty.
                            works += e.workId;
                        } else {
                            works += ("," + e.workId);
                        }
                }
                try{
                episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
                episodeBuyEntity.extra.put("whole", 0);
                episodeBuyEntity.extra.put("works", works);
                }catch(Exception ex){
                    Log.e("tag", ex.toString());
                }
                if (vip>0) {
                    buyInfoTvPrice.setText("VIP专享价格："
                            + df.format(totalPrice*mAlbum.discount) + "趣币");
                    episodeBuyEntity.price=totalPrice*mAlbum.discount;
                } else {
                    episodeBuyEntity.price=totalPrice;
                    if(mAlbum.discount<1){
                        String showTxt = "总计：" + df.format(totalPrice) + "趣币   VIP只需"
                                     + df.format(totalPrice*mAlbum.discount) + "趣币";
                        int total = showTxt.length(); 
                        int index = showTxt.indexOf("趣币") + 2;  
                        SpannableStringBuilder style = new SpannableStringBuilder(showTxt);  
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);  
                        style.setSpan(span, index, total,  
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
                        buyInfoTvPrice.setText(style);
                     }else{
     
                        buyInfoTvPrice.setText("总计：" + df.format(totalPrice)
                                 + "趣币");
                     }
                }
            }
        } else {
            // Albums without a package price always use this per-episode path, with the same
            // total, works list and VIP discount as above.
            buyInfoTv.setText("已选定" + size + "话");
            Log.e("tag", "已选定" + size + "话");
            for (int i = 0; i < size; i++) {
                e = mSelectedList.get(i);
                if (i == 0) {
                    works += e.workId;
                } else {
                    works += ("," + e.workId);
                }
                
                 totalPrice += mAlbum.price;
            }
            
            try{
            episodeBuyEntity.extra.put("albumId", mAlbum.albumId);
            episodeBuyEntity.extra.put("whole", 0);
            episodeBuyEntity.extra.put("works", works);
            }catch(Exception ex){
            }
            if (vip>0) {
                buyInfoTvPrice.setText("VIP专享价格："
                        + df.format(totalPrice*mAlbum.discount) + "趣币");
                episodeBuyEntity.price=totalPrice*mAlbum.discount;
            } else {
                episodeBuyEntity.price=totalPrice;
                if(mAlbum.discount<1){
                    String showTxt = "总计：" + df.format(totalPrice) + "趣币   VIP只需"
                                 + df.format(totalPrice*mAlbum.discount) + "趣币";
                    int total = showTxt.length(); 
                    int index = showTxt.indexOf("趣币") + 2;  
                    SpannableStringBuilder style = new SpannableStringBuilder(showTxt);  
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);  
                    style.setSpan(span, index, total,  
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
                    buyInfoTvPrice.setText(style);
                 }else{
    
                    buyInfoTvPrice.setText("总计：" + df.format(totalPrice)
                             + "趣币");
                 }
            }
        }
        // The album name is set as the payment subject on every path.
        episodeBuyEntity.subject=mAlbum.name;
    }

    /**
     * Marks a freshly loaded episode as selected when an equal episode is already in
     * mSelectedList, carrying selection across a loader reload.
     */
    protected void fixNonDataBaseFiledFactor(EpisodeEntity episodeEntity) {
        for (int i = 0; i < mSelectedList.size(); i++) {
            EpisodeEntity selectedEntity = mSelectedList.get(i);
            if (selectedEntity.equals(episodeEntity)) {
                DebugUtil.logVerbose(TAG, "find selected episode");
                episodeEntity.isSelected = true;
                break;
            }
        }
    }

    /**
     * Colours a button by the episode's selection flag, and first flags the caller's preselected
     * episode (matched by workId) as selected, so it shows as picked on the first bind.
     */
    public void calculateEpisodeColor(EpisodeEntity e, AmazingButton button) {
        if (episodeEntity != null) {
            if (e.workId == episodeEntity.workId) {
                e.isSelected = true;
            }
        }

        if (e.isSelected) { // 当前元素是否已经被选定了
            button.setBackgroundResource(R.drawable.img_albumdetail_lockselect);
            button.setTextColor(getResources().getColor(
                    R.color.header_bg));
        } else {
            button.setBackgroundResource(R.drawable.albumdetail_locked_selector);
            button.setTextColor(getResources().getColor(
                            R.color.albumdetail_episodetext));
        }
    }
    
    
    /**
     * Reads code and info from a JSON reply; a malformed reply is only logged, leaving the screen
     * unchanged.
     */
    @Override
    public void handleResponse(String response) {
        dismissPermissonDialog();
        try {
            JSONObject jsonData = new JSONObject(response);

            int code = jsonData.getInt("code");
            String info = jsonData.getString("info");

            // Code 101 starts DownloadService with the selected episodes and the album name and
            // id, then clears the selection.
            if (code == 101) {
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction("com.dorvalor.rocket.add.multiple.task");

                Bundle bundle = new Bundle();
                bundle.putSerializable("add_task_episode_array", mSelectedList);
                bundle.putString("album_name", mAlbum.name);
                bundle.putInt("album_id", mAlbum.albumId);
                intent.putExtras(bundle);
                startService(intent);
                allUnSelect();
            } else if (code == 316) {
                // Codes 316, 317 and 318 each open their own dialog activity with the reply's info
                // text, plus album or user values that activity reads; any other code shows info
                // as a toast.
                Intent intent = new Intent(this, ScoreNotEnoughActivity.class);
                intent.putExtra("info", info);

                startActivity(intent);
            } else if (code == 317) {
                Intent intent = new Intent(this, BuyVipDialogActivity.class);
                intent.putExtra("info", info);
                intent.putExtra("vip_extra", mAlbum.authRank);

                startActivity(intent);
            } else if (code == 318) {
                Intent intent = new Intent(this, BuyWithScoreDialogActivity.class);
                intent.putExtra("info", info);
                intent.putExtra("score_extra", mAlbum.price);
                intent.putExtra("album_id_extra", mAlbum.albumId);
                intent.putExtra("user_id_extra", customerId);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
            }
            
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
    }

    @Override
    public void loginSuccess(Object resultIntent) {
        
    }
    
    @Override
    public void registerSuccess(Object object) {
        
    }
    
    /**
     * Marks each selected episode unlocked in the database, clears the selection and the
     * preselected episode, reloads so the bought episodes drop out of the locked list, and
     * broadcasts the purchase to other receivers.
     */
    @Override
    public void paySuccess(Object object) {
        for(EpisodeEntity entity : mSelectedList){
            entity.unLock=1;
            cv.clear();
            EpisodeEntity.updateEpisode(getApplicationContext(), entity,cv);
        }
        episodeEntity = null;
        allUnSelect();
        // Runs after the database updates so the reloaded cursor no longer matches the bought
        // episodes, which now have unLock 1.
        loadEpisodeData();
        sendBroadcast(new Intent("com.dorvalor.android.cartoon.album.buysuccess"));
    }
    
    /**
     * restartLoader drops the current cursor and queries again, which calls onLoadFinished and
     * rebuilds the grid.
     */
    public void loadEpisodeData(){
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

}

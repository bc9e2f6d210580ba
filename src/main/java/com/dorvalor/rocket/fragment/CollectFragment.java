/*
 * Shows the signed-in user's collected albums, read from local user_collect rows through a
 * CursorLoader and laid out three to a list row, with an extra "add" tile always appended at the
 * end that opens the album search screen. Two broadcasts drive it. One starts a network sync that
 * merges the server's collect list into the local album and user_collect tables and then reloads.
 * The other toggles an edit mode in which checkboxes and a bottom popup let the user pick albums
 * and remove them from the collection. customerId, mData, entryItemList, checkedListData and
 * nowEditStatus are shared by the loader callbacks, the adapter, the receivers and the background
 * tasks. Loader 0 must exist before either task finishes, because both fetch it to force a reload.
 */
package com.dorvalor.rocket.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.asynctask.CollectTask;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserCollectContentProvider;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.UserCollectEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = DebugUtil.makeTag(CollectFragment.class);

    /**
     * Broadcast action that, through SyncCollectListReceiver, triggers doSync.
     */
    public static final String SYNC_COLLECTLIST = "com.dorvalor.android.cartoon.main.synccollectlist";

    /**
     * Broadcast action carrying an int extra "nowEditStatus"; SelectDeleteCollectListReceiver uses
     * it to enter or leave edit mode.
     */
    public static final String SELECTDELETE_COLLECTLIST = "com.dorvalor.android.cartoon.main.selectdeletecollectlist";

    /**
     * Flat list of loaded albums in update_time order, newest first, always ending with the
     * placeholder entity whose albumId is -1; rebuilt on every load.
     */
    protected ArrayList<AlbumEntity> mData = new ArrayList<AlbumEntity>();

    protected ListView mListView;

    protected TextView emptyView;
    protected ProgressBar loadProgress;
    protected CollectAdapter mCollectAdapter;

    /**
     * Zero means not yet read; several paths fill it lazily from the uid column of the first row
     * in the user table, and the loader's query filters on it.
     */
    private int customerId;

    /**
     * Rows for the adapter: mData cut into consecutive groups of at most three albums.
     */
    private ArrayList<EntryItem> entryItemList = new ArrayList<EntryItem>();

    /**
     * The CollectTask last started by UnCollectTask; its status is checked so a new one is only
     * created when none is pending or running.
     */
    private CollectTask mCollectTask;

    protected ProgressDialog pd;

    /**
     * Non-null once registered, which is what stops registerSyncReceiver from registering a second
     * one.
     */
    SyncCollectListReceiver syncCollectListReceiver;
    private SyncTask mSyncTask;
    /**
     * 1 while edit mode is on (checkboxes shown, delete popup up), 0 otherwise; set from the
     * broadcast extra and reset to 0 after a removal finishes.
     */
    private int nowEditStatus = 0;

    public static int mScreenWidth;
    /**
     * Cover height in pixels, scaled from the screen width in onActivityCreated; static, so shared
     * by every instance.
     */
    private static int height;

    /**
     * Spacing in pixels; starts at 20 but is replaced in onActivityCreated by screenWidth * 15 /
     * 720 (15 on a 720-pixel screen, 22 on a 1080-pixel one).
     */
    private static int GAP = 20;

    private TextView textDelete;

    /**
     * Created at the end of onActivityCreated or lazily by the edit-mode receiver; shown only when
     * edit mode is switched on.
     */
    private PopupWindow popup;//删除弹出框

    /**
     * screenWidth is the display width in pixels, also used as the popup width; width is one
     * tile's width, screenWidth * 220 / 720.
     */
    private static int screenWidth, width;

    /**
     * Albums whose checkbox is checked in edit mode; filled and emptied by the checkbox listeners,
     * read and cleared by UnCollectTask.
     */
    protected ArrayList<AlbumEntity> checkedListData = new ArrayList<AlbumEntity>();

    /**
     * Non-null once registered, which stops registerSelectDeleteReceiver from registering it
     * twice.
     */
    SelectDeleteCollectListReceiver selectDeleteCollectListReceiver;

    /**
     * Builds the delete popup at full screen width and 55 dp tall. screenWidth must already be
     * set, which is why onActivityCreated calls this last.
     */
    private void initializePopup(){
        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.collectfg_deletepop, null);
        textDelete = (TextView)popupView.findViewById(R.id.delete_album_ib);
        textDelete.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this has to come after it to keep the
        // delete text disabled until a checkbox selects an album.
        textDelete.setClickable(false);

        popup = new PopupWindow(
                popupView, screenWidth, dp2Px(getActivity(), 55));
        popup.setAnimationStyle(R.style.popup_anim);

    }

    /**
     * The null check keeps a repeated onCreateView from registering a second receiver; it is
     * registered on the activity and unregistered from it in onDestroy.
     */
    private void registerSyncReceiver() {
        if (syncCollectListReceiver != null) {
            return;
        }
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction(CollectFragment.SYNC_COLLECTLIST);
        syncCollectListReceiver = new SyncCollectListReceiver();
        getActivity().registerReceiver(syncCollectListReceiver, interFilter);
    }

    /**
     * Same guard as registerSyncReceiver, for the edit-mode broadcast.
     */
    private void registerSelectDeleteReceiver() {
        if (selectDeleteCollectListReceiver != null) {
            return;
        }
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction(CollectFragment.SELECTDELETE_COLLECTLIST);
        selectDeleteCollectListReceiver = new SelectDeleteCollectListReceiver();
        getActivity().registerReceiver(selectDeleteCollectListReceiver, interFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtil.logVerbose(TAG, "onCreateView");
        // check login status
        if (customerId == 0) {
            // Reads uid from the first user row; if the table is empty customerId stays 0 and the
            // loader later selects custom_id = 0.
            Cursor c = DbService.query(getActivity(), "user", new String[] {
                "uid"
            }, null, null, null);
            if (c.moveToFirst()) {
                customerId = c.getInt(c.getColumnIndex("uid"));
            }
        }

        registerSyncReceiver();

        registerSelectDeleteReceiver();

        // inflate UI
        View view = inflater.inflate(R.layout.collect_fragment_layout, container, false);
        mListView = (ListView)view.findViewById(R.id.list_view);
        emptyView = (TextView)view.findViewById(R.id.empty_tv);
        // The list hides itself and shows emptyView while its adapter reports no rows.
        mListView.setEmptyView(emptyView);
        loadProgress = (ProgressBar)view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
        // Both receivers were registered on the activity, so they are unregistered from it; each
        // null check covers a receiver that was never registered.
        if (null != syncCollectListReceiver) {
            getActivity().unregisterReceiver(syncCollectListReceiver);
        }
        if (selectDeleteCollectListReceiver != null){
            getActivity().unregisterReceiver(selectDeleteCollectListReceiver);
        }
    }

    /**
     * Image settings for covers, built in onActivityCreated: loading and failure show the loading
     * cover, an empty URI shows the add-tile image, and images are cached in memory and on disk.
     */
    protected DisplayImageOptions options;

    /**
     * One dialog is reused by both tasks; only its message changes between calls.
     */
    protected void showProgressDialog(String message) {
        if (pd == null) {
            pd = new ProgressDialog(getActivity());
        }
        pd.setMessage(message);
        pd.show();
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    protected void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Downloads the user's collect list on a worker thread and writes it into the local database
     * there, then on the main thread hides the dialog, shows the server's info message and forces
     * loader 0 to reload.
     */
    class SyncTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.sync_collecting));
        }

        @Override
        protected String doInBackground(Integer... params) {
            // params[0] is the customer id passed by doSync; parsing and database writes also run
            // here, off the main thread, and the raw response string goes on to onPostExecute.
            String rsp = NetApi.getCollectList(params[0], 6);
            parseSyncResponse(rsp);
            return rsp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgressDialog();

            // A response without an "info" string, or one that is not JSON, only logs a warning;
            // the reload below still runs.
            try {
                JSONObject jsonObject = new JSONObject(result);
                String info = jsonObject.getString("info");
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                DebugUtil.logWarn(TAG, e.toString(), e);
            }
            // forceLoad reruns the existing query, so the rows just written appear without
            // rebuilding the loader.
            getLoaderManager().getLoader(0).forceLoad();
        }

        /**
         * Writes albums only when the response code equals 101; any other code writes nothing, and
         * a JSONException while reading the list drops the whole response before any database
         * write.
         */
        private void parseSyncResponse(String result2) {
            try {
                LinkedList<AlbumEntity> dataList = new LinkedList<AlbumEntity>();
                JSONObject jsonObj = new JSONObject(result2);
                int code = jsonObj.getInt("code");
                if (101 == code) {
                    JSONObject dataJsonObject = jsonObj.getJSONObject("data");
                    JSONArray albumJsonArray = dataJsonObject.getJSONArray("list");
                    // An empty list still opens and commits a transaction with no writes.
                    if (null != albumJsonArray && albumJsonArray.length() > 0) {
                        for (int i = 0; i < albumJsonArray.length(); i++) {
                            AlbumEntity entity = AlbumEntity.parseAlbumEntity(albumJsonArray
                                    .getJSONObject(i));
                            dataList.add(entity);
                        }
                    }

                    SQLiteDatabase database = null;
                    try {
                        database = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
                        // Every album's writes share one transaction; setTransactionSuccessful
                        // runs only if the loop ends without an SQLException, so endTransaction in
                        // finally commits in that case and rolls back otherwise.
                        database.beginTransaction();
                        ContentValues cv = new ContentValues();
                        for (AlbumEntity entity : dataList) {
                            // cv is cleared at the end of each pass, so collect = 2 is put again
                            // for every album; those values are used first to update the album row
                            // and, if the update touched no rows, to insert it.
                            cv.put("collect", 2);
                            int updateResult = AlbumEntity.update(getActivity(), entity, cv);

                            if (updateResult == 0) {
                                AlbumEntity.save(getActivity(), entity, cv);
                            }

                            // collect
                            UserCollectEntity collectEntity = new UserCollectEntity();
                            collectEntity.album_id = entity.albumId;
                            collectEntity._name = entity.name;
                            collectEntity.cover_url = entity.coverPic;
                            collectEntity.update_size = entity.updateSize;
                            collectEntity.custom_id = customerId;
                            collectEntity.update_time = System.currentTimeMillis();
                            // Looks for an existing collect row for this album and customer so a
                            // repeated sync does not add a duplicate; album 12 for customer 5
                            // gives the selection album_id=12 and custom_id =5.
                            Cursor cursor =
                                    DbService.query(getActivity(), "user_collect", null,
                                            "album_id=" + entity.albumId
                                                    + " and custom_id =" + customerId, null, null);

                            if (!cursor.moveToFirst()) {
                                // The same cv, still holding collect = 2, is handed to the
                                // user_collect insert.
                                UserCollectEntity.saveUserCollect(getActivity(), collectEntity, cv);
                            }
                            cursor.close();
                            cv.clear();
                        }
                        database.setTransactionSuccessful();

                    } catch (SQLException se) {
                        DebugUtil.logWarn(TAG, se.toString(), se);
                    } finally {
                        database.endTransaction();
                    }
                }
            } catch (JSONException e) {
                DebugUtil.logWarn(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Starts a sync only when a network is connected and no earlier SyncTask is pending or
     * running; a request during a running sync is dropped silently, and with no network only a
     * toast appears.
     */
    private void doSync() {
        boolean isConnected = NetworkUtils.isConnected(getActivity());
        if (isConnected) {
            if (mSyncTask == null || mSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // If no customer id has been read yet it is taken from the user table; with no
                // user row there is no one to sync for and the activity is finished.
                if (customerId == 0) {
                    Cursor c =
                            DbService.query(getActivity(), "user",
                                    new String[] {
                                        "uid"
                                    }, null,
                                    null, null);
                    if (c.moveToFirst()) {
                        customerId =
                                c.getInt(c
                                        .getColumnIndex("uid"));
                        mSyncTask = new SyncTask();
                        mSyncTask.execute(customerId);
                    } else {
                        getActivity().finish();
                    }
                } else {
                    mSyncTask = new SyncTask();
                    mSyncTask.execute(customerId);
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_network_tip), Toast.LENGTH_SHORT)
                    .show();

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onActivityCreated");

        options =
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.cover_loading)
                        .showImageForEmptyUri(R.drawable.img_collectandbuy_adddefault)
                        .showImageOnFail(R.drawable.cover_loading)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .build();

        // Tile sizes are proportions of a 720-pixel reference width: on 720 pixels width = 220,
        // height = 240 and GAP = 15; on 1080 they become 330, 360 and 22, integer division
        // dropping the .5.
        screenWidth = ViewUtils.getScreenWidth(getActivity());
        width = (screenWidth) * 220 / 720;
        height = (screenWidth) * 240 / 720;
        GAP = (screenWidth) * 15 / 720;

        // The adapter must be set before initLoader, because onLoadFinished calls
        // notifyDataSetChanged on it.
        mCollectAdapter = new CollectAdapter(getActivity());
        mListView.setAdapter(mCollectAdapter);

        // Id 0 is the id the tasks later pass to getLoader to force a reload.
        getLoaderManager().initLoader(0, null, this);

        initializePopup();
    }

    @Override
    public void onClick(View v) {
        // Handles two sources: the popup's delete text, and cover images whose tag is the
        // AlbumEntity bound in getView.
        Object tag = v.getTag();
        if (v == textDelete) {
            // With nothing selected only a toast is shown; otherwise a removal starts unless an
            // earlier UnCollectTask is still pending or running.
            if (checkedListData.size() <= 0) {
                Toast.makeText(this.getActivity(), "没有选中任何专辑", Toast.LENGTH_SHORT).show();
            }
            else if (mUnCollectTask == null || mUnCollectTask.getStatus() == AsyncTask.Status.FINISHED) {
                mUnCollectTask = new UnCollectTask();
                mUnCollectTask.execute();
            }
        }
        else {
            if (tag != null) {
                if (tag instanceof AlbumEntity) {
                    AlbumEntity clickAlbumEntity = (AlbumEntity) tag;
                    // The placeholder tile opens the album search; a real album opens its detail
                    // screen with its id and name as extras.
                    if (clickAlbumEntity.albumId == -1) {
                        Intent intent = new Intent(getActivity(), SearchAlbumActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    } else {
                        int albumId = clickAlbumEntity.albumId;
                        String name = clickAlbumEntity.name;
                        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
                        intent.putExtra("extra_albumid", albumId);
                        intent.putExtra("extra_albumname", name);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    }

                }
            }
        }
    }

    @Override
    public void onResume() {
        // Rereads the user's uid on every resume and restarts the loader only when it differs from
        // customerId, so the list follows a change of signed-in user; with an empty user table
        // nothing changes.
        super.onResume();
        Log.e("tag", "collectfragment ====onResume");

        Cursor c =
                DbService.query(getActivity(), "user",
                        new String[] {
                            "uid"
                        }, null,
                        null, null);
        if (c.moveToFirst()) {
            int uId = c.getInt(c.getColumnIndex("uid"));
            if (customerId != uId) {
                customerId = uId;
                // restartLoader is used rather than forceLoad because onCreateLoader captures
                // customerId into the query's selection argument when it builds the loader.
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Loads the collected albums again; the older shelf calls it after local albums were deleted.
     */
    public void reloadData() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        loadProgress.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        CursorLoader loader =
                new CursorLoader(getActivity(), UserCollectContentProvider.CONTENT_URI,
                        null,
                        "custom_id =?", new String[] {
                            String.valueOf(customerId)
                        },
                        "update_time  desc");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        if (cursor != null) {
            Log.e(TAG, "onLoadFinished count==" + cursor.getCount());
        }
        loadProgress.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mData.clear();
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                AlbumEntity albumEntity = new AlbumEntity();
                albumEntity.albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
                albumEntity.name = cursor.getString(cursor.getColumnIndex("_name"));
                albumEntity.updateSize = cursor.getInt(cursor.getColumnIndex("update_size"));
                albumEntity.coverPic = cursor.getString(cursor.getColumnIndex("cover_url"));
                Log.e(TAG,
                        albumEntity.name + "====" + albumEntity.updateSize + "=====" + albumEntity.coverPic);
                mData.add(albumEntity);
                cursor.moveToNext();
            }
        }
        // The placeholder with albumId -1 is always appended last; getView draws it as the add
        // tile and onClick sends it to the search screen.
        AlbumEntity albumEntity = new AlbumEntity();
        albumEntity.albumId = -1;
        albumEntity.name = "";
        albumEntity.updateSize = 0;
        albumEntity.coverPic = "";
        mData.add(albumEntity);

        entryItemList.clear();
        // Groups three at a time: the i = i + 2 step plus the loop's own increment advance i by
        // three. With four albums plus the placeholder (size 5), the first row takes indices 0, 1,
        // 2, i becomes 3, the second row takes 3 and 4, and the loop stops at 5.
        for (int i = 0; i < mData.size(); i++) {
            EntryItem entryItem = new EntryItem();
            entryItem.entityDataList.add(mData.get(i));
            if ((i + 1) < mData.size())
                entryItem.entityDataList.add(mData.get(i + 1));
            if ((i + 2) < mData.size())
                entryItem.entityDataList.add(mData.get(i + 2));
            i = i + 2;
            entryItemList.add(entryItem);
        }

        mCollectAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Each adapter position is one EntryItem of up to three albums; getView fills the three tile
     * slots of a row from it.
     */
    private class CollectAdapter extends BaseAdapter {
        private Context context;

        public CollectAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return entryItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return entryItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryItem entryItem = (EntryItem)getItem(position);

            HorizontalViewHolder holder = null;
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(getActivity()).inflate(R.layout.collectandbuy_list_item,
                                parent, false);
                LinearLayout mfv1 = (LinearLayout)convertView.findViewById(R.id.first_category);
                ImageView mIv1 = (ImageView)convertView.findViewById(R.id.item1_cover);
                LinearLayout mfv1_1 = (LinearLayout)convertView.findViewById(R.id.line_title_1);
                TextView mTv1 = (TextView)convertView.findViewById(R.id.item1_title);
                TextView mTv1_1 = (TextView)convertView.findViewById(R.id.item1_updatesize);
                CheckBox checkbox_1 = (CheckBox)convertView.findViewById(R.id.checkbox_item_1);

                LinearLayout mfv2 = (LinearLayout)convertView.findViewById(R.id.sec_category);
                ImageView mIv2 = (ImageView)convertView.findViewById(R.id.item2_cover);
                LinearLayout mfv2_2 = (LinearLayout)convertView.findViewById(R.id.line_title_2);
                TextView mTv2 = (TextView)convertView.findViewById(R.id.item2_title);
                TextView mTv2_2 = (TextView)convertView.findViewById(R.id.item2_updatesize);
                CheckBox checkbox_2 = (CheckBox)convertView.findViewById(R.id.checkbox_item_2);

                LinearLayout mfv3 = (LinearLayout)convertView.findViewById(R.id.third_category);
                ImageView mIv3 = (ImageView)convertView.findViewById(R.id.item3_cover);
                LinearLayout mfv3_3 = (LinearLayout)convertView.findViewById(R.id.line_title_3);
                TextView mTv3 = (TextView)convertView.findViewById(R.id.item3_title);
                TextView mTv3_3 = (TextView)convertView.findViewById(R.id.item3_updatesize);
                CheckBox checkbox_3 = (CheckBox)convertView.findViewById(R.id.checkbox_item_3);

                holder = new HorizontalViewHolder();
                holder.mfv1 = mfv1;
                holder.mfv2 = mfv2;
                holder.mfv3 = mfv3;

                holder.mfv1_1 = mfv1_1;
                holder.mfv2_2 = mfv2_2;
                holder.mfv3_3 = mfv3_3;

                holder.mIv1 = mIv1;
                holder.mIv2 = mIv2;
                holder.mIv3 = mIv3;
                holder.mTv1 = mTv1;
                holder.mTv2 = mTv2;
                holder.mTv3 = mTv3;
                holder.mTv1_1 = mTv1_1;
                holder.mTv2_2 = mTv2_2;
                holder.mTv3_3 = mTv3_3;
                holder.checkbox_1 = checkbox_1;
                holder.checkbox_2 = checkbox_2;
                holder.checkbox_3 = checkbox_3;

                LinearLayout.LayoutParams mLp1 =
                        (LinearLayout.LayoutParams)holder.mfv1.getLayoutParams();
                mLp1.width = width;
                // Each tile is one cover height plus a title strip of screenWidth * 80 / 720; on a
                // 720-pixel screen that is 220 by 320 pixels.
                mLp1.height = height + (screenWidth) * 80 / 720;
                holder.mfv1.setLayoutParams(mLp1);

                LinearLayout.LayoutParams mLp2 =
                        (LinearLayout.LayoutParams)holder.mfv2.getLayoutParams();
                mLp2.width = width;
                mLp2.height = height + (screenWidth) * 80 / 720;
                // Only the second and third tiles get a left margin; on a 720-pixel screen 3 × 220
                // plus two gaps of 15 plus the row's left and right padding of 15 each adds up to
                // exactly 720.
                mLp2.leftMargin = GAP;
                holder.mfv2.setLayoutParams(mLp2);

                LinearLayout.LayoutParams mLp3 =
                        (LinearLayout.LayoutParams)holder.mfv3.getLayoutParams();
                mLp3.width = width;
                mLp3.height = height + (screenWidth) * 80 / 720;
                mLp3.leftMargin = GAP;
                holder.mfv3.setLayoutParams(mLp3);

                LinearLayout.LayoutParams ivLp =
                        (LinearLayout.LayoutParams)holder.mIv1.getLayoutParams();
                // One LayoutParams object is shared by all three covers: 6 pixels narrower and 3
                // shorter than the tile, with a 3-pixel top margin, so 214 by 237 on a 720-pixel
                // screen.
                ivLp.width = width - 6;
                ivLp.height = height - 3;
                ivLp.topMargin = 3;

                holder.mIv1.setLayoutParams(ivLp);
                holder.mIv2.setLayoutParams(ivLp);
                holder.mIv3.setLayoutParams(ivLp);

                LinearLayout.LayoutParams llLp =
                        (LinearLayout.LayoutParams)holder.mfv1_1.getLayoutParams();
                // The title strip params are likewise shared by the three strips: tile width, and
                // 80 pixels tall on a 720-pixel screen.
                llLp.width = width;
                llLp.height = (screenWidth) * 80 / 720;

                holder.mfv1_1.setLayoutParams(llLp);
                holder.mfv2_2.setLayoutParams(llLp);
                holder.mfv3_3.setLayoutParams(llLp);

                holder.mfv1_1.setPadding(GAP, 0, 0, 0);
                holder.mfv2_2.setPadding(GAP, 0, 0, 0);
                holder.mfv3_3.setPadding(GAP, 0, 0, 0);

                convertView.setTag(holder);
            }
            else {
                holder = (HorizontalViewHolder)convertView.getTag();
            }
            final AlbumEntity firstEntity = entryItem.entityDataList.get(0);
            // The placeholder tile shows only the add image, with checkbox and title hidden, and
            // still gets the click listener so it can open the search screen.
            if (firstEntity.albumId == -1) {
                holder.checkbox_1.setVisibility(View.GONE);
                holder.mfv1_1.setVisibility(View.GONE);
                holder.mTv1.setVisibility(View.GONE);
                holder.mTv1_1.setVisibility(View.GONE);
                holder.mIv1.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.img_collectandbuy_adddefault));
                holder.mIv1.setTag(firstEntity);
                holder.mIv1.setOnClickListener(CollectFragment.this);
            } else {
                if (nowEditStatus == 1) {
                    holder.checkbox_1.setVisibility(View.VISIBLE);
                    // The listener is removed before setChecked so restoring a recycled checkbox's
                    // state does not run a listener bound to another album and change
                    // checkedListData; the listener for this album is attached just after.
                    holder.checkbox_1.setOnCheckedChangeListener(null);
                    holder.checkbox_1.setChecked(checkedListData.contains(firstEntity));
                    holder.checkbox_1.setBackground(getActivity().getResources().getDrawable(
                            checkedListData.contains(firstEntity) ? R.drawable.album_choosed : R.drawable.album_unchoosed));
                } else {
                    // Outside edit mode the box is hidden and unchecked.
                    holder.checkbox_1.setVisibility(View.GONE);
                    holder.checkbox_1.setChecked(false);
                }

                // Checking adds the album to checkedListData and unchecking removes it; afterwards
                // the popup background and the delete text's clickability follow whether anything
                // is selected.
                holder.checkbox_1
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    checkedListData.add(firstEntity);
                                    buttonView.setBackground(getActivity().getResources()
                                            .getDrawable(R.drawable.album_choosed));
                                } else {
                                    checkedListData.remove(firstEntity);
                                    buttonView.setBackground(getActivity().getResources()
                                            .getDrawable(R.drawable.album_unchoosed));
                                }

                                if (checkedListData.size() > 0){
                                    popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_select));
                                    textDelete.setClickable(true);
                                }
                                else{
                                    popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_default));
                                    textDelete.setClickable(false);
                                }
                            }
                        });

                holder.mfv1_1.setVisibility(View.VISIBLE);
                holder.mTv1.setVisibility(View.VISIBLE);
                holder.mTv1_1.setVisibility(View.VISIBLE);
                holder.mTv1.setText(firstEntity.name);
                // The update count is shown with the suffix 话 appended.
                holder.mTv1_1.setText(firstEntity.updateSize + "话");
                // Covers load through the shared ImageLoader with the options built in
                // onActivityCreated.
                ImageLoader.getInstance().displayImage(firstEntity.coverPic, holder.mIv1, options);
                holder.mIv1.setTag(firstEntity);
                holder.mIv1.setOnClickListener(CollectFragment.this);
            }
            // Slots two and three repeat the first slot's binding; a slot with no album is made
            // INVISIBLE rather than GONE, so it keeps its space in the row.
            if (entryItem.entityDataList.size() >= 2) {
                holder.mfv2.setVisibility(View.VISIBLE);
                final AlbumEntity secEntity = entryItem.entityDataList.get(1);
                if (secEntity.albumId == -1) {
                    holder.checkbox_2.setVisibility(View.GONE);
                    holder.mfv2_2.setVisibility(View.GONE);
                    holder.mTv2.setVisibility(View.GONE);
                    holder.mTv2_2.setVisibility(View.GONE);
                    holder.mIv2.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.img_collectandbuy_adddefault));
                    holder.mIv2.setTag(secEntity);
                    holder.mIv2.setOnClickListener(CollectFragment.this);
                } else {
                    if (nowEditStatus == 1) {
                        holder.checkbox_2.setVisibility(View.VISIBLE);
                        holder.checkbox_2.setOnCheckedChangeListener(null);
                        holder.checkbox_2.setChecked(checkedListData.contains(secEntity));
                        holder.checkbox_2.setBackground(getActivity().getResources().getDrawable(
                                checkedListData.contains(secEntity) ? R.drawable.album_choosed : R.drawable.album_unchoosed));
                    } else {
                        holder.checkbox_2.setVisibility(View.GONE);
                        holder.checkbox_2.setChecked(false);
                    }
                    holder.checkbox_2
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    if (isChecked) {
                                        checkedListData.add(secEntity);
                                        buttonView.setBackground(getActivity().getResources()
                                                .getDrawable(R.drawable.album_choosed));
                                    } else {
                                        checkedListData.remove(secEntity);
                                        buttonView.setBackground(getActivity().getResources()
                                                .getDrawable(R.drawable.album_unchoosed));
                                    }

                                    if (checkedListData.size() > 0){
                                        popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_select));
                                        textDelete.setClickable(true);
                                    }
                                    else{
                                        popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_default));
                                        textDelete.setClickable(false);
                                    }
                                }
                            });

                    holder.mfv2_2.setVisibility(View.VISIBLE);
                    holder.mTv2.setVisibility(View.VISIBLE);
                    holder.mTv2_2.setVisibility(View.VISIBLE);
                    holder.mTv2.setText(secEntity.name);
                    holder.mTv2_2.setText(secEntity.updateSize + "话");
                    ImageLoader.getInstance()
                            .displayImage(secEntity.coverPic, holder.mIv2, options);
                    holder.mIv2.setTag(secEntity);
                    holder.mIv2.setOnClickListener(CollectFragment.this);
                }

                if (entryItem.entityDataList.size() >= 3) {
                    holder.mfv3.setVisibility(View.VISIBLE);
                    final AlbumEntity thirdEntity = entryItem.entityDataList.get(2);
                    if (thirdEntity.albumId == -1) {
                        holder.checkbox_3.setVisibility(View.GONE);
                        holder.mfv3_3.setVisibility(View.GONE);
                        holder.mTv3.setVisibility(View.GONE);
                        holder.mTv3_3.setVisibility(View.GONE);
                        holder.mIv3.setImageDrawable(context.getResources().getDrawable(
                                R.drawable.img_collectandbuy_adddefault));
                        holder.mIv3.setTag(thirdEntity);
                        holder.mIv3.setOnClickListener(CollectFragment.this);
                    } else {
                        if (nowEditStatus == 1) {
                            holder.checkbox_3.setVisibility(View.VISIBLE);
                            holder.checkbox_3.setOnCheckedChangeListener(null);
                            holder.checkbox_3.setChecked(checkedListData.contains(thirdEntity));
                            holder.checkbox_3.setBackground(getActivity().getResources().getDrawable(
                                    checkedListData.contains(thirdEntity) ? R.drawable.album_choosed : R.drawable.album_unchoosed));
                        } else {
                            holder.checkbox_3.setVisibility(View.GONE);
                            holder.checkbox_3.setChecked(false);
                        }
                        holder.checkbox_3
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                 boolean isChecked) {
                                        if (isChecked) {
                                            checkedListData.add(thirdEntity);
                                            buttonView.setBackground(getActivity().getResources()
                                                    .getDrawable(R.drawable.album_choosed));
                                        } else {
                                            checkedListData.remove(thirdEntity);
                                            buttonView.setBackground(getActivity().getResources()
                                                    .getDrawable(R.drawable.album_unchoosed));
                                        }

                                        if (checkedListData.size() > 0){
                                            popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_select));
                                            textDelete.setClickable(true);
                                        }
                                        else{
                                            popup.getContentView().setBackgroundColor(getActivity().getResources().getColor(R.color.deletepop_bg_default));
                                            textDelete.setClickable(false);
                                        }
                                    }
                                });

                        holder.mfv3_3.setVisibility(View.VISIBLE);
                        holder.mTv3.setVisibility(View.VISIBLE);
                        holder.mTv3_3.setVisibility(View.VISIBLE);
                        holder.mTv3.setText(thirdEntity.name);
                        holder.mTv3_3.setText(thirdEntity.updateSize + "话");
                        ImageLoader.getInstance().displayImage(thirdEntity.coverPic, holder.mIv3,
                                options);
                        holder.mIv3.setTag(thirdEntity);
                        holder.mIv3.setOnClickListener(CollectFragment.this);
                    }
                } else {
                    holder.mfv3.setVisibility(View.INVISIBLE);
                }

            } else {
                holder.mfv2.setVisibility(View.INVISIBLE);
                holder.mfv3.setVisibility(View.INVISIBLE);
            }

            // Only the first row gets top padding, so later rows are separated by the GAP / 2
            // bottom padding alone (7 pixels when GAP is 15).
            if (position == 0) {
                convertView.setPadding(GAP, GAP, GAP, GAP / 2);
            } else {
                convertView.setPadding(GAP, 0, GAP, GAP / 2);
            }
            return convertView;
        }

    }

    /**
     * Holds one row's views for its three tiles (container, cover, title strip, title, update
     * count and checkbox each), so a recycled row skips findViewById.
     */
    static class HorizontalViewHolder {
        LinearLayout mfv1;

        LinearLayout mfv2;

        LinearLayout mfv3;

        LinearLayout mfv1_1;

        LinearLayout mfv2_2;

        LinearLayout mfv3_3;

        ImageView mIv1;

        ImageView mIv2;

        ImageView mIv3;

        TextView mTv1;

        TextView mTv2;

        TextView mTv3;

        TextView mTv1_1;

        TextView mTv2_2;

        TextView mTv3_3;

        CheckBox checkbox_1, checkbox_2, checkbox_3;

    }

    static class ViewHolder {
        public ImageView coverIv;

        public TextView albumNameTv;

        public TextView updateDetailTv;

        public TextView readDetailTv;

        public CheckBox operationCb;
    }

    /**
     * One list row: up to three consecutive albums from mData; it reports false from isHead.
     */
    static class EntryItem implements RecommendFragment.Item {

        public ArrayList<AlbumEntity> entityDataList = new ArrayList<AlbumEntity>();

        @Override
        public boolean isHead() {
            return false;
        }

    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, 55 dp gives 55 × 2.0 + 0.5 = 110.5,
     * truncated to 110.
     */
    public int dp2Px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Runs doSync for each SYNC_COLLECTLIST broadcast; doSync itself drops the request while a
     * sync is still running.
     */
    public class SyncCollectListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            doSync();
        }

    }

    /**
     * Sets edit mode from the broadcast extra: 1 shows the delete popup at the bottom of the list,
     * any other value hides it. The adapter is then redrawn so checkboxes appear or disappear.
     */
    public class SelectDeleteCollectListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            nowEditStatus = intent.getIntExtra("nowEditStatus", 0);
            if (nowEditStatus == 1){
                if (null == popup){
                    initializePopup();
                }
                // The y offset is minus the popup's own 55 dp height.
                popup.showAtLocation(mListView, Gravity.BOTTOM, 0, -dp2Px(getActivity(), 55));
            }
            else{
                if (null != popup){
                    if (popup.isShowing()){
                        popup.dismiss();
                    }
                }
            }

            mCollectAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The removal task last started; onClick checks its status so a new one only starts when none
     * is pending or running.
     */
    UnCollectTask mUnCollectTask;

    /**
     * Removes the selected albums from the collection: the worker step updates album rows and
     * deletes user_collect rows, then the main-thread step starts a CollectTask for the removed
     * ids, reloads the list, sends a broadcast that deletion finished and leaves edit mode.
     */
    class UnCollectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Ids of the albums being removed, later joined with commas for CollectTask.
         */
        private ArrayList<Integer> copiedList = new ArrayList<Integer>();

        /**
         * Keys of the user_collect rows to delete: album id plus customer id.
         */
        private ArrayList<UserCollectEntity> secectLIst = new ArrayList<UserCollectEntity>();

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (copiedList.size() > 0){
                // A CollectTask starts only when no earlier one is pending or running; otherwise
                // these ids are not passed on. For ids 12 and 7 it is built with "12,7" and
                // executed with customerId and 0.
                if (mCollectTask == null || mCollectTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mCollectTask =
                            new CollectTask(TextUtils.join(",", copiedList));
                    mCollectTask.execute(customerId, 0);
                }

            }

            hideProgressDialog();
            // The forced reload redraws every row through onLoadFinished, so the checkboxes
            // disappear once it completes with nowEditStatus reset below.
            getLoaderManager().getLoader(0).forceLoad();

            Intent intent = new Intent("com.dorvalor.android.cartoon.main.deletefinish");
            getActivity().sendBroadcast(intent);

            if (null != popup){
                if (popup.isShowing()){
                    popup.dismiss();
                }
            }
            nowEditStatus = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.cancel_collecting));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Same lazy customer lookup as in doSync, here on the worker thread.
            if (customerId == 0) {
                Cursor c =
                        DbService.query(getActivity(), "user",
                                new String[] {
                                    "uid"
                                }, null, null, null);
                if (c.moveToFirst()) {
                    customerId =
                            c.getInt(c.getColumnIndex("uid"));
                }
                else{
                    getActivity().finish();
                }
            }

            // The selection is copied into two task-owned lists first, so the database writes and
            // onPostExecute work from those copies.
            for (AlbumEntity entity : checkedListData) {
                copiedList.add(entity.albumId);

                UserCollectEntity uk = new UserCollectEntity();
                uk.album_id = entity.albumId;
                uk.custom_id = customerId;
                secectLIst.add(uk);
            }

            if (copiedList.size() > 0) {
                SQLiteDatabase database = null;
                try {
                    database =
                            DatabaseHelper.getInstance(
                                    getActivity().getApplicationContext()).getWritableDatabase();
                    // As in the sync, all writes share one transaction. An SQLException returns
                    // early: setTransactionSuccessful is skipped so endTransaction rolls back,
                    // checkedListData is not cleared, and onPostExecute still runs with copiedList
                    // already filled.
                    database.beginTransaction();
                    ContentValues cv = new ContentValues();
                    // Each selected album's row is set to collect = 1, matched by album_id.
                    cv.put("collect", 1);
                    for (Integer albumid : copiedList){
                        DbService.update(getActivity().getApplicationContext(),
                                "album", cv,
                                "album_id=?", new String[] {
                                    String.valueOf(albumid)
                                });
                    }

                    for (UserCollectEntity uk : secectLIst) {
                        UserCollectEntity.deleteUserCollect(getActivity().getApplicationContext(), uk);
                    }

                    database.setTransactionSuccessful();
                } catch (SQLException se) {
                    return null;
                } finally {
                    database.endTransaction();
                }

            }

            // Emptying the selection here means the next edit session starts with every box
            // unchecked.
            checkedListData.clear();

            return null;
        }
    }

}

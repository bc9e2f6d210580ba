/*
 * Lists the albums stored in the local album table, loads them off the UI thread with a nested
 * AsyncTaskLoader, and lets the user select albums and delete them along with their episode rows
 * and files. A single options menu item cycles through three selection states. These states decide
 * whether checkboxes appear and whether a row click opens DetailActivity or toggles that row's
 * selection. Deletion runs on a cached thread pool and, when it finishes or throws, posts an empty
 * message to a Handler created by the loader. That handler dismisses the progress dialog, triggers
 * a reload, clears the selection and tells the host activity to reload collections. The fragment,
 * loader and adapter share mData, mDataSelected and currentMenuState, and mDataSelected is meant
 * to line up with mData by position.
 */
package com.dorvalor.rocket.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.activity.DetailActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance serves as the loader callbacks, the list's item listener and the delete view's
 * click listener, wired in onCreateView and onActivityCreated.
 */
public class LocalFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ArrayList<Album>>, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = LocalFragment.class.getSimpleName();

    /**
     * INITIALIZE also serves as the loader id passed to initLoader.
     */
    private static final int INITIALIZE = 0;
    private static final int CHOOSE_SELECTED = 1;
    private static final int CHOOSE_ALL = 2;
    /**
     * Holds the albums from the last finished load, newest lastupdate first. It stays null until
     * onLoadFinished runs, and the loader checks that null to decide whether to force a load.
     */
    private ArrayList<Album> mData;
    private LocalListLoader.LocalAdapter mAdapter;
    private ListView mLv;
    private View mLoadingView;
    private View mDeleteAlbumView;

    /**
     * Changed only in onOptionsItemSelected, and no method here sets it back to INITIALIZE; the
     * adapter shows checkboxes for any value above INITIALIZE.
     */
    private int currentMenuState = INITIALIZE;// 初始操作，1.已选操作，2.全选操作

    /**
     * Set on the worker thread when a selected album has collect 2 or 4 and never reset, so the
     * server call also depends on that run's collectList being non-null.
     */
    private boolean needNotifyServerUnCollect = false;

    /**
     * The host activity must implement this, because the handler casts getActivity() to it after
     * each deletion.
     */
    public interface NeedReloadCollect {
        public void notifyCollect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_layout, container, false);

        // The adapter is attached later in showContents, once data has arrived.
        mLv = (ListView) view.findViewById(R.id.local_list);
        mLoadingView = view.findViewById(R.id.loading);
        mDeleteAlbumView = view.findViewById(R.id.delete_album_lv);

        mDeleteAlbumView.setOnClickListener(this);
        mLv.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        DebugUtil.verbose(TAG, "onCreateOptionsMenu");

        // The menu can be rebuilt at any time, so the icon is restored from currentMenuState
        // rather than kept from the last setIcon call.
        inflater.inflate(R.menu.delete_album_men, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_delete);
        switch (currentMenuState) {
        case CHOOSE_SELECTED:
            menuItem.setIcon(R.drawable.choose_menu);
            break;
        case CHOOSE_ALL:
            menuItem.setIcon(R.drawable.all_slected_menu);
            break;
        default:
            menuItem.setIcon(R.drawable.delete);
            break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.verbose(TAG, "onActivityCreated");
        // After a configuration change initLoader returns the existing loader, which still points
        // at the old fragment. Repointing it and calling onStartLoading creates a new innerHandler
        // for this instance and, because mData is null here, forces a fresh load.
        LocalListLoader loader = (LocalListLoader) getLoaderManager().initLoader(INITIALIZE, null, this);
        if (loader.mFragment != this) {
            loader.mFragment = this;
            if (loader.isStarted()) {
                loader.onStartLoading();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtil.verbose(TAG, "onCreate");
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * 关闭pb
     */
    protected void dissmissProgressDialog() {
        // Dropping the reference makes showProgressDialog build a new dialog next time; a dialog
        // that exists but is hidden is kept.
        if (pb != null && pb.isShowing()) {
            pb.dismiss();
            pb = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        DebugUtil.verbose(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_delete) {
            // The first step needs an adapter on the list, and the adapter is set only after mData
            // has been loaded. Each press then moves INITIALIZE to CHOOSE_SELECTED,
            // CHOOSE_SELECTED to CHOOSE_ALL, and CHOOSE_ALL back to CHOOSE_SELECTED.
            if (currentMenuState == INITIALIZE && mLv != null && mLv.getAdapter() != null) {
                item.setIcon(R.drawable.choose_menu);
                currentMenuState = CHOOSE_SELECTED;
                showDeleteButton();
                // 刷新提示选择的Item
                mDataSelected = new ArrayList<LocalFragment.BooleanWrapper>();
                // One false flag per album keeps positions aligned, so three albums give three
                // unselected flags.
                for (int i = 0; i < mData.size(); i++) {
                    mDataSelected.add(new BooleanWrapper());
                }
                mAdapter.notifyDataSetChanged();
            } else if (currentMenuState == CHOOSE_SELECTED) {
                item.setIcon(R.drawable.all_slected_menu);
                currentMenuState = CHOOSE_ALL;
                for (BooleanWrapper i : mDataSelected) {
                    i.isSelected = true;
                }
                mAdapter.notifyDataSetChanged();
            } else if (currentMenuState == CHOOSE_ALL) {
                item.setIcon(R.drawable.choose_menu);
                currentMenuState = CHOOSE_SELECTED;
                for (BooleanWrapper i : mDataSelected) {
                    i.isSelected = false;
                }
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // Any other item falls through to the default handling, and its result is returned.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void showDeleteButton() {
        mDeleteAlbumView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<ArrayList<Album>> onCreateLoader(int id, Bundle args) {
        // This runs only when no loader with this id exists, so the loading view shows on the
        // first load but not when an existing loader is reused.
        showLoading();
        return new LocalListLoader(getActivity(), this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Album>> loader, ArrayList<Album> data) {
        // The list is replaced as a whole; showContents then brings the selection flags and the
        // views up to date.
        mData = data;
        showContents();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Album>> loader) {
    }

    private void showLoading() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call creates the adapter; later calls reuse it and only append flags and refresh.
     */
    private void showContents() {
        DebugUtil.verbose(TAG, "showContents()");
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }

        if (mAdapter == null) {
            mAdapter = new LocalListLoader.LocalAdapter(this);
            mLv.setAdapter(mAdapter);
        } else {
            // Flags are appended, not rebuilt. After a deletion the handler has already cleared
            // the list, so it ends with one flag per reloaded album.
            if (mDataSelected != null) {
                for (int i = 0; i < mData.size(); i++) {
                    mDataSelected.add(new BooleanWrapper());
                }
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Being static, the loader holds no implicit fragment reference; mFragment is set explicitly
     * and repointed by onActivityCreated.
     */
    static class LocalListLoader extends AsyncTaskLoader<ArrayList<Album>> {
        LocalFragment mFragment;

        public LocalListLoader(Context context, LocalFragment fragment) {
            super(context);
            mFragment = fragment;
        }

        @Override
        public ArrayList<Album> loadInBackground() {
            // Runs on a background thread. An empty table gives an empty list, because an empty
            // cursor reports isAfterLast right after moveToFirst.
            ArrayList<Album> list = new ArrayList<Album>();
            Cursor cursor = DbService.query("album", Album.PROJECTION, null, null, "lastupdate desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(new Album(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }

        @Override
        protected void onStartLoading() {
            // The handler is created once per fragment instance. Since this runs on the main
            // thread, the Handler binds to the main looper and handleMessage runs there. It reads
            // the loader's mFragment when the message arrives, so it follows any repointing.
            if (mFragment.innerHandler == null) {
                mFragment.innerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        mFragment.dissmissProgressDialog();
                        // While the loader is started this forces a new load; otherwise it sets
                        // the flag that takeContentChanged reads on the next start.
                        onContentChanged();
                        mFragment.mDataSelected.clear();
                        ((NeedReloadCollect) mFragment.getActivity()).notifyCollect();
                    }
                };
            }

            // A database load happens only when nothing has been loaded yet or the content changed
            // while stopped; otherwise a restart keeps the current mData.
            if (mFragment.mData == null || takeContentChanged()) {
                DebugUtil.verbose(TAG, "onStartLoading() force refresh");
                forceLoad();
            }
        }

        /**
         * Although nested in the loader, the adapter reads only fragment state, and the enclosing
         * fragment can still reach its private constructor.
         */
        private static class LocalAdapter extends BaseAdapter {

            private LocalFragment mFragment;

            public LocalAdapter(LocalFragment fragment) {
                mFragment = fragment;
            }

            @Override
            public int getCount() {
                // Reports zero rows until the first load finishes.
                return mFragment.mData == null ? 0 : mFragment.mData.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position boxed as an Integer rather than the Album.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.album_shelves_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.cover);
                    holder.tv1 = (TextView) convertView.findViewById(R.id.title);
                    holder.tv2 = (TextView) convertView.findViewById(R.id.author);
                    holder.tv4 = (TextView) convertView.findViewById(R.id.popular);
                    holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
                    convertView.setTag(holder);

                    // Sizes scale with screen width and are set only when a row is first inflated;
                    // recycled rows keep them. At 720 px wide the row is 243 px tall and the cover
                    // 160 by 213; at 1080 px these become 364, 240 and 319 after integer division.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MyApplication.sScreenWidth * 243 / 720);
                    convertView.setLayoutParams(lp);

                    LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(MyApplication.sScreenWidth * 160 / 720, MyApplication.sScreenWidth * 213 / 720);
                    ivLp.leftMargin = (int) mFragment.getActivity().getResources().getDimension(R.dimen.application_margin);
                    holder.iv.setLayoutParams(ivLp);
                }
                ViewHolder holder = (ViewHolder) convertView.getTag();
                Album album = mFragment.mData.get(position);
                // The shared image worker gets its placeholder set on every bind, just before this
                // row's cover load starts.
                MyApplication.INSTANCE.imageWorker.setLoadingImage(R.drawable.cover_loading);
                MyApplication.INSTANCE.imageWorker.loadImage(album.coverUrl, holder.iv);
                holder.tv1.setText(album.name);
                holder.tv2.setText(mFragment.getString(R.string.author, album.author));
                holder.tv4.setText(String.valueOf(album.popular));
                // Checkboxes show in both CHOOSE_SELECTED and CHOOSE_ALL.
                if (mFragment.currentMenuState > INITIALIZE) {
                    holder.cb.setVisibility(View.VISIBLE);
                } else {
                    holder.cb.setVisibility(View.GONE);
                }
                // This guard covers INITIALIZE, where mDataSelected may be null, and a flag list
                // shorter than mData.
                if (mFragment.mDataSelected != null && position < mFragment.mDataSelected.size()) {

                    // The view's selected state is used here, and onItemClick reads the same state
                    // back to toggle the flag.
                    holder.cb.setSelected(mFragment.mDataSelected.get(position).isSelected);
                }
                return convertView;
            }
        }
    }

    /**
     * A mutable flag object, so menu actions and clicks can update entries in place without
     * replacing list elements.
     */
    class BooleanWrapper {

        public BooleanWrapper() {
            super();
        }

        public boolean isSelected = false;
    }

    /**
     * Cached on each row view through setTag, so findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        ImageView iv;
        TextView tv1;
        TextView tv2;
        TextView tv4;
        CheckBox cb;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In INITIALIZE a click opens the album's details and passes its id and name as extras; in
        // either selection state it toggles a flag instead.
        if (currentMenuState == INITIALIZE) {
            if (position < mData.size()) {
                Album a = mData.get(position);
                Intent i = new Intent(getActivity(), DetailActivity.class);
                i.putExtra("extra_albumid", a.albumId);
                i.putExtra("extra_albumname", a.name);
                startActivity(i);
            }
        } else if (position < mDataSelected.size()) {
            ViewHolder vh = (ViewHolder) view.getTag();
            // The flag becomes the inverse of what the checkbox currently shows, and
            // notifyDataSetChanged redraws the row from the flag.
            mDataSelected.get(position).isSelected = !vh.cb.isSelected();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created lazily by showProgressDialog and cleared by dissmissProgressDialog.
     */
    ProgressDialog pb;
    /**
     * Null until selection mode is first entered; entry i is the selection flag for mData.get(i).
     */
    ArrayList<BooleanWrapper> mDataSelected;
    Handler innerHandler;
    /**
     * shutdownNow in onDestroy interrupts a running deletion, and the worker checks that interrupt
     * between albums.
     */
    ExecutorService threadManager = Executors.newCachedThreadPool();

    @Override
    public void onClick(View v) {
        deleteSelectedAlbum();
    }

    private void deleteSelectedAlbum() {
        boolean isHasSelected = false;
        for (int i = 0; i < mDataSelected.size(); i++) {
            if (mDataSelected.get(i).isSelected) {
                isHasSelected = true;
                break;
            }
        }
        // isHasSelected can only be true when the list is non-empty, so it is what decides between
        // deleting and showing the toast.
        if (mDataSelected.size() != 0 && isHasSelected) {
            showProgressDialog();
            threadManager.execute(new Runnable() {

                @Override
                public void run() {
                    // This runs on a pool thread and reads mData and mDataSelected there, indexing
                    // both by mData's size.
                    ArrayList<Album> selectedList = new ArrayList<Album>();
                    ArrayList<Long> collectList = null;
                    // 获取所有选中的Album
                    for (int i = 0; i < mData.size(); i++) {
                        if (mDataSelected.get(i).isSelected) {
                            Album a = mData.get(i);
                            selectedList.add(a);
                            // Only albums with collect 2 or 4 are gathered for the server call.
                            if (a.collect == 2 || a.collect == 4) {
                                needNotifyServerUnCollect = true;
                                if (collectList == null) {
                                    collectList = new ArrayList<Long>();
                                }
                                collectList.add(a.albumId);
                            }
                        }
                    }
                    // 遍历Album
                    ArrayList<Long> ids = new ArrayList<Long>();
                    try {
                        for (Album a : selectedList) {
                            // If interrupted, the worker returns without sending a message, and
                            // onDestroy then dismisses the dialog.
                            if (Thread.currentThread().isInterrupted()) {
                                DebugUtil.verbose(TAG, "interrupted");
                                return;
                            }
                            // For each album, each episode's work directory is deleted first, then
                            // its episode rows in one statement, then the album row. The episode
                            // ids are read while their rows still exist, and the ids list is
                            // reused from album to album.
                            ids.clear();
                            // 1.先删除对应TABLE_EPISODE中属于该Album的剧集
                            Cursor cursor = DbService.query("episode", Episode.PROJECTION, "album_id" + "=?", new String[] { String.valueOf(a.albumId) }, "_order"
                                    + " ASC");
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                Episode episode = new Episode(cursor);
                                ids.add(episode.episodeId);
                                deleteFileByEpisodeId(episode.episodeId);

                                cursor.moveToNext();
                            }
                            cursor.close();
                            deleteEpisodeDBData(ids);
                            deleteAlbumInDB(a);
                        }
                        // 通知服务器，删除收藏
                        if (needNotifyServerUnCollect && collectList != null) {
                            // The server is called once with every gathered id, after all local
                            // deletions.
                            notifyDeleteCollectAlbum(collectList);
                        }
                        // 取消UI
                        if (innerHandler != null) {
                            // A single message after all albums drives the dialog dismissal, the
                            // reload and the collection refresh on the main thread.
                            innerHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // An exception stops work at the current album, leaving earlier albums
                        // deleted, and still sends the message so the UI reloads.
                        e.printStackTrace();
                        if (innerHandler != null) {
                            innerHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });

        } else {
            showToastNoSelected();
        }
    }

    private void showProgressDialog() {
        // The dialog is reused until dissmissProgressDialog clears it.
        if (pb == null) {
            initializePb();
        }
        pb.show();
    }

    private void initializePb() {
        pb = new ProgressDialog(getActivity());
        pb.setMessage(getString(R.string.delete_processing));
        // Touching outside the dialog does not cancel it, but back does. Cancelling finishes the
        // host activity, which leads to onDestroy interrupting the worker.
        pb.setCanceledOnTouchOutside(false);
        pb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                DebugUtil.verbose(TAG, "dialog canceld");
                getActivity().finish();
            }
        });
    }

    private void notifyDeleteCollectAlbum(ArrayList<Long> collectList) {
        // Ids 3 and 8 are joined as "3,8". The last argument, 0, is passed to NetApi.collect as
        // is, and the response is only logged.
        String ids = TextUtils.join(",", collectList);
        DebugUtil.verbose(TAG, "notifyDeleteCollectAlbum collectList ids=" + ids);
        String returnedResult = NetApi.collect(MyApplication.UID, MyApplication.UUID, ids, 0);
        DebugUtil.verbose(TAG, returnedResult);
    }

    private void deleteAlbumInDB(Album a) {
        DebugUtil.verbose(TAG, "deleteAlbumInDB id=" + a.albumId);
        // The album id is bound as a selection argument.
        DbService.delete("album", "album_id" + "=?", new String[] { String.valueOf(a.albumId) });
    }

    private void deleteEpisodeDBData(ArrayList<Long> ids) {
        DebugUtil.verbose(TAG, "deleteEpisodeDBData ids=" + ids);
        // Ids [5, 7] produce the clause "eid in(5, 7)"; the values are longs, so they are
        // formatted straight into the clause with no bound arguments.
        String s = TextUtils.join(", ", ids);
        String where = String.format("eid in(%s)", s);
        DbService.delete("episode", where, null);
    }

    private void deleteFileByEpisodeId(long episodeId) {
        // Each episode has its own work directory, looked up by id and removed by path.
        File file = DorvalorStorageManager.getWorkDir(episodeId);
        FileUtils.deleteByPath(file.getAbsolutePath());
    }

    private void showToastNoSelected() {
        // Shown when the delete view is pressed and no flag is set.
        Toast.makeText(getActivity(), R.string.delete_no_selcted, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.verbose(TAG, "onDestroy()");

        // Interrupting the worker first and then removing any pending message keeps the handler
        // from touching the dialog, selection or activity of a destroyed fragment.
        threadManager.shutdownNow();
        if (innerHandler != null) {
            innerHandler.removeMessages(0);
        }
        threadManager = null;
        innerHandler = null;
        // Runs last, so a dialog left open by an interrupted deletion is still dismissed.
        dissmissProgressDialog();
    }

    @Override
    public void onDetach() {
        DebugUtil.verbose(TAG, "onDetach()");
        super.onDetach();
    }

}

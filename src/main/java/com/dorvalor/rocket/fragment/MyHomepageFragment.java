/*
 * Shows the signed-in user's own profile header above a pull-to-refresh list of that user's posts,
 * and runs the cache-clearing flow. On resume it reads the single local "user" row and fills the
 * header. It then starts a CartoonUserDataTask, whose JSON comes back to finishGetCartoonUserData;
 * that method redraws the views and writes the row back. Feed items load first from the stored
 * myMessageList JSON through FirstLoadDataTask, then page by page from the network through
 * MyListTask. Both loaders rebuild hotList and a parallel ssblist of emoji spans that the adapter
 * reads by position. The meStatus JSON is split into map (unread counts keyed by message id) and
 * total, which drive the badges and are written back when messages are opened.
 */
package com.dorvalor.rocket.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.HimHomepageActivity;
import com.dorvalor.rocket.HomeActivity;
import com.dorvalor.rocket.HotImageExamine;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.MyAttentionActivity;
import com.dorvalor.rocket.MyCollectActivity;
import com.dorvalor.rocket.MyFansActivity;
import com.dorvalor.rocket.MyHomepageParticularsActivity;
import com.dorvalor.rocket.MyMessgeActivity;
import com.dorvalor.rocket.MyPassportActivity;
import com.dorvalor.rocket.MyProductionActivity;
import com.dorvalor.rocket.MyVipActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserAvatarModel;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.DynamicListEntity;
import com.dorvalor.rocket.imageview.CircularImage;
import com.dorvalor.rocket.imageview.LargerImager;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.service.DeleteDownloadService;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Besides being the screen, the fragment is the callback target for several other parts.
 * PassportModelService tasks and handlers reach it through a WeakReference. The delete
 * confirmation dialog's positive button calls it. The list's scroll events drive the floating copy
 * of the collect and production buttons.
 */
public class MyHomepageFragment extends Fragment implements View.OnClickListener, PassportModelService.PassportCallback, PassportModelService.CartoonUserDataCallback, DialogInterface.OnClickListener, PassportModelService.PassportUserDataCallback,AbsListView.OnScrollListener{
    private static final String TAG = DebugUtil.makeTag(MyHomepageFragment.class);
    
    private CircularImage iconImg;
    private TextView red_packetTv;
    private TextView userNameTv;  
    private TextView signatureTv; 
    private ImageView crownImg;
    private Button loginBtn;
    private LinearLayout datum_layout;
    private View vip_ll;
    private View red_packet_ll;
    private Button collect_btn;
    private TextView followNumTv;
    private TextView fansNumTv;
    private View my_attentionView;
    private View my_fansView;
    private Button dynamic_btn;
    private Button production_btn;
    private TextView vipTv;  
    private listBaseAdapter listAdapter;
    private View title_bar;
    private View userDetailView;
    private View vipView;
    private View red_packet_storeView;
    private PullToRefreshListView mPullRefreshListView;

    /**
     * Static, so it is shared by every instance. finishGetPassportUserData sets it, and
     * navigateToPassport passes it on as the "money" extra.
     */
    public static double balance;
    
    PassportModelService.CartoonUserDataTask mTask;
    /**
     * A static Boolean. When true, fillViews rebuilds the feed from the stored JSON instead of
     * reusing hotList. onResume assigns it before each fillViews call it makes.
     */
    public static Boolean IS_Refresh;
    /**
     * Decides how the next network page is used. True replaces hotList (pull-down, page 1); false
     * appends to it (pull-up).
     */
    private boolean judge = true;
    private String uri;
    /**
     * Never changed in place. LoadData and FirstLoadData always assign a new list, so the adapter
     * keeps its old reference until setData or the handler rebinds it.
     */
    private ArrayList<DynamicListEntity> hotList = new ArrayList<DynamicListEntity>();
    /**
     * Index-aligned with hotList. Posts containing a "#[face/" marker have a prebuilt span; every
     * other post has a null entry.
     */
    private ArrayList<SpannableStringBuilder> ssblist = new ArrayList<SpannableStringBuilder>();
    Cursor openCursor;
    Cursor cartoonCursor;
    /**
     * The row from the local "user" table. requestUserData and updateUserData reload it, and the
     * login callbacks change its uid and nickName in memory.
     */
    com.dorvalor.rocket.entity.User user;
    private final ContentValues cv = new ContentValues();
    /**
     * The payment-client user. Both lookups assign it only when a row exists, so a value found
     * earlier survives a later empty lookup.
     */
    User openUser;
    /**
     * Holds every meStatus key except "sm", with values kept as strings, "total" included. The
     * other keys are message ids; the adapter looks them up with getMid() to show a per-post
     * unread count.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    private String meStatus;
    /**
     * The unread total parsed from meStatus. Opening a message or the message screen subtracts
     * from it.
     */
    private int total;
    /**
     * The "sm" count from the last updateUserData. It picks the message icon and is subtracted
     * from total when that icon is tapped.
     */
    private int my_message;
    private ImageView message_iv;
    /**
     * The header row whose position on screen decides when the floating popup appears. Its size
     * also sets the popup's size.
     */
    private View popup_ll;
    private Button collect_btn_two;
    private Button production_btn_two;
    private String authorId;
    private DisplayImageOptions options_icon;
    private DisplayImageOptions options_cover;
    private DisplayImageOptions options_img;
    /**
     * Loading indicator over the list. FirstLoadDataTask hides it when it ends, and so does
     * fillViews when it reuses existing data.
     */
    private View pb;
    /**
     * One-based page index for the feed request. Pull-down resets it to 1; pull-up adds 1 before
     * requesting.
     */
    private int page =1;
    private ImageView setting;
    private Resources res;
    /**
     * Built lazily in onScroll and set to null in onPause, so it is rebuilt with the current
     * authorId.
     */
    private PopupWindow popup;
    private FirstLoadDataTask firstloadTask;

    private UserAvatarModel mAvatarModel;

    /**
     * Created in onActivityCreated, registered in onResume and unregistered in onPause. These
     * calls must stay paired.
     */
    private DeleteReceiver mReceiver;

    /**
     * 主页列表上显示的专辑文字的显示长度
     */
    private int album_text_size = 40;
    protected AlbumEntity mAlbum;

    /**
     * Set in requestLogin. The login and register callbacks later unregister mHandler through it,
     * so they expect requestLogin to have run first.
     */
    private PassportModelService mPassportModelService;

    com.dorvalor.rocket.entity.User user_api;

    private Handler mHandler;

    /**
     * Created on first use by showDeleteProgressDialog. deleteFinished reaches it directly, so it
     * must exist before that broadcast arrives.
     */
    private ProgressDialog mDeletePd;

    /**
     * Keeps at most one ClearCacheTask running; clearAllCache starts a new one only when this is
     * null or FINISHED.
     */
    private ClearCacheTask mClearCacheTask;

    private TextView baek;
    /**
     * Set by a cast in onActivityCreated, so the host activity must be a MainActivity or that cast
     * throws ClassCastException.
     */
    public MainActivity mainActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onActivityCreated");
        mAvatarModel = UserAvatarModel.getInstance();
        mAvatarModel.initUserAvatarFile(getActivity().getApplicationContext());
        
        mReceiver = new DeleteReceiver();
        mainActivity=(MainActivity) getActivity();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // These two actions match the strings DeleteReceiver checks.
        IntentFilter filter = new IntentFilter();
        filter.addAction("delete_canceled_action");
        filter.addAction("delete_finished_action");
        getActivity().registerReceiver(mReceiver, filter);
        DebugUtil.logVerbose(TAG, "onResume");
        if (user_api != null) {
            IS_Refresh = false;
            fillViews(user_api);
            DebugUtil.logVerbose(TAG, "未刷新");
            // Clearing the shared flag here makes each setting of it cause a single refetch.
            if (Constants.IS_Refresh) {
                Constants.IS_Refresh = false;
                IS_Refresh = true;
                requestUserData();
                DebugUtil.logVerbose(TAG, "先加载本地再刷新");
            }
        } else {
            IS_Refresh = true;
            DebugUtil.logVerbose(TAG, "刷新");
            requestUserData();
            Constants.IS_Refresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }

    /**
     * Reads the first "user" row, shows it, and starts a user-data request. If the table is empty,
     * nothing is shown and no request is made. The guard keeps a single CartoonUserDataTask
     * running; its result arrives in finishGetCartoonUserData.
     */
    private void requestUserData() {
        cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
        if (cartoonCursor.moveToFirst()) {
            user = com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);
            fillViews(user);
            user_api = user;
            if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
                mTask = new PassportModelService.CartoonUserDataTask(new WeakReference<>(this));
                // Without a stored uuid the device MAC address is used. This is set only on the
                // in-memory object, not written to the table.
                if (user.uuid == null) {
                    user.uuid = NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext());
                }
                mTask.execute(String.valueOf(user.uid), user.uuid, String.valueOf(6));
            }
        }
        // The cursor is closed whether or not a row was found.
        cartoonCursor.close();
    }
    
    /**
     * Checks the payment-client "users" table. If there is no user, it starts the login flow and
     * returns false. Click handlers continue only on true.
     */
    public boolean handleUserClicked() {
        openCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getActivity()), "users", null, null, null, null, null, null);
        if (openCursor.moveToFirst()) {
            openUser = com.dorvalor.payclient.database.User.parseCursor(openCursor);
        }
        openCursor.close();
        if (openUser == null) {
            requestLogin();
            return false;
        }
        return true;
    }
    
    /**
     * The same lookup as handleUserClicked, but it never prompts for login.
     */
    public boolean loginStatus() {
        openCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getActivity()), "users", null, null, null, null, null, null);
        if (openCursor.moveToFirst()) {
            openUser = com.dorvalor.payclient.database.User.parseCursor(openCursor);
        }
        openCursor.close();
        if (openUser == null) {
           return false;
        }
        return true;
    }
    
    /**
     * Puts a user object on screen. If the feed needs rebuilding, it starts FirstLoadDataTask from
     * user.myMessageList; otherwise it rebinds the lists already built. It then sets the counters,
     * name, signature, login state, VIP crown and avatar. While a payment user exists, it also
     * starts the balance request.
     */
    private void fillViews(com.dorvalor.rocket.entity.User user) {
            meStatus = user.meStatus;
            // The single | operator evaluates all four checks, and any true one rebuilds. For
            // example, with IS_Refresh false and 20 posts already in hotList, an empty map
            // (meStatus held only "sm") still causes a reload.
            if(IS_Refresh|hotList.size()==0|ssblist.size()==0|map.size()==0){
                firstloadTask = new FirstLoadDataTask();
                firstloadTask.execute(user.myMessageList);
            }else{
                listAdapter.setData(hotList);
                pb.setVisibility(View.GONE);
            }
        followNumTv.setText(String.valueOf(user.followNum));
        fansNumTv.setText(String.valueOf(user.fansNum));
        // A literal "null" string counts as missing, just like an empty or null value, and falls
        // back to the default name built from the uid.
        if (TextUtils.isEmpty(user.nickName) || "null".equals(user.nickName)) {
            userNameTv.setText(getString(R.string.user_default_name, user.uid));
        } else {
            userNameTv.setText(user.nickName);
        }
        
        if (TextUtils.isEmpty(user.signature) || "null".equals(user.signature)) {
            signatureTv.setText(getString(R.string.no_signature));
        } else {
            signatureTv.setText(user.signature);
        }
        // Signed in means the signature shows and the login button hides; otherwise the reverse.
        // INVISIBLE keeps the signature's space in the layout.
        if (loginStatus()) {
            signatureTv.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.GONE);
        } else {
            signatureTv.setVisibility(View.INVISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
        }
        
        
        if (user.vipLevel>0) {
            crownImg.setVisibility(View.VISIBLE);
        } else {
            crownImg.setVisibility(View.GONE);
        }
        vipTv.setText(String.valueOf(user.vipLevel));
        // This second loginStatus call reloads openUser. Its openId then starts the balance
        // request that ends in finishGetPassportUserData.
        if (loginStatus()) {
            getUserData(openUser.openId);
        }
        
        ImageLoader.getInstance().displayImage(user.avatarPic, iconImg, options_icon);
        updateCacheSize();
        authorId = user.authorId;
        // Both checks run because of the | operator. A null or "null" authorId hides the
        // production button; the same test is repeated for the popup copy.
        if ((user.authorId == null) | ("null".equals(user.authorId))) {
            production_btn.setVisibility(View.GONE);
        } else {
            production_btn.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds map and total from the meStatus JSON. For example, {"total":5,"sm":2,"m17":3} gives
     * total 5 and map {total=5, m17=3}. Parsing the object comes before the new map is created, so
     * unparsable text leaves the previous map in place and the error is only printed.
     */
    private void getmeStatus(String json) {
        DebugUtil.logVerbose(TAG, "更新了map");
        try {
            JSONObject jsonData = new JSONObject(json);
            map = new HashMap<String, String>();
            for (Iterator<String> iter = jsonData.keys(); iter.hasNext();) {
                String key = (String) iter.next();
                if ("total".equals(key)) {
                    // The value goes through String.valueOf so both a JSON number and a numeric
                    // string parse.
                    total = Integer.parseInt(String.valueOf(jsonData.get(key)));
                }
                if (!"sm".equals(key)) {
                    map.put(key, String.valueOf(jsonData.get(key)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void updateCacheSize() {
        // Measures the storage root folder on a background thread; the result returns on the UI
        // thread.
        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                DorvalorStorageManager.getStorageManager().initStorage(getActivity());
                return FileUtils.getFolderSize(DorvalorStorageManager.getStorageManager().currentRootDir);
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // The byte count becomes megabytes; for example, 5,242,880 / 1,048,576 = 5.0.
                float sizeInMb = result / (1024f * 1024f);
                String.format("%.1f", sizeInMb);
            }
        }.execute();
    }
    
    /** 
     * 加载本地头像图片
     */
    public void updateAvatar() {
        // The callback gets either the decoded bitmap or null. Null falls back to the default
        // cover image.
        mGetFromFileTask = mAvatarModel.new GetBitmapFromFileTask(new UserAvatarModel.DownloadCallback() {
            @Override
            public void downloadFinished(Bitmap bitmap) {
                if (bitmap != null) {
                    iconImg.setImageBitmap(bitmap);
                } else {
                    iconImg.setImageResource(R.drawable.default_user_cover);
                }
            }
        });
        // The same dimension is passed twice, as the two size arguments of the task.
        mGetFromFileTask.execute(getResources().getDimensionPixelSize(R.dimen.user_icon_size), getResources()
                .getDimensionPixelSize(R.dimen.user_icon_size));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
        if (mGetFromFileTask != null && mGetFromFileTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetFromFileTask.cancel(true);
        }
        if (mDownloadTask != null && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDownloadTask.cancel(true);
        }
        if (firstloadTask!=null&&firstloadTask.getStatus()!=AsyncTask.Status.FINISHED) {
        	firstloadTask.cancel(true);
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtil.logVerbose(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.my_homepage_layout, container, false);
        pb=view.findViewById(R.id.pb);
        view.findViewById(R.id.him_home_rl).setVisibility(View.GONE);
        message_iv=(ImageView) view.findViewById(R.id.message_iv);
        setting = (ImageView) view.findViewById(R.id.setting);
        title_bar = view.findViewById(R.id.my_home_rl);
        mPullRefreshListView = (PullToRefreshListView)view.findViewById(R.id.dynamic);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        listview = mPullRefreshListView.getRefreshableView();
        initListview();
        setHeader();
        initIncident();
        listAdapter = new listBaseAdapter();
        listview.setAdapter(listAdapter);
        initOptions();
        listview.setOnScrollListener(this);
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getActivity().getResources();
    }

    private void initOptions() {
		// Three option sets, one each for avatars, album covers and post images. Each uses a
		// single drawable for the loading, empty-URI and failed states, and caches in memory and
		// on disk.
		options_icon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head_max)
				.showImageForEmptyUri(R.drawable.default_head_max)
				.showImageOnFail(R.drawable.default_head_max)
				.cacheInMemory(true).cacheOnDisc(true).build();
		options_cover = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading).showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		options_img = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.item_img_bg).showImageForEmptyUri(R.drawable.item_img_bg)
				.showImageOnFail(R.drawable.item_img_bg).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}
    
    private void initializePopup() {
        // Builds the floating bar with its own collect and production buttons, opening the same
        // screens as the header buttons. The production button hides when authorId is null or
        // "null" at build time.
        View contentView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_home_page_menubar_layout, null);
        collect_btn_two = (Button) contentView.findViewById(R.id.collect_btn);
        production_btn_two = (Button) contentView.findViewById(R.id.production_btn);
        if ((authorId == null) | ("null".equals(authorId))) {
            production_btn_two.setVisibility(View.GONE);
        }
        
        // Sized from the header row as it currently sits on screen: the same width and two extra
        // pixels of height. It is built only after scrolling, once that row has been laid out.
        popup = new PopupWindow(
                contentView, popup_ll.getWidth(), popup_ll.getHeight()+2);
        popup.setAnimationStyle(R.style.popup_anim);
        collect_btn_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyCollectActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        production_btn_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyProductionActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
    }
    
    
    @Override
    public void onClick(View v) {
        
    }
    
    private void navigateToPassport() {
        // The static balance goes along as the "money" extra.
        Intent intent = new Intent(getActivity(), MyPassportActivity.class);
        intent.putExtra("money", balance);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
    }
    
    
    /**
     * Starts the payment-client login. A PayClientHandler holds this fragment weakly, and the
     * outcome arrives in loginSuccess or registerSuccess. It reads user.uid, so user must already
     * have been loaded by requestUserData.
     */
    public void requestLogin() {
        mPassportModelService = PassportModelService.getInstance();
        mHandler = new PassportModelService.PayClientHandler(new WeakReference<>(this));
        mPassportModelService.requestLogin(getActivity(), mHandler, String.valueOf(user.uid));
    }
     
    @Override
    public void loginSuccess(Object obj) {
        DebugUtil.logVerbose(TAG, "loginSuccess");
        User user = (User) obj;
        if (!TextUtils.isEmpty(user.openUUID)) {
            updateDb(user);
            // openUUID must be numeric text; Long.parseLong throws NumberFormatException
            // otherwise.
            this.user.uid = Long.parseLong(user.openUUID);
            Log.e("tag", "user.uid========"+this.user.uid);
            this.user.nickName = user.name;
            requestUserData(user.openUUID);
        }
        mPassportModelService.unRegisterHandler(mHandler);
    }
    
    /**
     * The login variant of requestUserData. It sends openUUID and the MAC address instead of the
     * stored uid and uuid, with the same single-task guard.
     */
    private void requestUserData(String openUUID) {
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new PassportModelService.CartoonUserDataTask(new WeakReference<>(this));
            mTask.execute(openUUID, NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext()), String.valueOf(6));
        }
    }
    
    @Override
    public void registerSuccess(Object obj) {
        DebugUtil.logVerbose(TAG, "registerSuccess");
        User user = (User) obj;
        if (!TextUtils.isEmpty(user.openUUID)) {
            updateDb(user);
            this.user.uid = Long.parseLong(user.openUUID);
            this.user.nickName = user.name;
        }
        mPassportModelService.unRegisterHandler(mHandler);
    }
    
    /**
     * Clears the "user" table with no selection, then saves a row with only uid and nickname.
     * Those are all the stored row carries until updateUserData writes the other columns.
     */
    private void updateDb(User user) {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(user.openUUID)) {
            // Both callers check openUUID before calling, so uid is always included in practice.
            cv.put("uid", Long.parseLong(user.openUUID));
        }
        cv.put("nickname", user.name);
        DbService.delete(getActivity().getApplicationContext(), "user", null,null);
        DbService.save(getActivity().getApplicationContext(), "user", cv);
        userNameTv.setText(user.name);
    }
    
    private UserAvatarModel.DownloadAvatarTask mDownloadTask;

    private UserAvatarModel.GetBitmapFromFileTask mGetFromFileTask;
    
    /**
     * Runs the second stage of cache clearing. If any episode row has download_status > 0, it
     * returns their album ids; the UI passes them to DeleteDownloadService and reveals the Cancel
     * button. Otherwise it deletes the storage root itself and returns null, and the UI just
     * closes the progress dialog.
     */
    class ClearCacheTask extends AsyncTask<Void, Void, LinkedList<Integer>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears before the background work starts, so the user cannot interact
            // meanwhile; the dialog cannot be cancelled.
            showDeleteProgressDialog();
        }
        
        @Override
        protected void onPostExecute(LinkedList<Integer> result) {
            super.onPostExecute(result);
            if (result == null) {
                dismissDeleteProgressDialog();
            } else {
                Intent intent = new Intent(getActivity(), DeleteDownloadService.class);
                // putIntegerArrayListExtra needs an ArrayList, so the LinkedList is copied into
                // one.
                intent.putIntegerArrayListExtra("album_id_extra", new ArrayList<Integer>(result));
                intent.setAction("com.dorvalor.rocket.delete.album");
                // Cancel appears only during service-driven deletion. deleteFinished hides it
                // again.
                mDeletePd.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().startService(intent);
                }
            }
        }

        @Override
        protected LinkedList<Integer> doInBackground(Void... params) {
            // One entry per matching episode row, sorted ascending, so an album id repeats when
            // several of its episodes match.
            Cursor cursor = DbService.query(getActivity(), "episode", new String[] { "album_id" }, "download_status>0", null,
                    "album_id asc");
            if (cursor.moveToFirst()) {
                LinkedList<Integer> list = new  LinkedList<Integer>();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getInt(cursor.getColumnIndex("album_id")));
                    cursor.moveToNext();
                }
                return list;
            }
            // This runs only when no episode matched the query.
            DorvalorStorageManager.getStorageManager().initStorage(getActivity());
            FileUtils.deleteByPath(DorvalorStorageManager.getStorageManager().currentRootDir);
            return null;
        }
        
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        clearAllCache();
    }

    private void clearAllCache() {
        // The first stage of cache clearing. If any episode has download_status 1 or 2, it only
        // shows a tip dialog. Otherwise it starts ClearCacheTask, unless one is already running.
        new AsyncTask<Void, Void, Boolean>() {
            
            protected void onPreExecute() {
                super.onPreExecute();
            };
            
            @Override
            protected Boolean doInBackground(Void... params) {
               Cursor cursor = DbService.query(getActivity().getApplicationContext(), "episode", new String[]{"eid"}, "download_status=2 or download_status=1", null, null);
               return cursor.moveToFirst();
            }
            
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Skips any dialog or task if the activity is already finishing when the check
                // returns.
                if (!getActivity().isFinishing()) {
                    if (result) {
                        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.tip_title))
                        .setMessage(getString(R.string.delete_cache_downloading_msg))
                        .setPositiveButton(getString(R.string.ok), null).create().show();
                    } else {
                        if (mClearCacheTask == null || mClearCacheTask.getStatus() == AsyncTask.Status.FINISHED) {
                            mClearCacheTask = new ClearCacheTask();
                            mClearCacheTask.execute();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * The confirmation dialog. Its positive button routes to the fragment's
     * onClick(DialogInterface, int), which calls clearAllCache; negative just closes it.
     */
    class DeleteDialogFragment extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_cache_confirm_title))
                    .setMessage(getString(R.string.delete_cache_confirm_msg))
                    .setPositiveButton(getString(R.string.ok), MyHomepageFragment.this)
                    .setNegativeButton(getString(R.string.cancel), null).create();
        }
    }
    
    /**
     * Builds the dialog on first use, then shows it. Later calls reuse the same instance.
     */
    private void showDeleteProgressDialog() {
        if (mDeletePd == null) {
            initializePb();
        }
        mDeletePd.show();
    }

    /**
     * The dialog cannot be dismissed by touch or back, so it closes only through
     * dismissDeleteProgressDialog. Its single button asks the service to cancel rather than
     * closing the dialog.
     */
    private void initializePb() {
        mDeletePd = new ProgressDialog(getActivity());
        mDeletePd.setMessage(getString(R.string.delete_processing));
        mDeletePd.setCanceledOnTouchOutside(false);
        mDeletePd.setCancelable(false);
        mDeletePd.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                pauseDelete();
            }
        });
    }

    private void dismissDeleteProgressDialog() {
        if (mDeletePd != null && mDeletePd.isShowing()) {
            mDeletePd.dismiss();
        }
    }
    
    /**
     * Sends the cancel action to DeleteDownloadService. Any result returns through DeleteReceiver.
     */
    public void pauseDelete(){
        Intent intent = new Intent(getActivity(), DeleteDownloadService.class);
        intent.setAction("com.dorvalor.rocket.cancel.delete");
        getActivity().startService(intent);
    }
    
    /**
     *  delete finished
     */
    public void deleteFinished() {
        // The broadcast can arrive after the fragment has detached; doing nothing then avoids a
        // null activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Removes what is left of the storage root on a background thread, then closes the
        // progress dialog. onPreExecute hides Cancel and starts a new size measurement.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DorvalorStorageManager.getStorageManager().initStorage(getActivity());
                FileUtils.deleteByPath(DorvalorStorageManager.getStorageManager().
                        currentRootDir);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                dismissDeleteProgressDialog();
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // mDeletePd was created when ClearCacheTask showed it, which came before the
                // service could report completion.
                mDeletePd.getButton(ProgressDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                updateCacheSize();
            }
        }.execute();
    }
    
    public void deleteCanceled() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Posted to the UI thread because it dismisses a dialog.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissDeleteProgressDialog();
                updateCacheSize();
            }
        });
    }

    /**
     * Maps the two actions registered in onResume to deleteCanceled and deleteFinished. Any other
     * action is ignored.
     */
    public class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugUtil.logVerbose(TAG, "onreceive action==" + action);
            if ("delete_canceled_action".equals(action)) {
               deleteCanceled();
            } else if ("delete_finished_action".equals(action)) {
               deleteFinished();
            }
        }

    }
    
    /**
     * For each album row, it subtracts 3,000,000 from lastRequestTime and passes the album to
     * AlbumEntity.update. For example, 1,000,000,000 becomes 997,000,000.
     */
    public void updateAlbumData() throws JSONException {
        Cursor cursor = DbService.query(getActivity().getApplicationContext(), "album", null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                AlbumEntity album = AlbumEntity.parseCursor(cursor);
                album.lastRequestTime = album.lastRequestTime - 3000000L;
                ContentValues cv_album = new ContentValues();
                AlbumEntity.update(getActivity().getApplicationContext(), album, cv_album);
                cursor.moveToNext();
            }
        }
    }
    
    /**
     * Saves freshly fetched user data and refreshes the message badges. It first reloads the
     * stored row, so the old message and shelf statuses can be compared with the new ones. It then
     * updates the row, sets the message icon from "sm", and broadcasts a status change when
     * something changed or the total is positive.
     */
    public void updateUserData(com.dorvalor.rocket.entity.User newUser) throws JSONException {
        cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
        // With no stored row, user keeps its previous in-memory value for the comparison.
        if (cartoonCursor.moveToFirst()) {
            user = com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);
        }
        cartoonCursor.close();
        // An empty avatar URL removes the stored avatar file and shows the default image.
        if (TextUtils.isEmpty(newUser.avatarPic)) {
            // 删除本地用户头像文件
            mAvatarModel.deleteAvatarFile(getActivity().getApplicationContext());
            iconImg.setImageResource(R.drawable.default_user_cover);
        }
        ContentValues cv = new ContentValues();
        cv.put("avatar_url", newUser.avatarPic);
        // An empty nickname from the server leaves the stored one untouched; every other listed
        // column is overwritten.
        if (!TextUtils.isEmpty(newUser.nickName)) {
            cv.put("nickname", newUser.nickName);
        }
        cv.put("phone_num", newUser.phoneNum);
        cv.put("signature", newUser.signature);
        cv.put("total_score", newUser.totalScore);
        cv.put("vip_level", newUser.vipLevel);
        cv.put("uuid", newUser.uuid);
        cv.put("token", newUser.token);
        cv.put("point", newUser.point);
        cv.put("pointToday", newUser.pointToday);
        cv.put("pointTotal", newUser.pointTotal);
        cv.put("inviteCode", newUser.inviteCode);
        cv.put("experience", newUser.experience);
        cv.put("visit", newUser.visit);
        cv.put("sheifStatus", newUser.sheifStatus);
        cv.put("messageStatus", newUser.messageStatus);
        cv.put("meStatus", newUser.meStatus);
        cv.put("myMessageList", newUser.myMessageList);
        cv.put("lastRequestTime", System.currentTimeMillis());
        cv.put("myMessageList", newUser.myMessageList);
        cv.put("authorId", newUser.authorId);
        // Both comparisons read the row loaded above, which is why user is replaced only
        // afterwards.
        boolean isMessageUpdate = newUser.messageStatus != user.messageStatus;
        boolean isSheifUpdate = newUser.sheifStatus != user.sheifStatus;
        user=newUser;
        // The row is selected by the new user's uid, since user was just replaced.
        DbService.update(getActivity(), "user", cv, "uid=" + user.uid, null);
        // meStatus must contain "total" and "sm"; a missing key throws JSONException to
        // finishGetCartoonUserData's catch.
        JSONObject meStatus = new JSONObject(newUser.meStatus);
        int totalMessage = meStatus.getInt("total");
        int my_message_total = meStatus.getInt("sm");
        my_message = my_message_total;
        if (my_message > 0) {
            message_iv.setImageResource(R.drawable.message_btn_yd_selector);
        } else {
            message_iv.setImageResource(R.drawable.message_btn_wd_selector);
        }
        int meMessageCount = totalMessage;

        // For example, with both statuses unchanged but a total of 3, the broadcast is still sent,
        // with meMessageCount 3.
        if (isMessageUpdate || isSheifUpdate|| (meMessageCount>0) ) {
            Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeuserstatus");
            intent.putExtra("isMessageUpdate", isMessageUpdate);
            intent.putExtra("isShiefUpdate", isSheifUpdate);
            intent.putExtra("meMessageCount", meMessageCount);

            getActivity().sendBroadcast(intent);
        }
    }
    
    private void downloadAvatar(String avatarPic) {
        // Downloads the avatar at user_icon_size on both sides. It shows the bitmap, or the
        // default cover when the result is null.
        mDownloadTask = mAvatarModel.new DownloadAvatarTask(avatarPic, new UserAvatarModel.DownloadCallback() {

            @Override
            public void downloadFinished(Bitmap bitmap) {
                if (bitmap != null) {
                    iconImg.setImageBitmap(bitmap);
                } else {
                    iconImg.setImageResource(R.drawable.default_user_cover);
                }
            }

        });
        mDownloadTask
                .execute(getResources().getDimensionPixelSize(R.dimen.user_icon_size), getResources().getDimensionPixelSize(R.dimen.user_icon_size));
    }
    
    @Override
    public void finishGetCartoonUserData(String result) {
        try {
            JSONObject jsonOuter = new JSONObject(result);
            int code = jsonOuter.getInt("code");
            String info = jsonOuter.getString("info");
            if (code == 101) {
                com.dorvalor.rocket.entity.User user = com.dorvalor.rocket.entity.User.parseJsonObject(jsonOuter.getJSONObject("data"));
                user_api = user;
                fillViews(user);
                updateUserData(user);
                updateAlbumData();
            } else {
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
            user_api = user;
            fillViews(user);
        }
    }

    @Override
    public void finishSetUserName(String result) {
        try {
            JSONObject jsonOuter = new JSONObject(result);
            String info = jsonOuter.getString("info");
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
    }
    
    private ListView listview;
    
    /**
     * Caches the one image view of a hot_img_Adapter cell.
     */
    private static class Holder_two {
        ImageView iv;
    }
    
    /**
     * Caches the child views of one feed row so recycled rows skip findViewById.
     */
    private static class Holder {
        LinearLayout clicklayout;
        TextView nickName;      
        ImageView user_img;
        TextView content;       
        TextView good_tv;
        TextView comment_tv;
        TextView transpond_tv;
        TextView sendTime;     
        TextView album_author_name;  
        TextView album_name;
        ImageView albumCover;
        LinearLayout feature_layout;
        ImageView img_layout;
        TextView comment_sum;
        TextView album_text;
        TextView img_sum_tv;
    }
    
    /**
     * Created with the fragment, and MyListTask signals it from onPostExecute. Message 1 rebinds
     * the new hotList; message 2 shows a failure toast.
     */
    private Handler handler = new Handler() { 
        public void handleMessage(Message msg) {
            
            switch (msg.what) {

            case 1:
                listAdapter.setData(hotList);
                break;

            case 2:
                Toast.makeText(getActivity(), "我要挂了，正在抢救...", Toast.LENGTH_SHORT).show();
                break;
                
            default:
                break;
            }
        };
    };
    
    private void setHeader() {
        // Inflates the profile header, keeps references to its views, and adds it as the list's
        // first row. This is why feed positions in the adapter start after it.
        View view = View.inflate(getActivity(), R.layout.my_homepage_top_layout, null);
        baek = (TextView) view.findViewById(R.id.back);
        baek.setVisibility(View.GONE);
        iconImg = (CircularImage) view.findViewById(R.id.icon);
        iconImg.setIsBorder(false);
        red_packetTv = (TextView) view.findViewById(R.id.red_packet);
        userNameTv = (TextView) view.findViewById(R.id.userName);
        signatureTv=(TextView) view.findViewById(R.id.signature);
        crownImg = (ImageView) view.findViewById(R.id.crown);
        loginBtn = (Button) view.findViewById(R.id.login);
        
        datum_layout = (LinearLayout) view.findViewById(R.id.datum_layout);
        collect_btn = (Button) view.findViewById(R.id.collect_btn);
        dynamic_btn = (Button) view.findViewById(R.id.dynamic_btn);
        production_btn = (Button) view.findViewById(R.id.production_btn);
        vipTv = (TextView) view.findViewById(R.id.vip);
        followNumTv = (TextView) view.findViewById(R.id.followNum);
        fansNumTv = (TextView) view.findViewById(R.id.fansNum);
        my_attentionView = view.findViewById(R.id.my_attention);
        my_fansView = view.findViewById(R.id.my_fans);
        red_packet_ll = view.findViewById(R.id.red_packet_ll);
        vip_ll = view.findViewById(R.id.vip_ll);
        popup_ll = view.findViewById(R.id.popup_ll);
        listview.addHeaderView(view);
    }
    
    private void initListview() {
        // Sets the labels for both pull directions and handles the two refresh gestures. Pull-down
        // resets to page 1 and replaces the list. Pull-up requests the next page and appends.
        // Without a network either gesture shows a toast and closes the indicator after a second.
        ILoadingLayout startLabels = mPullRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView> () {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (!isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
                    delayFewer();
                } else {
                    judge = true;
                    page=1;
                    // The template's customerId is replaced with the value from
                    // UserData.requestUserData; the page stays 1 and the size 20.
                    uri = "http://api.comics.example/mhapi//api/feed/self?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+UserData.requestUserData(getActivity()));
                    new MyListTask().execute(uri);
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (!isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
                    delayFewer();
                } else {
                    page+=1;
                    // After the increment, the template's "page=1" is replaced with the new
                    // number; the first pull-up asks for page=2.
                    uri = "http://api.comics.example/mhapi//api/feed/self?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+UserData.requestUserData(getActivity())).replace("page=1", "page="+page);
                    judge = false;
                    new MyListTask().execute(uri);
                }
            }

        });
    }
    
    /**
     * Closes the refresh indicator 1000 ms later through a Handler. It is used when no request is
     * sent.
     */
    private void delayFewer(){
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullRefreshListView.onRefreshComplete();
            }
        }, 1000);
    }
    
    private void initIncident(){
        // Wires the header's tap targets. The avatar and VIP area continue only after
        // handleUserClicked confirms a payment user, prompting login otherwise. The red-packet
        // area and login button only run that check. The other views open their screens directly.
        iconImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(handleUserClicked()){
                    navigateToPassport();
                }
            }
        });
        
        vip_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(handleUserClicked()){
                    Intent intent = new Intent(getActivity(),MyVipActivity.class);
                    Log.e(TAG,"user_api====" + (user_api == null));
                    // user_api must be set by now; requestUserData or finishGetCartoonUserData
                    // assigns it.
                    intent.putExtra("icon_url", user_api.avatarPic);
                    intent.putExtra("name", user_api.nickName);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                }
            }
        });
        
        red_packet_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUserClicked();
            }
        });
        
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUserClicked();
            }
        });
        
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_setting");
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        collect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyCollectActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        production_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyProductionActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        my_attentionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyAttentionActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        my_fansView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyFansActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
        message_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, total 7 and my_message 2 broadcast 5. updataDBmessage then stores
                // "sm" as 0.
                int residue=total-my_message;
                Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeusermestatus");
                intent.putExtra("meMessageCount", residue);

                getActivity().sendBroadcast(intent);
                
                updataDBmessage();
                startActivity(new Intent(getActivity(), MyMessgeActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            }
        });
    }
    
    
    /**
     * Returns false for a null context or when no network is active; otherwise it reports whether
     * the active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if(context!=null){
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(mNetworkInfo!=null){
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
    
    private void LargerImager(String urlStr){
        // Opens the full-size image viewer for a single URL with a zoom transition.
        Intent intent = new Intent(getActivity(), LargerImager.class);
        intent.putExtra("url", urlStr);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.zoomax, 0);
    }
    private void showlist(){
        // In replace mode the new list is rebound; in append mode the adapter is only told its
        // data changed.
        if (judge) {
            listAdapter.setData(hotList);
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Runs on the calling thread, so it is only called from MyListTask.doInBackground. It expects
     * {"data":{"list":[...]}}. "data" and "list" are read as strings and parsed again, which
     * accepts either nested JSON or JSON-encoded strings. Append mode copies the old items into a
     * new list; for example, 20 existing plus 20 fetched gives 40.
     */
    public void LoadData(String url) throws Exception{

        String data = NetApi.getHeadlineData(url);

        DebugUtil.logVerbose(TAG, "data-->>"+data);

        JSONTokener jsonParser = new JSONTokener(data);
        JSONObject person = (JSONObject) jsonParser.nextValue();
        JSONTokener jsonParser1 = new JSONTokener(person.getString("data"));               
        JSONObject person1 = (JSONObject) jsonParser1.nextValue();               

        JSONArray arrayJson = new JSONArray(person1.getString("list"));
        if (judge) {
            hotList = DynamicListEntity.LoadData(arrayJson);
        } else {
            ArrayList<DynamicListEntity> merged = new ArrayList<DynamicListEntity>(hotList);
            merged.addAll(DynamicListEntity.LoadData(arrayJson));
            hotList = merged;
        }
    }
    
    /**
     * Builds hotList from the stored JSON array text, always replacing the old list.
     */
    public void FirstLoadData(String json) throws JSONException{
        DebugUtil.logVerbose(TAG, "更新了hotList集合");
        JSONArray arrayJson = new JSONArray(json);
        hotList = DynamicListEntity.LoadData(arrayJson);
    }
    
    /**
     * Rebuilds ssblist with exactly one entry per hotList item, keeping indexes aligned with
     * adapter positions. Items without a face marker get null.
     */
    private void setSsblist() {
        DebugUtil.logVerbose(TAG, "更新了ssblist集合");
        ssblist = new ArrayList<SpannableStringBuilder>();
        TextView tv = new TextView(getActivity());
        for (int i = 0; i < hotList.size(); i++) {
            if(hotList.get(i).getContent().contains("#[face/")){
                SpannableStringBuilder ssb = handler(tv, hotList.get(i).getContent());
                ssblist.add(ssb);
            }else{
                ssblist.add(null);
            }
        }
    }
    
    /**
     * Converts post HTML into display text. Every span is cleared, and each link range gets a
     * MyURLSpan so a tap opens that profile. Each face token then becomes an ImageSpan of the
     * matching asset. Matching runs over sp's text, which is the same text as sb, so the offsets
     * line up.
     */
    private SpannableStringBuilder handler(final TextView gifTextView,String content) {
        Log.e("tag", content);
        Spanned sp = Html.fromHtml(content);
        SpannableStringBuilder sb = new SpannableStringBuilder(sp);
        
        int end = sb.length();
        URLSpan[] urls = sp.getSpans(0,end, URLSpan.class);
        sb.clearSpans();
        for (URLSpan url : urls) {
            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
            sb.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        
        // Matches tokens such as "#[face/png/f_static_012.png]#": a fixed prefix, exactly three
        // digits, then the suffix.
        String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sp.toString());
        while (m.find()) {
            String tempText = m.group();
            // Removes the "#[" and "]#" wrappers, then replaces the "face/png" prefix with
            // Constants.PNG_EXPRESSION to form the asset path. If the asset cannot be opened, the
            // IOException is printed and the token stays as plain text.
            String  png= tempText.substring("#[".length(), tempText.length()-"]#".length()).replace("face/png", Constants.PNG_EXPRESSION);
            DebugUtil.logVerbose(TAG, png);
            try {
                sb.setSpan(new ImageSpan(getActivity(), BitmapFactory.decodeStream(getActivity().getAssets().open(png))),
                        m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb;
    }
    
    /**
     * Rebuilds the stored meStatus after one message is read. It writes "total" as residue, then
     * every other map entry except mid. For example, map {total=5, m1=2, m2=3}, mid "m1" and
     * residue 3 give {"total":3,"m2":3}. It also updates total and drops mid from map in memory,
     * then saves to the row for user.uid.
     */
    private void updataMeStatus(String mid,int residue){
        
        String meStatus = "{\"total\":" + residue;
        
        Object[] keys = map.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            if (!key.equals(mid) && !"total".equals(key)) {
                // Values are appended without quotes, so numeric counts come out as JSON numbers.
                meStatus = meStatus + ",\"" + key + "\":" + map.get(keys[i]);
            }
            if (i == keys.length - 1) {
                meStatus = meStatus + "}";
            }
        }
        
        total = residue;
        map.remove(mid);
        DebugUtil.logVerbose(TAG, "拼接好的json："+meStatus);
        ContentValues cv = new ContentValues();
        cv.put("meStatus", meStatus);
        DbService.update(getActivity(), "user", cv, "uid=" + user.uid, null);
    }
    
    /**
     * Stores meStatus with "sm" forced to 0 so messages count as read. Every map entry but "total"
     * is appended after it in HashMap order.
     */
    private void updataDBmessage() {
        // For example, total 5 and map {total=5, m1=2} give {"total":5,"sm":0,"m1":2}. Only the
        // stored row changes; total and map stay as they are.
        String meStatus = "{\"total\":" + total +",\"sm\":0";
        Object[] keys = map.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            if (!"total".equals(key)) {
                meStatus = meStatus + ",\"" + key + "\":"+map.get(keys[i]);
            }
            if(i==keys.length-1){
                meStatus=meStatus+"}";
            }
        }
        
        DebugUtil.logVerbose(TAG, "拼接好的json："+meStatus);
        ContentValues cv = new ContentValues();
        cv.put("meStatus", meStatus);
        DbService.update(getActivity(), "user", cv, "uid=" + user.uid, null);
    }
    
    PassportModelService.UserDataTask userdatatask;
    /**
     * Requests payment-client user data for the given openId, with a single task running at a
     * time; the result goes to finishGetPassportUserData.
     */
    private void getUserData(String id){
        if (userdatatask == null || userdatatask.getStatus() == AsyncTask.Status.FINISHED) {
            userdatatask = new PassportModelService.UserDataTask(1,new WeakReference<>(this));
            userdatatask.execute(id);
        }
    }

    @Override
    public void finishGetPassportUserData(String result) {
        try {
            JSONObject jsonData = new JSONObject(result);
            int code = jsonData.getInt("code");
            String info = jsonData.getString("info");
            JSONObject innerData = jsonData.getJSONObject("data");
            if (code == 101) {
                // The value is not kept, but getString throws when "openId" is missing, which
                // skips the balance update.
                innerData.getString("openId");
                balance = innerData.getDouble("balance");
                red_packetTv.setText(String.valueOf(balance));
            } else {
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
        
    }

    @Override
    public void paySuccess(Object object) {
        
    }
    
    
    
    
    
    /**
     * Binds feed rows from the list given to setData. It also reads the fragment's map for
     * per-post unread counts, ssblist for emoji text, and total when a badge is cleared.
     */
    private class listBaseAdapter extends BaseAdapter {
        private int img_width;
        SimpleDateFormat sdf;
        String time;
        private ArrayList<DynamicListEntity> list;
        public listBaseAdapter() {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int list_margin = (int) res.getDimension(R.dimen.friends_listview_margin);
            // The image width is the screen width minus the list margin on both sides; for
            // example, 720 - 2 × 10 = 700.
            img_width = wm.getDefaultDisplay().getWidth() - list_margin*2;
        }
        
        public void setData(ArrayList<DynamicListEntity> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            // With no list set yet, the list shows only the header.
            return list == null ? 0 : list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position,View convertView,ViewGroup parent) {
            // A final copy of position so the click listeners can use it.
            final int  tposition=position;
            final Holder holder;
            View view = convertView;
            if(view==null){
                view = View.inflate(getActivity(), R.layout.choiceness_two_layout, null);
                holder = new Holder();
                
                holder.clicklayout = (LinearLayout) view.findViewById(R.id.clicklayout);
                
                holder.feature_layout = (LinearLayout) view.findViewById(R.id.feature_layout);
                
                holder.user_img = (ImageView) view.findViewById(R.id.user_img);
                
                holder.nickName = (TextView) view.findViewById(R.id.nickName);
                holder.sendTime = (TextView) view.findViewById(R.id.sendTime);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.comment_sum = (TextView) view.findViewById(R.id.comment_sum);
                
                holder.album_name = (TextView) view.findViewById(R.id.album_name);
                holder.album_author_name = (TextView) view.findViewById(R.id.album_author_name);
                
                holder.albumCover = (ImageView) view.findViewById(R.id.albumCover);
                holder.album_text = (TextView) view.findViewById(R.id.album_text);
                holder.img_layout = (ImageView) view.findViewById(R.id.img_gv);
                holder.img_sum_tv = (TextView) view.findViewById(R.id.img_sum_tv);
                
                holder.good_tv = (TextView) view.findViewById(R.id.good_tv);
                holder.comment_tv = (TextView) view.findViewById(R.id.comment_tv);
                holder.transpond_tv = (TextView) view.findViewById(R.id.transpond_tv);
                view.setTag(holder);
            }else{
                holder = (Holder) view.getTag();
            }
            
            ImageLoader.getInstance().displayImage(list.get(position).getIcon(), 
                    holder.user_img, options_icon);
            
            holder.nickName.setText(list.get(position).getNickName());
            // A post's mid found in map shows that count as its badge; otherwise the badge is
            // hidden but keeps its space.
            if (map.get(list.get(position).getMid()) != null) {
                holder.comment_sum.setVisibility(View.VISIBLE);
                holder.comment_sum.setText(map.get(list.get(position).getMid()));
            }else{
                holder.comment_sum.setVisibility(View.INVISIBLE);
            }
            
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // sendTime must be epoch-millisecond digits. It is formatted, then turned into
            // relative text by DateFormatUtil.getBeforeDate.
            time = sdf.format(new Date(Long.parseLong(list.get(position).getSendTime())));
            time = DateFormatUtil.getBeforeDate(time);
            holder.sendTime.setText(time);
            
            if("".equals(list.get(position).getContent())){
                holder.content.setVisibility(View.GONE);
            }else{
                holder.content.setVisibility(View.VISIBLE);
                // Posts with face markers use the span prebuilt in ssblist. If that index is out
                // of range, the exception is printed and the recycled row keeps its earlier text.
                if( list.get(position).getContent().contains("#[face/")){
                    try{
                        holder.content.setText(ssblist.get(position));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    Log.e("tag", list.get(position).getContent());
                    // Plain posts are parsed here instead. Their URLSpans are swapped for
                    // MyURLSpan in the same ranges, and LinkMovementMethod makes them tappable.
                    holder.content.setText(Html.fromHtml(list.get(position).getContent()));
                    holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                    CharSequence text = holder.content.getText();
                    if (text instanceof Spannable) {
                        int end = text.length();
                        Spannable sp = (Spannable) holder.content.getText();
                        URLSpan[] urls = sp.getSpans(0,end, URLSpan.class);
                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                        style.clearSpans();
                        for (URLSpan url : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                            style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        holder.content.setText(style);
                    }
                }
            }
            
            
            // All three tests run because of the | operator, but each puts the literal first or
            // compares against null, so a null album id cannot throw.
            if("0".equals(list.get(position).getAlbumId()) | "".equals(list.get(position).getAlbumId()) | list.get(position).getAlbumId() == null){
                holder.feature_layout.setVisibility(View.GONE);
            }else{
                holder.feature_layout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(list.get(position).getAlbum().coverPic, 
                        holder.albumCover, options_cover);
                holder.album_name.setText(list.get(position).getAlbum().name);
                holder.album_author_name.setText(list.get(position).getAlbum().author);
                String text = list.get(position).getAlbum().descriptions;
                // For example, a 55-character description shows its first 40 characters plus
                // "...".
                if (text.length() > album_text_size) {
                    text = text.substring(0, album_text_size) + "...";
                }
                holder.album_text.setText(text);
            }
            final Holder tholder=holder;
            // The pic field holds comma-separated URLs. Only the first is shown, and the count
            // label appears when there is more than one.
            if(!"".equals(list.get(position).getPic()) && list.get(position).getPic() != null && !"null".equals(list.get(position).getPic())){
                holder.img_layout.setVisibility(View.VISIBLE);
                holder.img_sum_tv.setVisibility(View.VISIBLE);
                final String[] pics = list.get(position).getPic().split(",");
                if(pics.length>1){
                    holder.img_sum_tv.setVisibility(View.VISIBLE);
                    holder.img_sum_tv.setText(getString(R.string.hot_img_sum,pics.length));
                }else{
                    holder.img_sum_tv.setVisibility(View.GONE);
                }
                
                ImageLoader.getInstance().displayImage(pics[0], holder.img_layout,options_img,
                        new ImageLoadingListener() {
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View loadingView) {
                        
                        // While loading, the image is given a 2:1 box, for example 700 × 350.
                        tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width, img_width/2));
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
                        
                    }
                    
                    @Override
                    public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                        int bitmap_W = loadedImage.getWidth();
                        int bitmap_H = loadedImage.getHeight();
                        DebugUtil.logVerbose(TAG,"width:"+bitmap_W+",height:"+bitmap_H);
                        
                        // Height keeps the bitmap's aspect ratio, multiplying before dividing in
                        // integers. For example, an 800 × 600 bitmap at width 700 gives 700 × 600
                        // / 800 = 525.
                        tholder.img_layout.setLayoutParams(new RelativeLayout.LayoutParams(img_width, img_width*bitmap_H/bitmap_W));
                    }
                    
                    @Override
                    public void onLoadingCancelled(String imageUri, View loadingView) {
                        
                    }
                });
                
            }else{
                holder.img_layout.setVisibility(View.GONE);
                holder.img_sum_tv.setVisibility(View.GONE);
            }
            
            holder.good_tv.setText(String.valueOf(list.get(position).getUpCount()));
            holder.comment_tv.setText(String.valueOf(list.get(position).getCommentCount()));
            holder.transpond_tv.setText(String.valueOf(list.get(position).getReCount()));
            holder.feature_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
                    // The album id must be numeric text; rows with "0", empty or null ids hide
                    // this layout, so they cannot be tapped.
                    intent.putExtra("extra_albumid", Integer.parseInt(list.get(tposition).getAlbumId()));
                    intent.putExtra("extra_albumname", list.get(tposition).getAlbum().name);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                }
            });
            
            holder.clicklayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If the post has an unread badge, its count is subtracted from total,
                    // broadcast and saved before the detail screen opens. For example, total 5 and
                    // a badge of 2 give 3.
                    if(map.get(list.get(tposition).getMid()) != null){
                        int residue = total-Integer.parseInt(map.get(list.get(tposition).getMid()));
                        Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeusermestatus");
                        intent.putExtra("meMessageCount", residue);
                        getActivity().sendBroadcast(intent);
                        updataMeStatus(list.get(tposition).getMid(),residue);
                    }
                    Intent in = new Intent(getActivity(), MyHomepageParticularsActivity.class);
                    in.putExtra("mid", list.get(position).getMid());
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                }
            });
            
            holder.img_layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DebugUtil.logVerbose(TAG,"img_url="+list.get(tposition).getPic());
                    // Opens the viewer at index 0 with every URL of the post.
                    Intent in = new Intent(getActivity(),HotImageExamine.class);
                    in.putExtra("position", 0);
                    in.putExtra("pic_urls", list.get(tposition).getPic().split(","));
                    startActivity(in);
                }
            });
            
            holder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity(), MyHomepageParticularsActivity.class);
                    in.putExtra("mid", list.get(tposition).getMid());
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                }
            });
            return view;
        }
    }
    
    /**
     * Shows a post's images as square cells, hot_img_width on a side. Tapping a cell opens the
     * viewer at that cell's index with the whole URL array.
     */
    private class hot_img_Adapter extends BaseAdapter {
        String[] pic_urls;
        int hot_img_width;
        
        public hot_img_Adapter(String[] pic_urls,int hot_img_width){
            this.pic_urls = pic_urls;
            this.hot_img_width = hot_img_width;
        }

        public int getCount() {
            return pic_urls == null ? 0 : pic_urls.length;
        }

        public Object getItem(int position) {
            return pic_urls[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position,View convertView,ViewGroup parent) {
            final int tposition=position;
            View view = convertView;
            Holder_two holder;
            DebugUtil.logVerbose(TAG,new StringBuilder().append(position).toString());
            if(view==null){
                view = View.inflate(getActivity(), R.layout.hot_gv_item, null);
                holder = new Holder_two();
                holder.iv = (ImageView) view.findViewById(R.id.hot_img);
                // The cell is sized only when the view is first inflated; recycled views keep that
                // size.
                ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
                para.height = hot_img_width;
                para.width = hot_img_width;
                holder.iv.setLayoutParams(para);
                holder.iv.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(getActivity(),HotImageExamine.class);
                        in.putExtra("position", tposition);
                        in.putExtra("pic_urls", pic_urls);
                        startActivity(in);
                    }
                });
                view.setTag(holder);
            }else{
                holder = (Holder_two)view.getTag();
            }
            ImageLoader.getInstance().displayImage(pic_urls[position], holder.iv, options_img);
            return view;
        }
    }
    
    /**
     * Loads one feed page and rebuilds the emoji spans off the UI thread. The refresh indicator
     * closes in every case, and success or failure goes to handler as message 1 or 2.
     */
    class MyListTask extends AsyncTask<String, Integer, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            String uri = params[0];
            try {
                LoadData(uri);
                setSsblist();
            } catch (Exception e) {
                Log.i("LoadData", e.toString());
                return false;
            }
            return true;
        }
        
        protected void onPostExecute(Boolean result) {
            mPullRefreshListView.onRefreshComplete();
            if (result) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }
    
    private class FirstLoadDataTask extends AsyncTask<String, Intent, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String json = params[0];
            try {
                // map and total are rebuilt before the list, so the badges are ready when the rows
                // bind.
                getmeStatus(meStatus);
                FirstLoadData(json);
                setSsblist();
                return true;
            } catch (Exception e) {
                DebugUtil.logVerbose(TAG,e.toString(),e);
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pb.setVisibility(View.GONE);
            if (result) {
                listAdapter.setData(hotList);
            }
        }

    }
    /**
     * A tappable link span that opens HimHomepageActivity, passing the link's URL text unchanged
     * as "customerId".
     */
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent in = new Intent(getActivity(),HimHomepageActivity.class);
            in.putExtra("customerId", mUrl);
            in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, "个人主页");
            startActivity(in);
            getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
        }
    }
    
    
    @Override
     public void onScrollStateChanged(AbsListView view, int scrollState) {
         
     }
    @Override
     public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > 0) {
            if (popup_ll != null) {
                int[] location = new int[2];
                popup_ll.getLocationOnScreen(location);
                if (location[1] <= getStatusBarHeight()
                        + getActivity().getResources().getDimension(R.dimen.cartoon_header_height)) {
                    if (popup == null) {
                        initializePopup();
                    }
                    popup.showAsDropDown(title_bar);
                } else {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }
                }
            }
        }
     }
    
    public int getStatusBarHeight() {
        // Returns the top of the window's visible frame. This equals the status bar height when
        // the bar is shown, and 0 when the window covers it.
        Rect r = new Rect();
        Window w = getActivity().getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }
    
}

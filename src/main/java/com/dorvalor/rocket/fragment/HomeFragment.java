/*
 * Drives a user-centre screen: it loads the single stored "user" row into the user field and shows
 * name, signature, VIP level, score, avatar and cache size, and sends taps on each row to other
 * activities. Login, registration and account switching go through PassportModelService, using a
 * PayClientHandler that holds only a weak reference back to this fragment. A successful login
 * starts a CartoonUserDataTask whose JSON result refreshes both the views and the table. Cache
 * clearing is a chain: a confirm dialog reaches onClick(DialogInterface, int), a background check
 * refuses while episodes have status 1 or 2, ClearCacheTask collects album ids for
 * DeleteDownloadService, and DeleteReceiver, registered only between onResume and onPause, reacts
 * to the service's finished or canceled broadcasts.
 */
package com.dorvalor.rocket.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.AboutUsActivity;
import com.dorvalor.rocket.CartoonApplication;
import com.dorvalor.rocket.CommunityActivity;
import com.dorvalor.rocket.DownloadManageActivity;
import com.dorvalor.rocket.GameActivity;
import com.dorvalor.rocket.MyPassportActivity;
import com.dorvalor.rocket.MyVipActivity;
import com.dorvalor.rocket.OpinionTicklingActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.RedPacketStoreActivity;
import com.dorvalor.rocket.TaskActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserAvatarModel;
import com.dorvalor.rocket.db.UserAvatarModel.DownloadAvatarTask;
import com.dorvalor.rocket.db.UserAvatarModel.DownloadCallback;
import com.dorvalor.rocket.db.UserAvatarModel.GetBitmapFromFileTask;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.IsPraiseEntity;
import com.dorvalor.rocket.service.DeleteDownloadService;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.PassportModelService.CartoonUserDataCallback;
import com.dorvalor.rocket.util.PassportModelService.CartoonUserDataTask;
import com.dorvalor.rocket.util.PassportModelService.PassportCallback;
import com.dorvalor.rocket.util.PassportModelService.PayClientHandler;
import com.dorvalor.rocket.util.PrefsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener roles: view clicks, passport results, user-data task results, and the
 * positive button of the cache confirm dialog, which DeleteDialogFragment reaches by casting its
 * target fragment.
 */
public class HomeFragment extends Fragment implements OnClickListener, PassportCallback,
		CartoonUserDataCallback, DialogInterface.OnClickListener {

	private static final String TAG = DebugUtil.makeTag(HomeFragment.class);
	
	/**
	 * Rebuilt on every requestLogin or doSwitch call; loginSuccess and registerSuccess unregister
	 * it from the service once a result arrives.
	 */
	private Handler mHandler;
	private View feedbackView, userDetailView, vipView, scoreView, communityView,
    gameView,downloadPathView, 
    downloadManageView, clearCacheView, aboutUsView,menuSwitchAccountView,backView,
    red_packet_storeView;

	private TextView userNameTv, signatureTv, vipLevelTv, vipTv, scoreTv,
			clearCacheTv,activityTv,download_root_dirTv;
	private ImageView userIconIv;
	private View mobileSwitchView;
	private ImageView mobileSwitchIv;
	/**
	 * Shared cursor field, reopened and closed by requestUserData, updateUserData and doSwitch.
	 */
	Cursor cartoonCursor;
	/**
	 * In-memory copy of the stored user row; many click branches read its uid, nickName or
	 * avatarPic, so they depend on onResume having loaded it first.
	 */
	com.dorvalor.rocket.entity.User user;
	/**
	 * Kept so clearAllCache starts a new clear only when none exists or the previous one has
	 * finished, which prevents two clears running at once.
	 */
	private ClearCacheTask mClearCacheTask;
	private DeleteReceiver mReceiver;
	/**
	 * Created lazily by initializePb; its positive button is a Cancel that ClearCacheTask makes
	 * visible when the service starts and deleteFinished hides again.
	 */
	private ProgressDialog mDeletePd;

	private UserAvatarModel mAvatarModel;
	private GetBitmapFromFileTask mGetFromFileTask;
	private DownloadAvatarTask mDownloadTask;
	private DisplayImageOptions options_icon;
	private PassportModelService mPassportModelService;


	/**
	 * options_icon must exist before fillViews runs from onResume, and onActivityCreated comes
	 * before onResume in the fragment lifecycle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onActivityCreated");
		mAvatarModel = UserAvatarModel.getInstance();
		mAvatarModel.initUserAvatarFile(getActivity().getApplicationContext());

		// Created once here; it is registered in onResume and unregistered in onPause.
		mReceiver = new DeleteReceiver();
		
	    // The default cover is used while loading, for an empty URI and on failure, so the avatar
	    // view never shows a blank image.
	    options_icon = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_user_cover)
		.showImageForEmptyUri(R.drawable.default_user_cover)
		.showImageOnFail(R.drawable.default_user_cover)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

	}
	/**
	 * Reloads the user row on every resume, so edits saved to the table while another screen was
	 * on top appear on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("delete_canceled_action");
		filter.addAction("delete_finished_action");
		getActivity().registerReceiver(mReceiver, filter);
		
		requestUserData();
		// Read from preferences on each resume rather than once in onCreateView.
		download_root_dirTv.setText(PrefsUtil.getDownloadRootDir());
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the delete broadcasts are only received
		// while the fragment is resumed.
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Reads only the first row of "user"; updateDb deletes all rows before saving, which keeps the
	 * table at one row. With no row, the host activity is closed because there is nothing to show.
	 */
	private void requestUserData() {
		
		cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			user =  com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);
			fillViews(user);
			// Set after fillViews and not written back here; it lives only in the in-memory object
			// until updateUserData saves newUser.uuid.
			user.uuid = NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext());
		} else {
			getActivity().finish();
		}
		cartoonCursor.close();
	}
	
	/**
	 * Pay-client account read from the "users" table of the pay-client database by
	 * handleUserClicked and the community branch.
	 */
	User openUser;
	Cursor openCursor;
	/**
	 * 根据用户是否登录决定是否可以继续
	 */
	public boolean handleUserClicked() {
		// Returns true when a pay-client user row exists. Otherwise it starts the login flow and
		// returns false so the caller skips navigation; the login result arrives later through
		// loginSuccess or registerSuccess.
		boolean handle = true;
		openCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getActivity()), 
				"users",
				null, null, null, null, null, null);
		if (openCursor.moveToFirst()) {
			openUser = User.parseCursor(openCursor);
		}
		openCursor.close();
		if (openUser == null) {
			handle = false;
			requestLogin();
		}
		return handle;
	}
	
	private void showLoading(String message) {
	}

	private void dissmissProgressDialog() {
	}

	/**
	 * 将用户数据显示在界面上
	 */
	private void fillViews(com.dorvalor.rocket.entity.User user) {
		// Both an empty value and the literal text "null" count as missing, and the name then
		// falls back to a default string formatted with the uid.
		if (!TextUtils.isEmpty(user.nickName) && !"null".equals(user.nickName)) {
			userNameTv.setText(user.nickName);
		} else {
			userNameTv.setText(getString(R.string.user_default_name, user.uid));
		}

		if (!TextUtils.isEmpty(user.signature)
				&& !"null".equals(user.signature)) {
			signatureTv.setText(user.signature);
		} else {
			signatureTv.setText(getString(R.string.no_signature));
		}

		// Three cases: for example, vipLevel 3 shows the badge and formats both texts with 3, 0
		// hides the badge and shows the not-started text, and any negative value hides it and
		// shows the my_vip_timeout text.
		if (user.vipLevel > 0) {
			vipTv.setVisibility(View.VISIBLE);
			vipTv.setText(getString(R.string.my_vip_level_new, user.vipLevel));
			vipLevelTv.setText(getString(R.string.my_vip_level, user.vipLevel));
		} else if (user.vipLevel == 0) {
			vipTv.setVisibility(View.GONE);
			vipLevelTv.setText(getString(R.string.my_vip_not_start));
		} else {
			vipTv.setVisibility(View.GONE);
			vipLevelTv.setText(getString(R.string.my_vip_timeout));
		}

		scoreTv.setText(getString(R.string.my_score, user.totalScore));
		// Only overwritten when the global activity text is non-empty; otherwise the view keeps
		// its earlier text.
		if (!TextUtils.isEmpty(CartoonApplication.mGlobalApplicationContext.activity))
			activityTv.setText(CartoonApplication.mGlobalApplicationContext.activity);
	    ImageLoader.getInstance().displayImage(user.avatarPic,
				userIconIv, options_icon);

		// Each fill also starts a background scan that recomputes the cache size label.
		updateCacheSize();
	}

	/**
	 * Measures the storage root off the main thread; initStorage runs first so currentRootDir is
	 * set before it is read.
	 */
	private void updateCacheSize() {
		new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... arg0) {
				DorvalorStorageManager.getStorageManager().initStorage(getActivity());
				return FileUtils.getFolderSize(DorvalorStorageManager.getStorageManager().currentRootDir);
			}

			@Override
			protected void onPostExecute(Long result) {
				super.onPostExecute(result);
				
				// The Long is unboxed and divided by a float, so fractions survive; for example,
				// 1,572,864 bytes gives 1.5 and the label shows "1.5". String.format uses the
				// default locale, so the decimal separator can be a comma.
				float sizeInMb =  (float) (result / (1024f * 1024f));
				String text = String.format("%.1f", sizeInMb);
				clearCacheTv.setText(getString(R.string.clear_cache,
						text));
			}

		}.execute();
	}

	/**
	 * Decodes the cached avatar file at user_icon_size in both dimensions; a null bitmap falls
	 * back to the default cover.
	 */
	public void updateAvatar() {
		mGetFromFileTask = mAvatarModel.new GetBitmapFromFileTask(
				new DownloadCallback() {

					@Override
					public void downloadFinished(Bitmap bitmap) {
						if (bitmap != null) {
							userIconIv.setImageBitmap(bitmap);
						} else {
							userIconIv
									.setImageResource(R.drawable.default_user_cover);
						}
					}
				});

		mGetFromFileTask
				.execute(getResources().getDimensionPixelSize(
						R.dimen.user_icon_size),
						getResources().getDimensionPixelSize(
								R.dimen.user_icon_size));
	}

	/**
	 * Cancels avatar tasks that are still pending or running, so their callbacks do not set
	 * bitmaps on the views of a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");

		if (mGetFromFileTask != null
				&& mGetFromFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetFromFileTask.cancel(true);
		}

		if (mDownloadTask != null
				&& mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDownloadTask.cancel(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugUtil.logVerbose(TAG, "onCreateView");
		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.user_center_layout, container,
				false);

		feedbackView = view.findViewById(R.id.feedback_rl);
		userDetailView = view.findViewById(R.id.user_icon_rl);
		vipView = view.findViewById(R.id.my_vip_rl);
		scoreView = view.findViewById(R.id.my_score_rl);
		communityView = view.findViewById(R.id.community_rl);
		downloadPathView = view.findViewById(R.id.download_path_rl);
		downloadManageView = view.findViewById(R.id.my_download_rl);
		clearCacheView = view.findViewById(R.id.clear_cache_rl);
		aboutUsView = view.findViewById(R.id.about_us_rl);
		red_packet_storeView = view.findViewById(R.id.red_packet_store);
		gameView = view.findViewById(R.id.game_rl);
		backView = view.findViewById(R.id.back);
		menuSwitchAccountView = view.findViewById(R.id.menu_switch_account);
		userNameTv = (TextView) view.findViewById(R.id.user_name_tv);
		signatureTv = (TextView) view.findViewById(R.id.signature_tv);
		vipTv = (TextView) view.findViewById(R.id.vip_tv);
		vipLevelTv = (TextView) view.findViewById(R.id.my_vip_tv);
		scoreTv = (TextView) view.findViewById(R.id.my_score_tv);
		activityTv = (TextView) view.findViewById(R.id.my_score_des_tv);
		clearCacheTv = (TextView) view.findViewById(R.id.clear_cache_tv);
		download_root_dirTv= (TextView) view.findViewById(R.id.download_root_dir);
		userIconIv = (ImageView) view.findViewById(R.id.user_avatar_iv);

		mobileSwitchView = view.findViewById(R.id.mobile_rl);
		mobileSwitchIv = (ImageView) view.findViewById(R.id.mobile_switch_iv);

		// The switch state mirrors the stored preference, and both the row and the icon toggle it
		// through onClick.
		mobileSwitchIv.setSelected(PrefsUtil.isDownloadWhenMobile());

		mobileSwitchView.setOnClickListener(this);
		mobileSwitchIv.setOnClickListener(this);

	
		feedbackView.setOnClickListener(this);
		userDetailView.setOnClickListener(this);
		vipView.setOnClickListener(this);
		scoreView.setOnClickListener(this);
		communityView.setOnClickListener(this);
		downloadPathView.setOnClickListener(this);
		downloadManageView.setOnClickListener(this);
		clearCacheView.setOnClickListener(this);
		aboutUsView.setOnClickListener(this);
		red_packet_storeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        gameView.setOnClickListener(this);
        menuSwitchAccountView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// A separate if statement, outside the else-if chain below; it sets the global refresh
		// flag before the switch request.
		if(view==menuSwitchAccountView){   //账号切换
		 Constants.IS_Refresh=true;
		 doSwitch();
		}
		// Back closes the host with a right-slide animation, while forward navigation uses
		// left-slide.
		if (view == backView) {

			getActivity().finish();
			getActivity().overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_right);

		}else if(view==gameView){
			Intent intent= new Intent(getActivity(), GameActivity.class);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);
			
		}else if(view==red_packet_storeView){
		 	Intent in=	new Intent(getActivity(), RedPacketStoreActivity.class);//抢红包商店
			startActivity(in);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);
		}else if (view == aboutUsView) {

			Intent intent = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);

		} else if (view == userDetailView) {
			// The profile page opens only when a pay-client user already exists; otherwise login
			// is requested instead.
			if (handleUserClicked()) {
				navigateToPassport();
			}
		} else if (view == downloadManageView) {

			Intent intent = new Intent(getActivity(),
					DownloadManageActivity.class);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);

		} else if (view  == communityView) {
			
			// Unlike the VIP and profile rows this never starts a login; the open id is attached
			// only when a pay-client row was found.
			openCursor = com.dorvalor.payclient.database.DbService.query(PayClientSqliteHelper.getSqliteHelper(getActivity()), 
					"users",
					null, null, null, null, null, null);
			if (openCursor.moveToFirst()) {
				openUser = User.parseCursor(openCursor);
			}
			Intent intent = new Intent(getActivity(), CommunityActivity.class);
			if (openUser != null)
				intent.putExtra(CommunityActivity.OPEN_ID_EXTRA, openUser.openId);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);

		} else if (view  == vipView) {
			// Passes nickname and avatar URL from the cached user row, not from the pay-client
			// account.
			if (handleUserClicked()) {
				Intent intent = new Intent(getActivity(), MyVipActivity.class);
				intent.putExtra("name",user.nickName);
				intent.putExtra("icon_url",user.avatarPic);
				startActivity(intent);
				getActivity()
						.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
			}
		} else if (view == scoreView) {
			Intent intent = new Intent(getActivity(), TaskActivity.class);
			// The long uid is narrowed to int; for example, 2,147,483,648 becomes -2,147,483,648.
			intent.putExtra("customer_id",(int)user.uid);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);

		} else if (view == clearCacheView) {
			showDeleteDialog();
		} else if (view == feedbackView) {

			Intent in = new Intent(getActivity(), OpinionTicklingActivity.class);
			startActivity(in);
			getActivity()
					.overridePendingTransition(
							R.anim.slide_in_left,
							R.anim.slide_out_left);

		} else if (view == mobileSwitchIv || view == mobileSwitchView) {
			// Flips the icon and then saves its new state, so an unselected switch becomes
			// selected and the preference becomes true.
			mobileSwitchIv.setSelected(!mobileSwitchIv.isSelected());
			PrefsUtil.setDownloadWhenMobile(mobileSwitchIv.isSelected());
		}
	}

	/**
	 * 显示确认清理缓存的对话框
	 */
	private void showDeleteDialog() {
		// Setting the target fragment lets the dialog's positive button call back into this
		// fragment's DialogInterface onClick.
		DeleteDialogFragment ddf = new DeleteDialogFragment();
		ddf.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_AppCompat_Light_DialogWhenLarge);
		ddf.setTargetFragment(this, 0);
		ddf.show(getFragmentManager(), "deleteDialog");
	}

	/**
	 * 打开用户信息页面
	 */
	private void navigateToPassport() {
		Intent intent = new Intent(getActivity(), MyPassportActivity.class);
		startActivity(intent);
		getActivity()
				.overridePendingTransition(
						R.anim.slide_in_left,
						R.anim.slide_out_left);

	}
	public void requestLogin() {
		// Each call makes a fresh handler; the login request passes user.uid as text, so user must
		// already be loaded.
		mPassportModelService = PassportModelService.getInstance();
		
		mHandler = new PayClientHandler(new WeakReference<PassportCallback>(this));
		mPassportModelService.requestLogin(getActivity(),
				mHandler, String.valueOf(user.uid));
	}

	@Override
	public void loginSuccess(Object obj) {
		DebugUtil.logVerbose(TAG, "loginSuccess");
		// Only a non-empty openUUID updates the row, the in-memory uid and name, and starts a data
		// fetch. Long.parseLong throws NumberFormatException for non-numeric text. The handler is
		// unregistered in every case.
		User user = (User) obj;
		if (!TextUtils.isEmpty(user.openUUID)) {
			updateDb(user);
			this.user.uid = Long.parseLong(user.openUUID);
			this.user.nickName = user.name;
			requestUserData(user.openUUID);
		}
		mPassportModelService.unRegisterHandler(mHandler);
	}

	/**
	 * Held so that a second fetch is not started while one is still running.
	 */
	CartoonUserDataTask mTask;

	private void requestUserData(String openUUID) {
		// A call made while a task is still running is dropped rather than queued.
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTask = new CartoonUserDataTask(
					new WeakReference<CartoonUserDataCallback>(this)); 
			showLoading(getString(R.string.progress_message));
			mTask.execute(openUUID,
					NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext()), String.valueOf(6));
		}
	}

	@Override
	public void registerSuccess(Object obj) {
		DebugUtil.logVerbose(TAG, "registerSuccess");
		// Same handling as loginSuccess, except that no user-data fetch is started afterwards.
		User user = (User) obj;
		if (!TextUtils.isEmpty(user.openUUID)) {
			updateDb(user);
			this.user.uid = Long.parseLong(user.openUUID);
			this.user.nickName = user.name;
		}
		mPassportModelService.unRegisterHandler(mHandler);
	}

	private void updateDb(User user) {
		// Deletes every row and then saves one with only uid and nickname, so other stored columns
		// are empty until updateUserData writes them; the uid is omitted when openUUID is empty.
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(user.openUUID)) {
			cv.put("uid", Long.parseLong(user.openUUID));
		}
		cv.put("nickname", user.name);
		DbService.delete(getActivity().getApplicationContext(), "user", null,
				null);
		DbService.save(getActivity().getApplicationContext(), "user", cv);
		userNameTv.setText(user.name);
	}
	public void updateUserData( com.dorvalor.rocket.entity.User newUser) {
		// Rereads the stored row so the avatar URL is compared with what is saved, not with the
		// in-memory copy.
		cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			user =  com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);                //从数据库中读取user信息
		} 
		cartoonCursor.close();
		// A changed non-null URL starts a download; for example, stored a.jpg and new b.jpg
		// triggers downloadAvatar("b.jpg").
		if (newUser.avatarPic != null
				&& !newUser.avatarPic.equals(user.avatarPic)) {
			downloadAvatar(newUser.avatarPic);
		}
		// An empty or null URL removes the cached avatar file and shows the default cover.
		if (TextUtils.isEmpty(newUser.avatarPic)) {
			mAvatarModel.deleteAvatarFile(getActivity().getApplicationContext());
			userIconIv.setImageResource(R.drawable.default_user_cover);
		}

		ContentValues cv = new ContentValues();
		cv.put("avatar_url", newUser.avatarPic);
		// Nickname is written only when non-empty, so an empty server value keeps the stored name.
		if (!TextUtils.isEmpty(newUser.nickName)) {
			cv.put("nickname", newUser.nickName);
		}
		cv.put("phone_num", newUser.phoneNum);
		cv.put("signature", newUser.signature);
		cv.put("total_score", newUser.totalScore);
		cv.put("vip_level", newUser.vipLevel);
		cv.put("token", newUser.token);
		cv.put("uuid", newUser.uuid);

		if (user.uid == user.uid) {
			user = newUser;
			// The where clause is built after user is replaced, so it matches the row by newUser's
			// uid.
			DbService.update(getActivity(), "user", cv, "uid" + "=" + user.uid, null);
		}
	}

	private void downloadAvatar(String avatarPic) {
		// Stored in a field so onDestroy can cancel it.
		mDownloadTask = mAvatarModel.new DownloadAvatarTask(avatarPic,
				new DownloadCallback() {

					@Override
					public void downloadFinished(Bitmap bitmap) {
						if (bitmap != null) {
							userIconIv.setImageBitmap(bitmap);
						} else {
							userIconIv
									.setImageResource(R.drawable.default_user_cover);
						}
					}
				});

		mDownloadTask
				.execute(getResources().getDimensionPixelSize(
						R.dimen.user_icon_size),
						getResources().getDimensionPixelSize(
								R.dimen.user_icon_size));
	}

	/**
	 * onPreExecute shows the modal dialog. The background step either returns the album ids of
	 * episodes with download_status above 0, or deletes the storage root and returns null when
	 * there are none. onPostExecute either closes the dialog or hands the ids to
	 * DeleteDownloadService.
	 */
	class ClearCacheTask extends AsyncTask<Void, Void, LinkedList<Integer>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDeleteProgressDialog();
		}

		@Override
		protected void onPostExecute(LinkedList<Integer> result) {
			super.onPostExecute(result);
			if (result == null) {
				dismissDeleteProgressDialog();
			} else {
				Intent intent = new Intent(getActivity(),
						DeleteDownloadService.class);
				// The LinkedList is copied because putIntegerArrayListExtra needs an ArrayList.
				intent.putIntegerArrayListExtra("album_id_extra", new ArrayList<Integer>(result));
				intent.setAction("com.dorvalor.rocket.delete.album");
				mDeletePd.getButton(DialogInterface.BUTTON_POSITIVE)
						.setVisibility(View.VISIBLE);
				// Checked after the Cancel button is shown; if the activity is gone, the service
				// is not started.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				getActivity().startService(intent);
			}
		}

		@Override
		protected LinkedList<Integer> doInBackground(Void... params) {
			// One entry per matching episode row, sorted ascending, so an album with three such
			// episodes appears three times.
			Cursor cursor = DbService.query(getActivity(), "episode",
					new String[] { "album_id" }, "download_status"
							+ ">0", null, "album_id"+" asc");
			if (cursor.moveToFirst()) {
				LinkedList<Integer> list = new LinkedList<Integer>();
				while (!cursor.isAfterLast()) {
					list.add(cursor.getInt(cursor
							.getColumnIndex("album_id")));
					cursor.moveToNext();
				}
				return list;
			} else {
				// With no downloaded episodes there is nothing for the service to do, so the whole
				// root is removed here.
				DorvalorStorageManager.getStorageManager().initStorage(getActivity());
				FileUtils.deleteByPath(DorvalorStorageManager.getStorageManager().currentRootDir);
				return null;
			}
		}
	}

	@Override
	public void finishGetCartoonUserData(String result) {
		dissmissProgressDialog();
		try {
			JSONObject jsonOuter = new JSONObject(result);

			int code = jsonOuter.getInt("code");
			// Read before the code check, so a missing info key throws even on success and goes to
			// the catch block.
			String info = jsonOuter.getString("info");

			if (code == 101) {
				com.dorvalor.rocket.entity.User user = com.dorvalor.rocket.entity.User
						.parseJsonObject(jsonOuter
								.getJSONObject("data"));

				fillViews(user);
				updateUserData(user);
			} else {
				Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			// On a parse error the cached user is shown again.
			fillViews(user);
		}
	}

	@Override
	public void finishSetUserName(String result) {
		// Shows only the server's info text; no stored data is changed.
		dissmissProgressDialog();
		try {
			JSONObject jsonObject = new JSONObject(result);
			String info = jsonObject.getString("info");
			Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
		}
	}

	/**
	 * A static class so the framework can recreate it; the cast needs the target fragment to
	 * implement DialogInterface.OnClickListener.
	 */
	public static class DeleteDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.delete_cache_confirm_title))
					.setMessage(getString(R.string.delete_cache_confirm_msg))
					.setPositiveButton(getString(R.string.ok),
							(DialogInterface.OnClickListener) getTargetFragment())
					.setNegativeButton(getString(R.string.cancel), null)
					.create();
		}
	}

	/**
	 * Only the confirm dialog's positive button is wired here, so which is ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		clearAllCache();
	}

	private void clearAllCache() {
		// The application context is taken on the main thread, so the background query does not
		// touch getActivity().
		final Context app = getActivity().getApplicationContext();

		// 检查是否有正在下载的内容
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(getString(R.string.delete_cache_check_downloading));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Any episode row with status 1 or 2 makes the result true and blocks clearing.
				Cursor cursor = DbService.query(app, "episode",
						new String[] { "eid" },
						"download_status" + "=2 or " + "download_status"
								+ "=1", null, null);
				return cursor.moveToFirst();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dissmissProgressDialog();
				// The result is dropped if the fragment is detached or the activity is finishing,
				// so no dialog is shown and no clear task is started.
				if (getActivity() != null && !getActivity().isFinishing()) {

					if (result) {
						// 有正在下载，显示提示
						new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.tip_title))
								.setMessage(
										getString(R.string.delete_cache_downloading_msg))
								.setPositiveButton(getString(R.string.ok), null)
								.create().show();
					} else {
						// Same guard as the field comment: a clear is started only if none is
						// running.
						if (mClearCacheTask == null
								|| mClearCacheTask.getStatus() == AsyncTask.Status.FINISHED) {
							mClearCacheTask = new ClearCacheTask();
							mClearCacheTask.execute();
						}
					}
				}
			}

		}.execute();
	}

	/**
	 * 显示删除缓存模态对话框
	 */
	private void showDeleteProgressDialog() {
		// Built on first use and reused for later clears.
		if (mDeletePd == null) {
			initializePb();
		}
		mDeletePd.show();
	}

	private void initializePb() {
		mDeletePd = new ProgressDialog(getActivity());
		mDeletePd.setMessage(getString(R.string.delete_processing));
		mDeletePd.setCanceledOnTouchOutside(false);
		// Neither back nor outside taps close it, so the Cancel button is the only way to stop a
		// running delete.
		mDeletePd.setCancelable(false);
		mDeletePd.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Canceling is left to the service; the dialog closes in deleteCanceled
						// when the canceled broadcast arrives.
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
	 * 取消删除
	 */
	public void pauseDelete() {
		// Sends the cancel action to the same service that received the album list.
		Intent intent = new Intent(getActivity(), DeleteDownloadService.class);
		intent.setAction("com.dorvalor.rocket.cancel.delete");
		getActivity().startService(intent);
	}

	/**
	 * 删除结束，开始删除根目录
	 */
	public void deleteFinished() {
		// Skipped once the host is gone, because the task below needs getActivity() and mDeletePd.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DorvalorStorageManager.getStorageManager().initStorage(getActivity());
				FileUtils.deleteByPath(DorvalorStorageManager.getStorageManager().currentRootDir);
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
				// The Cancel button is hidden because the service has finished and only the root
				// wipe remains.
				mDeletePd.getButton(DialogInterface.BUTTON_POSITIVE)
						.setVisibility(View.GONE);
				// The size task starts here, before the background deletion runs.
				updateCacheSize();
			}

		}.execute();
	}

	/**
	 * 取消删除结束
	 */
	public void deleteCanceled() {
		// Same guard as deleteFinished; the dialog and label are updated only while the host is
		// alive.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissDeleteProgressDialog();
				updateCacheSize();
			}
		});
	}

	/**
	 * An inner class so it can call the fragment's deleteCanceled and deleteFinished; other
	 * actions are ignored.
	 */
	public class DeleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugUtil.logVerbose(TAG, "onreceive action=="+action);
			if ("delete_canceled_action".equals(action)) {
				deleteCanceled();
			} else if ("delete_finished_action".equals(action)) {
				deleteFinished();
			}
		}

	}

	/**
	 * Required by PassportCallback; this screen does nothing with payment results.
	 */
	@Override
	public void paySuccess(Object object) {
	}

	private void doSwitch() {
		// Clears IsPraiseEntity data before switching, then reloads the user row so the switch
		// request carries the stored uid.
		IsPraiseEntity.AllDelete(getActivity());
		DebugUtil.logVerbose(TAG, "doSwitch");
		cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
		if (cartoonCursor.moveToFirst()) {
			user =  com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);                //从数据库中读取user信息
			DebugUtil.logVerbose(TAG, "user.uid=="+user.uid);
		} 
		cartoonCursor.close();
		mPassportModelService = PassportModelService.getInstance();
		// A fresh handler holding only a weak reference, so a pending response does not keep this
		// fragment alive.
		mHandler = new PayClientHandler(
				new WeakReference<PassportCallback>(this));
		mPassportModelService.requestSwitchAccount(getActivity(), mHandler,
				String.valueOf(user.uid));
	}

}

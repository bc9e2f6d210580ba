/*
 * Shows the signed-in user's account page: it reads the local "user" row to display the avatar,
 * reads the first row of the payment "users" table for its open id, and opens editing,
 * payment-record and phone-binding screens from row clicks. An avatar change runs from the popup
 * chooser to the camera or gallery, then the system crop screen, onActivityResult, setPicToView,
 * the upload task and finally sendFinished, which stores the returned URL. An account switch goes
 * through a PassportModelService handler to loginSuccess or registerSuccess, which rewrite the
 * local user row, fetch the profile and redisplay it through geticon. The user field and the
 * single lazily built progress dialog are shared by all of these flows.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.payclient.BindIphoneActivity;
import com.dorvalor.payclient.PayRecordActivity;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.db.UserAvatarModel;
import com.dorvalor.rocket.entity.IsPraiseEntity;
import com.dorvalor.rocket.fragment.MyHomepageFragment;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener and callback target for the passport service, the profile and user-data
 * tasks and the avatar upload and download tasks, so all their results land on this one instance.
 */
public class MyPassportActivity extends Activity implements View.OnClickListener, PassportModelService.PassportCallback,
        PassportModelService.CartoonUserDataCallback, PassportModelService.PassportUserDataCallback
        , UserAvatarModel.SendCallback, UserAvatarModel.DownloadCallback {

    private static final String TAG = DebugUtil.makeTag(MyPassportActivity.class);

    /**
     * buyRecordView is looked up with the same id as modifyAvatarView, so both fields refer to one
     * view.
     */
    private View modifyAvatarView, modifyNicknameView, modifySignatureView, rechargeView, myPackageView, myTdcView, bindIphoneView, buyRecordView;

    private ImageView avatarIv;

    /**
     * Built once by showLoading and reused for every later request. Its message is only set when
     * it is created, and again just before an upload.
     */
    ProgressDialog pd;

    private ScrollView mScrollView;

    private TextView balanceTv;

    /**
     * Created on the first showPopupChooser call and reused after that, so its button listeners
     * are attached only once.
     */
    private PopupWindow ppW;

    private UserAvatarModel mAvatarModel;

    private UserAvatarModel.SendBitmapServerTask mSendBitmapTask;

    private UserAvatarModel.DownloadAvatarTask mDownloadTask;

    private UserAvatarModel.GetBitmapFromFileTask mGetFromFileTask;

    /**
     * Profile row loaded from the local "user" table. Avatar upload, account switch and profile
     * merge all read its uid and avatarPic.
     */
    com.dorvalor.rocket.entity.User user;

    private PassportModelService.PayClientHandler mHandler;

    private PassportModelService mPassportModelService;

    /**
     * The task references are kept so a new request starts only when none is running or the
     * previous one has FINISHED.
     */
    PassportModelService.UserDataTask mTask;

    PassportModelService.CartoonUserDataTask mCartoonTask;

    private DisplayImageOptions options_icon;

    Cursor openCursor;

    User openUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView; requesting a window feature after
        // content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreate");
        mAvatarModel = UserAvatarModel.getInstance();
        // The avatar file is prepared before any view exists, because the camera, crop and upload
        // paths all read it later through mAvatarModel.
        mAvatarModel.initUserAvatarFile(getApplicationContext());
        setContentView(R.layout.my_passwort_layout);
        // Loading, an empty URI and a failed load all show the default cover. Memory and disk
        // caching are off, so every display fetches the URL again.
        options_icon = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_user_cover)
                .showImageForEmptyUri(R.drawable.default_user_cover).showImageOnFail(R.drawable.default_user_cover).cacheInMemory(false)
                .cacheOnDisc(false).build();
        setUpViews();
        geticon();
        // Loads openUser now so that a tap on the bind-phone row can usually use it without
        // another query.
        getOpendId();
        Constants.IS_Refresh = true;
    }

    /**
     * openUser stays null when the "users" table is empty; the bind-phone click reads it again
     * and does nothing while it is still null.
     */
    public void getOpendId() {
        Cursor c = DbService.query(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", null, null, null, null,
                null, null);
        // Only the first row is read; any further rows in "users" are ignored.
        if (c.moveToFirst()) {
            openUser = User.parseCursor(c);
        }
        c.close();
    }
    Cursor cartoonCursor;
    /**
     * Loads the first "user" row into user and shows its avatar. When the table is empty it calls
     * finish(), user keeps its earlier value, and the avatar is only drawn if user is non-null. It
     * is also called after a profile merge to redisplay.
     */
    private void geticon() {
        cartoonCursor = com.dorvalor.rocket.db.DbService.query(this, "user", null, null, null, null);
        if (cartoonCursor.moveToFirst()) {
            user = com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);
        } else {
            finish();
        }
        cartoonCursor.close();
        if (user != null) {
            updateAvatarImageView();
        }
    }

    /**
     * Finds every row view and points each one at this activity's onClick, which tells them apart
     * by identity.
     */
    private void setUpViews() {
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // The foreground drawable starts fully transparent; showPopupChooser raises it to 128 to
        // dim the page while the chooser is open.
        mScrollView.getForeground().setAlpha(0);
        modifyAvatarView = findViewById(R.id.change_avatar_rl);
        modifyNicknameView = findViewById(R.id.change_nickname_rl);
        modifySignatureView = findViewById(R.id.change_sign_rl);
        myTdcView = findViewById(R.id.my_tdc_rl);
        rechargeView = findViewById(R.id.my_money_rl);
        buyRecordView = findViewById(R.id.change_avatar_rl);
        myPackageView = findViewById(R.id.my_consume_rl);
        bindIphoneView = findViewById(R.id.bind_iphone_rl);
        balanceTv = (TextView) findViewById(R.id.balance_tv);
        avatarIv = (ImageView) findViewById(R.id.avatar_iv);

        modifyAvatarView.setOnClickListener(this);
        modifyNicknameView.setOnClickListener(this);
        modifySignatureView.setOnClickListener(this);
        bindIphoneView.setOnClickListener(this);
        rechargeView.setOnClickListener(this);
        buyRecordView.setOnClickListener(this);
        myPackageView.setOnClickListener(this);
        myTdcView.setOnClickListener(this);
        // Starts from the static balance held by MyHomepageFragment; finishGetPassportUserData
        // later replaces the text with the server value.
        balanceTv.setText(getString(R.string.my_money, String.valueOf(MyHomepageFragment.balance)));
    }

    /**
     * 显示用户的头像
     * 
     */
    public void updateAvatarImageView() {
        DebugUtil.logVerbose(TAG, "头像地址：" + user.avatarPic);
        ImageLoader.getInstance().displayImage(user.avatarPic, avatarIv, options_icon);
    }

    /**
     * Clears the IsPraiseEntity rows, re-reads the current user, and asks the passport service to
     * switch accounts for that uid. The result arrives later in loginSuccess or registerSuccess.
     */
    private void doSwitch() {
        IsPraiseEntity.AllDelete(this);
        DebugUtil.logVerbose(TAG, "doSwitch");

        cartoonCursor = com.dorvalor.rocket.db.DbService.query(this, "user", null, null, null, null);
        if (cartoonCursor.moveToFirst()) {
            user = com.dorvalor.rocket.entity.User.parseCursor(cartoonCursor);
            DebugUtil.logVerbose(TAG, "user.uid==" + user.uid);
        }
        cartoonCursor.close();
        mPassportModelService = PassportModelService.getInstance();
        // The handler holds only a weak reference to this activity, so the service's handler does
        // not keep a destroyed activity in memory.
        mHandler = new PassportModelService.PayClientHandler(new WeakReference<PassportModelService.PassportCallback>(this));
        mPassportModelService.requestSwitchAccount(this, mHandler, String.valueOf(user.uid));
    }

    private void requestUserData(String id) {
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new PassportModelService.UserDataTask(1, new WeakReference<PassportModelService.PassportUserDataCallback>(this));
            showLoading();
            mTask.execute(id);
        }
    }

    /**
     * Keeps the first "users" row in line with the server. Example: the table holds open_id "A"
     * and the call is ("B", 12.5). The update matching open_id=B changes 0 rows, so every row is
     * deleted and {balance 12.5, open_id "B"} is inserted. With an empty table, the same values
     * are inserted directly.
     */
    public void updatePassportData(String openId, double balance) {
        openCursor = DbService.query(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", null, null, null, null,
                null, null);
        ContentValues cv = new ContentValues();

        // 查找是否存在相关用户
        if (openCursor.moveToFirst()) {
            cv.put("balance", balance);
            // 若存在则更新现有用户
            int count = DbService.update(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", cv, "open_id=?",
                    new String[] { openId });
            if (count == 0) {
                // 本地数据库虽存在用户，但是和查询到的的用户id不同，此时应删除本地用户，并重新插入。
                DbService.delete(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", null, null);
                // Clearing the values drops nothing here, since only balance was set, but it
                // rebuilds the row with both columns for the insert.
                cv.clear();
                cv.put("balance", balance);
                cv.put("open_id", openId);
                DbService.insert(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", null, cv);
            }
        } else {
            cv.put("balance", balance);
            cv.put("open_id", openId);
            // 若不存在则插入表中
            DbService.insert(PayClientSqliteHelper.getSqliteHelper(MyPassportActivity.this), "users", null, cv);
        }
    }

    /**
     * Lazily builds the dialog once, then shows it only if it is not already visible. The show is
     * posted through runOnUiThread so that callers on other threads can use it too.
     */
    private void showLoading() {
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.progress_message));
            pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.customer_progressbar));
            // Cancelable, so the user can dismiss the spinner with back while a task is still
            // running.
            pd.setCancelable(true);
        }
        if (!pd.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.show();
                }
            });
        }
    }

    /**
     * Callback handlers call this first, before parsing the result, so the spinner is gone whether
     * parsing succeeds or fails.
     */
    private void dissmissProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
        // Dismissing here keeps a dialog that is still showing from outliving the destroyed
        // activity's window.
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * The if-chain matches row views by identity, while the switch that follows matches by id, so
     * a view can match in both parts. back and menu_switch_account are handled only through the
     * switch.
     */
    @Override
    public void onClick(View v) {
        // Choosing a new avatar needs the network for the upload that follows, so the chooser
        // opens only when a connection is present.
        if (v == modifyAvatarView) {
            boolean isConnected = NetworkUtils.isConnected(getApplicationContext());
            if (isConnected) {
                showPopupChooser();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_network_tip), Toast.LENGTH_SHORT).show();
            }
        } else if (v == modifySignatureView) {
            Intent intent = new Intent(this, ModifySignatureActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (v == myTdcView) {
            Intent intent = new Intent(this, MyTdcActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (v == modifyNicknameView) {
            Intent intent = new Intent(this, ModifyNickNameActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (v == bindIphoneView) {
            // If openUser was null at creation, the table is queried again. If it is still null,
            // the tap does nothing.
            if (openUser == null) {
                getOpendId();
            }
            if (openUser != null) {
                Intent intent = new Intent(this, BindIphoneActivity.class);// 绑定手机界面
                intent.putExtra("opentId", openUser.openId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        } else if (v == myPackageView) {
            Intent intent = new Intent(this, PayRecordActivity.class);// 充值记录界面
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.menu_switch_account:
                doSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * Dims the page and shows the chooser at the bottom of the screen. Each button undoes the
     * dimming after dismissing the popup, and the camera and gallery buttons hand control to
     * mAvatarModel. Their results come back through onActivityResult.
     */
    private void showPopupChooser() {
        mScrollView.getForeground().setAlpha(128);
        if (ppW == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.user_center_popup, null);
            View takePhotoBtn = contentView.findViewById(R.id.take_photo_btn);
            View takeGarllyBtn = contentView.findViewById(R.id.take_from_gallery_btn);
            View cancelBtn = contentView.findViewById(R.id.cancel_btn);
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAvatarModel.takePhoto(MyPassportActivity.this);
                    ppW.dismiss();
                    mScrollView.getForeground().setAlpha(0);
                }
            });
            takeGarllyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAvatarModel.chooseFromGallery(MyPassportActivity.this);
                    ppW.dismiss();
                    mScrollView.getForeground().setAlpha(0);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ppW.dismiss();
                    mScrollView.getForeground().setAlpha(0);
                }
            });

            ppW = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ppW.setAnimationStyle(R.style.user_center_popup_anim);
        }

        ppW.showAtLocation(mScrollView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1: taken photo, 2: picked from gallery, 3: cropped photo
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                startPhotoZoom(Uri.fromFile(mAvatarModel.getFile()), 150);
            }
        } else if (2 == requestCode) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    startPhotoZoom(intent.getData(), 150);
                }
            }
        } else if (3 == requestCode) {
            // 处理结果
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    setPicToView(intent);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void handlePickPhotoResult(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                Uri selectedImage = intent.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    Toast.makeText(this, "暂不能获取存在云盘上的图片,选取本地图片试试吧", 1000).show();
                } else {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    cursor.getString(columnIndex);
                    cursor.close();
                }
            }
        }
    }

    private void handleTakePhotoResult() {
        Bitmap bp = mAvatarModel.getBitmapFromTemporaryFile(getApplicationContext());
        if (bp != null) {
            avatarIv.setImageBitmap(bp);
            try {
                mAvatarModel.writeBitmapToTemporayFile(getApplicationContext(), bp);
                sendAvatarToServer();
            } catch (Exception e) {
                DebugUtil.logVerbose(TAG, e.toString());
                Toast.makeText(getApplicationContext(), getString(R.string.user_icon_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the system crop screen for a 1:1 crop scaled to size×size. With return-data true, the
     * cropped bitmap comes back in the result extras under "data", which setPicToView reads for
     * request code 3.
     */
    private void startPhotoZoom(Uri uri, int size) {
        // 调用系统中自带的图片剪裁
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX ,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Shows the cropped bitmap right away, then writes it to the temporary file that the upload
     * task sends. If the write throws, the upload is skipped and an error toast is shown instead.
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo != null) {
                avatarIv.setImageBitmap(photo);
                try {
                    mAvatarModel.writeBitmapToTemporayFile(getApplicationContext(), photo);
                    sendAvatarToServer();
                } catch (Exception e) {
                    DebugUtil.logVerbose(TAG, e.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.user_icon_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Left empty: the downloaded bitmap is not used here, and the avatar is drawn from its URL by
     * ImageLoader when geticon runs.
     */
    @Override
    public void downloadFinished(Bitmap bitmap) {
    }

    /**
     * Checks the network again, since the crop screen may have run for some time. The message is
     * set after showLoading so the upload text replaces the default.
     */
    private void sendAvatarToServer() {
        boolean isConnected = NetworkUtils.isConnected(getApplicationContext());
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_network_tip), Toast.LENGTH_SHORT).show();
        } else {
            showLoading();
            pd.setMessage(getString(R.string.user_icon_uploading));
            mSendBitmapTask = mAvatarModel.new SendBitmapServerTask(this);
            // The task receives the uid cast to int, and reports back through sendFinished.
            mSendBitmapTask.execute((int) user.uid);

        }
    }

    /**
     * "ERROR" is the failure result; anything else is parsed as JSON whose data.userPic must be a
     * non-empty string starting with "http". Only then is the temporary file copied into the
     * avatar file and avatar_url stored for this uid. Missing keys or bad JSON end in the catch
     * and show the error toast.
     */
    @Override
    public void sendFinished(String result) {
        dissmissProgressDialog();
        if ("ERROR".equals(result)) {
            Toast.makeText(getApplicationContext(), getString(R.string.user_icon_upload_failed), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String avatarUrl = jsonObject.getJSONObject("data").getString("userPic");
                DebugUtil.logVerbose(TAG, "avatar url==" + avatarUrl);
                if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.startsWith("http")) {

                    mAvatarModel.copyFileToAvatarFile(getApplicationContext());
                    ContentValues cv = new ContentValues();
                    cv.put("avatar_url", avatarUrl);
                    com.dorvalor.rocket.db.DbService.update(getApplicationContext(), "user", cv, "uid=" + user.uid, null);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.user_icon_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                DebugUtil.logVerbose(TAG, e.toString(), e);
                Toast.makeText(getApplicationContext(), getString(R.string.user_icon_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only when the service returns a non-empty openUUID different from the current uid. For
     * example, with uid 42, "42" changes nothing, while "57" replaces the local row and fetches
     * the profile for 57. The handler is unregistered in every case.
     */
    @Override
    public void loginSuccess(Object obj) {
        DebugUtil.logVerbose(TAG, "loginSuccess");
        User newUser = (User) obj;
        if (!TextUtils.isEmpty(newUser.openUUID) && !newUser.openUUID.equals(String.valueOf(user.uid))) {
            DebugUtil.logVerbose(TAG, "id not the same request the new data");
            updateDb(newUser);
            requestCartoonUserData(newUser.openUUID);
        }
        mPassportModelService.unRegisterHandler(mHandler);
    }

    /**
     * Skipped while an earlier profile task is still running. The task receives the uuid, the
     * device MAC address and the value 6.
     */
    private void requestCartoonUserData(String uuid) {
        DebugUtil.logVerbose(TAG, "requestCartoonUserData");
        if (mCartoonTask == null || mCartoonTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCartoonTask = new PassportModelService.CartoonUserDataTask(new WeakReference<PassportModelService.CartoonUserDataCallback>(this));
            showLoading();
            mCartoonTask.execute(uuid, NetworkUtils.getLocalMacAddress(getApplicationContext()),
                    String.valueOf(6));
        }
    }


    /**
     * Deletes every "user" row and saves a single new row with uid and nickname. An openUUID that
     * is not numeric makes parseLong throw before anything is deleted.
     */
    private void updateDb(User newUser) {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(newUser.openUUID)) {
            cv.put("uid", Long.parseLong(newUser.openUUID));
        }
        cv.put("nickname", newUser.name);
        com.dorvalor.rocket.db.DbService.delete(getApplicationContext(), "user", null, null);
        com.dorvalor.rocket.db.DbService.save(getApplicationContext(), "user", cv);
    }

    /**
     * Unlike loginSuccess, this does not compare against the current uid: any non-empty openUUID
     * replaces the local row.
     */
    @Override
    public void registerSuccess(Object obj) {
        DebugUtil.logVerbose(TAG, "registerSuccess");
        User newUser = (User) obj;
        if (!TextUtils.isEmpty(newUser.openUUID)) {
            updateDb(newUser);
            requestCartoonUserData(newUser.openUUID);
        }
        mPassportModelService.unRegisterHandler(mHandler);
    }

    /**
     * data is read before code is checked, so a response without a data object throws even for a
     * non-success code, and the balance text becomes unknown. Example:
     * {"code":101,"info":"","data":{"openId":"x","balance":3.5}} shows 3.5 and stores open_id "x".
     * Any other code shows info as a toast.
     */
    @Override
    public void finishGetPassportUserData(String result) {
        dissmissProgressDialog();
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            String info = obj.getString("info");
            obj = obj.getJSONObject("data");
            if (code == 101) {
                String openId = obj.getString("openId");
                double balance = obj.getDouble("balance");
                balanceTv.setText(getString(R.string.my_money, String.valueOf(balance)));
                if (!TextUtils.isEmpty(openId)) {
                    updatePassportData(openId, balance);
                }
            } else {
                Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
            balanceTv.setText(getString(R.string.my_money_unknow));
        }
    }

    /**
     * On code 101, the data object is merged into the local row, then geticon re-reads that row
     * and redraws the avatar. Other codes show info as a toast; a JSON error is only logged, and
     * the page keeps its current data.
     */
    @Override
    public void finishGetCartoonUserData(String result) {
        dissmissProgressDialog();
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            String info = obj.getString("info");
            if (code == 101) {
                com.dorvalor.rocket.entity.User cartoonUser = com.dorvalor.rocket.entity.User.parseJsonObject(obj.getJSONObject("data"));
                updateCartoonUserData(cartoonUser);
                geticon();
            } else {
                Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
    }

    /**
     * A download starts only when the new avatar URL is non-null and differs from the current one.
     * user is replaced before the row is updated, and the update matches on the uid carried by the
     * parsed profile.
     */
    private void updateCartoonUserData(com.dorvalor.rocket.entity.User newUser) {
        if (newUser.avatarPic != null && !newUser.avatarPic.equals(user.avatarPic)) {
            downloadAvatar(newUser.avatarPic);
        }
        ContentValues cv = new ContentValues();
        cv.put("avatar_url", newUser.avatarPic);
        // An empty nickname is left out of the update, so the stored nickname stays. The other
        // columns are written even when their values are null.
        if (!TextUtils.isEmpty(newUser.nickName)) { // sometimes it's null want to keep the lastest value
            cv.put("nickname", newUser.nickName);
        }
        cv.put("phone_num", newUser.phoneNum);
        cv.put("signature", newUser.signature);
        cv.put("total_score", newUser.totalScore);
        cv.put("vip_level", newUser.vipLevel);
        cv.put("uuid", newUser.uuid);
        user = newUser;
        com.dorvalor.rocket.db.DbService.update(this, "user", cv, "uid=" + newUser.uid, null);
    }

    private void downloadAvatar(String avatarUrl) {
        mDownloadTask = mAvatarModel.new DownloadAvatarTask(avatarUrl, this);
        // Width and height both use user_icon_size in pixels, so the downloaded avatar is square.
        mDownloadTask.execute(getResources().getDimensionPixelSize(R.dimen.user_icon_size), getResources()
                .getDimensionPixelSize(R.dimen.user_icon_size));
    }

    @Override
    public void finishSetUserName(String result) {
    }

    @Override
    public void paySuccess(Object returnData) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean goTop = false;
        // Only the first back event finishes the page with the slide-out animation. Repeats from a
        // held key, and every other key, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            goTop = true;
        } else {
            goTop = super.onKeyDown(keyCode, event);
        }
        return goTop;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and onPause below are paired, so the analytics library can
        // time visits to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

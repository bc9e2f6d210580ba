/*
 * Shows the local user's profile card and a two-dimensional code image fetched from the server.
 * onCreate reads the first row of the "user" table, fills name, signature, VIP badge and avatar,
 * then starts GetTwoDimensionCodeTask with the user's uid. On the worker thread the task calls
 * NetApi and parseResponse, which downloads the image only for a success code. onPostExecute shows
 * the content, or the retry view when no bitmap came back, and the retry button starts a new task.
 * The avatar is loaded separately from a file through UserAvatarModel.
 */
package com.dorvalor.rocket;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserAvatarModel;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.BitmapUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.view.RoundedAvatarDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTdcActivity extends RetryActivity implements View.OnClickListener {
    private static final String TAG = DebugUtil.makeTag(MyTdcActivity.class);
    
    private ImageView tdcIv;
    private ImageView avatarIv;
    
    private TextView userNameTv;
    private TextView signatureTv;
    private TextView vipTv;
    
    private View contentView;
    
    /**
     * Filled from the first row of the "user" table; it stays null when the table is empty.
     */
    User user;
    
    private UserAvatarModel mAvatarModel;
    private UserAvatarModel.GetBitmapFromFileTask mGetFromFileTask;
    private GetTwoDimensionCodeTask mGetTdcTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.my_tdc_layout);
        setupView();
        // Must come after setupView, because the overridden show methods change contentView.
        setupRetryViews();
        
        mAvatarModel = UserAvatarModel.getInstance();
        // Prepares the avatar file before updateAvatar reads it.
        mAvatarModel.initUserAvatarFile(getApplicationContext());
        
        Cursor c = DbService.query(this, "user", null, null, null, null);
        if (c.moveToFirst()) {
            user = User.parseCursor(c);
        } else {
            // With no stored user the activity finishes; user stays null, so the return below
            // skips filling views and the request.
            finish();
        }
        c.close();
        
        if (user == null) {
            return;
        }
        
        fillViews();
        
        mGetTdcTask = new GetTwoDimensionCodeTask();
        // The uid is the only parameter the task reads.
        mGetTdcTask.execute(user.uid);
    }

    /**
     * 填充界面数据
     */
    private void fillViews() {
        if (user == null) {
            finish();
        }
        
        // 用户昵称
        if (!TextUtils.isEmpty(user.nickName) && !"null".equals(user.nickName)) {
            userNameTv.setText(user.nickName);
        } else {
            userNameTv.setText(getString(R.string.user_default_name, user.uid));
        }
        
        // 个人签名
        if (!TextUtils.isEmpty(user.signature) && !"null".equals(user.signature)) {
            signatureTv.setText(user.signature);
        } else {
            signatureTv.setText(getString(R.string.no_signature));
        }
        
        // Vip等级
        if (user.vipLevel > 0) {
            vipTv.setVisibility(View.VISIBLE);
            vipTv.setText(getString(R.string.my_vip_level_new, user.vipLevel));
            vipTv.setBackgroundResource(R.drawable.vip_bright);
            vipTv.setTextColor(getResources().getColor(R.color.vip_text_color_heighlight));
        } else {
            vipTv.setVisibility(View.GONE);
        }
        
        // 用户头像
        updateAvatar();
    }

    private void setupView() {
        contentView = findViewById(R.id.content_ll);
        avatarIv = (ImageView) findViewById(R.id.user_avatar_iv);
        tdcIv = (ImageView) findViewById(R.id.tdc_iv);
        
        vipTv = (TextView) findViewById(R.id.vip_tv);
        userNameTv = (TextView) findViewById(R.id.user_name_tv);
        signatureTv = (TextView) findViewById(R.id.signature_tv);
    }

    /**
     * Called on the worker thread. It returns a bitmap only for code 101; any other code posts the
     * server's info text as a toast and returns null, and a JSON error also returns null, so the
     * caller shows the retry view.
     */
    public Bitmap parseResponse(String result) {
        Bitmap bitmap = null;
        
        try {
            JSONObject jsonData = new JSONObject(result);
            int code = jsonData.getInt("code");
            // Read before the code check, so a response without "info" throws and yields null even
            // with code 101.
            final String info = jsonData.getString("info");
            
            if (code == 101) {
                String url = jsonData.getJSONObject("data").getString("url");
                int tdcLength = getResources().getDimensionPixelSize(R.dimen.tdc_size);
                // Downloads the image at the url as a square of the tdc_size dimension, still on
                // the worker thread.
                bitmap = BitmapUtil.getBitmapFromURL(url, tdcLength, tdcLength);
            } else {
                // 在主线程显示服务器返回的提示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), info,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (JSONException e) {
            DebugUtil.logError(TAG, e.toString(), e);
        }
        
        return bitmap;
    }

    /**
     * Loads the stored avatar at user_icon_size for both width and height; the callback shows it
     * as a rounded drawable, or the default cover when no bitmap is returned.
     */
    public void updateAvatar() {
        mGetFromFileTask = mAvatarModel.new GetBitmapFromFileTask(new UserAvatarModel.DownloadCallback() {
                    @Override
                    public void downloadFinished(Bitmap bmp) {
                        if (null != bmp) {
                            RoundedAvatarDrawable d = new RoundedAvatarDrawable(bmp);
                            // Bounds match the bitmap so the rounded drawable is drawn at its own
                            // size.
                            d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                            avatarIv.setImageDrawable(d);
                        } else {
                            avatarIv.setImageResource(R.drawable.default_user_cover);
                        }
                    }
                });
        mGetFromFileTask.execute(getResources().getDimensionPixelSize(R.dimen.user_icon_size),
                getResources().getDimensionPixelSize(R.dimen.user_icon_size));
    }
    
    /**
     * 显示内容界面
     */
    @Override
    public void showContent() {
        super.showContent();
        
        // Besides the base class's handling, this makes the profile card visible.
        contentView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 显示重试界面
     */
    @Override
    public void showRetry() {
        super.showRetry();
        
        contentView.setVisibility(View.GONE);
    }
    
    @Override
    protected void setupRetryViews() {
        // Fills the inherited progressBar and retryContainer fields from this layout.
        progressBar = (View) findViewById(R.id.loading);
        retryContainer = (View) findViewById(R.id.retry_container);
        // A retry click is routed to onClick below.
        retryContainer.findViewById(R.id.retry_btn).setOnClickListener(this);
    }
    
    @Override
    protected void showLoading() {
        super.showLoading();
        
        // Hides the card while a request is running.
        contentView.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View v) {
        // A new task is needed because an AsyncTask instance can be executed only once.
        if (v.getId() == R.id.retry_btn) {
            showLoading();
            mGetTdcTask = new GetTwoDimensionCodeTask();
            mGetTdcTask.execute(user.uid);
        }
        
        // Checked separately from the retry branch; the back view finishes with the slide-right
        // animation.
        switch (v.getId()) {
        case R.id.back:
            finish();
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_right);
            break;
        
        default:
            break;
        }
    }

    class GetTwoDimensionCodeTask extends AsyncTask<Long, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Long... params) {
            // Network request for the uid, made off the UI thread.
            String result = NetApi.getMyTdc(params[0]);
            
            return parseResponse(result);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            
            // A null bitmap means the request, parsing or download failed, so the retry view is
            // shown.
            if (null != bitmap) {
                tdcIv.setImageBitmap(bitmap);
                showContent();
            } else {
                showRetry();
            }
        }
        
    }
}

/*
 * Resets a password from a phone number, a verification code and a new password. Requesting a code
 * starts CheckcodeAsyncTask and a 60-second countdown on the button, driven by Handler messages
 * that re-post themselves. Submit validates the fields and starts FindPasswdAsyncTask. The
 * RequestCallback methods show errors, re-enable submit, and on success open LoginActivity with
 * the number and the new password.
 */
package com.dorvalor.rocket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.CheckcodeAsyncTask;
import com.dorvalor.rocket.aynctask.FindPasswdAsyncTask;
import com.dorvalor.rocket.callback.RequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FindPasswdActivity extends BaseActivity implements View.OnClickListener, RequestCallback {

    public static final String NICK_NAME_KEY="nick";
    public static final String PASSWORD_KEY="password";
    private EditText uidEd;
    private EditText verficationEd;
    private EditText newPasswdEd;
    private Button submitBt;
    private Button getVerfiCodeBt;
    
    private FindPasswdAsyncTask findTask;
    private CheckcodeAsyncTask codeTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_passwd_layout);
        initActionBar(true, 0);
        setTitle(getString(R.string.restore_passwd));
        setUpViews();
    }
 
    private void setUpViews() {
        uidEd = (EditText) findViewById(R.id.phone_num);
        verficationEd = (EditText) findViewById(R.id.checkcode);
        newPasswdEd = (EditText) findViewById(R.id.password);
        getVerfiCodeBt = (Button) findViewById(R.id.getcheckcode_btn);

        submitBt = (Button) findViewById(R.id.ok_btn);

        // One-shot: before the first draw, matches the code button's height to the code input's,
        // then removes itself.
        getVerfiCodeBt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                getVerfiCodeBt.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = getVerfiCodeBt.getLayoutParams();
                lp.height = verficationEd.getHeight();
                getVerfiCodeBt.setLayoutParams(lp);
                return true;
            }
        });
        getVerfiCodeBt.setOnClickListener(this);
        submitBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == getVerfiCodeBt) {
            // Requesting a code only needs a non-empty number; the 11-digit rule applies at
            // submit.
            if (TextUtils.isEmpty(uidEd.getText())) {
                Toast.makeText(this, getString(R.string.phone_num_error), Toast.LENGTH_LONG).show();
                uidEd.requestFocus();
            } else {
                getVerificationCode();
            }
        } else if (v == submitBt) {
            if (TextUtils.isEmpty(uidEd.getText())||!uidEd.getText().toString().matches("\\d{11}")) {
                Toast.makeText(this, getString(R.string.phone_num_error), Toast.LENGTH_SHORT).show();
                uidEd.requestFocus();
            } else if (TextUtils.isEmpty(verficationEd.getText())) {
                Toast.makeText(this, getString(R.string.enter_verfication_code_tip),
                        Toast.LENGTH_LONG).show();
                verficationEd.requestFocus();
            } else if (TextUtils.isEmpty(newPasswdEd.getText())) {
                Toast.makeText(this, getString(R.string.enter_new_password), Toast.LENGTH_LONG)
                        .show();
                newPasswdEd.requestFocus();
            } else {
                findPasswd();
            }
        }
    }

    private Handler mHandler;
    private boolean isGetCode = false;

    private void getVerificationCode() {
        if (mHandler == null)
            initHandler();

        // A second request starts only when no code task is running, and the button is disabled
        // until the countdown ends.
        if ((codeTask == null || codeTask.isCancelled() || codeTask.getStatus() == AsyncTask.Status.FINISHED)) {
            codeTask = new CheckcodeAsyncTask(FindPasswdActivity.this);
            codeTask.execute(uidEd.getText().toString());
            isGetCode = true;
            getVerfiCodeBt.setEnabled(false);

            // Trace: the first message arrives after 1 s showing "60", then counts down each
            // second to "1" at 60 s; the message with 0 at 61 s restores the text and re-enables
            // the button.
            Message msg = mHandler.obtainMessage(0);
            msg.arg1 = 60;
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    private void findPasswd(){
        findTask = new FindPasswdAsyncTask(this);
        try {
            // Parameter order is the URL-encoded number, new password, then code; submit stays
            // disabled until onFinish.
            String[] params = {URLEncoder.encode(uidEd.getText().toString(),"utf-8"),newPasswdEd.getText().toString(),verficationEd.getText().toString()};
            findTask.execute(params);
            submitBt.setEnabled(false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onNetError() {
        Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String errorMsg) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String result) {
        Toast.makeText(this, getString(R.string.operation_success), Toast.LENGTH_SHORT).show();
        navigateToLogin();
        finish();
    }
    
    private void navigateToLogin(){
        Intent intent = new Intent(this,LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and removes activities above
        // it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The phone number is passed under the nickname key.
        intent.putExtra(NICK_NAME_KEY, uidEd.getText().toString());
        intent.putExtra(PASSWORD_KEY, newPasswdEd.getText().toString());
        startActivity(intent);
    }

    @Override
    public void onFinish() {
        // Re-enables submit after any request reports finishing.
        submitBt.setEnabled(true);
        if (isGetCode) {
            isGetCode = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops a pending countdown message so it cannot run against this destroyed activity.
            mHandler.removeMessages(0);
            mHandler = null;
        }
        if(findTask!=null&&!findTask.isCancelled()){
            findTask.cancel(true);
            findTask = null;
        }
        if(codeTask!=null&&!codeTask.isCancelled()){
            codeTask.cancel(true);
            codeTask = null;
        }
        
    }

    private void initHandler() {
        // Created lazily on the first code request, on the UI thread, so handleMessage can update
        // the button.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 <= 0) {
                    getVerfiCodeBt.setText(R.string.reget_checkcode);
                    getVerfiCodeBt.setEnabled(true);
                } else {
                    getVerfiCodeBt.setText(String.valueOf(msg.arg1));
                    Message msg1 = mHandler.obtainMessage(0);
                    msg1.arg1 = msg.arg1 - 1;
                    mHandler.sendMessageDelayed(msg1, 1000);
                }
            }
        };
    }
    
}

/*
 * Shows a blocking confirm dialog with text from the launching intent and returns the user's
 * choice to the caller as an activity result: RESULT_OK for the recharge button, RESULT_CANCELED
 * for cancel.
 */
package com.dorvalor.rocket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class BuyVipDialogActivity extends Activity implements OnClickListener {

    public static final String DIALOG_VIP_LEVEL_EXTRA = "vip_extra";
    public static final String DIALOG_INFO_EXTRA = "info";
    /**
     * Request code callers can pass to startActivityForResult to recognise this dialog's result in
     * onActivityResult.
     */
    public static final int requestCode = 1000;
    private Button mBtnCancel, mBtnOk;
    private TextView infoTv;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.permisson_dialog_layout);
        // setFinishOnTouchOutside exists only from API 11, hence the version check; with it, a tap
        // outside the dialog does not close it, so the user must press a button.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);            
        }
        mBtnCancel = (Button) this.findViewById(R.id.cancel);
        mBtnOk = (Button) this.findViewById(R.id.recharge);

        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        infoTv=(TextView)findViewById(R.id.tip_tv);
        // The literal key matches DIALOG_INFO_EXTRA; a missing extra gives null, and the text view
        // is left empty.
        String info=getIntent().getStringExtra("info");
        infoTv.setText(info);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        } else if (v.getId() == R.id.recharge) {
               this.setResult(RESULT_OK);
               this.finish();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics session covers only the time the
        // dialog is in front.
        MobclickAgent.onResume(this);
    }

}

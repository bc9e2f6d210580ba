/*
 * Confirms an episode charge. It shows a message built from a string resource id and a fee passed
 * as extras, and returns RESULT_OK or RESULT_CANCELED to the caller. Analytics sessions follow
 * onResume/onPause.
 */
package com.dorvalor.rocket.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.PrefsUtil;

public class ConsumeTipActivity extends Activity implements View.OnClickListener {


    public static final String EPISODE_FEE_KEY = "episode_fee";
    public static final String EPISODE_MSG_KEY = "episode_msg";
    public static int REUQEST_CODE = 1000;
    private Button mBtnCancel;
    private Button mBtnOk;
    private int fees;
    private int message;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_tip_layout);
        // setFinishOnTouchOutside exists from API 11; it stops an outside touch from closing the
        // dialog without a result.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        mBtnCancel = (Button) findViewById(R.id.cancel);
        mBtnOk = (Button) findViewById(R.id.recharge);
        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        cb = (CheckBox) findViewById(R.id.cb);
        msgTv = (TextView) findViewById(R.id.msg);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            fees = intent.getIntExtra(EPISODE_FEE_KEY, 0);
            message = intent.getIntExtra(EPISODE_MSG_KEY, 0);
            // The message extra is a string resource id, formatted with the fee; both are read
            // only when the intent has extras.
            msgTv.setText(getString(message,fees));
        }
        TCAgent.setReportUncaughtExceptions(true);
    }

    CheckBox cb;
    TextView msgTv;
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.recharge) {
            // Stores the inverse of the checkbox, so a checked box saves false.
            PrefsUtil.setHasBuyTip(!cb.isChecked());
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }
}

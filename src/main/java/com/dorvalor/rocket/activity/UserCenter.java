/*
 * Account screen that shows the user's name, or UID, and balance from static MyApplication fields,
 * with buttons that open the recharge, shelf, consumption record, profile details and about
 * screens. onResume refreshes the text each time the screen comes back. Whether a nickname exists
 * decides between offering the fill-in-details button and the edit-details entry. The options menu
 * adds a switch-account item that opens LoginActivity.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.AboutUsActivity;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.ExceptionHandler;

import java.lang.ref.WeakReference;

public class UserCenter extends BaseActivity implements View.OnClickListener {

    private TextView mUserNameTv;

    private TextView mRemainQubi;

    private View mRecharge;

    private View mShelf;

    private View mConsumeRecord;

    private View mResetDetail;

    private Button fufillDetailBtn;

    private View mAboutUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This handler is set before super.onCreate and replaces the process-wide default handler
        // with one that finishes this screen and then passes the exception to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center);
        initActionBar(true, 0);
        mUserNameTv = (TextView) findViewById(R.id.user_name_tv);
        mRemainQubi = (TextView) findViewById(R.id.user_money_tv);
        mRecharge = findViewById(R.id.recharge);
        mShelf = findViewById(R.id.shelf);
        mConsumeRecord = findViewById(R.id.consume_record);
        mResetDetail = findViewById(R.id.reset_detail);
        mAboutUs = findViewById(R.id.link_us);
        mRecharge.setOnClickListener(this);
        mShelf.setOnClickListener(this);
        mConsumeRecord.setOnClickListener(this);
        mResetDetail.setOnClickListener(this);
        fufillDetailBtn = (Button) findViewById(R.id.detail_add_bt);
        fufillDetailBtn.setOnClickListener(this);
        // The button label is set once here, not refreshed in onResume.
        fufillDetailBtn.setText(MyApplication.activity);
        mAboutUs.setOnClickListener(this);
        TCAgent.setReportUncaughtExceptions(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values are re-read on every resume, so changes to these static fields made while away
        // show on return.
        if (TextUtils.isEmpty(MyApplication.nickName)) {
            // Without a nickname, the name line shows the UID, the add-details button appears, and
            // the edit entry and its divider are hidden; a nickname reverses all three.
            mUserNameTv.setText(getString(R.string.user_name, MyApplication.UID));
            fufillDetailBtn.setVisibility(View.VISIBLE);
            mResetDetail.setVisibility(View.GONE);
            findViewById(R.id.center_divider).setVisibility(View.GONE);
        } else {
            mUserNameTv.setText(MyApplication.nickName);
            fufillDetailBtn.setVisibility(View.GONE);
            mResetDetail.setVisibility(View.VISIBLE);
            findViewById(R.id.center_divider).setVisibility(View.VISIBLE);
        }
        mRemainQubi.setText(getString(R.string.qubi_balance, MyApplication.qubi));
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.recharge) {
            intent = new Intent(this, BuyQubiActivity.class);
        } else if (v.getId() == R.id.shelf) {
            intent = new Intent(this, ShelfActivity.class);
        } else if (v.getId() == R.id.consume_record) {
            intent = new Intent(this, ProductActivity.class);
        } else if (v.getId() == R.id.reset_detail) {
            // Both the edit entry and the add button open FuFillDetailActivity; only the edit path
            // sets is_modify to true.
            intent = new Intent(this, FuFillDetailActivity.class);
            intent.putExtra("is_modify", true);
        } else if (v.getId() == R.id.link_us) {
            intent = new Intent(this, AboutUsActivity.class);
        } else if (v.getId() == R.id.detail_add_bt) {
            intent = new Intent(this, FuFillDetailActivity.class);
        }
        // Clicks on any other view leave intent null and do nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_switch_account) {
            switchAccount();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Opens the login screen on top of this one; this activity is not finished.
     */
    private void switchAccount() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.switch_accout_menu, menu);
        // Returning the base class's result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

}

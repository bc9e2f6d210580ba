/*
 * Lets a signed-in user top up a balance with a prepaid card number and password, then pays for a
 * product once that balance covers the price. onCreate reads the product and merchant parameters
 * from intent extras and the user from the first stored row, and setUpViews labels up to nine
 * amount buttons and preselects one. Paying validates the input and starts OrderTask. Results come
 * back as Otto bus events, received only between onResume and onPause. A successful order stores
 * the new balance and may start PayTask, whose success deducts the price, clears the pay-request
 * flag and sends a local broadcast.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.OrderGenerateFail;
import com.dorvalor.payclient.event.OrderGenerateSuccess;
import com.dorvalor.payclient.event.PayFailEvent;
import com.dorvalor.payclient.event.PaySuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.OrderTask;
import com.dorvalor.payclient.task.PayTask;
import com.dorvalor.payclient.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MobileCardPay extends BaseActivity implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener{
	private static final String TAG = MobileCardPay.class.getSimpleName();
	
	/**
	 * Intent extra keys read in onCreate; the fees array must hold at most nine amounts, one per
	 * radio button, each parseable by Float.parseFloat.
	 */
	public static final String TITLE_EXTRA = "title_extra";
	public static final String TYPE_EXTRA = "_type";
	public static final String FEES_ARRAY_EXTRA = "fees_array";
	
	/**
	 * Values of type: each selects the card identifier sent with the order, and QQ_TYPE also shows
	 * the qq_tips view.
	 */
	public static final int MOBILE_TYPE = 0x01;
	public static final int PHONE_TYPE = 0x02;
	public static final int UNION_TYPE = 0x03;
	public static final int QQ_TYPE = 0x04;
	
	/**
	 * Index i of mRbGroup always pairs with feesArray[i], which is how getTotalFees turns the
	 * checked button back into an amount.
	 */
	private RadioButton[] mRbGroup;
	/**
	 * The currently selected amount button, or null when none is selected; onCheckedChanged keeps
	 * only one checked.
	 */
	private RadioButton mLastCheckedBtn;
	private OrderTask orderTask;
	private PayTask mPayTask;
	private RadioButton rb1, rb2, rb3, rb4, rb5, rb6, rb7, rb8,rb9;
	private EditText cardNoEd, cardPwdEd;
	private Button payBtn, cancelBtn;
	
	private int type;
	
    private String openId;
    private String appId;
    private String merchantNo;
    private String market;
    private String userName;
    
    private String os;
    private String openUUID;
    private String productName;
    private String[] feesArray;
    private float productFees;
    
    private String pid;
    private String uid;
    private String uuid;
    private String callback;
    private String extra;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreate");
        final Intent intent = getIntent();
        final int title = intent.getIntExtra(TITLE_EXTRA, 0);
        // A missing type extra defaults to 1, which is MOBILE_TYPE.
        type = intent.getIntExtra(TYPE_EXTRA, 1);
        
        appId = getIntent().getStringExtra("extra_appid");
        merchantNo = getIntent().getStringExtra("extra_merchantno");
        os = getIntent().getStringExtra("extra_os");
        market = getIntent().getStringExtra("extra_market");

        
        // Price of the product being bought; it is compared with the fee options and with the
        // balance returned after an order.
        productFees = getIntent().getFloatExtra("extra_price",0);
        
        productName = getIntent().getStringExtra("extra_subject");
        feesArray = intent.getStringArrayExtra(FEES_ARRAY_EXTRA);
        pid = getIntent().getStringExtra("callback_extra");
        
        uid = getIntent().getStringExtra("extra_openid");
        uuid = getIntent().getStringExtra("extra_openuuid");
        callback = getIntent().getStringExtra("callback_extra");
        extra = getIntent().getStringExtra("extra_extra");
        

        // Only the first row of the users table is used; if the table is empty the activity is
        // finished, and openId, openUUID and userName stay null.
        Cursor c = DbService.query(PayClientSqliteHelper.getSqliteHelper(
        		getApplicationContext()), "users", null, null, null, null, null, null);
        if (c.moveToFirst())
        {
            final User user = User.parseCursor(c);
            openId = user.openId;
            openUUID = user.openUUID;
            userName = user.name;
        }
        else
        {
        	finish();
        }
        c.close();
        
        initActionbar(true, title);
        setContentView(R.layout.mobile_pay);
        setUpViews();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        final Bus b = BusProvider.getInstance();
        // Registering here and unregistering in onPause means bus events posted while the activity
        // is paused are not delivered to it.
        b.register(this);     
    }
	
	
	 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1001 with RESULT_OK goes straight to the purchase step without placing a
    	// new card order.
    	if(requestCode == 1001 && resultCode == Activity.RESULT_OK){
    		doBuy(); //最后一步支付
    	}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
        final Bus b = BusProvider.getInstance();
        b.unregister(this); 
	}
    
	private void setUpViews() {
		payBtn = (Button) findViewById(R.id.pay_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		
		payBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		cardNoEd = (EditText) findViewById(R.id.card_no_ed);
		cardPwdEd = (EditText) findViewById(R.id.passwd_ed);
		// The Done action arrives with a key event on some keyboards and with a null event on
		// others; both paths pay and return true to consume it, while a non-null event that is not
		// ACTION_DOWN returns false.
		cardPwdEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				DebugUtil.logVerbose(TAG, "event==null"+(event==null));
				if (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& actionId == EditorInfo.IME_ACTION_DONE) {
					doPay();
					ret = true;
				}else if(actionId==EditorInfo.IME_ACTION_DONE&&event==null){
					doPay();
					ret = true;
				}
				return ret;
			}
		});
		
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rb4 = (RadioButton) findViewById(R.id.rb4);		
		rb5 = (RadioButton) findViewById(R.id.rb5);
		rb6 = (RadioButton) findViewById(R.id.rb6);
		rb7 = (RadioButton)findViewById(R.id.rb7);
		rb8 = (RadioButton)findViewById(R.id.rb8);
		rb9 = (RadioButton)findViewById(R.id.rb9);
		
		mRbGroup = new RadioButton[]{rb1,rb2,rb3,rb4,rb5,rb6,rb7,rb8,rb9};
		
		if(type==QQ_TYPE){
			findViewById(R.id.qq_tips).setVisibility(View.VISIBLE);
		}
		
		for(int i=0;i<mRbGroup.length;i++){
			RadioButton rb = mRbGroup[i];
			rb.setOnCheckedChangeListener(this);
		}
		
		// Labels the first feesArray.length buttons; more than nine amounts would index past
		// mRbGroup.
		for(int i=0;i<feesArray.length;i++){
			String fee = feesArray[i];
			mRbGroup[i].setText(getString(R.string.item_fees, fee));
		}
		
		// INVISIBLE keeps each unused button's space, so the remaining ones stay aligned in their
		// rows.
		if(feesArray.length<mRbGroup.length){
			for(int i=feesArray.length;i<mRbGroup.length;i++){
				mRbGroup[i].setVisibility(View.INVISIBLE);
			}
		}
		
		// With three amounts or fewer rb4 is hidden, so both later rows are removed; with four to
		// six only rb_ll3 is removed.
		if(rb4.getVisibility()==View.INVISIBLE){
			findViewById(R.id.rb_ll2).setVisibility(View.GONE);
			findViewById(R.id.rb_ll3).setVisibility(View.GONE);
		}else if(rb7.getVisibility()==View.INVISIBLE){
			findViewById(R.id.rb_ll3).setVisibility(View.GONE);
		}
		
		// Preselects the first amount, in array order, that is not below the price; for fees {10,
		// 30, 50} and a price of 25 the 30 button is checked. If none qualifies nothing is checked
		// and validation will ask for a choice.
		for(int i=0;i<feesArray.length;i++){
			float fees = Float.parseFloat(feesArray[i]);
			if(fees>=productFees){
				mRbGroup[i].setChecked(true);
				mLastCheckedBtn = mRbGroup[i];
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v==payBtn){
			doPay();
		}else if(v==cancelBtn){
			doCancel();
		}		
	}

	private void doPay() {
		if(checkInputValidate()){
			hideIME(cardPwdEd.getWindowToken());
			generateOrderTask();
		}
		
	}
	

	private void generateOrderTask() {
		// Only one order task runs at a time; taps while one is pending are ignored.
		if(orderTask==null||orderTask.getStatus()==AsyncTask.Status.FINISHED){
			orderTask = new OrderTask(2);
			String price = getTotalFees();
			
			showLoading();
			String frpId = null;
			// Maps the card type to the identifier string passed to OrderTask; an unknown type
			// leaves it null.
			switch (type) {
			case MOBILE_TYPE:
				frpId = "SZX";
				break;
			case PHONE_TYPE:
				frpId = "TELECOM";
				break;
			case UNION_TYPE:
				frpId = "UNICOM";
				break;
			case QQ_TYPE:
				frpId = "QQCARD";
						
			default:
				break;
			}
			
			
			try {
				// The task takes positional varargs, so the order of these values is significant;
				// the price string appears twice and the user name is URL-encoded as UTF-8.
				orderTask.execute(openId,appId,price,market,NetworkUtil.getDeviceMacAddr(getApplicationContext()),
						openUUID,merchantNo,price,cardNoEd.getText().toString(),cardPwdEd.getText().toString(),
						frpId,os,URLEncoder.encode(userName, "utf-8"),productName);
			} catch (UnsupportedEncodingException e) {
				DebugUtil.logError(TAG, e.toString(), e);
			}
		}
	}
	
	 /**
	  * Finds the index of the checked button and returns the matching fee string, for example "30"
	  * for the second of {10, 30, 50}; returns null when nothing is checked, which doPay's
	  * validation rules out first.
	  */
	 private String getTotalFees() {
    	 String totalFees=null;
    	 for(int i=0;i<mRbGroup.length;i++){
    		 if(mLastCheckedBtn==mRbGroup[i]){
    			 totalFees = feesArray[i];
    			 break;
    		 } 
    	 }
    	return totalFees;
	}

	/**
	 * Checks run in order and only the first failure is shown; the card number must be digits
	 * only, so "12a4" is rejected.
	 */
	private boolean checkInputValidate() {
		boolean ret = false;
		 if(mLastCheckedBtn==null){
    		Toast.makeText(this, getString(R.string.item_fees_unselected), Toast.LENGTH_LONG).show();
    	}else if(TextUtils.isEmpty(cardNoEd.getText())){
    		Toast.makeText(this, getString(R.string.card_no_blank), Toast.LENGTH_LONG).show();
    	}else if(!cardNoEd.getText().toString().matches("\\d+")){
    		Toast.makeText(this, getString(R.string.card_must_be_no), Toast.LENGTH_LONG).show();
    	}else if(TextUtils.isEmpty(cardPwdEd.getText())){
    		Toast.makeText(this, getString(R.string.card_pwd_blank), Toast.LENGTH_LONG).show();
    	}else{
    		ret = true;
    	}
		return ret;
	}

    private void doCancel() {
		finish();
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	/**
	 * Keeps the buttons mutually exclusive by hand: checking one unchecks the previous one, and
	 * the nested setChecked(false) call re-enters with isChecked false, which changes nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			if(mLastCheckedBtn!=null&&mLastCheckedBtn.isChecked()){
				mLastCheckedBtn.setChecked(false);
			}
		}
		
		if(isChecked){
			mLastCheckedBtn = (RadioButton) buttonView;
		}
		
	}
	
	//提交订单成功回调通知
	@Subscribe
	public void generateTaskSuccess(final OrderGenerateSuccess event){
		Toast.makeText(this, getString(R.string.recharge_success), Toast.LENGTH_SHORT).show();
		final String balanceText = event.getBalance();
        DebugUtil.logVerbose(TAG, "balance=="+balanceText);
		if(!TextUtils.isEmpty(balanceText)){
	        try{
	            	final float balance = Float.parseFloat(balanceText);
	            	
	        		SharedPreferenceUtil.getInstance(getApplicationContext()).writeFees(balance);
	            	if(balance>=productFees&&SharedPreferenceUtil.getInstance(getApplicationContext()).isPayRequest()){
	            		doBuy(); //最后一步支付
	            	}
            	}catch(Exception ex){
            		DebugUtil.logVerbose(TAG, ex.toString());
            	}
		}
	}
    
	/**
	 * Only one pay task runs at a time; the price is sent as text, so 25f becomes "25.0".
	 */
	private void doBuy() {
		if(mPayTask==null||mPayTask.getStatus()==AsyncTask.Status.FINISHED){
			showLoading();
			mPayTask = new PayTask();
			mPayTask.execute(openId,productName,String.valueOf(productFees),appId,market,merchantNo,userName,pid,uid,uuid,extra,callback);
		}
		
	}
	

	
	@Subscribe
	public void paySuccess(PaySuccessEvent event) {
		DebugUtil.logVerbose(TAG, "paySuccess");
        final float fees = SharedPreferenceUtil.getInstance(this).getFees();
        SharedPreferenceUtil.getInstance(this).writeFees(fees-event.getPrice());
        SharedPreferenceUtil.getInstance(this).writePayRequest(false);
        Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_LONG).show();
        final Intent intent = new Intent("com.dorvalor.lib.paysuccess");
        intent.putExtra("callback_extra", pid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        navigateToBuySuccessActivity(getIntent());
        hideLoading();
	}
	
	@Subscribe
	public void payFail(PayFailEvent event) {
		DebugUtil.logVerbose(TAG, "payFail");
        hideLoading();
        Toast.makeText(this, getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
	}
    
    @Subscribe
    public void generateTaskFailed(OrderGenerateFail event){
    	Toast.makeText(this, getString(R.string.order_produce_failed), Toast.LENGTH_SHORT).show();
    }
    
    @Subscribe
    public void generateTaskFinish(RequestFinishEvent event){
    	hideLoading();
    }



}

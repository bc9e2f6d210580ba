/*
 * Shows the user's product status and sells the first product from a server list. Remaining
 * quantity and expiry are read from MyApplication in onResume. ProductListLoader fetches the list
 * in the background and delivers {price, quantity}, or null. While it runs a loading view is
 * shown, and a null result shows a retry view. Buying requires first toggling mTouchDelegate to
 * its pressed state, which serves as the selection flag. ProductAsyncTask then reports back
 * through onBuySuccess, onBuyError or onQubiNotEnough. Each of these enables mBtn again.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.ProductAsyncTask;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<int[]>, View.OnTouchListener {
	private Button mBtn;
	/**
	 * Label for the single product, filled with the loaded quantity.
	 */
	private TextView mCheckBox;
	private TextView mRemainNum;
	private TextView mExpireDate;
	private ProductAsyncTask mTask;
	private TextAppearanceSpan mNumSpan;
	private TextAppearanceSpan mTextAvailableSpan;
	
	private View mBuyContainer;
	private View mFetchContainer;
	private View mLoadingView;
	private View mRetryView;
	/**
	 * Its pressed state records whether the product is selected. onTouch flips it, and
	 * onBuySuccess clears it.
	 */
	private View mTouchDelegate;
	private TextView mProductNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_layout);
		initActionBar(true, 0);
		mRemainNum = (TextView) findViewById(R.id.remain_num);
		mExpireDate = (TextView) findViewById(R.id.expire_date);
		mCheckBox = (TextView) findViewById(R.id.product_check);
		mBtn = (Button) findViewById(R.id.confire_buy);
		mBtn.setOnClickListener(this);
		mNumSpan = new TextAppearanceSpan(this, R.style.mark_num);
		mTextAvailableSpan = new TextAppearanceSpan(this, R.style.setting_text_style);
		
        mBuyContainer = findViewById(R.id.buylayout);
        mFetchContainer = findViewById(R.id.fetch_layout);
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        mProductNum = (TextView) findViewById(R.id.product_num);
        mTouchDelegate = findViewById(R.id.touch_delegate);
        mTouchDelegate.setOnTouchListener(this); 
        // The product starts unselected.
        mTouchDelegate.setPressed(false);
        findViewById(R.id.retry_btn).setOnClickListener(this);
        
        // Loader id 0 is also used by the retry button's restartLoader call.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().getLoader(0).onContentChanged();
        TCAgent.setReportUncaughtExceptions(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // A pid below 1 means the user has no product. INVISIBLE keeps the expiry line's space in
        // the layout.
        if (MyApplication.pid < 1) {
        	mRemainNum.setText(R.string.have_not_product);
        	mExpireDate.setVisibility(View.INVISIBLE);
        } else {
        	String numStr = getString(R.string.product_remain, MyApplication.remainQuantity);
        	int len = numStr.length();
        	Spannable span = new SpannableString(numStr);
			span.setSpan(mTextAvailableSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	// Restyles characters from index 4 up to len - 2. For a 9-character string that covers
        	// indices 4 to 7.
        	span.setSpan(mNumSpan, 4, len - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			mRemainNum.setText(span);
			mExpireDate.setVisibility(View.VISIBLE);
	        mExpireDate.setText(getString(R.string.expire_date, DateFormatUtil.format(MyApplication.expireDate)));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only an unfinished purchase is cancelled.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.confire_buy){
			// An unselected product shows a tip instead of buying.
			if (!mTouchDelegate.isPressed()) {
				Toast.makeText(this, R.string.buy_product_one_tip, Toast.LENGTH_SHORT).show();
			} else if (!MyApplication.INSTANCE.netAvailable()) {
				Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
			} else {
				// Stays disabled until one of the three result callbacks enables it again.
				mBtn.setEnabled(false);
				mTask = new ProductAsyncTask(this);
				mTask.execute();
			}	
		} else if (v.getId() == R.id.retry_btn) {
		    // restartLoader discards the old loader and calls onCreateLoader again, which also
		    // shows the loading view.
		    showLoading();
		    getSupportLoaderManager().restartLoader(0, null, this);
		} else if (v.getId() == R.id.touch_delegate) {
		    v.setPressed(!v.isPressed());
		}
		
	}

	/**
	 * Builds the same styled text as onResume, reading the values from MyApplication. It then
	 * clears the selection and enables the button.
	 */
	public void onBuySuccess(int remainNum, long expireData) {
		Toast.makeText(this, R.string.buy_product_success, Toast.LENGTH_SHORT).show();
		String numStr = getString(R.string.product_remain, MyApplication.remainQuantity);
		int len = numStr.length();
		Spannable span = new SpannableString(numStr);
		span.setSpan(mTextAvailableSpan, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	span.setSpan(mNumSpan, 4, len - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		mRemainNum.setText(span);
		mExpireDate.setVisibility(View.VISIBLE);
		mExpireDate.setText(getString(R.string.expire_date, DateFormatUtil.format(MyApplication.expireDate)));
		mTouchDelegate.setPressed(false);
		mBtn.setEnabled(true);
	}

	/**
	 * A null message falls back to the generic network error text.
	 */
	public void onBuyError(String error) {
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}
		mBtn.setEnabled(true);
	}
	
	/**
	 * Opens BuyQubiTipActivity and enables the button so the user can try again after returning.
	 */
	public void onQubiNotEnough() {
		Intent intent = new Intent(this, BuyQubiTipActivity.class);
		startActivity(intent);
		mBtn.setEnabled(true);		
	}

    /**
     * Changes visibility only when it differs from the target.
     */
    private void showLoading() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
    }

    private void showRetry() {
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.VISIBLE) {
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<int[]> onCreateLoader(int id, Bundle args) {
        // Runs on the first initLoader and on every restartLoader, so each fetch begins with the
        // loading view.
        showLoading();
        return new ProductListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<int[]> loader, int[] data) {
        // Null means the fetch or the parsing failed.
        if (data == null) {
            showRetry();
        } else {
            mBuyContainer.setVisibility(View.VISIBLE);
            mFetchContainer.setVisibility(View.GONE);
            // data[1] is the quantity and data[0] is the price, matching the order set in
            // loadInBackground.
            mCheckBox.setText(getString(R.string.product_one, data[1]));
            mProductNum.setText(getString(R.string.product_one_desc, data[0]));
        }
        
    }

    @Override
    public void onLoaderReset(Loader<int[]> loader) {
        
    }
    
    /**
     * A static nested class, so it holds no reference to the activity. Credentials come from
     * static MyApplication fields.
     */
    public static class ProductListLoader extends AsyncTaskLoader<int[]> {

        public ProductListLoader(Context context) {
            super(context);
        }

        // returns {price, quantity} of the first product, or null on failure
        @Override
        public int[] loadInBackground() {
            String json = NetApi.getProductList(MyApplication.UID, MyApplication.UUID);
            int []result = null;
            // A literal "ERROR" response is handled like a null one.
            if (json != null && !json.equals("ERROR")) {
                try {
                    JSONObject job = new JSONObject(json);
                    JSONArray jsonDatasArray = job.getJSONArray("data");
                    // Only the first product is used. An empty array throws, and the catch below
                    // turns that into null.
                    JSONObject one =  jsonDatasArray.getJSONObject(0);
                    result = new int[2];
                    result[0] = one.getInt("price");
                    result[1] = one.getInt("quantity");
                } catch (Exception e) {
                    result = null;
                    Log.i("ProductActivity", "error parse jsonstr", e);
                }
                
            } else {
                result = null;
            }
            
            return result;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so every start of the loader fetches the list again.
            forceLoad();
        }
        
        
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Toggles only on finger release. Returning true consumes all events, so the view's own
        // press handling never changes the state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouchDelegate.setPressed(!mTouchDelegate.isPressed());
        }
        return true;
    }
}

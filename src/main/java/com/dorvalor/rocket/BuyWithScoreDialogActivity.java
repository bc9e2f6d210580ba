/*
 * Confirms spending points on an album, using the prompt, album id and user id passed in the
 * intent. On confirm, UnLockAlbumTask sends the unlock request off the main thread while a
 * progress dialog is shown. Its reply is parsed in onPostExecute: code 101 marks the album bought
 * and stores the new point total in the local database, broadcasts the change and finishes with
 * RESULT_OK. Any other code only shows the server's message and leaves the dialog open. A
 * malformed reply finishes with RESULT_CANCELED.
 */
package com.dorvalor.rocket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyWithScoreDialogActivity extends Activity implements OnClickListener {

	private static final String TAG = DebugUtil
			.makeTag(BuyWithScoreDialogActivity.class);
	public static final String ALBUM_ID_EXTRA = "album_id_extra";
	public static final String USER_ID_EXTRA = "user_id_extra";
	public static final String DIALOG_SCORE_LEVEL_EXTRA = "score_extra";
	/**
	 * Request code callers can use with startActivityForResult to tell this dialog's result apart
	 * from others.
	 */
	public static final int requestCode = 1001;
	private Button mBtnCancel, mBtnOk;
	private TextView infoTv;
	private UnLockAlbumTask mUnlockTask;

	private int albumId;
	private long customerId;
	private ProgressDialog pd;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.permisson_dialog_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setFinishOnTouchOutside(false);
		}
		mBtnCancel = (Button) this.findViewById(R.id.cancel);
		mBtnOk = (Button) this.findViewById(R.id.recharge);

		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		infoTv = (TextView) findViewById(R.id.tip_tv);
		String info = getIntent().getStringExtra("info");
		infoTv.setText(info);
		
		// Both ids default to 0 when the launching intent does not carry them.
		albumId=getIntent().getIntExtra(BuyWithScoreDialogActivity.ALBUM_ID_EXTRA, 0);
		customerId=getIntent().getIntExtra(BuyWithScoreDialogActivity.USER_ID_EXTRA, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			this.setResult(RESULT_CANCELED);
			this.finish();
		} else if (v.getId() == R.id.recharge) {
			 // A new request starts only when none has run yet or the previous one has finished,
			 // so repeated taps while a request is pending send nothing more.
			 if(mUnlockTask==null||mUnlockTask.getStatus()==AsyncTask.Status.FINISHED)
			 {
				 // Showing the dialog here, before the task runs, means pd already exists when
				 // onPostExecute calls dismissDialog.
				 showProgressDialog(); 
				 mUnlockTask=new UnLockAlbumTask();
				 mUnlockTask.execute(String.valueOf(this.customerId),String.valueOf(this.albumId));
			 }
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
		MobclickAgent.onResume(this);
	}
	
	
	
	 /**
	  * Execute passes the customer id first and the album id second, matching params[0] and
	  * params[1] in doInBackground.
	  */
	 private class UnLockAlbumTask extends AsyncTask<String, Void, String>
	    {

	        @Override
	        protected void onPreExecute()
	        {
	            super.onPreExecute();
	            // Calls show() again on the instance onClick already displayed; showProgressDialog
	            // reuses one dialog, so no second one appears.
	            BuyWithScoreDialogActivity.this.showProgressDialog();
	        }

	        @Override
	        protected String doInBackground(String... params)
	        {

	            return NetApi.unlockPoint(params[0], params[1]);

	        }

	        @Override
	        protected void onPostExecute(String result)
	        {
	            super.onPostExecute(result);
	            BuyWithScoreDialogActivity.this.dismissDialog();
	            try
	            {
	                // data.point is read before code is checked, so a reply without it throws
	                // JSONException and cancels the dialog whatever its code.
	                JSONObject jsonData = new JSONObject(result);
	                int code = jsonData.getInt("code");
	                String info = jsonData.getString("info");
	                int point = jsonData.getJSONObject("data").getInt("point");
	                // The server's info text is shown for every parsed reply; only code 101
	                // changes local data, and any other code leaves the dialog open so the user
	                // can try again or cancel.
	                Toast.makeText(BuyWithScoreDialogActivity.this.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
	                if (code == 101)
	                {
	                    ContentValues cv = new ContentValues();
	                    cv.put("buyed", 1);
	                    DbService.update(BuyWithScoreDialogActivity.this.getApplicationContext(), "album", cv, "album_id=" + BuyWithScoreDialogActivity.this.albumId, null);
	                    // The same ContentValues object is reused, so clearing it keeps the buyed
	                    // column out of the user-table update.
	                    cv.clear();
	                    cv.put("total_score", point);
	                    DbService.update(BuyWithScoreDialogActivity.this.getApplicationContext(), "user", cv, "uid=?", new String[] { String.valueOf(BuyWithScoreDialogActivity.this.customerId) });
	                    // Lets any receiver registered for this action reload album data after the
	                    // purchase.
	                    Intent intent = new Intent("com.dorvalor.android.cartoon.album.dbchanged");
	                    BuyWithScoreDialogActivity.this.sendBroadcast(intent);
	                    BuyWithScoreDialogActivity.this.setResult(RESULT_OK);
	                    BuyWithScoreDialogActivity.this.finish();
	                }
	            }
	            catch (JSONException e)
	            {
	                DebugUtil.logWarn(TAG, e.toString(), e);
	                BuyWithScoreDialogActivity.this.setResult(RESULT_CANCELED);
	                BuyWithScoreDialogActivity.this.finish();

	            }

	        }

	    }

	 /**
	  * Builds the dialog lazily on first use and then shows that same instance on every call.
	  */
	 private void showProgressDialog()
	 {
		 if(pd==null)
		 {
			 initProgressDialog();
		 }
		 pd.show();
	 }
	 
	 private void initProgressDialog()
	 {
		 pd=new ProgressDialog(this);
		 pd.setMessage(this.getString(R.string.request_servering));
	 }
	 
	 /**
	  * Depends on showProgressDialog having run first; pd is null until then.
	  */
	 private void dismissDialog()
	 {
		 pd.dismiss();
	 }

}

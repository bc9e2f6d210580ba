/*
 * Collects a feedback text and a contact and sends them in one background request whose URL is
 * built from a template. On success the server's "info" message is shown and the screen closes;
 * any failure leaves it open with an error toast.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.network.NetApi;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 意见反馈：填写意见与联系方式，提交到 NetApi.FEEDBACK_URL。
 */
public class OpinionTicklingActivity extends Activity {
	private EditText opinion, contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_tickling_layout);
		opinion = (EditText) findViewById(R.id.opinion_et);
		contact = (EditText) findViewById(R.id.contact_et);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.commit_btn:
			// Only a blank opinion blocks sending; the contact may be empty, and the opinion is
			// sent untrimmed.
			if (TextUtils.isEmpty(opinion.getText().toString().trim())) {
				Toast.makeText(this, R.string.no_content_to_send, Toast.LENGTH_SHORT).show();
			} else {
				new CommitTask().execute(opinion.getText().toString(), contact.getText().toString());
			}
			break;
		}
	}

	/** 提交意见与联系方式（手机号或邮箱） */
	private class CommitTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String contact = URLEncoder.encode(params[1], "utf-8");
				String url = NetApi.FEEDBACK_URL.replace("marketName=aa", "marketName=6")
						.replace("customerId=1", "customerId=" + UserData.requestUserData(OpinionTicklingActivity.this))
						.replace("phone=123", "phone=" + (params[1].contains("@") ? "" : contact))
						.replace("email=123", "email=" + (params[1].contains("@") ? contact : ""))
						.replace("decriptions=123", "decriptions=" + URLEncoder.encode(params[0], "utf-8"));
				return new JSONObject(NetApi.getJSONdata(url)).getString("info");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String info) {
			if (info == null) {
				Toast.makeText(OpinionTicklingActivity.this, R.string.http_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(OpinionTicklingActivity.this, info, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}

/*
 * Shows the app's about screen and lets the user check for a newer version. Tapping the update row
 * starts a worker thread that fetches version JSON and stores its data field in the shared data
 * field, then posts a code to the handler. On the main thread the handler either shows a toast or
 * parses data into version through getVersion and opens AlertUpdateActivity with its path and
 * description.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.entity.VersionsEntity;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AboutUsActivity extends Activity {
	private TextView version_text, APP_Version;
	private RelativeLayout version_update, terms_of_service, user_agreement;
	private String data;
	private VersionsEntity version;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		Initia();
	}

	private void Initia() {
		version_text = (TextView) findViewById(R.id.version_text);
		// Both version labels are filled from the same hard-coded string, so they must be edited
		// together.
		version_text.setText(getString(R.string.about_version_code,
				"3.0.4"));
		APP_Version = (TextView) findViewById(R.id.app_Version);
		APP_Version.setText("3.0.4");

		version_update = (RelativeLayout) findViewById(R.id.version_update);
		// Returning true consumes every touch event, so the update check runs on ACTION_UP itself
		// rather than through a click listener.
		version_update.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.version_updating_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.version_updating);
					ExamineVersion();
				}
				return true;
			}
		});

		terms_of_service = (RelativeLayout) findViewById(R.id.terms_of_service);
		terms_of_service.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.version_updating_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.version_updating);
					Intent in = new Intent(AboutUsActivity.this,
							TermsOfService.class);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
				return true;
			}

		});
		// This row only swaps its pressed and default backgrounds and starts nothing.
		user_agreement = (RelativeLayout) findViewById(R.id.user_agreement);
		user_agreement.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.user_permission_bt_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.user_permission_bt_default);
				}
				return true;
			}
		});
	}

	// 获取更新版本信息
	private void getVersion() {
		// Runs on the main thread after message 1, reading data written by the worker thread. Any
		// missing key or non-object value leaves version null, which makes the handler skip the
		// update screen.
		try {
			JSONTokener jsonParser = new JSONTokener(data);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			version = new VersionsEntity();
			version.setId(person.getString("id"));
			version.setMarket(person.getString("market"));
			version.setName(person.getString("name"));
			version.setVersion(person.getString("version"));
			version.setDescriptions(person.getString("descriptions"));
			version.setPath(person.getString("path"));
			version.setMust(person.getString("must"));
			version.setCreateTime(person.getString("createTime"));
			version.setScreen(person.getString("screen"));
		} catch (Exception e) {
			e.printStackTrace();
			version = null;
		}
	}

	private void ExamineVersion() {
		new Thread() {
			public void run() {

				try {
					// The query values for market and version in the template are rewritten by the
					// replace calls before the request is sent.
					String json = NetApi
							.getJSONdata("https://api.appvendor.example/mhapi//api/version/check?market=1&version=7".replace(
									"version=7", "version=21")
									.replace("market=1", "market=6"));
					JSONTokener jsonParser = new JSONTokener(json);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// A JSON null in the data field comes back from getString as the text "null",
					// which is treated as no update.
					data = person.getString("data");
					if (!"null".equals(data)) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			};
		}.start();
	}

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can touch
	 * views and start activities.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Toast text says the app is already the latest version.
				Toast.makeText(AboutUsActivity.this, "已是最新版本",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				getVersion();
				if (version == null) {
					break;
				}
				Intent in = new Intent(AboutUsActivity.this,
						AlertUpdateActivity.class);
				in.putExtra("extra_updateurl", version.getPath());
				in.putExtra("extra_updateinfo", version.getDescriptions());
				startActivity(in);
				break;
			case 2:
				// Toast text asks the user to check the network.
				Toast.makeText(AboutUsActivity.this, "请检查网络是否有问题",
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Checking for a repeat count of 0 makes a held back key finish the screen only once. The
		// right slide mirrors the left slide used when opening the terms screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the screen with the same slide animation as the back key.
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}

	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired with the lifecycle so each visit to the
		// screen is recorded as a session.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

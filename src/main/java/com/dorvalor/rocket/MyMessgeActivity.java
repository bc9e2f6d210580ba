/*
 * Shows a pull-to-refresh list of messages for the customer id from UserData.requestUserData,
 * fetched page by page as JSON from a remote endpoint. onCreate loads page 1; pulling down reloads
 * page 1 and replaces the list, while pulling up requests the next page and appends it. The url,
 * page and judge fields are shared state: the refresh listener sets them first, then starts a
 * GetMessageTask that reads them. Tapping a row's delete icon removes it from the list at once and
 * sends a delete request in the background; tapping the row opens HimHomepageActivity for that
 * message's relationId.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.MessageEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyMessgeActivity extends Activity {
	private static final String TAG = DebugUtil.makeTag(MyMessgeActivity.class);
	private ProgressBar pb;
	private static final String MY_MESSAGE_TEXT = "我的消息"; 
	/**
	 * Once setdata has run, the adapter holds this same list object, so deletions made through the
	 * adapter also shrink this list and affect later appends.
	 */
	private List<MessageEntity> messagelist = new ArrayList<MessageEntity>();
	private PullToRefreshListView messagelist_lv;
	private ListAdapter listadapter;
	/**
	 * One-based page number, reset to 1 on pull-down and incremented on pull-up.
	 */
	private int page = 1;
	/**
	 * True means the next successful load replaces the list (first load or pull-down); false means
	 * it is appended (pull-up).
	 */
	private boolean judge;
	/**
	 * Request URL for the next GetMessageTask, read in doInBackground, so it must be assigned
	 * before execute is called.
	 */
	private String url;
	private GetMessageTask getMessageTask;
	private View retry_container_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_messge_layout);
		
		pb = (ProgressBar) findViewById(R.id.pb);
		retry_container_ll = findViewById(R.id.retry_container);
		messagelist_lv = (PullToRefreshListView) findViewById(R.id.messagelist_lv);
		messagelist_lv.setMode(Mode.BOTH);
		listadapter = new ListAdapter();
		messagelist_lv.setAdapter(listadapter);
		// The first load always requests page 1, matching the initial value of page.
		url = String.format("http://api.comics.example/mhapi/api/message/newList?customerId=%1$s&page=%2$s", UserData.requestUserData(this),1);
		judge = true;
		getMessageTask = new GetMessageTask();
		getMessageTask.execute();
		initListview();
		Constants.IS_Refresh = true;
	}

	private void initListview() {
		messagelist_lv.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!NetworkUtils.isNetworkConnected(MyMessgeActivity.this)){
					Toast.makeText(MyMessgeActivity.this,"网络不给力",Toast.LENGTH_SHORT).show();
					// No task runs when offline, so onPostExecute never ends the refresh;
					// delayFewer ends the indicator after one second instead.
					delayFewer();
				}else{
					judge = true;
					page = 1;
					url = String.format("http://api.comics.example/mhapi/api/message/newList?customerId=%1$s&page=%2$s", UserData.requestUserData(MyMessgeActivity.this),1);
					new GetMessageTask().execute();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!NetworkUtils.isNetworkConnected(MyMessgeActivity.this)){
					Toast.makeText(MyMessgeActivity.this,"网络不给力",Toast.LENGTH_SHORT).show();
					delayFewer();
				}else{
					// Incremented before the URL is built, so the first pull-up after page 1
					// requests page 2.
					page++;
					url = String.format("http://api.comics.example/mhapi/api/message/newList?customerId=%1$s&page=%2$s", UserData.requestUserData(MyMessgeActivity.this),page);
					judge = false;
					new GetMessageTask().execute();
				}
			}

		});

	}

	/**
	 * Downloads url off the main thread and parses a JSON object whose "data" field holds the
	 * message array; any parse or network failure is caught and yields false, leaving loaded
	 * unset.
	 */
	private class GetMessageTask extends AsyncTask<String,Intent,Boolean>{
		private List<MessageEntity> loaded;
		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			String data = NetApi.getJSONdata(url);
			DebugUtil.logVerbose(TAG, data);
			try {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				JSONArray arrayJson=new JSONArray(person.getString("data"));
				loaded = MessageEntity.LoadData(arrayJson);
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				DebugUtil.logVerbose(TAG, e.toString(), e);
			}
			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Called on every outcome so the pull indicator stops even when loading failed; the
			// progress bar only matters for the first load.
			messagelist_lv.onRefreshComplete();
			pb.setVisibility(View.INVISIBLE);
			if(result){
				// The judge value is read when the task finishes, not when it started.
				if(judge){
					messagelist = loaded;
				}else{
					messagelist.addAll(loaded);
				}
				listadapter.setdata(messagelist);
				// An empty result shows the retry container instead of a blank list.
				if(messagelist.size()==0)
					retry_container_ll.setVisibility(View.VISIBLE);
				else
					retry_container_ll.setVisibility(View.GONE);
			}else if(messagelist.size()==0){
				retry_container_ll.setVisibility(View.VISIBLE);
			}else{
				retry_container_ll.setVisibility(View.GONE);
			}

		}
	} 

	private class ListAdapter extends BaseAdapter {
		private List<MessageEntity> list;

		public void setdata(List<MessageEntity> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		private void DeleteMessage(int position) {
			list.remove(position);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// The list is null until the first successful load, so the count is 0 until then.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// Recycled rows reuse the views cached in their Holder tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = View.inflate(MyMessgeActivity.this,
						R.layout.message_item_layout, null);
				holder = new Holder();
				holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
				holder.sendTime = (TextView) convertView.findViewById(R.id.sendTime);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.delete_iv = (ImageView) convertView.findViewById(R.id.delete_iv);
				holder.click_rl = (RelativeLayout) convertView.findViewById(R.id.click_rl);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			holder.nickName.setText(list.get(position).subject);
			String time = DateFormatUtil.getBeforeDateTwo(list.get(position).createTime);
			holder.sendTime.setText(time);
			holder.content.setText(list.get(position).content);
			// Listeners are bound again on every getView call because a recycled row may now show
			// a different position.
			final int tposition = position;
			holder.delete_iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id must be read before DeleteMessage removes the item; in the other
					// order it would send the id of the following message or fail on the last row.
					new DeleteTask().execute(String.valueOf(list.get(tposition).id));
					DeleteMessage(tposition);
				}
			});
			holder.click_rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(MyMessgeActivity.this,HimHomepageActivity.class);
					// The numeric relationId is passed as a string extra named customerId.
					in.putExtra("customerId", new StringBuilder(String.valueOf(list.get(tposition).relationId)).toString());
					// Gives the opened screen the label for its back button.
					in.putExtra(HimHomepageActivity.BACK_BTN_TEXT,MY_MESSAGE_TEXT);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
				}
			});
			return convertView;
		}
		
	}

	private static class Holder {
		TextView nickName;
		ImageView delete_iv;
		TextView sendTime;
		TextView content;
		RelativeLayout click_rl;
	}

	/**
	 * Ends the pull-to-refresh animation one second after a refresh that started no request.
	 */
	private void delayFewer(){
		Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {  
			@Override  
			public void run() {  
				messagelist_lv.onRefreshComplete();
			}
		}, 1000);//设置延迟时间，此处是1秒 
	}

	/**
	 * Handles the back control with the same finish and right-slide animation as the hardware back
	 * key.
	 */
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			break;
		}
	}

	/**
	 * Sends the delete request for a message id; success requires the response field "code" to
	 * equal "101". The result is only logged, and a failed delete does not put the message back in
	 * the list.
	 */
	private class DeleteTask extends AsyncTask<String,Intent,Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			String userId = params[0];
			String json = null;
			try {
				// The message id arrives as params[0] and goes into the id query parameter.
				json = NetApi.getJSONdata(String.format("http://api.comics.example/mhapi/api/message/delete?customerId=%1$s&id=%2$s",UserData.requestUserData(MyMessgeActivity.this),userId));
				DebugUtil.logVerbose(TAG, "json:"+json);
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				String code = person.getString("code");
				if("101".equals(code)){
					flag = true;
				}
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				e.printStackTrace();
			}
			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				DebugUtil.logVerbose(TAG, "删除成功");
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// A repeat count of 0 means holding the back key closes the screen only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			flag = true;
		} else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag; 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are paired so the analytics session matches the time
		// this screen is visible.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

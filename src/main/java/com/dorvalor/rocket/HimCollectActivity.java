/*
 * Shows another user's collected albums, fetched page by page, in a pull-to-refresh grid. onCreate
 * builds the page 1 URL from the customerId extra and starts a GetCollectTask. Pulling down resets
 * to page 1 with judge true; pulling up moves to the next page with judge false. Each task parses
 * one page off the UI thread, then in onPostExecute either replaces or extends list and updates
 * the grid through show. url, judge and page are shared between the refresh listener and the task,
 * and GvAdapter reads list directly.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * TA的收藏
 *
 */
public class HimCollectActivity extends Activity{
	
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private TextView titleTv;
	/**
	 * Albums on screen. This stays null until the first successful page, and onPostExecute is the
	 * only place that assigns it.
	 */
	private ArrayList<AlbumEntity> list;
	/** Page parsed by getCollectList on the worker thread, taken over by the running task. */
	private ArrayList<AlbumEntity> loaded;
	private String url;
	private String customerId;
	private GetCollectTask get_collect_task;
	/**
	 * True means the next result replaces list and attaches the adapter; false means append and
	 * notify. onPostExecute resets it to true when there is no list yet.
	 */
	private boolean judge=true;
	/**
	 * One-based number of the last page requested. A pull-up increments it before the URL is
	 * built.
	 */
	private int page=1;
	private View pb;
	private GvAdapter adapter;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect_layout);
		pb=findViewById(R.id.pb);
		titleTv=(TextView)findViewById(R.id.title);
		titleTv.setText("TA的收藏");
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.bookrack_gv);
		mGridView = mPullRefreshGridView.getRefreshableView();
		adapter=new GvAdapter();
		initPTRGrideView();
		initOptions();
		customerId=this.getIntent().getStringExtra("customerId");
		// The customerId is put into a fixed template by text replacement. A missing extra gives
		// null, which string concatenation writes as customerId=null.
		url="http://api.comic-app.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+customerId);
		get_collect_task=new GetCollectTask();
		get_collect_task.execute();
	}
	
	/**设置封面图的显示属性*/
	private void initOptions(){
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.cover_loading)
		.showImageForEmptyUri(R.drawable.cover_loading)
		.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
		.cacheOnDisc(true).build();
	}
	
	/**PullToRefreshGridView设置*/
	private void initPTRGrideView(){
		
		ILoadingLayout startLabels = mPullRefreshGridView.getLoadingLayoutProxy(
				true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshGridView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						url="http://api.comic-app.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+customerId);
						judge=true;
						page=1;
						new GetCollectTask().execute();
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						page++;
						// Two replacements fill the template. For example, customerId 7 on the
						// second pull-up reaches page 3 and gives ...customerId=7&page=3&size=20.
						url="http://api.comic-app.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20".replace("customerId=4", "customerId="+customerId).replace("page=1", "page="+page);
						judge=false;
						new GetCollectTask().execute();
					}
				});
	}
	
	/**触发或刷新gridview，judge来控制*/
	private void show(){
		// Re-attaching the adapter makes the grid rebuild from the replaced list. Appending only
		// needs notifyDataSetChanged.
		if (judge) {
			mGridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**从url获取一页收藏；judge为true时替换，否则追加，由任务在UI线程完成*/
	private void getCollectList() throws JSONException{
		// Called from doInBackground, so this network and parse work stays off the UI thread. A
		// JSONException reaches the task, which then reports failure.
		JSONArray arrayJson=JsonAnalysisHelp.getListJson(url);
		loaded=AlbumEntity.LoadData(arrayJson);
	}
	
	/**转换函数，PX,DP的转换
	 * @param dp dp值
	 * @return px值*/
	private int Dp2Px(Context context,float dp){
		
		final float scale=context.getResources().getDisplayMetrics().density;
		
		// Adding 0.5 before truncation rounds to the nearest pixel: 7.5dp at density 3 is 22.5,
		// plus 0.5 gives 23.
		return (int)(dp*scale+0.5f);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		}
		
	}
	
	private class Holder{
		ImageView cover_iv;
		TextView book_name_tv;
		TextView cartoon_tv;
	}
	
	/**
	 * params are ignored because the request comes from the url field, which is read when
	 * doInBackground runs.
	 */
	private class GetCollectTask extends AsyncTask<String, Intent, Boolean>{
		private ArrayList<AlbumEntity> data;

		@Override
		protected Boolean doInBackground(String... params) {
			
			Boolean result=false;
			try {
				// Only the page is loaded here; list, which the grid reads, changes on the UI
				// thread in onPostExecute.
				getCollectList();
				// The page is copied into this task's own field at once, so onPostExecute uses
				// this task's result even if another task later overwrites loaded.
				data=loaded;
				result=true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mPullRefreshGridView.onRefreshComplete();//无论如何，PTR下拉上拉效果都要复位
			pb.setVisibility(View.INVISIBLE);//无论如何，PB都要去掉
			
			if(result){//如果取数据成功
				// After a failed first page there is no list to append to: the page replaces it
				// and the adapter is attached.
				if (judge || list == null) {
					list = data;
					judge = true;
				} else {
					list.addAll(data);
				}
				// The empty message appears only when the resulting list is empty. An empty
				// appended page leaves a non-empty list, so show just notifies.
				if(list==null||list.size()==0){//如果返回的列表为空或数量为0
					
					Toast.makeText(HimCollectActivity.this, "TA还没有收藏漫画", Toast.LENGTH_SHORT).show();
				}else{
					show();//显示数据
				}
			}else {
				
				Toast.makeText(HimCollectActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				
			}
			
			
		}
		
	}
	
	private class GvAdapter extends BaseAdapter{
		
		private int img_width,img_height;
		
		public GvAdapter(){
			WindowManager wm = (WindowManager) HimCollectActivity.this.getSystemService(Context.WINDOW_SERVICE);
			// Fits three covers with four 7.5dp gaps, with the height 1.1 times the width. For
			// example, 1080px at density 3 gives gaps of 23, so (1080-92)/3 = 329 wide and 361
			// high.
			img_width=(wm.getDefaultDisplay().getWidth()-Dp2Px(HimCollectActivity.this,7.5f)*4)/3;
			img_height=(int)(img_width*1.1);
		}

		@Override
		public int getCount() {
			
			return list==null?0:list.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Holder holder;
			// Recycled views keep an old listener, so a new listener capturing this position is
			// set on every call. Tapping the cover then opens the album now shown in that cell.
			final int tposition=position;
			if(convertView==null){
				convertView=View.inflate(HimCollectActivity.this, R.layout.my_collect_item_layout, null);
				
				holder=new Holder();
				holder.cover_iv=(ImageView)convertView.findViewById(R.id.cover_iv);
				holder.book_name_tv=(TextView)convertView.findViewById(R.id.book_name);
				holder.cartoon_tv=(TextView)convertView.findViewById(R.id.cartoon);
				
				ViewGroup.LayoutParams para=holder.cover_iv.getLayoutParams();
				
				para.height=img_height;
				para.width=img_width;
				holder.cover_iv.setLayoutParams(para);
				
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			
			//点击封面进入当前位置的专辑详情
			holder.cover_iv.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Intent intent=new Intent(HimCollectActivity.this,AlbumDetailActivity.class);
					intent.putExtra("extra_albumid", list.get(tposition).albumId);
					intent.putExtra("extra_albumname", list.get(tposition).name);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);						
				}
			});
			
			ImageLoader.getInstance().displayImage(list.get(position).coverPic, holder.cover_iv, options);
			
			// Names longer than five characters are cut to their first five followed by "...". A
			// name of exactly five characters is shown whole.
			if(list.get(position).name.length()>5)
				holder.book_name_tv.setText(list.get(position).name.substring(0, 5)+"...");
			else
				holder.book_name_tv.setText(list.get(position).name);
			// The album's update count followed by the episode suffix.
			holder.cartoon_tv.setText(list.get(position).updateSize+"话");
			
			return convertView;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);//友盟统计
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);//友盟统计
	}
	
	
}

/*
 * Shows a list of users that can be followed, filled first from a recommendation request and later
 * from a keyword search typed into the content field. Both requests run in background tasks that
 * call LoadRecommendData, which swaps in a freshly parsed recommendList; onPostExecute then hands
 * that list to ListAdapter through showData on the UI thread. Each row's button toggles follow
 * state right away in the view and in the entity, then fires an add-follow or cancel-follow
 * request whose reply is parsed but not shown. Tapping a row opens HimHomepageActivity for that
 * user.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.RecommendFriendEntity;
import com.dorvalor.rocket.fragment.FriendsCartoonAttentionFragment;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddFriendsActivity extends Activity{
	
	/**
	 * Static, so one debounce timestamp is shared by every instance of this activity and every row
	 * button.
	 */
	private static long lastClickTime;
	/**
	 * Replaced with a new list on each load, not cleared, so the adapter keeps the previous list
	 * until showData passes the new one.
	 */
	private ArrayList<RecommendFriendEntity> recommendList = new ArrayList<RecommendFriendEntity>();
	private ListAdapter listAdapter;
	private DisplayImageOptions options_icon;
    private ListView recommend_list;
    /**
     * Holds the current array element during parsing and is overwritten on every loop pass.
     */
    private JSONObject  temp;  
    private static String ADDFRIENDS = "添加漫友";

	public static  String HINT = "太自恋了，自己加自己";
    
	private TextView content;
	private TextView hint_tv;
	
	private ProgressBar pb;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_friends_cartoon_layout);
		 
		recommend_list=(ListView)this.findViewById(R.id.recommend_list);
		content=(TextView)this.findViewById(R.id.content);
        hint_tv=(TextView)this.findViewById(R.id.hint_tv);

		pb=(ProgressBar)this.findViewById(R.id.pb);
		
	       // Uses the same default head image for loading, empty-URI and failed loads, and caches
	       // avatars in memory and on disk.
	       options_icon = new DisplayImageOptions.Builder()
    		.showImageOnLoading(R.drawable.default_head_max)
      .showImageForEmptyUri(R.drawable.default_head_max)
			.showImageOnFail(R.drawable.default_head_max)
			.cacheInMemory(true) 
			.cacheOnDisc(true)
			.build();
	       listAdapter=new ListAdapter();
	       recommend_list.setAdapter(listAdapter);
	       // Starts the recommendation load; the progress bar is hidden again in
	       // RecommendListTask.onPostExecute whether or not it succeeds.
	       new RecommendListTask().execute();

		initTextview();

		// Sets this static flag on the fragment class to true every time the activity is created.
		FriendsCartoonAttentionFragment.isUpdate = true ;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume and pause calls are paired across onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


	
	
	//输入框的搜索键事件
	private void initTextview(){
		// Only the IME search action triggers a search; every path returns false, so the event is
		// never marked as consumed here.
		content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//开始搜索了
					pb.setVisibility(View.VISIBLE);
					// Hides the keyboard before the request so the progress bar and results are
					// visible.
					hiddenSoft(AddFriendsActivity.this);
					new searchListTask().execute();
					return false;
				}
				return false;
			}
		});
	}
	
    private void showData()
    {
    	// Passes the current list reference to the adapter, which calls notifyDataSetChanged to
    	// redraw.
    	listAdapter.setData(recommendList);
    }
    
  //隐藏虚拟键盘
  	private void hiddenSoft(Context context){
  		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
  		// With no focused view there is no window token to pass, so the keyboard is left as it is.
  		View view = ((Activity)context).getCurrentFocus();
  		if(view!=null){
  			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
  		}
  	}
  	
	 public void LoadRecommendData(String url) throws Exception{
		    // Runs on a background thread. Any parse or network exception propagates to the
		    // calling task, which then returns false and skips showData.
		    recommendList=new ArrayList<RecommendFriendEntity>();
			
	    	JSONArray arrayJson=JsonAnalysisHelp.getListJson(url);
	        for(int i=0;i<arrayJson.length();i++)
	        {
	        	RecommendFriendEntity pData=new RecommendFriendEntity();
	        	temp=(JSONObject)arrayJson.get(i);
		    	pData.setCustomerId(JsonAnalysisHelp.getJsonValue(temp, "customerId"));
		    	pData.setUserPic(JsonAnalysisHelp.getJsonValue(temp, "userPic"));
		    	pData.setNickName(JsonAnalysisHelp.getJsonValue(temp, "nickName"));
		    	// A missing vip value or the literal text "null" becomes level 0, which hides the
		    	// VIP label in getView; any other value must parse as an int.
		    	if("null".equals(JsonAnalysisHelp.getJsonValue(temp, "vip")) || JsonAnalysisHelp.getJsonValue(temp, "vip")==null) {
			    	pData.setVip(0);
		    	} else {
			    	pData.setVip(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "vip")));
		    	}
		    	pData.setRemarks(JsonAnalysisHelp.getJsonValue(temp, "remarks"));
		    	// These counts and isFollow are parsed without a fallback, so a missing or
		    	// non-numeric value throws and aborts the whole load.
		    	pData.setFansNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "fansNum")));
		    	pData.setFollowNum(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "followNum")));
		    	pData.setIsFollow(Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "isFollow")));
		    	pData.setAuthorId(JsonAnalysisHelp.getJsonValue(temp, "authorId"));
		    	recommendList.add(pData);
	        	
	        }
	 }

	// 判断快速点击，防止重复请求    true 为是快速点击  false 不是快速点击
	public static boolean isFastDoubleClick() {
		// Returns true when under 500 ms have passed since the last accepted click. A fast click
		// does not move lastClickTime, so clicks at 1000, 1300 and 1600 ms give false, true,
		// false, since 1600 is 600 ms after 1000.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A zero or negative gap, for example from a clock change, counts as a normal click.
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	    
	    /**
	     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	     */
	    private static class Holder {
	        ImageView icon_iv;
	        TextView nickname_text;
	        TextView vip_text;
	        TextView fans_count_text;
	        Button attention_btn;
	        TextView author_tv;
	        View rl_rl;
	      }
	    
	 
	    
	    
	    /**
	     * Binds RecommendFriendEntity items to rows and owns the follow-toggle and row-tap
	     * handlers.
	     */
	    private class ListAdapter extends BaseAdapter {
	        private ArrayList<RecommendFriendEntity> list;

	         public void setData(ArrayList<RecommendFriendEntity> list) {
	             this.list=list;
	             notifyDataSetChanged();
	         }

	         @Override
	         public int getCount() {
	             // Returns 0 before the first setData, so the list renders empty while loading.
	             return list == null ? 0 : list.size();
	         }

	         @Override
	         public Object getItem(int position) {
	             // Returns the position rather than the entity; getView reads entities straight
	             // from list.
	             return position;
	         }

	         @Override
	         public long getItemId(int position) {
	             return (long)position;
	         }

	         
		    /**
		     * Padding of the attention button, captured from the first inflated row and reapplied
		     * after each background change.
		     */
		    int top;
		    int bottom;
		    int right; 
		    int left;
	         @Override
	         public View getView(final int position, View convertView, ViewGroup parent) {
	             Holder holder;
	             if (convertView == null) {
	                 convertView = View.inflate(AddFriendsActivity.this, R.layout.add_friends_cartoon_item, null);
	                 holder = new Holder();
	                 holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon);
	                 holder.nickname_text = (TextView) convertView.findViewById(R.id.nickname);
	                 holder.vip_text = (TextView) convertView.findViewById(R.id.vip);
	                 holder.fans_count_text = (TextView) convertView.findViewById(R.id.fans_count);
	                 holder.attention_btn = (Button) convertView.findViewById(R.id.attention); 
	                 holder.author_tv = (TextView) convertView.findViewById(R.id.author_tv);
	                 holder.rl_rl=   convertView.findViewById(R.id.rl_rl);
	                     
	                 // Saved because setting a new background drawable can replace the view's
	                 // padding.
	                 bottom = holder.attention_btn.getPaddingBottom(); 
	 	    		 top = holder.attention_btn.getPaddingTop();
	 	    		 right = holder.attention_btn.getPaddingRight();
	 	    		 left = holder.attention_btn.getPaddingLeft(); 
	                  convertView.setTag(holder);
	             } else {
	                 holder = (Holder) convertView.getTag();
	             }
	             	// Row views are recycled, so every field below is set on both branches to
	             	// clear values left from an earlier row.
	             	ImageLoader.getInstance().displayImage(list.get(position).getUserPic(), holder.icon_iv, options_icon);
	                holder.nickname_text.setText(list.get(position).getNickName());
	                if(list.get(position).getVip()!=0) {
	                	holder.vip_text.setVisibility(View.VISIBLE);
	                    holder.vip_text.setText("VIP"+list.get(position).getVip());
	                } else {
	                	holder.vip_text.setVisibility(View.GONE);
	                }
	                // The author label shows only when authorId is non-null, non-empty and not the
	                // text "null".
	                if (list.get(position).getAuthorId()!=null && !"".equals(list.get(position).getAuthorId()) && !"null".equals(list.get(position).getAuthorId())) { 
	                	holder.author_tv.setVisibility(View.VISIBLE); 
	                } else { 
	                	holder.author_tv.setVisibility(View.GONE); 
	                } 
	                holder.fans_count_text.setText("粉丝:"+list.get(position).getFansNum());
	                // Final copy of the position so the click listeners below can read it after
	                // getView returns.
	                final int tposition = position;
	                if (list.get(position).getIsFollow() == 1) {
	                    holder.attention_btn.setText(" 已关注");
	                    holder.attention_btn.setBackgroundResource(R.drawable.attention_btn_bg);
	                    Drawable drawable = getResources().getDrawable(R.drawable.yi_attention);
	                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
	                    holder.attention_btn.setCompoundDrawables(drawable, null, null, null);
	            		// Restores the saved padding that setBackgroundResource may have reset.
	            		holder.attention_btn.setPadding(left, top, right, bottom);
	                    holder.attention_btn.setTextColor(Color.parseColor("#ffffff"));
	                } else {
	                	holder.attention_btn.setText(" 加关注");
	                	holder.attention_btn.setBackgroundResource(R.drawable.attention_one);
	                	 Drawable drawable = getResources().getDrawable(R.drawable.add_jia);
	                	 drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
	                	 holder.attention_btn.setCompoundDrawables(drawable, null, null, null);
	                	 holder.attention_btn.setPadding(left, top, right, bottom);
		                 holder.attention_btn.setTextColor(Color.parseColor("#01cf97"));
	                }
	                holder.attention_btn.setOnClickListener(new View.OnClickListener() {

	                    @Override
	                    public void onClick(View v) {
	                    	// Debounce check shared with every other row, so a quick click on a
	                    	// different row is also rejected.
	                    	if (isFastDoubleClick()) { 
	                            Toast.makeText(AddFriendsActivity.this, "亲，你慢点！", Toast.LENGTH_SHORT).show();
	                            return;
          					} 
	                    	 Button btn=(Button)v;
	                         // Blocks following yourself by comparing the row's customerId with
	                         // the value this activity sends as customerId in requests, and shows
	                         // HINT.
	                         if(list.get(tposition).getCustomerId().equals(UserData.requestUserData(AddFriendsActivity.this))) {
	                        	 Toast.makeText(AddFriendsActivity.this, HINT, Toast.LENGTH_SHORT).show();
	                        	 return;
	                         }	            				   
	                        // Reads the entity's follow state, not the button text; the view is
	                        // updated at once and the request outcome is not applied to it.
	                        if (list.get(tposition).getIsFollow() == 1) {
	                            btn.setText(" 加关注");
	                            btn.setBackgroundResource(R.drawable.attention_one);
	           					 Drawable drawable = AddFriendsActivity.this.getResources().getDrawable(R.drawable.add_jia);
	           					 drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
	           					 btn.setCompoundDrawables(drawable, null, null, null);
	           					 btn.setPadding(left, top, right, bottom);
	                             btn.setTextColor(Color.parseColor("#01cf97"));
	                            Toast.makeText(AddFriendsActivity.this, "已取消关注", Toast.LENGTH_SHORT).show();
	            				// The background work parses the response code; onPostExecute is
	            				// empty, so the returned Boolean has no effect.
	            				AsyncTask<String, Intent, Boolean> asyncTask=new AsyncTask<String,Intent, Boolean>(){
	            					@Override
	            					protected Boolean doInBackground(String ...params) {
	            						String followId=params[0];
	            						try
	            						{
	            							// Builds the request by replacing the template's
	            							// customerId and followId pairs through
	            							// String.replace, with followId set to the row's
	            							// customerId.
	            							String url="http://api.comicapp.example/mhapi/api/feed/cancelFollow?customerId=4&followId=1"
	            									.replace("customerId=4", "customerId="+UserData.requestUserData(AddFriendsActivity.this))
	            									.replace("followId=1", "followId="+followId);
	            							String json=NetApi.getJSONdata(url);
	            							JSONTokener  jsonParser = new JSONTokener(json);
 	            	    			    	  JSONObject  jsonResult = (JSONObject)jsonParser.nextValue();
 	            	    			    	   String code=jsonResult.getString("code");
 	            	    			    	  // Success is code 101; an exception while fetching
 	            	    			    	  // or parsing yields false.
 	            	    			    	  return code.equals("101")?true:false;
	            						}catch(Exception ex)
	            						{
	            							return false;
	            						}  
	            					} 
	            				     protected void onPostExecute(Boolean result)
	            				     {
	            				     }
	            				     
	            				}; 
	            				asyncTask.execute(list.get(tposition).getCustomerId());
	                            // Updated after the request starts so a later getView for this row
	                            // shows the new state.
	                            list.get(tposition).setIsFollow(0);
	                        } else {
	                            btn.setText(" 已关注");
	                            btn.setBackgroundResource(R.drawable.attention_btn_bg);
	           					 Drawable drawable = getResources().getDrawable(R.drawable.yi_attention);
	           					 drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
	                             btn.setCompoundDrawables(drawable, null, null, null);
	                             btn.setPadding(left, top, right, bottom);
	                             btn.setTextColor(Color.parseColor("#ffffff"));
	                            Toast.makeText(AddFriendsActivity.this, "已关注", Toast.LENGTH_SHORT).show();
	         				     AsyncTask<String, Intent, Boolean> asyncTask=new AsyncTask<String,Intent, Boolean>(){
	         					@Override
	         					protected Boolean doInBackground(String ...params) {
	         						String followId=params[0];
	         						try
	         						{
	         							String url="http://api.comicapp.example/mhapi/api/feed/addFollow?customerId=4&followId=1"
	         									.replace("customerId=4", "customerId="+UserData.requestUserData(AddFriendsActivity.this))
	         									.replace("followId=1", "followId="+followId);
	         							String json=NetApi.getJSONdata(url);
	         						      JSONTokener  jsonParser = new JSONTokener(json);
	         	    			    	  JSONObject  jsonResult = (JSONObject)jsonParser.nextValue();
	         	    			    	   String code=jsonResult.getString("code");
	         	    			    	  return code.equals("101")?true:false;
	         						}catch(Exception ex)
	         						{
	         							return false;
	         						} 
	         					} 
	         				     protected void onPostExecute(Boolean result)
	         				     {
	         				     }
	         				     
	         				}; 
	         				asyncTask.execute(list.get(tposition).getCustomerId());
	                            // Marks the entity followed to match the button that was just
	                            // switched.
	                            list.get(tposition).setIsFollow(1);
	                        }
	                    }
	                });
	                holder.rl_rl.setOnClickListener(new View.OnClickListener() {
	                	 @Override
	                     public void onClick(View v) {
	                       	  // Passes the row user's customerId and ADDFRIENDS as the back-button
	                       	  // text for the next screen.
	                       	  Intent in=new Intent(AddFriendsActivity.this,HimHomepageActivity.class);
	                       	  in.putExtra("customerId", list.get(tposition).getCustomerId());
	                       	
	                       	  in.putExtra(HimHomepageActivity.BACK_BTN_TEXT, ADDFRIENDS);
	                       	  
	                       	  startActivity(in);
	              			  // Uses left-sliding animations on entry, mirrored by the
	              			  // right-sliding ones used when leaving this activity.
	              			  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	                     }  	
	                });
	             return convertView;
	         }
	    }
	    
	    
	    
		
		/**
		 * 初始请求数据
		 * 
		 */
		private class RecommendListTask extends AsyncTask<String, Intent, Boolean> {

				/**
				 * Loads recommendations for the current customerId; false means nothing is shown
				 * and the list stays empty.
				 */
				@Override
				protected Boolean doInBackground(String... params) {
					try 
					{
		                String url= "http://api.comicapp.example/mhapi/api/feed/recommend/user?customerId=4"
		                		.replace("customerId=4", "customerId="+UserData.requestUserData(AddFriendsActivity.this));
		                LoadRecommendData(url);
		              	return true;
					}
					catch (Exception e)
		            {
						e.printStackTrace();
						return false;
		            } 
				}

			    /**
			     * Hides the progress bar on both success and failure.
			     */
			    protected void onPostExecute(Boolean result) {
			    	pb.setVisibility(View.GONE);
					if (result) {
						showData();
					}
			    }

			}

		/**
		 * 搜索关键字
		 * 
		 */
		private class searchListTask extends AsyncTask<String, Intent, Boolean> {

				@Override
				protected Boolean doInBackground(String... params) {
					try 
					{
		                 // Reads the typed keyword and URL-encodes it as UTF-8 so spaces and
		                 // non-ASCII characters survive in the query string.
		                 String url= "http://api.comicapp.example/mhapi/api/feed/search/user?customerId=4&keyWord=1"
		                		 .replace("customerId=4", "customerId="+UserData.requestUserData(AddFriendsActivity.this))
		                		 .replace("keyWord=1", "keyWord="+ URLEncoder.encode(content.getText().toString(),"utf-8"));

		                			
		                LoadRecommendData(url);
		              	return true;
					}
					catch (Exception e)
		            {
						e.printStackTrace();
						return false;
		            } 
				}

			    protected void onPostExecute(Boolean result) {
			    	pb.setVisibility(View.GONE);
					if (result) {
						// An empty result still reaches showData, which clears the rows, and a
						// toast reports that no user matched.
						if(recommendList.size()==0)
						{
							Toast.makeText(AddFriendsActivity.this, "没有符合条件的用户", Toast.LENGTH_SHORT).show();
						} 
					 // Relabels the header so the list reads as search results, not
					 // recommendations.
					 hint_tv.setText("搜索结果");
						showData();
					}
			    }

			}
		
		
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					
					// Acts only on the first back press event, so a held key does not finish
					// repeatedly; returning true consumes it.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						
						AddFriendsActivity.this.finish();
		                AddFriendsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	 					return true;
					} else
						{ return super.onKeyDown(keyCode, event);}
				}
				
				
				/**
				 * Acts only on a view whose id is R.id.back, closing with the same slide-out
				 * animation as the back key; other ids do nothing.
				 */
				public void   onClick(View v) {
					switch (v.getId()) {
					case R.id.back:
						AddFriendsActivity.this.finish();
		                AddFriendsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
						break;
	 
					default:
						break;
					}
				
					
				}

}

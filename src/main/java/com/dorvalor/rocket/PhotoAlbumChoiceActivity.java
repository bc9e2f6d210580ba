/*
 * Shows the device's MediaStore images in a grid, excluding some paths, for the user to check up
 * to 9. The selection lives in the static lists Data.idList and Data.pathList. idList always ends
 * with a " " placeholder, so its size is the selection count plus one. Previous choices are
 * pre-checked from idList, and CheckedSum tracks the changes made on this screen. Confirm rebuilds
 * both lists from the grid. The gallery button instead adds one image picked through the system
 * chooser.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.with_the_dynamic.Data;
import com.dorvalor.rocket.with_the_dynamic.PhotoAlbumChoiceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoAlbumChoiceActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private GridView gridView;
	private PhotoAlbumChoiceAdapter adapter;
	private ArrayList<HashMap<String, String>> arrayList;
	/**
	 * Net count of checks added (+1) or removed (-1) on this screen. Earlier choices already count
	 * in Data.idList, so the selected total is Data.idList.size() - 1 + CheckedSum, and this can
	 * go negative.
	 */
	private int CheckedSum;
	private Button confirm;
	private Map<Integer, String> localPicMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Valid after super.onCreate because content has not been set yet.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_album_choice_layout);
		
		findViewById(R.id.buttonup).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				
			}
		});
		
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is not checked in onActivityResult, which treats any OK result as
				// a picked image.
				startActivityForResult(intent, 1); 
			}
		});
		
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when at least one image is selected; with none, the stored selection
				// is left as it was.
				if (Data.idList.size() + CheckedSum > 1) {
					
					// Both lists are rebuilt from the grid, with the placeholder added first and
					// each id inserted before it. With ids 5 and 9 checked, idList becomes [5, 9,
					// " "], and pathList holds their two paths in grid order.
					Data.idList = new ArrayList<String>();
					Data.idList.add(" ");
					
					Data.pathList = new ArrayList<String>();
					
					for(int i=0;i<arrayList.size();i++){
						if("true".equals(arrayList.get(i).get("check"))){
							Data.idList.add(Data.idList.size()-1,arrayList.get(i).get("id"));
							Data.pathList.add(arrayList.get(i).get("path"));
						}
					}
					
					finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_right);
				}
			}
		});
		
		
		initView();
		
		initConfirmBtn();
		
		
	}
	
	private void initConfirmBtn() {
		// A size above 1 means earlier choices exist; the label shows their count without the
		// placeholder.
		if(Data.idList.size()>1){
			confirm.setBackgroundResource(R.drawable.confirm_select_bg_selector);
			confirm.setText("确认("+(Data.idList.size()-1)+")");
		}else{
			confirm.setBackgroundResource(R.drawable.confirm_select_bg_one);
			confirm.setText("确认");
		}
		
	}

	private void initView(){
		
		arrayList = new ArrayList<HashMap<String,String>>();
		gridView = (GridView)findViewById(R.id.gridView);
		// getColumnData replaces arrayList, so the adapter must be built after it, or it would
		// hold the empty list created above.
		getColumnData();
		adapter = new PhotoAlbumChoiceAdapter(arrayList, this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();
	}
	
	private void getColumnData() {
		ArrayList<HashMap<String, String>> List = new ArrayList<HashMap<String,String>>();
		localPicMap = new HashMap<Integer, String>();
		
		  ContentResolver testcr = this.getContentResolver();
		    String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		    Cursor cur = testcr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            projection, // Which columns to return
		            null,       // Which rows to return (all rows)
		            null,       // Selection arguments (none)
		            null        // Ordering
		            );
		    System.out.println("do this");
		    
		    cur.moveToFirst();
		    String image_path;
		    int _id;
		    while (!cur.isAfterLast()) {
		        int _idColumn = cur.getColumnIndex( MediaStore.Images.Media._ID );
		        int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
		        _id = cur.getInt(_idColumn);
		        image_path = cur.getString(dataColumn);
		        // Every row goes into localPicMap keyed by cursor position, including rows that
		        // the path check below leaves out of the grid.
		        localPicMap.put(cur.getPosition(), image_path);
		        
		        // Images whose path contains "/dorvalor/" are excluded from the grid.
		        if(!image_path.contains("/dorvalor/")){
		        	HashMap<String, String> hash = new HashMap<String, String>();
		        	hash.put("id", String.valueOf(_id));
		        	hash.put("path",image_path );
		        	List.add(hash);
		        }
		        
		        cur.moveToNext();
		    }
		    cur.close();
		
		    // Reversed so the grid shows the query's rows last-first; with no sort order given,
		    // the provider decides that order.
		    arrayList = inverted_list(List);
		    
		    historyChecked();
	}
	
	/**
	 * Marks grid items whose id already appears in Data.idList; the " " placeholder matches no id,
	 * and every item is compared with every stored id.
	 */
	private void historyChecked() {
		
		for(int i=0;i<arrayList.size();i++){
			for(int j=0;j<Data.idList.size();j++){
				if(arrayList.get(i).get("id").equals(Data.idList.get(j))){
					HashMap<String, String> hashMap = arrayList.get(i);
					hashMap.put("check", "true");
					arrayList.set(i, hashMap);
				}
			}
		}
	}
	
	private ArrayList<HashMap<String,String>> inverted_list(ArrayList<HashMap<String,String>> arraylist){
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		// Builds a new list of the same map objects in reverse: [A, B, C] becomes [C, B, A].
		for(int i=arraylist.size()-1;i>=0;i--){
			list.add(arraylist.get(i));
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> hashMap = this.arrayList.get(position);
		// An item with no check key counts as unchecked.
		if(hashMap.get("check")!= null && hashMap.get("check").equals("true")){
			hashMap.put("check", "false");
			CheckedSum--;
		}else{
			
			// Refuses a new check once 9 are selected: with 9 chosen, size plus CheckedSum is 10,
			// which is over 9; with 8 it is 9, and the check goes through.
			if(Data.idList.size()+CheckedSum>9){
				Toast.makeText(this,"选取的图片已超过上限！！",Toast.LENGTH_SHORT).show();
				return;
			}
			
			hashMap.put("check", "true");
			CheckedSum++;
		}
		
		
		this.arrayList.set(position, hashMap);
		adapter.notifyDataSetChanged();
		
		// Same label rule as initConfirmBtn, plus this screen's net changes.
		if(Data.idList.size()+CheckedSum>1){
			confirm.setBackgroundResource(R.drawable.confirm_select_bg_selector);
			confirm.setText("确认("+(Data.idList.size()+CheckedSum-1)+")");
		}else{
			confirm.setBackgroundResource(R.drawable.confirm_select_bg_one);
			confirm.setText("确认");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // A cancelled pick leaves the stored selection unchanged and only reaches the base class.
	    if (resultCode==RESULT_OK)
	    {
	        try
	        {
	            Uri uri =data.getData();
	        	
	            String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
	            Cursor cursor = managedQuery(uri, projection, null,  
	                    null, null);
	            
	            // getColumnIndexOrThrow throws IllegalArgumentException when the returned content
	            // lacks a column, and the catch turns that into a failure toast.
	            int _idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);  
	            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);  
	            
	            cursor.moveToFirst();
	            
	            String _id = cursor.getString(_idColumn);
	            String path = cursor.getString(dataColumn);
	            cursor.close();
	            
	            // The gallery image's id goes before the trailing placeholder; the path is
	            // appended to the end of pathList, which has no placeholder.
	            Data.idList.add(Data.idList.size()-1, _id);
	            if(Data.pathList.size() == 0){
	            	Data.pathList.add(path);
	            }else{
	            	Data.pathList.add(path);
	            }
	            
	            // Finishes without the slide animation that the other exits use.
	            finish();
	        }
	        catch (IllegalArgumentException e)
	        {
	            e.printStackTrace(); 
	            Toast.makeText(this, "图片选取失败", Toast.LENGTH_SHORT).show();
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent records the time spent on this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

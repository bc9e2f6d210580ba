/*
 * Reports a finished download to the server, pairing the id passed to execute with the uid from
 * the first row of the local user table.
 */
package com.dorvalor.rocket.asynctask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;

public class NotifyDownloadFinishedTask extends AsyncTask<Long, Void, Void>{
	
	private Context context;
	
	public NotifyDownloadFinishedTask(Context context){
		this.context = context;
	}

	@Override
	protected Void doInBackground(Long... params) {
		Cursor cursor = DbService.query(context, "user", 
				new String[]{"uid"}, null, null, null);
		// With no user row nothing is sent; the cursor is closed either way.
		if(cursor.moveToFirst()){
			NetApi.downloadFinishedToServer(params[0], cursor.getLong(cursor.getColumnIndex("uid")));
		}
		cursor.close();
		return null;
	}

}

/*
 * Posts a new comment for an album and returns the server's copy of it to the CommentActivity that
 * started the task. The background step URL-encodes the text and client IP and calls the network
 * layer. The UI step parses the returned data object into a Comment and calls finishAddComment, or
 * calls errorAddComment when the request or parsing fails. The activity reference is dropped once
 * the result is delivered.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.activity.CommentActivity;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.pojo.Comment;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.network.NetApi;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAddTask extends AsyncTask<String, Void, String> {

	private CommentActivity context;
	private long albumId;
	private long parentId;

	private static final String TAG = "CommentAddTask";

	public CommentAddTask(long albumId, long parentId, CommentActivity context) {
		this.albumId = albumId;
		this.parentId = parentId;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;
		try {
			// params[0] is the comment text and params[1] the client IP; both are UTF-8
			// URL-encoded here, so addComment receives them already escaped.
			String content = URLEncoder.encode(params[0], "utf-8");
			String customerIp = URLEncoder.encode(params[1], "utf-8");
			result = NetApi.addComment(MyApplication.UID, parentId, albumId,
					content, customerIp);
		} catch (Exception e) {
			// An encoding or network exception leaves result null, which onPostExecute turns into
			// errorAddComment.
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			context.errorAddComment();
		} else {
			DebugUtil.verbose(TAG, result);
			try {

				// The reply must hold a data object with id, comment, customerIp, nickName,
				// postTime and dateTime. A missing field throws JSONException and is reported as
				// an error rather than delivering a partial comment.
				JSONObject jsonObject = new JSONObject(result);
				JSONObject commentJsonObject = jsonObject.getJSONObject("data");
				Comment c = new Comment();
				c.commentId = commentJsonObject.getLong("id");
				c.comment = commentJsonObject.getString("comment");
				c.customerIp = commentJsonObject.getString("customerIp");
				c.nickName = commentJsonObject.getString("nickName");
				c.postTime = commentJsonObject.getString("postTime");
				c.dateTime = commentJsonObject.getString("dateTime");

				context.finishAddComment(c);
			} catch (JSONException e) {
				e.printStackTrace();
				context.errorAddComment();
			}
		}
		// Cleared so the finished task no longer holds the activity.
		context = null;
	}

}

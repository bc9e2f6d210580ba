/*
 * Loads comments for the CommentActivity that created the task. doInBackground passes its three
 * Long parameters to getComment and parses data.comment into Comment objects. onPostExecute shows
 * the list, or asks the activity to show a retry option when nothing was parsed.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.activity.CommentActivity;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.pojo.Comment;
import com.dorvalor.rocket.network.NetApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentTask extends AsyncTask<Long, Void, List<Comment>> {
	public GetCommentTask(CommentActivity context) {
		this.context = context;
	}

	@Override
	protected List<Comment> doInBackground(Long... params) {
		List<Comment> comments = null;

		try {

			// All three parameters are required; fewer throws inside the try and yields a null
			// list.
			String result = NetApi.getComment(params[0], params[1], params[2]);

			JSONObject jsonObject = new JSONObject(result);
			JSONObject dataObject = jsonObject.getJSONObject("data");
			JSONArray array = dataObject.getJSONArray("comment");

			// The list is created only after the outer objects parse, so a bad reply returns null,
			// while a failure partway through the loop returns the comments read so far.
			comments = new ArrayList<Comment>();

			Comment comment;
			for (int i = 0; i < array.length(); i++) {
				JSONObject commentJsonObject = array.getJSONObject(i);
				comment = new Comment();
				comment.commentId = commentJsonObject.getLong("id");
				comment.comment = commentJsonObject.getString("comment");
				comment.customerIp = commentJsonObject.getString("customerIp");
				comment.nickName = commentJsonObject.getString("nickName");
				comment.postTime = commentJsonObject.getString("postTime");
				comment.dateTime = commentJsonObject.getString("dateTime");
				comments.add(comment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return comments;
	}

	@Override
	protected void onPostExecute(List<Comment> result) {
		if (isCancelled()  || context == null) {
			return;
		}
		// null means the fetch or parse failed; an empty list is still shown as content.
		if (result == null) {
			context.showRetry();
		} else {
			context.showContent(result);
		}
		// Released after one delivery, so the task holds no activity reference afterwards.
		context = null;
	}

	private CommentActivity context;
}

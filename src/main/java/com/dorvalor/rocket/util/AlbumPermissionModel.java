package com.dorvalor.rocket.util;

import android.os.AsyncTask;

import com.dorvalor.rocket.network.NetApi;

import java.lang.ref.WeakReference;

/**
 * The purchase check of an album's episodes: the server answers whether the customer may read
 * (code 101) or must first buy, get VIP or spend points (316, 317, 318), and the screen acts on
 * that answer. The reader keeps one model per episode it shows; isRequestSuccess records that the
 * check of the shown episode has passed, and is cleared when the reader leaves its edge pages so
 * that the next visit asks again.
 */
public class AlbumPermissionModel {

	public boolean isRequestSuccess;

	public interface PermissonCallback {
		/**
		 * The server's answer to the check as it came, {"code":...,"info":...}, or "ERROR" when
		 * the request failed.
		 */
		void handleResponse(String response);
	}

	/**
	 * Asks the server for the customer's permission on the album: execute(customerId, albumId).
	 * The screen is held weakly, and hears the answer only while it is alive.
	 */
	public static class UserPermissonTask extends AsyncTask<String, Void, String> {

		private final WeakReference<? extends PermissonCallback> mCallbackRef;

		/**
		 * The caller makes the weak reference, so a task still running does not keep a closed
		 * screen.
		 */
		public UserPermissonTask(WeakReference<? extends PermissonCallback> callback) {
			mCallbackRef = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the customer id and params[1] the album id; fewer than two throws.
			return NetApi.getAlbumPermissonData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen may be gone by now; then the answer is dropped.
			PermissonCallback callback = mCallbackRef.get();
			if (callback != null) {
				callback.handleResponse(result);
			}
		}
	}
}

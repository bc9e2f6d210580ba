/*
 * Manages the user's avatar image on disk as a single shared instance: a temporary file receives a
 * camera capture or a written bitmap, and copyFileToAvatarFile copies it over the cached avatar
 * file. Both File fields are built lazily from the disk cache directory, so most methods run the
 * matching init first when the field is still null. Three AsyncTask inner classes download the
 * avatar into the cached file, decode it back, or upload the temporary file through NetApi, and
 * each reports on the UI thread through a callback. AvatarObserver instances registered in a
 * static list are told when the cached avatar is replaced or deleted.
 */
package com.dorvalor.rocket.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.BitmapUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;

public class UserAvatarModel {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static UserAvatarModel mAvatarModel;
	/**
	 * Request codes given to startActivityForResult, so the calling Activity can tell in
	 * onActivityResult a camera result (1) from a gallery pick (2).
	 */
	public static final int REQUEST_FOR_TAKE_PHOTO_CODE = 1;
	public static final int REQUEST_FOR_PICK_PHOTO_CODE = 2;
	public static final int PHOTO_REQUEST_CUT = 3;
	public static final String TEMPORAY_AVATAR_DIR = "temp_avatar_dir";
	private static final String TAG = DebugUtil.makeTag(UserAvatarModel.class);
	
	/**
	 * Staging file for a new avatar: the camera app writes here through EXTRA_OUTPUT, and
	 * SendBitmapServerTask uploads it. Null until initTemporaryAvatarFile runs.
	 */
	private File avatarTemporaryFile;   
	/**
	 * Static, so registrations last for the process. Null entries are tolerated because every
	 * notification loop skips them.
	 */
	private static final ArrayList<AvatarObserver> observerList =
			new ArrayList<AvatarObserver>();
	
	/**
	 * Cached avatar at cover_cache/avatar.jpg in the disk cache. Null until initUserAvatarFile
	 * runs.
	 */
	private File userIconFile;

	private UserAvatarModel() {

	}

	/**
	 * Synchronized so two threads calling at the same moment cannot create two instances.
	 */
	public static synchronized UserAvatarModel getInstance() {
		if (mAvatarModel == null) {
			mAvatarModel = new UserAvatarModel();
		}
		return mAvatarModel;
	}

	public void initUserAvatarFile(Context context) {
		String cachePath = SystemUtils.getDiskCacheDir(
				context, "cover_cache");
		userIconFile = new File(cachePath, "avatar.jpg");
		// Creates the cache directory so that later writes to avatar.jpg do not fail on a missing
		// parent.
		if (!userIconFile.getParentFile().exists()) {
			userIconFile.getParentFile().mkdirs();
		}
	}

	public void initTemporaryAvatarFile(Context context) {
		String iconDir = SystemUtils.getDiskCacheDir(
				context,TEMPORAY_AVATAR_DIR);
		// Fixed name with no extension. Each call rebuilds the field for the same path, so calling
		// init again is harmless.
		avatarTemporaryFile = new File(iconDir, "avatar");
		if (!avatarTemporaryFile.getParentFile().exists()) {
			avatarTemporaryFile.getParentFile().mkdirs();
		}
	}
	
	public Bitmap getBitmapFromTemporaryFile(Context context) {
		if (avatarTemporaryFile == null) {
			initTemporaryAvatarFile(context);
		}
		// The same dimension is passed as both target width and height, so the image is sampled
		// down toward a square user_icon_width pixels on a side.
		return BitmapUtil.decodeSampledBitmapFromFile(
				avatarTemporaryFile.getAbsolutePath(),
				context.getResources().getDimensionPixelSize(
						R.dimen.user_icon_width),
				context.getResources().getDimensionPixelSize(
						R.dimen.user_icon_width));
	}

	public void writeBitmapToTemporayFile(Context context, Bitmap bp) throws Exception {
		if (avatarTemporaryFile == null) {
			initTemporaryAvatarFile(context);
		}
		BitmapUtil.saveBitmap(bp, avatarTemporaryFile);
	}
	
	/**
	 * Copies the staged image over the cached avatar, then calls avatarUpdated on every non-null
	 * observer. If the copy throws, the exception propagates and no observer is notified.
	 */
	public void copyFileToAvatarFile(Context context) throws Exception {
		if (avatarTemporaryFile == null) {
			initTemporaryAvatarFile(context);
		}
		if (userIconFile == null) {
			initUserAvatarFile(context);
		}
		FileUtils.copyFile(avatarTemporaryFile, userIconFile);
		for (AvatarObserver observer : observerList) {
			if (observer != null) {
				observer.avatarUpdated();
			}
		}
	}
	
	/**
	 * check whether device has camera and a camera app, then launch it
	 */
	public void takePhoto(Activity activity) {

		if (!hasCamera(activity)) {
			Toast.makeText(activity,
					activity.getString(R.string.no_camera_tip),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A device can have a camera but no app that handles ACTION_IMAGE_CAPTURE, so this is
		// checked separately; otherwise startActivityForResult would find no activity to start.
		if (!SystemUtils
				.isIntentAvailable(activity,
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE)) {
			Toast.makeText(activity,
					activity.getString(R.string.no_camera_app),
					Toast.LENGTH_SHORT).show();
			return;
		}
		launchToCameraApp(activity);
	}
	
	public  void launchToCameraApp(Activity activity){
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The staging file is rebuilt before each launch so the camera app gets a file Uri for the
		// current cache directory. The result comes back under REQUEST_FOR_TAKE_PHOTO_CODE.
		initTemporaryAvatarFile(activity);
		if (avatarTemporaryFile != null) {
			camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(avatarTemporaryFile));
			activity.startActivityForResult(camera, REQUEST_FOR_TAKE_PHOTO_CODE);
		}

	}
	
	public File getFile(){
		return avatarTemporaryFile;
		
	}

	public boolean hasCamera(Context context) {
		PackageManager pm = context.getPackageManager();
		// True if a back camera is reported, or, on Gingerbread and later where the front-camera
		// feature exists, a front camera.
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| (SystemUtils.hasGingerbread() && pm
						.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	public void chooseFromGallery(Activity activity) {
		// Wraps the pick intent in a chooser so the user picks a gallery app. The chosen image Uri
		// comes back under REQUEST_FOR_PICK_PHOTO_CODE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(
				Intent.createChooser(intent,
						activity.getString(R.string.pick_a_picture)),
				REQUEST_FOR_PICK_PHOTO_CODE);
	}
	
	public void deleteAvatarFile(Context context) {
		if (userIconFile == null) {
			initUserAvatarFile(context);
		}
		// Observers hear of a deletion only when a non-empty file was there. A missing or
		// zero-length file does nothing.
		if (userIconFile.exists() && userIconFile.length() > 0) {
			userIconFile.delete();
			for (AvatarObserver observer : observerList) {
				if (observer != null) {
					observer.avatarDeleted();
				}
			}
		}
	}
	
	public interface DownloadCallback {
		public void downloadFinished(Bitmap bitmap);
	}
	
	public interface SendCallback {
		public void sendFinished(String url);
	}

	/**
	 * 下载图片
	 */
	public class DownloadAvatarTask extends AsyncTask<Integer, Void, Bitmap> {

		private String downloadUrl;
		private DownloadCallback callback;

		public DownloadAvatarTask(String downloadUrl, DownloadCallback callback) {
			this.downloadUrl = downloadUrl;
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// params[0] and params[1] are the target width and height, so execute must get at
			// least two integers. This runs on a worker thread and reads userIconFile with no
			// init, so that field must already be set.
			Bitmap bitmap = BitmapUtil.getBitmapFromURL(downloadUrl,	params[0], params[1]);
			if (bitmap != null) {
				try {
					BitmapUtil.saveBitmap(bitmap, userIconFile);
					// The downloaded bitmap is recycled once saved. With a callback, the image is
					// decoded again from the saved file at the requested size; without one, the
					// recycled but non-null bitmap only tells onPostExecute that the download
					// worked.
					bitmap.recycle();
					if (callback != null) {
						bitmap = BitmapUtil.decodeSampledBitmapFromFile(userIconFile.getAbsolutePath(), params[0], params[1]);
					}
				} catch (Exception e) {
					DebugUtil.logVerbose(TAG, e.toString(),e);
					// A save or decode failure gives null, which skips the observer notification
					// below.
					bitmap = null;
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// Observers learn of a new avatar only when download and save produced a bitmap.
			if (result != null) {
				for (AvatarObserver observer : observerList) {
					if (observer != null) {
						observer.avatarUpdated();
					}
				}
			}

			// The callback gets the result even when it is null, so callers must handle a failed
			// download.
			if (!isCancelled() && callback != null) {
				callback.downloadFinished(result);
			}
		}
	}
	
	public class GetBitmapFromFileTask extends AsyncTask<Integer, Void, Bitmap> {

		private DownloadCallback callback;

		public GetBitmapFromFileTask(DownloadCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			// Decodes only when the cached avatar exists, is non-empty, and a callback will
			// receive it; otherwise the callback gets null. params hold width and height, as in
			// DownloadAvatarTask.
			if (userIconFile.exists() && userIconFile.length() > 0
					&& callback != null) {
				bitmap = BitmapUtil.decodeSampledBitmapFromFile(userIconFile.getAbsolutePath(), params[0], params[1]);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (!isCancelled() && callback != null) {
				callback.downloadFinished(result);
			}
		}
	}
	
	public class SendBitmapServerTask extends AsyncTask<Integer, Void, String> {
		private SendCallback callback;

		public SendBitmapServerTask(SendCallback callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(Integer... params) {
			String url = null;
			// Uploads the staged temporary file, not the cached copy, passing params[0] to
			// NetApi.sendUserIcon. If the file is missing, the callback gets a null URL.
			if (avatarTemporaryFile !=null
					&& avatarTemporaryFile.exists()) {
				url = NetApi.sendUserIcon(params[0],
						avatarTemporaryFile.getAbsolutePath());
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled() && callback != null) {
				callback.sendFinished(result);
			}
		}
	}

	public interface AvatarObserver {
		public void avatarDeleted();

		public void avatarUpdated();

	}

	/**
	 * Observers are held until they are unregistered. Adding the same object twice gets it
	 * notified twice, and each unregister call removes only one entry.
	 */
	public void registerAvatarObserver(AvatarObserver data) {
		observerList.add(data);
	}

	public void unRegisterAvatarObserver(AvatarObserver data) {
		observerList.remove(data);
	}
	
}

/*
 * Downloads one episode's archive over HTTP, resuming from the bytes already on disk, then unzips
 * it and reports each stage to the episode provider and a TaskCallback. run loads the album and
 * episode rows, builds a DownloadItem and calls downloadEpisode. downloadEpisode drives
 * excuteDownload: request headers, a connectivity check, at most one redirect hop, then
 * transferData copies the body chunk by chunk. After each chunk the transfer re-checks the pause
 * flag, the network type and a thread interrupt, and before each write it checks storage space.
 * Any of these can end the transfer with an exception that downloadEpisode routes to a handler.
 * pauseDownload, cancelDownload and networkChanged act through volatile fields that are read
 * between chunks.
 */
package com.dorvalor.rocket.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.widget.Toast;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.download.DownloadItem;
import com.dorvalor.rocket.download.StopRequestException;
import com.dorvalor.rocket.download.StorageException;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.receiver.StorageReceiver;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.LightedGreenRoom;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class ConsumeAndDownloadTask implements Runnable {

	private static final String TAG = ConsumeAndDownloadTask.class
			.getSimpleName();

	private Context globalContext;

	/**
	 * Identifies the task: equals, hashCode and toString use it, and its eid selects the provider
	 * row that every update writes.
	 */
	public volatile EpisodeEntity mEpisode;

	public AlbumEntity mAlbum;

	private DownloadItem downloadItem;

	/**
	 * Used as both the socket read timeout and the connect timeout, in milliseconds (30 s).
	 */
	private static final int TIME_OUT_DELAY = 30 * 1000;

	/**
	 * Shared by the three provider writers; each clears it first so that no column from an earlier
	 * update is written again.
	 */
	private final ContentValues contentValue = new ContentValues();

	private static final String AGENT = "DorvalorDownloader";

	public static final int MIN_PROGRESS_STEP = 8192;

	public static final long MIN_PROGRESS_TIME = 2000;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Byte count and time of the last progress write. Both start at zero, so the first chunk
	 * always reports because its time gap exceeds 2000 ms.
	 */
	private long mBytesNotified = 0;

	private long mTimeLastNotified = 0;

	/**
	 * Set by pauseDownload or cancelDownload; volatile so the transfer loop sees it after its next
	 * chunk.
	 */
	private volatile boolean isUserPaused = false;

	/**
	 * Overwritten by checkConnectivity before the request and by networkChanged during the
	 * transfer; checkNetworkChange reads it after every chunk.
	 */
	private volatile int networkType = 99;

	private TaskCallback callback;

	/**
	 * Toasts are posted through this handler rather than shown from the download thread.
	 */
	private Handler messageHandler;

	public ConsumeAndDownloadTask(EpisodeEntity episode, Context context,
			TaskCallback callback, Handler messageHandler) {
		this.mEpisode = episode;
		this.globalContext = context;
		this.callback = callback;
		this.messageHandler = messageHandler;
	}

	@Override
	public void run() {
		DebugUtil.logVerbose(TAG, "run");

		// taskStarted fires before any check, so every taskStartFailed below comes after it.
		this.callback.taskStarted(this);
		LightedGreenRoom.s_enter();

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// A null episode ends the task with taskStartFailed and no provider write.
		if (this.mEpisode == null) {
			DebugUtil.logVerbose(TAG, "download fail cause episode is null");
			this.callback.taskStartFailed(this);
			return;
		}

		// query album
		Cursor cursor = DbService.query(globalContext,
				"album", null, "album_id=?",
				new String[] { String.valueOf(mEpisode.albumId) }, null);

		// If no album row matches the episode's albumId, the start fails; the cursor is closed on
		// this path too.
		if (!cursor.moveToFirst()) {
			DebugUtil.logVerbose(TAG, "download fail cause album is null");
			this.callback.taskStartFailed(this);
			cursor.close();
			return;
		}
		// A parse failure is only logged: mAlbum keeps its earlier value and the download still
		// goes ahead.
		try {
			mAlbum = AlbumEntity.parseCursor(cursor);
		} catch (Exception e) {
			DebugUtil.logVerbose(TAG, e.toString(), e);
		}

		cursor.close();

		// query episode
		cursor = DbService.query(globalContext,
				"episode", null, "eid=?",
				new String[] { String.valueOf(mEpisode.eid) }, null);

		cursor.moveToFirst();
		downloadItem = new DownloadItem(cursor);
		cursor.close();
		if (downloadItem == null) {
			DebugUtil.logVerbose(TAG, "download fail cause download item is null");
			this.callback.taskStartFailed(this);
		} else {
			downloadEpisode();
		}
	}

	/**
	 * Do not call this function outside this class
	 */
	private void downloadEpisode() {
		DebugUtil.logVerbose(TAG, "downloadEpisode order=="
				+ this.mEpisode.orderNumber);
		if (downloadItem == null) {
			DebugUtil.logVerbose(TAG, "download item is null,download failed");
			return;
		}
		DebugUtil.logVerbose(TAG, "download uri==" + downloadItem.uri);

		boolean finish = false;

		// running
		this.downloadItem.status = 1;
		// The status is written before taskDownloading, so listeners that read the provider
		// already see it.
		this.updateDownloadStatus();
		this.callback.taskDownloading(this);

		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance(AGENT, globalContext);
			// In effect the loop body runs once: excuteDownload either returns, which sets finish,
			// or throws to the catches below.
			while (!finish) {
				HttpGet get = new HttpGet(downloadItem.uri);
				client.getParams().setIntParameter(
						HttpConnectionParams.SO_TIMEOUT, TIME_OUT_DELAY);
				client.getParams().setIntParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
				try {
					excuteDownload(client, get);
					finish = true;
				} finally {
					// Make sure the connection is closed
					get.abort();
				}
			}
		} catch (StopRequestException stopRequestException) {
			DebugUtil.logVerbose(TAG, stopRequestException.getMessage());
			handleStopRequestException(stopRequestException);
		} catch (StorageException storageException) {
			DebugUtil.logError(TAG, "storageException", storageException);
			handleStorageException(storageException);
		} catch (Throwable e) {
			// Everything else fails the item through handleException: an unexpected status code,
			// an unzip error, a thread interrupt or any runtime error.
			DebugUtil.logError(TAG, "downloadError", e);
			handleException();
		} finally {
			// The client is closed and the output stream released on every outcome.
			// closeDestination swallows its own errors, so cleanup cannot replace the handling
			// above.
			if (client != null) {
				client.close();
			}
			// Make sure destination is closed
			closeDestination();
		}
	}

	/**
	 * Two tasks for the same episode are equal whatever their other state; a task with no episode
	 * compares by identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (this.mEpisode == null) {
			return super.equals(o);
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof ConsumeAndDownloadTask)) {
			return false;
		}
		ConsumeAndDownloadTask temp = (ConsumeAndDownloadTask) o;
		return this.mEpisode.equals(temp.mEpisode);
	}

	/**
	 * Kept consistent with equals: the episode's hash, or the identity hash when there is no
	 * episode.
	 */
	@Override
	public int hashCode() {
		if (this.mEpisode == null) {
			return super.hashCode();
		}
		return this.mEpisode.hashCode();
	}

	@Override
	public String toString() {
		if (this.mEpisode == null) {
			return super.toString();
		}
		return "Task for episode id==" + this.mEpisode.eid;
	}

	/**
	 * DO NOT CALL THIS FUNCTION OUTSIDE THIS CLASS
	 */
	private void handleException() {
		// Marks the item failed and reports taskFailed; this covers every error that is neither a
		// stop request nor a storage error.
		downloadItem.status = 4;
		updateDownloadStatus();
		this.callback.taskFailed(this);
	}

	/**
	 * DO NOT CALL THIS FUNCTION OUTSIDE TH CLASS
	 * 
	 * @param storageException
	 */
	private void handleStorageException(StorageException storageException) {
		// Every storage error code marks the item failed, but only codes 1 and 5 send a broadcast,
		// and no TaskCallback method is called on this path.
		downloadItem.status = 4;
		updateDownloadStatus();
		switch (storageException.errorCode) {
		case 1: // insufficient space
			sendBrodcast(StorageReceiver.INSUFFICIENT_STORAGE_ACTION);
			break;
		case 5: // external storage not available
			sendBrodcast(StorageReceiver.EXTERNAL_STORAGE_UNMOUNTED);
		}
	}

	private void sendBrodcast(String action) {
		Intent intent = new Intent(action);
		globalContext.sendBroadcast(intent);
	}

	/**
	 * DO NONT CALL TH FUNCTION OUTSIDE THIS CLASS
	 * 
	 * @param stopRequestException
	 */
	private void handleStopRequestException(
			StopRequestException stopRequestException) {
		// update download status
		downloadItem.errorCode = stopRequestException.finalStatus;
		// The stop code is saved on the item for every stop; a code not listed below changes
		// nothing else.
		switch (stopRequestException.finalStatus) {
		case 101/**
		 * 网络不是WI-FI
		 */:
			downloadItem.status = 4;
			this.updateDownloadStatus();
			// The provider write and taskFailed happen at once, and the toast is shown later on
			// messageHandler's thread.
			this.messageHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							globalContext,
							globalContext
									.getString(R.string.download_mobile_off_error),
							Toast.LENGTH_SHORT).show();
				}
			});
			this.callback.taskFailed(this);
			break;
		case 102/**
		 * 没有可用网络
		 */:
			downloadItem.status = 4;
			updateDownloadStatus();
			this.messageHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							globalContext,
							globalContext
									.getString(R.string.download_error_no_network),
							Toast.LENGTH_SHORT).show();
				}
			});
			this.callback.taskFailed(this);
			break;
		case 103/**
		 * 网络异常
		 */:
			downloadItem.status = 4;
			updateDownloadStatus();
			this.messageHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							globalContext,
							globalContext
									.getString(R.string.download_error_network),
							Toast.LENGTH_SHORT).show();
				}
			});
			this.callback.taskFailed(this);
			break;
		case 200/**
		 * 手动操作
		 */:
			downloadItem.status = 3;
			// A user pause or cancel is written with status 3, distinct from the status 4 used on
			// failures, and is reported through taskCanceled.
			updateDownloadStatus();

			this.callback.taskCanceled(this);
			break;
		// Only the unpacked directory is deleted; this code writes no status and calls no
		// callback.
		case 201/**
		 * 未能获取资源
		 */:
			FileUtils.deleteByPath(downloadItem.externalPath());
			break;

		}

		int finalStatus = stopRequestException.finalStatus;
	}

	/**
	 * Closes the item's stream if it is open and ignores any error. It runs after each download
	 * attempt and before a 200 reply replaces partial data.
	 */
	private void closeDestination() {
		try {
			if (downloadItem.fos != null) {
				downloadItem.fos.close();
			}
		} catch (Exception e) {

		}

	}

	private void excuteDownload(AndroidHttpClient client, HttpGet get)
			throws StopRequestException, StorageException, Exception {
		downloadItem.initFos(globalContext);

		byte data[] = new byte[BUFFER_SIZE];

		File file = new File(downloadItem.filePath);
		DebugUtil.logVerbose(TAG, "file length is " + file.length()
				+ ",currentBytes is " + downloadItem.currentBytes);
		// The file on disk decides where to resume. For example, 50000 saved bytes make
		// currentBytes 50000 and the Range header bytes=50000-. A missing file has length 0, so
		// the download starts over.
		if (file.length() != downloadItem.currentBytes) {
			downloadItem.currentBytes = file.length();
		}

		this.addRequestHeaders(get);

		// Checked before the request, so a refused or absent network stops with 101 or 102 before
		// anything is sent.
		this.networkType = this.checkConnectivity();

		HttpResponse response = this.sendRequest(client, get);

		int statusCode = response.getStatusLine().getStatusCode();
		DebugUtil.logVerbose(TAG, "statusCode --- >" + statusCode);

		// Only one hop is followed; a second redirect status fails the 200/206 check below.
		if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
				|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY
				|| statusCode == HttpStatus.SC_SEE_OTHER) {
			// Redirect
			response = this.handleRedirect(client, response, get);
		}

		statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK
				&& statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
			throw new Exception("unexpected status code " + statusCode);
		}
		if (statusCode == HttpStatus.SC_OK && downloadItem.currentBytes > 0) {
			// The whole file is sent again, so it is written from the start.
			closeDestination();
			downloadItem.fos = new FileOutputStream(downloadItem.filePath, false);
			downloadItem.currentBytes = 0;
		}

		// Runs after any reset, so totalBytes is computed from the corrected currentBytes.
		this.readResponseHeaders(response);

		if (downloadItem.fos == null) {
			// Append mode keeps the saved bytes that a 206 reply continues from.
			downloadItem.fos = new FileOutputStream(downloadItem.filePath, true);
		}

		this.transferData(data, response.getEntity().getContent());
	}

	private HttpResponse handleRedirect(AndroidHttpClient client,
			HttpResponse response, HttpGet get) throws Exception {
		// The follow-up request gets the same Charset, Range and Connection headers, so a resumed
		// download stays resumed across the redirect.
		Header header = response.getFirstHeader("Location");
		String location = header.getValue();
		HttpGet newGet = new HttpGet(location);
		this.addRequestHeaders(newGet);
		response = this.sendRequest(client, newGet);
		return response;
	}

	/**
	 * This function is used to transfer data
	 * 
	 * @param data
	 * @param inputStream
	 * @throws StopRequestException
	 * @throws StorageException
	 * @throws Exception
	 */
	private void transferData(byte data[], InputStream inputStream)
			throws Exception {
		while (true) {
			// Each chunk is written, counted and reported before the stop checks, so a stop always
			// leaves the last chunk both written and counted.
			int bytesRead = inputStream.read(data);
			if (bytesRead == -1) { // success, end of stream already reached
				handleEndOfStream();
				return;
			}

			this.writeDataToDestination(data, bytesRead);
			downloadItem.currentBytes += bytesRead;
			DebugUtil.logVerbose(TAG, "current bytes==" + downloadItem.currentBytes);
			this.reportProgress();
			this.checkPausedOrCanceled();
			this.checkNetworkChange();

			// An interrupt ends the transfer as a generic failure, which handleException handles.
			if (Thread.currentThread().isInterrupted()) {
				throw new Exception("thread is interrupted");
			}
		}
	}

	private void checkNetworkChange() throws StopRequestException, Exception {
		// Applies the checkConnectivity rules to a type changed by networkChanged mid-transfer,
		// without the one-time mobile toast.
		if (this.networkType == 102) {
			throw new StopRequestException(
					102,
					"network isnot available");
		}
		if (this.networkType == 101) {
			if (!PrefsUtil.isDownloadWhenMobile()) {
				throw new StopRequestException(
						101,
						"network is not wifi");
			}
		}
	}

	private void checkPausedOrCanceled() throws StopRequestException {
		synchronized (downloadItem) {
			if (this.isUserPaused) {
				throw new StopRequestException(
						200, "cancle download");
			}
		}
	}

	private void reportProgress() throws Exception {
		long now = System.currentTimeMillis();
		// Writes when the download completes, when more than 2000 ms have passed, or when more
		// than 8192 bytes have arrived since the last write. With full 4096-byte reads and no 2 s
		// gap, a write at 4096 is followed by the next at 16384, because 12288 - 4096 equals 8192
		// and is not above it.
		if (downloadItem.currentBytes == downloadItem.totalBytes
				|| now - mTimeLastNotified > MIN_PROGRESS_TIME
				|| downloadItem.currentBytes - mBytesNotified > MIN_PROGRESS_STEP) {
			this.updateDownloadProgress();
			mTimeLastNotified = now;
			mBytesNotified = downloadItem.currentBytes;
		}
	}

	private void writeDataToDestination(byte[] data, int bytesRead)
			throws StopRequestException, StorageException, Exception {
		// Space is checked before each chunk is written, so a shortage stops the transfer without
		// writing that chunk.
		DorvalorStorageManager.verifySpaceBeforeWritingToFile(false,
				globalContext, bytesRead);
		downloadItem.fos.write(data, 0, bytesRead);
	}

	/**
	 * The stream is closed and set to null before unzipping, so the archive is complete on disk
	 * and the later closeDestination skips it.
	 */
	private void handleEndOfStream() throws Exception {
		// Close the file stream
		if (downloadItem.fos != null) {
			try {
				downloadItem.fos.close();
			} catch (IOException e) {
			}
			downloadItem.fos = null;
		}
		// UNZIP file
		this.unzipFile();
		// update download status
		downloadItem.status = 5;
		// Status 5 and taskFinished are reached only if unzipping succeeded; an unzip error
		// propagates out to handleException.
		this.updateDownloadStatus();
		this.callback.taskFinished(this);
	}

	private void unzipFile() throws Exception {
		File destnationDir = new File(downloadItem.externalPath());
		try {
			ZipUtil.unzip(new File(downloadItem.filePath), destnationDir);
		} finally {
			// The archive is removed even when unzipping fails, so the next attempt sees a
			// 0-length file and downloads from the start.
			FileUtils.deleteByPath(downloadItem.filePath);
		}
	}

	private void addRequestHeaders(HttpGet get) {
		get.addHeader("Charset", "UTF-8");
		// Range is sent only when bytes are already saved, and it asks for the rest from that
		// offset.
		if (downloadItem.currentBytes > 0) {
			get.addHeader("Range", "bytes=" + downloadItem.currentBytes + "-");
		}
		get.addHeader("Connection", "Keep-Alive");
	}

	private void readResponseHeaders(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			DebugUtil.logVerbose(TAG, "header-->" + header.getName()
					+ ",value-->" + header.getValue());
		}

		DebugUtil.logVerbose(TAG,
				"response header response code="
						+ response.getStatusLine().getStatusCode());

		// content-length
		Header header = response.getFirstHeader("Content-Length");
		// The length comes from the entity, not the header text. Example: 50000 saved bytes and a
		// 206 body of 150000 give totalBytes 200000, which is also stored as download_size.
		// Without the header, totalBytes keeps its earlier value.
		if (header != null) {
			// On a resumed range request this is the length of the remaining part, so the bytes
			// already saved are added.
			downloadItem.totalBytes = downloadItem.currentBytes
					+ response.getEntity().getContentLength();
			contentValue.clear();
			contentValue.put("download_size",
					downloadItem.totalBytes);
			this.globalContext
					.getContentResolver()
					.update(EpisodeContentProvider.CONTENT_URI,
							contentValue,
							"eid=" + this.mEpisode.eid, null);
		}

		DebugUtil.logVerbose(TAG, "totalBytes-->" + downloadItem.totalBytes);
	}

	private int checkConnectivity() throws StopRequestException {

		// The two codes refused below are 101 and 102, matching their exception messages; any
		// other value is returned unchanged and stored in networkType.
		int networkType = downloadItem.checkCanUseNetwork(globalContext);
		if (networkType == 102) {
			throw new StopRequestException(
					102,
					"network isnot available");
		}

		if (networkType == 101) {
			if (!PrefsUtil.isDownloadWhenMobile()) {
				throw new StopRequestException(
						101,
						"network is not wifi");
			} else {
				// The mobile-data toast is guarded by a static flag on DownloadService that every
				// task shares, so it is shown only while that flag is false.
				if (!DownloadService.isMobileTipHandled) {
					this.messageHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									globalContext,
									globalContext
											.getString(R.string.download_mobile_tips),
									Toast.LENGTH_SHORT).show();
						}
					});
					DownloadService.isMobileTipHandled = true;
				}
			}
		}
		return networkType;
	}

	private HttpResponse sendRequest(AndroidHttpClient client, HttpGet get)
			throws StopRequestException {
		try {
			// Any failure to execute the request, including a timeout, becomes stop code 103.
			return client.execute(get);
		} catch (Exception e) {
			DebugUtil.logError(TAG, "sending request occurs logError", e);
			throw new StopRequestException(
					103,
					"network Error");
		}
	}

	private void updateDownloadStatus() {
		contentValue.clear();
		contentValue.put("download_status",
				downloadItem.status);
		this.globalContext.getContentResolver().update(
				EpisodeContentProvider.CONTENT_URI,
				contentValue,
				"eid=?",
				new String[] { String.valueOf(this.mEpisode.eid) });
	}

	private void updateDownloadProgress() throws Exception {
		contentValue.clear();
		contentValue.put("_lastmod",
				System.currentTimeMillis());
		// mBytesNotified still holds the previous write's count here, because reportProgress
		// updates it after this call. So _lastbytes and _currentBytes bracket the bytes received
		// since the last report.
		downloadItem.lastBytes = mBytesNotified;
		contentValue.put("_lastbytes",
				downloadItem.lastBytes);
		contentValue.put("_currentBytes",
				downloadItem.currentBytes);
		// For example, 3000000 of 12000000 bytes gives 25. The float division does not throw when
		// totalBytes is 0.
		int progress = (int) (downloadItem.currentBytes * 100f / downloadItem.totalBytes);
		contentValue.put("download_progress", progress);
		this.globalContext.getContentResolver().update(
				EpisodeContentProvider.CONTENT_URI,
				contentValue,
				"eid=?",
				new String[] { String.valueOf(this.mEpisode.eid) });
	}

	/**
	 * Pause and cancel set the same flag, so both end the transfer after the current chunk as stop
	 * code 200.
	 */
	public synchronized void pauseDownload() {
		DebugUtil.logVerbose(TAG, "cancelDownload");
		this.isUserPaused = true;
	}

	public synchronized void cancelDownload() {
		DebugUtil.logVerbose(TAG, "cancelDownload");
		this.isUserPaused = true;
	}

	/**
	 * checkNetworkChange reads this after each chunk. A change to 102, or to 101 with mobile
	 * downloads turned off, stops the transfer.
	 */
	public void networkChanged(int newstatus) {
		this.networkType = newstatus;
	}
}

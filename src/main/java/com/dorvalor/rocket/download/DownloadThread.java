/*
 * Runs one download on a background thread: it marks the item's row with status 2, then, under a
 * wake lock, sends a ranged HTTP GET starting at the bytes already on disk, follows at most one
 * 301/302/303 redirect, and streams the body into the item's output stream while writing progress
 * to the row. At end of stream it unzips the file into the item's external path and deletes the
 * archive. Pause and cancel reach the loop through the shared DownloadItem's control field and
 * surface as StopRequestException. However it ends, run's finally block releases resources,
 * dequeues the item and writes its final status.
 */
package com.dorvalor.rocket.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Description:
 * Processes an actual download.
 */

public class DownloadThread extends Thread {

    private static final String AGENT = "DorvalorDownloader";
    /**
     * Used as both the socket and the connection timeout in milliseconds, so a stalled connect or
     * read gives up after 30 seconds.
     */
    private static final int TIME_OUT_DELAY = 30000;
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = "com.dorvalor.download.DownloadThread";
    /**
     * minimal size to notify the download progress
     */
    public static final int MIN_PROGRESS_STEP = 8 * 1024;

    /**
     * minimal timespan to notify the progress
     */
    public static final long MIN_PROGRESS_TIME = 2 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Callers of pause() write this item's control field while this thread reads it; its fos,
     * currentBytes and totalBytes fields carry the resume state that every step below reads and
     * updates.
     */
    private final DownloadItem mDownloadItem;
    private final Context mContext;
    /**
     * Starting at 0 means the first buffer always triggers a progress write, since the current
     * time minus 0 far exceeds MIN_PROGRESS_TIME.
     */
    private long mTimeLastNotified = 0L;

    public DownloadThread(Context _context, DownloadItem _downloadItem) {
        mContext = _context;
        mDownloadItem = _downloadItem;
    }

    /**
     * The finally block closes the output stream before dequeuing, and notifyDownloadCompleted
     * runs last, so its write of mDownloadItem.status overrides the status stored by the handlers;
     * after a cancel or a successful unzip the row is already deleted, so that last update matches
     * no row.
     */
    @Override
    public void run() {
        //1.update item's status
        ContentValues values = new ContentValues();
        values.put("_status", 2);
        mContext.getContentResolver().update(mDownloadItem.getContentUri(), values, null, null);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        AndroidHttpClient client = null;
        PowerManager.WakeLock wakeLock = null;
        PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        try {
            wakeLock = power.newWakeLock(1, TAG);
            wakeLock.acquire();
            client = AndroidHttpClient.newInstance(AGENT, mContext);
            boolean finished = false;
            // The loop body runs excuteDownload once: a normal return sets finished, and any
            // exception leaves the loop through the outer catches.
            while(!finished) {
                HttpGet request = new HttpGet(mDownloadItem.uri);
                // The timeouts are set on the client's params before each request is executed.
                client.getParams().setIntParameter("http.socket.timeout", TIME_OUT_DELAY);
                client.getParams().setIntParameter("http.connection.timeout", TIME_OUT_DELAY);
                try {
                    excuteDownload(client, request);
                    finished = true;
                }  finally {
                    // Ensure the connection gets released.
                    request.abort();
                }
            }
        } catch(StopRequestException e) {
            // Pause, cancel, missing network and request or status errors all arrive here;
            // handleStopRequestException decides what is kept for each code.
            handleStopRequestException(e);
        } catch (StorageException se) {
            Log.e(TAG, "storageException", se);
            handleStorageException(se);
        } catch (Throwable e) {
            // Any other failure, such as an IO error or timeout while reading the response stream,
            // only sets status 3.
            handleException();
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (client != null) {
                client.close();
            }
            // After a successful transfer handleEndOfStream has already closed and nulled fos, so
            // this call does nothing in that case.
            closeDestination();
            DownloadManager.getInstance().dequeueDownload(mDownloadItem.id);
            notifyDownloadCompleted(mDownloadItem);
        }
    }

    private void handleException() {
        mDownloadItem.status = 3;
        ContentValues values = new ContentValues();
        values.put("_status", 3);
        mContext.getContentResolver().update(mDownloadItem.getContentUri(), values, null, null);
    }

    /**
     * Both cases store status 3 first; only error codes 1 and 2 also report a message through
     * DownloadManager, and other codes report nothing.
     */
    private void handleStorageException(StorageException se) {
        mDownloadItem.status = 3;
        ContentValues values = new ContentValues();
        values.put("_status", 3);
        mContext.getContentResolver().update(mDownloadItem.getContentUri(), values, null, null);
        switch(se.errorCode) {
            case 1:
                DownloadManager.getInstance().storageError(R.string.storage_insufficient);
                break;
            case 2:
                DownloadManager.getInstance().storageError(R.string.sdcard_unmounted);
                break;
        }
    }

    /**
     * Records the stop code on the item; for the pause code 200, the missing-network code 102 and
     * the codes 101 and 103 the row keeps status 3 and the partial file stays on disk, so the next
     * run resumes from its length. For the cancel code 201 the row, the output at externalPath and
     * the internal file are all deleted.
     */
    private void handleStopRequestException(StopRequestException e) {
        mDownloadItem.errorCode = e.finalStatus;
        switch(e.finalStatus) {
            case 200:
            case 102:
            case 101:
            case 103:
                mDownloadItem.status = 3;
                ContentValues values = new ContentValues();
                values.put("_status", 3);
                mContext.getContentResolver().update(
                        mDownloadItem.getContentUri(), values, null, null);
                Log.i(TAG,"handleStopRequestException,pause");
                break;
            case 201:
                mContext.getContentResolver().delete(mDownloadItem.getContentUri(), null, null);
                FileUtils.deleteByPath(mDownloadItem.externalPath());
                File f = FileUtils.getFileOnInternalStorage(mContext, mDownloadItem.internalPath());
                FileUtils.deleteByPath(f.getAbsolutePath());
                break;
            default:
                break;
        }
    }

    /**
     * Close failures are swallowed so that run's cleanup still goes on to dequeue and notify.
     */
    private void closeDestination() {
        try {
            if (mDownloadItem.fos != null) {
                mDownloadItem.fos.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * initFos opens the item's stream, then currentBytes is reset to the file's real length so the
     * Range header asks for exactly the missing bytes; for example, a stored count of 50000 with a
     * 48000-byte file gives Range bytes=48000-.
     */
    private void excuteDownload(
            AndroidHttpClient client, HttpGet request) throws StopRequestException, Exception {
        mDownloadItem.initFos(mContext);
        byte[] buffer = new byte[BUFFER_SIZE];
        File f = new File(mDownloadItem.filePath);
        Log.i(TAG, "file length is " + f.length() + ",currentBytes is " + mDownloadItem.currentBytes);
        if (f.length() != mDownloadItem.currentBytes) {
            mDownloadItem.currentBytes = f.length();
        }
        addRequestHeaders(request);
        checkConnectivity();
        HttpResponse response = sendRequest(client, request);
        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(TAG, "statusCode --- >" + statusCode);
        // Only one redirect hop is followed here; the redirected response's status is checked
        // again below.
        switch (statusCode) {
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
                response = handleRedirect(client,response,request);
                break;
            default:
                break;
        }
        statusCode = response.getStatusLine().getStatusCode();
        // Any status other than 200 or 206 after the redirect, including a second redirect, stops
        // with code 103, which is stored as status 3.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            throw new StopRequestException(103, "unexpected status " + statusCode);
        }
        // A 200 reply to a ranged request carries the whole file, so appending it would repeat the
        // first currentBytes bytes.
        if (statusCode == HttpStatus.SC_OK && mDownloadItem.currentBytes > 0) {
            // server sent the whole file, so start the local file again
            closeDestination();
            mDownloadItem.fos = new FileOutputStream(mDownloadItem.filePath, false);
            mDownloadItem.currentBytes = 0;
        }
        readResponseHeaders(response);
        // If no stream is open yet, the file is opened in append mode so a 206 body lands after
        // the bytes already present.
        if (mDownloadItem.fos == null) {
            mDownloadItem.fos = new FileOutputStream(mDownloadItem.filePath,true);
        }
        HttpEntity entity = response.getEntity();
        InputStream stream = entity.getContent();
        transferData(buffer, stream);
    }

    /**
     * The new GET gets the same Range header, so the resume offset carries over to the redirect
     * target. A redirect without a Location header makes getValue throw, which run treats as a
     * general failure with status 3.
     */
    private HttpResponse handleRedirect(AndroidHttpClient client,HttpResponse response, HttpGet request) throws Exception {
        Header location = response.getFirstHeader("Location");
        request = new HttpGet(location.getValue());
        addRequestHeaders(request);
        response = sendRequest(client, request);
        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(TAG, "statusCode --- >" + statusCode);
        Log.i(TAG, "contentLength --- >" + response.getEntity().getContentLength());
        return response;
    }

    /**
     * For each read it writes, advances currentBytes, may report progress, and then checks
     * control, so a pause or cancel takes effect after at most one more 4096-byte buffer, which is
     * already written to disk.
     */
    private void transferData(byte[] buffer, InputStream stream) throws Exception {
        int i;
        while ((i = stream.read(buffer)) != -1) {
            writeDataToDestination(buffer, i);
            mDownloadItem.currentBytes += i;
            reportProgress();
            checkPausedOrCanceled();
        }
        handleEndOfStream();
    }

    /**
     * Reads control while holding the item's monitor; the cancel code 201 is tested before the
     * pause code 200.
     */
    private void checkPausedOrCanceled() throws StopRequestException {
        synchronized(mDownloadItem) {
            if (mDownloadItem.control == 201) {
                throw new StopRequestException(201, "cancle download");
            }
            if (mDownloadItem.control == 200) {
                throw new StopRequestException(200, "pause download");
            }
        }
    }

    /**
     * Byte count at the last progress write; reportProgress measures the 8 KB step against it and
     * copies it into lastBytes.
     */
    private long mBytesNotified = 0L;

    /**
     * Writes progress when the download is complete, when more than 2 s have passed, or when more
     * than 8192 bytes arrived since the last write. Example: last write at 10000 bytes, now 18193
     * within 2 s gives 8193 > 8192, so the row is updated and mBytesNotified becomes 18193.
     * lastBytes receives the previous notified count, so the row holds both the earlier and the
     * current counts.
     */
    private void reportProgress() {
        final long now = System.currentTimeMillis();
        if (mDownloadItem.currentBytes == mDownloadItem.totalBytes
                || now - mTimeLastNotified > DownloadThread.MIN_PROGRESS_TIME
                || mDownloadItem.currentBytes - mBytesNotified > DownloadThread.MIN_PROGRESS_STEP) {
            ContentValues values = new ContentValues();
            values.put("_lastmod",now);
            mDownloadItem.lastBytes = mBytesNotified;
            values.put("_lastbytes", mDownloadItem.lastBytes);
            values.put("_currentBytes",mDownloadItem.currentBytes);
            mContext.getContentResolver().update(mDownloadItem.getContentUri(),values, null, null);
            mTimeLastNotified = now;
            mBytesNotified = mDownloadItem.currentBytes;
            DownloadManager.getInstance().sizeChanged(mDownloadItem);
        }
    }

    /**
     * The free-space check runs before every chunk with that chunk's size; a StorageException from
     * it leaves run's try and is handled as a storage error.
     */
    private void writeDataToDestination(byte[] buffer,int i) throws StopRequestException, StorageException, Exception {
        DorvalorStorageManager.verifySpaceBeforeWritingToFile(false, null, i);
        mDownloadItem.fos.write(buffer, 0, i);
    }

    /**
     * Closing and nulling fos makes the later closeDestination skip it. Status 5 is set before
     * unzipping, and the row is deleted only if unzipFile left it at 5; otherwise run's final
     * notify stores status 3.
     */
    private void handleEndOfStream() {
        if (mDownloadItem.fos != null) {
            try {
                mDownloadItem.fos.close();
            } catch (IOException ex) {
                // Ignore
            }
            mDownloadItem.fos = null;
        }
        ContentValues values = new ContentValues();
        values.put("_currentBytes", mDownloadItem.totalBytes);
        values.put("_status", 5);
        mDownloadItem.currentBytes = mDownloadItem.totalBytes;
        mDownloadItem.status = 5;
        unzipFile();
        if (mDownloadItem.status == 5) {
            mContext.getContentResolver().delete(mDownloadItem.getContentUri(), null, null);
        }
    }

    /**
     * The archive at filePath is deleted whether or not extraction succeeds, so after a failed
     * unzip the next run finds an empty file and downloads from byte 0.
     */
    private void unzipFile(){
        File designationFile = new File(mDownloadItem.externalPath());
        try {
            ZipUtil.unzip(new File(mDownloadItem.filePath), designationFile);
        } catch (Exception e1) {
            Log.i(TAG,"e",e1);
            mDownloadItem.status = 3;
        } finally {
            FileUtils.deleteByPath(mDownloadItem.filePath);
        }
    }

    private void addRequestHeaders(HttpGet request) {
        request.addHeader("Charset", "UTF-8");
        // The range is open-ended from currentBytes, so with currentBytes 0 it asks for bytes=0-,
        // the whole file.
        request.addHeader("Range", "bytes=" + mDownloadItem.currentBytes + "-");
        request.addHeader("Connection", "Keep-Alive");
    }

    /**
     * totalBytes is filled in only while it is still 0, taking the Content-Length header first and
     * otherwise the entity's length, which is negative when unknown; the value is then saved to
     * the row's _totalbytes. A non-numeric header makes parseLong throw, ending as status 3.
     */
    private void readResponseHeaders(HttpResponse response) {
        Header h = response.getFirstHeader("Content-Length");
        if (mDownloadItem.totalBytes == 0) {
            long totalBytes;
            if (h != null) {
                totalBytes = Long.parseLong(h.getValue());
                mDownloadItem.totalBytes = totalBytes;
            } else {
                totalBytes = response.getEntity().getContentLength();
                mDownloadItem.totalBytes = totalBytes;
            }
            ContentValues values = new ContentValues();
            values.put("_totalbytes", totalBytes);
            mContext.getContentResolver().update(mDownloadItem.getContentUri(),values, null, null);
        }
    }

    private void checkConnectivity() throws StopRequestException {
        int networkStatus = mDownloadItem.checkCanUseNetwork(mContext);
        // Only the value 102 stops the download; any other value from checkCanUseNetwork lets it
        // proceed.
        if (networkStatus == 102) {
            throw new StopRequestException(102,
                    "network isnot available");
        }
    }

    /**
     * Any failure to execute, such as a connect timeout or an unreachable host, becomes code 103
     * and is handled like other request errors.
     */
    private HttpResponse sendRequest(AndroidHttpClient client, HttpGet request) throws StopRequestException {
        try {
            return client.execute(request);
        } catch (Exception e) {
            Log.e(TAG,"sending request occurs error",e);
            throw new StopRequestException(103, "network error");
        }
    }

    private void notifyDownloadCompleted(DownloadItem downloadItem){
        notifyThroughDatabase(downloadItem);
    }

    private void notifyThroughDatabase(DownloadItem downloadItem) {
        ContentValues values = new ContentValues();
        values.put("_status", downloadItem.status);
        mContext.getContentResolver().update(downloadItem.getContentUri(), values, null, null);
    }

    /**
     * The running loop notices this value in checkPausedOrCanceled once its current read finishes,
     * and handleStopRequestException then stores status 3.
     */
    public void pause() {
        mDownloadItem.control = 200;
    }

}

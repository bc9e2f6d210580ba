/*
 * Turns a page's image key into a BitmapDrawable by trying, in order, the ImageCache memory cache,
 * its disk cache, a DiskLruCache of raw bytes in the dorvalor_http directory, and finally the
 * local file or the URL, whose bytes are written into that HTTP cache before being decoded.
 * loadImage answers at once on a memory hit; otherwise decodePage submits performDecode to the
 * thread pool, and progress and the result reach the caller's DecodeCallback from the worker
 * thread. loadEpisodeData uses the same key registry to parse an episode's config.json, from disk
 * or after downloading it. addImageCache has to run first, because it sets mImageCache and starts
 * the disk-cache init that releases threads waiting on mHttpDiskCacheLock. recycle ends the
 * service by stopping every key and shutting the pool down.
 */
package com.dorvalor.rocket.reader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dorvalor.android.rocket.widget.EpisodeRecyclingBitmapDrawable;
import com.dorvalor.android.rocket.widget.RecyclingBitmapDrawable;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.model.EpisodePage;
import com.dorvalor.rocket.reader.model.PageModel;
import com.dorvalor.rocket.reader.view.AbstractDocumentView;
import com.dorvalor.rocket.util.BitmapUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dorvalor.rocket.util.ImageCache;
import com.dorvalor.rocket.util.SystemUtils;
import com.dorvalor.rocket.view.EpisodePageDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs page decodes and episode config loads on a thread pool, with at most one future per decode
 * key. A task counts as live only while its key still maps to its own future, and removing the key
 * is how a task is cancelled.
 */
public class BaseDecodeService implements DecodeService {

    private static final String TAG = DebugUtil.makeTag(BaseDecodeService.class);

    /**
     * Comes from ImageCache.getInstance and is null until addImageCache and again after
     * closeCacheInternal. loadImage and the cache commands check for null, but performDecode reads
     * it directly, so it must be set before any decode runs.
     */
    private ImageCache mImageCache;
    private ImageCache.ImageCacheParams mImageCacheParams;

    // HTTP cache constants
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * The cache is opened with one value per entry, so index 0 is the only stream an entry has.
     */
    private static final int DISK_CACHE_INDEX = 0;
    private static final String HTTP_CACHE_DIR = "dorvalor_http";
    public static final String IMAGE_CACHE_DIR = "dorvalor_image";
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; initHttpDiskCache opens the cache only when the
     * directory's usable space exceeds this.
     */
    private static final int HTTP_CACHE_SIZE = 15 * 1024 * 1024; // 15MB

    private File mHttpCacheDir;
    private DiskLruCache mHttpDiskCache;
    private final Object mHttpDiskCacheLock = new Object();
    /**
     * Starts true, and only initHttpDiskCache clears it. While it is set, performDecode waits on
     * mHttpDiskCacheLock, so a decode that misses the image disk cache blocks until the init
     * command queued by addImageCache has run.
     */
    private boolean mHttpDiskCacheStarting = true;

    protected Resources mResources;

    // Commands handled by CacheAsyncTask
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    /**
     * A cached pool reuses an idle thread or starts a new one for each submit, so tasks are not
     * queued behind a fixed number of threads.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * A key's future marks the task that owns it as live; isTaskDead and every put and remove go through
     * this map.
     */
    private final Map<Object, Future<?>> decodingFutures = new ConcurrentHashMap<Object, Future<?>>();

    /**
     * Set once in the constructor and passed to BitmapUtil.decodeSampledBitmapFromDescriptor for
     * every page; separate from the container view size that getEffectivePagesWidth and
     * getEffectivePagesHeight report.
     */
    private int width;
    private int height;
    private AbstractDocumentView containerView;

    private ReaderModel mReaderModel;
    /**
     * Written by recycle under the decodingFutures lock and read by decodePage and loadEpisodeData
     * under the same lock, so no task is submitted once recycle has started.
     */
    private boolean isRecycled;

    public BaseDecodeService(ReaderModel mModel, Context context, int width, int height) {
        mReaderModel = mModel;
        init(context);
        setSize(width, height);
    }

    private void init(Context context) {
        mResources = context.getResources();
        mHttpCacheDir = ImageCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
    }

    /**
     * Runs on the CacheAsyncTask thread, and again from clearCacheInternal. If usable space is 15
     * MB or less, or open throws, mHttpDiskCache stays null and decodes skip the HTTP cache. In
     * every case the starting flag is cleared and waiters are woken, so no decode waits forever
     * once this has run.
     */
    private void initHttpDiskCache() {
        if (!mHttpCacheDir.exists()) {
            mHttpCacheDir.mkdirs();
        }
        synchronized (mHttpDiskCacheLock) {
            if (ImageCache.getUsableSpace(mHttpCacheDir) > HTTP_CACHE_SIZE) {
                try {
                    mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1, HTTP_CACHE_SIZE);
                    Log.d(TAG, "HTTP cache initialized");
                } catch (IOException e) {
                    mHttpDiskCache = null;
                }
            }
            mHttpDiskCacheStarting = false;
            mHttpDiskCacheLock.notifyAll();
        }
    }

    /**
     * Replaces the bitmap cache and queues MESSAGE_INIT_DISK_CACHE, which initializes ImageCache's
     * disk cache and then the HTTP cache in the background.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        mImageCache = ImageCache.getInstance(fragmentManager, mImageCacheParams);

        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setContainerView(AbstractDocumentView containerView) {
        this.containerView = containerView;
    }

    @Override
    public int getEffectivePagesWidth() {
        // setContainerView must have been called before this, since the size comes straight from
        // the view.
        return containerView.getWidth();
    }

    @Override
    public int getEffectivePagesHeight() {
        return containerView.getHeight();
    }

    @Override
    public int getPageCount() {
        // Returns 0 when the model has no current episode.
        return mReaderModel.getInitialPageCount();
    }

    @Override
    public void stopDecoding(Object object, String reason) {
        DebugUtil.logVerbose(TAG, "stop decoding reason==" + reason);
        // Removing the key first makes the task dead at its next isTaskDead check. cancel(true)
        // also interrupts a running task, which the isInterrupted checks in performDecode then
        // notice. A key with no future is ignored.
        synchronized (decodingFutures) {
            Log.e("tag", "stop decoding reason==" + reason);
            Future<?> future = decodingFutures.remove(object);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    public boolean isDecoding(Object object) {
        // True while any future is registered under the key, whether it belongs to a page decode
        // or a data load.
        return decodingFutures.containsKey(object);
    }

    @Override
    public void loadImage(Object decodeKey, int pageNumber, DecodeCallback decodeCallback, File localPath,
            String imageKey,EpisodePage mPage) {
        // Used only on the memory-hit path, where its future stays null. finishDecoding then
        // removes whatever is registered under the key, which also makes an in-flight decode for
        // that key dead.
        DecodeTask decodeState = new DecodeTask(pageNumber, decodeCallback, decodeKey, localPath, imageKey, width,
                height);
        BitmapDrawable drawable = null;
        if (imageKey != null && mImageCache != null) {
            drawable = mImageCache.getBitmapFromMemCache(imageKey);
        }
        if (drawable != null) {
            // On a hit the callback runs on the caller's thread before loadImage returns.
            finishDecoding(decodeState, drawable);
        } else {
            decodePage(decodeKey, pageNumber, decodeCallback, localPath, imageKey,mPage);
        }

    }

    @Override
    public void decodePage(Object decodeKey, final int pageNumber, DecodeCallback decodeCallback, File localPath,
            String imageKey,EpisodePage mPage) {

        final DecodeTask decodeState = new DecodeTask(pageNumber, decodeCallback, decodeKey, localPath, imageKey,width,height);
        synchronized (decodingFutures) {
            // Interrupts any earlier decode or data load under the same key. The lock is
            // reentrant, so stopDecoding's own synchronized block does not block here.
            stopDecoding(decodeKey, "new start");
            if (!isRecycled) {
                // The worker's first isTaskDead call needs this lock, so it cannot run until
                // decodeState.future and the map entry below are set; before that point it would
                // see itself as dead.
                Future<?> future = executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            performDecode(decodeState, localPath, imageKey,mPage,width,height);
                        } catch (IOException e) {
                            // An IOException is only logged, and the callback gets no
                            // decodeComplete.
                            DebugUtil.logError(TAG, e.toString(), e);
                        }
                    }
                });
                decodeState.future = future;
                decodingFutures.put(decodeKey, future);
            }
        }
    }

    protected void performDecode(DecodeTask currentDecodeTask, File localPath, String data,EpisodePage page,int width,int height)
            throws IOException {
        DebugUtil.logVerbose(TAG, "performDecode url==" + data);
        // Liveness is checked again after each slow step (the cache wait, the download and the
        // decode), because stopDecoding or a newer decodePage can make the task dead at any time.
        if (!isTaskDead(currentDecodeTask) && !Thread.currentThread().isInterrupted()) {
            DebugUtil.logVerbose(TAG, "perform get the drawable");
            Bitmap bitmap = null;
            final Object decodeKey = currentDecodeTask.decodeKey;
            // first look cache,if not exist try local file or network
            bitmap = mImageCache.getBitmapFromDiskCache(data);
            // data is the image key that loadImage looks up in memory and that addBitmapToCache
            // uses below.
            if (bitmap == null) {
                // The HTTP cache is keyed by ImageCache.hashKeyForDisk(data), not by the raw key.
                final String key = ImageCache.hashKeyForDisk(data);
                FileDescriptor fileDescriptor = null;
                FileInputStream fileInputStream = null;
                DiskLruCache.Snapshot snapshot;
                // The lookup and any download run under this lock, so only one task at a time
                // reads or fills the HTTP cache, and the others wait here.
                synchronized (mHttpDiskCacheLock) {
                    // Wait for disk cache to initialize
                    while (mHttpDiskCacheStarting) {
                        try {
                            DebugUtil.logVerbose(TAG, "disk cache locked");
                            // An InterruptedException clears the interrupt flag and is swallowed,
                            // so a cancel(true) that arrives during this wait is noticed only
                            // through the isTaskDead checks that follow.
                            mHttpDiskCacheLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (mHttpDiskCache != null) {
                        try {
                            snapshot = mHttpDiskCache.get(key);
                            if (snapshot == null) {
                                Log.d(TAG, "processBitmap, not found in http cache, downloading...");
                                // edit can return null, because DiskLruCache allows one editor per
                                // entry. In that case nothing is downloaded, and the re-read below
                                // decides the result.
                                DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                                if (editor != null) {
                                    if (isTaskDead(currentDecodeTask)) {
                                        DebugUtil.logVerbose(TAG, "task dead before load from file or network");
                                    }
                                    // The local file is tried first. If it is missing or fails,
                                    // downloadFileToStream returns false and the URL is tried, and
                                    // both write to index 0 of the same entry. A failure or a dead
                                    // task aborts the edit, so no partial entry is kept.
                                    if (!isTaskDead(currentDecodeTask) && !Thread.currentThread().isInterrupted()
                                            && (
                                            downloadFileToStream(localPath, editor.newOutputStream(DISK_CACHE_INDEX),currentDecodeTask.decodeCallback) || downloadUrlToStream(data,
                                            editor.newOutputStream(DISK_CACHE_INDEX),currentDecodeTask.decodeCallback)

                                    )) {
                                        editor.commit();
                                    }
                                    else {
                                        editor.abort();
                                    }
                                }
                                // Re-reading after an abort gives null, which leaves bitmap null
                                // and ends the task without a decodeComplete call.
                                snapshot = mHttpDiskCache.get(key);
                            }
                            if (snapshot != null) {
                                Log.d(TAG, "processBitmap, found in http cache, decoding...");
                                // The cast relies on the snapshot stream being a FileInputStream.
                                // That stream must stay open while its descriptor is decoded
                                // below.
                                fileInputStream = (FileInputStream) snapshot
                                        .getInputStream(DISK_CACHE_INDEX);
                                fileDescriptor = fileInputStream.getFD();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "processBitmap - " + e);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "processBitmap - " + e);
                        } finally {
                            // close the stream when no descriptor could be taken from it
                            if (fileDescriptor == null && fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
                // Decoding takes place outside the HTTP cache lock, from the descriptor, with the
                // constructor's width and height.
                if (fileDescriptor != null) {
                    bitmap = BitmapUtil.decodeSampledBitmapFromDescriptor(fileDescriptor,
                            width, height, mImageCache);
                }
                // The stream is closed only here, after the descriptor has been decoded.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (bitmap != null) {
                BitmapDrawable drawable;
                // PageModel keys get page-aware drawables that carry the EpisodePage, and other
                // keys get plain ones. When SystemUtils.hasHoneycomb() is false, the Recycling
                // variants are used instead.
                if (SystemUtils.hasHoneycomb()) {
                    if (!(decodeKey instanceof PageModel)) {
                        drawable = new BitmapDrawable(mResources, bitmap);
                    } else {
                        drawable = new EpisodePageDrawable(mResources, bitmap,page);
                    }
                } else {
                    if (!(decodeKey instanceof PageModel)) {
                        drawable = new RecyclingBitmapDrawable(mResources, bitmap);
                    } else {
                        drawable = new EpisodeRecyclingBitmapDrawable(mResources, bitmap,page);
                    }
                }
                // A task that died during decoding drops its drawable: no callback is made and
                // nothing is added to the memory cache.
                if (!isTaskDead(currentDecodeTask) && !Thread.currentThread().isInterrupted()) {
                    finishDecoding(currentDecodeTask, drawable);
                    // add bitmap drawable to cache
                    if (mImageCache != null) {
                        // This runs after the callback and uses the image key, so the next
                        // loadImage for that key completes from memory.
                        mImageCache.addBitmapToCache(data, drawable);
                    }
                } else {
                    Log.e("tag", "task dead end== " + currentDecodeTask.pageNumber);
                }
            }
        }
        else {
            DebugUtil.logVerbose(TAG, "task dead start");
        }

    }

    /**
     * Copies in chunks of at most 4096 bytes and reports the running total against available()
     * after each chunk. For example, a 10,000-byte file read in full buffers reports 4096, 8192
     * and then 10000, each out of 10000. Any Throwable, including a missing file, returns false;
     * both streams are closed either way.
     */
    public boolean downloadFileToStream(File source, OutputStream outputStream,DecodeCallback decodeCallback) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        long fileLen = 0;
        long currCount = 0;
        try {
            FileInputStream mFileInputStream = new FileInputStream (source);
            fileLen = mFileInputStream.available();
            in = new BufferedInputStream(mFileInputStream, IO_BUFFER_SIZE);

            final byte[] b = new byte[4096];
            int read;
            out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
            while (true) {
                read = in.read(b);
                if (read != -1) {
                    out.write(b, 0, read);
                    currCount += read;
                    decodeCallback.onDecoding(currCount, fileLen);
                } else {
                    break;
                }

            }
            out.flush();
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }

        return true;
    }

    /**
     * Uses the same copy loop over the URL's response, with 8000 ms connect and read timeouts.
     * totalCount is the Content-Length, which is -1 when the server sends none. Any Throwable
     * returns false after both streams are closed.
     */
    public boolean downloadUrlToStream(String urlString, OutputStream outputStream,
            DecodeCallback decodeCallback) {
        disableConnectionReuseIfNecessary();
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        long fileLen = 0;
        long currCount = 0;
        try {
            final URL url = new URL(urlString);
            final URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            urlConnection.getExpiration();
            fileLen = urlConnection.getContentLength();

            final byte[] b = new byte[4096];
            int read;
            out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
            while (true) {
                read = in.read(b);
                if (read != -1) {
                    out.write(b, 0, read);
                    currCount += read;
                    decodeCallback.onDecoding(currCount, fileLen);
                } else {
                    break;
                }

            }
            out.flush();
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }

        return true;
    }

    /**
     * Disables HTTP keep-alive on platforms before Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Delivers the drawable, then unregisters the key unless the thread is interrupted. The
     * isTaskDead guard keeps a finished task from removing a newer task's future under the same
     * key, while a memory hit with no future removes the entry.
     */
    private void finishDecoding(DecodeTask currentDecodeTask, BitmapDrawable drawable) {
        synchronized (decodingFutures)

        {
            if (!Thread.currentThread().isInterrupted()) {
                updateImage(currentDecodeTask, drawable);

                if (!Thread.currentThread().isInterrupted()) {
                    DebugUtil.logVerbose(TAG, "finish decoding remove decoding data");
                    if (currentDecodeTask.future == null || !isTaskDead(currentDecodeTask)) {
                        removeDecoding(currentDecodeTask.decodeKey);
                    }
                }
            }
        }
    }

    private void removeDecoding(Object object) {
        decodingFutures.remove(object);
    }

    /**
     * The callback fires even if the task died in the meantime; only the key removal is guarded,
     * as in finishDecoding.
     */
    private void finishLoadingData(LoadDataTask dataTask, boolean result) {
        synchronized (decodingFutures) {
            updateLoad(dataTask, result);
            if (!Thread.currentThread().isInterrupted() && !isTaskDead(dataTask)) {
                removeDecoding(dataTask.decodeKey);
            }
        }
    }

    private void updateLoad(LoadDataTask dataTask, boolean result) {
        dataTask.loadCallback.loadDataComplete(result);
    }

    private void updateImage(DecodeTask currentDecodeTask, BitmapDrawable drawable) {
        currentDecodeTask.decodeCallback.decodeComplete(drawable);
    }

    @Override
    public void loadEpisodeData(Object decodeKey, EpisodeEntity episodeEntity, LoadDataCallback loadCallback) {
        DebugUtil.logVerbose(TAG, "loadEpisodeData");
        final LoadDataTask task = new LoadDataTask(decodeKey, episodeEntity, loadCallback);
        synchronized (decodingFutures) {
            if (!isRecycled) {
                // This follows the same order as decodePage: the worker's isTaskDead check waits
                // for this lock, so task.future and the map entry are set first.
                Future<?> future = executorService.submit(new Runnable() {
        
                    @Override
                    public void run() {
                        // NORM_PRIORITY − 1 is Java priority 4, a thread priority rather than the
                        // Process background priority that decode tasks set.
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
                        loadData(task);
                    }
                });
                task.future = future;
                Future<?> autoCancelFuture = decodingFutures.put(decodeKey, future);
                if (autoCancelFuture != null) {
                    // cancel(false) only stops a task that has not started. A running one
                    // continues, and because the key now maps to the new future, it is seen as
                    // dead.
                    autoCancelFuture.cancel(false);
                }
            }
        }
    }

    public void loadData(LoadDataTask task) {
        DebugUtil.logVerbose(TAG, "loadData");
        // A task that was superseded or stopped before the pool ran it gets no callback.
        if (isTaskDead(task)) {
            DebugUtil.logVerbose(TAG, "task dead");
            return;

        }
        else {
            // config.json lives in the episode's work directory. An existing file is parsed
            // without any network access, and didLoad is true when parseConfigFile returns
            // non-null.
            File mDir = DorvalorStorageManager.getWorkDir(task.mEpisode.eid);
            File cacheFile = new File(mDir, "config.json");
            if (cacheFile.exists()) {
                DebugUtil.logVerbose(TAG, "load config file from disk");
                boolean didLoad = task.mEpisode.parseConfigFile(cacheFile,0) != null;
                finishLoadingData(task, didLoad);
            }
            else {
                DebugUtil.logVerbose(TAG, "load config file from net");
                boolean didLoad = false;
                // After a successful download the same path is parsed; a failed download reports
                // false.
                if (task.mEpisode.downloadConfigFile()) {
                    didLoad = task.mEpisode.parseConfigFile(cacheFile,0) != null;
                }
                finishLoadingData(task, didLoad);
            }
        }
    }

    /**
     * Gives decode and load tasks a common shape, so isTaskDead can compare either one's future
     * with the map entry. future is assigned right after submission, under the decodingFutures
     * lock.
     */
    private class Task {
        Object decodeKey;
        Future<?> future;

    }

    /**
     * Dead means the key does not map to the task's own future: the task was stopped, finished,
     * superseded, or never registered (as after recycle). Keys match by equals and hashCode.
     */
    private boolean isTaskDead(Task currentDecodeTask) {
        synchronized (decodingFutures) {
            Future<?> future = decodingFutures.get(currentDecodeTask.decodeKey);
            // For example, if decodePage runs twice for key K, the first task holds F1 while the
            // map now holds F2. Because F2 != F1, the first task is dead.
            return future == null || future != currentDecodeTask.future;
        }
    }

    private class DecodeTask extends Task {
        private final int pageNumber;
        private final BaseDecodeService.DecodeCallback decodeCallback;

        /**
         * Keeps only the page number, which is used in logging, the callback and the key.
         */
        private DecodeTask(int pageNumber, DecodeCallback imageCallback, Object decodeObject, File localPath,
                String imageKey, int width, int height) {
            this.pageNumber = pageNumber;
            this.decodeCallback = imageCallback;
            this.decodeKey = decodeObject;
        }

    }

    private class LoadDataTask extends Task {

        private final EpisodeEntity mEpisode;
        private final BaseDecodeService.LoadDataCallback loadCallback;

        public LoadDataTask(Object decodeKey, EpisodeEntity mEpisode,
                LoadDataCallback loadCallback) {
            this.decodeKey = decodeKey;
            this.mEpisode = mEpisode;
            this.loadCallback = loadCallback;

        }

    }

    @Override
    public void recycle() {
        synchronized (decodingFutures) {
            // Setting the flag under the lock means a decodePage or loadEpisodeData that is
            // already inside its block finishes registering, and the loop below then stops it.
            isRecycled = true;
        }
        // The key view of a ConcurrentHashMap allows removal during iteration, so stopDecoding can
        // remove each key as the loop reaches it.
        for (Object key : decodingFutures.keySet())
        {
            stopDecoding(key, "recycle");
        }
        // This is submitted before shutdown, so it still runs on the pool. shutdown lets queued
        // and running tasks finish but rejects later submits, which is why isRecycled keeps
        // decodePage and loadEpisodeData from submitting.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (containerView != null) {
                    containerView.recyle();
                }
            }
        });
        executorService.shutdown();
    }

    public static class BitmapOptionSizeWrapper {

        public int sampleSize = 1;

    }

    /**
     * Runs the cache commands in the background.
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer command; any other value does nothing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();

                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    /**
     * Initializes the disk caches.
     */
    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
        initHttpDiskCache();
    }

    /**
     * Clear cache.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * Flush cache.
     */
    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    /**
     * Close cache.
     */
    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * Clear all the caches, both memory and disk, synchronously.
     */
    protected void clearCacheInternal() {
        // Deleting the HTTP cache removes its directory, so the cache is reopened empty under the
        // same lock; if usable space is 15 MB or less it stays null. Nothing happens to the HTTP
        // cache when it is null or already closed.
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
                try {
                    mHttpDiskCache.delete();
                    Log.d(TAG, "HTTP cache cleared");
                } catch (IOException e) {
                    Log.e(TAG, "clearCacheInternal - " + e);
                }
                mHttpDiskCache = null;
                mHttpDiskCacheStarting = true;
                initHttpDiskCache();
            }
        }
    }

    /**
     * Flush all the caches synchronously.
     */
    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
        synchronized (mHttpDiskCacheLock) {
            // Flushing writes out pending DiskLruCache journal changes; a null cache is skipped.
            if (mHttpDiskCache != null) {
                try {
                    mHttpDiskCache.flush();
                    Log.d(TAG, "HTTP cache flushed");
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes all the caches synchronously.
     */
    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            mImageCache = null;
        }
        synchronized (mHttpDiskCacheLock) {
            // After closing, mHttpDiskCache is null and the starting flag stays false, so later
            // decodes skip the HTTP cache instead of waiting for it.
            if (mHttpDiskCache != null) {
                try {
                    if (!mHttpDiskCache.isClosed()) {
                        mHttpDiskCache.close();
                        mHttpDiskCache = null;
                        Log.d(TAG, "HTTP cache closed");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

}

package com.dorvalor.rocket.imagecache;

/**
 * The same background task as {@link com.dorvalor.android.asyncTask.AsyncTask}, under the name
 * that the older tasks import.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends com.dorvalor.android.asyncTask.AsyncTask<Params, Progress, Result> {
}

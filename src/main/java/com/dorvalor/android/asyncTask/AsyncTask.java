package com.dorvalor.android.asyncTask;

/**
 * The app's background task: the platform's AsyncTask (execute, executeOnExecutor, cancel,
 * isCancelled, getStatus) under the name that the tasks import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

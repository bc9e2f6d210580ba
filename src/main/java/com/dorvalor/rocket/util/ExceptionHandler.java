package com.dorvalor.rocket.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The uncaught-exception handler that screens install: it logs the error, finishes the screen,
 * which it holds weakly so that the handler does not keep it alive, and hands the error on to the
 * handler installed before it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = DebugUtil.makeTag(ExceptionHandler.class);

	private final WeakReference<? extends Context> contextRef;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * The previous default is read once, here, so install this after any handler that should
	 * receive errors next.
	 */
	public ExceptionHandler(WeakReference<? extends Context> contextRef) {
		this.contextRef = contextRef;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		DebugUtil.logError(TAG, "uncaught exception in " + thread.getName(), ex);
		Context context = contextRef.get();
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		// Skipped when this instance was already the default at construction, which would
		// otherwise recurse without end.
		if (defaultHandler != null && defaultHandler != this) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

/*
 * Lazily creates one shared NotificationService that forwards both download notifications to
 * NotificationUtils, fixing the target activity to AlbumDownloadManagerActivity and giving each
 * kind its own id.
 */
package com.dorvalor.rocket.service;

import android.content.Context;
import android.os.Bundle;

import com.dorvalor.rocket.AlbumDownloadManagerActivity;
import com.dorvalor.rocket.util.NotificationUtils;

public class NotificationService {
	private static NotificationService mNotificationService;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized NotificationService getInstance() {
		if (mNotificationService == null) {
			mNotificationService = new NotificationService();
		}
		return mNotificationService;
	}

	private NotificationUtils mNotificationUtils;

	private NotificationService() {
		mNotificationUtils = NotificationUtils.getNotificationUtils();
	}

	/**
	 * New-download and download-finished notifications use separate fixed ids, so one kind never
	 * passes the other's id.
	 */
	private static final int NEW_DOWNLOAD_NOTIFICATION_ID = 1000;

	private static final int DOWNLOADED_NOTIFICATION_ID = 1001;

	public void makeNotificationNewDownload(final Context context, final int iconId,
			final String tickerText, final String contentText, final Bundle extras) {
		mNotificationUtils.makeNewNotification(context, iconId, null, tickerText, contentText, 0, null,
				null, null, null, NEW_DOWNLOAD_NOTIFICATION_ID, extras,
				AlbumDownloadManagerActivity.class);
	}

	public void makeNotificationDownloadFinished(final Context context, final int iconId,
			final String tickerText, final String contentText, final Bundle extras) {
		mNotificationUtils.makeNewNotification(context, iconId, null, tickerText, contentText, 0, null,
				null, null, null, DOWNLOADED_NOTIFICATION_ID, extras,
				AlbumDownloadManagerActivity.class);
	}
}

package com.dorvalor.rocket.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the app's status-bar notifications; tapping one opens the given activity with the given
 * extras. A notification id that is posted again replaces the earlier one.
 */
public class NotificationUtils {
	private static NotificationUtils sNotificationUtils;

	public static synchronized NotificationUtils getNotificationUtils() {
		if (sNotificationUtils == null) {
			sNotificationUtils = new NotificationUtils();
		}
		return sNotificationUtils;
	}

	private NotificationUtils() {
	}

	/**
	 * @param largeIcon    may be null
	 * @param flags        extra Notification flags, 0 for none
	 * @param contentTitle null for the app's name
	 * @param sound        null for none
	 * @param vibrate      null for none
	 * @param action       the intent action, may be null
	 */
	public void makeNewNotification(Context context, int iconId, Bitmap largeIcon, String tickerText,
			String contentText, int flags, String contentTitle, Uri sound, long[] vibrate, String action,
			int notificationId, Bundle extras, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		intent.setAction(action);
		// Needed to start an activity from a context that may not be one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The notification id is also the request code, so each id has its own pending intent;
		// posting an id again replaces that intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel removes the notification when it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(iconId)
				.setLargeIcon(largeIcon)
				.setTicker(tickerText)
				.setContentTitle(contentTitle != null ? contentTitle
						: context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		if (sound != null) {
			builder.setSound(sound);
		}
		if (vibrate != null) {
			builder.setVibrate(vibrate);
		}
		Notification notification = builder.build();
		// Added after build so the caller's flags join those the builder set, such as auto-cancel.
		notification.flags |= flags;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Replaces any notification shown with the same id.
		nm.notify(notificationId, notification);
	}
}

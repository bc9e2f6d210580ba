/*
 * Small stateless helpers for Android screens: a short toast, cancelling a notification by id,
 * enabling StrictMode checks in debuggable builds, and checking that an EditText has been filled
 * in.
 */
package com.dorvalor.rocket.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalor.rocket.imagecache.Utils;

public class CommonUtils {

	public static void showToastAtBottom(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void cancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}
	
	public static void init(Context context) {
		// Checks run only when the manifest marks the app debuggable and Utils.hasGingerbread() is
		// true; release builds skip them.
		if ((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
				&& Utils.hasGingerbread()) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			// penaltyDeath means a leaked SQLite object is logged and then ends the process.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
	}
	
    
    
    public static boolean isValidate(Context context , EditText ed, String description) {
        boolean result = true;
        // TextUtils.isEmpty treats null and zero length as empty, so a field holding only spaces
        // passes; on failure the message is shown and focus moves to the field.
        if(TextUtils.isEmpty(ed.getText())) {
            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            ed.requestFocus();
            result = false;
        }
        return result;
    }
    
}

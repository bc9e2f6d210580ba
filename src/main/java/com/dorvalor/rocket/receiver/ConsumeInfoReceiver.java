package com.dorvalor.rocket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvalor.rocket.AlertUpdateActivity;

public class ConsumeInfoReceiver extends BroadcastReceiver {

	public static final String ACTION_UPDATE_ACTION = "com.dorvalor.rocket.action.update";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions are ignored; all extras are copied so the update activity sees the
		// sender's data.
		if (ACTION_UPDATE_ACTION.equals(action)) {
			Intent updateIntent = new Intent(context,
					AlertUpdateActivity.class);
			updateIntent.putExtras(intent);
			// The context handed in need not be an activity (Robolectric hands in the registering
			// ContextImpl), and starting a screen from any other context needs a task.
			updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(updateIntent);
		}
	}

}

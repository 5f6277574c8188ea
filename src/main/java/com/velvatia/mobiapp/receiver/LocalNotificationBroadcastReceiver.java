/*
 * Turns a broadcast carrying a message into a user notification. When the intent's extras hold a
 * non-empty string under NOTIFICATION_MSG_KEY, it builds a view intent for MainActivity and passes
 * it, with the app name as title, to ScoopFCMService.notifyUser.
 */
package com.velvatia.mobiapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvatia.mobiapp.MainActivity;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.fcm.ScoopFCMService;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
	public static final String NOTIFICATION_MSG_KEY = "notification_message_key";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A broadcast with no extras, or with a null or empty message, is ignored, so no
		// notification is ever shown without text.
		if (extras == null) return;
		
		String notificationMessage = extras.getString(NOTIFICATION_MSG_KEY);
		if (! TextUtils.isEmpty(notificationMessage)) { 
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, null, context, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the
			// task when the notification is opened.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ScoopFCMService.notifyUser(context, context.getString(R.string.app_name),
					notificationMessage, notificationIntent, null);
		}
		
	}
}

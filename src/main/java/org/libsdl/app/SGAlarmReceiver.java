/*
 * Builds a notification from the alarm intent's extras (activity class name, icon id, title and
 * text). Tapping it starts that activity in a new task and dismisses the notification.
 */
package org.libsdl.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by "registernotification" and posts a status-bar notification that
 * opens the activity named in the extras.
 */
public class SGAlarmReceiver extends BroadcastReceiver {
	/**
	 * Static counter, so each notification posted in this process gets a fresh id and none
	 * replaces an earlier one.
	 */
	private static int mNotificationId = 0;

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		Intent open = new Intent();
		open.setClassName(context, intent.getStringExtra("activityname"));
		// NEW_TASK is required because the activity is started from a receiver's context, not from
		// an activity.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(intent.getIntExtra("iconid", 0))
			.setContentTitle(intent.getStringExtra("title"))
			.setContentText(intent.getStringExtra("text"))
			.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
			.setAutoCancel(true)
			.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(++mNotificationId, notification);
	}
}

/*
 * Broadcast receiver that takes a prebuilt Notification and its id from the intent and posts it
 * only if the current Parse user's settings ask for timer notifications. Those settings are
 * fetched in the background if needed, so posting happens later, in the fetch callback. The same
 * settings, together with whether the device has a vibrator, decide whether the notification
 * vibrates. Nothing is posted when there is no current user, no settings object, or the fetch
 * fails.
 */
package com.selrivik.bae;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class BaeLocalNotificationPublisher extends BroadcastReceiver {
	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		Log.i("timerNotifications", "onReceive");

		// Both extras are read up front into final locals so the anonymous fetch callback can use
		// them.
		final Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// A missing id defaults to 0, and posting with an id already in use replaces the
		// notification shown under it.
		final int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		if (currentUser != null) {
			Settings currentUserSettings = (Settings) currentUser.get("settings");
			if (currentUserSettings != null) {
				currentUserSettings.fetchIfNeededInBackground(new GetCallback<Settings>() {
					@Override
					public void done(Settings thisUserSettings, ParseException e) {
						if (e == null) {
							if (thisUserSettings != null && thisUserSettings.getWantsTimerNotifications()) {
								if (thisUserSettings.getWantsInAppVibrations() && vibrator.hasVibrator()) {
									// OR adds default vibration while keeping any other defaults
									// bits already set on the notification.
									notification.defaults |= Notification.DEFAULT_VIBRATE;
									Log.i("timerNotifications", "should have vibrated!");
								} else {
									// A one-element pattern of zero delay gives a pattern with no
									// vibration step.
									notification.vibrate = new long[]{0};
									Log.i("timerNotifications", "should not have vibrated!");
								}
								notificationManager.notify(id, notification);
							}
						} else {
							Log.e("LocalNotification", e.getCode() + ": " + e.getMessage());
						}
					}
				});
			}
		}
	}
}

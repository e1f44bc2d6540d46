/*
 * Registers the game's single notification channel at default importance on Android 8.0 and later,
 * where channels exist; on earlier versions it does nothing.
 */
package com.g5e;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class KDNativeNotification
{
	/**
	 * The game's notifications post to this channel.
	 */
	public static final String CHANNEL_ID = "game";

	/**
	 * Creates the channel, named after the app.
	 */
	public static void init(Activity activity)
	{
		// Notification channels start at API 26 (O), and NotificationChannel and
		// createNotificationChannel are missing below it, so older devices return here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose ID already exists makes no duplicate, so init may run on every
		// start.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, activity.getApplicationInfo().loadLabel(activity.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
	}
}

package com.garronia.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.garronia.app.R;
import com.garronia.single_theme.SplashActivity;

/**
 * Shows each push message as a notification. Its tap opens SplashActivity, which loads the shop
 * and then opens the item named by the push's "type" (1 product, 2 news, 3 coupon,
 * 4 information) and "item_id"; "message" is the notification text.
 */
public class MyGcmListenerService extends GcmListenerService {

	private static final String CHANNEL_ID = "push";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		int type = parseInt(data.getString("type"));
		int itemID = parseInt(data.getString("item_id"));

		Intent intent = new Intent(this, SplashActivity.class);
		// CLEAR_TOP reuses a running SplashActivity and closes the activities above it, rather
		// than stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notification_type", type);
		intent.putExtra("notification_item_id", itemID);

		// Each push gets its own id, so a newer one neither replaces an older notification nor
		// changes the extras of its tap.
		int notificationID = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		// FLAG_ONE_SHOT lets this intent be sent only once.
		int flags = PendingIntent.FLAG_ONE_SHOT;
		if (Build.VERSION.SDK_INT >= 23) {
			// FLAG_IMMUTABLE exists only from API 23. It stops a sender from changing the type and
			// item extras.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, flags);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 a notification needs a channel. Creating an existing channel again keeps
			// its importance and user settings.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		notificationManager.notify(notificationID, builder.build());
	}

	/**
	 * 0 when the value is missing or not a number; SplashActivity then opens no item.
	 */
	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

package com.garronia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garronia.app.R;
import com.garronia.model.RadioStation;

/**
 * Keeps the app in the foreground, with a notification naming the station, while
 * MyApplication.mRadioPlayer plays and RadioStationDetail01Activity is not on screen. The player
 * itself is started and stopped by that activity.
 */
public class RadioOnlineService extends Service {

	public static final String ACTION_START_FOREGROUND = "com.garronia.service.action.startforeground";
	public static final String ACTION_STOP_FOREGROUND = "com.garronia.service.action.stopforeground";

	private static final String CHANNEL_ID = "radio";
	private static final int NOTIFICATION_ID = 101;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches neither branch, and nothing happens.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_START_FOREGROUND.equals(action)) {
			// The start action must carry a "radio" extra, because buildNotification reads its
			// name.
			RadioStation radio = intent.getParcelableExtra("radio");
			startForeground(NOTIFICATION_ID, buildNotification(radio));
		} else if (ACTION_STOP_FOREGROUND.equals(action)) {
			// true also removes the notification.
			stopForeground(true);
			stopSelf();
		}

		// Not restarted by the system: without the activity there is no player to keep alive.
		return START_NOT_STICKY;
	}

	private Notification buildNotification(RadioStation radio) {
		Notification.Builder builder;
		// Notification channels exist from API 26 on. Creating a channel whose id already exists
		// does not add a second channel, so doing it on each start adds nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// IMPORTANCE_LOW shows the notification without a sound.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		return builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(radio.name)
				.setOngoing(true)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

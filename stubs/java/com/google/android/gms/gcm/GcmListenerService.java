/*
 * Stand-in for Google Play services' GcmListenerService (push): not served by any registry. Only
 * the members the app uses, written from its callers. A push arrives as an Intent with action
 * "com.google.android.c2dm.intent.RECEIVE" sent with startService: the extra "from" is the sender
 * and the other extras are the message data. The message is handed to onMessageReceived on the
 * main thread, then the service stops itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			// Runs on the main thread here; Play services calls it on a background thread.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** Called for each push; data holds the message's extras without "from". */
	public void onMessageReceived(String from, Bundle data) {
	}
}

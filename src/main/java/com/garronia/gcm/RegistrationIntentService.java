package com.garronia.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.garronia.application.MyApplication;

import java.io.IOException;

/**
 * Gets the push token for MyApplication.GCM_SENDER_ID and keeps it in GCM_REGISTRATION_ID, which
 * the member screens send as device_token. The menu layouts start it and listen for the local
 * "registrationComplete" broadcast; "sentTokenToServer" tells whether it worked.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		// IntentService gives its worker thread this name.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on the worker thread, so the blocking getToken call does not hold up
		// the UI.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		MyApplication myApplication = (MyApplication) getApplication();

		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(myApplication.GCM_SENDER_ID,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			// Kept only in the application object, so a new process has to fetch it again.
			myApplication.GCM_REGISTRATION_ID = token;
			sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
		} catch (IOException e) {
			e.printStackTrace();
			// Registration is tried again the next time a menu layout opens.
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
		}

		// Sent after both success and failure; receivers read sentTokenToServer to tell which.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
	}
}

/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push): not served by any registry. Only
 * the member the app uses, written from its callers.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	/** The scope to pass to InstanceID.getToken for a push token. */
	public static final String INSTANCE_ID_SCOPE = "GCM";
}

/*
 * Stand-in for Google Play services' ConnectionResult: not served by any registry. Only the
 * member the app uses, written from its callers.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/** The result code for "Play services are available". */
	public static final int SUCCESS = 0;
}

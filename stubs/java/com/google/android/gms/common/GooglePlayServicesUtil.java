/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: not served by any registry. Only the
 * members the app calls, written from those calls (the Play services check of the menu layouts).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	/** The stand-ins for push and maps are part of the app, so they are always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS in this stub, unlike Play services, which checks the installed services.
		return ConnectionResult.SUCCESS;
	}

	/** Any failure code can be shown to the user with getErrorDialog. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	/** A dialog telling the user the error code; requestCode is not used, as there is nothing to resolve. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

/*
 * Stand-in for Google Play services' Maps v2 UiSettings: not served by any registry. Only the
 * member the app calls; it keeps the value set.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}

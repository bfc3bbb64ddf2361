/*
 * Stand-in for Google Play services' Maps v2 UiSettings: not served by any registry. Only the
 * member the app calls; nothing is drawn, so the setting changes nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}

/*
 * Stand-in for Google Play services' Maps v2 LatLng: not served by any registry. Only the members
 * the app uses, written from its callers.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}

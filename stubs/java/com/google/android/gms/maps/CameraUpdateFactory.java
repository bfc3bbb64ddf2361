/*
 * Stand-in for Google Play services' Maps v2 CameraUpdateFactory: not served by any registry. Only
 * the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera to the point at the zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Moves the camera to the centre of the bounds. The map draws nothing, so no zoom is fitted:
	 * the current zoom is kept and padding is not used.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraUpdate(centre, Float.NaN);
	}
}

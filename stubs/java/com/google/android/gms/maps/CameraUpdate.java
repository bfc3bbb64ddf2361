/*
 * Stand-in for Google Play services' Maps v2 CameraUpdate: not served by any registry. Made by
 * CameraUpdateFactory; holds the target it moves the camera to, and a zoom when it sets one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng mTarget;
	/** NaN keeps the current zoom. */
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}

/*
 * Stand-in for Google Play services' Maps v2 CameraPosition: not served by any registry. The app
 * uses it only as the type passed to OnCameraChangeListener; it holds the camera's target and zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

/*
 * Stand-in for Google Play services' Maps v2 Marker: not served by any registry. Only the members
 * the app uses, written from its callers. GoogleMap.addMarker makes one from the options; equality
 * is identity, as the app keys a HashMap by the returned marker.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String mTitle;
	private final String mSnippet;

	/** Used by GoogleMap.addMarker: copies the options' title and snippet. */
	public Marker(MarkerOptions options) {
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}

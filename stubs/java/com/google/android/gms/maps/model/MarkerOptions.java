/*
 * Stand-in for Google Play services' Maps v2 MarkerOptions: not served by any registry. Only the
 * members the app uses, written from its callers.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	String mTitle;
	String mSnippet;

	/** Nothing is drawn, so the position is not kept. */
	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}
}

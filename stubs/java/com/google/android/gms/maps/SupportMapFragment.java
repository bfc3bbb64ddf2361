/*
 * Stand-in for Google Play services' Maps v2 SupportMapFragment: not served by any registry. Only
 * the member the app calls. Inflated from a layout's <fragment android:name=...>; its view is an
 * empty FrameLayout, and getMap returns the one GoogleMap of this fragment.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// Never null here; Play services can return null.
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}
}

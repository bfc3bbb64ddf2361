/*
 * Displays location markers on a Google map and reloads the list each time the screen resumes.
 * onCreate and onResume both reach setUpMapIfNeeded, which configures the map once in setUpMap and
 * requests data through _initialData. Each successful response is stored in mLocations and redrawn
 * through addMarkersToMap. Markers are paired with their Location in hashMap, which the
 * info-window adapter reads to fill the window and the click handler reads to open
 * LocationDetailActivity. The camera is fitted to the markers only on the first non-empty load,
 * which wasInitialed tracks.
 */
package com.garronia.module.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garronia.app.R;
import com.garronia.model.Location;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.List;

public class Location02Activity extends AbstractFragmentActivity implements GoogleMap.OnMarkerClickListener {

    private GoogleMap mMap;
    private static final LatLng BANGKOK = new LatLng(13.756726, 100.523529);
    private SupportMapFragment mMapFragment;
    /**
     * Created in _outletObject, which runs after setUpMapIfNeeded in onCreate; it must be non-null
     * before a response reaches addMarkersToMap or an info window is rendered.
     */
    private HashMap<Marker, Object> hashMap;
    /**
     * Null until the first successful response; addMarkersToMap only runs after the response has
     * set it.
     */
    private List<Location> mLocations;
    /**
     * Becomes true after the first fit to the markers, so later reloads, including one on every
     * resume, leave the camera where the user put it.
     */
    private boolean wasInitialed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_02);
        // The starting Intent must carry extras, because getExtras returns null otherwise and this
        // throws; the string is used as the title.
        layout_name = getIntent().getExtras().getString("layout_name");

        // With the inherited forceStartSplashscreen flag set, the map, views and title are skipped
        // here, and onResume skips its reload as well.
        if (!forceStartSplashscreen) {
            setUpMapIfNeeded();

            _outletObject();

            setTitleApplication(layout_name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!forceStartSplashscreen) {
            // onResume follows onCreate, so a fresh start sends the data request more than once.
            // Each response replaces the markers of the one before.
            refresh(null);
        }
    }

    /**
     * When the map already exists, setUpMapIfNeeded sends a request and the next line sends a
     * second one.
     */
    public void refresh(View v) {
        setUpMapIfNeeded();
        _initialData();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        hashMap = new HashMap<Marker, Object>();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
    }

    /**
     * Fetches the list through Location.get. On success it resets the error views and redraws; an
     * error code equal to SHOP_CLOSE_CODE leads to errorShopClose, and any other error leads to
     * serverFailedState with the error's detail.
     */
    private void _initialData() {
        Location.get(Location02Activity.this, new Location.OnResponseListener() {
            @Override
            public void onGetListener(List<Location> locations, ServerResponse error) {
                if (error == null) {
                    normalState();
                    mLocations = locations;
                    addMarkersToMap();
                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    /**
     * Sends exactly one request on every path: through setUpMap when the map is obtained for the
     * first time, otherwise directly.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // getMap can return null; the request is still sent, and addMarkersToMap returns early
            // because mMap is null.
            mMap = mMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            } else {
                _initialData();
            }
        } else {
            _initialData();
        }
    }

    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // The listener removes itself on the first layout pass and does nothing else.
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
        if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                // We check which build version we are using.
                @Override
                public void onGlobalLayout() {
                    // The older removeGlobalOnLayoutListener name is used below JELLY_BEAN, where
                    // removeOnGlobalLayoutListener does not exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        // Requests data before the camera is placed; the BANGKOK view at zoom 13 holds until the
        // first non-empty response fits the markers.
        _initialData();

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BANGKOK, 13));
        // Adapter map
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // A tap opens LocationDetailActivity only for markers found in hashMap, passing the
        // Location as the "location" extra.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Object obj = hashMap.get(marker);
                if (obj != null) {
                    Intent i = new Intent(Location02Activity.this, LocationDetailActivity.class);
                    i.putExtra("location", (Location) obj);
                    startActivity(i);
                }
            }
        });
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default handling, which centres on the marker and opens
        // its info window.
        return false;
    }

    private void addMarkersToMap() {
        // Without a map there is nothing to draw on. A null list from the server throws
        // NullPointerException.
        if (mMap == null) {
            return;
        }
        mMap.clear();
        hashMap.clear();
        // With a size of 0 nothing is drawn, but the clear calls above have already removed the
        // old markers; the check also avoids LatLngBounds.Builder.build, which throws on an empty
        // builder.
        int numLocation = mLocations.size();
        if (numLocation > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < numLocation; i++) {
                Location location = mLocations.get(i);
                // Latitude and longitude are strings; a null or unparsable value throws from
                // parseDouble, and the remaining markers are not added.
                LatLng locationLatLng = new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude));
                Marker m = mMap.addMarker(new MarkerOptions().position(locationLatLng).title(location.name).snippet(StringHelper.stripHTML(location.detail)));
                builder.include(locationLatLng);
                hashMap.put(m, location);
            }

            LatLngBounds bounds = builder.build();
            // On the first non-empty load the camera animates to the bounds with 40 pixels of
            // padding; two markers far apart give a wider bounds and so a lower zoom.
            if (!wasInitialed) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
                wasInitialed = true;
            }
            // Sets a camera listener that does nothing, replacing any earlier one.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                }
            });
        }
    }

    /**
     * Supplies the info window. The two views are inflated once and shared by every marker, so
     * each render rewrites visibility and text.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
        private final View mContents = getLayoutInflater().inflate(R.layout.map_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // A non-null view from getInfoWindow replaces the whole window, so the map does not
            // call getInfoContents.
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(Marker marker, View view) {
            Object obj = hashMap.get(marker);
            // Markers not in hashMap show the current_location string as the title, with the
            // snippet and image hidden.
            if (obj == null) {
                TextView titleUi = ((TextView) view.findViewById(R.id.title));

                TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
                ImageView imgCover = ((ImageView) view.findViewById(R.id.imgCover));
                imgCover.setVisibility(View.GONE);
                snippetUi.setVisibility(View.GONE);
                titleUi.setText(R.string.current_location);
            } else {
                String title = marker.getTitle();
                ImageView imgCover = ((ImageView) view.findViewById(R.id.imgCover));
                TextView titleUi = ((TextView) view.findViewById(R.id.title));
                TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
                // Restored to visible because a previous render of the same view may have hidden
                // it.
                snippetUi.setVisibility(View.VISIBLE);
                imgCover.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cover image is hidden on both paths; setting its scale type has no visible
                // effect while it stays hidden.
                imgCover.setVisibility(View.GONE);
                titleUi.setText(title);
                snippetUi.setText(marker.getSnippet());
            }
        }
    }
}

/*
 * Shows locations as markers on a Google map and opens a detail screen when a marker's info window
 * is tapped. onCreate gets the map through setUpMapIfNeeded, which either configures it in
 * setUpMap or goes straight to _initialData; both paths request the location list. A successful
 * response is stored in mLocations and drawn by addMarkersToMap. addMarkersToMap pairs each marker
 * with its Location in hashMap, which the info-window adapter and the click handler both read.
 * hashMap is created in _outletObject, so it must exist before a response is drawn.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Location01Activity extends AbstractFragmentActivity implements GoogleMap.OnMarkerClickListener {

    private GoogleMap mMap;
    private static final LatLng BANGKOK = new LatLng(13.756726, 100.523529);
    private SupportMapFragment mMapFragment;
    /**
     * Pairs each marker on the map with the Location it was built from; it is cleared and refilled
     * on every successful load, so only current markers resolve.
     */
    private HashMap<Marker, Object> hashMap;
    /**
     * Starts as an empty list, so addMarkersToMap draws nothing before the first response; each
     * response replaces it rather than merging into it.
     */
    private List<Location> mLocations = new ArrayList<Location>();
    /**
     * Set after the first camera fit, so later reloads redraw the markers without moving a camera
     * the user may have panned.
     */
    private boolean wasInitialed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_01);
        // The starting Intent must carry extras, because getExtras returns null otherwise and this
        // line throws; the value becomes the screen title.
        layout_name = getIntent().getExtras().getString("layout_name");

        // When the inherited forceStartSplashscreen flag is set, no map, views or title are set up
        // and no data is requested.
        if (!forceStartSplashscreen) {
            setUpMapIfNeeded();
            _outletObject();
            setTitleApplication(layout_name);
        }
    }

    /**
     * With a map already obtained, setUpMapIfNeeded itself calls _initialData, so this sends two
     * requests.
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
     * Asks Location.get for the list. On success the error views are reset and the markers are
     * redrawn; an error whose code equals SHOP_CLOSE_CODE goes to errorShopClose, and any other
     * error goes to serverFailedState with its detail.
     */
    private void _initialData() {
        Location.get(Location01Activity.this, new Location.OnResponseListener() {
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each path ends in exactly one data request: directly when the map already exists or cannot
     * be obtained, or through setUpMap.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // getMap may return null; data is still requested, and addMarkersToMap then returns
            // without drawing.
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

        // The listener only removes itself on the first layout pass and has no other effect.
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
        if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                // We check which build version we are using.
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, so older
                    // devices use the older method name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        // Starts the view on BANGKOK at zoom level 13 until the first non-empty load fits the
        // camera to the markers.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BANGKOK, 13));
        _initialData();
        // Adapter map
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // Only markers found in hashMap open LocationDetailActivity, with their Location passed as
        // the "location" extra; putExtra accepts it because Location is Parcelable or
        // Serializable.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Object obj = hashMap.get(marker);
                if (obj != null) {
                    Intent i = new Intent(Location01Activity.this, LocationDetailActivity.class);
                    i.putExtra("location", (Location) obj);
                    startActivity(i);
                }
            }
        });
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map apply its default marker-click behaviour, centring on the
        // marker and showing its info window.
        return false;
    }

    private void addMarkersToMap() {
        if (mMap == null || mLocations == null) {
            return;
        }

        // A reload replaces the markers of the previous load.
        mMap.clear();
        hashMap.clear();
        int numLocation = mLocations.size();
        // The size check is needed because LatLngBounds.Builder.build throws when no point was
        // included. With a size of 0 nothing is drawn, but the clear calls above have already
        // removed the old markers.
        if (numLocation > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < numLocation; i++) {
                Location location = mLocations.get(i);
                // Coordinates arrive as strings; a null or non-numeric value makes parseDouble
                // throw, and the remaining markers are not added.
                LatLng locationLatLng = new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude));
                Marker m = mMap.addMarker(new MarkerOptions().position(locationLatLng).title(location.name).snippet(StringHelper.stripHTML(location.detail)));
                builder.include(locationLatLng);
                hashMap.put(m, location);
            }

            LatLngBounds bounds = builder.build();
            if (!wasInitialed) {
                // Padding of 40 pixels keeps edge markers off the map border; with two markers,
                // the bounds span both points and the camera zooms until both are visible.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
                wasInitialed = true;
            }
            // Installs a listener that ignores camera changes, replacing any earlier camera
            // listener.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                }
            });
        }
    }

    /**
     * Builds the info window for tapped markers. Both views are inflated once and reused for every
     * marker, so render must reset each field's visibility and text each time.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
        private final View mContents = getLayoutInflater().inflate(R.layout.map_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning a non-null view here makes the map use it as the whole window, so
            // getInfoContents is not consulted.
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
            // A marker missing from hashMap is shown with the current_location title and no
            // snippet or image.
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
                // Made visible again because an earlier render of this shared view may have hidden
                // it.
                snippetUi.setVisibility(View.VISIBLE);
                imgCover.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cover image stays hidden in both branches; only its scale type is set here.
                imgCover.setVisibility(View.GONE);
                titleUi.setText(title);
                snippetUi.setText(marker.getSnippet());
            }
        }
    }
}

package com.garronia.module.location;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.model.Location;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.garronia.module.PlaceScreens.field;
import static com.garronia.module.PlaceScreens.settle;
import static com.garronia.module.PlaceScreens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreLocationsTest extends AppHarness {

	private static GoogleMap map(android.support.v4.app.FragmentActivity screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws Exception {
		return (List<Marker>) field(map, "mMarkers");
	}

	@Test
	public void storesAreFittedAndAnInfoWindowOpensTheDetail() throws Exception {
		Location01Activity screen = start(Location01Activity.class, tab(app, "Stores"));
		settle(app);
		GoogleMap map = map(screen);
		List<Marker> markers = markers(map);
		assertEquals(3, markers.size());
		assertEquals("Silom Branch", markers.get(1).getTitle());
		assertEquals("Open 09:00-20:00, closed Sundays.", markers.get(1).getSnippet().trim());
		CameraPosition camera = (CameraPosition) field(map, "mCameraPosition");
		assertEquals((13.728450 + 13.799700) / 2, camera.target.latitude, 1e-6);
		assertEquals((100.534180 + 100.550500) / 2, camera.target.longitude, 1e-6);

		((GoogleMap.OnInfoWindowClickListener) field(map, "mOnInfoWindowClickListener")).onInfoWindowClick(markers.get(0));
		Intent detailIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(LocationDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		LocationDetailActivity detail = start(LocationDetailActivity.class, detailIntent);
		assertEquals("Siam Branch", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
		assertEquals("Tel.: 021110001", ((TextView) detail.findViewById(R.id.lblContact)).getText().toString());
		assertEquals("991 Rama I Rd, Pathum Wan, Bangkok 10330", ((TextView) detail.findViewById(R.id.lblAddress)).getText().toString());
		assertEquals(backend.BASE + "/images/4/store_siam.png", ((NetworkImageView) detail.findViewById(R.id.img)).getImageURL());
		assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data
				.contains("<p>Open <b>daily</b> 10:00-22:00.</p>"));
		detail.routeToDestinationAction(null);
		Intent route = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?f=d&daddr=13.745580,100.534180", route.getDataString());
	}

	@Test
	public void failedLoadShowsTheMessageAndRetryPlacesEachStoreOnce() throws Exception {
		Intent intent = tab(app, "Stores");
		backend.fail("location", "5000", "Store list unavailable");
		Location01Activity screen = start(Location01Activity.class, intent);
		settle(app);
		View failed = screen.findViewById(R.id.networkFailedLayout);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertEquals("Store list unavailable", ((TextView) screen.findViewById(R.id.lblMess)).getText().toString());

		backend.reset();
		((android.view.ViewGroup) failed).getChildAt(1).performClick();
		settle(app);
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(3, markers(map(screen)).size());

		backend.fail("location", "4003", "This shop is closed at the moment.");
		screen.refresh(null);
		settle(app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This shop is closed at the moment.", shadowOf(dialog).getMessage().toString());
	}

	/** Location02 loads again on each resume; the stores stay on the map once. */
	@Test
	public void location02KeepsOneMarkerPerStoreAcrossResumes() throws Exception {
		ActivityController<Location02Activity> controller = Robolectric.buildActivity(Location02Activity.class,
				tab(app, "Stores 2")).setup();
		settle(app);
		GoogleMap map = map(controller.get());
		assertEquals(3, markers(map).size());
		controller.pause().resume();
		settle(app);
		assertEquals(3, markers(map).size());
	}
}

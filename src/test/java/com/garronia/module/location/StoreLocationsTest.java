/*
 * Tests the store map screens by reading the map's private fields mMarkers, mCameraPosition and
 * mOnInfoWindowClickListener through the field helper. It checks that three stores are placed and
 * the camera is centred on their bounds, and that an info-window tap opens the detail screen. On
 * that screen it checks the image save on long press and the route intent. Further checks cover a
 * failed load followed by a retry, the closed-shop alert, and that Location02 loads again on each
 * resume without adding duplicate markers.
 */
package com.garronia.module.location;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.stub.Backend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.garronia.module.PlaceScreens.checkFailedThenRetry;
import static com.garronia.module.PlaceScreens.field;
import static com.garronia.module.PlaceScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreLocationsTest extends AppHarness {

	/**
	 * The map fragment is looked up by its layout id, and its map is the object whose fields the
	 * helpers read.
	 */
	private static GoogleMap map(FragmentActivity screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(FragmentActivity screen) throws Exception {
		// field returns an untyped value, hence the unchecked cast to a marker list.
		return (List<Marker>) field(map(screen), "mMarkers");
	}

	@Test
	public void storesAreFittedAndAnInfoWindowOpensTheDetail() throws Exception {
		Location01Activity screen = start(Location01Activity.class, tab("Stores"));
		settle(app);
		List<Marker> markers = markers(screen);
		assertEquals(3, markers.size());
		assertEquals("Silom Branch", markers.get(1).getTitle());
		assertEquals("Open 09:00-20:00, closed Sundays.", markers.get(1).getSnippet().trim());
		CameraPosition camera = (CameraPosition) field(map(screen), "mCameraPosition");
		// The camera target is the middle of the southmost and northmost stores: (13.728450 +
		// 13.799700) / 2 = 13.764075, and for longitude (100.534180 + 100.550500) / 2 = 100.54234,
		// each within 1e-6.
		assertEquals((13.728450 + 13.799700) / 2, camera.target.latitude, 1e-6);
		assertEquals((100.534180 + 100.550500) / 2, camera.target.longitude, 1e-6);

		((GoogleMap.OnInfoWindowClickListener) field(map(screen), "mOnInfoWindowClickListener")).onInfoWindowClick(markers.get(0));
		LocationDetailActivity detail = start(LocationDetailActivity.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("Siam Branch", text(detail, R.id.lblName));
		assertEquals("Tel.: 021110001", text(detail, R.id.lblContact));
		assertEquals("991 Rama I Rd, Pathum Wan, Bangkok 10330", text(detail, R.id.lblAddress));
		assertEquals(Backend.BASE + "/images/4/store_siam.png", ((NetworkImageView) detail.findViewById(R.id.img)).getImageURL());
		// a long press saves the image in the app's folder, and the media scan is told of that file
		waitImage((NetworkImageView) detail.findViewById(R.id.img));
		assertTrue(detail.findViewById(R.id.img).performLongClick());
		// saveAndScan returns the saved file, which must be a real file directly inside the app's
		// sdRootDir.
		File saved = saveAndScan(detail);
		assertTrue(saved.getPath(), saved.isFile() && saved.getParent().equals(app.sdRootDir));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data
				.contains("<p>Open <b>daily</b> 10:00-22:00.</p>"));
		detail.routeToDestinationAction(null);
		Intent route = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route URL asks for directions (f=d) to the store's latitude and longitude, each
		// written with six decimals.
		assertEquals("http://maps.google.com/maps?f=d&daddr=13.745580,100.534180", route.getDataString());
	}

	@Test
	public void failedLoadRetryPlacesEachStoreOnceAndClosedShopShowsTheMessage() throws Exception {
		Intent intent = tab("Stores");
		// The location request fails with code 5000. checkFailedThenRetry checks that the message
		// is shown and then retries, after which there must be exactly three markers, with no
		// store placed twice.
		backend.fail("location", "5000", "Store list unavailable");
		Location01Activity screen = start(Location01Activity.class, intent);
		checkFailedThenRetry(app, screen, "Store list unavailable");
		assertEquals(3, markers(screen).size());

		backend.fail("location", "4003", "This shop is closed at the moment.");
		// refresh(null) reloads the screen, and error code 4003 shows its message as an alert
		// rather than in the failed layout.
		screen.refresh(null);
		settle(app);
		assertEquals("This shop is closed at the moment.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Location02 loads again on each resume; each store stays on the map once. */
	@Test
	public void location02KeepsOneMarkerPerStoreAcrossResumes() throws Exception {
		// setup() runs the activity through create, start and resume, so the first load starts
		// here; pause().resume() starts a second one.
		ActivityController<Location02Activity> controller = Robolectric.buildActivity(Location02Activity.class,
				tab("Stores 2")).setup();
		settle(app);
		assertEquals(3, markers(controller.get()).size());
		controller.pause().resume();
		settle(app);
		assertEquals(3, markers(controller.get()).size());
	}
}

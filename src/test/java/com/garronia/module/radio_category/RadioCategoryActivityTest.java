/*
 * Checks both radio category layouts opened from their menu tabs, and how the screen handles a
 * failed load, a retry and a closed shop. Each tab is expected to list two categories. Tapping the
 * second one passes category 2 and the station layout code on to the stations screen.
 */
package com.garronia.module.radio_category;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garronia.app.R;
import com.garronia.model.RadioCategory;
import com.garronia.module.MediaHarness;
import com.garronia.module.radio_station.RadioStation01Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RadioCategoryActivityTest extends MediaHarness {

	@Test
	public void gridAndListShowTheTabsCategoriesAndATapOpensItsStations() throws Exception {
		openShop();
		for (String name : new String[] { "Radio", "Radio List" }) {
			Activity screen = open(tab(name));
			waitForCount(screen, 2);
			assertEquals(2, count(screen));
			assertTrue(name, texts(screen).contains("News and talk"));

			Intent stations = tap(screen, 1);
			assertEquals(RadioStation01Activity.class.getName(), stations.getComponent().getClassName());
			assertEquals("RadioStationDetail01", stations.getStringExtra("layout_code"));
			assertEquals(2, ((RadioCategory) stations.getParcelableExtra("category")).id);
		}
	}

	@Test
	public void serverErrorIsShownAndRetryLoadsThenClosedShopShowsItsDialog() throws Exception {
		openShop();
		// Failing the category call makes the screen show the server's message in its
		// network-failed layout.
		backend.fail("radioCategoryByIDs", "5001", "Radio is being updated.");
		Activity screen = open(tab("Radio"));
		View failed = screen.findViewById(R.id.networkFailedLayout);
		waitShown(screen, "Radio is being updated.");

		// Resetting the backend lets the retry succeed, after which the failure layout is hidden.
		backend.reset();
		button(failed, screen.getString(R.string.retry)).performClick();
		waitForCount(screen, 2);
		assertEquals(View.GONE, failed.getVisibility());

		// After the shop is closed, opening the other tab is expected to show the closed-shop
		// alert instead of the list.
		closeShop();
		open(tab("Radio List"));
		assertEquals("This shop is closed at the moment.", alertMessage());
	}
}

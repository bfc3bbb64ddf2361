/*
 * Checks that the stations screen for a category pages its stations, and that a tap passes the
 * stations loaded so far on to the player. Extra stations are appended to the backend data before
 * the screen opens, so a second page exists.
 */
package com.garronia.module.radio_station;

import android.app.Activity;
import android.content.Intent;

import com.garronia.model.RadioCategory;
import com.garronia.model.RadioStation;
import com.garronia.module.MediaHarness;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RadioStation01ActivityTest extends MediaHarness {

	/** Category 1 gets 12 stations on the air: a page of 10, then 2 more. */
	@Test
	public void stationsOfTheCategoryArePagedAndATapOpensThePlayerWithTheList() throws Exception {
		openShop();
		JSONArray stations = backend.data.getJSONArray("radio_stations");
		// Adds nine on-air stations, ids 7 to 15, all in category 1.
		for (int i = 7; i <= 15; i++) {
			stations.put(new JSONObject().put("id", i).put("name", "Station " + i).put("subtitle", "")
					.put("stream", "s" + i + ".mp3").put("image", "s" + i + ".png").put("seq", i).put("status", 1)
					.put("radio_category", 1).put("fit_image", 0).put("modified", "2026-12-01 08:00:00"));
		}
		RadioCategory music = new RadioCategory();
		music.id = 1;
		music.name = "Music";
		Activity screen = open(new Intent().setClassName(app, RadioStation01Activity.class.getName())
				.putExtra("layout_code", "RadioStationDetail01").putExtra("category", music));
		waitForCount(screen, 10);
		assertTrue(texts(screen).contains("Jazz 98"));
		assertFalse(texts(screen).contains("Old Station"));

		// Tapping position 2 passes that station together with the ten stations loaded so far, not
		// the whole category.
		Intent player = tap(screen, 2);
		assertEquals(RadioStationDetail01Activity.class.getName(), player.getComponent().getClassName());
		assertEquals("Rock Radio", ((RadioStation) player.getParcelableExtra("radio")).name);
		List<RadioStation> list = player.getParcelableArrayListExtra("stations");
		assertEquals(10, list.size());

		// Scrolling to the end requests the next page, which raises the count to 12.
		scrollToEnd(screen);
		waitForCount(screen, 12);
		assertEquals(12, count(screen));
	}
}

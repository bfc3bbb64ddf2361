/*
 * Runs the same failure, retry and contact-list checks over four calling screen variants, each
 * opened from its own tab name. Before each screen starts, the backend is set to fail
 * getContactUs, so the first load shows the failure message and the retry path in PlaceScreens is
 * exercised.
 */
package com.garronia.module.calling;

import android.app.Activity;
import android.content.Intent;

import com.garronia.AppHarness;

import org.junit.Test;

import static com.garronia.module.PlaceScreens.checkContactList;
import static com.garronia.module.PlaceScreens.checkFailedThenRetry;
import static org.junit.Assert.assertEquals;

/** Calling02 to 05 differ only by their row layout and icons. */
public class CallingActivitiesTest extends AppHarness {

	@Test
	public void eachVariantRetriesAListsContactsAndStartsEachAction() throws Exception {
		Class<?>[] screens = { Calling02Activity.class, Calling03Activity.class, Calling04Activity.class, Calling05Activity.class };
		String[] tabs = { "Calling", "Calling 3", "Calling 4", "Calling 5" };
		for (int i = 0; i < screens.length; i++) {
			Intent intent = tab(tabs[i]);
			// Confirms that each tab name resolves to the expected variant class before that class
			// is started.
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			backend.fail("getContactUs", "5000", "Contacts are being updated.");
			// asSubclass narrows the Class<?> to an activity class that start accepts.
			Activity screen = start(screens[i].asSubclass(Activity.class), intent);
			checkFailedThenRetry(app, screen, "Contacts are being updated.");
			checkContactList(screen);
		}
	}
}

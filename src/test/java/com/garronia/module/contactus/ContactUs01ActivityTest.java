/*
 * Checks that ContactUs01, opened from the "Contact" tab while getContactUs is failing, shows the
 * server's message, recovers on Retry, and then lists the shared contact rows and starts each
 * row's action.
 */
package com.garronia.module.contactus;

import android.content.Intent;

import com.garronia.AppHarness;

import org.junit.Test;

import static com.garronia.module.PlaceScreens.checkContactList;
import static com.garronia.module.PlaceScreens.checkFailedThenRetry;

public class ContactUs01ActivityTest extends AppHarness {

	@Test
	public void failedLoadShowsTheMessageAndRetryLoadsTheList() throws Exception {
		Intent intent = tab("Contact");
		backend.fail("getContactUs", "5000", "Contacts are being updated.");
		ContactUs01Activity screen = start(ContactUs01Activity.class, intent);
		checkFailedThenRetry(app, screen, "Contacts are being updated.");
		checkContactList(screen);
	}
}

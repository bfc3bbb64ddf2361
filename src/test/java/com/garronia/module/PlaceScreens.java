package com.garronia.module;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.stub.Backend;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests of the place screens (posters, forms, scanner, contacts, live stream, locations). */
public final class PlaceScreens {

	private PlaceScreens() {
	}

	/** Runs the main looper until every request sent so far has been answered and delivered. */
	public static void settle(MyApplication app) throws Exception {
		// Reads the request queue's private set of in-flight requests; renaming that field makes
		// getDeclaredField throw.
		final Collection<?> current = (Collection<?>) field(app.getRequestQueue(), "mCurrentRequests");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Queue threads change the set, so it is read under its own lock.
				synchronized (current) {
					return current.isEmpty();
				}
			}
		});
	}

	/** A private field, for the stand-ins that keep what the code sets. */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's exact class, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A failed load shows the server's message; after the server recovers, Retry loads again. */
	public static void checkFailedThenRetry(MyApplication app, Activity screen, String message) throws Exception {
		settle(app);
		View failed = screen.findViewById(R.id.networkFailedLayout);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertEquals(message, AppHarness.text(screen, R.id.lblMess));
		// The failure is cleared before Retry, so the reload succeeds.
		Backend.start().reset();
		((ViewGroup) failed).getChildAt(1).performClick();
		settle(app);
		assertEquals(View.GONE, failed.getVisibility());
	}

	/** The contacts of places.json as a ContactUs/Calling screen lists them, and what a tap on each starts. */
	public static void checkContactList(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Columns: name, shown text, expected action, expected data. A null means the row is
		// checked in its own branch below. "#" is encoded as %23 in the tel: URI.
		String[][] rows = { { "Call centre", "021234567", Intent.ACTION_CALL, "tel:021234567" },
				{ "Balance check", "*123#", Intent.ACTION_DIAL, "tel:*123%23" },
				{ "Sales", "sales@example.com", Intent.ACTION_CHOOSER, null },
				{ "Our website", Backend.BASE + "/web/index.html", null, null },
				{ "Catalogue", "www.example.com", Intent.ACTION_VIEW, "http://www.example.com" },
				{ "LINE official", "demoshop", Intent.ACTION_VIEW, "http://line.me/ti/p/@demoshop" },
				{ "LINE support", "@demohelp", Intent.ACTION_VIEW, "http://line.me/ti/p/@demohelp" },
				{ "Office hours", "Mon-Fri 9:00-18:00", null, null } };
		assertEquals(rows.length, list.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], AppHarness.text(row, R.id.lblName));
			assertEquals(rows[i][1], AppHarness.text(row, R.id.lblTelephone));
			list.performItemClick(row, i, 0);
			Intent started = shadowOf(screen).getNextStartedActivity();
			// Office hours starts nothing, the website opens inside the app, and email goes
			// through a chooser wrapping SENDTO.
			if (i == 7) {
				assertNull(started);
			} else if (i == 3) {
				assertEquals(WebsiteActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(rows[i][1], started.getStringExtra("website_url"));
			} else if (i == 2) {
				Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SENDTO, email.getAction());
				assertEquals("sales@example.com", email.getData().getSchemeSpecificPart());
			} else {
				assertEquals(rows[i][2], started.getAction());
				assertEquals(rows[i][3], started.getDataString());
			}
		}
	}
}

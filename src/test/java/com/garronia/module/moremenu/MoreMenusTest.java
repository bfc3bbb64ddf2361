/*
 * Checks the More tabs and their logout entry. The first test opens four More variants, with a
 * grid at even indexes and a list at odd ones. It checks that each screen lists the theme's more
 * menus and that taps open an information page, a mail address and a product category. The second
 * test signs a member in from a stored login and points logout at an unreachable host, so logout
 * fails with a timeout and the login stays. It then logs out against the backend and checks that
 * the stored login is gone.
 */
package com.garronia.module.moremenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.da.UserDA;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.garronia.menulayout.MenuLayoutsTest.MODULE;
import static com.garronia.menulayout.MenuLayoutsTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreMenusTest extends AppHarness {

	@Test
	public void eachMoreMenuShowsItsEntriesAndOpensThem() throws Exception {
		// Indexes 0 and 2 show grid layouts and 1 and 3 show list layouts, which matches the index
		// % 2 choice below.
		String[] names = { "More", "More List", "More WL", "More List WL" };
		// a lone category screen with one category opens itself
		backend.data.getJSONArray("more").put(new JSONObject().put("name", "Sale").put("layout_code", "ProductCategory01")
				.put("parameter", new JSONObject().put("category", "2")));
		for (int index = 0; index < names.length; index++) {
			Activity more = open(tab(names[index]));
			assertEquals(names[index], text(more, R.id.lblTitleApp));
			AbsListView list = (AbsListView) more.findViewById(index % 2 == 0 ? R.id.gridView : R.id.listView);
			// The adapter must hold one row for each of the theme's more menus.
			assertEquals(app.themeManager.moreMenus.size(), list.getAdapter().getCount());
			View first = list.getAdapter().getView(0, null, list);
			assertEquals("About Us", text(first, R.id.lblItem));

			list.performItemClick(first, 0, 0);
			assertEquals(MODULE + "information_feed.InformationDetail01Activity layout_code= layout_name=About Us layout_param={\"item\":\"information-1\"}",
					opened(shadowOf(more).getNextStartedActivity()));
			// Only the position picks the entry, so no row view is needed: position 3 is the mail
			// entry and 4 is the Sale entry added above.
			list.performItemClick(null, 3, 0);
			assertEquals("android.intent.action.SENDTO mailto:sales%40example.com", opened(shadowOf(more).getNextStartedActivity()));
			list.performItemClick(null, 4, 0);
			assertEquals(MODULE + "product_category.ProductCategory01Activity layout_code= layout_name=Sale layout_param={\"category\":\"2\"}",
					opened(shadowOf(more).getNextStartedActivity()));
		}
	}

	@Test
	public void logoutEndsTheMembersLoginAndAFailedOneKeepsIt() throws Exception {
		// A stored login with session token s-1 makes the More screen open with a member signed
		// in.
		UserDA.setUserLogin(app, "{\"data\":{\"id\":1,\"name\":\"Ann\",\"session\":{\"session_token\":\"s-1\"}}}", 4);
		Activity more = open(tab("More"));
		assertEquals("s-1", ApplicationInstance.user.session);
		View logout = shown(more.getWindow().getDecorView(), "Logout");

		String host = app.API_HOSTNAME;
		// An unreachable host makes the logout request fail. The screen reports the network
		// timeout and the stored login must stay.
		app.API_HOSTNAME = "http://127.0.0.1:9/api";
		logout.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// The title is compared because another alert may be the latest until the logout
				// failure is shown.
				return latest != null && "Logout".equals(String.valueOf(shadowOf(latest).getTitle()));
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.error_network_timeout), shadowOf(alert).getMessage().toString());
		assertNotNull(UserDA.checkLogin(app, 4));

		// With the host restored, the second attempt reaches the backend and the sign-out
		// completes.
		app.API_HOSTNAME = host;
		logout.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ApplicationInstance.user == null;
			}
		});
		assertTrue(backend.served.contains("logout"));
		assertNull(UserDA.checkLogin(app, 4));
		// with nobody signed in, Logout does nothing
		logout.performClick();
		assertNull(ApplicationInstance.user);
	}
}

package com.garronia.module.moremenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.SplashActivity;

import java.util.concurrent.Callable;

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

	/** The line-menu shop's menu, as the app's start opens it. */
	private LineMenuLayoutActivity lineMenu() throws Exception {
		useShop(4, "key-line");
		return start(LineMenuLayoutActivity.class, nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN))));
	}

	/** Opens the more menu of the menu's tab at index (tabs 51..54 of shops.json). */
	private Activity openTab(LineMenuLayoutActivity menu, int index) throws Exception {
		((ListView) menu.findViewById(R.id.listView)).performItemClick(null, index, 0);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void eachMoreMenuShowsItsEntriesAndOpensThem() throws Exception {
		LineMenuLayoutActivity menu = lineMenu();
		String[] names = { "More", "More List", "More WL", "More List WL" };
		for (int index = 51; index <= 54; index++) {
			Activity more = openTab(menu, index);
			assertEquals(names[index - 51], ((TextView) more.findViewById(R.id.lblTitleApp)).getText().toString());
			AbsListView list = (AbsListView) more.findViewById(index % 2 == 1 ? R.id.gridView : R.id.listView);
			assertEquals(app.themeManager.moreMenus.size(), list.getAdapter().getCount());
			View first = list.getAdapter().getView(0, null, list);
			assertEquals("About Us", ((TextView) first.findViewById(R.id.lblItem)).getText().toString());

			list.performItemClick(first, 0, 0);
			assertEquals(MODULE + "information_feed.InformationDetail01Activity layout_code= layout_name=About Us layout_param={\"item\":\"information-1\"}",
					opened(shadowOf(more).getNextStartedActivity()));
			list.performItemClick(null, 3, 0);
			assertEquals("android.intent.action.SENDTO mailto:sales%40example.com", opened(shadowOf(more).getNextStartedActivity()));
		}
	}

	@Test
	public void logoutEndsTheMembersLoginAndAFailedOneKeepsIt() throws Exception {
		UserDA.setUserLogin(app, "{\"data\":{\"id\":1,\"name\":\"Ann\",\"session\":{\"session_token\":\"s-1\"}}}", 4);
		Activity more = openTab(lineMenu(), 51);
		assertEquals("s-1", ApplicationInstance.user.session);
		View logout = withText(more.getWindow().getDecorView(), "Logout");

		String host = app.API_HOSTNAME;
		app.API_HOSTNAME = "http://127.0.0.1:9/api";
		logout.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && "Logout".equals(String.valueOf(shadowOf(latest).getTitle()));
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.error_network_timeout), shadowOf(alert).getMessage().toString());
		assertNotNull(UserDA.checkLogin(app, 4));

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
	}
}

package com.garronia.menulayout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.component.DashboardMenuView;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.single_theme.SplashActivity;
import com.garronia.stub.Backend;

import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MenuLayoutsTest extends AppHarness {

	/**
	 * Package prefix of every module screen named in TAPS.
	 */
	public static final String MODULE = "com.garronia.module.";
	/**
	 * Inside a JSON layout_param in TAPS this URL appears with escaped slashes.
	 */
	static final String WEB = Backend.BASE + "/web/index.html";

	/**
	 * Tab index in shops.json and what a tap on it opens (the module's class and extras, or an
	 * action): a category tab, the one-category skip, website in and outside, the six hot links,
	 * and a lone category screen with one category (added by the test below), which opens itself.
	 */
	static final Object[][] TAPS = {
			{ 7, MODULE + "product_category.ProductCategory01Activity layout_code=ProductFeed01,Detail01 layout_name=Shop layout_param={\"category\":\"1,2,3\"}" },
			{ 13, MODULE + "product_feed.ProductFeed02Activity layout_code=Detail01 layout_name=Gadgets layout_param={\"category\":\"2\"}" },
			{ 44, MODULE + "website.WebsiteActivity layout_code= layout_name=Website layout_param={\"url\":\"" + WEB.replace("/", "\\/") + "\",\"outside\":0}" },
			{ 45, "android.intent.action.VIEW http://www.example.com" },
			{ 55, "android.intent.action.CALL tel:021234567" },
			{ 56, "android.intent.action.DIAL tel:021234567" },
			{ 57, "android.intent.action.SENDTO mailto:sales%40example.com" },
			{ 58, MODULE + "website.WebsiteActivity layout_name=Our Site website_url=" + WEB },
			{ 59, "android.intent.action.VIEW http://www.example.com" },
			{ 60, "android.intent.action.VIEW http://line.me/ti/p/@demoshop" },
			{ 61, MODULE + "product_category.ProductCategory01Activity layout_code= layout_name=Sale layout_param={\"category\":\"2\"}" } };

	/** Opens shop id's menu as the app does: Splash loads the shop and theme, then starts the menu. */
	Intent menuIntent(int id) throws Exception {
		// Shops are listed in id order, so shop id 1 is index 0.
		JSONObject shop = backend.data.getJSONArray("shops").getJSONObject(id - 1);
		useShop(id, shop.getString("api_key"));
		return nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	/** What was started: the class with its extras, or the action with its data (a chooser's inner intent). */
	public static String opened(Intent i) {
		// Email actions arrive wrapped in a chooser; the inner intent is what gets compared.
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
			i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		if (i.getComponent() == null) {
			return i.getAction() + " " + i.getData();
		}
		StringBuilder s = new StringBuilder(i.getComponent().getClassName());
		Bundle extras = i.getExtras();
		// Extras are sorted by key so the string matches TAPS whatever order the Bundle keeps.
		for (String key : new TreeSet<String>(extras.keySet())) {
			s.append(' ').append(key).append('=').append(extras.get(key));
		}
		return s.toString();
	}

	/** The dashboard tile showing name. */
	static View tile(View v, String name) {
		// Depth-first search; the first matching tile wins, and null means none was found.
		if (v instanceof DashboardMenuView && name.equals(text(v, R.id.lblItem))) {
			return v;
		}
		// The ViewGroup check sits in the loop condition, so leaf views skip the loop.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = tile(((ViewGroup) v).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static boolean badgeShown(View v) {
		if (v.getId() == R.id.viewWhiteLabel && v.getVisibility() == View.VISIBLE) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (badgeShown(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** The tab's cell as the menu shows it (list row or dashboard tile), after checking its icon. */
	View cell(Activity menu, int index, String name) {
		View cell;
		ListView list = (ListView) menu.findViewById(R.id.listView);
		if (list != null) {
			// The list must hold exactly one row per tab.
			assertEquals(app.themeManager.tabMenus.size(), list.getAdapter().getCount());
			cell = list.getAdapter().getView(index, null, list);
		} else {
			((ViewPager) menu.findViewById(R.id.pager)).setCurrentItem(index / 6);
			// Idling lets the pager build the page before its tiles are searched.
			shadowOf(Looper.getMainLooper()).idle();
			cell = tile(menu.getWindow().getDecorView(), name);
		}
		assertEquals(name, text(cell, R.id.lblItem));
		ImageView icon = (ImageView) cell.findViewById(R.id.imgItem);
		// Some layouts have no icon view; the drawable is checked only when one exists.
		if (icon != null) {
			assertNotNull(name, icon.getDrawable());
		}
		return cell;
	}

	String tap(Activity menu, int index) {
		String name = app.themeManager.tabMenus.get(index).name;
		View cell = cell(menu, index, name);
		ListView list = (ListView) menu.findViewById(R.id.listView);
		if (list != null) {
			// List rows need an item click with a position; dashboard tiles handle their own
			// click.
			list.performItemClick(cell, index, 0);
		} else {
			cell.performClick();
		}
		return opened(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void eachMenuShowsTheTabsAndOpensThem() throws Exception {
		String[] menus = { "MainTab", "DashboardMenuLayout", "DashboardPortalMenuLayout", "LineMenuLayout",
				"LineRightMenuLayout", "TextListMenuLayout", "SmartListMenu", "SmartListRightMenu",
				"SmartListCenterMenu", "SportListMenu" };
		// Adds the "Sale" tab that TAPS expects at index 61; it must be in the data before any
		// menu loads.
		backend.data.getJSONArray("tabs").put(new JSONObject().put("name", "Sale").put("layout_code", "ProductCategory01")
				.put("parameter", new JSONObject().put("category", "2")));
		// Shop ids 1 to 10 each open the menu named at menus[id - 1].
		for (int id = 1; id <= 10; id++) {
			Activity menu = open(menuIntent(id));
			assertEquals(getClass().getPackage().getName() + "." + menus[id - 1] + "Activity", menu.getClass().getName());
			// Every menu starts push registration on open.
			assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			if (id == 1) {
				// Under Robolectric the tabs live in its TabHost stand-in: the indicator views and the content intents.
				TabHost host = ((MainTabActivity) menu).getTabHost();
				assertEquals(app.themeManager.tabMenus.size(), host.getChildCount());
				View tab = host.getChildAt(7);
				assertEquals("Shop", text(tab, R.id.lblName));
				assertNotNull(((ImageView) tab.findViewById(R.id.imgTab)).getDrawable());
				ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag("ProductCategory01"));
				assertEquals(TAPS[0][1], opened(spec.getContentAsIntent()));
				// MainTab has no badge or tap checks, so the loop moves on.
				continue;
			}
			// The vendor badge shows unless the shop is white label (only shop 10 is).
			assertEquals(menus[id - 1], id != 10, badgeShown(menu.getWindow().getDecorView()));
			for (Object[] t : TAPS) {
				assertEquals(menus[id - 1], t[1], tap(menu, (Integer) t[0]));
			}
		}
	}

	@Test
	public void dashboardHotLinkTileStillCallsAfterItsStateIsRestored() throws Exception {
		Intent intent = menuIntent(2);
		ActivityController<DashboardMenuLayoutActivity> first = Robolectric.buildActivity(DashboardMenuLayoutActivity.class, intent).setup();
		((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(9);
		Bundle saved = new Bundle();
		// Pausing before saving follows the order the system uses.
		first.pause().saveInstanceState(saved);
		// The system keeps the saved state as a parcel.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		// The position must be rewound, or readBundle reads from the end.
		parcel.setDataPosition(0);
		// The test's class loader is needed to unparcel the app's own classes in the state.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());

		Activity again = Robolectric.buildActivity(DashboardMenuLayoutActivity.class, intent).setup(restored).get();
		// TAPS[4] is the CALL action of tab 55; it must still fire after restore.
		assertEquals(TAPS[4][1], tap(again, 55));
	}
}

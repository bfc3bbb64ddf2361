/*
 * Checks the launcher flow of SplashActivity, launching it with ACTION_MAIN and reading the first
 * activity it starts. Without a shop it opens the login. With the line shop it stores the theme
 * files, theme and shop and goes to the line menu, and a second launch then asks the backend only
 * for the shop. A theme marked as being edited is fetched again, and a failed theme update falls
 * back once to the stored theme. A closed shop shows a dialog and starts nothing.
 */
package com.garronia.single_theme;

import android.app.AlertDialog;
import android.content.Intent;

import com.garronia.AppHarness;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.ThemeManager;
import com.garronia.model.da.ShopDA;
import com.garronia.model.da.ThemeManagerDA;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppHarness {

	private SplashActivity launch() {
		return start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** The first start of the line-menu shop, up to its menu. */
	private SplashActivity firstStart() throws Exception {
		useShop(4, "key-line");
		SplashActivity splash = launch();
		assertEquals(LineMenuLayoutActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		return splash;
	}

	/**
	 * The backend entry at index 3 of shops, edited below to change what the next launch sees.
	 */
	private JSONObject lineShop() throws Exception {
		return backend.data.getJSONArray("shops").getJSONObject(3);
	}

	@Test
	public void previewerBuildWithoutShopOpensTheLogin() throws Exception {
		assertEquals(0, app.SHOP_ID);
		assertEquals(LoginManagerUserPasswordActivity.class.getName(),
				nextStarted(launch()).getComponent().getClassName());
	}

	@Test
	public void firstStartStoresShopAndThemeThenSecondStartUsesThem() throws Exception {
		firstStart();

		for (String file : new String[] { "top", "tab", "tab_active", "content", "menu", "icon1_off", "icon1_on" }) {
			assertTrue(file, new File(app.themeDir, file).exists());
		}
		ThemeManager stored = ThemeManagerDA.initialWithShop(app, 4);
		assertEquals("LINE", stored.spec.alias);
		assertEquals(backend.data.getJSONArray("tabs").length(), stored.tabMenus.size());
		assertEquals("Line Shop", ShopDA.initWithShop(app, 4).name);
		assertTrue(ThemeManager.allThemeFilesExists(app, stored));

		// Clearing the served list lets the check below see only the second launch's requests.
		backend.served.clear();
		SplashActivity second = launch();
		assertEquals(LineMenuLayoutActivity.class.getName(), nextStarted(second).getComponent().getClassName());
		// Only the shop request is made, so the theme and its files come from what the first start
		// stored.
		assertEquals(Arrays.asList("shop"), backend.served);
	}

	@Test
	public void themeBeingEditedIsFetchedAgain() throws Exception {
		firstStart();
		lineShop().put("theme_doing", 1);

		backend.served.clear();
		nextStarted(launch());
		assertTrue(backend.served.contains("getTheme"));
	}

	@Test
	public void failedThemeUpdateOpensTheStoredThemeOnce() throws Exception {
		firstStart();
		lineShop().put("theme_modify", "2026-12-12 09:00:00");
		// getTheme is made to fail with code 5000 while the newer theme_modify calls for an
		// update.
		backend.fail("getTheme", "5000", "Theme unavailable");

		SplashActivity splash = launch();
		assertEquals(LineMenuLayoutActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(backend.served.contains("getTheme"));
		// No second start follows the menu, so the fallback opens it once.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void closedShopShowsTheShopClosedDialog() throws Exception {
		useShop(11, "key-closed");
		SplashActivity splash = launch();

		AlertDialog dialog = alertShown();
		assertEquals("This shop is closed at the moment.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}

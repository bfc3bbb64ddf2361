/*
 * Checks the shake menu of the preview build. A helper opens the line menu, sends one strong
 * accelerometer reading, expects the "Choose Action!" dialog, presses a button and returns what
 * the finishing menu started. The test first changes a tab name and the theme date on the backend,
 * presses the update button and runs Splash, which must load the new tab name. It then shakes
 * again to log out, and checks that the shop id is cleared and that a fresh launch goes to the
 * login.
 */
package com.garronia.single_theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.garronia.AppHarness;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.menulayout.LineMenuLayoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AbstractFragmentActivityTest extends AppHarness {

	/**
	 * Created here but registered with the sensor manager only inside the test, before any menu is
	 * built.
	 */
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** Shakes the device over the menu and presses a button of the action menu; returns what it started. */
	private Intent shakeAndPress(Intent menuIntent, int button) {
		ActivityController<LineMenuLayoutActivity> menu = Robolectric.buildActivity(LineMenuLayoutActivity.class, menuIntent).setup();
		// A reading of 30 on the z axis, sent straight to the registered listeners, is taken as a
		// shake.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 30 }).build());
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Action!", shadowOf(actions).getTitle().toString());
		actions.getButton(button).performClick();
		// Runs the work the button click posted, so the menu can finish and start the next screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.get().isFinishing());
		menu.pause();
		return shadowOf(menu.get()).getNextStartedActivity();
	}

	@Test
	public void shakeInPreviewUpdatesTheLookOrLogsOut() throws Exception {
		assertTrue(app.IS_APP_PREVIEW);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		Intent menuIntent = openShop();

		// The look changes on the server; "Update look and feel!" loads it through Splash.
		backend.data.getJSONArray("tabs").getJSONObject(0).put("name", "Latest News");
		backend.data.getJSONArray("shops").getJSONObject(3).put("theme_modify", "2026-12-12 09:00:00");
		Intent splash = shakeAndPress(menuIntent, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// Splash's own next start is the menu intent, which is reused for the second shake.
		menuIntent = nextStarted(start(SplashActivity.class, splash));
		assertEquals("Latest News", app.themeManager.tabMenus.get(0).name);

		Intent login = shakeAndPress(menuIntent, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(LoginManagerUserPasswordActivity.class.getName(), login.getComponent().getClassName());
		// the login forgets the shop, so the launcher opens the login again
		start(LoginManagerUserPasswordActivity.class, login);
		assertEquals(0, app.SHOP_ID);
		assertEquals(LoginManagerUserPasswordActivity.class.getName(),
				nextStarted(start(SplashActivity.class, new Intent())).getComponent().getClassName());
	}
}

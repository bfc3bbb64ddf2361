/*
 * Drives the manager login screen by typing into its fields and calling its button handlers
 * directly. It then checks the screen started and the shop id and API key left on the application.
 * Good credentials open shop 4 and a preview code opens shop 1, both through SplashActivity. A
 * wrong password shows the server's message in an alert and leaves SHOP_ID at 0.
 */
package com.garronia.manager;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.single_theme.SplashActivity;


import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginManagerUserPasswordActivityTest extends AppHarness {

	/**
	 * Each test gets a fresh screen started from an empty intent.
	 */
	private LoginManagerUserPasswordActivity login() {
		return start(LoginManagerUserPasswordActivity.class, new Intent());
	}

	private static void type(LoginManagerUserPasswordActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void emailAndPasswordOpenTheOwnersShop() throws Exception {
		LoginManagerUserPasswordActivity activity = login();
		type(activity, R.id.txtEmail, "owner@example.com");
		type(activity, R.id.txtPassword, "secret123");
		// Called directly with null in place of the clicked view, rather than through a button
		// click.
		activity.loginAction(null);

		Intent next = nextStarted(activity);
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, app.SHOP_ID);
		assertEquals("key-line", app.API_KEY);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginManagerUserPasswordActivity activity = login();
		type(activity, R.id.txtEmail, "owner@example.com");
		type(activity, R.id.txtPassword, "wrong");
		activity.loginAction(null);

		AlertDialog dialog = alertShown();
		assertEquals("Email or password is incorrect.", shadowOf(dialog).getMessage().toString());
		assertEquals(0, app.SHOP_ID);
	}

	@Test
	public void previewCodeOpensItsShop() throws Exception {
		LoginManagerUserPasswordActivity activity = login();
		type(activity, R.id.txtPreviewCode, "TAB001");
		activity.previewCodeAction(null);

		assertEquals(SplashActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// The preview code selects shop 1 and its key, while the email login above selects shop 4.
		assertEquals(1, app.SHOP_ID);
		assertEquals("key-tab", app.API_KEY);
	}
}

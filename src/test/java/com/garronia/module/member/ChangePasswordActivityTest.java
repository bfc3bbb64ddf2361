/*
 * Signs in a member and sends the change-password screen three submissions: a wrong current
 * password, a confirmation that does not match, and then a valid change. After the success dialog
 * is confirmed the screen finishes. The cached user is then cleared and a sign-in with the new
 * password must succeed, which shows the backend stored it.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordActivityTest extends MemberHarness {

	/**
	 * Fills all three fields and submits in one step, so each call stands for one complete try.
	 */
	private static void type(ChangePasswordActivity screen, String old, String next, String again) {
		((EditText) screen.findViewById(R.id.txtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.txtNewPassword)).setText(next);
		((EditText) screen.findViewById(R.id.txtConfPassword)).setText(again);
		screen.submitAction(null);
	}

	@Test
	public void wrongOldPasswordIsRefusedThenTheNewPasswordLogsIn() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		ChangePasswordActivity screen = start(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));

		type(screen, "guess", "coffee77", "coffee77");
		assertEquals("Your current password is incorrect.", alertMessage());
		type(screen, "member123", "coffee77", "coffee78");
		assertEquals("Password and confirm password do not match", alertMessage());
		type(screen, "member123", "coffee77", "coffee77");
		AlertDialog done = alertShown();
		assertEquals("Your password has been changed.", shadowOf(done).getMessage().toString());
		ok(done);
		assertTrue(screen.isFinishing());

		// Clearing the cached user makes signIn perform a fresh login instead of reusing the
		// current session.
		ApplicationInstance.user = null;
		assertNotNull(signIn("somchai@example.com", "coffee77"));
	}
}

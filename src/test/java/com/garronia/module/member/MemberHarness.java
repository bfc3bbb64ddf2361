package com.garronia.module.member;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.garronia.AppHarness;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.da.UserDA;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the member and coupon tests share: no member at first, a scanner, signing out, scans. */
public abstract class MemberHarness extends AppHarness {

	/** No member signed in; a scanner app is installed. */
	@Before
	public void noMemberAndAScanner() {
		// The signed-in user is static and shared, so each test starts signed out whatever the
		// last one left.
		ApplicationInstance.user = null;
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		// Starting the scan needs an activity that answers the SCAN action, or no activity is
		// found to start.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		// Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must
		// declare it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	/** Waits until the member is signed out, here and in the stored login. */
	protected void signedOut() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ApplicationInstance.user == null;
			}
		});
		// The stored login is checked as well, since clearing the user in memory alone would
		// already end the wait.
		assertNull(UserDA.checkLogin(app, 4));
	}

	/** Waits until the view shows. */
	protected static void waitShown(final View view) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** The scanner that the screen started reads this text. */
	protected static void scan(Activity activity, String text) throws Exception {
		// The screen must already have started the scan for a result; if it started nothing, this
		// fails.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		// The result goes back on the same intent, so the request the screen made is the one
		// answered.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
				.putExtra("SCAN_RESULT", text));
	}
}

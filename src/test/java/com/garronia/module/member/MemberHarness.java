package com.garronia.module.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.SplashActivity;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the member and coupon tests share: the shop loaded, a signed-in member, dialogs, scans. */
public abstract class MemberHarness extends AppHarness {

	/** No member signed in; a scanner app is installed. */
	@Before
	public void noMemberAndAScanner() {
		ApplicationInstance.user = null;
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	/** The app's own start for the line-menu shop, which loads the shop and theme. */
	protected void openShop() throws Exception {
		useShop(4, "key-line");
		nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	/** A menu tab's intent, as the menu layouts send it. */
	protected Intent tab(Class<?> screen, String name) {
		return new Intent(app, screen).putExtra("layout_code", "").putExtra("layout_name", name)
				.putExtra("layout_param", "");
	}

	/** Signs the member in as Member01 does: User.login, then ApplicationInstance.user. */
	protected User signIn(String email, String password) throws Exception {
		final ServerResponse[] failed = new ServerResponse[1];
		User.login(app, email, password, new User.OnLoginListener() {
			@Override
			public void onEventListener(User user, ServerResponse error) {
				ApplicationInstance.user = user;
				failed[0] = error;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ApplicationInstance.user != null || failed[0] != null;
			}
		});
		return ApplicationInstance.user;
	}

	/** Waits until the member is signed out, here and in the stored login. */
	protected void signedOut() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ApplicationInstance.user == null;
			}
		});
		assertNull(UserDA.checkLogin(app, 4));
	}

	/** Waits for an alert (not a progress dialog) to show. */
	protected static AlertDialog alert() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the next alert, which is then closed. */
	protected static String message() throws Exception {
		AlertDialog dialog = alert();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until the view shows. */
	protected static void shown(final View view) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Presses the dialog's positive button. */
	protected static void ok(android.app.Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scanner that the screen started reads this text. */
	protected static void scan(Activity activity, String text) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
				.putExtra("SCAN_RESULT", text));
	}
}

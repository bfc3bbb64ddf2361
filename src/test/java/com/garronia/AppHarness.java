package com.garronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.garronia.application.MyApplication;
import com.garronia.stub.Backend;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, reset before each test, and waiting for replies that
 * arrive on other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected Backend backend;
	protected MyApplication app;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		backend.reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopQueue() {
		app.getRequestQueue().stop();
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Waits for a dialog other than a progress dialog and returns it. */
	public static AlertDialog alertShown() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && !(dialog instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the activity to start another one and returns its intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** The previewer has chosen this shop, as its login does. */
	protected void useShop(int id, String key) {
		app.SHOP_ID = id;
		app.API_KEY = key;
	}
}

package com.garronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.single_theme.SplashActivity;
import com.garronia.stub.Backend;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, reset before each test, waiting for replies that
 * arrive on other threads, the app's start and menu, and what the user does and sees on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected Backend backend;
	protected MyApplication app;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		// Clears whatever an earlier test left in the backend, so tests do not depend on their
		// order.
		backend.reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopQueue() {
		// Stops the Volley queue so that requests from this test are not handled after it ends.
		app.getRequestQueue().stop();
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 rounds of 50 ms give the 15 s limit. idle runs the replies that were posted to the
		// main looper.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The sleep gives request threads real time to deliver.
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Waits for a showing dialog other than a progress dialog and returns it. */
	public static AlertDialog alertShown() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog, so without this check a running request's
				// progress dialog would count as the alert.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the next alert, which is then closed. */
	public static String alertMessage() throws Exception {
		AlertDialog dialog = alertShown();
		// Dismissed before returning, so the next alertShown does not find this dialog again. Its
		// message can still be read afterwards.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses the dialog's positive button. */
	public static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one and returns its intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each started intent is
				// returned only once.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Starts the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		// The intent must name a component. An intent without one has no class to start.
		return (T) start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The previewer has chosen this shop, as its login does. */
	protected void useShop(int id, String key) {
		// These fields stay set on the application until changed.
		app.SHOP_ID = id;
		app.API_KEY = key;
	}

	/** The app's own start for the line-menu shop (4), which loads its shop and theme; returns what it opens. */
	protected Intent openShop() throws Exception {
		return openShop(new Intent(Intent.ACTION_MAIN));
	}

	/** The same start, launched with this intent (a push's extras). */
	protected Intent openShop(Intent launch) throws Exception {
		useShop(4, "key-line");
		// Splash loads the shop and theme and then starts the next screen, whose intent is
		// returned.
		return nextStarted(start(SplashActivity.class, launch));
	}

	/** Taps the line menu's tab of this name (after the app's start, if not run yet); returns the intent it sends. */
	protected Intent tab(String name) throws Exception {
		// A null themeManager means the app's start has not run in this test.
		if (app.themeManager == null) {
			openShop();
		}
		LineMenuLayoutActivity menu = start(LineMenuLayoutActivity.class, new Intent(app, LineMenuLayoutActivity.class));
		ListView list = (ListView) menu.findViewById(R.id.listView);
		for (int i = 0; i < app.themeManager.tabMenus.size(); i++) {
			if (app.themeManager.tabMenus.get(i).name.equals(name)) {
				// Assumes the list's rows follow the order of tabMenus.
				list.performItemClick(null, i, 0);
				return nextStarted(menu);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** Signs the member in as Member01 does: User.login, then ApplicationInstance.user. */
	protected User signIn(String email, String password) throws Exception {
		final ServerResponse[] failed = new ServerResponse[1];
		User.login(app, email, password, new User.OnLoginListener() {
			@Override
			public void onEventListener(User user, ServerResponse error) {
				// Assigned on failure too. The wait below ends when either a user or an error
				// arrives.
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
		// null when the login failed.
		return ApplicationInstance.user;
	}

	/** The text of the screen's text view with this id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the text view with this id in the view (a row or cell). */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown text view with this text, or null. */
	public static View shown(View view, String text) {
		// isShown also checks the ancestors' visibility. The search is depth-first and returns the
		// first match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the screen to show this text. */
	public static void waitShown(final Activity activity, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(activity.getWindow().getDecorView(), text) != null;
			}
		});
	}

	/** The texts of the visible text views in the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Answers the picture chooser the screen opened, then the crop screen, which wrote a 200x200 picture. */
	public static void pickPhoto(Activity activity) throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The chooser must be the next activity started for a result. Reading it removes it from
		// the queue.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes to the output path the crop request named, as the crop screen would.
		FileOutputStream out = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
	}

	/** Waits for the image; Volley's image loader hands it over 100 ms after it arrives, by the looper's clock. */
	public static void waitImage(final ImageView image) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each round moves the looper clock on 100 ms, so the loader's delayed delivery
				// runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return image.getDrawable() != null;
			}
		});
	}

	/** Answers yes to "save photo?" and returns the file the media scan was told of. */
	protected File saveAndScan(Activity activity) throws Exception {
		// Assumes the "save photo?" dialog is the latest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String saved = activity.getString(R.string.photo_was_saved);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && saved.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The scan is expected to be the last broadcast sent.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		return new File(scan.getData().getPath());
	}
}

/*
 * Walks the app screen by screen. Each activity is set up and the main looper runs until it starts
 * another activity. Its visible texts are then printed, its window is drawn to a PNG, and the
 * intent it started names the next activity to build. The walk ends after ten screens, when an
 * activity starts nothing within about 30 seconds, or when the started intent names no component.
 * On a screen with the preview code field, the code is filled in and submitted, then the screen is
 * waited on again.
 */
package com.garronia.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.single_theme.SplashActivity;
import com.garronia.stub.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend stand-in, then the app as the launcher does,
 * follows each activity it starts, prints each screen and saves a screenshot of it under
 * target/screens. At the previewer login it enters the preview code -Dpreview.code (default
 * LIN004). Not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started first so the app's first requests find the backend running.
		Backend.start();
		File screens = new File("target/screens");
		screens.mkdirs();

		Activity activity = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		for (int step = 1; activity != null && step <= 10; step++) {
			Intent next = settle(activity);
			print(activity, new File(screens, step + "-" + activity.getClass().getSimpleName() + ".png"));
			// Nothing started plus a preview code field means the walk has reached the login
			// screen.
			if (next == null && activity.findViewById(R.id.txtPreviewCode) != null) {
				((EditText) activity.findViewById(R.id.txtPreviewCode)).setText(
						System.getProperty("preview.code", "LIN004"));
				// Calls the activity's public previewCodeAction(View) by reflection with a null
				// view, the way a layout onClick would call it.
				clickOnClick(activity, "previewCodeAction");
				next = settle(activity);
			}
			if (next == null || next.getComponent() == null) {
				break;
			}
			// Builds the activity class named in the intent and runs it to resumed with that
			// intent.
			activity = (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
	}

	/** Lets the main looper run until the activity starts another one or 30 s pass. */
	private static Intent settle(Activity activity) throws InterruptedException {
		// 600 rounds of 50 ms give the 30 seconds, and the sleep lets background threads deliver
		// results between idles.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void clickOnClick(Activity activity, String method) throws Exception {
		activity.getClass().getMethod(method, View.class).invoke(activity, (View) null);
	}

	private static void print(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("SCREEN " + activity.getClass().getName() + " " + texts);
		// A root not yet laid out has zero size and cannot back a bitmap, so only its texts are
		// printed.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  screenshot " + png.getPath());
		}
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view skips its whole subtree, and texts come out in depth-first child order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

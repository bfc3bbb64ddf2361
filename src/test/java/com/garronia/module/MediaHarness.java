package com.garronia.module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.single_theme.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the video, playlist and radio tests (issue 9). */
public abstract class MediaHarness extends AppHarness {

	/** Runs the app's own start for the line-menu shop, so its shop and theme are loaded. */
	protected void openShop() throws Exception {
		useShop(4, "key-line");
		nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	/** The intent the line menu sends for the tab of this name. */
	protected Intent tab(String name) {
		for (ThemeSpecTab tab : app.themeManager.tabMenus) {
			if (tab.name.equals(name)) {
				String[] codes = tab.layout_code.split(",", 2);
				return new Intent().setClassName(app, ApplicationInstance.getClassPackage(codes[0] + "Activity"))
						.putExtra("layout_code", codes.length > 1 ? codes[1] : "")
						.putExtra("layout_name", tab.name).putExtra("layout_param", tab.parameter);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The list, grid or staggered grid of the screen. */
	protected static ViewGroup list(Activity activity) {
		for (int id : new int[] { R.id.listView, R.id.grid, R.id.gridView }) {
			if (activity.findViewById(id) != null) {
				return (ViewGroup) activity.findViewById(id);
			}
		}
		throw new AssertionError("no list");
	}

	/** Items in the list (a staggered grid holds one child an item). */
	protected static int count(Activity activity) {
		ViewGroup list = list(activity);
		return list instanceof AdapterView ? ((AdapterView<?>) list).getAdapter().getCount() : list.getChildCount();
	}

	/** Waits for the list to hold at least n items. */
	protected static void waitForCount(final Activity activity, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(activity) >= n;
			}
		});
	}

	/** Scrolls the list to its end, as the user does to load the next page. */
	protected static void scrollToEnd(Activity activity) {
		ViewGroup list = list(activity);
		if (list instanceof AdapterView) {
			((AdapterView<?>) list).setSelection(count(activity) - 1);
		} else {
			list.scrollTo(0, Integer.MAX_VALUE / 2);
		}
	}

	/** Taps the item at this position and returns the intent of the screen it starts. */
	protected static Intent tap(Activity activity, int position) throws Exception {
		ViewGroup list = list(activity);
		if (list instanceof AdapterView) {
			AdapterView<?> view = (AdapterView<?>) list;
			view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, 0);
		} else {
			list.getChildAt(position).performClick();
		}
		return nextStarted(activity);
	}

	/** The texts shown in the view and its children. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	protected static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Waits for the screen to show this text, and fails if it never does. */
	protected static void waitForText(final Activity activity, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(activity).contains(text);
			}
		});
	}

	/** Waits for an alert dialog other than the progress one and returns its message. */
	protected static String dialogMessage() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Object dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && !(dialog instanceof ProgressDialog);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The button showing this text. */
	protected static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static Button button(Activity activity, String text) {
		return button(activity.getWindow().getDecorView(), text);
	}

	/** Marks the shop closed on the server, as its owner's expired plan does. */
	protected void closeShop() throws Exception {
		backend.data.getJSONArray("shops").getJSONObject(3).put("closed", true);
	}
}

package com.garronia.module;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.ThemeSpecTab;
import com.garronia.single_theme.SplashActivity;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the social and RSS feed tests share: opening a tab of the line-menu shop as the app does
 * (start, menu, tap), and reading the feed's list.
 */
public abstract class SocialTabTest extends AppHarness {

	/** Starts the app on the line-menu shop, taps the menu's tab of this name and returns the intent it sends. */
	protected Intent tab(String name) throws Exception {
		useShop(4, "key-line");
		LineMenuLayoutActivity menu = start(LineMenuLayoutActivity.class,
				nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN))));
		ListView list = (ListView) menu.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ThemeSpecTab) list.getAdapter().getItem(i)).name.equals(name)) {
				list.performItemClick(null, i, 0);
			}
		}
		return shadowOf(menu).getNextStartedActivity();
	}

	protected static ListView list(android.app.Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/** Waits until the list holds this many rows. */
	protected static void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Scrolls to the last row, as the user does to load the next page. */
	protected static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The row at this position as the list's adapter binds it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits until the network-failed layout shows and returns its message. */
	protected static String failedMessage(final android.app.Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.networkFailedLayout).getVisibility() == View.VISIBLE;
			}
		});
		return ((TextView) activity.findViewById(R.id.lblMess)).getText().toString();
	}
}

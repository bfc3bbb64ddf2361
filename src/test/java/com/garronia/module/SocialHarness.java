package com.garronia.module;

import android.view.View;
import android.widget.ListView;

import com.garronia.AppHarness;
import com.garronia.app.R;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the social and RSS feed tests share: reading the feed's list. */
public abstract class SocialHarness extends AppHarness {

	protected static ListView list(android.app.Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/** Waits until the list holds this many rows. */
	protected static void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is null until the first load, and the count must be exact, not a
				// minimum.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Scrolls to the last row, as the user does to load the next page. */
	protected static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		// Idling lets the scroll trigger the next-page load.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The row at this position as the list's adapter binds it. */
	protected static View row(ListView list, int position) {
		// The adapter binds a fresh view here, not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits until the network-failed layout shows and returns its message. */
	protected static String failedMessage(final android.app.Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The failed layout must exist from creation, or this throws while waiting.
				return activity.findViewById(R.id.networkFailedLayout).getVisibility() == View.VISIBLE;
			}
		});
		return text(activity, R.id.lblMess);
	}
}

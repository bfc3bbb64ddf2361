package com.garronia.module;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.garronia.AppHarness;
import com.garronia.app.R;

import java.util.concurrent.Callable;

/** Helpers of the video, playlist and radio tests. */
public abstract class MediaHarness extends AppHarness {

	/** The list, grid or staggered grid of the screen. */
	protected static ViewGroup list(Activity activity) {
		// Ids are tried in this order, and the first one present on the screen is used.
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
		// An AdapterView counts adapter items, which can exceed the views it has built.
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
			// Half of MAX_VALUE reaches the end without overflowing when the view adds it to its
			// current offset.
			list.scrollTo(0, Integer.MAX_VALUE / 2);
		}
	}

	/** Taps the item at this position and returns the intent of the screen it starts. */
	protected static Intent tap(Activity activity, int position) throws Exception {
		ViewGroup list = list(activity);
		if (list instanceof AdapterView) {
			AdapterView<?> view = (AdapterView<?>) list;
			// The child index is relative to the first visible row, so the tapped row must be on
			// screen.
			view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, 0);
		} else {
			list.getChildAt(position).performClick();
		}
		return nextStarted(activity);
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
		// Index 3 in shops.json is shop 4.
		backend.data.getJSONArray("shops").getJSONObject(3).put("closed", true);
	}
}

package com.garronia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/** For the content screens: tapping what a list or grid shows. */
public abstract class ContentHarness extends AppHarness {

	/** Taps the row or cell of the list or grid that shows the text, as the user does. */
	protected static void tap(ViewGroup items, String text) {
		// The text must be shown inside items, or cell is null.
		View cell = shown(items, text);
		// Climbs to the direct child of items, which is the row or cell itself.
		while (cell.getParent() != items) {
			cell = (View) cell.getParent();
		}
		// An AdapterView row goes through performItemClick, so the item listener runs with that
		// row's position.
		if (items instanceof AdapterView) {
			((AdapterView<?>) items).performItemClick(cell, ((AdapterView<?>) items).getPositionForView(cell), 0);
		} else {
			cell.performClick();
		}
	}
}

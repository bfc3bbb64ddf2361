/*
 * Stand-in for the maker's private helper library (ColorHelper): it is not served by any
 * registry. Only the members the app calls, written from those calls.
 */
package co.th.nister.libraryproject;

import android.graphics.Color;

public class ColorHelper {

	/** Darkens each channel by factor (0.2 keeps 80%), keeping the alpha. */
	public static int darker(int color, float factor) {
		return Color.argb(Color.alpha(color),
				Math.round(Color.red(color) * (1f - factor)),
				Math.round(Color.green(color) * (1f - factor)),
				Math.round(Color.blue(color) * (1f - factor)));
	}
}

/*
 * Stand-in for the maker's private helper library (ScreenDeviceHelper): it is not served by any
 * registry. Only the members the app calls, written from those calls.
 */
package co.th.nister.libraryproject;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenDeviceHelper {

	/** Display width in px. */
	public static int width(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Display height in px. */
	public static int height(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Large and extra-large screens count as tablets. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}

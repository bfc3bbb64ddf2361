/*
 * Stand-in for the maker's private helper library (DateHelper): it is not served by any
 * registry. Only the members the app calls, written from those calls.
 */
package co.th.nister.libraryproject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

	/** "just now", "5 minutes ago", "3 hours ago", "2 days ago", then the date itself. */
	public static String getTimeAsStringAgo(Date date) {
		if (date == null) {
			return "";
		}
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60) {
			return "just now";
		} else if (seconds < 3600) {
			return ago(seconds / 60, "minute");
		} else if (seconds < 86400) {
			return ago(seconds / 3600, "hour");
		} else if (seconds < 7 * 86400) {
			return ago(seconds / 86400, "day");
		}
		return new SimpleDateFormat("d MMM yyyy", Locale.US).format(date);
	}

	private static String ago(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}

	/** True when both strings parse under format to the same time; false when either does not. */
	public static boolean isEqual(String date1, String date2, String format) {
		if (date1 == null || date2 == null) {
			return false;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		try {
			return dateFormat.parse(date1).getTime() == dateFormat.parse(date2).getTime();
		} catch (ParseException e) {
			return false;
		}
	}
}

/*
 * Stand-in for the maker's private helper library (ValidateHelper): it is not served by any
 * registry. Only the members the app calls, written from those calls.
 */
package co.th.nister.libraryproject;

import java.util.regex.Pattern;

public class ValidateHelper {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}

package com.garronia.single_theme;

import android.view.View;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;

/**
 * Base of the plain screens: the same base as AbstractFragmentActivity, plus the member logout
 * that the member and more-menu screens share.
 */
public class AbstractActivity extends AbstractFragmentActivity {

	/**
	 * The public (View) signature lets a layout's android:onClick attribute bind to this method.
	 */
	public void logoutAction(View view) {
		// With nobody signed in there is no session to end.
		if (ApplicationInstance.user == null) {
			return;
		}
		User.logout(this, new User.OnLogoutListener() {
			@Override
			public void onEventListener(ServerResponse response) {
				// A null response means the logout succeeded. Any other response carries the
				// server's message in detail.
				if (response == null) {
					logoutSuccess();
				} else {
					simpleAlert(getString(R.string.logout), response.detail);
				}
			}
		});
	}

	/** Called once the member is logged out; screens override it to update themselves. */
	protected void logoutSuccess() {
	}
}

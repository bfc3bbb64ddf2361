/*
 * Tests the member screen's login, menu, forgotten-password and logout flows. Each test opens the
 * shop first and then starts the screen from the "Member" tab. It checks login errors caught
 * before any request is sent, the menu grid, whose size depends on the shop defaults, and a
 * session that openShop restores. It also checks the password-reset dialog and logout from both
 * the member screen and the more menu.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.moremenu.MoreMenu01Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Member01ActivityTest extends MemberHarness {

	private Member01Activity member() throws Exception {
		return start(Member01Activity.class, tab("Member"));
	}

	private static void type(Member01Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
		((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
	}

	/**
	 * Builds the cell straight from the adapter with no view to reuse, so the label can be read
	 * without the grid laying out its children.
	 */
	private static String menu(Member01Activity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		View cell = grid.getAdapter().getView(position, null, grid);
		return text(cell, R.id.lblName);
	}

	@Test
	public void loginShowsTheMemberMenuAndIsKeptForTheNextStart() throws Exception {
		openShop();
		Member01Activity screen = member();
		type(screen, "somchai@example.com", "member123");
		screen.loginAction(null);

		assertEquals("Login success!", alertMessage());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.viewMember).getVisibility());
		assertEquals("Somchai Jaidee", text(screen, R.id.lblWelcome));
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("My coupons", menu(screen, 0));
		assertEquals("Logout", menu(screen, 3));
		// The session is saved and the cached user cleared; a second openShop must restore the
		// same session from storage.
		String session = ApplicationInstance.user.session;
		ApplicationInstance.user = null;
		openShop();
		assertEquals(session, ApplicationInstance.user.session);

		// A null view is enough for performItemClick here; position 0, "My coupons", opens the
		// coupon screen in its my-coupons mode.
		grid.performItemClick(null, 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Coupon05Activity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("default_mycoupon", false));
	}

	@Test
	public void wrongOrMissingCredentialsAreRefused() throws Exception {
		openShop();
		Member01Activity screen = member();
		type(screen, "", "member123");
		screen.loginAction(null);
		assertEquals("Please enter your email address.", alertMessage());
		type(screen, "somchai@example.com", "");
		screen.loginAction(null);
		assertEquals("Please enter your password.", alertMessage());
		// An empty email or password is refused on the screen itself, before any login request
		// reaches the backend.
		assertFalse(backend.served.contains("login"));

		type(screen, "somchai@example.com", "wrong");
		screen.loginAction(null);
		assertEquals("Email or password is incorrect.", alertMessage());
		// A refused login leaves no user and keeps the login view showing.
		assertNull(ApplicationInstance.user);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.viewLogin).getVisibility());
	}

	@Test
	public void forgotPasswordSendsTheEmail() throws Exception {
		openShop();
		Member01Activity screen = member();
		screen.forgotPasswordAction(null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setText("malee@example.com");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("Please check your email for instructions to reset your password.", alertMessage());
		assertTrue(backend.served.contains("forgotPassword"));
	}

	@Test
	public void logoutFromTheMemberScreenWithoutCouponsOrCartAndFromTheMoreMenu() throws Exception {
		// With coupons and cart both turned off, the menu drops from four items to just Logout.
		backend.data.getJSONObject("shop_defaults").put("coupon_using", 0).put("enable_cart", 0);
		openShop();
		signIn("somchai@example.com", "member123");
		Member01Activity screen = member();
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Logout", menu(screen, 0));
		grid.performItemClick(null, 0, 0);
		// Tapping Logout signs the member out and brings the login view back.
		signedOut();
		waitShown(screen.findViewById(R.id.viewLogin));

		signIn("somchai@example.com", "member123");
		// Signs in again to test the second way out, the more menu's logout action.
		start(MoreMenu01Activity.class, tab("More")).logoutAction(null);
		signedOut();
	}
}

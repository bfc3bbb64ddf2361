/*
 * Tests the coupon list screen for a guest and for a signed-in member, through static helpers that
 * CouponDetailActivityTest also calls. The helpers find the list, wait for an exact row count, and
 * tap a row by position, returning the intent the screen started. The tests cover a failed load
 * followed by a refresh, the member's own coupons and history, scanning codes to receive a coupon,
 * and a session that has ended on the server.
 */
package com.garronia.module.coupon;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.model.Coupon;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.member.MemberHarness;

import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Coupon05ActivityTest extends MemberHarness {

	/** The list with the member's coupons first, as Member01's menu opens it. */
	static Intent mine(Context app) {
		return new Intent(app, Coupon05Activity.class).putExtra("layout_name", "Coupon").putExtra("default_mycoupon", true);
	}

	static ListView list(Coupon05Activity screen) {
		return (ListView) screen.findViewById(R.id.listView);
	}

	/**
	 * Waits for an exact count, not a minimum, so a list holding more rows than expected never
	 * satisfies the wait.
	 */
	static void count(final Coupon05Activity screen, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list(screen).getAdapter().getCount() == rows;
			}
		});
	}

	/** Taps the row and returns the detail screen's intent. */
	static Intent tap(Coupon05Activity screen, int position) {
		// No row view is passed, so only the position identifies the coupon to the click handler.
		list(screen).performItemClick(null, position, 0);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String name(Intent detail) {
		// The detail screen receives the whole coupon as the parcelable "coupon" extra, and its
		// name is read from that.
		return ((Coupon) detail.getParcelableExtra("coupon")).name;
	}

	@Test
	public void guestSeesTheShopsCouponsAndIsSentToLoginToGetOne() throws Exception {
		openShop();
		// a server error, then a retry that loads
		backend.fail("coupon", "5000", "Coupons unavailable");
		final Coupon05Activity screen = start(Coupon05Activity.class, tab("Coupons"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Coupons unavailable".equals(text(screen, R.id.lblMess));
			}
		});
		backend.reset();
		screen.refresh(null);
		// A guest sees all four of the shop's coupons.
		count(screen, 4);
		assertEquals(View.GONE, screen.findViewById(R.id.viewMenu).getVisibility());
		Intent detail = tap(screen, 0);
		assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("10% off any drink", name(detail));
		// For a guest the extra is absent altogether, not merely false.
		assertFalse(detail.hasExtra("is_my_coupon"));

		// A guest who tries to get a coupon is sent to the member screen instead.
		screen.getCouponAction(null);
		assertEquals(Member01Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void memberSeesMyCouponsAndHistory() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		Coupon05Activity screen = start(Coupon05Activity.class, mine(app));
		// The member owns one coupon, so the list opened by mine holds one row.
		count(screen, 1);
		Intent detail = tap(screen, 0);
		assertEquals("Member Monday 20% off", name(detail));
		assertTrue(detail.getBooleanExtra("is_my_coupon", false));

		// The history radio reloads the list; count then waits for its single row.
		screen.findViewById(R.id.menuHistory).performClick();
		count(screen, 1);
		detail = tap(screen, 0);
		assertTrue(detail.getBooleanExtra("is_history", false));
	}

	@Test
	public void scanToReceiveShowsTheResultCardThenMyCoupons() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		Coupon05Activity screen = start(Coupon05Activity.class, tab("Coupons"));
		count(screen, 4);
		screen.findViewById(R.id.btnScanCoupon).performClick();
		// An expired code only raises an alert, and the list is left as it was.
		scan(screen, "RAIN15");
		assertEquals("This coupon has expired.", alertMessage());

		screen.findViewById(R.id.btnScanCoupon).performClick();
		scan(screen, "DRINK10");
		// An accepted code shows the result card over the list.
		waitShown(screen.findViewById(R.id.couponResultContainer));
		View card = screen.findViewById(R.id.couponResultView);
		assertEquals("10% off any drink", text(card, R.id.lblName));
		assertEquals("30 Jun 2027", text(card, R.id.lblExpired));

		card.findViewById(R.id.btnViewDetail).performClick();
		// View detail switches to the member's coupons, which now hold two rows with the new
		// coupon first, and hides the card.
		count(screen, 2);
		assertEquals(View.GONE, screen.findViewById(R.id.couponResultContainer).getVisibility());
		assertEquals("10% off any drink", name(tap(screen, 0)));
	}

	@Test
	public void endedSessionSignsTheMemberOut() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		// Resetting the backend after sign-in makes the screen's first request come back as an
		// ended session, which signs the member out and shows the message.
		backend.reset();

		Coupon05Activity screen = start(Coupon05Activity.class, mine(app));
		signedOut();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.networkFailedLayout).getVisibility());
		assertEquals("Your session has ended. Please log in again.",
				text(screen, R.id.lblMess));
	}
}

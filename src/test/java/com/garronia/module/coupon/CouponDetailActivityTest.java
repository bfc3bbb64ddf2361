/*
 * Tests the coupon detail screen reached three ways: a tap in the shop's list, a push intent
 * carrying a notification type and item id, and a tap in the member's own list. It checks the
 * quantities and expiry shown and saves the image by long press. It also gets a coupon either by
 * the button or by a scan that must match, and redeems an owned coupon by scanning a shop redeem
 * URL. Results go back to the list through receiveResult, which hands the detail's result to the
 * list screen.
 */
package com.garronia.module.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garronia.app.R;
import com.garronia.module.member.MemberHarness;
import com.garronia.stub.Backend;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponDetailActivityTest extends MemberHarness {

	/**
	 * Waits until the screen is finishing; the result code is read only after that.
	 */
	private static void finished(final Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** Opens the first coupon of the list as a tap does. */
	private static ShadowActivity.IntentForResult first(Coupon05Activity coupons, int rows) throws Exception {
		Coupon05ActivityTest.count(coupons, rows);
		Coupon05ActivityTest.list(coupons).performItemClick(null, 0, 0);
		// The list starts the detail for a result, so the request intent is kept for receiveResult
		// to match later.
		return shadowOf(coupons).getNextStartedActivityForResult();
	}

	@Test
	public void detailShowsQuantitiesAndExpiryAndATapGetsTheCoupon() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		Coupon05Activity coupons = start(Coupon05Activity.class, tab("Coupons"));
		ShadowActivity.IntentForResult opened = first(coupons, 4);
		CouponDetailActivity screen = start(CouponDetailActivity.class, opened.intent);

		assertEquals("100", text(screen, R.id.lblLimited));
		assertEquals("12", text(screen, R.id.lblGot));
		// Available is the limit minus the number taken: 100 - 12 = 88.
		assertEquals("88", text(screen, R.id.lblAvailable));
		assertEquals("30 Jun 2027", text(screen, R.id.lblValueDate));
		// The description is loaded as HTML data with a base URL, so the text style rule is
		// checked in that data.
		String html = shadowOf((ContentWebView) screen.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("color: #424242;}"));
		Button get = (Button) screen.findViewById(R.id.btnUseCoupon);
		assertEquals("Get coupon", get.getText().toString());

		// a long press saves the image in the app's folder, and the media scan is told of that file
		waitImage((ImageView) screen.findViewById(R.id.imgItem));
		assertTrue(screen.findViewById(R.id.imgItem).performLongClick());
		File saved = saveAndScan(screen);
		// The saved image must be a real file placed directly in the app's sdRootDir.
		assertTrue(saved.getPath(), saved.isFile() && saved.getParent().equals(app.sdRootDir));

		get.performClick();
		finished(screen);
		assertEquals(Coupon05Activity.RESULT_COUPON_DID_RECEIVED, shadowOf(screen).getResultCode());
		// Feeding the detail's result code and intent back to the list makes the list show its
		// result card.
		shadowOf(coupons).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.couponResultContainer).getVisibility());
	}

	@Test
	public void pushOpensTheCouponAndAScanMustMatchItsCode() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		// Notification type 3 is the coupon type, and item id 2 selects which coupon the screen
		// loads.
		Intent push = openShop(new Intent(Intent.ACTION_MAIN).putExtra("notification_type", 3).putExtra("notification_item_id", 2));
		final CouponDetailActivity screen = start(CouponDetailActivity.class, push);
		// The coupon is fetched by id, so the test waits until its name appears.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(screen, R.id.lblName).equals("Free cookie");
			}
		});
		Button get = (Button) screen.findViewById(R.id.btnUseCoupon);
		// This coupon must be scanned, so the button shows a different label than in the first
		// test.
		assertEquals("Scan to get coupon", get.getText().toString());

		// a cancelled scan alerts nothing
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		get.performClick();
		scan(screen, null);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		get.performClick();
		// The code of a different coupon is refused with an alert.
		scan(screen, "DRINK10");
		assertEquals("The scanned code does not match this coupon.", alertMessage());
		get.performClick();
		// The matching code gets the coupon and finishes with the same result code as the button
		// does.
		scan(screen, "COOKIE-AT-THE-DOOR");
		finished(screen);
		assertEquals(Coupon05Activity.RESULT_COUPON_DID_RECEIVED, shadowOf(screen).getResultCode());
	}

	@Test
	public void myCouponIsUsedByScanningTheShopsCode() throws Exception {
		openShop();
		signIn("somchai@example.com", "member123");
		Coupon05Activity coupons = start(Coupon05Activity.class, Coupon05ActivityTest.mine(app));
		ShadowActivity.IntentForResult opened = first(coupons, 1);
		CouponDetailActivity screen = start(CouponDetailActivity.class, opened.intent);
		Button use = (Button) screen.findViewById(R.id.btnUseCoupon);

		use.performClick();
		// A redeem URL without a shop parameter is refused.
		scan(screen, Backend.BASE + "/redeem?redeem_code=REDEEM-TAB-1");
		assertEquals("This is not the shop's coupon code.", alertMessage());
		use.performClick();
		// A redeem URL with shop=4 is accepted, and the result view replaces the use button.
		scan(screen, Backend.BASE + "/redeem?shop=4&redeem_code=REDEEM-LINE-4");
		waitShown(screen.findViewById(R.id.resultContainer));
		assertEquals(View.GONE, use.getVisibility());
		assertEquals("Used on", text(screen, R.id.lblFieldDate));
		// The used date shows a two-digit day, a month word, a four-digit year and a two-digit
		// hour and minute.
		assertTrue(text(screen, R.id.lblValueDate).matches("\\d\\d \\w+ \\d{4} - \\d\\d:\\d\\d"));

		// Returning with a null intent still moves the list to its history, which then holds two
		// rows.
		shadowOf(coupons).receiveResult(opened.intent, shadowOf(screen).getResultCode(), null);
		Coupon05ActivityTest.count(coupons, 2);
		assertTrue(((RadioButton) coupons.findViewById(R.id.menuHistory)).isChecked());
	}
}

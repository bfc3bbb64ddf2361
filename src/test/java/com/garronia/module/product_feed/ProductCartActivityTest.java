/*
 * Exercises the cart screen's item rows, totals, shipping choices and checkout button against the
 * server's cart for this device. openCart puts two of product 1 and one of product 13 in the cart,
 * then waits until the list shows them. The second test makes server calls fail and checks the
 * dialogs that follow.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.garronia.app.R;
import com.garronia.module.member.Member01Activity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall-screen qualifier keeps every row of the cart list laid out, since row() searches only
 * the children currently shown.
 */
@Config(qualifiers = "h900dp")
public class ProductCartActivityTest extends ShopScreens {

	private static ExpandableListView list(ProductCartActivity screen) {
		return (ExpandableListView) screen.findViewById(R.id.listView);
	}

	private ProductCartActivity openCart() throws Exception {
		putInCart(1, 2);
		putInCart(13, 1);
		ProductCartActivity screen = start(ProductCartActivity.class, new Intent());
		waitForRow(list(screen), "Bluetooth speaker");
		return screen;
	}

	@Test
	public void plusMinusAndShippingChangeTheCartAndItsTotalsAndCheckoutAsksForTheLogin() throws Exception {
		ProductCartActivity screen = openCart();
		final ExpandableListView list = list(screen);
		// The plus and minus button labels are stripped so that only the name, the line total and
		// the quantity are compared: 2 x 390 = 780.
		assertEquals("Cotton T-shirt|Total: THB780|2|", joinedTexts(row(list, "Cotton T-shirt")).replace("+|", "").replace("-|", ""));
		// Subtotal: 780 + 1,590 = 2,370.
		waitForRow(list, "THB2,370");
		waitForRow(list, "Total quantity|3|");

		row(list, "Cotton T-shirt").findViewById(R.id.btnPlus).performClick();
		// One more shirt gives 3 x 390 = 1,170 and a subtotal of 1,170 + 1,590 = 2,760.
		waitForRow(list, "Total quantity|4|Subtotal|THB2,760|");
		waitForRow(list, "Total: THB1,170");
		// Taking the single speaker below one removes its row entirely.
		row(list, "Bluetooth speaker").findViewById(R.id.btnMinus).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(list, "Bluetooth speaker") == null;
			}
		});
		waitForRow(list, "Total quantity|3|Subtotal|THB1,170|");

		row(list, "EMS express").findViewById(R.id.imgRadio).performClick();
		// The test expects 1,290 once this method is chosen, 120 above the 1,170 subtotal, and
		// expects the cached cart to record method 2.
		waitForRow(list, "THB1,290");
		assertEquals(2, com.garronia.application.MyApplication.cart.shipping_method);

		row(list, "Checkout").findViewById(R.id.btnCheckout).performClick();
		// With no member signed in, checkout starts the login screen for a result under the cart's
		// request code.
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Member01Activity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(ProductCartActivity.REQUEST_MEMBER_LOGIN, next.requestCode);
	}

	@Test
	public void serverErrorsShowTheServersMessage() throws Exception {
		ProductCartActivity screen = openCart();
		backend.fail("selectShippingMethod", "6003", "EMS is not available today.");
		row(list(screen), "EMS express").findViewById(R.id.imgRadio).performClick();
		AlertDialog dialog = alertShown();
		assertEquals("Cannot select shipping method", shadowOf(dialog).getTitle().toString());
		assertEquals("EMS is not available today.", shadowOf(dialog).getMessage().toString());

		backend.fail("getCart", "4003", "This shop is closed at the moment.");
		// Clears Robolectric's record of the shipping dialog, so the next dialog found is the one
		// the refresh shows.
		ShadowAlertDialog.reset();
		screen.refresh(null);
		assertEquals("This shop is closed at the moment.", shadowOf(alertShown()).getMessage().toString());
	}
}

package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garronia.app.R;
import com.garronia.module.member.Member01Activity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h900dp")
public class ProductCartActivityTest extends ShopScreens {

	/** The shown row of the cart whose texts hold the text. */
	private static View row(ProductCartActivity screen, String text) {
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void waitForRow(final ProductCartActivity screen, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(screen, text) != null;
			}
		});
	}

	/** The alert shown once the progress dialog has gone. */
	private static AlertDialog waitForAlert() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private ProductCartActivity openCart() throws Exception {
		putInCart(1, 2);
		putInCart(13, 1);
		ProductCartActivity screen = start(ProductCartActivity.class, new Intent());
		waitForRow(screen, "Bluetooth speaker");
		return screen;
	}

	@Test
	public void plusMinusAndShippingChangeTheCartAndItsTotalsAndCheckoutAsksForTheLogin() throws Exception {
		ProductCartActivity screen = openCart();
		assertEquals("Cotton T-shirt|Total: THB780|2|", texts(row(screen, "Cotton T-shirt")).replace("+|", "").replace("-|", ""));
		waitForRow(screen, "THB2,370");
		waitForRow(screen, "Total quantity|3|");

		row(screen, "Cotton T-shirt").findViewById(R.id.btnPlus).performClick();
		waitForRow(screen, "Total quantity|4|Subtotal|THB2,760|");
		waitForRow(screen, "Total: THB1,170");
		row(screen, "Bluetooth speaker").findViewById(R.id.btnMinus).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(screen, "Bluetooth speaker") == null;
			}
		});
		waitForRow(screen, "Total quantity|3|Subtotal|THB1,170|");

		row(screen, "EMS express").findViewById(R.id.imgRadio).performClick();
		waitForRow(screen, "THB1,290");
		assertEquals(2, com.garronia.application.MyApplication.cart.shipping_method);

		row(screen, "Checkout").findViewById(R.id.btnCheckout).performClick();
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Member01Activity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(ProductCartActivity.REQUEST_MEMBER_LOGIN, next.requestCode);
	}

	@Test
	public void serverErrorsShowTheServersMessage() throws Exception {
		ProductCartActivity screen = openCart();
		backend.fail("selectShippingMethod", "6003", "EMS is not available today.");
		row(screen, "EMS express").findViewById(R.id.imgRadio).performClick();
		AlertDialog dialog = waitForAlert();
		assertEquals("Cannot select shipping method", shadowOf(dialog).getTitle().toString());
		assertEquals("EMS is not available today.", shadowOf(dialog).getMessage().toString());

		backend.fail("getCart", "4003", "This shop is closed at the moment.");
		ShadowAlertDialog.reset();
		screen.refresh(null);
		assertEquals("This shop is closed at the moment.", shadowOf(waitForAlert()).getMessage().toString());
	}
}

package com.garronia.module.order;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;

import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.module.product_feed.ShopScreens;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** What the checkout and order tests share: a filled cart, tapping list rows, and alerts. */
@Config(qualifiers = "h900dp")
public abstract class OrderScreens extends ShopScreens {

	/** Two shirts and a speaker by registered mail, kept in the app as the cart screen keeps them. */
	protected void fillCart() throws Exception {
		putInCart(1, 2);
		putInCart(13, 1);
		// The cart is stored last, so once the wait sees it, items and shipping choices are
		// already set.
		Cart.selectShippingMethod(app, 1, new Cart.OnCartResponseListener() {
			@Override
			public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings, ServerResponse error) {
				MyApplication.cartItems = items;
				MyApplication.shippingChoices = shippings;
				MyApplication.cart = cart;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MyApplication.cart != null;
			}
		});
	}

	/** Taps the shown row that holds the text. */
	protected static void tap(AbsListView list, String text) throws Exception {
		View row = waitForRow(list, text);
		// performItemClick takes the adapter position: the first visible position plus the row's
		// index among the shown children.
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
	}

	/** The title and message of the next alert, which is then closed. */
	protected static String alertText() throws Exception {
		AlertDialog dialog = alertShown();
		// Closed before its texts are read; the shadow still returns title and message.
		dialog.dismiss();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	/** Answers yes to the next alert. */
	protected static void yes() throws Exception {
		ok(alertShown());
	}
}

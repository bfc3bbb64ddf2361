package com.garronia.module.product_feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;

/**
 * What the shop and order screens' tests share: the line-menu shop loaded by the app's own start,
 * an empty cart, and the rows of their lists.
 */
public abstract class ShopScreens extends AppHarness {

	@Before
	public void openTheShop() throws Exception {
		// The cart and user are static fields that outlast a test, so each test starts without
		// them.
		MyApplication.cart = null;
		MyApplication.cartItems = new ArrayList<CartItem>();
		MyApplication.shippingChoices = new ArrayList<ShippingMethod>();
		ApplicationInstance.user = null;
		openShop();
		// What the push registration gives the menu; the cart is kept per device token.
		app.GCM_REGISTRATION_ID = "device-1";
	}

	/** Sets the quantity of the product in the device's cart on the server, as the app's cart screens do. */
	protected void putInCart(int product, int quantity) throws Exception {
		final boolean[] done = new boolean[1];
		// The listener runs on success and on error alike, so this only waits for a reply; a
		// refused add does not stop the test here.
		Cart.addToCart(app, 0, product, quantity, new Cart.OnCartResponseListener() {
			@Override
			public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings, ServerResponse error) {
				done[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Waits until the view holds the number of children. */
	protected static void waitForChildren(final ViewGroup view, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getChildCount() == count;
			}
		});
	}

	/** Waits until the text view shows the text. */
	protected static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	/** The texts of the text views in the view, in order, each followed by "|". */
	protected static String joinedTexts(View view) {
		if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels appear among the texts.
			return ((TextView) view).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Depth-first, so texts come in the order of the view tree.
				sb.append(joinedTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The shown row of the list whose texts hold the text, or null. */
	protected static View row(AbsListView list, String text) {
		// Only rows that are currently laid out are children, so a row scrolled off screen is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (joinedTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static View waitForRow(final AbsListView list, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(list, text) != null;
			}
		});
		// The row is looked up again after the wait, so a list that redraws meanwhile still
		// returns a current view.
		return row(list, text);
	}
}

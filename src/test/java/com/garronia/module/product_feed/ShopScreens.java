package com.garronia.module.product_feed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;

/** What the shop screens' tests share: the line-menu shop loaded by the app's own start, and an empty cart. */
public abstract class ShopScreens extends AppHarness {

	@Before
	public void openTheShop() throws Exception {
		MyApplication.cart = null;
		MyApplication.cartItems = new ArrayList<CartItem>();
		MyApplication.shippingChoices = new ArrayList<ShippingMethod>();
		ApplicationInstance.user = null;
		useShop(4, "key-line");
		nextStarted(start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
		// What the push registration gives the menu; the cart is kept per device token.
		app.GCM_REGISTRATION_ID = "device-1";
	}

	/** Sets the quantity of the product in the device's cart on the server, as the app's cart screens do. */
	protected void putInCart(int product, int quantity) throws Exception {
		final boolean[] done = new boolean[1];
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

	/** The extras a menu tab sends (LineMenuLayoutActivity). */
	protected static Intent tab(String name, String nextCodes, String category) {
		return new Intent().putExtra("layout_code", nextCodes).putExtra("layout_name", name)
				.putExtra("layout_param", "{\"category\":\"" + category + "\"}");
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
				return text.equals(((TextView) activity.findViewById(id)).getText().toString());
			}
		});
	}

	/** The texts of the text views in the view, in order. */
	protected static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}

package com.garronia.module.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.model.User;
import com.garronia.module.product_feed.ShopScreens;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the checkout and order tests share: a signed-in member, a filled cart, list rows and dialogs. */
@Config(qualifiers = "h900dp")
public abstract class OrderScreens extends ShopScreens {

	/** Signs the member in as Member01 does: User.login, then ApplicationInstance.user. */
	protected void signIn(String email, String password) throws Exception {
		User.login(app, email, password, new User.OnLoginListener() {
			@Override
			public void onEventListener(User user, ServerResponse error) {
				ApplicationInstance.user = user;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ApplicationInstance.user != null;
			}
		});
	}

	/** Two shirts and a speaker by registered mail, kept in the app as the cart screen keeps them. */
	protected void fillCart() throws Exception {
		putInCart(1, 2);
		putInCart(13, 1);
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

	/** The shown row of the list whose texts hold the text, or null. */
	protected static View row(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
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
		return row(list, text);
	}

	/** Taps the shown row that holds the text. */
	protected static void tap(AbsListView list, String text) throws Exception {
		View row = waitForRow(list, text);
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
	}

	/** Waits for an alert (not the progress dialog) to show. */
	protected static AlertDialog alert() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The title and message of the next alert, which is then closed. */
	protected static String alertText() throws Exception {
		AlertDialog dialog = alert();
		dialog.dismiss();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	/** Answers yes to the next alert. */
	protected static void yes() throws Exception {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Drives the checkout screens against the backend: picking, adding and deleting shipping
 * addresses, confirming an order, the success screen's three follow-ups, and the server's
 * refusals. Each test signs a member in and fills the cart through the inherited order-screen
 * helpers. It then starts each screen with the intent the previous screen produced, so every step
 * runs with the extras the app itself passes. Confirmation dialogs are answered with yes(), alert
 * texts are read with alertText(), and asynchronous server calls are awaited by polling with
 * waitFor.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.model.User;
import com.garronia.model.UserAddress;
import com.garronia.module.order.HowToPaymentActivity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.module.order.OrderScreens;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutActivitiesTest extends OrderScreens {

	/**
	 * Only types the four address fields and leaves saving to the caller, so a test can fill the
	 * form, save, correct one field and save again.
	 */
	private static void fill(AddNewAddressActivity screen, String name, String email, String telephone, String address) {
		((EditText) screen.findViewById(R.id.txtName)).setText(name);
		((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
		((EditText) screen.findViewById(R.id.txtTelephone)).setText(telephone);
		((EditText) screen.findViewById(R.id.txtShippingAddress)).setText(address);
	}

	/** The confirm screen as the address list opens it for the member's first address. */
	private ConfirmOrderActivity confirmScreen() throws Exception {
		// A one-element array lets the anonymous listener hand back the address, since it can only
		// capture a final local; waitFor then polls until the callback has run. The member must
		// have at least one address, because the callback reads the first one.
		final UserAddress[] first = new UserAddress[1];
		User.getAddress(app, new User.OnGetAddressListener() {
			@Override
			public void onEventListener(List<UserAddress> addresses, ServerResponse response) {
				first[0] = addresses.get(0);
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first[0] != null;
			}
		});
		// Passes the address under the same extra name that the address list uses when it opens
		// this screen, as the first test checks.
		return start(ConfirmOrderActivity.class, new Intent().putExtra("shipping_address", first[0]));
	}

	@Test
	public void addressesAreListedAddedWithACheckedEmailDeletedAndOnePicked() throws Exception {
		signIn("somchai@example.com", "member123");
		fillCart();
		ShippingAddressListActivity list = start(ShippingAddressListActivity.class, new Intent());
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listView);
		// The member's saved address must be listed before the test looks for the row holding the
		// add button.
		waitForRow(view, "Somchai Jaidee|somchai@example.com|0812345678|99/1 Sukhumvit 21");

		waitForRow(view, "New address").findViewById(R.id.btnNewAddress).performClick();
		AddNewAddressActivity add = start(AddNewAddressActivity.class, shadowOf(list).getNextStartedActivity());
		fill(add, "Somchai (office)", "somchai.example.com", "021112222", "1 Silom Rd, Bangkok 10500");
		// The first save has an email without an @, so the screen is expected to refuse it with
		// the email alert instead of asking to save.
		add.saveAction(null);
		assertEquals("Invalid email address: Please enter a valid email address.", alertText());
		((EditText) add.findViewById(R.id.txtEmail)).setText("office@example.com");
		add.saveAction(null);
		// Confirms the save question; the screen then returns to a fresh address list, which is
		// started here from its intent.
		yes();
		list = start(ShippingAddressListActivity.class, nextStarted(add));
		view = (ExpandableListView) list.findViewById(R.id.listView);
		waitForRow(view, "Somchai (office)|office@example.com|021112222|1 Silom Rd, Bangkok 10500");

		waitForRow(view, "Somchai Jaidee").findViewById(R.id.imgDelete).performClick();
		yes();
		final ExpandableListView shown = view;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for both conditions ensures the list has reloaded after the delete,
				// rather than being caught empty in the middle of a refresh.
				return row(shown, "Somchai Jaidee") == null && row(shown, "Somchai (office)") != null;
			}
		});

		// Picking an address asks for confirmation, then opens the confirm screen carrying the
		// chosen address.
		tap(view, "Somchai (office)");
		yes();
		Intent next = nextStarted(list);
		assertEquals(ConfirmOrderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1 Silom Rd, Bangkok 10500", ((UserAddress) next.getParcelableExtra("shipping_address")).address);
	}

	@Test
	public void confirmShowsAddressAndTotalAndSendingMakesTheOrderAndOpensItsThreeWays() throws Exception {
		signIn("somchai@example.com", "member123");
		fillCart();
		ConfirmOrderActivity screen = confirmScreen();
		assertEquals("Somchai Jaidee", text(screen, R.id.lblName));
		// 2 x 390 + 1590, and 90 for 1.1 kg by registered mail
		assertEquals("THB2,460", text(screen, R.id.lblTotalPrice));
		((EditText) screen.findViewById(R.id.txtMessage)).setText("Please leave it at the door.");
		screen.sendOrderAction(null);
		// Sending asks for confirmation first; yes() lets the order go to the server.
		yes();

		Intent next = nextStarted(screen);
		assertEquals(OrderSuccessActivity.class.getName(), next.getComponent().getClassName());
		Order order = next.getParcelableExtra("order");
		// The history row below is expected to show this order number padded to six digits: 1044
		// becomes 001044.
		assertEquals(1044, order.orderNumber);
		assertEquals(Order.ORDER_STATUS_UNPAID, order.status);
		// The grand total is the item total plus shipping, compared with zero tolerance.
		assertEquals(2460, order.total_price + order.shipping_cost, 0);
		assertEquals("Please leave it at the door.", order.message);
		// A placed order is expected to clear the app's cached cart.
		assertNull(MyApplication.cart);

		OrderSuccessActivity success = start(OrderSuccessActivity.class, next);
		// Each of the three actions only starts an activity, so each one is checked by reading the
		// next started intent in turn.
		success.paymentAction(null);
		Intent pay = shadowOf(success).getNextStartedActivity();
		assertEquals(OrderPaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(order.orderID, ((Order) pay.getParcelableExtra("order")).orderID);
		success.howToPaymentAction(null);
		assertEquals(HowToPaymentActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		success.viewOrderAction(null);
		OrderHistoryActivity history = start(OrderHistoryActivity.class, shadowOf(success).getNextStartedActivity());
		waitForRow((ListView) history.findViewById(R.id.listView), "001044|Status: Unpaid|THB2,460");

		// the cart on the server is empty now
		Cart.get(app, false, new Cart.OnCartResponseListener() {
			@Override
			public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings, ServerResponse error) {
				// Because the cached cart was cleared, a fresh one is fetched from the server and
				// stored back there; its arrival is the condition waitFor polls on.
				MyApplication.cart = cart;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MyApplication.cart != null;
			}
		});
		assertEquals(0, MyApplication.cart.total_quantity);
	}

	@Test
	public void serverRefusalsShowTheServersMessage() throws Exception {
		signIn("somchai@example.com", "member123");
		fillCart();
		AddNewAddressActivity add = start(AddNewAddressActivity.class, new Intent());
		fill(add, "Somchai", "somchai@example.com", "0812345678", "99/1 Sukhumvit 21");
		// backend.fail makes the named server call answer with this code and message; the screen
		// is expected to put its own title before the message.
		backend.fail("addUserAddress", "7001", "Please fill in the name, email, telephone and address.");
		add.saveAction(null);
		yes();
		assertEquals("Cannot create the new address!: Please fill in the name, email, telephone and address.", alertText());

		// The same confirm screen takes two refusals in a row, so a failed send must leave it able
		// to send again.
		ConfirmOrderActivity screen = confirmScreen();
		backend.fail("confirmOrder", "7003", "Your cart is empty.");
		screen.sendOrderAction(null);
		yes();
		assertEquals("Cannot confirm order: Your cart is empty.", alertText());
		// A refused order leaves the cached cart items in place.
		assertTrue(MyApplication.cartItems.size() > 0);

		// A different code gets a different prefix: the test expects a Warning alert here instead
		// of the confirm error.
		backend.fail("confirmOrder", "4003", "This shop is closed at the moment.");
		screen.sendOrderAction(null);
		yes();
		assertEquals("Warning: This shop is closed at the moment.", alertText());
	}
}

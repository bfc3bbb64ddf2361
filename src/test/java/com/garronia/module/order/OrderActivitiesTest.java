/*
 * Tests the member's order screens: history, detail, payment, bank list and payment instructions.
 * Helpers sign a member in and open the history, or go on to Malee's order detail. They also read
 * and change the backend's order JSON, so the server state can be set before an action and checked
 * after it. The screens form a result chain: history starts the detail for a result, the detail
 * starts the payment form, and the form starts the bank list. Each result is handed back by hand
 * with receiveResult so the earlier screen reloads.
 */
package com.garronia.module.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.garronia.app.R;
import com.garronia.model.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderActivitiesTest extends OrderScreens {

	/** The member's order history, as Member01's "My orders" opens it. */
	private OrderHistoryActivity history(String email, String password) throws Exception {
		// The history lists the signed-in member's orders, so the sign-in must come first and an
		// empty intent is enough.
		signIn(email, password);
		return start(OrderHistoryActivity.class, new Intent());
	}

	/** Malee's unpaid order 001043 (2 mugs at 190, 70 shipping), opened from her history. */
	private OrderDetailActivity maleesOrder() throws Exception {
		OrderHistoryActivity history = history("malee@example.com", "flower88");
		tap((ListView) history.findViewById(R.id.listView), "001043");
		// The tap starts the detail, and the started intent carries the chosen order into the new
		// screen.
		return start(OrderDetailActivity.class, shadowOf(history).getNextStartedActivity());
	}

	private static ExpandableListView list(Activity screen) {
		return (ExpandableListView) screen.findViewById(R.id.listView);
	}

	private JSONObject order(int id) throws Exception {
		// Orders sit in the array in id order starting at 1, so id 3 is index 2.
		return backend.data.getJSONArray("orders").getJSONObject(id - 1);
	}

	@Test
	public void historyShowsTheMembersOrdersWithNumberTotalAndStatusAndATapOpensTheDetail() throws Exception {
		OrderHistoryActivity screen = history("somchai@example.com", "member123");
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Rows are matched by their joined texts; the cancelled order 001042 for THB1,710 comes
		// first.
		waitForRow(list, "Order no.: 001042|Status: Cancelled|THB1,710|");
		waitForRow(list, "Order no.: 001041|Status: Shipped|THB2,560|");
		// Only these two orders belong to this member.
		assertEquals(2, list.getChildCount());

		tap(list, "001041");
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		// The detail is started for a result so that a change made there can reach the history.
		assertEquals(OrderHistoryActivity.REQUEST_ORDER_DETAIL, next.requestCode);
		assertEquals(OrderDetailActivity.class.getName(), next.intent.getComponent().getClassName());
		// The row label 001041 is the orderNumber 1041 padded to six digits.
		assertEquals(1041, ((Order) next.intent.getParcelableExtra("order")).orderNumber);
	}

	@Test
	public void detailShowsItemsAndTotalsAndCancelPaymentThenCancelOrderMoveTheStatus() throws Exception {
		// Backend status 3 shows as Reviewing payment, so the detail opens with a Cancel payment
		// row.
		order(3).put("status", 3);
		OrderDetailActivity screen = maleesOrder();
		ExpandableListView list = list(screen);
		waitForRow(list, "Status: Reviewing payment");
		// the totals of the order as it was made and as the history shows it: 2 x 190 + 70
		waitForRow(list, "Ceramic mug|THB190|Quantity: |2|Total: THB380|");
		waitForRow(list, "THB450");
		// While the payment is under review the pay button on that row is hidden; it comes back
		// once the payment is cancelled.
		assertEquals(View.GONE, waitForRow(list, "Cancel payment").findViewById(R.id.btnConfirm).getVisibility());

		row(list, "Cancel payment").findViewById(R.id.btnCancelPayment).performClick();
		// Each action asks for confirmation first; answering yes sends the request.
		yes();
		waitForRow(list, "Status: Unpaid");
		assertEquals(View.VISIBLE, waitForRow(list, "Cancel order").findViewById(R.id.btnConfirm).getVisibility());

		row(list, "Cancel order").findViewById(R.id.btnCancel).performClick();
		yes();
		waitForRow(list, "Status: Cancelled");
		assertNull(row(list, "Cancel order"));
		// The detail records RESULT_OK after the change, and that result goes back to the history.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The backend order now holds status 6, which the detail shows as Cancelled.
		assertEquals(6, order(3).getInt("status"));
	}

	@Test
	public void paymentWithBankDateTimeAndAmountIsSentAndTheOrderShowsAsPaid() throws Exception {
		OrderDetailActivity detail = maleesOrder();
		// On an unpaid order the Cancel order row also holds the pay button.
		waitForRow(list(detail), "Cancel order").findViewById(R.id.btnConfirm).performClick();
		ShadowActivity.IntentForResult toPay = shadowOf(detail).getNextStartedActivityForResult();
		OrderPaymentActivity screen = start(OrderPaymentActivity.class, toPay.intent);
		assertEquals("THB450", text(screen, R.id.lblOrderTotalPrice));

		chooseBank(screen);
		assertEquals("Account no.: 123-4-56789-0", text(screen, R.id.lblBankAccNo));
		chooseDateTime(screen);
		// The label shows Dec 01, 2026, while the backend stores 2026-12-01.
		assertEquals("Dec 01, 2026", text(screen, R.id.lblPaymentDate));

		((EditText) screen.findViewById(R.id.txtMoney)).setText("450");
		screen.attachImageAction(null);
		pickPhoto(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutAttached).getVisibility());
		assertNotNull(((ImageView) screen.findViewById(R.id.imgAttached)).getDrawable());

		screen.confirmPaymentAction(null);
		yes();
		assertTrue(screen.isFinishing());
		JSONObject payment = order(3).getJSONObject("payment");
		// Bank, date, time and amount are joined into one string so one assertion compares all
		// four; bank 2 is the Silom account chosen above.
		assertEquals("{2,2026-12-01,14:05,450}", "{" + payment.getInt("shopping_bank") + "," + payment.getString("payment_date")
				+ "," + payment.getString("payment_time") + "," + payment.getString("transferring_money") + "}");
		// the slip went with the payment
		assertTrue(payment.getInt("slip_bytes") > 0);

		// The payment screen's result code goes back to the detail, which then reloads the order
		// and shows it under review.
		shadowOf(detail).receiveResult(toPay.intent, shadowOf(screen).getResultCode(), null);
		waitForRow(list(detail), "Status: Reviewing payment");
	}

	/** Chooses the Silom account in the bank list that the screen opens. */
	private static void chooseBank(OrderPaymentActivity screen) throws Exception {
		// The bank list is started for a result, and its result intent is handed back so the
		// payment screen learns which account was chosen.
		screen.selectBankAction(null);
		ShadowActivity.IntentForResult toBanks = shadowOf(screen).getNextStartedActivityForResult();
		BankListActivity banks = start(BankListActivity.class, toBanks.intent);
		tap((ListView) banks.findViewById(R.id.listView), "Silom");
		shadowOf(screen).receiveResult(toBanks.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
	}

	/** Chooses 1 December 2026, 14:05 in the screen's date and time dialog. */
	private static void chooseDateTime(OrderPaymentActivity screen) {
		screen.selectDateTimeAction(null);
		// DatePicker months count from zero, so updateDate(2026, 11, 1) is 1 December; hour 14 and
		// minute 5 give 14:05.
		Dialog dateTime = ShadowDialog.getLatestDialog();
		((DatePicker) dateTime.findViewById(R.id.datePicker)).updateDate(2026, 11, 1);
		((TimePicker) dateTime.findViewById(R.id.timePicker)).setHour(14);
		((TimePicker) dateTime.findViewById(R.id.timePicker)).setMinute(5);
		// The picked date and time reach the screen only through the dialog's OK button.
		dateTime.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void howToPayShowsTheShopsInstructionsAndItsBankAccounts() throws Exception {
		HowToPaymentActivity screen = start(HowToPaymentActivity.class, new Intent());
		final WebView web = (WebView) screen.findViewById(R.id.webView);
		// The instructions arrive from the backend after the screen opens, so the test polls until
		// the web view has data.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("How to pay at Line Shop"));

		screen.bankAccountAction(null);
		BankListActivity banks = start(BankListActivity.class, shadowOf(screen).getNextStartedActivity());
		ListView list = (ListView) banks.findViewById(R.id.listView);
		waitForRow(list, "Line Shop Co., Ltd.|Siam Square|Account no.: 012-3-45678-9|");
		// The shop has three bank accounts, one row each.
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void paymentFormChecksAndServerRefusalsShowTheirMessages() throws Exception {
		OrderDetailActivity detail = maleesOrder();
		waitForRow(list(detail), "Cancel order");
		// The next cancelOrder request answers with code 7006 and this message, and the alert puts
		// Cannot cancel order before it.
		backend.fail("cancelOrder", "7006", "This order can no longer be cancelled.");
		row(list(detail), "Cancel order").findViewById(R.id.btnCancel).performClick();
		yes();
		assertEquals("Cannot cancel order: This order can no longer be cancelled.", alertText());

		row(list(detail), "Cancel order").findViewById(R.id.btnConfirm).performClick();
		OrderPaymentActivity screen = start(OrderPaymentActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
		// The form checks the amount, then the bank, then the date and time, and reports only the
		// first one missing, so the test fills them one at a time.
		screen.confirmPaymentAction(null);
		assertEquals("Invalid Form!: Please enter your transferring money", alertText());
		((EditText) screen.findViewById(R.id.txtMoney)).setText("450");
		screen.confirmPaymentAction(null);
		assertEquals("Invalid Form!: You didn't select the bank account that you transfer to", alertText());
		chooseBank(screen);
		screen.confirmPaymentAction(null);
		assertEquals("Invalid Form!: Please specify the payment date and time", alertText());
		chooseDateTime(screen);
		// After the form passes its checks, a server refusal shows under the Error title and the
		// screen stays open.
		backend.fail("confirmPayment", "7008", "This order is not waiting for a payment.");
		screen.confirmPaymentAction(null);
		assertEquals("Error: This order is not waiting for a payment.", alertText());
		assertTrue(!screen.isFinishing());
	}
}

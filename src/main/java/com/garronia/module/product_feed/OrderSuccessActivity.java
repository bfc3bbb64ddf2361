/*
 * Confirms a placed order read from the "order" extra, and routes its buttons to payment
 * instructions, order history or the payment screen, which is the only one given the order.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garronia.app.R;
import com.garronia.model.Order;
import com.garronia.module.order.HowToPaymentActivity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.single_theme.AbstractActivity;

public class OrderSuccessActivity extends AbstractActivity {

	private Order mOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_success);

		if (forceStartSplashscreen)
			return;

		Bundle bundle = getIntent().getExtras();
		// Runs only after the splash check, and expects the launching intent to carry extras.
		mOrder = bundle.getParcelable("order");

		setTitleApplication("Order Success");

		_outletObject();
	}

	public void howToPaymentAction(View view) {
		Intent i = new Intent(this, HowToPaymentActivity.class);
		startActivity(i);
	}

	public void viewOrderAction(View view) {
		Intent i = new Intent(this, OrderHistoryActivity.class);
		startActivity(i);
	}

	public void paymentAction(View view) {
		Intent i = new Intent(this, OrderPaymentActivity.class);
		i.putExtra("order", mOrder);
		startActivity(i);
	}
}

/*
 * Shows the final order summary before an order is placed: the chosen shipping address, a message
 * box and the total price. The address arrives as a Parcelable intent extra. The cart, its items
 * and the shipping choices are read from static fields on MyApplication. The total is computed
 * once in _outletObject from the items' promotion prices and the selected shipping method's cost.
 * After the user confirms, confirmOrder sends the order through Cart.confirmOrder, clears the
 * shared cart state on success and moves to OrderSuccessActivity.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.model.UserAddress;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ConfirmOrderActivity extends AbstractActivity {

    // Parameters from intent
    private UserAddress mShippingAddress;

    // Outlet Object
    private EditText mTxtMessage;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();

            // The screen needs a non-null cart with at least one item in the shared MyApplication
            // state; without one, the user is sent back to ProductCartActivity and this screen
            // closes.
            if (MyApplication.cart != null && MyApplication.cartItems != null && MyApplication.cartItems.size() > 0) {
                if (data != null && data.containsKey("shipping_address")) {
                    // mShippingAddress must be set before _outletObject runs, because that method
                    // reads its fields to fill the labels and its id is later sent with the order.
                    mShippingAddress = data.getParcelable("shipping_address");
                    _outletObject();

                    setTitleApplication("Order Confirmation");
                }
                else {
                    simpleAlert(this.getString(R.string.error_invalid_shipping_address), this.getString(R.string.error_invalid_shipping_address_desc));

                    // After the alert, the user is sent to the address list to pick an address,
                    // and this activity finishes.
                    reviewAddressAgain();
                }
            }
            else {
                Intent i = new Intent(ConfirmOrderActivity.this, ProductCartActivity.class);
                startActivity(i);
                finish();
            }
        }
    }


    /**
     * This is used both when no address was passed and when the user confirms going back;
     * finishing keeps this screen off the back stack.
     */
    private void reviewAddressAgain() {
        Intent i = new Intent(ConfirmOrderActivity.this, ShippingAddressListActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.cart_back_to_review_address)
            .setMessage(getString(R.string.cart_back_to_review_address_ask))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reviewAddressAgain();
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }


    @Override
    protected void _outletObject() {
        super._outletObject();

        TextView mLblName = (TextView) findViewById(R.id.lblName);
        TextView mLblEmail = (TextView) findViewById(R.id.lblEmail);
        TextView mLblTelephone = (TextView) findViewById(R.id.lblTelephone);
        TextView mLblAddress = (TextView) findViewById(R.id.lblAddress);
        TextView mLblTotalPrice = (TextView) findViewById(R.id.lblTotalPrice);

        mLblName.setText(mShippingAddress.name);
        mLblEmail.setText(mShippingAddress.email);
        mLblTelephone.setText(mShippingAddress.telephone);
        mLblAddress.setText(mShippingAddress.address);

        mTxtMessage = (EditText) findViewById(R.id.txtMessage);

        // Calculate the total price of product item
        double mTotalPrice = 0;

        // Each line adds its promotion price, parsed from a string, times its quantity; for
        // example, two items at "120.5" add 241. A price string that is not a number makes
        // parseDouble throw NumberFormatException.
        for (int i = 0, max = MyApplication.cartItems.size(); i < max; i++) {
            CartItem tmp = MyApplication.cartItems.get(i);
            mTotalPrice += Double.parseDouble(tmp.product.price_promotion) * tmp.quantity;
        }

        // Shipping cost
        for (int i = 0, max = MyApplication.shippingChoices.size(); i < max; i++) {
            ShippingMethod shippingMethod = MyApplication.shippingChoices.get(i);

            if (shippingMethod.id == MyApplication.cart.shipping_method) {
                mTotalPrice += shippingMethod.current_cost;
                break;
            }
        }

        // Create the decimal format
        java.text.DecimalFormat df = new java.text.DecimalFormat("#,###,###");

        mLblTotalPrice.setText(String.format("%s%s", myApplication.shop.currency, df.format(mTotalPrice)));
    }


    // Button Action
    public void backAction(View v) {
        onBackPressed();
    }


    /**
     * Sending needs an explicit Yes; No only dismisses the dialog.
     */
    public void sendOrderAction(View v) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.order_confirm)
            .setMessage(getString(R.string.order_confirm_ask))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmOrder();
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }


    private void confirmOrder() {
        // The order is sent with the chosen address id and the free-text message from the form.
        Cart.confirmOrder(this, mShippingAddress.id, mTxtMessage.getText().toString(), new Cart.OnConfirmOrderResponseListener() {
            @Override
            public void onEventListener(Order order, ServerResponse e) {
                // Reset basket
                if (e == null) {
                    // On success, the shared cart, its items and the shipping choices are cleared,
                    // so a later visit to this screen finds no items and redirects to the cart.
                    // The returned order is passed to OrderSuccessActivity under the "order" key.
                    MyApplication.cart = null;
                    MyApplication.cartItems = new ArrayList<>();
                    MyApplication.shippingChoices = new ArrayList<>();

                    Intent i = new Intent(ConfirmOrderActivity.this, OrderSuccessActivity.class);
                    i.putExtra("order", order);
                    startActivity(i);
                    finish();
                }
                else {
                    // A shop-closed error code goes to errorShopClose with the server detail; any
                    // other error shows an alert, and the cart stays intact so the order can be
                    // retried.
                    if (e.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(e.detail);
                    }
                    else {
                        simpleAlert(getString(R.string.order_confirm_failed), e.detail);
                    }
                }
            }
        });
    }
}

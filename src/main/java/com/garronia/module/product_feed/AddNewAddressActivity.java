/*
 * Lets the user enter a new shipping address (name, email, telephone and address) and save it
 * through User.addAddress. onCreate binds the four input fields via _outletObject. saveAction then
 * checks that all four are filled and the email is valid, asks for confirmation and makes the
 * asynchronous save. On success, and also when the user confirms leaving with back, it opens
 * ShippingAddressListActivity and finishes itself. Server errors are shown as alerts, and the
 * shop-closed code is handled separately.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import co.th.nister.libraryproject.ValidateHelper;

import com.garronia.app.R;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.model.UserAddress;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class AddNewAddressActivity extends AbstractActivity {

    // Outlet Object
    private EditText mTxtName;
    private EditText mTxtEmail;
    private EditText mTxtTelephone;
    private EditText mTxtAddress;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_address);

        // Views are bound and the title set only when the inherited forceStartSplashscreen flag is
        // false; otherwise the four EditText fields stay unassigned.
        if (!forceStartSplashscreen) {
            _outletObject();

            setTitleApplication("New Address");
        }
    }


    @Override
    protected void _outletObject() {
        super._outletObject();

        // saveAction reads the four fields bound here, so this method must run before any save;
        // the address text comes from the txtShippingAddress view.
        mTxtName = (EditText) findViewById(R.id.txtName);
        mTxtEmail = (EditText) findViewById(R.id.txtEmail);
        mTxtTelephone = (EditText) findViewById(R.id.txtTelephone);
        mTxtAddress = (EditText) findViewById(R.id.txtShippingAddress);
    }


    @Override
    public void onBackPressed() {
        // Confirming starts ShippingAddressListActivity and finishes this screen, discarding
        // whatever was typed; the No button has a null listener, so it only dismisses the dialog
        // and the user stays on the form.
        new AlertDialog.Builder(this)
            .setTitle("Back to your address list!")
            .setMessage("Do you want to back to your address list?")
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(AddNewAddressActivity.this, ShippingAddressListActivity.class);
                    startActivity(i);
                    finish();
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }


    // Button Action
    public void backAction(View v) {
        // Routes the on-screen back button through the same confirmation dialog as the system back
        // key.
        onBackPressed();
    }


    public void saveAction(View v) {
        // A field counts as filled when its text is not exactly empty, so a field holding only
        // spaces passes this check; the email format is tested only once all four are non-empty.
        if (!mTxtName.getText().toString().equals("") && !mTxtEmail.getText().toString().equals("") && !mTxtTelephone.getText().toString().equals("") && !mTxtAddress.getText().toString().equals("")) {
            if (!ValidateHelper.isEmailValid(mTxtEmail.getText().toString())) {
                simpleAlert(getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc));
            }
            else {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.order_shipment_address_save)
                    .setMessage(getString(R.string.order_shipment_address_save_ask))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The current field texts are sent to User.addAddress and the result
                            // arrives later in the listener; a null error means the address was
                            // stored, and the returned address list is not used here.
                            User.addAddress(AddNewAddressActivity.this, mTxtName.getText().toString(), mTxtEmail.getText().toString(), mTxtTelephone.getText().toString(), mTxtAddress.getText().toString(), new User.OnGetAddressListener() {
                                @Override
                                public void onEventListener(List<UserAddress> addresses, ServerResponse error) {
                                    if (error == null) {
                                        Intent i = new Intent(AddNewAddressActivity.this, ShippingAddressListActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                    else {
                                        // A shop-closed error code is passed to errorShopClose
                                        // with the server detail; any other error shows a plain
                                        // alert and leaves the form filled so the user can try
                                        // again.
                                        if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                                            errorShopClose(error.detail);
                                        }
                                        else {
                                            simpleAlert("Cannot create the new address!", error.detail);
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            }
        }
        else {
            simpleAlert(getString(R.string.error_invalid_form), getString(R.string.error_enter_all_required_field));
        }
    }
}

/*
 * Collects the old, new and confirmation passwords and submits a change. submitAction checks that
 * all three fields are filled and that the new and confirmation values match. It then passes each
 * through StringHelper.md5 and sends the results with User.changePassword, whose listener either
 * clears the form and closes the screen or shows the server's error.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.single_theme.AbstractActivity;

public class ChangePasswordActivity extends AbstractActivity {
	private EditText mTxtOldPassword;
	private EditText mTxtNewPassword;
	private EditText mTxtConfPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);
		// When forceStartSplashscreen is set, the fields are never looked up and stay null.
		if (!forceStartSplashscreen) {
			_outletObject();
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();

		setTitleApplication("Change Password");

		mTxtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
		mTxtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		mTxtConfPassword = (EditText) findViewById(R.id.txtConfPassword);
	}

	public void submitAction(View v) {
		// The empty check runs first, then the match check; the comparison uses the raw text,
		// before any md5 step.
		if (TextUtils.isEmpty(mTxtOldPassword.getText().toString())
				|| TextUtils.isEmpty(mTxtNewPassword.getText().toString())
				|| TextUtils.isEmpty(mTxtConfPassword.getText().toString())) {
			simpleAlert(getString(R.string.error),
					getString(R.string.error_enter_all_required_field));
		} else if (!mTxtNewPassword.getText().toString()
				.equals(mTxtConfPassword.getText().toString())) {
			simpleAlert(getString(R.string.error),
					getString(R.string.error_password_mismatch_confirm_password));
		} else {
			User.changePassword(this, StringHelper
					.md5(mTxtOldPassword.getText().toString()),
					StringHelper.md5(mTxtNewPassword.getText().toString()),
					StringHelper.md5(mTxtConfPassword.getText().toString()),
					new User.OnChangePasswordListener() {
						@Override
						public void onEventListener(User user,
								ServerResponse error) {
							// A null error means success: the fields are cleared, and the screen
							// finishes only after the user taps OK.
							if (error == null) {
								mTxtOldPassword.setText("");
								mTxtNewPassword.setText("");
								mTxtConfPassword.setText("");
								new AlertDialog.Builder(
										ChangePasswordActivity.this)
										.setTitle(R.string.completed)
										.setMessage(
												getString(R.string.password_was_changed))
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Hidden keyboard
														try {
															InputHelper
																	.hiddenKeyboard(ChangePasswordActivity.this);
														} catch (Exception e) {
															e.printStackTrace();
														}

														finish();
													}
												}).show();
							} else if (error.code
									.equals(myApplication.SHOP_CLOSE_CODE)) {
								errorShopClose(error.detail);
							} else {
								simpleAlert(getString(R.string.error),
										error.detail);
							}
						}
					});
		}
	}

	/**
	 * Closes the screen without sending anything.
	 */
	public void cancelAction(View v) {
		finish();
	}
}

/*
 * Lets a previewer pick which shop the app shows. loginAction sends an email and password,
 * previewCodeAction sends a preview code, and both hand the result to mShopListener. On success
 * the listener puts the shop's id and key into MyApplication and restarts the task at
 * SplashActivity, which then loads that shop. On error it shows the server's message and stays
 * here.
 */
package com.garronia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ServerResponse;
import com.garronia.model.Shop;
import com.garronia.single_theme.SplashActivity;

/**
 * The previewer's entry: choose a shop by its owner's email and password, or by a preview code,
 * then open it through the splash screen.
 */
public class LoginManagerUserPasswordActivity extends Activity {

	private MyApplication myApplication;
	private ProgressDialog progressDialog;
	private EditText mTxtEmail, mTxtPassword, mTxtPreviewCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_manager);

		myApplication = (MyApplication) getApplicationContext();
		// Opened by the previewer's logout: the chosen shop is forgotten.
		if (getIntent().getBooleanExtra("finish", false)) {
			// Restores the build's own shop id and key, so nothing of the previewed shop is used
			// after logout.
			myApplication.SHOP_ID = getResources().getInteger(R.integer.shop_id);
			myApplication.API_KEY = getString(R.string.api_key);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.loading);
		progressDialog.setMessage(getString(R.string.wait_a_sec));
		progressDialog.setCanceledOnTouchOutside(false);

		mTxtEmail = (EditText) findViewById(R.id.txtEmail);
		mTxtPassword = (EditText) findViewById(R.id.txtPassword);
		mTxtPreviewCode = (EditText) findViewById(R.id.txtPreviewCode);
	}

	public void showProgress(boolean isShow) {
		// The isShowing checks make repeated show or hide calls harmless.
		if (isShow) {
			if (!progressDialog.isShowing())
				progressDialog.show();
		} else {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	public void loginAction(View v) {
		Shop.loginToShop(this, mTxtEmail.getText().toString(), mTxtPassword.getText().toString(),
				mShopListener);
	}

	public void previewCodeAction(View v) {
		Shop.searchByPreviewCode(this, mTxtPreviewCode.getText().toString(), mShopListener);
	}

	/**
	 * Shared by both lookups; when an error is given it wins, and object is not read.
	 */
	private final Shop.OnResponseListener mShopListener = new Shop.OnResponseListener() {
		@Override
		public void onGetListener(Shop object, ServerResponse error) {
			if (error != null) {
				new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
						.setTitle(R.string.error).setMessage(error.detail)
						.setPositiveButton(R.string.ok, null).show();
				return;
			}

			myApplication.SHOP_ID = object.shop;
			myApplication.API_KEY = object.api_key;

			Intent i = new Intent(LoginManagerUserPasswordActivity.this, SplashActivity.class);
			// CLEAR_TASK with NEW_TASK removes every activity of the task, so back from the splash
			// screen does not return here.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
	};
}

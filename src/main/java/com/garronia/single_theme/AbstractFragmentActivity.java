/*
 * Base activity for the app's screens. It reads and restores the app-wide shop state in
 * MyApplication, sends the user to the splash screen when no shop or theme is loaded, and styles
 * the header, action bar and background from the theme bitmaps. It also offers a shared progress
 * dialog, alerts and network-failure panel helpers. In preview mode it watches the accelerometer
 * between onResume and onPause, and a hard shake opens a menu to reload the theme or log out.
 * Subclasses call _outletObject after setContentView, because it looks up views by id.
 */
package com.garronia.single_theme;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.model.ServerResponse;

public class AbstractFragmentActivity extends FragmentActivity {

	/**
	 * Shared state for subclasses: they assign mNetworkFailedLayout and the server fields, and
	 * read forceStartSplashscreen after super.onCreate to skip their own setup.
	 */
	protected String layout_name, layout_code;
	protected MyApplication myApplication;
	protected ProgressDialog progressDialog;
	protected ServerResponse serverResponse;
	protected boolean serverError = false;

	protected boolean networkFailed = false;
	protected LinearLayout mNetworkFailedLayout;
	
	/**
	 * Must already be true before this class's onCreate runs, or the shop and theme check in
	 * onCreate still happens.
	 */
	protected boolean dontCheckShopNull = false;
	protected boolean forceStartSplashscreen = false;

	private SensorManager mSensorManager;
	/**
	 * mAccel is a filtered shake measure: each event decays it by 0.9 and adds the change in total
	 * acceleration.
	 */
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	/**
	 * Kept so the sensor listener can tell whether the shake menu is already on screen.
	 */
	AlertDialog alertDialogTheme;

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {

			// While the menu is showing, events are dropped entirely, so the filter state freezes
			// and no second dialog stacks up.
			if (alertDialogTheme != null && alertDialogTheme.isShowing()) {
				return;
			}

			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			// Magnitude of the acceleration vector, which is about 9.81 at rest because gravity is
			// included.
			mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
			float delta = mAccelCurrent - mAccelLast;
			// A steady phone gives a delta of 0, so mAccel decays toward 0. A jolt from 9.8 to 25
			// gives a delta of 15.2 and mAccel of about 15.2.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter

			// Tablets use the lower threshold, so the 15.2 jolt triggers on both kinds of device,
			// while a 9 jolt triggers only on a tablet (9 > 6 but not > 12).
			int shakeSensitive = ScreenDeviceHelper.isTablet(
					AbstractFragmentActivity.this) ? 6 : 12;

			if (mAccel > shakeSensitive) {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						AbstractFragmentActivity.this);

				alert.setTitle("Choose Action!");

				alert.setNegativeButton("Update look and feel!",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent i = new Intent(
										AbstractFragmentActivity.this,
										SplashActivity.class);
								i.putExtra("finish", true);
								// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb, so older
								// devices get CLEAR_TOP and NEW_TASK alone.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
								else
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								// This activity is finished as well, so back does not return to
								// the old themed screen.
								finish();
							}
						});

				alert.setNeutralButton("Logout",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(
										AbstractFragmentActivity.this,
										LoginManagerUserPasswordActivity.class);
								intent.putExtra("finish", true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
								else
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
							}
						});

				alert.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				alertDialogTheme = alert.create();
				alertDialogTheme.show();

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object holds the shop, theme and preview credentials that every screen
		// shares.
		myApplication = (MyApplication) getApplicationContext();

		if (savedInstanceState != null) {
			// In preview mode the shop id and API key saved in onSaveInstanceState are put back,
			// and the shop is reloaded before any check below reads it.
			if (myApplication.IS_APP_PREVIEW) {

				myApplication.SHOP_ID = savedInstanceState.getInt("SHOP_ID");
				myApplication.API_KEY = savedInstanceState.getString("API_KEY");

				myApplication.initialShopAndTheme();
			}
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.loading);
		progressDialog.setMessage(getString(R.string.wait_a_sec));
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the loading dialog with back also closes the activity, not just the dialog.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showProgress(false);
				finish();
			}
		});

		if (myApplication.IS_APP_PREVIEW) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// Seeding both readings with gravity makes the first delta about 0 instead of a false
			// 9.8 jump from 0.
			mAccel = 0.00f;
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
		}

		if (!dontCheckShopNull) {
			// A missing shop, theme manager or spec means the app state is gone, so the splash
			// screen rebuilds it. This activity is not finished; it only sets
			// forceStartSplashscreen.
			if (myApplication.shop == null || myApplication.themeManager == null
					|| myApplication.themeManager.spec == null) {
				Intent i = new Intent(this, SplashActivity.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				else
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				forceStartSplashscreen = true;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only preview mode saves credentials, since onCreate and onRestoreInstanceState restore
		// them only in that mode.
		if (myApplication.IS_APP_PREVIEW) {
			savedInstanceState.putInt("SHOP_ID", myApplication.SHOP_ID);
			savedInstanceState.putString("API_KEY", myApplication.API_KEY);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (myApplication.IS_APP_PREVIEW) {
			myApplication.SHOP_ID = savedInstanceState.getInt("SHOP_ID");
			myApplication.API_KEY = savedInstanceState.getString("API_KEY");
			// This runs after onStart, so on recreation the preview shop is also initialised here,
			// after onCreate has done it once.
			myApplication.initialShopAndTheme();
		}
	}

	@TargetApi(18)
	protected void _outletObject() {

		LinearLayout headerBar = (LinearLayout) findViewById(R.id.headerLayout);
		if (headerBar != null) {
			android.view.ViewGroup.LayoutParams headerBarParams = headerBar
					.getLayoutParams();
			// The header height follows the screen width. A 720 px wide screen gives a 90 px bar.
			headerBarParams.height = ScreenDeviceHelper.width(this) / 8;
			headerBar.setLayoutParams(headerBarParams);

			BitmapDrawable headerBarBM = new BitmapDrawable(getResources(),
					myApplication.topBG);

			// If setBackgroundDrawable throws, setBackground is tried with the same drawable.
			try {
				headerBar.setBackgroundDrawable(headerBarBM);
			} catch (Exception e) {
				headerBar.setBackground(headerBarBM);
			}
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {

			BitmapDrawable background = new BitmapDrawable(getResources(),
					myApplication.topBG);
			// Only horizontal tiling is set, so the top bitmap repeats across the bar's width.
			background.setTileModeX(Shader.TileMode.REPEAT);

			ImageView view = (ImageView) findViewById(android.R.id.home);
			android.widget.FrameLayout.LayoutParams iconLp = (android.widget.FrameLayout.LayoutParams) view
					.getLayoutParams();
			iconLp.bottomMargin = 0;
			iconLp.topMargin = 0;
			// A fixed 20 px left and right margin is put around the home view, which must exist
			// and sit in a FrameLayout for this cast.
			iconLp.leftMargin = 20;
			iconLp.rightMargin = 20;
			view.setLayoutParams(iconLp);

			actionBar.setBackgroundDrawable(background);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			// setHomeAsUpIndicator needs API 18, the level @TargetApi declares, so older devices
			// keep the default up arrow.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				actionBar.setHomeAsUpIndicator(R.drawable.back_icon);

			// When an action bar exists, the custom header is hidden so only one themed bar shows.
			if (headerBar != null)
				headerBar.setVisibility(View.GONE);
		}

		View rootLayout = findViewById(R.id.rootLayout);
		if (rootLayout != null) {

			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
					myApplication.contentBG);
			// The content bitmap is tiled in both directions to fill the root layout.
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			try {
				rootLayout.setBackground(bitmapDrawable);
			} catch (Exception e) {
				rootLayout.setBackgroundDrawable(bitmapDrawable);
			}
		}
	}

	public void setTitleApplication(String title) {
		TextView lblTitleApp = (TextView) findViewById(R.id.lblTitleApp);
		// A spec value of 0 hides the custom title label. INVISIBLE keeps its space in the layout.
		if (myApplication.themeManager.spec.is_show_title == 0) {
			if (lblTitleApp != null)
				lblTitleApp.setVisibility(View.INVISIBLE);
		} else {
			if (lblTitleApp != null) {
				lblTitleApp.setText(title);
				lblTitleApp.setTextColor(myApplication.navColor);
			}

			// Looks up the platform action bar title view by name so it can take the theme colour
			// and font.
			int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
			TextView abTitle = (TextView) findViewById(titleId);

			if (abTitle != null) {
				abTitle.setTextColor(myApplication.navColor);
				abTitle.setTypeface(Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf"));

				abTitle.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.text_verylittle));
			
			// The activity title is set only when the platform title view was found.
			setTitle(" " + title);
			}
		}
	}

	/**
	 * Repeated calls with the same flag do nothing. Any exception from show or dismiss is printed
	 * and swallowed.
	 */
	public void showProgress(boolean isShow) {
		if (progressDialog != null) {
			try {
				if (isShow) {
					if (!progressDialog.isShowing())
						progressDialog.show();
				} else {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void networkFailedState() {
		// Does nothing until a subclass has assigned mNetworkFailedLayout.
		if (mNetworkFailedLayout != null)
			mNetworkFailedLayout.setVisibility(View.VISIBLE);
	}

	protected void normalState() {
		if (mNetworkFailedLayout != null)
			mNetworkFailedLayout.setVisibility(View.GONE);
	}

	public void errorShopClose(String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Tapping OK ends the whole process, not just this screen.
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							}
						}).show();
	}

	public void simpleAlert(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (myApplication.IS_APP_PREVIEW) {
			// Registers again the listener that onPause removed, so shakes are only sensed while
			// the screen is in front.
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);

			// A shop id of 0 in preview mode means no shop is chosen, so the login screen is
			// opened on top.
			if (myApplication.SHOP_ID == 0) {
				Intent intent = new Intent(this,
						LoginManagerUserPasswordActivity.class);
				intent.putExtra("finish", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				else
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {

		// Unregistered before super.onPause so no shake menu can be built while the activity goes
		// to the background.
		if (myApplication.IS_APP_PREVIEW)
			mSensorManager.unregisterListener(mSensorListener);

		super.onPause();
	}

	protected void serverFailedState(String title) {

		if (mNetworkFailedLayout != null) {

			// The message label is looked up and set only when the failure panel exists.
			TextView lblMess = (TextView) findViewById(R.id.lblMess);
			if (lblMess != null) {
				lblMess.setText(title);
			}

			mNetworkFailedLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Saves the thumbnail that a camera returns in the result's extras when it was given no output
	 * location, and returns its file's URI; null when there is none or it cannot be written.
	 */
	protected Uri saveCapturedPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras == null || !(extras.get("data") instanceof Bitmap)) {
			return null;
		}
		// The file gets a random 10-character name with no extension in the app's cache directory.
		File photoFile = new File(getCacheDir(), StringHelper.randomString(10));
		try {
			OutputStream os = new FileOutputStream(photoFile);
			((Bitmap) extras.get("data")).compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Returns a file URI pointing at the cache copy.
		return Uri.fromFile(photoFile);
	}
}

/*
 * Shows one Location's details and lets the user save its image or get directions to it. onCreate
 * reads the parcelable "location" extra, then _outletObject fills the views from it: it sizes the
 * image area, picks the scale mode, and renders the detail either as styled HTML in a web view or
 * as plain text, depending on one application flag. When the shop allows it, a long press on the
 * image asks for confirmation and hands the current bitmap to a SaveImageLauncher thread, which
 * writes a PNG to external storage and reports back on the UI thread. routeToDestinationAction
 * opens a maps directions URL built from the location's coordinates.
 */
package com.garronia.module.location;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Location;
import com.garronia.model.RadioOnline;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationDetailActivity extends AbstractActivity {

	/**
	 * Set in onCreate from the intent extra before _outletObject runs; both _outletObject and
	 * routeToDestinationAction read it.
	 */
	private Location mLocation;
	/**
	 * Assigned in _outletObject; onCreate later stores on it, as its tag, a RadioOnline built from
	 * the location.
	 */
	private ContentWebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location_detail);

		// When forceStartSplashscreen is true, nothing is bound, so both fields stay null.
		if (!forceStartSplashscreen) {
			// Set extra data to mVariable
			mLocation = (Location) getIntent().getExtras().getParcelable("location");

			setTitleApplication("Location Detail");

			// Must come after mLocation is read, because _outletObject dereferences mLocation, and
			// before the setTag below, because mWebView is only assigned inside it.
			_outletObject();

			if (mLocation != null) {
				// Set feed to webView
				final RadioOnline feed = new RadioOnline();
				// The tag carries only the image and name; other RadioOnline fields keep their
				// defaults.
				feed.image = mLocation.image;
				feed.name = mLocation.name;

				mWebView.setTag(feed);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void _outletObject() {
		super._outletObject();

		final TextView lblName = (TextView) findViewById(R.id.lblName);
		final TextView lblDescription = (TextView) findViewById(R.id.lblDescription);
		final TextView lblContact = (TextView) findViewById(R.id.lblContact);
		final TextView lblHeadAddress = (TextView) findViewById(R.id.lblHeadAddress);
		final TextView lblAddress = (TextView) findViewById(R.id.lblAddress);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		scrollView.setBackgroundColor(Color.WHITE);

		// Calculate Image layout size
		final View viewImageLayout = findViewById(R.id.viewImageLayout);
		// The image area keeps a 3:2 ratio to the screen width: a 1080-pixel-wide screen gives a
		// 720-pixel-high area, and the int cast drops any fraction.
		final int screenWidth = ScreenDeviceHelper.width(this);
		final ViewGroup.LayoutParams imageLayoutParam = viewImageLayout.getLayoutParams();
		imageLayoutParam.height = (int) (screenWidth / 1.5f);
		viewImageLayout.setLayoutParams(imageLayoutParam);

		mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
		mWebView.setBackgroundColor(0); // transparent

		// No special layer for the web view
		if (Build.VERSION.SDK_INT >= 11) {
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		// The same HTML_TEXT_SUPPORTED flag later decides which view gets the detail text, so
		// exactly one of the web view and the description label is shown and filled.
		if (myApplication.HTML_TEXT_SUPPORTED) {
			mWebView.setVisibility(View.VISIBLE);
			lblDescription.setVisibility(View.GONE);
		} else {
			mWebView.setVisibility(View.GONE);
			lblDescription.setVisibility(View.VISIBLE);
		}

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		final NetworkImageView img = (NetworkImageView) findViewById(R.id.img);

		// The save-on-long-press option is attached only when can_save_image is 1; otherwise a
		// long press on the image does nothing here.
		if (myApplication.shop.can_save_image == 1) {
			img.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(LocationDetailActivity.this)
							.setTitle(R.string.save_photo)
							.setMessage(R.string.save_photo_ask)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// If the image has not loaded yet or holds a
											// non-bitmap drawable, choosing Yes does nothing.
											if (!(img.getDrawable() instanceof BitmapDrawable)) {
												return;
											}
											final Bitmap bitmap = ((BitmapDrawable) img
													.getDrawable()).getBitmap();
											final SaveImageLauncher launcher = new SaveImageLauncher(
													bitmap);
											launcher.start();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();

					// Returning true consumes the long press, so no further click handling
					// follows.
					return true;
				}
			});
		}

		// FIT_CENTER shows the whole image inside the 3:2 area, possibly with empty bands;
		// CENTER_CROP fills the area and trims whatever overflows.
		if (mLocation.fit_image == 1) {
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// With no image object, a bundled placeholder is shown and no network request is made.
		if (mLocation.image != null) {
			img.setImageUrl(mLocation.image.hdURL,
					MyApplication.getInstance().getImageLoader());
		} else {
			img.setImageResource(R.drawable.noimage_3column);
		}

		// Theme color
		lblName.setTextColor(myApplication.contentTopicColor);
		lblHeadAddress.setTextColor(myApplication.contentTopicColor);
		lblDescription.setTextColor(myApplication.contentDetailColor);
		lblContact.setTextColor(myApplication.contentDetailColor);
		lblAddress.setTextColor(myApplication.contentDetailColor);

		// Name
		lblName.setText(mLocation.name);
		// Address
		lblAddress.setText(mLocation.address);

		// Mobile
		if (mLocation.telephone == null || mLocation.telephone.equals("")) {
			lblContact.setVisibility(View.GONE);
		} else {
			lblContact.setVisibility(View.VISIBLE);

			// Label, colon, space, number: a telephone label "Telephone" and number "021" give
			// "Telephone: 021".
			final String contact = String.format("%s: %s",
					getString(R.string.telephone), mLocation.telephone);
			lblContact.setText(contact);
		}

		// Address visibility
		if (mLocation.address == null || mLocation.address.equals("")) {
			// The address label is hidden for a null or empty address, even though its text was
			// already set above.
			lblAddress.setVisibility(View.GONE);
		} else {
			lblAddress.setVisibility(View.VISIBLE);
		}

		// Detail for webView
		if (myApplication.HTML_TEXT_SUPPORTED) {
			// Font size
			final WebSettings settings = mWebView.getSettings();
			final DisplayMetrics metrics = getResources().getDisplayMetrics();

			final Display display = getWindowManager().getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);

			final int width = size.x;
			// Scales a base of 14 by the screen width in density-independent units relative to
			// 320, then by the user's font scale: width 1080, density 3 and scaledDensity 3 give
			// 1080/3 = 360, 360/320*14 = 15.75, times 1, rounded up to 16.
			final int fontSize = (int) Math
					.ceil(((width / metrics.density / 320) * 14)
							* (metrics.scaledDensity / metrics.density));
			settings.setDefaultFontSize(fontSize);

			// content_detail_color is inserted right after a '#', so it has to be supplied without
			// one; the font faces point to relative file names.
			final String head = "<html>"
					+ " <head>"
					+ " <style ='text/css'>"
					+ " @font-face {"
					+ " font-family: ThaiSansNeue;"
					+ " font-weight: normal;"
					+ " font-style: normal;"
					+ " src: url('ThaiSansNeue-Bold.ttf' ); }"
					+ " @font-face {"
					+ " font-family: ThaiSansNeue;"
					+ " font-weight: bold;"
					+ " font-style: normal;"
					+ " src: url('ThaiSansNeue-Black.ttf' ); }"
					+ " @font-face {"
					+ " font-family: ThaiSansNeue;"
					+ " font-weight: bold;"
					+ " font-style: italic;"
					+ " src: url('ThaiSansNeue-BlackItalic.ttf' ); }"
					+ " @font-face {"
					+ " font-family: ThaiSansNeue;"
					+ " font-weight: normal;"
					+ " font-style: italic;"
					+ " src: url('ThaiSansNeue-BoldItalic.ttf' ); }"
					+ " body {"
					+ "background: white;"
					+ " margin: 0px;"
					+ " font-family: ThaiSansNeue;"
					+ " color: #"
					+ myApplication.themeManager.spec.content_detail_color
					+ ";}"
					+ " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;}"
					+ " </style>" + "</head>" + "<body>";
			final String body = mLocation.detail;
			final String foot = "</body></html>";
			final String detail = head + body + foot;
			// The asset base URL makes the relative font file names resolve against the app's
			// assets folder; mLocation.detail is inserted unchanged, so its markup renders as
			// HTML.
			mWebView.loadDataWithBaseURL("file:///android_asset/", detail,
					"text/html", "utf-8", null);
		} else {
			// The plain-text path shows the detail unparsed, including any tags it contains.
			lblDescription.setText(mLocation.detail);
		}
	}

	/**
	 * Fires a VIEW intent on a maps directions URL whose daddr is "latitude,longitude"; whichever
	 * app handles the URL shows the route.
	 */
	public void routeToDestinationAction(View v) {
		final Intent intent = new Intent(
				"android.intent.action.VIEW",
				Uri.parse("http://maps.google.com/maps?f=d&daddr="
						+ mLocation.latitude + "," + mLocation.longitude));
		startActivity(intent);
	}

	/**
	 * Saves one bitmap off the UI thread; every dialog call is posted back through runOnUiThread,
	 * because run executes on this worker thread.
	 */
	private class SaveImageLauncher extends Thread {
		private ProgressDialog mProgressDialog;
		private Bitmap mImageBitmap;

		public SaveImageLauncher(Bitmap imageBitmap) {
			mImageBitmap = imageBitmap;
			mProgressDialog = new ProgressDialog(LocationDetailActivity.this);
			mProgressDialog.setTitle(R.string.saving);
			mProgressDialog.setMessage(getString(R.string.wait_a_sec));
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling only closes the dialog; the thread keeps writing and still shows the
			// result alert.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
				}
			});
		}

		@Override
		public void run() {
			LocationDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.show();
				}
			});

			final MyApplication myApp = (MyApplication) getApplication();
			final File rootsd = Environment.getExternalStorageDirectory();
			final File appFolder = new File(rootsd.getAbsolutePath()
					+ File.separator
					+ myApp.EXTERNAL_STORAGE_FOLDER);
			// Each save gets a fresh random ten-character name with a .png suffix inside the app
			// folder.
			final File fileToSaveImage = new File(appFolder,
					StringHelper.randomString(10) + ".png");

			boolean success = false;

			try {
				// If the app folder does not exist, FileOutputStream throws FileNotFoundException,
				// which is caught and reported as a failed save.
				final FileOutputStream out = new FileOutputStream(
						fileToSaveImage);
				// PNG is lossless, so the quality value 70 has no effect on the output.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				// Becomes true only once the stream is flushed and closed; an exception at any
				// earlier step leaves it false.
				success = true;

				// On KitKat and later only the new file is scanned; earlier versions get a
				// media-mounted broadcast for the whole folder so the gallery picks up the image.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + fileToSaveImage);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);
				} else {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
							.parse("file://" + appFolder)));
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Both branches dismiss the progress dialog before showing the outcome alert.
			if (success) {
				LocationDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(LocationDetailActivity.this)
								.setTitle(R.string.photo_was_saved)
								.setPositiveButton(R.string.ok, null).show();
					}
				});
			} else {
				LocationDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(LocationDetailActivity.this)
								.setTitle(R.string.photo_cannot_saved)
								.setPositiveButton(R.string.ok, null).show();
					}
				});
			}
		}
	}
}

/*
 * Tests the product-code scanner screen, which hands scanning to an outside barcode app and looks
 * up the code it returns. Before each test, a resolve entry for the SCAN intent is registered, so
 * the screen finds an installed scanner. scan then taps the button, takes the request intent and
 * answers it as the scanner app would. The outcome is either a product detail intent, an alert, or
 * a message on the screen, depending on the code and on any backend failure set up first.
 */
package com.garronia.module.info_scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.module.product_feed.Detail01Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.garronia.module.PlaceScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoScanner01ActivityTest extends AppHarness {

	private InfoScanner01Activity screen;

	/** The barcode scanner app is installed, so IntentIntegrator starts it. */
	@Before
	public void openScanner() throws Exception {
		// The ResolveInfo needs an ActivityInfo with package and class name, or the package
		// manager has no activity to resolve the SCAN intent to.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		screen = open(tab("Scanner"));
	}

	/** Taps Scan; the scanner app answers with this code (null: the user backed out). */
	private void scan(String code) throws Exception {
		screen.findViewById(R.id.btnScanner).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android", request.intent.getPackage());
		// startActivityForResult also puts the launch on the plain started-activity queue;
		// dropping it here means later getNextStartedActivity calls see only what the result
		// caused.
		shadowOf(screen).getNextStartedActivity();
		if (code == null) {
			// RESULT_CANCELED with no data stands for the user backing out of the scanner.
			shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		}
		// settle lets the lookup request and the UI work it posts finish before the assertions
		// run.
		settle(app);
	}

	@Test
	public void scannedCodeOpensItsProduct() throws Exception {
		assertEquals("Scan a product code", text(screen, R.id.lblScanLabel));
		// The code "GD-001" resolves to product 13, which is sent to the detail screen as a
		// parcelable extra.
		scan("GD-001");
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Detail01Activity.class.getName(), detail.getComponent().getClassName());
		Product product = detail.getParcelableExtra("product");
		assertEquals(13, product.id);
		assertEquals("Bluetooth speaker", product.name);
	}

	@Test
	public void noCodeUnknownCodeAndClosedShop() throws Exception {
		scan(null);
		assertEquals(screen.getString(R.string.not_found_info_match_qrcode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An unknown code puts the backend's message in lblMess, makes it visible, and starts no
		// activity.
		scan("0000000000000");
		assertEquals("No product matches this code.",
				text(screen, R.id.lblMess));
		assertTrue(screen.findViewById(R.id.lblMess).isShown());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// From here on the scanToGetInformation call answers with error code 4003 and this
		// message, which the screen shows as an alert instead of opening a product.
		backend.fail("scanToGetInformation", "4003", "This shop is closed at the moment.");
		scan("GD-001");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This shop is closed at the moment.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}

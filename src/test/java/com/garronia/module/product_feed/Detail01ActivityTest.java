/*
 * Checks the product detail screen in its two ways of opening: with a product already in the
 * intent, or with a ref id that makes the screen fetch the product itself. The tests read the
 * labels, the image pager, the HTML loaded into the web view and the contact dialog. They use the
 * backend's record of served calls to tell whether a fetch happened. The last test counts
 * add-to-cart taps on the server's cart and follows the badge to the cart screen.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.model.ServerResponse;
import com.garronia.view.CartView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Detail01ActivityTest extends ShopScreens {

	/**
	 * Opens the screen by ref id and waits until the scroll view is visible, which is the test's
	 * signal that the fetched product has been shown.
	 */
	private static Detail01Activity byRefId(int id) throws Exception {
		final Detail01Activity screen = start(Detail01Activity.class, new Intent().putExtra("ref_id", id));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE;
			}
		});
		return screen;
	}

	@Test
	public void aFeedsProductShowsGalleryPricesDetailAndTheContactDialog() throws Exception {
		final Product[] product = new Product[1];
		// The product is first fetched the way a feed would hold it, so that it can be passed in
		// the intent.
		Product.getByID(app, 2, new Product.OnResponseGetInfoListener() {
			@Override
			public void onGetListener(Product p, ServerResponse error) {
				product[0] = p;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return product[0] != null;
			}
		});
		// Clearing the served-call record here lets the later check prove that the screen used the
		// intent's product instead of fetching it again.
		backend.served.clear();
		Detail01Activity screen = start(Detail01Activity.class, new Intent().putExtra("product", product[0]));

		assertEquals("Linen shirt", text(screen, R.id.lblName));
		assertEquals("Price: THB990", text(screen, R.id.lblPrice));
		TextView normal = (TextView) screen.findViewById(R.id.lblNormalPrice);
		assertEquals("(THB1,290)", normal.getText().toString());
		// The normal price must be drawn with the strike-through paint flag.
		assertTrue((normal.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(3, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(R.id.webViewDetail))
				.getLastLoadDataWithBaseURL().data.contains("<b>Linen shirt</b>"));
		assertFalse(backend.served.contains("productByID"));

		screen.findViewById(R.id.btnContact2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please remember product code: CL-002 for contact sales", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aRefIdFetchesTheProductAndAPriceOfZeroOrNoneHidesThePrice() throws Exception {
		// Ref id 13 has a price, so the price block stays visible and the fetch shows up in the
		// served calls.
		Detail01Activity screen = byRefId(13);
		assertEquals("Bluetooth speaker", text(screen, R.id.lblName));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.priceLayout).getVisibility());
		assertTrue(backend.served.contains("productByID"));

		// Ref id 18 is the zero-price case, which is expected to hide the price block.
		screen = byRefId(18);
		assertEquals("Handmade vase (price on request)", text(screen, R.id.lblName));
		assertEquals(View.GONE, screen.findViewById(R.id.priceLayout).getVisibility());

		// A product without a promotion price (JSON null) is shown, with the price hidden.
		backend.data.getJSONArray("products").getJSONObject(16).put("price_promotion", JSONObject.NULL);
		screen = byRefId(17);
		assertEquals("Bamboo cutting board", text(screen, R.id.lblName));
		assertEquals(View.GONE, screen.findViewById(R.id.priceLayout).getVisibility());
	}

	@Test
	public void addToCartCountsOnTheServersCartAndTheBadgeOpensTheCart() throws Exception {
		// Registers the click sound's resource with Robolectric's media player, which plays only
		// sources it has media info for; the info gives the sound a 100 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.click_sound),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// Two of product 3 start the cart, so each add of product 1 raises the badge by one: 3,
		// then 4.
		putInCart(3, 2);
		Detail01Activity screen = byRefId(1);

		((ViewGroup) screen.findViewById(R.id.viewBothButton)).getChildAt(0).performClick();
		assertEquals("Cotton T-shirt was added to your cart.", text(screen, R.id.lblNotiMessage));
		// The badge count changes only after the server's cart answers, so it is awaited rather
		// than asserted at once.
		waitForText(screen, R.id.lblTotalQuantity, "3");
		((ViewGroup) screen.findViewById(R.id.viewBothButton)).getChildAt(0).performClick();
		waitForText(screen, R.id.lblTotalQuantity, "4");

		// The badge is the quantity label's grandparent, a CartView whose click opens the cart
		// screen.
		View badge = (View) screen.findViewById(R.id.lblTotalQuantity).getParent().getParent();
		assertTrue(badge instanceof CartView);
		badge.performClick();
		assertEquals(ProductCartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Runs each product feed layout variant through the same path: open it as a menu tab for category
 * 1, wait for the first page, tap the second product, then scroll to the end and wait for the next
 * page. items() finds whichever container the variant uses, and shown() counts its products in the
 * way that container allows. A separate test checks the computed cell height of layout 06.
 */
package com.garronia.module.product_feed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.Product;

import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductFeedActivitiesTest extends ShopScreens {

	/** The variant as a menu tab for category 1 opens it (LineMenuLayoutActivity's extras). */
	private static Activity open(String variant) throws Exception {
		// The class name is built from the variant string, so each variant must be named
		// ProductFeed followed by the variant and Activity, in this package.
		return open(new Intent().setClassName("com.garronia.app", ProductFeedActivitiesTest.class.getPackage().getName()
				+ ".ProductFeed" + variant + "Activity").putExtra("layout_code", "Detail01").putExtra("layout_name", "Products")
				.putExtra("layout_param", "{\"category\":\"1\"}"));
	}

	private static ViewGroup items(Activity screen) {
		View grid = screen.findViewById(R.id.grid);
		// Tries the grid id, then the list view, then the grid view; a variant with none of these
		// ids gives null.
		return (ViewGroup) (grid != null ? grid : screen.findViewById(R.id.listView) != null
				? screen.findViewById(R.id.listView) : screen.findViewById(R.id.gridView));
	}

	/** The products shown: the adapter's count, or the staggered grid's children (one per item). */
	private static int shown(ViewGroup items) {
		return items instanceof AdapterView ? ((AdapterView<?>) items).getAdapter().getCount() : items.getChildCount();
	}

	private static void waitForShown(final ViewGroup items, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(items) == count;
			}
		});
	}

	@Test
	public void eachVariantShowsPagesOfTheCategoryAndOpensTheTappedProduct() throws Exception {
		// A preset cached cart of quantity 3 lets each screen's badge be checked without a server
		// cart.
		MyApplication.cart = new Cart();
		MyApplication.cart.total_quantity = 3;
		for (String variant : new String[] { "01", "02", "04", "05", "06", "07", "08", "09", "10", "11" }) {
			Activity screen = open(variant);
			ViewGroup items = items(screen);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Requiring more than one child as well as a full page makes sure the row at
					// index 1 exists before it is tapped.
					return shown(items(screen)) >= MyApplication.PER_PAGE && items(screen).getChildCount() > 1;
				}
			});
			assertEquals(variant, "3", text(screen, R.id.lblTotalQuantity));
			assertTrue(variant, joinedTexts(items.getChildAt(1)).startsWith("Linen shirt|"));

			// Adapter views deliver taps through their item click listener, so performItemClick is
			// used for them; other containers take a click on the child itself.
			if (items instanceof AdapterView) {
				((AdapterView<?>) items).performItemClick(items.getChildAt(1), 1, 0);
			} else {
				items.getChildAt(1).performClick();
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(variant, Detail01Activity.class.getName(), next.getComponent().getClassName());
			// Position 1 is expected to open product 2.
			assertEquals(variant, 2, ((Product) next.getParcelableExtra("product")).id);

			// The end of the list asks for the next page: the category's last two products.
			if (items instanceof AbsListView) {
				((AbsListView) items).setSelection(MyApplication.PER_PAGE - 1);
			} else {
				// Scrolling far past the end reaches the bottom of any container that is not a
				// list.
				items.scrollTo(0, 100000);
			}
			// A count of 12 can only be reached once the next page has been appended to the first.
			waitForShown(items, 12);
		}
	}

	@Test
	public void feed06CellsKeepTheirComputedHeight() throws Exception {
		Activity screen = open("06");
		ViewGroup items = items(screen);
		waitForShown(items, MyApplication.PER_PAGE);
		// Idling the main looper runs the pending layout pass, so the cell has its final height.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The height is the screen width divided by 1.5 and truncated: a width of 480 px gives
		// 320.
		assertEquals((int) (ScreenDeviceHelper.width(screen) / 1.5f), items.getChildAt(0).getHeight());
	}
}

/*
 * Tests the product category screens. Each variant opens from its tab, shows a cart quantity of 2
 * from the item put in the cart, and lists Clothing, Gadgets and Home in that order. A tap on
 * Gadgets opens the paired product feed with layout code Detail01 and category 2. A tab whose
 * layout holds one category skips the category screen and goes straight to the product feed.
 */
package com.garronia.module.product_category;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garronia.app.R;
import com.garronia.model.ProductCategory;
import com.garronia.module.product_feed.ProductFeed02Activity;
import com.garronia.module.product_feed.ShopScreens;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductCategoryActivitiesTest extends ShopScreens {

	@Test
	public void eachVariantShowsTheTabsCategoriesAndOpensTheNextCodeWithTheTappedOne() throws Exception {
		// Two of product 3 make the cart quantity label read 2 on every variant.
		putInCart(3, 2);

		// Each row pairs a category variant with the product feed it opens and the tab that shows
		// it.
		String[][] variants = { { "01", "ProductFeed01", "Shop" }, { "03", "ProductFeed04", "Categories 3" },
				{ "04", "ProductFeed05", "Categories 4" }, { "05", "ProductFeed06", "Categories 5" },
				{ "06", "ProductFeed07", "Categories 6" }, { "07", "ProductFeed08", "Categories 7" } };
		for (String[] v : variants) {
			Activity screen = open(tab(v[2]));
			assertEquals("ProductCategory" + v[0] + "Activity", screen.getClass().getSimpleName());
			// Variant 01 uses a grid view, 07 a list view, and the others a plain grid container.
			ViewGroup items = (ViewGroup) screen.findViewById(v[0].equals("01") ? R.id.gridView
					: v[0].equals("07") ? R.id.listView : R.id.grid);
			waitForChildren(items, 3);
			waitForText(screen, R.id.lblTotalQuantity, "2");
			assertTrue(v[0], joinedTexts(items.getChildAt(0)).startsWith("Clothing|"));
			assertTrue(v[0], joinedTexts(items.getChildAt(1)).startsWith("Gadgets|"));
			assertTrue(v[0], joinedTexts(items.getChildAt(2)).startsWith("Home|"));

			// Adapter views take a tap by position through performItemClick, while plain
			// containers get a click on the child itself.
			if (items instanceof AdapterView) {
				((AdapterView<?>) items).performItemClick(items.getChildAt(1), 1, 0);
			} else {
				items.getChildAt(1).performClick();
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(v[0], "com.garronia.module.product_feed." + v[1] + "Activity", next.getComponent().getClassName());
			assertEquals("Detail01", next.getStringExtra("layout_code"));
			// Gadgets is the second row and carries category id 2.
			assertEquals(2, ((ProductCategory) next.getParcelableExtra("category")).id);
		}
	}

	@Test
	public void aTabWithOneCategoryOpensItsProductsStraightAway() throws Exception {
		Intent next = tab("Gadgets");
		assertEquals(ProductFeed02Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("Detail01", next.getStringExtra("layout_code"));
		// The layout parameter is JSON that holds the category id as a string.
		assertEquals("2", new org.json.JSONObject(next.getStringExtra("layout_param")).getString("category"));
	}
}

/*
 * Runs one check against both category layouts: variant "01" shows categories in a grid and "02"
 * in a list. Each pass opens the tab, waits for both categories, taps "Help", and checks the feed
 * class started, its layout code and the category id passed along.
 */
package com.garronia.module.information_category;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.garronia.ContentHarness;
import com.garronia.app.R;
import com.garronia.model.InformationCategory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InformationCategoryTest extends ContentHarness {

	@Test
	public void categoriesOfTheTabAreShownAndATapOpensTheirFeed() throws Exception {
		String[][] variants = { { "Information", "01", "InformationCategory01Activity", "InformationFeed01Activity" },
				{ "Information List", "02", "InformationCategory02Activity", "InformationFeed02Activity" } };
		for (String[] v : variants) {
			Activity categories = open(tab(v[0]));
			assertEquals(v[2], categories.getClass().getSimpleName());
			waitShown(categories, "About the shop");
			waitShown(categories, "Help");

			// The second field of the variant picks the container, because the two layouts use
			// different view ids.
			ViewGroup items = (ViewGroup) categories.findViewById(v[1].equals("01") ? R.id.gridView : R.id.listView);
			tap(items, "Help");
			Intent feed = nextStarted(categories);
			assertEquals("com.garronia.module.information_feed." + v[3], feed.getComponent().getClassName());
			assertEquals("InformationDetail01", feed.getStringExtra("layout_code"));
			// The "Help" category has id 2 in the stub data.
			assertEquals(2, ((InformationCategory) feed.getParcelableExtra("category")).id);
		}
	}
}

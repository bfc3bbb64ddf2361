/*
 * Covers the information feed and detail screens. The first test walks each tab from category to
 * feed to detail. It checks that the feed fetches its next page when scrolled to the end, and that
 * the detail shows a three-page pager and HTML in the theme's text colour. The second test opens a
 * detail directly as a tab and then from a push-notification intent built by openShop.
 */
package com.garronia.module.information_feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garronia.ContentHarness;
import com.garronia.app.R;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationFeedTest extends ContentHarness {

	/**
	 * Reads the HTML from the most recent loadDataWithBaseURL call on the detail's WebView.
	 */
	private static String html(Activity detail) {
		return shadowOf((WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void eachFeedPagesAndOpensTheDetailInTheThemeColours() throws Exception {
		for (String tab : new String[] { "Information", "Information List" }) {
			Activity categories = open(tab(tab));
			waitShown(categories, "About the shop");
			tap((ViewGroup) categories.findViewById(tab.equals("Information") ? R.id.gridView : R.id.listView), "About the shop");
			// Clearing the served log just before the feed opens means the count below holds only
			// the feed's own requests.
			backend.served.clear();
			Activity feed = open(nextStarted(categories));
			waitShown(feed, "About us");

			final ListView list = (ListView) feed.findViewById(R.id.listView);
			// Each try jumps to the last row, which makes the list ask for the next page, and
			// repeats until "Privacy" from that page is shown.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					list.setSelection(list.getCount() - 1);
					return shown(list, "Privacy") != null;
				}
			});
			// Exactly two "information" requests: the first page and the one page loaded by the
			// scroll.
			assertEquals(2, Collections.frequency(backend.served, "information"));

			list.setSelection(0);
			waitShown(feed, "About us");
			tap(list, "About us");
			Activity detail = open(nextStarted(feed));
			assertEquals(InformationDetail01Activity.class, detail.getClass());
			assertEquals("About us", text(detail, R.id.lblName));
			assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
			assertTrue(html(detail), html(detail).contains("color: #424242;}"));
		}
	}

	@Test
	public void detailOpensAsATabAndFromAPush() throws Exception {
		Activity about = open(tab("About Us"));
		waitShown(about, "About us");
		assertTrue(html(about).contains("We are a small family shop"));

		// The push extras are notification type 4 and item id 21; openShop returns the intent to
		// start for them.
		Intent push = openShop(new Intent().putExtra("notification_type", 4).putExtra("notification_item_id", 21));
		Activity pushed = open(push);
		waitShown(pushed, "Which payments do you take?");
		// Both the tab and the push load their item by id, giving two informationByID requests.
		assertEquals(2, Collections.frequency(backend.served, "informationByID"));
	}
}

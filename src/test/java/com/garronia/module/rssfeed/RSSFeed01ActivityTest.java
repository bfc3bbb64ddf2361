/*
 * Runs the RSS screens under the social harness. For each of the three feed tabs it waits for five
 * rows, checks the first row's text fields, then taps the second row and checks the website screen
 * it starts. A second test points the feed at an address that never answers and checks the failure
 * message.
 */
package com.garronia.module.rssfeed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.module.SocialHarness;
import com.garronia.module.website.WebsiteActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** RSSFeed01 to 03 differ only by their row layout (02 shows no description). */
public class RSSFeed01ActivityTest extends SocialHarness {

	@Test
	public void feedItemsShowAndTapOpensTheirLink() throws Exception {
		for (String name : new String[] { "RSS", "RSS 2", "RSS 3" }) {
			Activity activity = open(tab(name));
			ListView list = list(activity);
			waitForRows(list, 5);
			View first = row(list, 0);
			assertEquals("Rainy season collection now in store", text(first, R.id.lblTitle));
			assertEquals("1 hour ago", text(first, R.id.lblDate));
			// Only layouts whose row has a description view get this check, since findViewById
			// returns null on the others.
			if (first.findViewById(R.id.lblDescription) != null) {
				assertEquals("Bags, umbrellas and boots for the wet months, in every branch from today.",
						text(first, R.id.lblDescription));
			}

			// Row 1 is tapped, so its link and title, not row 0's, must travel in the extras.
			list.performItemClick(row(list, 1), 1, 0);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebsiteActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("https://www.example.com/news/104", next.getStringExtra("website_url"));
			assertEquals("Siam Square store opens", next.getStringExtra("layout_name"));
		}
	}

	@Test
	public void feedThatDoesNotAnswerShowsNetworkFailed() throws Exception {
		// nothing listens on port 1
		Intent intent = tab("RSS").putExtra("layout_param", "{\"url\":\"http://127.0.0.1:1/rss/demo.xml\"}");
		assertEquals("Network unavailable. Please check your connection and try again.", failedMessage(open(intent)));
	}
}

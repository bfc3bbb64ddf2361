/*
 * Opens a post's detail screen the way a user would: start the feed, tap row 1, and pass the
 * intent that tap started into start so the detail screen gets the same extras. It then checks the
 * post row, the first page of comments, and that scrolling to the end adds the next page.
 */
package com.garronia.module.facebook;

import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.module.SocialHarness;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FacebookDetailActivityTest extends SocialHarness {

	@Test
	public void postShowsAboveItsCommentsPageByPage() throws Exception {
		Facebook01Activity feed = start(Facebook01Activity.class, tab("Facebook"));
		waitForRows(list(feed), 17);
		list(feed).performItemClick(row(list(feed), 1), 1, 0);
		FacebookDetailActivity detail = start(FacebookDetailActivity.class, shadowOf(feed).getNextStartedActivity());
		ListView list = list(detail);

		// the post, a separator, then 10 comments a page
		waitForRows(list, 12);
		assertEquals("New arrivals for the rainy season are on the shelves.", text(row(list, 0), R.id.lblText));
		assertEquals("12 comments", text(row(list, 0), R.id.lblCommentCount));
		assertEquals("Nok Srisuk", text(row(list, 2), R.id.lblName));
		assertEquals("Looks great!", text(row(list, 2), R.id.lblText));
		assertEquals("20 minutes ago", text(row(list, 2), R.id.lblDate));

		scrollToEnd(list);
		// 12 rows grow to 14, so the second comment page adds two comments and row 13 is the last.
		waitForRows(list, 14);
		assertEquals("See you on Saturday!", text(row(list, 13), R.id.lblText));
		assertEquals("3 likes", text(row(list, 13), R.id.lblLikeCount));
	}
}

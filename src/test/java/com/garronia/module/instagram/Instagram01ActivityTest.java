/*
 * Tests the Instagram feed screen against the stub backend and counts the requests served for the
 * Instagram host. An account given by name first needs a lookup and then the media, which makes
 * two calls. A numeric account skips the lookup, which makes one call. An unknown name ends in the
 * not-found message.
 */
package com.garronia.module.instagram;

import android.content.Intent;
import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.module.SocialHarness;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Instagram01ActivityTest extends SocialHarness {

	private int instagramCalls() {
		// Counts log entries exactly equal to the host name, so each request adds one.
		return Collections.frequency(backend.served, "api.instagram.com");
	}

	@Test
	public void accountNameIsLookedUpThenImagePostsPageOn() throws Exception {
		ListView list = list(start(Instagram01Activity.class, tab("Instagram")));
		// 10 media a page, of which one is a video and left out
		waitForRows(list, 9);
		assertEquals(2, instagramCalls());
		assertEquals("Demo Shop", text(row(list, 0), R.id.lblUsername));
		assertEquals("Rainy season bags are here", text(row(list, 0), R.id.lblCaption));
		assertEquals("1 like", text(row(list, 0), R.id.lblLikeCount));
		assertEquals("1 hour ago", text(row(list, 0), R.id.lblCreatedTime));
		assertEquals("10 likes", text(row(list, 1), R.id.lblLikeCount));

		scrollToEnd(list);
		// 9 rows grow to 11, so the second page adds two image posts and row 10 is the last.
		waitForRows(list, 11);
		assertEquals("Our very first photo", text(row(list, 10), R.id.lblCaption));
	}

	@Test
	public void numericAccountIsUsedAsTheUserId() throws Exception {
		// Overriding layout_param sets the account to an all-digit value, which the screen uses as
		// the user id without a lookup.
		Intent intent = tab("Instagram").putExtra("layout_param", "{\"account\":\"3141592\"}");
		waitForRows(list(start(Instagram01Activity.class, intent)), 9);
		assertEquals(1, instagramCalls());
	}

	@Test
	public void unknownAccountShowsNotFound() throws Exception {
		Intent intent = tab("Instagram").putExtra("layout_param", "{\"account\":\"nobodyhere\"}");
		assertEquals("Not found instagram account!", failedMessage(start(Instagram01Activity.class, intent)));
	}
}

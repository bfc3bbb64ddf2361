/*
 * Drives the Facebook page feed screen from the "Facebook" tab and waits for its list to fill from
 * the stub backend. It then checks row texts, the next page loading on scroll, and the intents
 * that taps start. A picture tap opens a web page, a video player or a full-screen image depending
 * on the post, while a row tap opens the detail screen with the post and an access token. One test
 * records a visitor's post id before opening. Another changes the app secret so the server refuses
 * the keys, then restores it and retries.
 */
package com.garronia.module.facebook;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.model.FacebookFeed;
import com.garronia.model.da.FBPagePostDA;
import com.garronia.module.SocialHarness;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.FullScreenImageActivity;
import com.garronia.single_theme.YoutubePlayerActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class Facebook01ActivityTest extends SocialHarness {

	private Facebook01Activity open() throws Exception {
		return start(Facebook01Activity.class, tab("Facebook"));
	}

	/**
	 * Clicks the picture view in the given row, then takes the next intent off the shadow's
	 * started-activity queue; that call removes the intent it returns, so back-to-back taps each
	 * read the intent their own tap started.
	 */
	private Intent tapPicture(Facebook01Activity activity, int position) {
		row(list(activity), position).findViewById(R.id.imgPicture).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pagePostsShowAndTheNextPageFollows() throws Exception {
		ListView list = list(open());
		// 20 posts a page; an event, a status with only a story and a visitor's post are left out.
		waitForRows(list, 17);
		assertEquals("Demo Shop", text(row(list, 0), R.id.lblName));
		assertEquals("Good morning! The shop opens at 9:00 today.", text(row(list, 0), R.id.lblText));
		assertEquals("35 minutes ago", text(row(list, 0), R.id.lblDate));
		assertEquals("1 comment", text(row(list, 0), R.id.lblCommentCount));
		assertEquals("12 comments", text(row(list, 1), R.id.lblCommentCount));
		assertEquals("8 likes", text(row(list, 1), R.id.lblLikeCount));
		assertEquals("How to choose a bag", text(row(list, 2), R.id.lblCaption));

		// Reaching the last row asks for the next page: 17 rows grow to 20, so that page adds 3
		// shown posts and row 19 is the last of them.
		scrollToEnd(list);
		waitForRows(list, 20);
		assertEquals("Where it all started: our first shop.", text(row(list, 19), R.id.lblText));
	}

	@Test
	public void pictureTapOpensByTypeAndRowTapOpensThePost() throws Exception {
		Facebook01Activity activity = open();
		ListView list = list(activity);
		waitForRows(list, 17);

		// Positions 2, 3 and 1 are a link post, a video post and a photo post, so the three taps
		// cover each picture route in turn.
		Intent link = tapPicture(activity, 2);
		assertEquals(WebsiteActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("https://www.example.com/blog/guide", link.getStringExtra("website_url"));
		Intent video = tapPicture(activity, 3);
		assertEquals(YoutubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("dQw4w9WgXcQ", video.getStringExtra("videoID"));
		Intent photo = tapPicture(activity, 1);
		assertEquals(FullScreenImageActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("https://graph.facebook.com/770001/picture?type=normal", photo.getStringExtra("image_url"));

		// performItemClick goes through the list's item click listener, the same path as a real
		// row tap, with position 1 and id 0.
		list.performItemClick(row(list, 1), 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100200300_9099", ((FacebookFeed) detail.getParcelableExtra("feed")).id);
		assertNotNull(detail.getStringExtra("access_token"));
	}

	@Test
	public void visitorsPostShowsOnceListedForTheShop() throws Exception {
		// Storing this post id with the app before the screen opens keeps that visitor's post in
		// the feed: rows rise from 17 to 18 and the post lands at position 2.
		FBPagePostDA.addPostID(app, "100200300_9150", 4);
		ListView list = list(open());
		waitForRows(list, 18);
		assertEquals("Bank Chaiyo", text(row(list, 2), R.id.lblName));
		assertEquals("Do you ship to Chiang Mai?", text(row(list, 2), R.id.lblText));
	}

	@Test
	public void refusedAppKeysShowTheServerErrorUntilRetried() throws Exception {
		// The backend data is changed in place, so the screen's first request already meets the
		// mismatched secret and shows the failure message.
		backend.data.getJSONObject("facebook").put("app_secret", "another-secret");
		Facebook01Activity activity = open();
		assertEquals("Server error. Please try again later.", failedMessage(activity));

		// With the secret restored, clicking the second child of the failed layout makes the
		// screen load again and reach the normal 17 rows.
		backend.data.getJSONObject("facebook").put("app_secret", "facebook-app-secret");
		((ViewGroup) activity.findViewById(R.id.networkFailedLayout)).getChildAt(1).performClick();
		waitForRows(list(activity), 17);
	}
}

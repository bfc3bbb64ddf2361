/*
 * Runs each Twitter timeline test on both tab layouts through the social harness. The first test
 * waits for a full page of 20 tweets and checks names, relative dates and counts, then scrolls to
 * the end and expects two more rows. The second taps the media, link and multi-link views and a
 * row body, and checks which screen each starts and with what extras. The third changes the
 * consumer secret held by the backend, expects the network-failed screen, restores the secret and
 * retries.
 */
package com.garronia.module.twitter;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garronia.app.R;
import com.garronia.module.SocialHarness;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.FullScreenImageActivity;
import com.garronia.stub.Backend;

import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Twitter01 and Twitter02 differ only by their row layout: each test runs on both. */
public class Twitter01ActivityTest extends SocialHarness {

	private static final String[] TABS = { "Twitter", "Twitter 2" };

	/**
	 * Clicks the view with the given id inside the row at that position and returns the activity
	 * it started, read from the activity's shadow, or null if nothing was started.
	 */
	private static Intent tap(Activity activity, int position, int id) {
		row(list(activity), position).findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void timelineShowsTweetsAndOlderOnesByMaxId() throws Exception {
		// a Thai phone reads the service's English dates too
		Locale.setDefault(new Locale("th", "TH"));
		for (String name : TABS) {
			ListView list = list(open(tab(name)));
			waitForRows(list, 20);
			assertEquals("Demo Shop", text(row(list, 0), R.id.lblName));
			assertEquals("Good morning from Demo Shop! We open at 9:00 today.", text(row(list, 0), R.id.lblText));
			assertEquals("12 minutes ago", text(row(list, 0), R.id.lblDate));
			assertEquals("5 Retweets", text(row(list, 1), R.id.lblRetweetCount));
			assertEquals("3 Favorites", text(row(list, 1), R.id.lblFavoriteCount));

			// the next page starts below the last tweet shown, without repeating it
			scrollToEnd(list);
			waitForRows(list, 22);
			// Row 20 is the first tweet of the second page, so the first page's last tweet (row
			// 19) is not shown twice.
			assertEquals("Where it all started: our first shop in 2012.", text(row(list, 20), R.id.lblText));
		}
	}

	@Test
	public void mediaAndLinksOpenFullScreenWebsiteOrTheLinkList() throws Exception {
		for (String name : TABS) {
			Activity activity = open(tab(name));
			ListView list = list(activity);
			waitForRows(list, 20);

			Intent media = tap(activity, 1, R.id.imgTweet);
			assertEquals(FullScreenImageActivity.class.getName(), media.getComponent().getClassName());
			assertEquals(Backend.BASE + "/images/social/tw_arrivals.png", media.getStringExtra("image_url"));
			Intent link = tap(activity, 3, R.id.imgLink);
			assertEquals(WebsiteActivity.class.getName(), link.getComponent().getClassName());
			assertEquals("https://t.co/aB12cD34", link.getStringExtra("website_url"));

			// Row 9's link button carries several links, so it starts the link list, which is then
			// built from that intent.
			TwitterLinkActivity links = start(TwitterLinkActivity.class, tap(activity, 9, R.id.imgLink));
			assertEquals("example.com/shop/leather", text(row(list(links), 1), R.id.lblDisplay));
			list(links).performItemClick(row(list(links), 1), 1, 0);
			assertEquals("https://t.co/iJ90kL12", shadowOf(links).getNextStartedActivity().getStringExtra("website_url"));

			// Tapping a row body starts an intent whose data is a twitter: status address with
			// that tweet's id.
			list.performItemClick(row(list, 0), 0, 0);
			assertEquals("twitter://status?status_id=1790000000000000100",
					shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void refusedConsumerKeyShowsNetworkFailedUntilRetried() throws Exception {
		// With a secret other than the one restored below, the first load ends on the
		// network-failed screen; failedMessage is called for its checks only.
		backend.data.getJSONObject("twitter").put("consumer_secret", "another-secret");
		Activity activity = open(tab("Twitter"));
		failedMessage(activity);

		backend.data.getJSONObject("twitter").put("consumer_secret", "twitter-consumer-secret");
		((ViewGroup) activity.findViewById(R.id.networkFailedLayout)).getChildAt(1).performClick();
		waitForRows(list(activity), 20);
	}
}

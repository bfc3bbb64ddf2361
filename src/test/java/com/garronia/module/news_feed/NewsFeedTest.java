/*
 * Exercises the news feed screens and the news detail. The first test walks seven feed tabs,
 * expecting NewsFeed02 to NewsFeed08 in order, and scrolls each to its end so a second page loads.
 * It then opens the detail for an item on that page. Other tests check the detail's gallery,
 * colour, HTML and contact dialog. They also check a push notification that fetches one item by id
 * and shows it as plain text, and the failed-network layout with its retry and a closed-shop
 * message.
 */
package com.garronia.module.news_feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.ContentHarness;
import com.garronia.app.R;
import com.garronia.model.News;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends ContentHarness {

	@Test
	public void eachNewsFeedShowsPagesAndOpensTheDetail() throws Exception {
		String[] feeds = { "News", "News Grid", "News Pairs", "News Column", "News Tiles", "News Small Tiles", "News List" };
		for (int f = 0; f < feeds.length; f++) {
			Intent intent = tab(feeds[f]);
			// The served log is cleared before opening, so the count below covers only this feed's
			// requests.
			backend.served.clear();
			Activity feed = open(intent);
			// f + 2 maps index 0 to NewsFeed02 and index 6 to NewsFeed08.
			assertEquals("NewsFeed0" + (f + 2) + "Activity", feed.getClass().getSimpleName());
			waitShown(feed, "Grand opening of our new branch");

			// The end of the first (full) page loads the second, shorter one; that is the last.
			final ViewGroup items = (ViewGroup) feed.findViewById(feed.findViewById(R.id.grid) != null ? R.id.grid : R.id.listView);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// A ListView pages when its last row is selected; any other container is
					// scrolled to the largest offset. Each poll repeats the scroll until the
					// second page's item shows.
					if (items instanceof ListView) {
						((ListView) items).setSelection(((ListView) items).getCount() - 1);
					} else {
						items.scrollTo(0, Integer.MAX_VALUE);
					}
					return shown(items, "Year-end clearance") != null;
				}
			});
			// Exactly two news requests are allowed, one per page; more would mean the feed kept
			// asking after the shorter last page.
			assertEquals(feeds[f], 2, Collections.frequency(backend.served, "news"));

			tap(items, "Year-end clearance");
			Intent detail = nextStarted(feed);
			assertEquals(Detail01Activity.class.getName(), detail.getComponent().getClassName());
			assertEquals("Year-end clearance", ((News) detail.getParcelableExtra("news")).name);
		}
	}

	@Test
	public void newsDetailShowsGalleryNameDateAndHtmlAndOffersContact() throws Exception {
		Activity feed = open(tab("News"));
		waitShown(feed, "Grand opening of our new branch");
		tap((ViewGroup) feed.findViewById(R.id.listView), "Grand opening of our new branch");
		Detail01Activity detail = (Detail01Activity) open(nextStarted(feed));

		assertEquals("Grand opening of our new branch", text(detail, R.id.lblName));
		assertEquals(0xFF1A237E, ((TextView) detail.findViewById(R.id.lblName)).getCurrentTextColor());
		assertEquals("Created: 2026-11-30 09:00:00", text(detail, R.id.lblPrice));
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
		String html = shadowOf((WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
		// The detail HTML is loaded with a base URL, so the shadow keeps the last data; the check
		// looks for the colour rule and the tel link.
		assertTrue(html, html.contains("color: #424242;}") && html.contains("call <a href=\"tel:021234567\">"));

		Button contact = (Button) detail.findViewById(R.id.btnContact);
		assertEquals("Contact us", contact.getText().toString());
		contact.performClick();
		// Each click on the contact button opens the dialog again: its positive button dials and
		// its neutral button mails.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.parse("tel:021234567"), nextStarted(detail).getData());
		contact.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The mail intent is wrapped in an outer intent and read back from EXTRA_INTENT.
		Intent mail = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sales@example.com", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void pushedNewsIsFetchedByIdAndShownAsPlainText() throws Exception {
		// Turning off HTML detail for the shop at index 3 makes the detail show the raw text in a
		// label and hide the web view.
		backend.data.getJSONArray("shops").getJSONObject(3).put("enable_html_detail", 0);
		// Notification type 2 with item id 5 yields an intent carrying ref_id 5, which the detail
		// uses to fetch that one item.
		Intent push = openShop(new Intent().putExtra("notification_type", 2).putExtra("notification_item_id", 5));
		assertEquals(5, push.getIntExtra("ref_id", 0));
		Detail01Activity detail = (Detail01Activity) open(push);

		waitShown(detail, "Meet the designers");
		assertTrue(backend.served.contains("newsByID"));
		assertTrue(text(detail, R.id.lblDescription).startsWith("<p>Meet the designers."));
		assertEquals(View.GONE, detail.findViewById(R.id.webViewDetail).getVisibility());
	}

	@Test
	public void feedWithoutTheServerShowsNetworkFailedAndRetryLoadsAndClosedShopIsSaid() throws Exception {
		Intent intent = tab("News Grid");
		String host = app.API_HOSTNAME;
		// Nothing answers on port 1 of the loopback address, so the first load fails and the
		// network-failed layout appears.
		app.API_HOSTNAME = "http://127.0.0.1:1/api";
		final Activity feed = open(intent);
		final View failed = feed.findViewById(R.id.networkFailedLayout);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return failed.isShown();
			}
		});
		assertEquals(feed.getString(R.string.error_network_timeout), text(feed, R.id.lblMess));

		// Once the host is restored, the layout's second child acts as retry; the list then loads
		// and the layout hides.
		app.API_HOSTNAME = host;
		((ViewGroup) failed).getChildAt(1).performClick();
		waitShown(feed, "Grand opening of our new branch");
		assertEquals(View.GONE, failed.getVisibility());

		// A failure carrying the shop-close code shows its message in an alert.
		backend.fail("news", backend.data.getString("shop_close_code"), "This shop is closed at the moment.");
		open(intent);
		assertEquals("This shop is closed at the moment.", alertMessage());
	}
}

package com.garronia.module.news_feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.StaggeredGridView;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.News;
import com.garronia.single_theme.SplashActivity;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends AppHarness {

	/** The app's own start for the line-menu shop, with these extras; returns what it opens. */
	private Intent splash(Intent intent) throws Exception {
		useShop(4, "key-line");
		return nextStarted(start(SplashActivity.class, intent));
	}

	/** The menu tab of that name, tapped. */
	private Intent tab(String name) throws Exception {
		Intent menu = splash(new Intent(Intent.ACTION_MAIN));
		LineMenuLayoutActivity activity = start(LineMenuLayoutActivity.class, menu);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		for (int i = 0; i < app.themeManager.tabMenus.size(); i++) {
			if (app.themeManager.tabMenus.get(i).name.equals(name)) {
				list.performItemClick(null, i, 0);
			}
		}
		return nextStarted(activity);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The shown text view with this text, or null. */
	static View shown(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row or cell of the list or grid that shows the text. */
	static View cell(ViewGroup items, String text) {
		View view = shown(items, text);
		while (view.getParent() != items) {
			view = (View) view.getParent();
		}
		return view;
	}

	static void waitShown(final Activity activity, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(activity.getWindow().getDecorView(), text) != null;
			}
		});
	}

	@Test
	public void eachNewsFeedShowsPagesAndOpensTheDetail() throws Exception {
		String[] feeds = { "News", "News Grid", "News Pairs", "News Column", "News Tiles", "News Small Tiles", "News List" };
		for (int f = 0; f < feeds.length; f++) {
			Intent intent = tab(feeds[f]);
			backend.served.clear();
			Activity feed = open(intent);
			assertEquals("NewsFeed0" + (f + 2) + "Activity", feed.getClass().getSimpleName());
			waitShown(feed, "Grand opening of our new branch");

			// The end of the first (full) page loads the second, shorter one; that is the last.
			final ViewGroup items = (ViewGroup) feed.findViewById(feed.findViewById(R.id.grid) != null ? R.id.grid : R.id.listView);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					if (items instanceof ListView) {
						((ListView) items).setSelection(((ListView) items).getCount() - 1);
					} else {
						items.scrollTo(0, Integer.MAX_VALUE);
					}
					return shown(items, "Year-end clearance") != null;
				}
			});
			assertEquals(feeds[f], 2, Collections.frequency(backend.served, "news"));

			View cell = cell(items, "Year-end clearance");
			if (items instanceof ListView) {
				((ListView) items).performItemClick(cell, ((ListView) items).getPositionForView(cell), 0);
			} else {
				cell.performClick();
			}
			Intent detail = nextStarted(feed);
			assertEquals(Detail01Activity.class.getName(), detail.getComponent().getClassName());
			assertEquals("Year-end clearance", ((News) detail.getParcelableExtra("news")).name);
		}
	}

	@Test
	public void newsDetailShowsGalleryNameDateAndHtmlAndOffersContact() throws Exception {
		Activity feed = open(tab("News"));
		waitShown(feed, "Grand opening of our new branch");
		ListView list = (ListView) feed.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Detail01Activity detail = (Detail01Activity) open(nextStarted(feed));

		assertEquals("Grand opening of our new branch", text(detail, R.id.lblName));
		assertEquals(0xFF1A237E, ((TextView) detail.findViewById(R.id.lblName)).getCurrentTextColor());
		assertEquals("Created: 2026-11-30 09:00:00", text(detail, R.id.lblPrice));
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
		String html = shadowOf((WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("color: #424242;}") && html.contains("call <a href=\"tel:021234567\">"));

		Button contact = (Button) detail.findViewById(R.id.btnContact);
		assertEquals("Contact us", contact.getText().toString());
		contact.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.parse("tel:021234567"), nextStarted(detail).getData());
		contact.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent mail = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sales@example.com", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void pushedNewsIsFetchedByIdAndShownAsPlainText() throws Exception {
		backend.data.getJSONArray("shops").getJSONObject(3).put("enable_html_detail", 0);
		Intent push = splash(new Intent().putExtra("notification_type", 2).putExtra("notification_item_id", 5));
		assertEquals(5, push.getIntExtra("ref_id", 0));
		Detail01Activity detail = (Detail01Activity) open(push);

		waitShown(detail, "Meet the designers");
		assertTrue(backend.served.contains("newsByID"));
		assertTrue(text(detail, R.id.lblDescription).startsWith("<p>Meet the designers."));
		assertEquals(View.GONE, detail.findViewById(R.id.webViewDetail).getVisibility());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void feedWithoutTheServerShowsNetworkFailedAndRetryLoads() throws Exception {
		Intent intent = tab("News Grid");
		String host = app.API_HOSTNAME;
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

		app.API_HOSTNAME = host;
		((ViewGroup) failed).getChildAt(1).performClick();
		waitShown(feed, "Grand opening of our new branch");
		assertEquals(View.GONE, failed.getVisibility());

		backend.fail("news", backend.data.getString("shop_close_code"), "This shop is closed at the moment.");
		open(intent);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		assertEquals("This shop is closed at the moment.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

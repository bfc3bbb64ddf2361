/*
 * Checks the in-app browser. The first test opens the Website tab and checks the start address and
 * title. It then simulates page loads and link taps through the shadow WebView's client, and uses
 * the action menu for forward, open outside and share. Links are read from the HTML the backend
 * serves at the index address. The second test opens another tab that shows the same address under
 * its own title.
 */
package com.garronia.module.website;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.stub.Backend;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebsiteActivityTest extends AppHarness {

	private static final String INDEX = Backend.BASE + "/web/index.html";

	/** The links of the page the stand-in serves at this address, made absolute. */
	private static String link(String page, int n) throws Exception {
		InputStream in = new URL(page).openStream();
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		for (int i = 0; i <= n; i++) {
			assertTrue(link.find());
		}
		return new URL(new URL(page), link.group(1)).toString();
	}

	/**
	 * Taps the action button and returns the newest alert dialog, which is the menu it opened.
	 */
	private static AlertDialog menu(WebsiteActivity website) {
		website.findViewById(R.id.imgAction).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void browserShowsThePageFollowsLinksAndOffersForwardOpenAndShare() throws Exception {
		final WebsiteActivity website = (WebsiteActivity) open(tab("Website"));
		WebView web = (WebView) website.findViewById(R.id.webView);
		final ShadowWebView shadow = shadowOf(web);
		assertEquals(INDEX, shadow.getLastLoadedUrl());
		assertEquals("Website", text(website, R.id.lblTitleApp));

		// The page's links: a page opens in place, a document outside. The menu button shows once
		// a page is loading.
		assertFalse(website.findViewById(R.id.imgAction).isShown());
		// Fires the client's page-load callbacks, after which the menu button must be shown.
		shadow.performSuccessfulPageLoadClientCallbacks();
		final String next = link(INDEX, 0);
		// Calling the client directly acts as a tap on the first link, which opens inside the
		// WebView.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, next);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.getLastLoadedUrl().equals(next) && !website.findViewById(R.id.progressWebview).isShown();
			}
		});
		assertTrue(website.findViewById(R.id.imgAction).isShown());
		// The two history entries give the back and forward steps something to act on.
		shadow.pushEntryToHistory(INDEX);
		shadow.pushEntryToHistory(next);
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, link(INDEX, 1));
		// The second link is a document, so it is handed to an outside viewer while the WebView
		// keeps its page.
		assertEquals(Backend.BASE + "/web/price-list.pdf", nextStarted(website).getDataString());
		// the page being read stays
		assertEquals(0, shadow.getGoBackInvocations());

		website.onBackPressed();
		// After a back press the menu lists three entries, and entry 0 must call goForward once.
		assertEquals(3, menu(website).getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, shadow.getGoForwardInvocations());

		// Entry 0 of a fresh menu opens the current page outside with ACTION_VIEW. Entry 1 shares
		// it through a chooser whose wrapped intent carries the address as text.
		shadowOf(menu(website)).clickOnItem(0);
		Intent outside = nextStarted(website);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(next, outside.getDataString());
		shadowOf(menu(website)).clickOnItem(1);
		Intent share = nextStarted(website).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(next, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void hotLinkOpensItsAddress() throws Exception {
		WebsiteActivity website = (WebsiteActivity) open(tab("Our Site"));
		assertEquals(INDEX, shadowOf((WebView) website.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Our Site", text(website, R.id.lblTitleApp));
	}
}

/*
 * Checks how the HTML body of a news detail routes its links. It opens news item 12 from a
 * notification, pulls every href from the data loaded into the detail WebView, passes each one to
 * the WebView's client as a tap, and records the activity it starts. The six intents must be, in
 * order: the in-app website, a mail link, a direct call, an outside viewer for a document, a
 * dialer and the radio player.
 */
package com.garronia.view;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.model.RadioOnline;
import com.garronia.module.radio.RadioPlayerActivity;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.stub.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentWebViewTest extends AppHarness {

	@Test
	public void linksInTheContentOpenMailCallDialBrowserAndRadio() throws Exception {
		Activity detail = open(openShop(new Intent().putExtra("notification_type", 2).putExtra("notification_item_id", 12)));
		waitShown(detail, "Grand opening of our new branch");
		WebView web = (WebView) detail.findViewById(R.id.webViewDetail);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Each link of the content, tapped in turn.
		List<Intent> opened = new ArrayList<Intent>();
		// The hrefs come from the HTML given to loadDataWithBaseURL, in document order, so the
		// checks below follow the page's link order.
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		while (link.find()) {
			// Each link must be taken over by the client (true) and start an activity, which
			// nextStarted consumes before the next link.
			assertTrue(link.group(1), client.shouldOverrideUrlLoading(web, link.group(1)));
			opened.add(nextStarted(detail));
		}
		assertEquals(6, opened.size());

		assertEquals(WebsiteActivity.class.getName(), opened.get(0).getComponent().getClassName());
		assertEquals(Backend.BASE + "/web/index.html", opened.get(0).getStringExtra("website_url"));
		assertEquals("Web Browser", opened.get(0).getStringExtra("layout_name"));
		assertEquals(Intent.ACTION_VIEW, opened.get(1).getAction());
		assertEquals("mailto:sales@example.com", opened.get(1).getDataString());
		// Both tel links carry the same number; this one calls directly, while the later one only
		// opens the dialer.
		assertEquals(Intent.ACTION_CALL, opened.get(2).getAction());
		assertEquals("tel:021234567", opened.get(2).getDataString());
		assertEquals(Intent.ACTION_VIEW, opened.get(3).getAction());
		assertEquals(Backend.BASE + "/web/price-list.pdf", opened.get(3).getDataString());
		assertEquals(Intent.ACTION_DIAL, opened.get(4).getAction());
		assertEquals("tel:021234567", opened.get(4).getDataString());
		// The radio link plays its address in the radio player, under the news title and with the
		// news image.
		assertEquals(RadioPlayerActivity.class.getName(), opened.get(5).getComponent().getClassName());
		assertEquals(Backend.BASE + "/radio/live", opened.get(5).getStringExtra("url"));
		RadioOnline radio = opened.get(5).getParcelableExtra("radioOnline");
		assertEquals("Grand opening of our new branch", radio.name);
		assertTrue(radio.image.hdURL.endsWith("/news12.png"));
	}
}

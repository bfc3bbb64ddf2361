/*
 * Checks that the form screen posts the tab's form request into its WebView. It also checks that
 * this URL and body, sent again over HTTP, bring back the form page from the stub backend. @Config
 * replaces the WebView shadow with PostingWebView, whose postUrl only records its arguments. A tab
 * whose layout_param holds no form id must show an alert and leave postedUrl null.
 */
package com.garronia.module.form;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.garronia.AppHarness;
import com.garronia.app.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = Form01ActivityTest.PostingWebView.class)
public class Form01ActivityTest extends AppHarness {

	/** Under Robolectric a WebView loads nothing: this keeps what postUrl was given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Stays null until postUrl runs; the second test relies on this to prove nothing was
		 * posted.
		 */
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	/**
	 * Sends body as a form-encoded POST and reads the whole reply as UTF-8. setDoOutput must come
	 * before getOutputStream, and the stream is closed before getInputStream to finish the request
	 * body. An error status makes getInputStream throw an IOException, which fails the test.
	 */
	private static String post(String url, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void webViewPostsTheTabsFormAndGetsItsPage() throws Exception {
		Form01Activity screen = open(tab("Form"));
		PostingWebView webView = Shadow.extract(screen.findViewById(R.id.webView));
		// The posted URL is the API host followed by a renderForm path with two segments taken
		// from the tab's setup, and the body is the form field.
		assertEquals(app.API_HOSTNAME + "/renderForm/key-line/previewer-app-token", webView.postedUrl);
		assertEquals("form=1", new String(webView.postedData, StandardCharsets.UTF_8));

		String page = post(webView.postedUrl, webView.postedData);
		// The page is passed as the assertion message, so a failure prints what the backend
		// returned.
		assertTrue(page, page.contains("<h1>Ask us anything</h1>") && page.contains("name=\"email\""));
	}

	@Test
	public void tabWithoutFormIdAlertsAndPostsNothing() throws Exception {
		// An empty JSON object as layout_param replaces the tab's own parameters, so the screen
		// finds no form id.
		Intent intent = tab("Form").putExtra("layout_param", "{}");
		Form01Activity screen = start(Form01Activity.class, intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.please_contact_admin), shadowOf(dialog).getMessage().toString());
		assertNull(((PostingWebView) Shadow.extract(screen.findViewById(R.id.webView))).postedUrl);
	}
}

/*
 * Follows a radio link from a video's HTML to the radio player screen and toggles its stream. The
 * stream URL is registered with Robolectric's media player as an hour long, so that preparing and
 * starting it can succeed. The link is passed straight to the web view client, and the intent that
 * the client starts is opened to play and stop the stream.
 */
package com.garronia.module.radio;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.garronia.app.R;
import com.garronia.model.RadioOnline;
import com.garronia.module.MediaHarness;
import com.garronia.stub.Backend;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadioPlayerActivityTest extends MediaHarness {

	@Test
	public void radioLinkInAVideosTextPlaysAndStopsTheStream() throws Exception {
		String stream = Backend.BASE + "/stream/city-fm.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		openShop();
		Activity list = open(tab("Videos"));
		waitForCount(list, 3);
		Activity detail = open(tap(list, 0));

		WebView content = (WebView) detail.findViewById(R.id.webViewDetail);
		Matcher link = Pattern.compile("href=\"(radio://[^\"]+)\"").matcher(shadowOf(content).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		// Returning true means the client handles the link itself, here by starting the player
		// with the stream's backend URL.
		assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link.group(1)));
		Intent radio = nextStarted(detail);
		assertEquals(RadioPlayerActivity.class.getName(), radio.getComponent().getClassName());
		assertEquals(stream, radio.getStringExtra("url"));
		assertEquals("Store tour", ((RadioOnline) radio.getParcelableExtra("radioOnline")).name);

		final Activity player = open(radio);
		assertTrue(texts(player).contains("Store tour"));
		final Button toggle = (Button) player.findViewById(R.id.btnPlayToggle);
		toggle.performClick();
		// Playback starts only after an asynchronous prepare, so the pause label is awaited;
		// stopping relabels the button at once.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return toggle.getText().toString().equals(player.getString(R.string.pause));
			}
		});
		toggle.performClick();
		assertEquals(player.getString(R.string.play), toggle.getText().toString());
	}
}

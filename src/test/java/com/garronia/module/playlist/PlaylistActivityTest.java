/*
 * Checks the five playlist layouts against the channel data in the backend. The first test adds 22
 * playlists so that 25 exist in all. Each screen shows a first page of 20 and loads the rest when
 * scrolled to the end. A tap on the second row opens that layout's video feed with the chosen
 * playlist. The second test changes the API key so the request fails, then restores it and
 * retries.
 */
package com.garronia.module.playlist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garronia.app.R;
import com.garronia.model.Playlist;
import com.garronia.module.MediaHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlaylistActivityTest extends MediaHarness {

	private JSONObject channel() throws Exception {
		return backend.data.getJSONArray("youtube_channels").getJSONObject(0);
	}

	/** Playlist05 also checks that its constructor does not touch the unset failed layout. */
	@Test
	public void eachLayoutPagesTheChannelsPlaylistsAndATapOpensTheVideoFeed() throws Exception {
		openShop();
		JSONArray playlists = channel().getJSONArray("playlists");
		// The channel already has three playlists, so the 22 added here make 25, more than a first
		// page of 20.
		for (int i = 4; i <= 25; i++) {
			playlists.put(new JSONObject().put("id", "PLextra" + i).put("title", "Playlist " + i)
					.put("description", "").put("publishedAt", "2026-12-01T09:00:00Z").put("items", new JSONArray()));
		}
		String[][] tabs = { { "Playlists", "VideoFeed02" }, { "Playlists 2", "VideoFeed03" },
				{ "Playlists 3", "VideoFeed04" }, { "Playlists 4", "VideoFeed05" }, { "Playlists 5", "VideoFeed06" } };
		for (String[] tab : tabs) {
			Activity screen = open(tab(tab[0]));
			// The first page must fill to 20 before the test taps or scrolls.
			waitForCount(screen, 20);
			assertTrue(tab[0], texts(screen).contains("Coffee basics"));
			// Row 1 is the channel's second playlist, Store news.
			Intent feed = tap(screen, 1);
			assertEquals("com.garronia.module.video_feed." + tab[1] + "Activity", feed.getComponent().getClassName());
			Playlist playlist = feed.getParcelableExtra("playlist");
			assertEquals("PLdemo0000000000000000000000000002", playlist.id);
			assertEquals("Store news", playlist.title);

			scrollToEnd(screen);
			waitForCount(screen, 25);
			// Scrolling to the end loads the last five, bringing the count to all 25.
			assertEquals(25, count(screen));
		}
	}

	@Test
	public void failedRequestShowsTheFailedLayoutAndRetryLoads() throws Exception {
		openShop();
		String key = backend.data.getString("youtube_api_key");
		// With a key the backend does not accept, the playlist request fails and the screen shows
		// the server error text.
		backend.data.put("youtube_api_key", "another-key");

		Activity screen = open(tab("Playlists 2"));
		final View failed = screen.findViewById(R.id.networkFailedLayout);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return failed.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(texts(failed).contains(screen.getString(R.string.error_server)));

		backend.data.put("youtube_api_key", key);
		button(failed, screen.getString(R.string.retry)).performClick();
		// Without the added playlists the channel has three, which all fit on one page.
		waitForCount(screen, 3);
		assertEquals(View.GONE, failed.getVisibility());
	}
}

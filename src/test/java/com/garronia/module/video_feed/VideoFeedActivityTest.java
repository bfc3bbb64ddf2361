/*
 * Checks five playlist layouts against one playlist. It adds twenty lessons to the backend's first
 * playlist, then for each layout opens the screen with the playlist as an extra and waits for the
 * first page. It checks that the private item is left out, taps row 1 for its detail intent, and
 * scrolls to the end to load the rest. The detail intent from the last layout is then opened, and
 * its Play button must start the player with the same video id.
 */
package com.garronia.module.video_feed;

import android.app.Activity;
import android.content.Intent;

import com.garronia.model.Playlist;
import com.garronia.model.VideoFeed;
import com.garronia.module.MediaHarness;
import com.garronia.single_theme.YoutubePlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VideoFeedActivityTest extends MediaHarness {

	/** 24 items, one of them private: 19 shown from the first page of 20, then 4 more. */
	@Test
	public void eachLayoutPagesThePlaylistWithoutPrivateVideosAndATapOpensTheVideo() throws Exception {
		openShop();
		JSONArray items = backend.data.getJSONArray("youtube_channels").getJSONObject(0).getJSONArray("playlists")
				.getJSONObject(0).getJSONArray("items");
		// Twenty items, video5 to video24, are added after the playlist's own items so a second
		// page is needed.
		for (int i = 5; i <= 24; i++) {
			items.put(new JSONObject().put("videoId", "video" + i).put("title", "Lesson " + i)
					.put("description", "").put("publishedAt", "2026-12-01T09:00:00Z"));
		}
		Playlist playlist = new Playlist();
		playlist.id = "PLdemo0000000000000000000000000001";
		playlist.title = "Coffee basics";

		Intent detail = null;
		// Each code names an activity class in this package; for example VideoFeed02 gives
		// com.garronia.module.video_feed.VideoFeed02Activity.
		for (String code : new String[] { "VideoFeed02", "VideoFeed03", "VideoFeed04", "VideoFeed05", "VideoFeed06" }) {
			Activity screen = open(new Intent().setClassName(app, "com.garronia.module.video_feed." + code + "Activity")
					.putExtra("playlist", playlist));
			waitForCount(screen, 19);
			assertTrue(code, texts(screen).contains("Milk frothing"));
			assertFalse(code, texts(screen).contains("Private video"));

			detail = tap(screen, 1);
			assertEquals(VideoFeedDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals("ScMzIvxBSi4", ((VideoFeed) detail.getParcelableExtra("video")).videoID);

			scrollToEnd(screen);
			// 19 from the first page plus the 4 items of the second page make 23.
			waitForCount(screen, 23);
			assertEquals(code, 23, count(screen));
		}

		// detail here is the intent kept from the last layout, VideoFeed06.
		Activity video = open(detail);
		assertTrue(texts(video).contains("Milk frothing"));
		assertTrue(texts(video).contains("Microfoam without a machine."));
		button(video, "Play").performClick();
		Intent player = nextStarted(video);
		assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("ScMzIvxBSi4", player.getStringExtra("videoID"));
	}
}

/*
 * Checks the shop's video list. It must show exactly three videos without the unlisted draft and
 * request thumbnails from img.youtube.com. It must also open a detail carrying the chosen video,
 * whose Play button starts the player with that video's id. A second test closes the shop first
 * and expects the shop-closed dialog instead.
 */
package com.garronia.module.video;

import android.app.Activity;
import android.content.Intent;

import com.garronia.model.YoutubeVideo;
import com.garronia.module.MediaHarness;
import com.garronia.single_theme.YoutubePlayerActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Video01ActivityTest extends MediaHarness {

	@Test
	public void shopVideosListOpensTheDetailWhosePlayOpensThePlayer() throws Exception {
		openShop();
		Activity list = open(tab("Videos"));
		// waitForCount only waits; the next line checks that the list holds exactly three.
		waitForCount(list, 3);
		assertEquals(3, count(list));
		assertTrue(texts(list).contains("How we roast our coffee"));
		assertFalse(texts(list).contains("Unlisted draft"));
		// Polls until the backend's served list records a request to img.youtube.com, meaning the
		// list loaded a thumbnail.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.served.contains("img.youtube.com");
			}
		});

		// Row 1 is the coffee-roasting video, whose id the player intent must carry at the end.
		Intent detail = tap(list, 1);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		YoutubeVideo video = detail.getParcelableExtra("video");
		assertEquals("http://img.youtube.com/vi/M7lc1UVf-VE/hqdefault.jpg", video.image.hdURL);

		Activity screen = open(detail);
		assertTrue(texts(screen).contains("How we roast our coffee"));
		button(screen, "Play").performClick();
		Intent player = nextStarted(screen);
		assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("M7lc1UVf-VE", player.getStringExtra("videoID"));
	}

	@Test
	public void closedShopShowsTheShopClosedDialog() throws Exception {
		openShop();
		closeShop();
		open(tab("Videos"));
		assertEquals("This shop is closed at the moment.", alertMessage());
	}
}

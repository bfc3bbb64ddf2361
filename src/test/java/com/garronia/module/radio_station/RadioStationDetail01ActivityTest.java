/*
 * Checks the station player screen: play and pause, stepping between stations, volume, and what
 * happens to playback when the screen is left. Each stream is first registered with Robolectric's
 * media player so the app's shared player can start it. Playing state is read from that player and
 * polled, because starting is asynchronous. The screen is built through an ActivityController so
 * the tests can pause and stop it. By default, leaving keeps the stream playing and hands it to a
 * foreground service; with lock-screen support turned off for the shop, leaving pauses playback
 * and starts no service.
 */
package com.garronia.module.radio_station;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garronia.app.R;
import com.garronia.model.RadioCategory;
import com.garronia.module.MediaHarness;
import com.garronia.service.RadioOnlineService;
import com.garronia.stub.Backend;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadioStationDetail01ActivityTest extends MediaHarness {

	/** Robolectric's media player plays what it is told about: every station's stream, an hour long. */
	private void streamsOnTheAir() throws Exception {
		JSONArray stations = backend.data.getJSONArray("radio_stations");
		for (int i = 0; i < stations.length(); i++) {
			// Each URL must match the one the screen asks for: the backend base, then /stream/,
			// then the station's stream file.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Backend.BASE + "/stream/"
					+ stations.getJSONObject(i).getString("stream")), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
	}

	private void waitForPlaying(final boolean playing) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.mRadioPlayer.isPlaying() == playing;
			}
		});
	}

	/**
	 * Reads the drawable resource the play/pause image was created from, so the icon can be
	 * compared with a resource id.
	 */
	private static int icon(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsPausesSwitchesStationsSetsVolumeAndLeavesPlayingInTheService() throws Exception {
		// a station without a picture is shown too
		backend.data.getJSONArray("radio_stations").getJSONObject(1).remove("image");
		openShop();
		streamsOnTheAir();
		RadioCategory music = new RadioCategory();
		music.id = 1;
		Activity stations = open(new Intent().setClassName(app, RadioStation01Activity.class.getName())
				.putExtra("layout_code", "RadioStationDetail01").putExtra("category", music));
		// Three stations are expected in category 1 here.
		waitForCount(stations, 3);
		// The player is built from the stations screen's tap intent through a controller, so that
		// its lifecycle can be driven later.
		ActivityController<RadioStationDetail01Activity> controller = Robolectric.buildActivity(
				RadioStationDetail01Activity.class, tap(stations, 0)).setup();
		Activity screen = controller.get();

		waitForPlaying(true);
		assertTrue(texts(screen).contains("City FM"));
		assertTrue(texts(screen).contains("Pop hits all day"));
		assertEquals(R.drawable.sound_pause, icon(screen));
		screen.findViewById(R.id.imgPlayPause).performClick();
		// Pausing takes effect at once, unlike starting.
		assertFalse(app.mRadioPlayer.isPlaying());
		assertEquals(R.drawable.sound_play, icon(screen));
		screen.findViewById(R.id.imgPlayPause).performClick();
		waitForPlaying(true);

		screen.findViewById(R.id.imgForward).performClick();
		assertTrue(texts(screen).contains("Jazz 98"));
		waitForPlaying(true);
		// Two steps back from the second station go past the first and are expected to land on
		// Rock Radio.
		screen.findViewById(R.id.imgBackward).performClick();
		screen.findViewById(R.id.imgBackward).performClick();
		assertTrue(texts(screen).contains("Rock Radio"));
		waitForPlaying(true);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) screen.findViewById(R.id.volumeSeekbar)).setProgress(3);
		// The volume-up key is expected to raise the music stream one step from the level the seek
		// bar set, so 3 becomes 4.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With the default lock-screen support, stopping the screen keeps the stream playing.
		controller.pause().stop();
		assertTrue(app.mRadioPlayer.isPlaying());
		Intent service;
		// Started services are drained until the foreground start request appears, skipping others
		// such as the push registration.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!RadioOnlineService.ACTION_START_FOREGROUND.equals(service.getAction()));
		// The service is built from that request and given one start command; its foreground
		// notification must name the station chosen last.
		RadioOnlineService running = Robolectric.buildService(RadioOnlineService.class, service).create()
				.startCommand(0, 1).get();
		assertEquals("Rock Radio", shadowOf(running).getLastForegroundNotification().extras
				.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void directTabPlaysItsStationAndWithoutLockScreenKeepsTheScreenOnAndPausesWhenLeft() throws Exception {
		// Turns off lock-screen support on one shop entry before openShop loads the data.
		backend.data.getJSONArray("shops").getJSONObject(3).put("is_radio_lockscreen_supported", 0);
		openShop();
		streamsOnTheAir();
		Intent onAir = tab("On Air");
		// the menu has started the push registration; the radio service is what is checked below
		shadowOf(app).clearStartedServices();
		ActivityController<RadioStationDetail01Activity> controller = Robolectric.buildActivity(
				RadioStationDetail01Activity.class, onAir).setup();
		Activity screen = controller.get();

		waitForPlaying(true);
		assertTrue(texts(screen).contains("City FM"));
		// Without lock-screen support, the screen keeps the display on while it is shown.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		controller.pause().stop();
		// Leaving now pauses playback, and no service is started.
		assertFalse(app.mRadioPlayer.isPlaying());
		assertNull(shadowOf(app).getNextStartedService());
	}
}

/*
 * Checks the live stream screen. After settle lets its load finish, the screen shows the stream
 * name, cover image and HTML description. It opens the rtsp address with ACTION_VIEW and shows the
 * schedule image in the zoom screen. With rtsp and schedule set to JSON null in the backend data,
 * the stream action opens the other stream link instead and the schedule action shows an alert.
 */
package com.garronia.module.livestream;

import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.single_theme.ImageZoomActivity;
import com.garronia.stub.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.garronia.module.PlaceScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveStream01ActivityTest extends AppHarness {

	@Test
	public void showsTheStreamOpensItsRtspAndTheSchedule() throws Exception {
		LiveStream01Activity screen = open(tab("Live"));
		settle(app);
		assertEquals("Friday Night Live Shopping", text(screen, R.id.lblNameValue));
		assertEquals(Backend.BASE + "/images/4/live_cover.png", ((NetworkImageView) screen.findViewById(R.id.imageCover)).getImageURL());
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data
				.contains("<body><p>New arrivals shown <b>live</b> every Friday at 20:00.</p></body>"));

		// Both actions are called directly with a null view rather than through a click.
		screen.openStreamAction(null);
		Intent stream = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, stream.getAction());
		assertEquals("rtsp://127.0.0.1:18765/live/friday", stream.getDataString());

		screen.openScheduleAction(null);
		Intent schedule = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageZoomActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(Backend.BASE + "/images/4/live_schedule.png", schedule.getStringExtra("image_url"));
	}

	@Test
	public void withoutRtspOpensTheLinkAndWithoutScheduleAlerts() throws Exception {
		JSONObject live = backend.data.getJSONObject("live_stream");
		// JSONObject.NULL keeps the keys in the reply but with null values, which is the case the
		// fallback code must handle.
		live.put("rtsp", JSONObject.NULL).put("schedule", JSONObject.NULL);
		LiveStream01Activity screen = open(tab("Live"));
		settle(app);
		screen.openStreamAction(null);
		// With no rtsp address, the stream action opens the m3u8 link from the same backend data.
		assertEquals(Backend.BASE + "/live/friday.m3u8", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.openScheduleAction(null);
		assertEquals(screen.getString(R.string.schedule_image_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

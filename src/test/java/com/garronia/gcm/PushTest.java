/*
 * Tests push handling under Robolectric: opening the line-menu shop queues a registration service,
 * and the test runs that service by hand and waits for the local "registrationComplete" broadcast
 * before checking the stored registration id and sent-token flag. The second test feeds a receive
 * intent for each of four types to the listener service. It reads back the notification that was
 * posted and replays its content intent through the splash screen, to see which detail screen
 * starts and with what ref_id.
 */
package com.garronia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garronia.AppHarness;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.single_theme.SplashActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppHarness {

	@Test
	public void menuRegistersThePushTokenAndAnnouncesIt() throws Exception {
		start(LineMenuLayoutActivity.class, openShop());
		// Starting the menu only queues the registration service, so its intent is kept here to
		// drive the service directly below.
		Intent registration = shadowOf(app).getNextStartedService();

		final boolean[] heard = new boolean[1];
		// The receiver is registered before onHandleIntent runs so the broadcast cannot be missed;
		// the one-element array lets the anonymous class set a flag the test can read.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard[0] = true;
			}
		}, new IntentFilter("registrationComplete"));
		// onHandleIntent is called on the created service itself, so the registration work runs on
		// the test thread.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return heard[0];
			}
		});
		assertTrue(app.GCM_REGISTRATION_ID.length() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
	}

	@Test
	public void tappingAPushOpensItsItem() throws Exception {
		openShop();
		// Indexed by type - 1: type 1 maps to the product feed detail, 2 to the news feed detail,
		// 3 to the coupon detail and 4 to the information detail.
		Class<?>[] details = { com.garronia.module.product_feed.Detail01Activity.class,
				com.garronia.module.news_feed.Detail01Activity.class, CouponDetailActivity.class,
				InformationDetail01Activity.class };
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int type = 1; type <= 4; type++) {
			// Cleared each round so that get(0) below can only be this round's notification.
			notifications.cancelAll();
			// Extras are strings, as in a push payload; item_id is 20 + type, so type 3 sends "23"
			// and the detail must receive ref_id 23.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
					.putExtra("from", app.GCM_SENDER_ID).putExtra("type", String.valueOf(type))
					.putExtra("item_id", String.valueOf(20 + type)).putExtra("message", "Item " + type);
			// The start id is the type, so each round's start has a distinct id.
			Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, type);

			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Item " + type, shadowOf(notification).getContentText().toString());
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			// The tap is replayed into SplashActivity, which forwards to the detail screen;
			// nextStarted reads what Splash started.
			Intent detail = nextStarted(start(SplashActivity.class, tap));
			assertEquals(details[type - 1].getName(), detail.getComponent().getClassName());
			// The string item_id must arrive as an int extra; the default of 0 never matches 21 to
			// 24.
			assertEquals(20 + type, detail.getIntExtra("ref_id", 0));
		}
	}
}

package com.garronia.module;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.model.ThemeSpecTab;
import com.garronia.single_theme.SplashActivity;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;

/** Helpers of the place screens' tests (posters, forms, scanner, contacts, live stream, locations). */
public final class PlaceScreens {

	private PlaceScreens() {
	}

	/** The intent the line-menu shop's menu sends for the named tab, after the app's own start. */
	public static Intent tab(MyApplication app, String name) throws Exception {
		app.SHOP_ID = 4;
		app.API_KEY = "key-line";
		Intent menuIntent = AppHarness.nextStarted(AppHarness.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
		LineMenuLayoutActivity menu = AppHarness.start(LineMenuLayoutActivity.class, menuIntent);
		ListView list = (ListView) menu.findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			if (((ThemeSpecTab) list.getItemAtPosition(i)).name.equals(name)) {
				list.performItemClick(list, i, 0);
				return AppHarness.nextStarted(menu);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** Starts the screen the named tab opens, checking that it is this class. */
	public static <T extends Activity> T open(MyApplication app, Class<T> screen, String tabName) throws Exception {
		Intent intent = tab(app, tabName);
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(tabName + " opens " + intent.getComponent().getClassName());
		}
		return AppHarness.start(screen, intent);
	}

	/** Runs the main looper until every request sent so far has been answered and delivered. */
	public static void settle(final MyApplication app) throws Exception {
		Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
		field.setAccessible(true);
		final Collection<?> current = (Collection<?>) field.get(app.getRequestQueue());
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (current) {
					return current.isEmpty();
				}
			}
		});
	}

	/** The value of a private field, for the stand-ins that keep what the code sets. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}

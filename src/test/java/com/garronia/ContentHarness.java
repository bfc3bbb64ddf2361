package com.garronia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.single_theme.SplashActivity;

import java.util.concurrent.Callable;

/** For the content screens (issue 4): the app's own start and menu, and finding what is shown. */
public abstract class ContentHarness extends AppHarness {

	/** The app's start for the line-menu shop, with these extras; returns what it opens. */
	protected Intent splash(Intent intent) throws Exception {
		useShop(4, "key-line");
		return nextStarted(start(SplashActivity.class, intent));
	}

	/** The menu tab of that name, tapped; returns what it opens. */
	protected Intent tab(String name) throws Exception {
		LineMenuLayoutActivity menu = start(LineMenuLayoutActivity.class, splash(new Intent(Intent.ACTION_MAIN)));
		ListView list = (ListView) menu.findViewById(R.id.listView);
		for (int i = 0; i < app.themeManager.tabMenus.size(); i++) {
			if (app.themeManager.tabMenus.get(i).name.equals(name)) {
				list.performItemClick(null, i, 0);
			}
		}
		return nextStarted(menu);
	}

	@SuppressWarnings("unchecked")
	protected static Activity open(Intent intent) throws Exception {
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The shown text view with this text, or null. */
	protected static View shown(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row or cell of the list or grid that shows the text. */
	protected static View cell(ViewGroup items, String text) {
		View view = shown(items, text);
		while (view.getParent() != items) {
			view = (View) view.getParent();
		}
		return view;
	}

	protected static void waitShown(final Activity activity, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown(activity.getWindow().getDecorView(), text) != null;
			}
		});
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the row or cell showing the text, as the user does. */
	protected static void tap(ViewGroup items, String text) {
		View cell = cell(items, text);
		if (items instanceof AdapterView) {
			((AdapterView<?>) items).performItemClick(cell, ((AdapterView<?>) items).getPositionForView(cell), 0);
		} else {
			cell.performClick();
		}
	}
}

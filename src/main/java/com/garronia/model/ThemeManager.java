/*
 * Builds a theme from one JSON object whose keys are listed above, and checks that the theme's
 * files exist. convertToObject parses "spec" first, because the tab and more-menu lists need its
 * type and the shop id from MyApplication. Button styles are parsed only after that, and their
 * image, modify and color values are copied onto the spec. allThemeFilesExists then combines the
 * file checks of the spec and both menu lists into one result.
 */
package com.garronia.model;

import android.content.Context;
import android.util.Log;

import com.garronia.application.MyApplication;

import java.util.List;

import org.json.JSONObject;

/* {
 * 	spec
 * 	spec_tab
 *  spec_more
 *  spec_button_bar
 *  spec_button_back
 * }
 */

public class ThemeManager {
	
	public ThemeSpec spec;
	public List<ThemeSpecTab> tabMenus;
	public List<ThemeSpecTab> moreMenus;
	public ThemeButtonBar buttonBar;
	public ThemeButtonBar buttonBack;
	
	/**
	 * Returns null only for null input. If "spec" is missing, the returned object has every field
	 * null, because the menus and buttons are parsed only when a spec exists. The last argument is
	 * true for the tab list and false for the more list.
	 */
	public static ThemeManager convertToObject(Context context, JSONObject json_object) {
		if (json_object == null) {
			return null;
		}
		
		MyApplication app = (MyApplication)context.getApplicationContext();
		
		ThemeManager object = new ThemeManager();
		
		object.spec = ThemeSpec.convertToObject(context, json_object.optJSONObject("spec"));
		if (object.spec != null) {
			object.tabMenus = ThemeSpecTab.convertToArray(context, json_object.optJSONArray("spec_tab"), app.SHOP_ID, object.spec.type, true);
			object.moreMenus = ThemeSpecTab.convertToArray(context, json_object.optJSONArray("spec_more"), app.SHOP_ID, object.spec.type, false);
			
			object.buttonBar = ThemeButtonBar.convertToObject(json_object.optJSONObject("spec_button_bar"));
			object.buttonBack = ThemeButtonBar.convertToObject(json_object.optJSONObject("spec_button_back"));
			
			// Copies button values into the spec so code reading the spec alone sees them. A
			// missing button object leaves the spec's fields as ThemeSpec set them.
			if (object.buttonBar != null) {
				object.spec.button_bar_image = object.buttonBar.button_image;
				object.spec.button_bar_modify = object.buttonBar.modify;
				object.spec.button_bar_color = object.buttonBar.color;
			}
			if (object.buttonBack != null) {
				object.spec.back_button_image = object.buttonBack.button_image;
				object.spec.back_button_modify = object.buttonBack.modify;
				object.spec.back_button_color = object.buttonBack.color;
			}
		}
		
		return object;
	}
	
	/**
	 * The result is true only if the spec's files exist and each non-null menu list's files exist;
	 * a null list counts as present. Each check is repeated only to log which part failed.
	 */
	public static boolean allThemeFilesExists(Context context, ThemeManager theme_manager) {
		boolean result = ThemeSpec.themeFileExists(context, theme_manager.spec);
		if (!ThemeSpec.themeFileExists(context, theme_manager.spec)) {
			Log.i("TAG", "SPEC SOME FILE HIDE");
		}
		
		if (theme_manager.tabMenus != null) {
			result = result && ThemeSpecTab.themeFileExists(context, theme_manager.tabMenus);
			if (!ThemeSpecTab.themeFileExists(context, theme_manager.tabMenus)) {
				Log.i("TAG", "TAB MENUS SOME FILE HIDE");
			}
		}
		if (theme_manager.moreMenus != null) {
			result = result && ThemeSpecTab.themeFileExists(context, theme_manager.moreMenus);
			if (!ThemeSpecTab.themeFileExists(context, theme_manager.moreMenus)) {
				Log.i("TAG", "MORE MENUS SOME FILE HIDE");
			}
		}
		
		return result;
	}
}

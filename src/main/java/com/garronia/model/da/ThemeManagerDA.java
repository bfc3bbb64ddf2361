/*
 * Assembles a ThemeManager for a shop from the theme spec, tab menus and more menus loaded by the
 * three theme DA classes.
 */
package com.garronia.model.da;

import android.content.Context;

import com.garronia.model.ThemeManager;
import com.garronia.model.ThemeSpec;

public class ThemeManagerDA {
	
	/**
	 * Returns null when the shop has no theme spec, and in that case neither menu list is loaded.
	 */
	public static ThemeManager initialWithShop(Context context, int shop) {
		ThemeManager manager = null;
		ThemeSpec spec;
		
		spec = ThemeSpecDA.initThemeSpecByShop(context, shop);
		if (spec == null) return manager;
		
		manager = new ThemeManager();
		manager.spec = spec;
		//All ThemeSpecTab
		manager.tabMenus = ThemeSpecTabDA.initByShop(context, shop);
		//All ThemeSpecMore
		manager.moreMenus = ThemeSpecMoreDA.initByShop(context, shop);
		
		return manager;
	}
}

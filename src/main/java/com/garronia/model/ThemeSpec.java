/*
 * Builds a theme description from a JSON object and checks whether that theme's image files are on
 * disk. convertToObject copies flags and colors from the top, tab and content sections, cuts the
 * extension off each image name, and picks a download path to suit the device. themeFileExists
 * then joins those extensionless names onto the application's theme directory, so it expects a
 * ThemeSpec built by convertToObject. The three menu_background fields keep their defaults unless
 * the JSON gives non-null values.
 */
package com.garronia.model;

import android.content.Context;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.garronia.application.MyApplication;

import java.io.File;

import org.json.JSONObject;

public class ThemeSpec 
{	
	public int is_show_title;
	public int type;
	public int is_icon;
	public int is_tab;
	public int num_menus;
	public int shop;
	public String alias;
	public String top_bg;
	public String tab_bg;
	public String tab_bg_active;
	public String top_font_color, tab_font_color, tab_font_color_active;
	public String content_bg;
	public String content_menu_image;
	public String content_topic_color;
	public String content_detail_color;
	
	/**
	 * Defaults kept when the JSON omits or nulls the matching key: background flag 0, color 000000
	 * and a fully opaque alpha of 1.
	 */
	public int menu_background_active = 0;
	public String menu_background_color = "000000";
	public double menu_background_alpha = 1;
	
	/**
	 * Download paths taken from the JSON image objects, kept apart from the extensionless names
	 * above. The tab and content paths are read only when their image name is non-empty, while
	 * top_bg_path is read whenever the top section exists.
	 */
	public String top_bg_path, tab_bg_path, tab_bg_active_path, content_bg_path, content_menu_image_path;
	public String back_button_image, button_bar_image;
	public String back_button_color, button_bar_color;
	public String back_button_modify,button_bar_modify;
	public String top_modify, tab_modify, content_modify;
	
	
	/**
	 * Returns null for a null input. Otherwise missing int keys become 0 and missing string keys
	 * become empty strings through optInt and optString, and the fields of an absent section stay
	 * null.
	 */
	public static ThemeSpec convertToObject(Context context,JSONObject json){
		ThemeSpec theme;
		if(json == null) {
			theme = null;
		}
		else {
			theme = new ThemeSpec();
			theme.is_show_title = json.optInt("is_show_title");
			theme.type = json.optInt("type");
			theme.is_icon = json.optInt("is_icon");
			theme.alias = json.optString("alias");
			theme.is_tab = json.optInt("is_tab");
			theme.num_menus = json.optInt("num_menus");
			theme.shop = json.optInt("shop");
			// isNull is true both for a missing key and for an explicit JSON null, so the whole
			// section is skipped in either case.
			if(!json.isNull("top")) {
				theme.top_bg = json.optJSONObject("top").optString("bg");
				if(theme.top_bg != null && !theme.top_bg.equals("")) {
					// Keeps the text before the last dot, e.g. "header.png" becomes "header".
					// themeFileExists looks for files under these names.
					theme.top_bg = theme.top_bg.substring(0, theme.top_bg.lastIndexOf("."));
				}
				theme.top_font_color = json.optJSONObject("top").optString("font_color");
				theme.top_modify = json.optJSONObject("top").optString("modify");
				
				theme.top_bg_path = json.optJSONObject("top").optJSONObject("bg_image").optString("android");
			}
			
			if(!json.isNull("tab")) {
				theme.tab_bg = json.optJSONObject("tab").optString("bg");
				
				if(theme.tab_bg != null && !theme.tab_bg.equals("")) {
					theme.tab_bg = theme.tab_bg.substring(0, theme.tab_bg.lastIndexOf("."));
				}
				theme.tab_bg_active = json.optJSONObject("tab").optString("bg_active");
				if(theme.tab_bg_active != null && !theme.tab_bg_active.equals("")) {
					theme.tab_bg_active = theme.tab_bg_active.substring(0,theme.tab_bg_active.lastIndexOf("."));
				}
								
				theme.tab_font_color = json.optJSONObject("tab").optString("font_color");
				theme.tab_font_color_active = json.optJSONObject("tab").optString("font_color_active");
				theme.tab_modify = json.optJSONObject("tab").optString("modify");
				
				// Tablets read the retinaTablet variant and other devices the retina variant.
				if(ScreenDeviceHelper.isTablet(context)) {
					if(!theme.tab_bg.equals("")) {
						theme.tab_bg_path = json.optJSONObject("tab").optJSONObject("bg_image").optString("retinaTablet");
					}
					
					if(!theme.tab_bg_active.equals("")) {
						theme.tab_bg_active_path = json.optJSONObject("tab").optJSONObject("bg_active_image").optString("retinaTablet");
					}
				}
				else {
					if(!theme.tab_bg.equals("")) {
						theme.tab_bg_path = json.optJSONObject("tab").optJSONObject("bg_image").optString("retina");
					}
					
					if(!theme.tab_bg_active.equals("")) {
						theme.tab_bg_active_path = json.optJSONObject("tab").optJSONObject("bg_active_image").optString("retina");
					}
				}
			}
			
			if(!json.isNull("content")) {
				theme.content_bg = json.optJSONObject("content").optString("bg");
				theme.content_menu_image = json.optJSONObject("content").optString("image");
				if(theme.content_bg != null && !theme.content_bg.equals("")) {
					theme.content_bg = theme.content_bg.substring(0, theme.content_bg.lastIndexOf("."));
				}
				if(theme.content_menu_image != null && !theme.content_menu_image.equals("")) {
					theme.content_menu_image = theme.content_menu_image.substring(0, theme.content_menu_image.lastIndexOf("."));
				}
				
				theme.content_topic_color = json.optJSONObject("content").optString("topic_color");
				theme.content_detail_color = json.optJSONObject("content").optString("detail_color");
				theme.content_modify = json.optJSONObject("content").optString("modify");
				
				if(!theme.content_bg.equals("")) {
					theme.content_bg_path = json.optJSONObject("content").optJSONObject("bg_image").optString("normal");
				}
				
				if(!theme.content_menu_image.equals("")) {
					if(ScreenDeviceHelper.isTablet(context)) {
						theme.content_menu_image_path = json.optJSONObject("content").optJSONObject("image_image").optString("android");
					}
					else {
						theme.content_menu_image_path = json.optJSONObject("content").optJSONObject("image_image").optString("android");
					}
				}
			}
			
			// These keys are read only when present and non-null, so the field defaults survive
			// instead of falling to optInt's 0 or optString's empty string.
			if(!json.isNull("menu_background_active")) {
				theme.menu_background_active = json.optInt("menu_background_active");
			}
			if(!json.isNull("menu_background_color")) {
				theme.menu_background_color = json.optString("menu_background_color");
			}
			if(!json.isNull("menu_background_alpha")) {
				theme.menu_background_alpha = json.optDouble("menu_background_alpha");
			}
		}
		
		return theme;
	}
	
	/**
	 * Returns true only when the top, tab, active tab and content background files all exist in
	 * app.themeDir. The context's application object must be a MyApplication, or the cast throws.
	 */
	public static boolean themeFileExists(Context context, ThemeSpec theme) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		boolean retValue = false;

		retValue = (new File(app.themeDir + File.separator + theme.top_bg).exists()
				&& new File(app.themeDir + File.separator + theme.tab_bg).exists() 
				&& new File(app.themeDir + File.separator + theme.tab_bg_active).exists()
				&& new File(app.themeDir + File.separator + theme.content_bg).exists());
		// For example, type 2 also requires the content menu image, while types 0 and 1 ignore it.
		if(theme.type > 1) {
			retValue = (retValue && new File(app.themeDir + File.separator + theme.content_menu_image).exists());
		}
		
		return retValue;
	}
	
}

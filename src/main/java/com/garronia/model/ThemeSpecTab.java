/*
 * Turns the JSON entries of a menu or tab bar into parcelable items and checks that their icon
 * files exist in the theme directory. convertToArray walks the array and calls convertToObject for
 * each element with a 1-based sequence number. convertToObject cuts the extension off each icon
 * name and picks an icon download path from the menu type and the screen density. themeFileExists
 * then looks up the extensionless names under app.themeDir. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garronia.application.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeSpecTab implements Parcelable {

	public static final int FEATURE_CLICK_TO_ACTION = 29;
	
	public String name, icon_image, active_icon_image;
	public String icon_image_path, active_icon_image_path;
	public int shop;
	/**
	 * 1-based position in the source array, set by convertToArray rather than read from the JSON.
	 */
	public int seq;
	public int feature;
	public String layout_code;
	public String modify;
	public String parameter;
	
	
	
	/**
	 * Returns null for a null input. Missing strings become empty and missing ints 0, so the
	 * equals checks below never see null.
	 */
	public static ThemeSpecTab convertToObject(Context context, JSONObject json, int shop, int seq, int type, boolean isMainMenu) {
		ThemeSpecTab menu;
		if(json == null) {
			menu = null;
		}
		else {
			menu = new ThemeSpecTab();
			menu.shop = json.optInt("shop");
			menu.seq = seq;
			menu.feature = json.optInt("tab_feature");
			menu.name = json.optString("tab_name");
			menu.modify = json.optString("tab_modify");
			menu.icon_image = json.optString("tab_inactive_icon_image");
			menu.active_icon_image = json.optString("tab_active_icon_image");
			if(menu.icon_image != null && !menu.icon_image.equals("")) {
				menu.icon_image = menu.icon_image.substring(0, menu.icon_image.lastIndexOf("."));
			}
			
			if(menu.active_icon_image != null && !menu.active_icon_image.equals("")) {
				menu.active_icon_image = menu.active_icon_image.substring(0, menu.active_icon_image.lastIndexOf("."));
			}
			menu.parameter = json.optString("tab_parameter");
			// Keeps the part before the first colon, so "grid:3" gives "grid". A missing key gives
			// an empty code, because splitting an empty string yields one empty element.
			String[] lcode = json.optString("layout_code").split(":");
			menu.layout_code = lcode[0];
			// Density is 1.0 on a baseline screen. Values above it, such as 1.5 or 2.0, select the
			// larger image variants below.
			float dpi = context.getResources().getDisplayMetrics().density;

			
			// Main-menu items of type 1 use the retina or normal images. Every other case uses the
			// square variants, e.g. type 2 at density 2.0 reads square120 for the inactive icon.
			if(type == 1 && isMainMenu) {
				if(dpi > 1) {
					if(!menu.icon_image.equals("")) {
						menu.icon_image_path = json.optJSONObject("inactive_image").optString("retina");
					}
					if(!menu.active_icon_image.equals("")) {
						menu.active_icon_image_path = json.optJSONObject("active_image").optString("retina");
					}
				}
				else {
					if(!menu.icon_image.equals("")) {
						menu.icon_image_path = json.optJSONObject("inactive_image").optString("normal");
					}
					if(!menu.active_icon_image.equals("")) {
						menu.active_icon_image_path = json.optJSONObject("active_image").optString("normal");
					}
				}
			}
			else {
				if(dpi > 1) {
					if(!menu.icon_image.equals("")) {
						menu.icon_image_path = json.optJSONObject("inactive_image").optString("square120");
					}
					if(!menu.active_icon_image.equals("")) {
						menu.active_icon_image_path = json.optJSONObject("active_image").optString("square_120");
					}
				}
				else {
					if(!menu.icon_image.equals("")) {
						menu.icon_image_path = json.optJSONObject("inactive_image").optString("square90");
					}
					if(!menu.active_icon_image.equals("")) {
						menu.active_icon_image_path = json.optJSONObject("active_image").optString("square90");
					}
				}
			}
		}
		
		return menu;
	}
	
	public static List<ThemeSpecTab> convertToArray(Context context, JSONArray jsons, int shop, int type, boolean isMainMenu) {
		List<ThemeSpecTab> aTab = new ArrayList<ThemeSpecTab>();
		
		if(jsons != null) {
			// Elements that are not JSON objects come back null and are skipped. Because seq still
			// follows the index, the kept items can have gaps in seq.
			int max = jsons.length();
			for(int i = 0; i < max ;i++) {
				ThemeSpecTab tab = convertToObject(context, jsons.optJSONObject(i), shop, i+1, type, isMainMenu);
				if(tab != null) aTab.add(tab);
			}
		}
		return aTab;
	}
	
	public static boolean themeFileExists(Context context, List<ThemeSpecTab> aTab) {
		// Starts true, so an empty list reports every file as present.
		boolean retValue = true;
		MyApplication app = (MyApplication) context.getApplicationContext();
		int max = aTab.size();
		for(int i = 0; i < max; i++) {
			ThemeSpecTab tab = aTab.get(i);
			retValue = retValue 
					&& new File(app.themeDir + File.separator + tab.icon_image).exists()
					&& new File(app.themeDir + File.separator + tab.active_icon_image).exists();
			// These checks run for every tab even after retValue turns false, so each missing icon
			// name is logged.
			if(!new File(app.themeDir + File.separator + tab.icon_image).exists()) {
				Log.i("FILE", "FILE ICONIMAGE:" + tab.icon_image + " HIDE");
			}
			if(!new File(app.themeDir + File.separator + tab.active_icon_image).exists()) {
				Log.i("FILE", "FILE ACTIVE ICONIMAGE:" + tab.active_icon_image + " HIDE");
			}
			
		}		
		
		return retValue;
		
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor so items can be passed in Intents and
	 * Bundles.
	 */
	public static final Parcelable.Creator<ThemeSpecTab> CREATOR = new Parcelable.Creator<ThemeSpecTab>() {
		public ThemeSpecTab createFromParcel(Parcel in) { 
			return new ThemeSpecTab(in); 
		}
		public ThemeSpecTab[] newArray(int size) { 
			return new ThemeSpecTab[size]; 
		}
	};
	
	public ThemeSpecTab() {
	}
	
	public ThemeSpecTab(Parcel in) {
		shop = in.readInt();
		seq = in.readInt();
		name = in.readString();
		icon_image = in.readString();
		active_icon_image = in.readString();
		icon_image_path = in.readString();
		active_icon_image_path = in.readString();
		layout_code = in.readString();
		modify = in.readString();
		parameter = in.readString();
		feature = in.readInt();
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The order here must match the Parcel constructor. A new field has to be written and read at
	 * the same position in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(shop);
		dest.writeInt(seq);
		dest.writeString(name);
		dest.writeString(icon_image);
		dest.writeString(active_icon_image);
		dest.writeString(icon_image_path);
		dest.writeString(active_icon_image_path);
		dest.writeString(layout_code);
		dest.writeString(modify);
		dest.writeString(parameter);
		dest.writeInt(feature);
	}
	
}

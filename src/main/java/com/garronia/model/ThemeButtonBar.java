/*
 * Holds one button style read from a theme JSON object; ThemeManager builds one for the button bar
 * and one for the back button.
 */
package com.garronia.model;

import org.json.JSONObject;

public class ThemeButtonBar {
	
	public String button_image;
	public String button_image_path;
	public String color;
	public String modify;
	
	public static ThemeButtonBar convertToObject(JSONObject json_object) {
		if (json_object == null) {
			return null;
		}
		
		ThemeButtonBar object = new ThemeButtonBar();
		object.button_image = json_object.optString("button_image");
		object.color = json_object.optString("color");
		object.modify = json_object.optString("modify");
		
		JSONObject json_image = json_object.optJSONObject("image");
		// The nine-patch path comes from the nested "image" object's "patch9" key and is "" when
		// "image" is missing.
		object.button_image_path = json_image != null ? json_image.optString("patch9") : "";
		
		return object;
	}

}

/*
 * Part of the backend stand-in (see Backend): the previewer login, the shop, its theme and the
 * theme images.
 */
package com.garronia.stub;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShopRoutes {

	static void register(final Backend b) {
		b.route("loginToShop", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.checkToken(r.args[0]);
				JSONArray owners = b.data.getJSONArray("owners");
				for (int i = 0; i < owners.length(); i++) {
					JSONObject owner = owners.getJSONObject(i);
					if (owner.getString("email").equalsIgnoreCase(r.param("email"))
							&& Backend.md5(owner.getString("password")).equals(r.param("password"))) {
						return shop(b, byId(b, owner.getInt("shop")));
					}
				}
				throw new Backend.Failure("1002", "Email or password is incorrect.");
			}
		});
		b.route("searchByPreviewCode", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.checkToken(r.args[0]);
				JSONArray shops = b.data.getJSONArray("shops");
				for (int i = 0; i < shops.length(); i++) {
					if (shops.getJSONObject(i).getString("preview_code").equalsIgnoreCase(r.param("preview_code").trim())) {
						return shop(b, shops.getJSONObject(i));
					}
				}
				throw new Backend.Failure("1003", "No shop has this preview code.");
			}
		});
		b.route("shop", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				return shop(b, shop);
			}
		});
		b.route("getTheme", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				return theme(b, shop);
			}
		});
		b.route("images", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String name = r.args[r.args.length - 1];
				if (name.startsWith("top")) {
					return Backend.png(name, 320, 40);
				} else if (name.startsWith("tab_active")) {
					return Backend.png(name, 80, 50);
				} else if (name.startsWith("tab")) {
					return Backend.png(name, 320, 50);
				} else if (name.startsWith("menu")) {
					return Backend.png(name, 320, 480);
				}
				return Backend.png(name, 60, 60);
			}
		});
	}

	static JSONObject byId(Backend b, int id) throws Backend.Failure, JSONException {
		JSONArray shops = b.data.getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			if (shops.getJSONObject(i).getInt("id") == id) {
				return shops.getJSONObject(i);
			}
		}
		throw new Backend.Failure("1404", "Shop not found.");
	}

	/** The shop as the app reads it: the defaults, then the shop's own fields. */
	static JSONObject shop(Backend b, JSONObject source) throws JSONException {
		JSONObject shop = Backend.copy(b.data.getJSONObject("shop_defaults"));
		for (Iterator<String> keys = source.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!key.equals("theme") && !key.equals("preview_code") && !key.equals("closed")) {
				shop.put(key, source.get(key));
			}
		}
		return shop;
	}

	static String image(JSONObject shop, String file) throws JSONException {
		return Backend.BASE + "/images/" + shop.getInt("id") + "/" + file;
	}

	static JSONObject theme(Backend b, JSONObject source) throws JSONException {
		JSONObject shop = shop(b, source);
		JSONObject t = Backend.copy(b.data.getJSONObject("theme_defaults"));
		JSONObject own = source.getJSONObject("theme");
		for (Iterator<String> keys = own.keys(); keys.hasNext();) {
			String key = keys.next();
			t.put(key, own.get(key));
		}
		String modify = shop.getString("theme_modify");

		JSONObject spec = new JSONObject();
		for (String key : new String[] { "type", "alias", "is_show_title", "is_icon", "is_tab", "num_menus",
				"menu_background_active", "menu_background_color", "menu_background_alpha" }) {
			spec.put(key, t.get(key));
		}
		spec.put("shop", shop.getInt("id"));
		spec.put("top", new JSONObject().put("bg", "top.png").put("font_color", t.get("top_font_color"))
				.put("modify", modify).put("bg_image", new JSONObject().put("android", image(shop, "top.png"))));
		JSONObject tabImage = new JSONObject().put("retina", image(shop, "tab.png")).put("retinaTablet",
				image(shop, "tab.png"));
		JSONObject tabActiveImage = new JSONObject().put("retina", image(shop, "tab_active.png")).put(
				"retinaTablet", image(shop, "tab_active.png"));
		spec.put("tab", new JSONObject().put("bg", "tab.png").put("bg_active", "tab_active.png")
				.put("font_color", t.get("tab_font_color")).put("font_color_active", t.get("tab_font_color_active"))
				.put("modify", modify).put("bg_image", tabImage).put("bg_active_image", tabActiveImage));
		spec.put("content", new JSONObject().put("bg", "content.png").put("image", "menu.png")
				.put("topic_color", t.get("content_topic_color")).put("detail_color", t.get("content_detail_color"))
				.put("modify", modify).put("bg_image", new JSONObject().put("normal", image(shop, "content.png")))
				.put("image_image", new JSONObject().put("android", image(shop, "menu.png"))));

		// A tab bar has no hot links (feature 29), so a TAB theme lists none.
		JSONArray allTabs = b.data.getJSONArray("tabs");
		JSONArray mainTabs = new JSONArray();
		for (int i = 0; i < allTabs.length(); i++) {
			if (!t.getString("alias").equals("TAB") || allTabs.getJSONObject(i).optInt("feature", 1) != 29) {
				mainTabs.put(allTabs.getJSONObject(i));
			}
		}
		return new JSONObject().put("spec", spec).put("spec_tab", tabs(shop, mainTabs, modify))
				.put("spec_more", tabs(shop, b.data.getJSONArray("more"), modify));
	}

	/** Icon files are named so that no two stay equal when the app cuts their names. */
	private static JSONArray tabs(JSONObject shop, JSONArray source, String modify) throws JSONException {
		JSONArray tabs = new JSONArray();
		for (int i = 0; i < source.length(); i++) {
			JSONObject s = source.getJSONObject(i);
			String icon = "icon" + (i + 1) + "_off.png";
			String active = "icon" + (i + 1) + "_on.png";
			JSONObject inactiveImage = new JSONObject();
			JSONObject activeImage = new JSONObject();
			for (String size : new String[] { "retina", "normal", "square120", "square90" }) {
				inactiveImage.put(size, image(shop, icon));
				activeImage.put(size, image(shop, active));
			}
			Object parameter = s.opt("parameter");
			tabs.put(new JSONObject().put("shop", shop.getInt("id")).put("tab_feature", s.optInt("feature", 1))
					.put("tab_name", s.getString("name")).put("tab_modify", modify)
					.put("tab_inactive_icon_image", icon).put("tab_active_icon_image", active)
					.put("tab_parameter", parameter == null ? "" : parameter.toString())
					.put("layout_code", s.getString("layout_code")).put("inactive_image", inactiveImage)
					.put("active_image", activeImage));
		}
		return tabs;
	}
}

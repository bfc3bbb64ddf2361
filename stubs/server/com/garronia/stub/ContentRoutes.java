/*
 * Part of the backend stand-in (see Backend): news and information, and the small website that
 * the in-app browser opens (/web/<page>).
 */
package com.garronia.stub;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContentRoutes {

	/** The app's PER_PAGE (res/values integer per_page). */
	static final int PER_PAGE = 10;

	static void register(final Backend b) {
		b.route("news", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = open(b, r);
				return page(b, shop, b.data.getJSONArray("news"), -1, r.intParam("page"));
			}
		});
		b.route("newsByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = open(b, r);
				JSONObject news = byId(b.data.getJSONArray("news"), r.intParam("news"));
				if (news == null) {
					throw new Backend.Failure("4404", "This news is no longer available.");
				}
				return item(b, shop, news);
			}
		});
		b.route("infoCategoryByIDs", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = open(b, r);
				JSONArray reply = new JSONArray();
				for (int i = 0; r.params.containsKey("ids[" + i + "]"); i++) {
					int id = r.intParam("ids[" + i + "]");
					JSONObject category = byId(b.data.getJSONArray("info_categories"), id);
					if (category != null) {
						JSONObject c = item(b, shop, category);
						c.put("item", page(b, shop, b.data.getJSONArray("information"), id, -1).length());
						reply.put(c);
					}
				}
				return reply;
			}
		});
		b.route("information", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = open(b, r);
				return page(b, shop, b.data.getJSONArray("information"), r.intParam("category"), r.intParam("page"));
			}
		});
		b.route("informationByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = open(b, r);
				JSONObject information = byId(b.data.getJSONArray("information"), r.intParam("information"));
				if (information == null) {
					throw new Backend.Failure("4404", "This information is no longer available.");
				}
				return item(b, shop, information);
			}
		});
		b.route("web", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String name = r.args.length == 0 ? "index.html" : r.args[r.args.length - 1];
				String html = b.data.getJSONObject("web_pages").optString(name, null);
				if (html == null) {
					html = "<html><body><h1>Not found</h1><p>No page " + name + ".</p></body></html>";
				}
				return new Backend.Raw("text/html", html.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** Checks the shop key (args[0]) and the app token (args[1]). */
	private static JSONObject open(Backend b, Backend.Request r) throws Exception {
		JSONObject shop = b.shopByKey(r);
		b.checkToken(r.args.length > 1 ? r.args[1] : "");
		return shop;
	}

	private static JSONObject byId(JSONArray items, int id) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The items of the category (any category when it is -1), page by page (all when page is -1),
	 * as the app reads them.
	 */
	private static JSONArray page(Backend b, JSONObject shop, JSONArray items, int category, int page)
			throws JSONException {
		JSONArray chosen = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			if (category < 0 || items.getJSONObject(i).optInt("category") == category) {
				chosen.put(items.getJSONObject(i));
			}
		}
		int from = page < 0 ? 0 : page * PER_PAGE;
		int to = page < 0 ? chosen.length() : Math.min(chosen.length(), from + PER_PAGE);
		JSONArray reply = new JSONArray();
		for (int i = from; i < to; i++) {
			reply.put(item(b, shop, chosen.getJSONObject(i)));
		}
		return reply;
	}

	/** A copy with the shop's id and image names made into the image objects the app reads. */
	private static JSONObject item(Backend b, JSONObject shop, JSONObject source) throws JSONException {
		JSONObject item = Backend.copy(source);
		item.put("shop", shop.getInt("id"));
		if (item.has("image")) {
			item.put("image", image(shop, item.getString("image")));
		}
		JSONArray gallery = item.optJSONArray("gallery");
		for (int i = 0; gallery != null && i < gallery.length(); i++) {
			JSONObject g = gallery.getJSONObject(i);
			g.put("image", image(shop, g.getString("image")));
		}
		return item;
	}

	/** The sizes s, m, l and o of one placeholder image. */
	private static JSONObject image(JSONObject shop, String file) throws JSONException {
		JSONObject image = new JSONObject();
		for (String size : new String[] { "s", "m", "l", "o" }) {
			image.put(size, ShopRoutes.image(shop, file) + "?size=" + size);
		}
		return image;
	}
}

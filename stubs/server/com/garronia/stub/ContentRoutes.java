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


	static void register(final Backend b) {
		b.route("news", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				return page(b, shop, b.data.getJSONArray("news"), -1, r.intParam("page"));
			}
		});
		b.route("newsByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONObject news = Backend.byId(b.data.getJSONArray("news"), r.intParam("news"));
				if (news == null) {
					throw new Backend.Failure("4404", "This news is no longer available.");
				}
				return item(b, shop, news);
			}
		});
		b.route("infoCategoryByIDs", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONArray reply = new JSONArray();
				for (int i = 0; r.params.containsKey("ids[" + i + "]"); i++) {
					int id = r.intParam("ids[" + i + "]");
					JSONObject category = Backend.byId(b.data.getJSONArray("info_categories"), id);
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
				JSONObject shop = b.open(r);
				return page(b, shop, b.data.getJSONArray("information"), r.intParam("category"), r.intParam("page"));
			}
		});
		b.route("informationByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONObject information = Backend.byId(b.data.getJSONArray("information"), r.intParam("information"));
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
		int from = page < 0 ? 0 : page * Backend.PER_PAGE;
		int to = page < 0 ? chosen.length() : Math.min(chosen.length(), from + Backend.PER_PAGE);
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
			item.put("image", Backend.image(ShopRoutes.image(shop, item.getString("image"))));
		}
		JSONArray gallery = item.optJSONArray("gallery");
		for (int i = 0; gallery != null && i < gallery.length(); i++) {
			JSONObject g = gallery.getJSONObject(i);
			g.put("image", Backend.image(ShopRoutes.image(shop, g.getString("image"))));
		}
		return item;
	}
}

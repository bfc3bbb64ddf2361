/*
 * Part of the backend stand-in (see Backend): posters, forms, the info scanner, contact and calling lists, the live stream and store locations.
 */
package com.garronia.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaceRoutes {

	static void register(final Backend b) {
		b.route("posterByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONObject poster = Backend.byId(b.data.getJSONArray("posters"), r.intParam("poster"));
				if (poster == null) {
					throw new Backend.Failure("2404", "This poster is no longer available.");
				}
				return withImages(shop, poster, "image");
			}
		});
		b.route("renderForm", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONObject form = Backend.byId(b.data.getJSONArray("forms"), r.intParam("form"));
				if (form == null) {
					return html("Form not found", "<p>This form is no longer available.</p>");
				}
				if (r.params.containsKey("sent")) {
					JSONObject entry = new JSONObject();
					JSONArray fields = form.getJSONArray("fields");
					for (int i = 0; i < fields.length(); i++) {
						String name = fields.getJSONObject(i).getString("name");
						entry.put(name, r.param(name));
					}
					entries(b).add(entry.put("form", form.getInt("id")).put("shop", shop.getInt("id")));
					return html(form.getString("title"), "<p>Thank you, we have received your answers.</p>");
				}
				StringBuilder body = new StringBuilder("<form method=\"post\" action=\"" + Backend.BASE + "/api/renderForm/"
						+ r.args[0] + "/" + r.args[1] + "\">\n<input type=\"hidden\" name=\"form\" value=\"" + form.getInt("id")
						+ "\">\n<input type=\"hidden\" name=\"sent\" value=\"1\">\n");
				JSONArray fields = form.getJSONArray("fields");
				for (int i = 0; i < fields.length(); i++) {
					JSONObject field = fields.getJSONObject(i);
					body.append("<p><label>").append(field.getString("label")).append("<br>");
					if (field.getString("type").equals("textarea")) {
						body.append("<textarea name=\"").append(field.getString("name")).append("\"></textarea>");
					} else {
						body.append("<input type=\"").append(field.getString("type")).append("\" name=\"")
								.append(field.getString("name")).append("\">");
					}
					body.append("</label></p>\n");
				}
				body.append("<p><button type=\"submit\">Send</button></p>\n</form>");
				return html(form.getString("title"), body.toString());
			}
		});
		b.route("scanToGetInformation", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONArray products = b.data.getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					if (products.getJSONObject(i).getString("code").equals(r.param("qrcode_content").trim())) {
						return ProductRoutes.product(shop, products.getJSONObject(i));
					}
				}
				throw new Backend.Failure("2405", "No product matches this code.");
			}
		});
		b.route("getContactUs", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.open(r);
				return b.data.getJSONArray("contacts");
			}
		});
		b.route("getLiveStream", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				return withImages(shop, b.data.getJSONObject("live_stream"), "cover", "schedule").put("shop", shop.getInt("id"));
			}
		});
		b.route("location", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.open(r);
				JSONArray source = b.data.getJSONArray("locations");
				JSONArray locations = new JSONArray();
				for (int i = 0; i < source.length(); i++) {
					locations.put(withImages(shop, source.getJSONObject(i), "image").put("shop", shop.getInt("id")));
				}
				return locations;
			}
		});
	}

	/** A copy whose image file names become the {s, m, l, o} URLs the app reads. */
	private static JSONObject withImages(JSONObject shop, JSONObject source, String... keys) throws JSONException {
		JSONObject item = Backend.copy(source);
		for (String key : keys) {
			if (!item.isNull(key)) {
				item.put(key, Backend.image(ShopRoutes.image(shop, item.getString(key))));
			}
		}
		return item;
	}

	private static Backend.Raw html(String title, String body) {
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
				+ title + "</h1>\n" + body + "\n</body></html>";
		return new Backend.Raw("text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	/** The form answers received since reset(). */
	@SuppressWarnings("unchecked")
	static List<JSONObject> entries(Backend b) {
		if (!b.state.containsKey("form_entries")) {
			b.state.put("form_entries", new ArrayList<JSONObject>());
		}
		return (List<JSONObject>) b.state.get("form_entries");
	}
}

/*
 * Part of the backend stand-in (see Backend): product categories, products and the cart.
 *
 * Carts live in b.state under CARTS: a Map<String, JSONObject> keyed "<shop id>/member/<member id>"
 * for a member session and "<shop id>/device/<device_token>" for a guest. Each cart is
 * {id, user, device_token, updated, shipping_method, user_address, shop, lines: [{id, cart, product, quantity}]};
 * cart(b, request) finds (or makes) the cart of a request, cartReply() turns one into the reply the
 * app reads, with the totals computed from its lines.
 */
package com.garronia.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductRoutes {

	/** The key of the carts in b.state. */
	static final String CARTS = "carts";

	static void register(final Backend b) {
		b.route("categoryByIDs", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray result = new JSONArray();
				for (int i = 0; r.params.containsKey("ids[" + i + "]"); i++) {
					int id = r.intParam("ids[" + i + "]");
					JSONArray categories = b.data.getJSONArray("product_categories");
					for (int c = 0; c < categories.length(); c++) {
						if (categories.getJSONObject(c).getInt("id") == id) {
							result.put(category(b, shop, categories.getJSONObject(c)));
						}
					}
				}
				return result;
			}
		});
		b.route("product", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				int category = r.intParam("category");
				int first = r.intParam("page") * Backend.PER_PAGE;
				JSONArray products = b.data.getJSONArray("products");
				JSONArray page = new JSONArray();
				int index = 0;
				for (int i = 0; i < products.length(); i++) {
					JSONObject p = products.getJSONObject(i);
					if (p.getInt("category") == category) {
						if (index >= first && index < first + Backend.PER_PAGE) {
							page.put(product(shop, p));
						}
						index++;
					}
				}
				return page;
			}
		});
		b.route("productByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				return product(shop, productById(b, r.intParam("product")));
			}
		});
		b.route("getCart", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return cartReply(b, cart(b, r));
			}
		});
		b.route("addToCart", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject cart = cart(b, r);
				int product = productById(b, r.intParam("product")).getInt("id");
				JSONArray lines = cart.getJSONArray("lines");
				JSONObject line = null;
				for (int i = 0; i < lines.length(); i++) {
					if (lines.getJSONObject(i).getInt("product") == product) {
						line = lines.getJSONObject(i);
					}
				}
				// Without a quantity one more is added; a quantity sets it, and 0 or less removes the line.
				int quantity = r.params.containsKey("quantity") ? r.intParam("quantity")
						: (line == null ? 0 : line.getInt("quantity")) + 1;
				if (line == null && quantity > 0) {
					line = new JSONObject().put("id", nextId(b, "cart_line", 101)).put("cart", cart.getInt("id"))
							.put("product", product);
					lines.put(line);
				}
				if (line != null) {
					line.put("quantity", quantity);
					if (quantity <= 0) {
						lines.remove(indexOf(lines, line));
					}
				}
				touch(cart);
				return cartReply(b, cart);
			}
		});
		b.route("selectShippingMethod", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject cart = cart(b, r);
				int method = r.intParam("shipping_method");
				JSONArray methods = b.data.getJSONArray("shipping_methods");
				for (int i = 0; i < methods.length(); i++) {
					if (methods.getJSONObject(i).getInt("id") == method) {
						cart.put("shipping_method", method);
						touch(cart);
						return cartReply(b, cart);
					}
				}
				throw new Backend.Failure("6003", "This shipping method is not available.");
			}
		});
	}

	static JSONObject productById(Backend b, int id) throws Backend.Failure, JSONException {
		JSONArray products = b.data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getInt("id") == id) {
				return products.getJSONObject(i);
			}
		}
		throw new Backend.Failure("6001", "This product is no longer available.");
	}

	static JSONObject category(Backend b, JSONObject shop, JSONObject source) throws JSONException {
		JSONObject c = Backend.copy(source);
		c.put("image", Backend.image(ShopRoutes.image(shop, source.getString("image"))));
		c.put("shop", shop.getInt("id"));
		int items = 0;
		JSONArray products = b.data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getInt("category") == source.getInt("id")) {
				items++;
			}
		}
		return c.put("item", items);
	}

	/** A product as the app reads it (Product.convertToObject). */
	static JSONObject product(JSONObject shop, JSONObject source) throws JSONException {
		JSONObject p = Backend.copy(source);
		p.put("image", Backend.image(ShopRoutes.image(shop, source.getString("image"))));
		JSONArray gallery = new JSONArray();
		JSONArray files = source.getJSONArray("gallery");
		for (int i = 0; i < files.length(); i++) {
			gallery.put(new JSONObject().put("id", source.getInt("id") * 100 + i + 1)
					.put("image", Backend.image(ShopRoutes.image(shop, files.getString(i)))).put("title", "").put("detail", ""));
		}
		return p.put("gallery", gallery);
	}

	/**
	 * The cart of the request: args[1] is the member session when signed in (its member's cart),
	 * else the app token (the cart of param device_token). A member without a cart takes over the
	 * guest cart of the same device, so what a guest put in the cart is there after logging in.
	 */
	static JSONObject cart(Backend b, Backend.Request r) throws Backend.Failure, JSONException {
		JSONObject shop = b.shopByKey(r);
		String token = r.args.length > 1 ? r.args[1] : "";
		String device = r.param("device_token");
		Map<String, JSONObject> carts = carts(b);
		String deviceKey = shop.getInt("id") + "/device/" + device;
		if (token.equals(b.data.getString("api_token"))) {
			if (!carts.containsKey(deviceKey)) {
				carts.put(deviceKey, newCart(b, shop, 0, device));
			}
			return carts.get(deviceKey);
		}
		int member = b.memberOfSession(token);
		String memberKey = shop.getInt("id") + "/member/" + member;
		if (!carts.containsKey(memberKey)) {
			JSONObject guest = carts.remove(deviceKey);
			carts.put(memberKey, guest != null ? guest.put("user", member) : newCart(b, shop, member, device));
		}
		return carts.get(memberKey);
	}

	@SuppressWarnings("unchecked")
	static Map<String, JSONObject> carts(Backend b) {
		if (!b.state.containsKey(CARTS)) {
			b.state.put(CARTS, new HashMap<String, JSONObject>());
		}
		return (Map<String, JSONObject>) b.state.get(CARTS);
	}

	private static JSONObject newCart(Backend b, JSONObject shop, int member, String device) throws JSONException {
		JSONObject cart = new JSONObject().put("id", nextId(b, "cart", 1)).put("user", member).put("device_token", device)
				.put("shipping_method", 0).put("user_address", 0).put("shop", shop.getInt("id"))
				.put("lines", new JSONArray());
		touch(cart);
		return cart;
	}

	/**
	 * {cart, items, shipping_choices} as the app reads them (Cart, CartItem, ShippingMethod). The
	 * cart also carries total_quantity, subtotal (by price_promotion), shipping_cost (of the chosen
	 * method) and total.
	 */
	static JSONObject cartReply(Backend b, JSONObject cart) throws Backend.Failure, JSONException {
		JSONObject shop = ShopRoutes.byId(b, cart.getInt("shop"));
		JSONArray lines = cart.getJSONArray("lines");
		JSONArray items = new JSONArray();
		int quantity = 0;
		int weight = 0;
		double subtotal = 0;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject product = productById(b, line.getInt("product"));
			JSONObject item = product(shop, product);
			item.put("id", line.getInt("id")).put("cart", cart.getInt("id")).put("product", product.getInt("id"))
					.put("quantity", line.getInt("quantity"));
			items.put(item);
			quantity += line.getInt("quantity");
			weight += line.getInt("quantity") * product.getInt("weight");
			subtotal += line.getInt("quantity") * Double.parseDouble(product.getString("price_promotion"));
		}
		JSONArray choices = new JSONArray();
		int shipping = 0;
		JSONArray methods = b.data.getJSONArray("shipping_methods");
		for (int i = 0; i < methods.length(); i++) {
			JSONObject method = Backend.copy(methods.getJSONObject(i));
			JSONObject params = new JSONObject(method.getString("params"));
			int cost = params.getInt("base") + params.getInt("per_kg") * ((weight + 999) / 1000);
			method.put("shop", shop.getInt("id")).put("current_cost", cost);
			choices.put(method);
			if (method.getInt("id") == cart.getInt("shipping_method")) {
				shipping = cost;
			}
		}
		JSONObject c = Backend.copy(cart);
		c.remove("lines");
		c.put("total_quantity", quantity).put("subtotal", subtotal).put("shipping_cost", shipping)
				.put("total", subtotal + shipping);
		return new JSONObject().put("cart", c).put("items", items).put("shipping_choices", choices);
	}

	private static void touch(JSONObject cart) throws JSONException {
		cart.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/** Ids from first on, one counter per name, as a database table's would be. */
	private static int nextId(Backend b, String name, int first) {
		Integer last = (Integer) b.state.get("last_" + name + "_id");
		int id = last == null ? first : last + 1;
		b.state.put("last_" + name + "_id", id);
		return id;
	}

	private static int indexOf(JSONArray array, Object element) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i) == element) {
				return i;
			}
		}
		return -1;
	}
}

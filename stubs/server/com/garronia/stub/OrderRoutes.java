/*
 * Part of the backend stand-in (see Backend): shipping addresses, orders and payments.
 *
 * Addresses ("user_addresses") and orders ("orders") live in b.data (orders.json; reset() reloads
 * them), so adding, ordering, paying and cancelling change b.data. An order keeps its lines with
 * the prices of the moment it was made ({id, product, quantity, price, price_promotion}) and, once
 * paid, its payment ({shopping_bank, payment_date, payment_time, transferring_money, slip_bytes}).
 * Status: 1 unpaid, 2 payment rejected, 3 reviewing payment, 4 preparing shipment, 5 shipped,
 * 6 cancelled, 7 deleted, 8 expired; the member's calls move it 1/2 -> 3 (confirmPayment),
 * 3 -> 1 (cancelPayment) and 1/2 -> 6 (cancelOrder); the others are the shop's.
 */
package com.garronia.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OrderRoutes {

	static void register(final Backend b) {
		b.route("getUserAddress", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				return addresses(b, b.memberOfSession(r.args[1]));
			}
		});
		b.route("addUserAddress", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONObject address = new JSONObject().put("id", nextId(b.data.getJSONArray("user_addresses")))
						.put("user", member);
				for (String key : new String[] { "name", "email", "telephone", "address" }) {
					if (r.param(key).trim().isEmpty()) {
						throw new Backend.Failure("7001", "Please fill in the name, email, telephone and address.");
					}
					address.put(key, r.param(key).trim());
				}
				if (!address.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					throw new Backend.Failure("7001", "Please enter a valid email address.");
				}
				b.data.getJSONArray("user_addresses").put(address);
				return addresses(b, member);
			}
		});
		b.route("deleteUserAddress", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONArray all = b.data.getJSONArray("user_addresses");
				all.remove(indexOf(all, address(b, member, r.intParam("user_address"))));
				return addresses(b, member);
			}
		});
		b.route("confirmOrder", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONObject address = address(b, member, r.intParam("shipping_address"));
				JSONObject cart = ProductRoutes.cart(b, r);
				JSONArray cartLines = cart.getJSONArray("lines");
				if (cartLines.length() == 0) {
					throw new Backend.Failure("7003", "Your cart is empty.");
				}
				JSONArray orders = b.data.getJSONArray("orders");
				int number = 1000;
				for (int i = 0; i < orders.length(); i++) {
					number = Math.max(number, orders.getJSONObject(i).getInt("order_number"));
				}
				JSONArray lines = new JSONArray();
				int lineId = 0;
				for (int i = 0; i < orders.length(); i++) {
					JSONArray each = orders.getJSONObject(i).getJSONArray("lines");
					for (int l = 0; l < each.length(); l++) {
						lineId = Math.max(lineId, each.getJSONObject(l).getInt("id"));
					}
				}
				for (int i = 0; i < cartLines.length(); i++) {
					JSONObject product = ProductRoutes.productById(b, cartLines.getJSONObject(i).getInt("product"));
					lines.put(new JSONObject().put("id", ++lineId).put("product", product.getInt("id"))
							.put("quantity", cartLines.getJSONObject(i).getInt("quantity"))
							.put("price", product.getString("price"))
							.put("price_promotion", product.getString("price_promotion")));
				}
				JSONObject totals = ProductRoutes.cartReply(b, cart).getJSONObject("cart");
				JSONObject order = new JSONObject().put("id", nextId(orders)).put("order_number", number + 1)
						.put("user", member).put("shop", shop.getInt("id")).put("created", now()).put("updated", now())
						.put("shipping_method", cart.getInt("shipping_method"))
						.put("shipping_cost", totals.getInt("shipping_cost")).put("user_address", address.getInt("id"))
						.put("message", r.param("message")).put("status", 1).put("channel", r.param("channel"))
						.put("tracking_code", JSONObject.NULL).put("shipping_message", JSONObject.NULL)
						.put("lines", lines);
				orders.put(order);
				cart.put("lines", new JSONArray());
				return order(b, order);
			}
		});
		b.route("getOrderList", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONArray orders = b.data.getJSONArray("orders");
				JSONArray list = new JSONArray();
				// newest first
				for (int i = orders.length() - 1; i >= 0; i--) {
					JSONObject order = orders.getJSONObject(i);
					if (order.getInt("user") == member && order.getInt("shop") == shop.getInt("id")) {
						list.put(order(b, order));
					}
				}
				return list;
			}
		});
		b.route("getOrderDetail", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return detail(b, memberOrder(b, r));
			}
		});
		b.route("cancelOrder", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject order = memberOrder(b, r);
				if (order.getInt("status") != 1 && order.getInt("status") != 2) {
					throw new Backend.Failure("7006", "This order can no longer be cancelled.");
				}
				order.put("status", 6).put("updated", now());
				return detail(b, order);
			}
		});
		b.route("cancelPayment", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject order = memberOrder(b, r);
				if (order.getInt("status") != 3) {
					throw new Backend.Failure("7007", "This order has no payment under review.");
				}
				order.remove("payment");
				order.put("status", 1).put("updated", now());
				return detail(b, order);
			}
		});
		b.route("confirmPayment", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject order = memberOrder(b, r);
				if (order.getInt("status") != 1 && order.getInt("status") != 2) {
					throw new Backend.Failure("7008", "This order is not waiting for a payment.");
				}
				if (bank(b, order.getInt("shop"), r.intParam("shopping_bank_id")) == null) {
					throw new Backend.Failure("7009", "Please choose one of the shop's bank accounts.");
				}
				try {
					if (Double.parseDouble(r.param("transferring_money").trim()) <= 0) {
						throw new NumberFormatException();
					}
					new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(r.param("payment_date") + " " + r.param("payment_time"));
				} catch (Exception e) {
					throw new Backend.Failure("7010", "Please enter the amount, date and time of your transfer.");
				}
				byte[] slip = r.files.get("attachfile");
				order.put("payment", new JSONObject().put("shopping_bank", r.intParam("shopping_bank_id"))
						.put("payment_date", r.param("payment_date")).put("payment_time", r.param("payment_time"))
						.put("transferring_money", r.param("transferring_money").trim())
						.put("slip_bytes", slip == null ? 0 : slip.length));
				order.put("status", 3).put("updated", now());
				return order(b, order);
			}
		});
		b.route("getHowToPayment", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONObject texts = b.data.getJSONObject("how_to_payment");
				return texts.optString(String.valueOf(shop.getInt("id")), texts.getString("default"));
			}
		});
		b.route("getShoppingBank", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray banks = b.data.getJSONArray("shopping_banks");
				JSONArray list = new JSONArray();
				for (int i = 0; i < banks.length(); i++) {
					if (banks.getJSONObject(i).getInt("shop") == shop.getInt("id")) {
						list.put(bankReply(shop, banks.getJSONObject(i)));
					}
				}
				return list;
			}
		});
	}

	private static JSONArray addresses(Backend b, int member) throws JSONException {
		JSONArray all = b.data.getJSONArray("user_addresses");
		JSONArray mine = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("user") == member) {
				mine.put(all.getJSONObject(i));
			}
		}
		return mine;
	}

	private static JSONObject address(Backend b, int member, int id) throws JSONException, Backend.Failure {
		JSONArray all = b.data.getJSONArray("user_addresses");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id && all.getJSONObject(i).getInt("user") == member) {
				return all.getJSONObject(i);
			}
		}
		throw new Backend.Failure("7002", "This address was not found. Please choose another one.");
	}

	/** The order of param order_id, if it is the member's order in this shop. */
	private static JSONObject memberOrder(Backend b, Backend.Request r) throws JSONException, Backend.Failure {
		JSONObject shop = b.shopByKey(r);
		int member = b.memberOfSession(r.args[1]);
		JSONArray orders = b.data.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (order.getInt("id") == r.intParam("order_id") && order.getInt("user") == member
					&& order.getInt("shop") == shop.getInt("id")) {
				return order;
			}
		}
		throw new Backend.Failure("7005", "This order was not found.");
	}

	/** The order as the app's Order reads it, with its totals computed from its lines. */
	private static JSONObject order(Backend b, JSONObject source) throws JSONException, Backend.Failure {
		JSONObject order = new JSONObject();
		for (String key : new String[] { "id", "order_number", "user", "created", "updated", "shipping_method",
				"user_address", "shipping_cost", "message", "shop", "status", "tracking_code", "shipping_message",
				"channel" }) {
			order.put(key, source.get(key));
		}
		int quantity = 0;
		int weight = 0;
		double price = 0;
		JSONArray lines = source.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			quantity += line.getInt("quantity");
			weight += line.getInt("quantity") * ProductRoutes.productById(b, line.getInt("product")).getInt("weight");
			price += line.getInt("quantity") * Double.parseDouble(line.getString("price_promotion"));
		}
		JSONObject member = MemberRoutes.byId(b, source.getInt("user"));
		return order.put("total_quantity", quantity).put("total_weight", weight).put("total_price", price)
				.put("user_name", member.optString("name")).put("user_lastname", member.optString("lastname"));
	}

	/** The order with its items (the product's fields with the line's prices) and shipping method. */
	private static JSONObject detail(Backend b, JSONObject source) throws JSONException, Backend.Failure {
		JSONObject shop = ShopRoutes.byId(b, source.getInt("shop"));
		JSONObject detail = order(b, source);
		JSONArray items = new JSONArray();
		JSONArray lines = source.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			items.put(ProductRoutes.product(shop, ProductRoutes.productById(b, line.getInt("product")))
					.put("id", line.getInt("id")).put("order", source.getInt("id"))
					.put("product", line.getInt("product")).put("quantity", line.getInt("quantity"))
					.put("price", line.getString("price")).put("price_promotion", line.getString("price_promotion")));
		}
		detail.put("items", items);
		detail.put("shipping", JSONObject.NULL);
		JSONArray methods = b.data.getJSONArray("shipping_methods");
		for (int i = 0; i < methods.length(); i++) {
			if (methods.getJSONObject(i).getInt("id") == source.getInt("shipping_method")) {
				detail.put("shipping", Backend.copy(methods.getJSONObject(i)).put("shop", shop.getInt("id"))
						.put("current_cost", source.getInt("shipping_cost")));
			}
		}
		return detail;
	}

	private static JSONObject bank(Backend b, int shop, int id) throws JSONException {
		JSONArray banks = b.data.getJSONArray("shopping_banks");
		for (int i = 0; i < banks.length(); i++) {
			if (banks.getJSONObject(i).getInt("id") == id && banks.getJSONObject(i).getInt("shop") == shop) {
				return banks.getJSONObject(i);
			}
		}
		return null;
	}

	/** A bank account as the app's ShoppingBank reads it: bank_image is the image's URL. */
	private static JSONObject bankReply(JSONObject shop, JSONObject source) throws JSONException {
		return Backend.copy(source).put("bank_image", ShopRoutes.image(shop, source.getString("bank_image")));
	}

	/** One more than the highest id in the list, as a database table's would be. */
	private static int nextId(JSONArray rows) throws JSONException {
		int id = 0;
		for (int i = 0; i < rows.length(); i++) {
			id = Math.max(id, rows.getJSONObject(i).getInt("id"));
		}
		return id + 1;
	}

	private static int indexOf(JSONArray array, Object element) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i) == element) {
				return i;
			}
		}
		return -1;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}

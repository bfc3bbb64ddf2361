/*
 * Part of the backend stand-in (see Backend): members, their sessions and coupons.
 * Members, coupons and coupon receipts live in b.data (members.json; reset() reloads them), so
 * registering, editing, receiving and using change b.data. Passwords are kept as md5, as the app
 * sends them. Photos uploaded by members are kept in b.state and served under /photos.
 */
package com.garronia.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MemberRoutes {

	static void register(final Backend b) {
		b.route("login", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONObject member = byEmail(b, r.param("email").trim());
				if (member == null || !member.getString("password_md5").equals(r.param("password"))) {
					throw new Backend.Failure("2001", "Email or password is incorrect.");
				}
				member.put("last_login", now());
				return user(b, member, b.openSession(member.getInt("id")));
			}
		});
		b.route("forgotPassword", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				b.checkToken(r.args[1]);
				if (byEmail(b, r.param("email").trim()) == null) {
					throw new Backend.Failure("2004", "No member has this email address.");
				}
				list(b, "password_mails").put(r.param("email").trim());
				return null;
			}
		});
		b.route("logout", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				b.memberOfSession(r.args[1]);
				b.endSession(r.args[1]);
				return null;
			}
		});
		b.route("register", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				b.checkToken(r.args[1]);
				String email = r.param("email").trim();
				if (email.isEmpty() || r.param("password").isEmpty() || r.param("name").isEmpty()) {
					throw new Backend.Failure("2005", "Please fill in your name, email and password.");
				}
				if (byEmail(b, email) != null) {
					throw new Backend.Failure("2002", "This email address is already registered.");
				}
				JSONArray members = b.data.getJSONArray("members");
				int id = 0;
				for (int i = 0; i < members.length(); i++) {
					id = Math.max(id, members.getJSONObject(i).getInt("id"));
				}
				JSONObject member = new JSONObject().put("id", id + 1).put("email", email)
						.put("password_md5", r.param("password")).put("photo", JSONObject.NULL)
						.put("created", now()).put("last_login", now()).put("status", 1);
				profile(b, member, r);
				members.put(member);
				return user(b, member, b.openSession(id + 1));
			}
		});
		b.route("editProfile", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				JSONObject member = byId(b, b.memberOfSession(r.args[1]));
				if (r.param("name").isEmpty()) {
					throw new Backend.Failure("2005", "Please fill in your name.");
				}
				profile(b, member, r);
				return user(b, member, r.args[1]);
			}
		});
		b.route("changePassword", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				JSONObject member = byId(b, b.memberOfSession(r.args[1]));
				if (!member.getString("password_md5").equals(r.param("old_password"))) {
					throw new Backend.Failure("2003", "Your current password is incorrect.");
				}
				if (!r.param("new_password").equals(r.param("conf_password"))) {
					throw new Backend.Failure("2006", "The new passwords do not match.");
				}
				member.put("password_md5", r.param("new_password"));
				return user(b, member, r.args[1]);
			}
		});
		b.route("photos", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String name = r.args[r.args.length - 1];
				byte[] uploaded = photos(b).get(name);
				if (uploaded != null) {
					return new Backend.Raw("image/jpeg", uploaded);
				}
				return Backend.png(name, 120, 120);
			}
		});

		b.route("coupon", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray coupons = b.data.getJSONArray("coupons");
				JSONArray list = new JSONArray();
				for (int i = 0; i < coupons.length(); i++) {
					JSONObject coupon = coupons.getJSONObject(i);
					if (coupon.getInt("shop") == shop.getInt("id") && coupon.getInt("status") == 1
							&& !expired(coupon)) {
						list.put(coupon(coupon, null));
					}
				}
				return list;
			}
		});
		b.route("couponByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONObject coupon = Backend.byId(b.data.getJSONArray("coupons"), r.intParam("coupon"));
				if (coupon == null || coupon.getInt("shop") != shop.getInt("id")) {
					throw new Backend.Failure("3001", "This coupon was not found.");
				}
				return coupon(coupon, null);
			}
		});
		b.route("myCoupon", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				boolean used = r.intParam("status") == 0;
				JSONArray mine = new JSONArray();
				JSONArray receipts = b.data.getJSONArray("coupon_receipts");
				// newest first
				for (int i = receipts.length() - 1; i >= 0; i--) {
					JSONObject receipt = receipts.getJSONObject(i);
					JSONObject coupon = Backend.byId(b.data.getJSONArray("coupons"), receipt.getInt("coupon"));
					if (receipt.getInt("member") == member && coupon.getInt("shop") == shop.getInt("id")
							&& receipt.isNull("used_date") != used) {
						mine.put(coupon(coupon, receipt));
					}
				}
				JSONArray page = new JSONArray();
				int from = r.intParam("page") * 10;
				for (int i = from; i < Math.min(from + 10, mine.length()); i++) {
					page.put(mine.get(i));
				}
				return page;
			}
		});
		b.route("receiveCoupon", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONObject coupon = null;
				JSONArray coupons = b.data.getJSONArray("coupons");
				for (int i = 0; i < coupons.length(); i++) {
					if (coupons.getJSONObject(i).getInt("shop") == shop.getInt("id")
							&& coupons.getJSONObject(i).getString("code").equals(r.param("code").trim())) {
						coupon = coupons.getJSONObject(i);
					}
				}
				if (coupon == null) {
					throw new Backend.Failure("3001", "No coupon has this code.");
				}
				if (expired(coupon)) {
					throw new Backend.Failure("3002", "This coupon has expired.");
				}
				JSONArray receipts = b.data.getJSONArray("coupon_receipts");
				for (int i = 0; i < receipts.length(); i++) {
					JSONObject receipt = receipts.getJSONObject(i);
					if (receipt.getInt("member") == member && receipt.getInt("coupon") == coupon.getInt("id")
							&& (receipt.isNull("used_date") || coupon.getInt("one_time_use") == 1)) {
						throw new Backend.Failure("3004", "You have already received this coupon.");
					}
				}
				if (coupon.getInt("used") >= coupon.getInt("quantity")) {
					throw new Backend.Failure("3003", "All of these coupons have been given out.");
				}
				coupon.put("used", coupon.getInt("used") + 1);
				JSONObject receipt = new JSONObject().put("member", member).put("coupon", coupon.getInt("id"))
						.put("received", now()).put("used_date", JSONObject.NULL);
				receipts.put(receipt);
				return coupon(coupon, receipt);
			}
		});
		b.route("useCoupon", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				int member = b.memberOfSession(r.args[1]);
				JSONArray receipts = b.data.getJSONArray("coupon_receipts");
				JSONObject receipt = null;
				for (int i = 0; i < receipts.length(); i++) {
					JSONObject each = receipts.getJSONObject(i);
					if (each.getInt("member") == member && each.getInt("coupon") == r.intParam("coupon")
							&& each.isNull("used_date")) {
						receipt = each;
					}
				}
				JSONObject coupon = Backend.byId(b.data.getJSONArray("coupons"), r.intParam("coupon"));
				if (receipt == null || coupon.getInt("shop") != shop.getInt("id")) {
					throw new Backend.Failure("3006", "This coupon is not one of your coupons.");
				}
				if (!r.param("code").equals(b.data.getJSONObject("coupon_redeem_codes").optString(
						String.valueOf(shop.getInt("id"))))) {
					throw new Backend.Failure("3007", "This is not the shop's coupon code.");
				}
				if (expired(coupon)) {
					throw new Backend.Failure("3002", "This coupon has expired.");
				}
				if (coupon.getInt("one_time_use") != 1) {
					// stays in my coupons; the use goes to the history
					receipt = new JSONObject(receipt.toString());
					receipts.put(receipt);
				}
				receipt.put("used_date", now());
				return coupon(coupon, receipt);
			}
		});
	}

	/** The member with this id, from b.data (members registered here included). */
	static JSONObject byId(Backend b, int id) throws JSONException, Backend.Failure {
		JSONArray members = b.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getInt("id") == id) {
				return members.getJSONObject(i);
			}
		}
		throw new Backend.Failure("3500", "Your session has ended. Please log in again.");
	}

	private static JSONObject byEmail(Backend b, String email) throws JSONException {
		JSONArray members = b.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	/** The fields that register and edit profile send (multipart, with an optional photo). */
	private static void profile(Backend b, JSONObject member, Backend.Request r) throws JSONException {
		member.put("name", r.param("name")).put("lastname", r.param("lastname"))
				.put("telephone", r.param("telephone")).put("sex", r.intParam("sex"))
				.put("dob", r.param("dob").isEmpty() || r.param("dob").equals("0000-00-00") ? JSONObject.NULL : r.param("dob"));
		byte[] photo = r.files.get("profile_image");
		if (r.param("profile_image_changed").equals("1") && photo != null && photo.length > 0) {
			String name = "member-" + member.getInt("id") + "-" + (photos(b).size() + 1) + ".jpg";
			photos(b).put(name, photo);
			member.put("photo", name);
		}
	}

	/** The member as the app's User reads it, with the session. */
	private static JSONObject user(Backend b, JSONObject member, String session) throws JSONException {
		JSONObject user = new JSONObject();
		for (String key : new String[] { "id", "name", "lastname", "email", "telephone", "dob", "sex", "created",
				"last_login", "status" }) {
			user.put(key, member.opt(key) == null ? JSONObject.NULL : member.get(key));
		}
		user.put("image", member.isNull("photo") ? JSONObject.NULL : Backend.image(Backend.BASE + "/photos/" + member.getString("photo")));
		return user.put("session", new JSONObject().put("session_token", session));
	}

	/** The coupon as the app reads it; a member's coupon also carries its used date. */
	private static JSONObject coupon(JSONObject coupon, JSONObject receipt) throws JSONException {
		JSONObject out = Backend.copy(coupon);
		out.remove("photo");
		out.put("image", Backend.image(Backend.BASE + "/images/" + coupon.getInt("shop") + "/" + coupon.getString("photo")));
		out.put("used_date", receipt == null ? JSONObject.NULL : receipt.get("used_date"));
		return out;
	}

	private static boolean expired(JSONObject coupon) throws JSONException {
		return coupon.getString("date_use_expire").compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) < 0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, byte[]> photos(Backend b) {
		if (!b.state.containsKey("photos")) {
			b.state.put("photos", new HashMap<String, byte[]>());
		}
		return (Map<String, byte[]>) b.state.get("photos");
	}

	private static JSONArray list(Backend b, String name) {
		if (!b.state.containsKey(name)) {
			b.state.put(name, new JSONArray());
		}
		return (JSONArray) b.state.get(name);
	}
}

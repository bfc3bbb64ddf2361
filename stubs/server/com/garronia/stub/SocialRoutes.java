/*
 * Part of the backend stand-in (see Backend): the Facebook Graph, Twitter and Instagram stand-ins
 * and the RSS feeds, from stubs/data/social.json. Each answers in its service's own format (no
 * {status, data} envelope) and checks the app's keys from res/values/config.xml. Post times are
 * kept in the data as minutes before now. Where a request names no page size, 10 is used.
 */
package com.garronia.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocialRoutes {

	static final int DEFAULT_PAGE_SIZE = 10;

	static void register(final Backend b) {
		b.route("graph.facebook.com", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return facebook(b, r);
			}
		});
		b.route("api.twitter.com", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return twitter(b, r);
			}
		});
		b.route("api.instagram.com", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return instagram(b, r);
			}
		});
		b.route("rss", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return rss(b, r);
			}
		});
	}

	// Facebook Graph: /oauth/access_token, /{page}/posts, /{post}/comments, /{id}/picture.

	static Object facebook(Backend b, Backend.Request r) throws Exception {
		JSONObject fb = b.data.getJSONObject("facebook");
		String[] parts = r.path.replaceFirst("^/(v[0-9.]+/)?", "").split("/");
		if (parts.length == 2 && parts[1].equals("picture")) {
			return Backend.png("fb_" + parts[0], 100, 100);
		}
		// An app token, as the old Graph API gave it: a form-encoded body. No "|" in it, since the
		// stand-in's server refuses that character unescaped in a query.
		String token = fb.getString("app_id") + "." + Backend.md5(fb.getString("app_id") + fb.getString("app_secret"));
		if (parts.length == 2 && parts[0].equals("oauth") && parts[1].equals("access_token")) {
			if (!r.param("client_id").equals(fb.getString("app_id"))
					|| !r.param("client_secret").equals(fb.getString("app_secret"))
					|| !r.param("grant_type").equals("client_credentials")) {
				return fbError(400, "Error validating client secret.", 1);
			}
			return new Backend.Raw("text/plain", ("access_token=" + token).getBytes(StandardCharsets.UTF_8));
		}
		if (!r.param("access_token").equals(token)) {
			return fbError(400, "Invalid OAuth access token.", 190);
		}
		if (parts.length == 2 && parts[1].equals("posts")) {
			JSONObject page = null;
			JSONArray pages = fb.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONObject p = pages.getJSONObject(i);
				if (p.getString("id").equals(parts[0]) || p.getString("username").equalsIgnoreCase(parts[0])) {
					page = p;
				}
			}
			if (page == null) {
				return fbError(404, "(#803) Some of the aliases you requested do not exist: " + parts[0], 803);
			}
			JSONArray posts = page.getJSONArray("posts");
			JSONArray data = new JSONArray();
			int from = r.params.containsKey("after") ? indexOf(posts, "id", r.param("after")) + 1 : 0;
			int limit = r.intParam("limit") > 0 ? r.intParam("limit") : DEFAULT_PAGE_SIZE;
			for (int i = from; i < posts.length() && i < from + limit; i++) {
				data.put(fbPost(fb, page, posts.getJSONObject(i)));
			}
			JSONObject reply = new JSONObject().put("data", data);
			if (from + limit < posts.length()) {
				String after = posts.getJSONObject(from + limit - 1).getString("id");
				reply.put("paging", new JSONObject().put("next", next("https://graph.facebook.com/" + parts[0]
						+ "/posts", r.params, "after", after)));
			}
			return json(200, reply);
		}
		if (parts.length == 2 && parts[1].equals("comments")) {
			JSONObject post = null;
			JSONArray pages = fb.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONArray posts = pages.getJSONObject(i).getJSONArray("posts");
				if (indexOf(posts, "id", parts[0]) >= 0) {
					post = posts.getJSONObject(indexOf(posts, "id", parts[0]));
				}
			}
			if (post == null) {
				return fbError(400, "Unsupported get request. Object with ID '" + parts[0] + "' does not exist.", 100);
			}
			JSONArray comments = post.optJSONArray("comments");
			if (comments == null) {
				comments = new JSONArray();
			}
			int from = r.intParam("offset");
			int limit = r.intParam("limit") > 0 ? r.intParam("limit") : DEFAULT_PAGE_SIZE;
			JSONArray data = new JSONArray();
			for (int i = from; i < comments.length() && i < from + limit; i++) {
				data.put(fbComment(fb, post, comments.getJSONObject(i), i));
			}
			JSONObject reply = new JSONObject().put("data", data);
			if (from + limit < comments.length()) {
				reply.put("paging", new JSONObject().put("next", next("https://graph.facebook.com/" + parts[0]
						+ "/comments", r.params, "offset", String.valueOf(from + limit))));
			}
			return json(200, reply);
		}
		return fbError(400, "Unknown path components: " + r.path, 2500);
	}

	static JSONObject fbPost(JSONObject fb, JSONObject page, JSONObject source) throws JSONException {
		JSONObject post = new JSONObject().put("id", source.getString("id")).put("type", source.getString("type"))
				.put("created_time", time("yyyy-MM-dd'T'HH:mm:ssZ", source));
		if (source.has("from")) {
			post.put("from", fbUser(fb, source.getString("from")));
		} else {
			post.put("from", new JSONObject().put("id", page.getString("id")).put("name", page.getString("name")));
		}
		if (source.optBoolean("to")) {
			post.put("to", new JSONObject().put("data", new JSONArray().put(new JSONObject()
					.put("id", page.getString("id")).put("name", page.getString("name")))));
		}
		for (String key : new String[] { "message", "story", "link", "name", "caption", "description", "object_id" }) {
			if (source.has(key)) {
				post.put(key, source.getString(key));
			}
		}
		if (source.has("picture")) {
			post.put("picture", image(source.getString("picture")));
		}
		JSONArray comments = source.optJSONArray("comments");
		int commentCount = comments == null ? 0 : comments.length();
		JSONArray firstComment = new JSONArray();
		if (commentCount > 0) {
			firstComment.put(fbComment(fb, source, comments.getJSONObject(0), 0));
		}
		post.put("comments", new JSONObject().put("data", firstComment)
				.put("summary", new JSONObject().put("total_count", commentCount)));
		// The likes list is always empty in this stub, and only the total count comes from the
		// data, whereas the Graph API lists the accounts that liked the post under data.
		post.put("likes", new JSONObject().put("data", new JSONArray())
				.put("summary", new JSONObject().put("total_count", source.optInt("likes"))));
		if (source.optInt("shares") > 0) {
			post.put("shares", new JSONObject().put("count", source.optInt("shares")));
		}
		return post;
	}

	static JSONObject fbComment(JSONObject fb, JSONObject post, JSONObject source, int index) throws JSONException {
		return new JSONObject().put("id", post.getString("id").replaceFirst("^[0-9]+_", "") + "_" + (index + 1))
				.put("from", fbUser(fb, source.getString("from"))).put("message", source.getString("message"))
				.put("created_time", time("yyyy-MM-dd'T'HH:mm:ssZ", source)).put("like_count", source.optInt("like_count"));
	}

	static JSONObject fbUser(JSONObject fb, String id) throws JSONException {
		JSONArray users = fb.getJSONArray("users");
		return users.getJSONObject(Math.max(0, indexOf(users, "id", id)));
	}

	static Backend.Raw fbError(int status, String message, int code) throws JSONException {
		return json(status, new JSONObject().put("error", new JSONObject().put("message", message)
				.put("type", "OAuthException").put("code", code)));
	}

	// Twitter: POST /oauth2/token (Basic consumer key:secret), /1.1/statuses/user_timeline.json.

	static Object twitter(Backend b, Backend.Request r) throws Exception {
		JSONObject tw = b.data.getJSONObject("twitter");
		String bearer = "AAAA" + Backend.md5(tw.getString("consumer_key") + tw.getString("consumer_secret"));
		String authorization = r.headers.containsKey("Authorization") ? r.headers.get("Authorization") : "";
		if (r.path.equals("/oauth2/token")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString((tw.getString("consumer_key") + ":"
					+ tw.getString("consumer_secret")).getBytes(StandardCharsets.UTF_8));
			if (!r.method.equals("POST") || !authorization.equals(basic)
					|| !r.param("grant_type").equals("client_credentials")) {
				return twError(403, 99, "Unable to verify your credentials");
			}
			return json(200, new JSONObject().put("token_type", "bearer").put("access_token", bearer));
		}
		if (!authorization.equalsIgnoreCase("bearer " + bearer)) {
			return twError(401, 89, "Invalid or expired token.");
		}
		if (r.path.equals("/1.1/statuses/user_timeline.json")) {
			JSONObject account = null;
			JSONArray accounts = tw.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				if (accounts.getJSONObject(i).getString("screen_name").equalsIgnoreCase(r.param("screen_name"))) {
					account = accounts.getJSONObject(i);
				}
			}
			if (account == null) {
				return twError(404, 34, "Sorry, that page does not exist.");
			}
			int count = r.intParam("count") > 0 ? r.intParam("count") : DEFAULT_PAGE_SIZE;
			long maxId = r.params.containsKey("max_id") ? Long.parseLong(r.param("max_id")) : Long.MAX_VALUE;
			JSONArray tweets = account.getJSONArray("tweets");
			JSONArray reply = new JSONArray();
			for (int i = 0; i < tweets.length() && reply.length() < count; i++) {
				if (tweets.getJSONObject(i).getLong("id") <= maxId) {
					reply.put(tweet(account, tweets.getJSONObject(i)));
				}
			}
			return json(200, reply);
		}
		return twError(404, 34, "Sorry, that page does not exist.");
	}

	static JSONObject tweet(JSONObject account, JSONObject source) throws JSONException {
		JSONObject user = new JSONObject().put("id", account.getLong("id")).put("id_str", account.get("id").toString())
				.put("name", account.getString("name")).put("screen_name", account.getString("screen_name"))
				.put("profile_image_url", image("tw_" + account.getString("screen_name") + "_normal.png"));
		// Hashtags and user mentions are always empty here, even when the text holds # or @ words,
		// unlike Twitter, which fills both from the tweet's text.
		JSONObject entities = new JSONObject().put("hashtags", new JSONArray()).put("user_mentions", new JSONArray());
		JSONArray urls = new JSONArray();
		JSONArray sourceUrls = source.optJSONArray("urls");
		for (int i = 0; sourceUrls != null && i < sourceUrls.length(); i++) {
			JSONObject url = sourceUrls.getJSONObject(i);
			urls.put(new JSONObject().put("url", url.getString("url")).put("display_url", url.getString("display_url"))
					.put("expanded_url", "https://" + url.getString("display_url")));
		}
		entities.put("urls", urls);
		if (source.has("media")) {
			entities.put("media", new JSONArray().put(new JSONObject().put("type", "photo")
					.put("media_url", image(source.getString("media")))));
		}
		// Coordinates is always null in this stub, unlike Twitter, which fills it for a tweet that
		// carries a location.
		return new JSONObject().put("created_at", time("EEE MMM dd HH:mm:ss Z yyyy", source))
				.put("id", source.getLong("id")).put("id_str", String.valueOf(source.getLong("id")))
				.put("text", source.getString("text")).put("retweet_count", source.optInt("retweets"))
				.put("favorite_count", source.optInt("favorites")).put("coordinates", JSONObject.NULL)
				.put("user", user).put("entities", entities);
	}

	static Backend.Raw twError(int status, int code, String message) throws JSONException {
		return json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
				.put("message", message))));
	}

	// Instagram: /v1/users/search?q, /v1/users/{id}/media/recent (pagination.next_url, max_id).

	static Object instagram(Backend b, Backend.Request r) throws Exception {
		JSONObject ig = b.data.getJSONObject("instagram");
		if (!r.param("client_id").equals(ig.getString("client_id"))) {
			return igError("OAuthParameterException",
					"The client_id provided is invalid and does not match a valid application.");
		}
		String[] parts = r.path.replaceFirst("^/", "").replaceFirst("/$", "").split("/");
		JSONArray users = ig.getJSONArray("users");
		if (r.path.equals("/v1/users/search")) {
			JSONArray data = new JSONArray();
			String q = r.param("q").toLowerCase(Locale.US);
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (!q.isEmpty() && (user.getString("username").contains(q)
						|| user.getString("full_name").toLowerCase(Locale.US).contains(q))) {
					data.put(igUser(user));
				}
			}
			return json(200, new JSONObject().put("pagination", new JSONObject())
					.put("meta", new JSONObject().put("code", 200)).put("data", data));
		}
		if (parts.length == 5 && parts[1].equals("users") && parts[3].equals("media") && parts[4].equals("recent")) {
			int index = indexOf(users, "id", parts[2]);
			if (index < 0) {
				return igError("APINotFoundError", "this user does not exist");
			}
			JSONObject user = users.getJSONObject(index);
			JSONArray media = user.getJSONArray("media");
			int from = r.params.containsKey("max_id") ? indexOf(media, "id", r.param("max_id")) + 1 : 0;
			int count = r.intParam("count") > 0 ? r.intParam("count") : DEFAULT_PAGE_SIZE;
			JSONArray data = new JSONArray();
			for (int i = from; i < media.length() && i < from + count; i++) {
				data.put(igMedia(user, media.getJSONObject(i)));
			}
			// The last page has an empty pagination object, as the real service gives it.
			JSONObject pagination = new JSONObject();
			if (from + count < media.length()) {
				String maxId = media.getJSONObject(from + count - 1).getString("id");
				pagination.put("next_url", next("https://api.instagram.com/v1/users/" + parts[2] + "/media/recent",
						r.params, "max_id", maxId)).put("next_max_id", maxId);
			}
			return json(200, new JSONObject().put("pagination", pagination)
					.put("meta", new JSONObject().put("code", 200)).put("data", data));
		}
		return igError("APINotFoundError", "invalid parameters-- check the reference docs");
	}

	static JSONObject igUser(JSONObject user) throws JSONException {
		return new JSONObject().put("id", user.getString("id")).put("username", user.getString("username"))
				.put("full_name", user.getString("full_name"))
				.put("profile_picture", image("ig_" + user.getString("username") + ".png"));
	}

	static JSONObject igMedia(JSONObject user, JSONObject source) throws JSONException {
		String type = source.getString("type");
		JSONObject sizes = new JSONObject();
		String[][] names = { { "thumbnail", "150" }, { "low_resolution", "306" }, { "standard_resolution", "640" } };
		for (String[] size : names) {
			sizes.put(size[0], new JSONObject().put("url", image(size[1] + "_" + source.getString("image")))
					.put("width", Integer.parseInt(size[1])).put("height", Integer.parseInt(size[1])));
		}
		// The comment list, the tags and the location are always empty or null here, whatever the
		// data holds, while Instagram filled them from the post itself.
		JSONObject media = new JSONObject().put("id", source.getString("id")).put("type", type)
				.put("created_time", String.valueOf(created(source).getTime() / 1000))
				.put("link", "https://instagram.com/p/" + source.getString("id") + "/")
				.put("likes", new JSONObject().put("count", source.optInt("likes")))
				.put("comments", new JSONObject().put("count", source.optInt("comments")).put("data", new JSONArray()))
				.put("tags", new JSONArray()).put("location", JSONObject.NULL).put("images", sizes)
				.put("caption", new JSONObject().put("text", source.getString("caption")))
				.put("user", igUser(user));
		if (type.equals("video")) {
			// A video gets the same picture URLs and sizes as its images in this stub, where
			// Instagram gives links to the video files themselves.
			media.put("videos", sizes);
		}
		return media;
	}

	static Backend.Raw igError(String type, String message) throws JSONException {
		return json(400, new JSONObject().put("meta", new JSONObject().put("error_type", type).put("code", 400)
				.put("error_message", message)));
	}

	// RSS 2.0: /rss/<feed>.xml

	static Object rss(Backend b, Backend.Request r) throws Exception {
		String name = r.args.length == 1 ? r.args[0].replaceFirst("\\.xml$", "") : "";
		JSONObject feed = b.data.getJSONObject("rss").optJSONObject(name);
		if (feed == null) {
			return new Backend.Raw(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		xml.append(element("title", feed.getString("title"))).append(element("link", feed.getString("link")))
				.append(element("description", feed.getString("description")));
		JSONArray items = feed.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			xml.append("<item>\n").append(element("title", item.getString("title")))
					.append(element("link", item.getString("link")))
					.append(element("description", item.getString("description")))
					.append(element("pubDate", time("EEE, dd MMM yyyy HH:mm:ss Z", item)))
					.append(element("guid", item.getString("link"))).append("</item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		return new Backend.Raw("application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">\n";
	}

	// Helpers.

	static Backend.Raw json(int status, Object body) {
		return new Backend.Raw(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String image(String name) {
		return Backend.BASE + "/images/social/" + name;
	}

	static Date created(JSONObject source) {
		return new Date(System.currentTimeMillis() - source.optLong("minutes_ago") * 60000L);
	}

	static String time(String format, JSONObject source) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(created(source));
	}

	static int indexOf(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).get(key).toString().equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** The request's own URL with one query parameter set, for a service's next-page link. */
	static String next(String base, Map<String, String> params, String name, String value) {
		StringBuilder url = new StringBuilder(base);
		char separator = '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().equals(name)) {
				url.append(separator).append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
				separator = '&';
			}
		}
		return url.append(separator).append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8))
				.toString();
	}
}

/*
 * Part of the backend stand-in (see Backend): the shop's videos, radio, and the YouTube Data API stand-in.
 */
package com.garronia.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MediaRoutes {


	static void register(final Backend b) {
		b.route("getVideo", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray videos = b.data.getJSONArray("shop_videos");
				JSONArray out = new JSONArray();
				for (int i = 0; i < videos.length(); i++) {
					if (videos.getJSONObject(i).getInt("status") == 1) {
						out.put(Backend.copy(videos.getJSONObject(i)).put("shop", shop.getInt("id")));
					}
				}
				return out;
			}
		});
		b.route("radioCategoryByIDs", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray out = new JSONArray();
				for (int i = 0; r.params.containsKey("ids[" + i + "]"); i++) {
					JSONObject category = Backend.byId(b.data.getJSONArray("radio_categories"), r.intParam("ids[" + i + "]"));
					if (category != null) {
						out.put(withImage(shop, category).put("shop", shop.getInt("id")));
					}
				}
				return out;
			}
		});
		b.route("radioStation", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONArray stations = b.data.getJSONArray("radio_stations");
				JSONArray inCategory = new JSONArray();
				for (int i = 0; i < stations.length(); i++) {
					JSONObject station = stations.getJSONObject(i);
					if (station.getInt("radio_category") == r.intParam("category") && station.getInt("status") == 1) {
						inCategory.put(station);
					}
				}
				JSONArray out = new JSONArray();
				for (int i = r.intParam("page") * Backend.PER_PAGE; i < inCategory.length() && out.length() < Backend.PER_PAGE; i++) {
					out.put(station(shop, inCategory.getJSONObject(i)));
				}
				return out;
			}
		});
		b.route("radioStationByID", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject shop = b.shopByKey(r);
				b.checkToken(r.args[1]);
				JSONObject station = Backend.byId(b.data.getJSONArray("radio_stations"), r.intParam("radio"));
				if (station == null || station.getInt("status") != 1) {
					throw new Backend.Failure("1404", "This radio station is not on the air.");
				}
				return station(shop, station);
			}
		});
		// The streams the stations' url fields name: a second of silence as WAV.
		b.route("stream", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return new Backend.Raw("audio/wav", silence(8000));
			}
		});

		b.route("www.googleapis.com", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (!r.param("key").equals(b.data.getString("youtube_api_key"))) {
					return youtubeError(400, "keyInvalid", "Bad Request");
				}
				if (r.path.equals("/youtube/v3/channels")) {
					JSONArray items = new JSONArray();
					for (JSONObject channel : channels(b)) {
						if (channel.getString("username").equalsIgnoreCase(r.param("forUsername"))) {
							items.put(new JSONObject().put("kind", "youtube#channel").put("id", channel.getString("id")));
						}
					}
					// Unlike the YouTube Data API, which puts an etag in each list reply and on
					// each item, these replies carry no etag fields.
					return json(200, new JSONObject().put("kind", "youtube#channelListResponse")
							.put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", 5))
							.put("items", items));
				} else if (r.path.equals("/youtube/v3/playlists")) {
					JSONArray playlists = new JSONArray();
					for (JSONObject channel : channels(b)) {
						if (channel.getString("id").equals(r.param("channelId"))) {
							playlists = channel.getJSONArray("playlists");
						}
					}
					JSONArray all = new JSONArray();
					for (int i = 0; i < playlists.length(); i++) {
						JSONObject p = playlists.getJSONObject(i);
						JSONArray items = p.getJSONArray("items");
						// The snippet has no channelTitle or localized fields, which the YouTube
						// Data API includes in a playlist's snippet.
						JSONObject snippet = new JSONObject().put("publishedAt", p.getString("publishedAt"))
								.put("channelId", r.param("channelId")).put("title", p.getString("title"))
								.put("description", p.isNull("description") ? "" : p.getString("description"))
								.put("thumbnails", thumbnails(items.length() > 0 ? items.getJSONObject(0).getString("videoId") : p.getString("id")));
						all.put(new JSONObject().put("kind", "youtube#playlist").put("id", p.getString("id")).put("snippet", snippet));
					}
					return page(r, "youtube#playlistListResponse", all);
				} else if (r.path.equals("/youtube/v3/playlistItems")) {
					JSONObject playlist = null;
					for (JSONObject channel : channels(b)) {
						JSONArray playlists = channel.getJSONArray("playlists");
						for (int i = 0; i < playlists.length(); i++) {
							if (playlists.getJSONObject(i).getString("id").equals(r.param("playlistId"))) {
								playlist = playlists.getJSONObject(i);
							}
						}
					}
					if (playlist == null) {
						return youtubeError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
					}
					JSONArray items = playlist.getJSONArray("items");
					JSONArray all = new JSONArray();
					for (int i = 0; i < items.length(); i++) {
						JSONObject v = items.getJSONObject(i);
						boolean hidden = v.optBoolean("private");
						JSONObject snippet = new JSONObject().put("publishedAt", v.getString("publishedAt"))
								.put("playlistId", playlist.getString("id")).put("position", i)
								.put("title", hidden ? "Private video" : v.getString("title"))
								.put("description", hidden ? "This video is private." : v.getString("description"))
								.put("thumbnails", hidden ? new JSONObject() : thumbnails(v.getString("videoId")))
								.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("videoId")));
						// The YouTube Data API gives playlist items opaque ids; here an id is the
						// playlist id, a dot and the item's position, so the third item of a
						// playlist gets "<playlist id>.2".
						all.put(new JSONObject().put("kind", "youtube#playlistItem").put("id", playlist.getString("id") + "." + i)
								.put("snippet", snippet));
					}
					return page(r, "youtube#playlistItemListResponse", all);
				}
				return youtubeError(404, "notFound", "Not Found");
			}
		});
		// Video thumbnails: /vi/<id>/<size>.jpg, sized as YouTube's (served as PNG).
		b.route("img.youtube.com", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String name = r.args[r.args.length - 1];
				String key = r.args.length > 1 ? r.args[r.args.length - 2] : name;
				if (name.startsWith("hq")) {
					return Backend.png(key, 480, 360);
				} else if (name.startsWith("mq")) {
					return Backend.png(key, 320, 180);
				}
				// Only the hq and mq prefixes are matched, so any other name, including
				// sddefault.jpg and maxresdefault.jpg (640×480 and 1280×720 on YouTube), gets the
				// 120×90 default size here.
				return Backend.png(key, 120, 90);
			}
		});
	}

	/** The item with its "image" file name turned into the app's {s, m, l, o} URLs. */
	private static JSONObject withImage(JSONObject shop, JSONObject source) throws JSONException {
		JSONObject item = Backend.copy(source);
		if (source.has("image")) {
			item.put("image", Backend.image(ShopRoutes.image(shop, source.getString("image"))));
		}
		return item;
	}

	private static JSONObject station(JSONObject shop, JSONObject source) throws JSONException {
		JSONObject station = withImage(shop, source);
		station.put("url", Backend.BASE + "/stream/" + station.remove("stream"));
		return station;
	}

	private static java.util.List<JSONObject> channels(Backend b) throws JSONException {
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		JSONArray channels = b.data.getJSONArray("youtube_channels");
		for (int i = 0; i < channels.length(); i++) {
			list.add(channels.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject thumbnails(String videoId) throws JSONException {
		String base = "https://img.youtube.com/vi/" + videoId + "/";
		return new JSONObject()
				.put("default", new JSONObject().put("url", base + "default.jpg").put("width", 120).put("height", 90))
				.put("medium", new JSONObject().put("url", base + "mqdefault.jpg").put("width", 320).put("height", 180))
				.put("high", new JSONObject().put("url", base + "hqdefault.jpg").put("width", 480).put("height", 360));
	}

	/**
	 * One page of the list by maxResults (5 if absent, at most 50). A page token is "P" and the
	 * position of the page's first item; nextPageToken is left out on the last page.
	 */
	private static Backend.Raw page(Backend.Request r, String kind, JSONArray all) throws JSONException {
		int size = r.params.containsKey("maxResults") ? Math.min(50, Math.max(0, r.intParam("maxResults"))) : 5;
		int from = 0;
		String token = r.param("pageToken");
		if (!token.isEmpty()) {
			try {
				from = Integer.parseInt(token.substring(1));
			} catch (NumberFormatException e) {
				from = -1;
			}
			if (!token.startsWith("P") || from < 0 || from > all.length()) {
				return youtubeError(400, "invalidPageToken", "The request specifies an invalid page token.");
			}
		}
		JSONArray items = new JSONArray();
		for (int i = from; i < all.length() && items.length() < size; i++) {
			items.put(all.get(i));
		}
		JSONObject reply = new JSONObject().put("kind", kind)
				.put("pageInfo", new JSONObject().put("totalResults", all.length()).put("resultsPerPage", size))
				.put("items", items);
		if (from + size < all.length()) {
			reply.put("nextPageToken", "P" + (from + size));
		}
		if (from > 0) {
			reply.put("prevPageToken", "P" + Math.max(0, from - size));
		}
		return json(200, reply);
	}

	/** Google's error reply: the HTTP code and its JSON body. */
	private static Backend.Raw youtubeError(int code, String reason, String message) throws JSONException {
		return json(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
				.put("errors", new JSONArray().put(new JSONObject().put("domain", "youtube").put("reason", reason).put("message", message)))));
	}

	/** The outside service's own JSON, without the shop API's {status, data} envelope. */
	private static Backend.Raw json(int code, JSONObject body) {
		return new Backend.Raw(code, "application/json", body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** A mono 8-bit PCM WAV of the given number of silent samples at 8 kHz. */
	private static byte[] silence(int samples) {
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++) {
			wav.put((byte) 0x80);
		}
		return wav.array();
	}
}

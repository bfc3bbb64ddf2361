/*
 * Stand-in for the shop's backend, which can't be had: a small working replacement on
 * com.sun.net.httpserver, listening on 127.0.0.1 only. It serves the endpoints the app calls
 * under /api (API_HOSTNAME) and /shopping (API_HOSTNAME_SHOPPING), placeholder images under
 * /images, and the outside services the app calls under /<their host name>. Its data comes from
 * the JSON files in stubs/data; replies are computed from the request and the state it keeps in
 * memory. start() also routes http(s) requests for the outside hosts to it.
 */
package com.garronia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	/** The port that res/values/config.xml names. */
	public static final int PORT = 18765;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** The app's PER_PAGE (res/values integer per_page). */
	static final int PER_PAGE = 10;

	/** Outside hosts the app calls; their requests come here as /<host>/<path>. */
	static final Set<String> OUTSIDE_HOSTS = new HashSet<String>(Arrays.asList("graph.facebook.com",
			"api.twitter.com", "api.instagram.com", "www.googleapis.com", "img.youtube.com"));

	/** One handler per endpoint name (the first path part after /api or /shopping). */
	public interface Route {
		Object handle(Request request) throws Exception;
	}

	/** A reply with a failed status: {status: 0, error: {code, detail}}. */
	public static class Failure extends Exception {
		final String code;

		public Failure(String code, String detail) {
			super(detail);
			this.code = code;
		}
	}

	/** A raw reply, for images and feeds, and the outside services' own errors (HTTP code). */
	public static class Raw {
		final String contentType;
		final byte[] body;
		final int code;

		public Raw(String contentType, byte[] body) {
			this(200, contentType, body);
		}

		public Raw(int code, String contentType, byte[] body) {
			this.code = code;
			this.contentType = contentType;
			this.body = body;
		}
	}

	public static class Request {
		public String method;
		/** The path parts after the endpoint name: usually the shop key and the token or session. */
		public String[] args;
		/** The path after /<host> for the outside services. */
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** The request headers (the first value of each), under their names as the server gives them. */
		public final Map<String, String> headers = new HashMap<String, String>();

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int intParam(String name) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static Backend instance;

	private final HttpServer server;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	/** The data files, loaded anew by reset(); tests may change it. */
	public JSONObject data;
	/** State the routes keep across calls; reset() empties it. */
	final Map<String, Object> state = new HashMap<String, Object>();
	/** The endpoint names served since reset(), in order, for tests to read. */
	public final List<String> served = new ArrayList<String>();
	/** Endpoint names that answer a failure from now on, with its code and detail; for tests. */
	private final Map<String, String[]> failures = new HashMap<String, String[]>();

	private Backend() throws IOException {
		reset();
		ShopRoutes.register(this);
		ContentRoutes.register(this);
		PlaceRoutes.register(this);
		ProductRoutes.register(this);
		OrderRoutes.register(this);
		MemberRoutes.register(this);
		MediaRoutes.register(this);
		SocialRoutes.register(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** Starts the stand-in once per JVM and routes the outside hosts to it. */
	public static synchronized Backend start() throws IOException {
		if (instance == null) {
			routeOutsideHosts();
			instance = new Backend();
		}
		return instance;
	}

	/** Reloads the data files and forgets what earlier requests changed. */
	public synchronized void reset() {
		state.clear();
		served.clear();
		failures.clear();
		try {
			data = new JSONObject();
			for (String name : new String[] { "shops.json", "content.json", "places.json", "products.json",
					"orders.json", "members.json", "media.json", "social.json" }) {
				JSONObject part = new JSONObject(read(name));
				for (java.util.Iterator<String> keys = part.keys(); keys.hasNext();) {
					String key = keys.next();
					data.put(key, part.get(key));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes the endpoint answer {status: 0, error: {code, detail}} until reset(). */
	public synchronized void fail(String name, String code, String detail) {
		failures.put(name, new String[] { code, detail });
	}

	void route(String name, Route route) {
		routes.put(name, route);
	}

	private static String read(String resource) {
		InputStream in = Backend.class.getResourceAsStream("/" + resource);
		if (in == null) {
			throw new IllegalStateException("missing data file " + resource);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String rawPath = exchange.getRequestURI().getRawPath();
		String[] parts = rawPath.substring(1).split("/");
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		for (String header : exchange.getRequestHeaders().keySet()) {
			request.headers.put(header, exchange.getRequestHeaders().getFirst(header));
		}
		parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), request);
		} else {
			parseQuery(new String(body, StandardCharsets.UTF_8), request.params);
		}

		try {
			reply(exchange, request, rawPath, parts);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void reply(HttpExchange exchange, Request request, String rawPath, String[] parts)
			throws IOException, JSONException {
		Object reply;
		synchronized (this) {
			try {
				String name;
				if (parts[0].equals("api") || parts[0].equals("shopping")) {
					name = parts.length > 1 ? parts[1] : "";
					request.args = Arrays.copyOfRange(parts, Math.min(2, parts.length), parts.length);
				} else {
					name = parts[0];
					request.path = rawPath.substring(name.length() + 1);
					request.args = Arrays.copyOfRange(parts, 1, parts.length);
				}
				served.add(name);
				if (failures.containsKey(name)) {
					throw new Failure(failures.get(name)[0], failures.get(name)[1]);
				}
				Route route = routes.get(name);
				if (route == null) {
					send(exchange, 404, "text/plain", ("no route " + rawPath).getBytes(StandardCharsets.UTF_8));
					return;
				}
				reply = route.handle(request);
			} catch (Failure f) {
				JSONObject error = new JSONObject().put("status", 0)
						.put("error", new JSONObject().put("code", f.code).put("detail", f.getMessage()));
				reply = new Raw("application/json", error.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		if (reply instanceof Raw) {
			send(exchange, ((Raw) reply).code, ((Raw) reply).contentType, ((Raw) reply).body);
		} else {
			JSONObject ok = new JSONObject().put("status", 1).put("data", reply == null ? JSONObject.NULL : reply);
			send(exchange, 200, "application/json", ok.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parseQuery(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Form fields go to params, file parts to files. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			int nameAt = headers.indexOf("name=\"");
			if (nameAt < 0) {
				continue;
			}
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			if (headers.contains("filename=\"")) {
				request.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				request.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	// Helpers for the routes.

	JSONObject shopByKey(Request request) throws Failure, JSONException {
		String key = request.args.length > 0 ? request.args[0] : "";
		JSONArray shops = data.getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			if (shop.getString("api_key").equals(key)) {
				if (shop.optBoolean("closed")) {
					throw new Failure(data.getString("shop_close_code"), "This shop is closed at the moment.");
				}
				return shop;
			}
		}
		throw new Failure("1404", "Shop not found.");
	}

	void checkToken(String token) throws Failure, JSONException {
		if (!data.getString("api_token").equals(token)) {
			throw new Failure("1401", "Invalid application token.");
		}
	}

	/** The shop of the key in args[0], after checking the app token in args[1]. */
	JSONObject open(Request request) throws Failure, JSONException {
		JSONObject shop = shopByKey(request);
		checkToken(request.args.length > 1 ? request.args[1] : "");
		return shop;
	}

	/** Opens a session for the member and returns its token. */
	String openSession(int member) {
		String token = "session-" + member + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		sessions().put(token, member);
		return token;
	}

	/** The member whose session this is; an unknown or ended session answers code 3500. */
	int memberOfSession(String session) throws Failure {
		Integer member = sessions().get(session);
		if (member == null) {
			throw new Failure("3500", "Your session has ended. Please log in again.");
		}
		return member;
	}

	void endSession(String session) {
		sessions().remove(session);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Integer> sessions() {
		if (!state.containsKey("sessions")) {
			state.put("sessions", new HashMap<String, Integer>());
		}
		return (Map<String, Integer>) state.get("sessions");
	}

	/** A solid PNG whose colour comes from its name, so each image looks its own. */
	static Raw png(String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int hash = name.hashCode();
		Color color = Color.getHSBColor(((hash * 0x9E3779B1) >>> 24) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Raw("image/png", out.toByteArray());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * http(s) requests for the outside hosts go to this stand-in as /<host>/<path>; all others go
	 * out as usual, through the default handlers taken before the factory is set.
	 */
	private static void routeOutsideHosts() throws IOException {
		final URL httpBase = new URL(BASE + "/");
		final URL httpsBase = new URL("https://127.0.0.1/");
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (!protocol.equals("http") && !protocol.equals("https")) {
					return null;
				}
				return new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException {
						if (OUTSIDE_HOSTS.contains(u.getHost())) {
							return new URL(httpBase, "/" + u.getHost() + u.getFile()).openConnection();
						}
						return new URL(u.getProtocol().equals("https") ? httpsBase : httpBase, u.toString())
								.openConnection();
					}
				};
			}
		});
	}

	/** The item of the id, or null. */
	static JSONObject byId(JSONArray items, int id) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** One image URL as the {s, m, l, o} sizes the app reads. */
	static JSONObject image(String url) throws JSONException {
		return new JSONObject().put("s", url).put("m", url).put("l", url).put("o", url);
	}

	static JSONObject copy(JSONObject object) throws JSONException {
		return new JSONObject(object.toString());
	}
}

/*
 * Stand-in of the app's backend for the tests and the start: a small HTTP+JSON server on 127.0.0.1
 * that answers every request the app builds (SSRequest) from what it holds in memory and from the
 * catalogue in catalogue.json. It also stands in for the SNS endpoint the AWS SDK talks to.
 *
 * Start it BEFORE ConfigURL is loaded in a JVM (or a Robolectric sandbox): ConfigURL.BASE_URL reads
 * the system property shoppingscout.baseUrl once, and the AWS SDK reads its regions override file
 * once, when its RegionUtils first runs.
 */
package com.weldevex.shoppingscout.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BackendServer {

	public static final String BASE_URL_PROPERTY = "shoppingscout.baseUrl";
	private static final String REGIONS_PROPERTY = "com.amazonaws.regions.RegionUtils.fileOverride";
	private static final String API = "/mywld-api/api/";
	private static final char[] KEY_PASSWORD = "shoppingscout".toCharArray();

	private static BackendServer running;

	static final ObjectMapper MAPPER = new ObjectMapper();

	final Catalogue catalogue;
	final Accounts accounts;
	final Missions missions;

	private HttpServer http;
	private HttpsServer sns;
	private String baseUrl;
	private long nextId = 1000;
	private final List<Route> routes = new ArrayList<Route>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, Map<String, Object>> snsEndpoints = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> pushEndpoints = new ArrayList<Map<String, Object>>();

	/**
	 * Starts the server on a free port (or on the port an earlier server of this JVM used, so the
	 * base URL already read by ConfigURL stays right), sets shoppingscout.baseUrl and the AWS regions
	 * override. A server already running in this class loader is returned as it is.
	 */
	public static synchronized BackendServer start() throws IOException {
		if (running == null) {
			BackendServer server = new BackendServer();
			server.open();
			running = server;
		}
		return running;
	}

	public synchronized void stop() {
		http.stop(0);
		sns.stop(0);
		synchronized (BackendServer.class) {
			if (running == this) running = null;
		}
	}

	public String baseUrl() {
		return baseUrl;
	}

	// What the server holds, for the tests (copies)
	public synchronized List<Map<String, Object>> users() {
		return copies(accounts.users.values());
	}

	public synchronized List<Map<String, Object>> lists() {
		return copies(accounts.lists.values());
	}

	public synchronized List<Map<String, Object>> submissions() {
		return copies(accounts.submissions);
	}

	public synchronized List<Map<String, Object>> reservations() {
		return copies(missions.reservations.values());
	}

	public synchronized List<Map<String, Object>> pushEndpoints() {
		return copies(pushEndpoints);
	}

	private BackendServer() throws IOException {
		catalogue = new Catalogue(this);
		accounts = new Accounts(this);
		missions = new Missions(this);

		route("POST", "register", accounts::register);
		route("POST", "users/getUser", accounts::logIn);
		route("POST", "users/getUserByEmailFbId", accounts::facebookUser);
		route("GET", "users/verifyEmail", accounts::verifyEmail);
		route("GET", "users/getVisitor", accounts::visitor);
		route("PUT", "v2/users/(\\d+)", accounts::updateProfile);
		route("POST", "v2/imageUploader/profile/(\\d+)/image", accounts::profileImage);
		route("GET", "v2/users/(\\d+)/shoppingLists", accounts::userLists);
		route("POST", "v2/shoppingLists", accounts::createList);
		route("PUT", "v2/shoppingLists/(\\d+)", accounts::updateList);
		route("DELETE", "v2/shoppingLists/(\\d+)", accounts::deleteList);
		route("POST", "v2/imageUploader/shoppingList/(\\d+)/image", accounts::listImage);
		route("GET", "v2/shoppingLists/(\\d+)/items", accounts::items);
		route("POST", "v2/shoppingLists/(\\d+)/quickAdd", accounts::quickAdd);
		route("PUT", "v2/shoppingLists/(\\d+)/items/(\\d+)", accounts::updateItem);
		route("DELETE", "v2/shoppingLists/(\\d+)/items/(\\d+)", accounts::deleteItem);
		route("GET", "users/(\\d+)/price/info", accounts::userSubmissions);
		route("PUT", "users/(\\d+)/price/info", accounts::submitPrice);
		route("POST", "v2/users/(\\d+)/priceSubmissions", accounts::submitPrices);
		route("GET", "v2/jobQueue/verifyComplete", accounts::verifyJob);
		route("GET", "v2/sns/addEndpoint", this::addEndpoint);

		route("GET", "v2/products/suggest", catalogue::suggest);
		route("POST", "v2/products/search", catalogue::search);
		route("POST", "v2/attributes/search", catalogue::attributes);
		route("GET", "products/upc/([^/]+)", catalogue::upc);
		route("GET", "products/similarInStores", catalogue::similar);
		route("GET", "v2/products/(\\d+)/details", catalogue::details);
		route("GET", "v2/price/forecast/priceFamily", catalogue::forecast);
		route("GET", "store-options/prices", catalogue::prices);
		route("GET", "retailStores/(\\d+)/getStoresByUserLocation", catalogue::storesAround);
		route("GET", "v2/users/(\\d+)/storesets/get-or-make", catalogue::storeSet);
		route("GET", "retailStores/online", catalogue::onlineStores);
		route("GET", "v2/users/(\\d+)/stores", catalogue::favouriteStores);
		route("PUT", "v2/users/(\\d+)/store/(\\d+)", r -> catalogue.favourite(r, true));
		route("DELETE", "v2/users/(\\d+)/store/(\\d+)", r -> catalogue.favourite(r, false));
		route("GET", "v2/stores/byLatLonRadius", catalogue::storesInRadius);

		route("GET", "v2/priceShopMissions/search/byStoreIds", missions::byStores);
		route("GET", "v2/priceShopMissions/search/latlon", missions::byPlace);
		route("POST", "v2/priceShopMissions/reserve", missions::reserve);
		route("POST", "v2/priceShopMissions/unreserve", missions::unreserve);
		route("GET", "v2/priceShopMissions/submit/(\\d+)", missions::submit);
		route("GET", "v2/priceShopMissions/user/(\\d+)", missions::reservations);
		route("GET", "v2/priceShopMissions/user/(\\d+)/stats", missions::stats);
		route("GET", "v2/priceShopMissions/stats/latlon", missions::leaderboard);
	}

	private void open() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = bind(HttpServer.create(), loopback, portOf(System.getProperty(BASE_URL_PROPERTY)));
		http.createContext("/", this::serve);
		http.start();
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty(BASE_URL_PROPERTY, baseUrl);

		// The SNS client always speaks HTTPS (it drops any scheme given in the regions file and uses
		// its ClientConfiguration's protocol), so the SNS stand-in is an HTTPS server with a key made
		// once per JVM, trusted by every HttpsURLConnection of this JVM.
		String regions = System.getProperty(REGIONS_PROPERTY);
		Path dir = regions != null ? Path.of(regions).getParent() : Files.createTempDirectory("shoppingscout-sns");
		Path regionsFile = dir.resolve("regions.xml");
		Path keyFile = dir.resolve("sns.p12");
		if (regions == null) {
			// Deleted in reverse order at exit: the files, then the directory.
			dir.toFile().deleteOnExit();
			keyFile.toFile().deleteOnExit();
			regionsFile.toFile().deleteOnExit();
		}
		if (!Files.exists(keyFile)) makeKey(keyFile);
		try (InputStream in = new FileInputStream(keyFile.toFile())) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, KEY_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, KEY_PASSWORD);
			SSLContext serverContext = SSLContext.getInstance("TLS");
			serverContext.init(kmf.getKeyManagers(), null, null);
			sns = bind(HttpsServer.create(), loopback, regions != null ? portOf(Files.readString(Path.of(regions))) : 0);
			sns.setHttpsConfigurator(new HttpsConfigurator(serverContext));
			trust(keys);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot set up the SNS stand-in", e);
		}
		sns.createContext("/", this::serveSns);
		sns.start();
		Files.writeString(regionsFile, "<XmlFile><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
				+ "<Endpoint><ServiceName>sns</ServiceName><Http>false</Http><Https>true</Https>"
				+ "<Hostname>127.0.0.1:" + sns.getAddress().getPort() + "</Hostname></Endpoint></Region></Regions></XmlFile>");
		System.setProperty(REGIONS_PROPERTY, regionsFile.toString());
	}

	private static <S extends HttpServer> S bind(S server, InetAddress address, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress(address, port), 0);
		} catch (BindException e) {
			server.bind(new InetSocketAddress(address, 0), 0);
		}
		return server;
	}

	private static int portOf(String text) {
		Matcher m = text == null ? null : Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(text);
		return m != null && m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private static void makeKey(Path keyFile) throws IOException {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "sns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keyFile.toString(), "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
				.redirectErrorStream(true).start();
		try {
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * HttpsURLConnection (which the AWS SDK uses) trusts the stand-in's key as well as the JVM's
	 * usual authorities.
	 */
	private static void trust(KeyStore keys) throws Exception {
		TrustManagerFactory own = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		own.init(keys);
		TrustManagerFactory usual = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		usual.init((KeyStore) null);
		final X509TrustManager ours = (X509TrustManager) own.getTrustManagers()[0];
		final X509TrustManager theirs = (X509TrustManager) usual.getTrustManagers()[0];
		X509TrustManager both = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				theirs.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					ours.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					theirs.checkServerTrusted(chain, authType);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> all = new ArrayList<X509Certificate>(Arrays.asList(theirs.getAcceptedIssuers()));
				all.addAll(Arrays.asList(ours.getAcceptedIssuers()));
				return all.toArray(new X509Certificate[0]);
			}
		};
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, new TrustManager[] { both }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
	}

	// --- HTTP plumbing

	interface Handler {
		Object handle(Req request) throws Exception;
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	/** One request: path groups, query parameters, the JSON body and the raw bytes. */
	static final class Req {
		final Matcher path;
		final Map<String, String> query;
		final Map<String, Object> body;
		final byte[] raw;
		final String contentType;

		Req(Matcher path, Map<String, String> query, Map<String, Object> body, byte[] raw, String contentType) {
			this.path = path;
			this.query = query;
			this.body = body;
			this.raw = raw;
			this.contentType = contentType;
		}

		long id(int group) {
			return Long.parseLong(path.group(group));
		}

		String q(String name) {
			return query.get(name);
		}

		long ql(String name) {
			return number(name, q(name));
		}

		double qd(String name) {
			try {
				return Double.parseDouble(required(name, q(name)));
			} catch (NumberFormatException e) {
				throw refuse(400, "Bad number in " + name);
			}
		}

		String b(String name) {
			return str(body.get(name));
		}

		/** The bytes of one part of a multipart/form-data body, or null. */
		byte[] part(String name) {
			if (contentType == null || !contentType.startsWith("multipart/form-data")) return null;
			String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			// ISO-8859-1 maps each byte to one char, so text offsets are byte offsets.
			String text = new String(raw, StandardCharsets.ISO_8859_1);
			int header = text.indexOf("name=\"" + name + "\"");
			int start = header < 0 ? -1 : text.indexOf("\r\n\r\n", header);
			int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
			return end < 0 ? null : Arrays.copyOfRange(raw, start + 4, end);
		}
	}

	/** A refusal: answered as an envelope with this httpStatus and message. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static Refusal refuse(int status, String message) {
		return new Refusal(status, message);
	}

	private void route(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] answer;
		try {
			byte[] raw = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			synchronized (this) {
				if (path.startsWith("/images/") && images.containsKey(path)) {
					type = "image/png";
					answer = images.get(path);
				} else if (path.equals("/forgotPassword/sendEmail.json")) {
					answer = MAPPER.writeValueAsBytes(accounts.forgotPassword(query.get("email")));
				} else if (path.equals("/buy")) {
					type = "text/html; charset=utf-8";
					answer = catalogue.buyPage(query).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith(API)) {
					answer = api(method, path.substring(API.length()), query, raw, contentType);
				} else {
					status = 404;
					answer = envelope(404, "No such resource: " + path, null);
				}
			}
		} catch (Refusal e) {
			status = e.status;
			answer = (e.getMessage() == null ? "" : e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = envelope(500, String.valueOf(e), null);
		}
		send(exchange, status, type, answer);
	}

	private byte[] api(String method, String path, Map<String, String> query, byte[] raw, String contentType) throws IOException {
		for (Route route : routes) {
			Matcher m = route.path.matcher(path);
			if (route.method.equals(method) && m.matches()) {
				Map<String, Object> body = new LinkedHashMap<String, Object>();
				if (contentType != null && contentType.contains("json") && raw.length > 0) body = map(MAPPER.readValue(raw, Map.class));
				try {
					return envelope(200, "OK", route.handler.handle(new Req(m, query, body, raw, contentType)));
				} catch (Refusal e) {
					return envelope(e.status, e.getMessage(), null);
				} catch (IOException | RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		}
		return envelope(404, "No such resource: " + method + " " + path, null);
	}

	private static byte[] envelope(int status, String message, Object body) throws IOException {
		Map<String, Object> envelope = new LinkedHashMap<String, Object>();
		envelope.put("httpStatus", status);
		envelope.put("message", message);
		envelope.put("body", body);
		return MAPPER.writeValueAsBytes(envelope);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] answer) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	// --- Images and ids shared by the handlers

	synchronized long newId() {
		return nextId++;
	}

	/** Keeps the bytes and answers the URL they are served back at. */
	String saveImage(byte[] png) {
		String path = "/images/" + newId() + ".png";
		images.put(path, png);
		return baseUrl + path;
	}

	// --- SNS

	/** The SNS CreatePlatformEndpoint action (AWS query protocol); the same token gets the same endpoint. */
	private void serveSns(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String token = form.get("Token");
		String application = form.get("PlatformApplicationArn");
		String requestId = UUID.randomUUID().toString();
		String xml;
		int status = 200;
		synchronized (this) {
			// Only CreatePlatformEndpoint is answered, and every other action gets a 400
			// InvalidAction. Amazon SNS also supports actions such as Publish, DeleteEndpoint and
			// GetEndpointAttributes. No request signature is checked here, although Amazon SNS
			// refuses requests that are not signed.
			if (!"CreatePlatformEndpoint".equals(form.get("Action"))) {
				status = 400;
				xml = snsError("InvalidAction", "The action " + form.get("Action") + " is not valid for this endpoint.", requestId);
			} else if (token == null || token.isEmpty() || application == null || application.isEmpty()) {
				status = 400;
				xml = snsError("InvalidParameter", "Invalid parameter: Token and PlatformApplicationArn are required", requestId);
			} else {
				String arn = null;
				// The same token and application give back the stored ARN even when CustomUserData
				// differs, and the first CustomUserData is kept. Amazon SNS instead fails with
				// InvalidParameter when an endpoint with that token already exists with different
				// attributes.
				for (Map<String, Object> endpoint : snsEndpoints.values()) {
					if (token.equals(endpoint.get("token")) && application.equals(endpoint.get("application"))) arn = str(endpoint.get("arn"));
				}
				if (arn == null) {
					arn = application.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
					snsEndpoints.put(arn, map("arn", arn, "token", token, "application", application, "customUserData", form.get("CustomUserData")));
				}
				xml = "<CreatePlatformEndpointResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
						+ "<CreatePlatformEndpointResult><EndpointArn>" + xmlText(arn) + "</EndpointArn></CreatePlatformEndpointResult>"
						+ "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></CreatePlatformEndpointResponse>";
			}
		}
		send(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String snsError(String code, String message, String requestId) {
		return "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>" + code
				+ "</Code><Message>" + xmlText(message) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>";
	}

	private static String xmlText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** v2/sns/addEndpoint: ties an endpoint made by the SNS stand-in to a user. */
	private Object addEndpoint(Req r) {
		Map<String, Object> user = accounts.user(r.ql("userId"));
		String arn = required("arn", r.q("arn"));
		Map<String, Object> endpoint = snsEndpoints.get(arn);
		if (endpoint == null) throw refuse(404, "Unknown endpoint " + arn);
		if (!endpoint.get("token").equals(required("token", r.q("token")))) throw refuse(409, "The token does not belong to this endpoint");
		pushEndpoints.removeIf(e -> arn.equals(e.get("arn")));
		pushEndpoints.add(map("userId", user.get("id"), "token", r.q("token"), "arn", arn, "platform", r.q("platform"), "type", r.q("type")));
		return null;
	}

	// --- Small helpers for maps, numbers and distances

	/** A map from key, value pairs; null values are left out. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
	}

	/** A copy without the server's own keys (those starting with "_"). */
	static Map<String, Object> pub(Map<String, Object> held) {
		Map<String, Object> copy = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : held.entrySet()) {
			if (!e.getKey().startsWith("_")) copy.put(e.getKey(), e.getValue());
		}
		return copy;
	}

	private static List<Map<String, Object>> copies(Collection<Map<String, Object>> held) {
		List<Map<String, Object>> copies = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : held) copies.add(new LinkedHashMap<String, Object>(m));
		return copies;
	}

	static String str(Object o) {
		return o == null ? null : o.toString();
	}

	static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : o == null || o.toString().isEmpty() ? 0 : number("value", o.toString());
	}

	static Double dbl(Object o) {
		return o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : null;
	}

	static long number(String name, String text) {
		try {
			return Long.parseLong(required(name, text).trim());
		} catch (NumberFormatException e) {
			throw refuse(400, "Bad number in " + name);
		}
	}

	static String required(String name, String value) {
		if (value == null || value.trim().isEmpty()) throw refuse(400, "Missing " + name);
		return value;
	}

	/** Comma separated ids ("12,40"); empty or null gives none. */
	static List<Long> ids(String csv) {
		List<Long> ids = new ArrayList<Long>();
		if (csv != null) {
			for (String id : csv.split(",")) {
				if (!id.trim().isEmpty()) ids.add(number("id list", id));
			}
		}
		return ids;
	}

	static double cents(double value) {
		return Math.round(value * 100) / 100.0;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}

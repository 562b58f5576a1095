// Backend replacement (the app's server, Nominatim, the Distance Matrix and the tile server can't be had here): starts http on 80, https on 443 and the websocket over TLS (wss) on 8888, and serves the control path.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

import static backend.State.dbl;
import static backend.State.map;
import static backend.State.num;
import static backend.State.str;

/**
 * Requests are dispatched by path, whatever the host: /api/*.php, /control/*, the Distance Matrix
 * (/maps/api/distancematrix/json), Nominatim (/search, /nominatim/reverse.php), uploaded files and
 * tiles (any other *.png). System properties: backend.data (stubs/backend/data),
 * backend.keystore (target/backend/server.p12), backend.storepass (changeit).
 */
public final class Backend {
	/** Set once the servers run in this JVM, seen by every class loader. */
	private static final String STARTED = "backend.started";
	private static State state;

	private Backend() {
	}

	/** Starts the servers once per JVM; ports already bound count as a running backend. */
	public static synchronized void ensureStarted() {
		if (state != null || System.getProperty(STARTED) != null) return;
		try {
			start();
		} catch (BindException e) {
			log("ports in use, taken as the backend already running: " + e.getMessage());
			System.setProperty(STARTED, "elsewhere");
		} catch (Exception e) {
			throw new IllegalStateException("backend replacement failed to start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		log("running: http 80, https 443, websocket (wss) 8888; control at http://127.0.0.1/control/");
		Thread.currentThread().join();
	}

	/** Started from a daemon thread, so that the servers' threads are daemons too and never hold the JVM. */
	private static void start() throws Exception {
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				launch();
			} catch (Exception e) {
				failure[0] = e;
			}
		}, "backend-start");
		t.setDaemon(true);
		t.start();
		t.join();
		if (failure[0] != null) throw failure[0];
	}

	private static void launch() throws Exception {
		State s = new State(Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
		InetAddress lo = InetAddress.getLoopbackAddress();
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		Socket ws = new Socket(s, new InetSocketAddress(lo, 8888));
		ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl()));
		Api api = new Api(s);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", x -> exchange(x, s, api, ws));
			server.setExecutor(pool);
			server.start();
		}
		ws.start();
		if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
			http.stop(0);
			https.stop(0);
			if (ws.failure instanceof BindException) throw (BindException) ws.failure;
			throw new IllegalStateException("websocket did not start", ws.failure);
		}
		state = s;
		System.setProperty(STARTED, "true");
		log("started (data " + Paths.get(System.getProperty("backend.data", "stubs/backend/data")).toAbsolutePath() + ")");
	}

	private static SSLContext ssl() throws Exception {
		char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/backend/server.p12")))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		// The first provider's TLS: in Robolectric's sandbox that is Conscrypt, under which the
		// JDK's own TLS fails to initialise. An engine made now sets up the JDK's TLS while it can.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();
		return ctx;
	}

	static void log(String s) {
		System.out.println("[backend] " + s);
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void exchange(HttpExchange x, State s, Api api, Socket ws) {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, Object> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			byte[] body = x.getRequestBody().readAllBytes();
			String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
			if (type.startsWith("multipart/form-data")) multipart(body, type, p, files);
			Map<String, Object> fault;
			synchronized (s) {
				fault = s.faults.get(path);
				if (path.startsWith("/api/")) s.requests.add(map("path", path, "secure", x instanceof HttpsExchange));
			}
			if (fault != null) Thread.sleep(num(fault, "delay"));
			Reply r;
			synchronized (s) {
				r = fault != null && num(fault, "code") != 0
						? new Reply((int) num(fault, "code"), "application/json; charset=utf-8", str(fault, "body").getBytes(StandardCharsets.UTF_8))
						: route(path, p, files, s, api, ws);
			}
			if (!path.endsWith(".png"))
				log(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + path + " " + p + (files.isEmpty() ? "" : " files " + files.keySet())
						+ " -> " + r.code + " " + (r.type.startsWith("application/json") ? new String(r.body, StandardCharsets.UTF_8) : r.type));
			x.getResponseHeaders().set("Content-Type", r.type);
			x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(r.body);
			}
		} catch (Exception e) {
			log("request failed: " + e);
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// headers already sent
			}
		} finally {
			x.close();
		}
	}

	/**
	 * Every path ending in .png gets the same plain tile from Geo.tile(), unlike a tile server,
	 * which returns the image for the zoom and position named in the path. The Distance Matrix
	 * branch here needs no API key and gives one row with one element. Google's service answers
	 * REQUEST_DENIED when the key is missing, and gives one row per '|'-separated origin.
	 */
	private static Reply route(String path, Map<String, Object> p, Map<String, byte[]> files, State s, Api api, Socket ws) {
		Reply r = null;
		if (path.startsWith("/api/")) r = api.handle(path.substring(5), p, files);
		else if (path.startsWith("/control/")) r = control(path.substring(9), p, s, ws);
		else if (path.equals("/maps/api/distancematrix/json")) r = json(Geo.distance(s.streets, str(p, "origins"), str(p, "destinations")));
		else if (path.equals("/search"))
			r = json(Geo.search(s.streets, str(p, "q"), str(p, "viewbox"), "1".equals(str(p, "bounded")), p.containsKey("limit") ? (int) num(p, "limit") : 10));
		else if (path.endsWith("/reverse.php") || path.equals("/reverse")) r = json(Geo.reverse(s.streets, dbl(p, "lat"), dbl(p, "lon")));
		else if (s.files.containsKey(path.substring(1))) r = new Reply(200, "image/jpeg", s.files.get(path.substring(1)));
		else if (path.endsWith(".png")) r = new Reply(200, "image/png", Geo.tile());
		return r != null ? r : new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static final Map<String, Integer> DRIVER_MESSAGES = Map.of("location", 6, "buzz", 15, "late", 25, "noshow", 19,
			"pickup", 29, "drop", 30, "chat", 27);

	/** The control path: a test's or a person's handle on the state, and the drivers' side. */
	private static Reply control(String cmd, Map<String, Object> p, State s, Socket ws) {
		switch (cmd) {
		case "reset":
			s.reset();
			ws.pongs = true;
			// A connection an earlier run left open would count in `sockets` and get its account's messages.
			ws.getConnections().forEach(c -> c.closeConnection(CloseFrame.GOING_AWAY, "reset"));
			return Api.ok("reset");
		case "pin": {
			Map<String, Object> a = p.containsKey("phone") ? s.byPhone(str(p, "phone"), null) : null;
			return a != null ? Api.ok(map("pin", str(a, "pin"), "phone", str(a, "phone"))) : Api.ok(map("pin", s.lastPin, "phone", s.lastPinPhone));
		}
		case "version":
			if (p.containsKey("version")) s.version = str(p, "version");
			return Api.ok(map("version", s.version, "asked", s.versionAsked));
		case "fault":
			if (p.containsKey("clear")) s.faults.remove(str(p, "path"));
			else s.faults.put(str(p, "path"), map("code", p.containsKey("code") ? num(p, "code") : 0L, "body", str(p, "body"), "delay", num(p, "delay")));
			return Api.ok(s.faults);
		case "offers":
			s.offers = !"0".equals(str(p, "enabled"));
			return Api.ok(map("offers", s.offers));
		case "sockets":
			if (p.containsKey("pongs")) ws.pongs = !"0".equals(str(p, "pongs"));
			return Api.ok(map("open", ws.getConnections().size(), "pongs", ws.pongs));
		case "ban": {
			Map<String, Object> a = p.containsKey("token") ? s.byToken(str(p, "token"))
					: p.containsKey("phone") ? s.byPhone(str(p, "phone"), null) : s.byEmail(str(p, "email"), null);
			if (a == null) return Api.error("no such account");
			a.put("banned", p.containsKey("until") ? str(p, "until") : "2099-12-31 00:00:00");
			return Api.ok(map("id", num(a, "id"), "banned", str(a, "banned")));
		}
		case "city":
			for (String k : p.keySet()) {
				Object old = s.city().get(k);
				s.city().put(k, old instanceof Long ? (Object) num(p, k) : old instanceof Double ? (Object) dbl(p, k) : p.get(k));
			}
			return Api.ok(s.city());
		case "driver":
			return driver(p, s, ws);
		case "orders":
			return Api.ok(s.orders);
		case "past":
			return Api.ok(s.past);
		case "reviews":
			return Api.ok(s.reviews);
		case "abuses":
			return Api.ok(s.abuses);
		case "preorders":
			return Api.ok(s.preorders);
		case "accounts":
			return Api.ok(s.accounts);
		case "addresses":
			return Api.ok(s.addresses);
		case "drivers":
			return Api.ok(s.drivers);
		case "logs":
			return Api.ok(s.logs);
		case "requests":
			return Api.ok(s.requests);
		case "uploads":
			return Api.ok(new ArrayList<>(s.files.keySet()));
		default:
			return null;
		}
	}

	/** A message from the order's driver to its client: type 6, 15, 25, 19, 29, 30 or 27 (or its name). */
	@SuppressWarnings("unchecked")
	private static Reply driver(Map<String, Object> p, State s, Socket ws) {
		Map<String, Object> o = State.find(s.orders, num(p, "order"));
		if (o == null || num(o, "id_driver") == 0) return Api.error("no order with a driver");
		int type = DRIVER_MESSAGES.containsKey(str(p, "type")) ? DRIVER_MESSAGES.get(str(p, "type")) : (int) num(p, "type");
		long id = num(o, "id"), driver = num(o, "id_driver");
		Map<String, Object> msg = map("id_order", id, "id_driver", driver);
		switch (type) {
		case 6: {
			Map<String, Object> d = State.find(s.drivers, driver);
			d.put("lat", dbl(p, "lat"));
			d.put("lng", dbl(p, "lng"));
			msg.put("lat", dbl(p, "lat"));
			msg.put("lng", dbl(p, "lng"));
			break;
		}
		case 25:
			o.put("eta", num(o, "eta") + 1);
			break;
		case 19:
			o.put("status", "noshow");
			break;
		case 29:
			o.put("status", "picked");
			break;
		case 30:
			o.put("status", "dropped");
			break;
		case 27:
			msg = map("id_order", id, "message", str(p, "message"));
			((List<Object>) o.get("chat")).add(map("from", "driver", "message", str(p, "message")));
			break;
		case 15:
			break;
		default:
			return Api.error("unknown driver message " + str(p, "type"));
		}
		int n = ws.toClient(num(o, "id_client"), Socket.ok(type, msg));
		return Api.ok(map("sent", n, "type", type, "data", msg));
	}

	private static void form(String text, Map<String, Object> p) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to p, file parts (with a filename) to files. */
	private static void multipart(byte[] body, String type, Map<String, Object> p, Map<String, byte[]> files) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		int at = raw.indexOf(boundary);
		while (at >= 0) {
			int start = at + boundary.length();
			if (raw.startsWith("--", start)) break;
			int head = raw.indexOf("\r\n\r\n", start);
			int next = raw.indexOf("\r\n" + boundary, head);
			if (head < 0 || next < 0) break;
			String headers = raw.substring(start, head);
			String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
			byte[] content = raw.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) files.put(name, content);
			else p.put(name, new String(content, StandardCharsets.UTF_8));
			at = next + 2;
		}
	}

	/**
	 * For tests: calls the control path (e.g. control("driver", "order", "1000", "type", "pickup"))
	 * through port 80, so it reaches the running backend from any class loader; returns the reply.
	 */
	public static String control(String cmd, String... keyValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int k = 0; k + 1 < keyValues.length; k += 2)
				form.append(k == 0 ? "" : "&").append(URLEncoder.encode(keyValues[k], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(keyValues[k + 1], StandardCharsets.UTF_8));
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/control/" + cmd).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				if (in != null) in.transferTo(b);
			}
			return b.toString(StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}

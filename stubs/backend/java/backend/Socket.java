// Backend replacement (the app's server can't be had here): the websocket over TLS (wss, the https certificate) on port 8888 (/warble/websocket/) with the order protocol; the drivers' side is a plain stand-in driven by the control path.
package backend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static backend.State.dbl;
import static backend.State.map;
import static backend.State.num;
import static backend.State.str;

/**
 * Client frames are {"timestamp","type","data"}; replies are {"status":"ok"|"error","type","data"}
 * plus "errors":[{"msg"}] on errors. Ping frames are answered with pong by the library while pongs is on.
 */
final class Socket extends WebSocketServer {
	private final State state;
	/** The token each connection sent in its last init (type 0). */
	private final Map<WebSocket, String> tokens = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "backend-offers");
		t.setDaemon(true);
		return t;
	});
	final CountDownLatch started = new CountDownLatch(1);
	volatile Exception failure;
	/** Off: pings go unanswered (control path: sockets). */
	volatile boolean pongs = true;

	Socket(State state, InetSocketAddress address) {
		super(address);
		this.state = state;
		setReuseAddr(true);
		setDaemon(true);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Backend.log("socket open " + handshake.getResourceDescriptor());
	}

	@Override
	public void onWebsocketPing(WebSocket conn, Framedata f) {
		// With pongs off, the ping gets no pong at all, unlike the library's own WebSocketAdapter
		// handling, which answers every ping with a pong frame.
		if (pongs) super.onWebsocketPing(conn, f);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		tokens.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			failure = ex;
			started.countDown();
		}
		Backend.log("socket error " + ex);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onMessage(WebSocket conn, String text) {
		Map<String, Object> msg = Json.object(text);
		if (msg == null) return;
		int type = (int) num(msg, "type");
		Map<String, Object> data = msg.get("data") instanceof Map ? (Map<String, Object>) msg.get("data") : map();
		if (type != 38) Backend.log("socket <- " + text);
		synchronized (state) {
			Map<String, Object> a = state.byToken(tokens.get(conn));
			switch (type) {
			case 0:
				init(conn, str(data, "token"));
				break;
			case 2:
				if (a == null || !str(a, "banned").isEmpty() || !state.activated(a)) error(conn, 2, "User not logged in", "");
				else order(conn, a, data);
				break;
			case 7: {
				Map<String, Object> o = state.orderOf(a, num(data, "id_order"));
				long driver = num(data, "id_driver");
				if (o != null && "searching".equals(str(o, "status")) && State.find(state.drivers, driver) != null) {
					Map<String, Object> offer = (Map<String, Object>) ((Map<String, Object>) o.get("offers")).get("" + driver);
					o.put("status", "ongoing");
					o.put("id_driver", driver);
					o.put("eta", offer == null ? 5L : num(offer, "duration"));
					o.put("accepted", System.currentTimeMillis());
				}
				send(conn, ok(7, map("id_order", num(data, "id_order"), "id_driver", driver)));
				break;
			}
			case 9: {
				Map<String, Object> o = state.orderOf(a, num(data, "id_order"));
				if (o != null && ("searching".equals(str(o, "status")) || "ongoing".equals(str(o, "status")))) o.put("status", "cancelled");
				break;
			}
			case 26: {
				Map<String, Object> o = state.orderOf(a, num(data, "id_order"));
				if (o != null) ((List<Object>) o.get("chat")).add(map("from", "client", "message", str(data, "message")));
				break;
			}
			case 28:
			case 35: {
				Map<String, Object> o = state.orderOf(a, num(data, "id_order"));
				if (o != null) {
					Map<String, Object> offer = (Map<String, Object>) ((Map<String, Object>) o.get("offers")).get("" + num(data, "id_driver"));
					if (offer != null) offer.put("state", type == 35 ? "confirmed" : "cancelled");
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private void init(WebSocket conn, String token) {
		tokens.put(conn, token);
		Map<String, Object> a = state.byToken(token);
		if (a == null) {
			error(conn, 0, "Invalid token", "");
		} else if (!str(a, "banned").isEmpty()) {
			error(conn, 0, "User banned", str(a, "banned"));
		} else if (!state.activated(a)) {
			error(conn, 0, "User not activated!", "");
		} else {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> o : state.orders) {
				if (num(o, "id_client") != num(a, "id") || !"ongoing".equals(str(o, "status"))) continue;
				list.add(map("id", num(o, "id"), "id_driver", "" + num(o, "id_driver"), "status", "ongoing", "drivers", new ArrayList<>(),
						"eta", num(o, "eta"), "lat", dbl(o, "lat"), "lng", dbl(o, "lng"), "address", str(o, "address"),
						"tips", str(o, "tips"), "id_client", "" + num(a, "id"), "date", State.isoDate(num(o, "accepted")),
						"observations", str(o, "observations"), "destination", str(o, "destination"), "order_type", str(o, "order_type")));
			}
			send(conn, ok(0, list));
		}
	}

	@SuppressWarnings("unchecked")
	private void order(WebSocket conn, Map<String, Object> a, Map<String, Object> data) {
		double lat = dbl(data, "lat"), lng = dbl(data, "lng");
		Map<String, Object> opt = data.get("opt") instanceof Map ? (Map<String, Object>) data.get("opt") : map();
		Map<String, Object> o = map("id", state.id(), "id_client", num(a, "id"), "status", "searching", "id_driver", 0L,
				"created", System.currentTimeMillis(), "lat", lat, "lng", lng, "address", str(data, "address"), "nr", str(data, "nr"),
				"building", str(data, "building"), "unit", str(data, "unit"), "dest", data.get("dest"), "destination", str(data, "destination"),
				"opt_ac", num(opt, "ac"), "opt_smoking", num(opt, "smoking"), "opt_animal", num(opt, "animal"),
				"observations", str(data, "observations"), "tips", str(data, "tips"), "order_type", str(data, "order_type"),
				"premium", data.containsKey("premium") ? num(data, "premium") : 1L, "payInitialDistance", str(data, "payInitialDistance"),
				"maxInitCost", num(data, "maxInitCost"), "os", str(data, "os"), "version", str(data, "version"), "model", str(data, "model"),
				"confirm_driver", str(data, "confirm_driver"), "fk_order_id_meridian", str(data, "fk_order_id_meridian"),
				"offers", map(), "chat", new ArrayList<>());
		o.put("address_id", num(state.addressFor(a, lat, lng, str(data, "address"), str(data, "nr"), str(data, "unit"), str(data, "building")), "id"));
		state.orders.add(o);
		send(conn, ok(2, map("orderId", num(o, "id"))));
		timer.schedule(() -> offer(o), 1, TimeUnit.SECONDS);
	}

	/** Free drivers near the pickup, with a service of the order and not blocked by the client, offer themselves. */
	@SuppressWarnings("unchecked")
	private void offer(Map<String, Object> o) {
		synchronized (state) {
			if (!state.offers || !"searching".equals(str(o, "status"))) return;
			Map<String, Object> a = State.find(state.accounts, num(o, "id_client"));
			double radius = dbl(state.nearestCity(dbl(o, "lat"), dbl(o, "lng")), "order_radius");
			for (Map<String, Object> d : state.drivers) {
				long id = num(d, "id");
				double km = State.km(dbl(o, "lat"), dbl(o, "lng"), dbl(d, "lat"), dbl(d, "lng"));
				long mask = 0;
				for (Object s : (List<Object>) d.get("services")) mask |= 1L << ((Number) s).longValue();
				if (km > radius || state.busy(id) || state.relation(a, id) == 0 || (mask & num(o, "premium")) == 0) continue;
				long initCost = 0;
				if ("1".equals(str(o, "payInitialDistance"))) {
					initCost = (long) Math.ceil(km * dbl(d, "rate"));
					if (num(o, "maxInitCost") > 0) initCost = Math.min(initCost, num(o, "maxInitCost"));
				}
				Map<String, Object> offer = map("id_driver", id, "id_order", num(o, "id"), "duration", Math.max(1, Math.round(km * 2)),
						"lat", dbl(d, "lat"), "lng", dbl(d, "lng"), "initCost", initCost);
				((Map<String, Object>) o.get("offers")).put("" + id, map("state", "offered", "duration", offer.get("duration"), "initCost", initCost));
				toClient(num(o, "id_client"), ok(12, offer));
			}
		}
	}

	/** Sends to every open connection of the account; the number reached. */
	int toClient(long accountId, String message) {
		int n = 0;
		for (Map.Entry<WebSocket, String> e : tokens.entrySet()) {
			Map<String, Object> a = state.byToken(e.getValue());
			if (a != null && num(a, "id") == accountId && e.getKey().isOpen()) {
				send(e.getKey(), message);
				n++;
			}
		}
		return n;
	}

	static String ok(int type, Object data) {
		return Json.write(map("status", "ok", "type", type, "data", data));
	}

	private void error(WebSocket conn, int type, String msg, String data) {
		send(conn, Json.write(map("status", "error", "type", type, "data", data, "errors", List.of(map("msg", msg)))));
	}

	private void send(WebSocket conn, String message) {
		Backend.log("socket -> " + message);
		if (conn.isOpen()) conn.send(message);
	}
}

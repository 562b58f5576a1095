// Backend replacement (the app's server can't be had here): the /api/*.php endpoints, answered from the in-memory state in the JSONReader convention.
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static backend.State.dbl;
import static backend.State.map;
import static backend.State.num;
import static backend.State.str;

/** Replies are {"status":"ok","data":...} or {"status":"error","errors":[{"msg":...}]}. */
final class Api {
	private final State state;

	Api(State state) {
		this.state = state;
	}

	static Backend.Reply ok(Object data) {
		return Backend.json(map("status", "ok", "data", data));
	}

	static Backend.Reply error(String msg) {
		return Backend.json(map("status", "error", "data", "", "errors", List.of(map("msg", msg))));
	}

	/** The reply for /api/name, or null for an unknown name. Called under the state's lock. */
	@SuppressWarnings("unchecked")
	Backend.Reply handle(String name, Map<String, Object> p, Map<String, byte[]> files) {
		Map<String, Object> a = state.byToken(str(p, "token"));
		switch (name) {
		case "city-details-get.php":
			return ok(List.of(state.nearestCity(dbl(p, "lat"), dbl(p, "lng"))));
		case "services-get.php":
			return ok(state.services);
		case "app-version-get.php":
			state.versionAsked++;
			return ok(map("version", state.version));
		case "terms-get.php":
			return page("Termeni și condiții", "Comenzile se plasează prin aplicație; șoferul partener confirmă fiecare cursă.");
		case "privacy-get.php":
			return page("Politica de confidențialitate", "Păstrăm numele, emailul, telefonul și adresele comenzilor doar pentru curse.");
		case "client-login.php":
			return login(p);
		case "client-register.php":
			return register(p, a);
		case "client-register-merge.php":
			return merge(p, a);
		case "selected-driver-get.php": {
			Map<String, Object> d = State.find(state.drivers, num(p, "driverId"));
			return d == null ? error("driver not found") : ok(state.driverDetails(d, a));
		}
		case "review-driver-get.php": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> r : state.reviews)
				if (num(r, "driver_id") == num(p, "driver_id"))
					list.add(map("name", str(r, "name"), "surname", str(r, "surname"), "rating", dbl(r, "rating"), "review", str(r, "review")));
			return ok(map("reviews", list, "nr", list.size()));
		}
		case "client-upload.php": {
			byte[] image = files.get("image");
			if (image == null) return error("no image");
			String file = "uploads/" + str(p, "uid").replaceAll("[^A-Za-z0-9_-]", "") + "-" + state.id() + ".jpg";
			state.files.put(file, image);
			return ok(map("file", file));
		}
		case "client-radar.php": {
			double radius = dbl(state.nearestCity(dbl(p, "lat"), dbl(p, "lng")), "radius");
			List<Object> taxi = new ArrayList<>();
			for (Map<String, Object> d : state.drivers)
				if (State.km(dbl(p, "lat"), dbl(p, "lng"), dbl(d, "lat"), dbl(d, "lng")) <= radius)
					taxi.add(map("lat", dbl(d, "lat"), "lng", dbl(d, "lng")));
			return ok(map("taxi", taxi));
		}
		case "client-log-upload.php": {
			byte[] zip = files.get("file");
			if (zip == null) return error("no file");
			List<Object> entries = new ArrayList<>();
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
				for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.add(e.getName());
			} catch (IOException e) {
				return error("bad zip");
			}
			state.logs.add(map("id", state.id(), "account", a != null ? num(a, "id") : num(p, "id"), "size", zip.length,
					"entries", entries, "date", State.date(System.currentTimeMillis())));
			return ok("");
		}
		default:
			break;
		}
		// Everything below belongs to a signed-in account.
		if (!name.matches("(client|profile|review)-.*\\.php")) return null;
		if (a == null) return error("invalid token");
		long me = num(a, "id");
		switch (name) {
		case "profile-client-get.php":
			return ok(state.profile(a));
		case "client-send-pin.php":
			state.sendPin(a);
			return ok("");
		case "client-confirm-sms.php":
			if (str(a, "pin").isEmpty() || !str(a, "pin").equals(str(p, "pin").trim())) return error("wrong pin");
			a.put("phone_confirmed", true);
			a.remove("pin");
			return ok("");
		case "client-gdpr-add.php":
			a.put("gdpr", 1L);
			return ok("");
		case "client-order-get.php": {
			Map<String, Object> o = state.orderOf(a, num(p, "id"));
			if (o == null) return ok(List.of());
			Map<String, Object> ad = State.find(state.addresses, num(o, "address_id"));
			return ok(List.of(map("id", num(o, "id"), "state", str(o, "status"), "status_fav", ad == null ? 0 : num(ad, "status"),
					"id_driver", num(o, "id_driver"), "lat", dbl(o, "lat"), "lng", dbl(o, "lng"), "address", str(o, "address"),
					"nr", str(o, "nr"), "dateCreated", State.date(num(o, "created")))));
		}
		case "client-orders-limit-get.php": {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> o : state.ordersOf(a)) {
				Map<String, Object> d = State.find(state.drivers, num(o, "id_driver"));
				Map<String, Object> dest = o.get("dest") instanceof Map ? (Map<String, Object>) o.get("dest") : null;
				rows.add(map("id", num(o, "id"), "dateCreated", State.date(num(o, "created")), "driver", str(d, "name") + " " + str(d, "surname"),
						"address", str(o, "address"), "nr", str(o, "nr"), "unit", str(o, "unit"), "building", str(o, "building"),
						"fk_driver_id", num(o, "id_driver"), "dest_type", num(dest, "type"), "lat", dbl(o, "lat"), "lng", dbl(o, "lng"),
						"opt_ac", num(o, "opt_ac"), "opt_smoking", num(o, "opt_smoking"), "opt_animal", num(o, "opt_animal"),
						"observations", str(o, "observations")));
			}
			Collections.reverse(rows);
			return ok(page(rows, p));
		}
		case "client-order-delete.php": {
			Map<String, Object> o = state.orderOf(a, num(p, "id"));
			if (o == null) return error("order not found");
			o.put("deleted", true);
			return ok("");
		}
		case "review-driver-put.php": {
			Map<String, Object> d = State.find(state.drivers, num(p, "driver_id"));
			if (d == null) return error("driver not found");
			state.reviews.add(map("id", state.id(), "driver_id", num(d, "id"), "client_id", me, "name", str(a, "name"),
					"surname", str(a, "surname"), "rating", dbl(p, "rating"), "review", str(p, "review"),
					"date", State.date(System.currentTimeMillis())));
			double sum = 0;
			int n = 0;
			for (Map<String, Object> r : state.reviews)
				if (num(r, "driver_id") == num(d, "id")) {
					sum += dbl(r, "rating");
					n++;
				}
			d.put("rating", Math.round(sum / n * 10) / 10.0);
			if (p.containsKey("fav")) state.setRelation(a, num(d, "id"), (int) num(p, "fav"));
			return ok("");
		}
		case "client-fav-driver-limit-get.php": {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> d : state.drivers)
				if (state.relation(a, num(d, "id")) == num(p, "status"))
					rows.add(map("status", num(p, "status"), "id", num(d, "id"), "nume", str(d, "name") + " " + str(d, "surname")));
			return ok(page(rows, p));
		}
		case "client-fav-driver-add.php":
			if (State.find(state.drivers, num(p, "id")) == null) return error("driver not found");
			state.setRelation(a, num(p, "id"), (int) Math.max(-1, Math.min(1, num(p, "fav"))));
			return ok("");
		case "client-abuses-add.php":
			state.abuses.add(map("id", state.id(), "client_id", me, "orderId", num(p, "orderId"), "reason", num(p, "id"),
					"comment", str(p, "comment"), "date", State.date(System.currentTimeMillis())));
			return ok("");
		case "client-fav-address-limit-get.php": {
			List<Object> rows = new ArrayList<>();
			String term = str(p, "searchTerm").toLowerCase();
			for (Map<String, Object> ad : state.addresses) {
				String text = str(ad, "city") + ", " + str(ad, "street");
				if (num(ad, "client_id") != me || (num(p, "status") == 1 && num(ad, "status") != 1)
						|| !(text + " " + str(ad, "nr")).toLowerCase().contains(term))
					continue;
				rows.add(map("id", num(ad, "id"), "lat", dbl(ad, "lat"), "lng", dbl(ad, "lng"), "address", text, "nr", str(ad, "nr"),
						"unit", str(ad, "unit"), "building", str(ad, "building"), "status", num(ad, "status")));
			}
			Collections.reverse(rows);
			return ok(page(rows, p));
		}
		case "client-fav-address-add.php":
		case "client-fav-address-delete.php": {
			// The id is an address id (ClientAddresses) or an order id (ClientOrdersDetails).
			Map<String, Object> ad = State.find(state.addresses, num(p, "id"));
			if (ad == null || num(ad, "client_id") != me) {
				Map<String, Object> o = state.orderOf(a, num(p, "id"));
				ad = o == null ? null : State.find(state.addresses, num(o, "address_id"));
			}
			if (ad == null) return error("address not found");
			ad.put("status", name.endsWith("add.php") ? 1L : 0L);
			return ok("");
		}
		case "client-address-delete.php": {
			Map<String, Object> ad = State.find(state.addresses, num(p, "id"));
			if (ad == null || num(ad, "client_id") != me) return error("address not found");
			state.addresses.remove(ad);
			return ok("");
		}
		case "client-preorders-get.php": {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> pre : state.preorders)
				if (num(pre, "client_id") == me) rows.add(pre);
			return ok(rows);
		}
		case "client-preorders-add.php":
			return preorder(p, a);
		case "client-preorder-delete.php": {
			Map<String, Object> pre = State.find(state.preorders, num(p, "id"));
			if (pre == null || num(pre, "client_id") != me) return error("preorder not found");
			state.preorders.remove(pre);
			return ok("");
		}
		default:
			return null;
		}
	}

	private static Backend.Reply page(String title, String text) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>";
		return new Backend.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** "limit" rows from "offset". */
	private static List<Object> page(List<Object> rows, Map<String, Object> p) {
		int from = (int) Math.min(rows.size(), Math.max(0, num(p, "offset")));
		int limit = p.containsKey("limit") ? (int) num(p, "limit") : 20;
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + limit)));
	}

	private Map<String, Object> session(Map<String, Object> a) {
		Map<String, Object> m = state.profile(a);
		m.put("token", str(a, "token"));
		return m;
	}

	private String conflict(Map<String, Object> p, Map<String, Object> except) {
		if (state.byEmail(str(p, "email"), except) != null) return "email exists";
		if (state.byPhone(str(p, "phone"), except) != null) return "phone exists";
		return null;
	}

	private Backend.Reply login(Map<String, Object> p) {
		Map<String, Object> a = state.byEmail(str(p, "email"), null);
		if (a == null || str(a, "password").isEmpty() || !str(a, "password").equals(str(p, "password")))
			return error("wrong email or password");
		if (!str(p, "udid").isEmpty()) a.put("udid", str(p, "udid"));
		return ok(session(a));
	}

	/** Without a token it creates the account; with one it updates the fields sent with a value. */
	private Backend.Reply register(Map<String, Object> p, Map<String, Object> a) {
		boolean create = str(p, "token").isEmpty();
		if (!create && a == null) return error("invalid token");
		Map<String, Object> known = create && str(p, "password").isEmpty() ? state.byEmail(str(p, "email"), null) : null;
		if (known != null && str(known, "password").isEmpty()) return ok(session(known)); // a Facebook account signs in again
		String clash = conflict(p, a);
		if (clash != null) return Backend.json(map("status", "error", "data", "", "errors", List.of(map("field", clash.split(" ")[0], "msg", clash))));
		if (create) {
			if (str(p, "email").isEmpty() && str(p, "phone").isEmpty()) return error("email or phone required");
			a = map("id", state.id(), "name", "", "surname", "", "email", "", "phone", "", "password", "", "udid", "", "photo", "",
					"rating", 5.0, "gdpr", 0L, "phone_confirmed", false, "banned", "", "token", state.newToken(), "token2", "", "drivers", map());
			state.accounts.add(a);
		}
		String oldPhone = str(a, "phone");
		for (String k : new String[] { "name", "surname", "email", "phone", "udid", "photo", "password" })
			if (!str(p, k).isEmpty()) a.put(k, str(p, k));
		String phone = str(a, "phone");
		if (!phone.isEmpty() && (create || !samePhone(oldPhone, phone))) {
			a.put("phone_confirmed", false);
			if (!state.activated(a)) state.sendPin(a);
		}
		return ok(session(a));
	}

	private static boolean samePhone(String x, String y) {
		String a = x.replaceAll("\\D", ""), b = y.replaceAll("\\D", "");
		return a.substring(Math.max(0, a.length() - 9)).equals(b.substring(Math.max(0, b.length() - 9)));
	}

	/** The second company's token: the account found by email or phone (made when none), reached by a second token. */
	private Backend.Reply merge(Map<String, Object> p, Map<String, Object> a) {
		if (!str(p, "token").isEmpty()) {
			if (a == null) return error("invalid token");
			for (String k : new String[] { "name", "surname", "phone", "email" })
				if (!str(p, k).isEmpty()) a.put(k, str(p, k));
			return ok(str(p, "token"));
		}
		a = state.byEmail(str(p, "email"), null);
		if (a == null) a = state.byPhone(str(p, "phone"), null);
		if (a == null) {
			a = map("id", state.id(), "name", str(p, "name"), "surname", str(p, "surname"), "email", str(p, "email"),
					"phone", str(p, "phone"), "password", "", "udid", str(p, "udid"), "photo", "", "rating", 5.0, "gdpr", 1L,
					"phone_confirmed", "0".equals(str(p, "sms")), "banned", "", "token", state.newToken(), "token2", "", "drivers", map());
			state.accounts.add(a);
		}
		if (str(a, "token2").isEmpty()) a.put("token2", state.newToken());
		return ok(str(a, "token2"));
	}

	@SuppressWarnings("unchecked")
	private Backend.Reply preorder(Map<String, Object> p, Map<String, Object> a) {
		Map<String, Object> d = Json.object(str(p, "data"));
		if (d == null || str(d, "dateOrder").isEmpty()) return error("bad data");
		Map<String, Object> pre;
		if (!str(p, "id").isEmpty()) {
			pre = State.find(state.preorders, num(p, "id"));
			if (pre == null || num(pre, "client_id") != num(a, "id")) return error("preorder not found");
		} else {
			pre = map("id", state.id(), "client_id", num(a, "id"), "dateCreated", State.date(System.currentTimeMillis()));
			state.preorders.add(pre);
		}
		Map<String, Object> dest = d.get("dest") instanceof Map ? (Map<String, Object>) d.get("dest") : null;
		Map<String, Object> opt = d.get("opt") instanceof Map ? (Map<String, Object>) d.get("opt") : null;
		for (String k : new String[] { "os", "version", "model", "address", "nr", "unit", "building", "observations" })
			pre.put(k, str(d, k));
		pre.put("lat", dbl(d, "lat"));
		pre.put("lng", dbl(d, "lng"));
		pre.put("dest_type", num(dest, "type"));
		pre.put("opt_ac", num(opt, "ac"));
		pre.put("opt_smoking", num(opt, "smoking"));
		pre.put("opt_animal", num(opt, "animal"));
		String when = str(d, "dateOrder");
		pre.put("dateOrder", when.length() == 16 ? when + ":00" : when);
		if (d.containsKey("premium")) pre.put("premium", num(d, "premium"));
		return ok(map("id", num(pre, "id")));
	}
}

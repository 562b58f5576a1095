// Backend replacement (the app's server can't be had here): its in-memory state, seeded from the JSON files in stubs/backend/data.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/** Every member is used under the lock of the State object itself. */
final class State {
	private final Path dataDir;
	List<Map<String, Object>> cities, services, drivers, streets, accounts, addresses, reviews;
	final List<Map<String, Object>> orders = new ArrayList<>();
	/** Finished orders of earlier days, made at reset from each account's "past_orders" count (ids from 501). */
	final List<Map<String, Object>> past = new ArrayList<>();
	final List<Map<String, Object>> preorders = new ArrayList<>();
	final List<Map<String, Object>> abuses = new ArrayList<>();
	final List<Map<String, Object>> logs = new ArrayList<>();
	/** Uploaded files by their path on the static host, e.g. "uploads/abc-1001.jpg". */
	final Map<String, byte[]> files = new HashMap<>();
	String version;
	/** How often app-version-get.php was asked since the reset. */
	int versionAsked;
	boolean offers;
	/** Faults set by /control/fault, by request path (e.g. "/api/services-get.php"): {code, body, delay}. */
	final Map<String, Map<String, Object>> faults = new HashMap<>();
	/** Every /api/ request since the reset: {path, secure} (secure: it came over https). */
	final List<Map<String, Object>> requests = new ArrayList<>();
	String lastPin, lastPinPhone;
	private long nextId;
	private final Random random = new Random();

	State(Path dataDir) {
		this.dataDir = dataDir;
		reset();
	}

	void reset() {
		cities = load("cities.json", "cities");
		services = load("services.json", "services");
		drivers = load("drivers.json", "drivers");
		streets = load("streets.json", "streets");
		accounts = load("accounts.json", "accounts");
		addresses = load("addresses.json", "addresses");
		reviews = load("reviews.json", "reviews");
		orders.clear();
		preorders.clear();
		abuses.clear();
		logs.clear();
		files.clear();
		faults.clear();
		requests.clear();
		version = "1.0";
		versionAsked = 0;
		offers = true;
		lastPin = "";
		lastPinPhone = "";
		nextId = 1000;
		past.clear();
		for (Map<String, Object> a : accounts) {
			List<Map<String, Object>> own = new ArrayList<>();
			for (Map<String, Object> ad : addresses) if (num(ad, "client_id") == num(a, "id")) own.add(ad);
			for (int k = 0; k < num(a, "past_orders") && !own.isEmpty(); k++) {
				Map<String, Object> ad = own.get(k % own.size());
				past.add(map("id", 501L + past.size(), "id_client", num(a, "id"), "status", "dropped", "id_driver", 1L + k % 4,
						"created", System.currentTimeMillis() - (num(a, "past_orders") - k) * 86400000L, "lat", dbl(ad, "lat"), "lng", dbl(ad, "lng"),
						"address", str(ad, "street"), "nr", str(ad, "nr"), "unit", str(ad, "unit"), "building", str(ad, "building"),
						"dest", map("type", 0L), "opt_ac", 0L, "opt_smoking", 0L, "opt_animal", 0L, "observations", "", "address_id", num(ad, "id")));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> load(String file, String key) {
		try {
			String text = new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8);
			return new ArrayList<>((List<Map<String, Object>>) Json.object(text).get(key));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	long id() {
		return nextId++;
	}

	// ---- values in the maps

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	static double dbl(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		if (v instanceof Number) return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static long num(Map<String, Object> m, String k) {
		return (long) dbl(m, k);
	}

	static boolean yes(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
	}

	static Map<String, Object> find(List<Map<String, Object>> list, long id) {
		for (Map<String, Object> m : list) if (num(m, "id") == id) return m;
		return null;
	}

	static String date(long ms) {
		return format("yyyy-MM-dd HH:mm:ss", ms);
	}

	static String isoDate(long ms) {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", ms);
	}

	private static String format(String pattern, long ms) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- cities and accounts

	/** The first city sets the account rules (sms); lookups by position take the nearest. */
	Map<String, Object> city() {
		return cities.get(0);
	}

	Map<String, Object> nearestCity(double lat, double lng) {
		Map<String, Object> best = city();
		for (Map<String, Object> c : cities)
			if (km(lat, lng, dbl(c, "lat"), dbl(c, "lng")) < km(lat, lng, dbl(best, "lat"), dbl(best, "lng"))) best = c;
		return best;
	}

	Map<String, Object> byToken(String token) {
		if (token == null || token.isEmpty()) return null;
		for (Map<String, Object> a : accounts)
			if (token.equals(str(a, "token")) || token.equals(str(a, "token2"))) return a;
		return null;
	}

	Map<String, Object> byEmail(String email, Map<String, Object> except) {
		if (email == null || email.trim().isEmpty()) return null;
		for (Map<String, Object> a : accounts)
			if (a != except && str(a, "email").equalsIgnoreCase(email.trim())) return a;
		return null;
	}

	/** Numbers are the same when their last nine digits are, so "+40712..." matches "0712...". */
	Map<String, Object> byPhone(String phone, Map<String, Object> except) {
		String d = phone == null ? "" : phone.replaceAll("\\D", "");
		if (d.length() < 6) return null;
		String tail = d.substring(Math.max(0, d.length() - 9));
		for (Map<String, Object> a : accounts) {
			String o = str(a, "phone").replaceAll("\\D", "");
			if (a != except && o.length() >= 6 && o.endsWith(tail)) return a;
		}
		return null;
	}

	String newToken() {
		return "tok" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** Makes a new SMS pin for the account and, as no SMS gateway exists, writes it to the log. */
	void sendPin(Map<String, Object> a) {
		String pin = String.format("%04d", random.nextInt(10000));
		a.put("pin", pin);
		lastPin = pin;
		lastPinPhone = str(a, "phone");
		Backend.log("SMS to " + lastPinPhone + " (account " + num(a, "id") + "): your code is " + pin);
	}

	boolean activated(Map<String, Object> a) {
		return !"1".equals(str(city(), "sms")) || yes(a, "phone_confirmed");
	}

	/** Favourite (1), blocked (0) or neither (-1) driver for this account. */
	@SuppressWarnings("unchecked")
	int relation(Map<String, Object> a, long driverId) {
		Map<String, Object> rel = a == null ? null : (Map<String, Object>) a.get("drivers");
		return rel == null || !rel.containsKey("" + driverId) ? -1 : (int) num(rel, "" + driverId);
	}

	@SuppressWarnings("unchecked")
	void setRelation(Map<String, Object> a, long driverId, int status) {
		Map<String, Object> rel = (Map<String, Object>) a.get("drivers");
		if (rel == null) a.put("drivers", rel = new LinkedHashMap<>());
		if (status == -1) rel.remove("" + driverId);
		else rel.put("" + driverId, (long) status);
	}

	Map<String, Object> profile(Map<String, Object> a) {
		long favs = 0, total = ordersOf(a).size();
		for (Map<String, Object> d : drivers) if (relation(a, num(d, "id")) == 1) favs++;
		return map("id", num(a, "id"), "udid", str(a, "udid"), "email", str(a, "email"), "surname", str(a, "surname"),
				"name", str(a, "name"), "phone", str(a, "phone"), "photo", str(a, "photo"), "rating", dbl(a, "rating"),
				"fav_drivers", favs, "total_orders", total, "gdpr", yes(a, "gdpr") ? 1 : 0);
	}

	// ---- drivers, orders and addresses

	boolean busy(long driverId) {
		for (Map<String, Object> o : orders)
			if (num(o, "id_driver") == driverId && ("ongoing".equals(str(o, "status")) || "picked".equals(str(o, "status"))))
				return true;
		return false;
	}

	/** The driver as selected-driver-get.php gives it, with this account's favourite/blocked mark. */
	Map<String, Object> driverDetails(Map<String, Object> d, Map<String, Object> a) {
		Map<String, Object> m = map("id", num(d, "id"));
		for (String k : new String[] { "name", "surname", "email", "phone", "photo", "car_model", "registration_number", "company" })
			m.put(k, str(d, k));
		m.put("rate", dbl(d, "rate"));
		m.put("rating", dbl(d, "rating"));
		m.put("status_fav", relation(a, num(d, "id")));
		return m;
	}

	/** The account's stored address for this street and number, made (status 0, history) when new. */
	Map<String, Object> addressFor(Map<String, Object> a, double lat, double lng, String street, String nr, String unit, String building) {
		street = street.substring(street.indexOf(", ") + 1).trim(); // the app sends "City, Street"
		for (Map<String, Object> ad : addresses)
			if (num(ad, "client_id") == num(a, "id") && str(ad, "street").equalsIgnoreCase(street) && str(ad, "nr").equalsIgnoreCase(nr))
				return ad;
		Map<String, Object> place = Geo.reverse(streets, lat, lng);
		@SuppressWarnings("unchecked")
		Map<String, Object> where = (Map<String, Object>) place.get("address");
		String town = !str(where, "city").isEmpty() ? str(where, "city") : !str(where, "town").isEmpty() ? str(where, "town") : str(where, "village");
		Map<String, Object> ad = map("id", id(), "client_id", num(a, "id"), "lat", lat, "lng", lng, "city", town,
				"street", street, "nr", nr, "unit", unit, "building", building, "status", 0L);
		addresses.add(ad);
		return ad;
	}

	/** The account's orders that got a driver and were not deleted, finished ones first, as the orders list shows them. */
	List<Map<String, Object>> ordersOf(Map<String, Object> a) {
		List<Map<String, Object>> mine = new ArrayList<>();
		for (List<Map<String, Object>> list : List.of(past, orders))
			for (Map<String, Object> o : list)
				if (num(o, "id_client") == num(a, "id") && num(o, "id_driver") > 0 && !yes(o, "deleted")) mine.add(o);
		return mine;
	}

	Map<String, Object> orderOf(Map<String, Object> a, long id) {
		Map<String, Object> o = find(orders, id);
		if (o == null) o = find(past, id);
		return o != null && a != null && num(o, "id_client") == num(a, "id") ? o : null;
	}
}

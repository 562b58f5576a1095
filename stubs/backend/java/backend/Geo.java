// Backend replacement (the map services can't be had here): Nominatim reverse and search over the seeded streets, the Distance Matrix by great-circle distance, and a plain map tile.
package backend;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static backend.State.dbl;
import static backend.State.map;
import static backend.State.num;
import static backend.State.str;

/**
 * A street runs straight from "from" to "to" ([lat, lng]); its house numbers 1 to "numbers" are
 * spread evenly along it. "place" says whether "town" is a city, town or village; "key" (default
 * "road") is the address key of the street, e.g. "motorway".
 */
final class Geo {
	private Geo() {
	}

	@SuppressWarnings("unchecked")
	private static double[] end(Map<String, Object> street, String k) {
		List<Object> p = (List<Object>) street.get(k);
		return new double[] { ((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue() };
	}

	private static double[] point(Map<String, Object> street, double t) {
		double[] a = end(street, "from"), b = end(street, "to");
		return new double[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t };
	}

	private static long number(Map<String, Object> street, double t) {
		return Math.round(1 + t * (num(street, "numbers") - 1));
	}

	private static double fraction(Map<String, Object> street, long nr) {
		long n = Math.max(2, num(street, "numbers"));
		return Math.min(1, Math.max(0, (nr - 1) / (double) (n - 1)));
	}

	/** A Nominatim place for a point of a street; with a number, that house. */
	private static Map<String, Object> place(Map<String, Object> street, double[] p, String nr) {
		Map<String, Object> address = map();
		if (!nr.isEmpty()) address.put("house_number", nr);
		address.put(street.containsKey("key") ? str(street, "key") : "road", str(street, "road"));
		address.put(str(street, "place"), str(street, "town"));
		address.put("state", str(street, "state"));
		address.put("country", "România");
		address.put("country_code", "ro");
		String display = (nr.isEmpty() ? "" : nr + ", ") + str(street, "road") + ", " + str(street, "town") + ", România";
		return map("place_id", num(street, "id") * 1000 + (nr.isEmpty() ? 0 : Long.parseLong(nr)), "lat", "" + p[0], "lon", "" + p[1],
				"display_name", display, "address", address, "namedetails", nr.isEmpty() ? map("name", str(street, "road")) : map());
	}

	/** The house nearest to the point, on the nearest street. */
	static Map<String, Object> reverse(List<Map<String, Object>> streets, double lat, double lng) {
		Map<String, Object> best = null;
		double bestD = Double.MAX_VALUE, bestT = 0;
		double k = Math.cos(Math.toRadians(lat));
		for (Map<String, Object> s : streets) {
			double[] a = end(s, "from"), b = end(s, "to");
			double ax = a[1] * k, ay = a[0], bx = b[1] * k, by = b[0], px = lng * k, py = lat;
			double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / len));
			double dx = ax + t * (bx - ax) - px, dy = ay + t * (by - ay) - py, d = dx * dx + dy * dy;
			if (d < bestD) {
				bestD = d;
				best = s;
				bestT = t;
			}
		}
		long nr = number(best, bestT);
		return place(best, point(best, fraction(best, nr)), "" + nr);
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	/**
	 * Streets whose road and town words start with every word of q; a number in q picks that house.
	 * viewbox is "minLon,maxLat,maxLon,minLat", applied when bounded.
	 */
	static List<Map<String, Object>> search(List<Map<String, Object>> streets, String q, String viewbox, boolean bounded, int limit) {
		List<String> words = new ArrayList<>();
		String nr = "";
		for (String w : plain(q == null ? "" : q).split("[^a-z0-9]+")) {
			if (w.isEmpty()) continue;
			if (w.matches("\\d+")) {
				if (nr.isEmpty()) nr = w;
			} else {
				words.add(w);
			}
		}
		double[] box = null;
		if (bounded && viewbox != null && !viewbox.isEmpty()) {
			String[] v = viewbox.split(",");
			box = new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]) };
		}
		List<Map<String, Object>> found = new ArrayList<>();
		if (words.isEmpty()) return found;
		for (Map<String, Object> s : streets) {
			String[] names = plain(str(s, "road") + " " + str(s, "town")).split("[^a-z0-9]+");
			boolean all = true;
			for (String w : words) {
				boolean one = false;
				for (String n : names) one |= n.startsWith(w);
				all &= one;
			}
			if (!all) continue;
			String house = nr.isEmpty() ? "" : "" + Math.min(Long.parseLong(nr), num(s, "numbers"));
			double[] p = point(s, house.isEmpty() ? 0.5 : fraction(s, Long.parseLong(house)));
			if (box != null && (p[1] < Math.min(box[0], box[2]) || p[1] > Math.max(box[0], box[2])
					|| p[0] < Math.min(box[1], box[3]) || p[0] > Math.max(box[1], box[3])))
				continue;
			found.add(place(s, p, house));
			if (found.size() >= limit) break;
		}
		return found;
	}

	/** "lat,lng", or else a searched address; null when neither. */
	private static double[] locate(List<Map<String, Object>> streets, String s) {
		if (s == null) return null;
		String[] p = s.split(",");
		try {
			if (p.length == 2) return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (NumberFormatException e) {
			// an address
		}
		List<Map<String, Object>> r = search(streets, s, null, false, 1);
		return r.isEmpty() ? null : new double[] { dbl(r.get(0), "lat"), dbl(r.get(0), "lon") };
	}

	/** A Distance Matrix answer for one origin and one destination, by great-circle distance at 30 km/h. */
	static Map<String, Object> distance(List<Map<String, Object>> streets, String origins, String destinations) {
		double[] a = locate(streets, origins), b = locate(streets, destinations);
		Map<String, Object> element;
		if (a == null || b == null) {
			element = map("status", "NOT_FOUND");
		} else {
			long m = Math.round(State.km(a[0], a[1], b[0], b[1]) * 1000);
			long sec = Math.round(m / 1000.0 / 30 * 3600);
			element = map("status", "OK", "distance", map("text", String.format("%.1f km", m / 1000.0), "value", m),
					"duration", map("text", (sec / 60) + " min", "value", sec));
		}
		return map("status", "OK", "origin_addresses", List.of(String.valueOf(origins)),
				"destination_addresses", List.of(String.valueOf(destinations)), "rows", List.of(map("elements", List.of(element))));
	}

	private static byte[] tile;

	/** A 256x256 PNG of one light colour with a darker edge, made once. */
	static synchronized byte[] tile() {
		if (tile != null) return tile;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < 256; y++) {
					z.write(0);
					for (int x = 0; x < 256; x++) {
						boolean edge = x == 0 || y == 0;
						z.write(edge ? 210 : 238);
						z.write(edge ? 206 : 234);
						z.write(edge ? 200 : 226);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(png, "IHDR", new byte[] { 0, 0, 1, 0, 0, 0, 1, 0, 8, 2, 0, 0, 0 });
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return tile = png.toByteArray();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		out.write(int4(data.length));
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(int4((int) crc.getValue()));
	}

	private static byte[] int4(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}
}

/*
 * Holds one city's settings, read from a JSON object. Required keys use get*, so a missing one
 * throws and leaves every later field at its initial value. Optional keys use opt* with either a
 * zero default or an explicit fallback. The settings cover radii, coordinates, timings, feature
 * flags, hidden fields and a map tile source.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class City {

	private String country = "";
	private String phone_code = "";
	private String currency = "";
	public String city = "";
	public int radius = 0;
	private int order_radius = 0;
	private double lat = 0.0;
	private double lng = 0.0;
	/**
	 * The initial values 15, 3, 5, 7 and 10 survive only if parsing throws before the matching
	 * line; optInt without a fallback yields 0 when the key is absent.
	 */
	public int wait_time = 15;
	private int payment_methods = 0;
	private int taxi_type = 0;
	private String phone = "";
	private int time1 = 3;
	private int time2 = 5;
	private int time3 = 7;
	private int time4 = 10;
	private boolean tips = false;
	public boolean cancelNoDriver = false;
	public boolean sms = false;
	public int searching_time_base_company;
	public int searching_time_second_company;
	public String hideFields = "";
	/**
	 * Always a one-element array holding a tile base URL, whether from the server or this default.
	 */
	public String[] mapSource = new String[] { "http://tiles.maptiles.example/osm_tiles/" };
	public int showPayInitialDistance;
	public int messageMaxCostPayInitialDistance;
	public int max_switches;

	public City(JSONObject city) {
		try {
			Log.d(city.toString());
			country = city.getString("country");
			phone_code = city.getString("phone_code");
			currency = city.getString("currency");
			this.city = city.getString("city");
			radius = city.optInt("radius");
			order_radius = city.optInt("order_radius");
			lat = city.optDouble("lat");
			lng = city.optDouble("lng");
			wait_time = city.optInt("wait_time");
			// payment_methods, taxi_type and tel are required, so a missing one skips all the
			// optional settings read after it.
			payment_methods = city.getInt("payment_methods");
			taxi_type = city.getInt("taxi_type");
			phone = city.getString("tel");
			time1 = city.optInt("time1");
			time2 = city.optInt("time2");
			time3 = city.optInt("time3");
			time4 = city.optInt("time4");
			// Unlike the timing fields above, these fall back to 25 and 35 when the key is absent,
			// and max_switches falls back to 5.
			searching_time_base_company = city.optInt("searching_time_base_company", 25);
			searching_time_second_company = city.optInt("searching_time_second_company", 35);
			hideFields = city.optString("hideFields");
			showPayInitialDistance = city.optInt("showPayInitialDistance");
			messageMaxCostPayInitialDistance = city.optInt("messageMaxCostPayInitialDistance");
			max_switches = city.optInt("max_switches", 5);
			// Only the string "1", in any case, turns the flag on; "true" or "yes" leave it false.
			cancelNoDriver = city.optString("cancelNoDriver") != null && city.optString("cancelNoDriver").equalsIgnoreCase("1");
			// tips and sms are required, so if either is missing the mapSource step below never
			// runs and mapSource keeps its initial default.
			tips = city.getString("tips").equalsIgnoreCase("1");
			sms = city.getString("sms").equalsIgnoreCase("1");
			// An absent or empty "mapSource" falls back to the same default URL as the field
			// initializer.
			if (city.optString("mapSource") != null && city.optString("mapSource").length() > 0) {
				mapSource = new String[] { city.optString("mapSource") };
			} else {
				mapSource = new String[] { "http://tiles.maptiles.example/osm_tiles/" };
			}

		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "City{" +
				"country='" + country + '\'' +
				", phone_code='" + phone_code + '\'' +
				", currency='" + currency + '\'' +
				", city='" + city + '\'' +
				", radius=" + radius +
				", order_radius=" + order_radius +
				", lat=" + lat +
				", lng=" + lng +
				", wait_time=" + wait_time +
				", payment_methods=" + payment_methods +
				", taxi_type=" + taxi_type +
				", phone='" + phone + '\'' +
				", time1=" + time1 +
				", time2=" + time2 +
				", time3=" + time3 +
				", time4=" + time4 +
				", tips=" + tips +
				", cancelNoDriver=" + cancelNoDriver +
				", sms=" + sms +
				", searching_time_base_company=" + searching_time_base_company +
				", searching_time_second_company=" + searching_time_second_company +
				", hideFields='" + hideFields + '\'' +
				", showPayInitialDistance=" + showPayInitialDistance +
				", messageMaxCostPayInitialDistance=" + messageMaxCostPayInitialDistance +
				", max_switches=" + max_switches +
				'}';
	}

}

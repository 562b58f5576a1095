/*
 * Holds one address record built from a JSON object, splitting the combined "address" text into
 * city and street. Fields are read in order, so the first missing or mistyped key stops parsing,
 * and every later field keeps its initial value (-1.0 coordinates, empty strings, zero ints).
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Addresses {

	public int id;
	public double lat = -1.0;
	public double lng = -1.0;
	public String street = "";
	public String city = "";
	public String nr = "";
	public String unit = "";
	public String building = "";
	public String name = "";
	public int status;

	public Addresses() {
	}

	public Addresses(JSONObject adr) {
		try {
			id = adr.getInt("id");
			lat = adr.getDouble("lat");
			lng = adr.getDouble("lng");
			String s = adr.getString("address");
			// Only the first comma splits: "Town, Main St, 4" gives city "Town" and street "Main
			// St, 4". With no comma, city stays "" and the whole text is the street.
			int i = s.indexOf(",");
			if (i != -1) {
				city = s.substring(0, i);
				street = s.substring(i + 1, s.length());
			} else {
				street = s;
			}
			city = city.trim();
			street = street.trim();
			nr = adr.getString("nr");
			unit = adr.getString("unit");
			building = adr.getString("building");
			status = adr.getInt("status");

		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "Addresses{" +
				"id=" + id +
				", lat=" + lat +
				", lng=" + lng +
				", street='" + street + '\'' +
				", city='" + city + '\'' +
				", nr='" + nr + '\'' +
				", unit='" + unit + '\'' +
				", building='" + building + '\'' +
				", status=" + status +
				'}';
	}
}

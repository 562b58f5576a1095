/*
 * Holds the signed-in user's profile read from a JSON object, with identity, contact details,
 * photo, rating, counters and a consent flag. Keys are read in order, so a missing key leaves
 * every later field at its default.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	public int id;
	/**
	 * udid and rating are kept only for toString; nothing shown reads them.
	 */
	private String udid;
	public String email;
	public String surname;
	public String name;
	public String phone;
	public String photo;
	private double rating;
	public int fav_drivers;
	public int total_orders;
	public boolean gdpr;

	public Profile(JSONObject profile) {
		try {
			id = profile.getInt("id");
			udid = profile.getString("udid");
			email = profile.getString("email");
			surname = profile.getString("surname");
			name = profile.getString("name");
			phone = profile.getString("phone");
			photo = profile.getString("photo");
			rating = profile.getDouble("rating");
			fav_drivers = profile.getInt("fav_drivers");
			total_orders = profile.getInt("total_orders");
			// gdpr is optional and last: any nonzero int gives true, and absence or an earlier
			// failure gives false. toString does not print it.
			gdpr = profile.optInt("gdpr", 0) != 0;
		} catch (JSONException e) {
			Log.printStackTrace(e);

		}
	}

	@Override
	public String toString() {
		return "Profile{" +
				"id=" + id +
				", udid='" + udid + '\'' +
				", email='" + email + '\'' +
				", surname='" + surname + '\'' +
				", name='" + name + '\'' +
				", phone='" + phone + '\'' +
				", photo='" + photo + '\'' +
				", rating=" + rating +
				", fav_drivers=" + fav_drivers +
				", total_orders=" + total_orders +
				'}';
	}
}

/*
 * Holds a past order read from a JSON object, with a display address, a local creation time, the
 * driver, coordinates and ride options. The object is Serializable, so it can be passed whole
 * between components. A missing required key stops parsing and leaves the remaining fields at
 * their defaults.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.components.DateUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {

	public int id;
	public String address;
	private String address2;
	private String nr;
	public String driver;
	public int driverId;
	public String date;
	/**
	 * The constructor never sets status_fav, so it stays 0 unless assigned elsewhere.
	 */
	public int status_fav;
	private double lat = 0.0;
	private double lng = 0.0;
	private String unit;
	private String building;
	private int dest_type;
	private boolean opt_ac;
	private boolean opt_smoking;
	private boolean opt_animal;
	private String observations;

	public Order(JSONObject order) {
		try {
			id = order.getInt("id");
			// The server's "dateCreated" is passed through DateUtils.convertToLocalTime before it
			// is stored as text.
			date = DateUtils.convertToLocalTime(order.getString("dateCreated"));
			driver = order.getString("driver");
			// The display address joins street and number with a space ("Main St" and "12" give
			// "Main St 12"), while address2 and nr keep the two parts separately.
			address = order.getString("address") + " " + order.getString("nr");
			address2 = order.getString("address");
			nr = order.getString("nr");
			unit = order.getString("unit");
			building = order.getString("building");
			driverId = order.getInt("fk_driver_id");
			dest_type = order.getInt("dest_type");
			lat = order.getDouble("lat");
			lng = order.getDouble("lng");
			// Each option is true only when the JSON int is exactly 1, so 2 or -1 read as false.
			opt_ac = order.getInt("opt_ac") == 1;
			opt_smoking = order.getInt("opt_smoking") == 1;
			opt_animal = order.getInt("opt_animal") == 1;
			// observations is optional; org.json's optString gives an empty string when the key is
			// absent.
			observations = order.optString("observations");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "Order{" +
				"id=" + id +
				", address='" + address + '\'' +
				", address2='" + address2 + '\'' +
				", nr='" + nr + '\'' +
				", driver='" + driver + '\'' +
				", driverId=" + driverId +
				", date='" + date + '\'' +
				", status_fav=" + status_fav +
				", lat=" + lat +
				", lng=" + lng +
				", unit='" + unit + '\'' +
				", building='" + building + '\'' +
				", dest_type=" + dest_type +
				", opt_ac=" + opt_ac +
				", opt_smoking=" + opt_smoking +
				", opt_animal=" + opt_animal +
				", observations='" + observations + '\'' +
				'}';
	}
}

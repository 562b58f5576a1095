/*
 * Holds a driver's profile details, read from a JSON object. Keys are read in order, so a missing
 * key leaves that field and every later one at its initial value.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetails {

	public int id;
	public String name = "";
	private String surname = "";
	private String email = "";
	public String phone = "";
	public String driver_id_photo = "";
	public String car_mdodel = "";
	public String company = "";
	public int status;

	public DriverDetails(JSONObject driverDetails) {
		try {
			id = driverDetails.getInt("id");
			name = driverDetails.getString("name");
			surname = driverDetails.getString("surname");
			email = driverDetails.getString("email");
			phone = driverDetails.getString("phone");
			// The photo value is stored as given; nothing here checks whether it is a URL or a
			// file name.
			driver_id_photo = driverDetails.getString("photo");
			// The favourite status comes from optional "status_fav" and is -1 when absent. Because
			// the read comes before car_model and company, a missing car_model still leaves status
			// set.
			status = driverDetails.optInt("status_fav", -1);
			car_mdodel = driverDetails.getString("car_model");
			company = driverDetails.getString("company");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "DriverDetails{" +
				"id=" + id +
				", name='" + name + '\'' +
				", surname='" + surname + '\'' +
				", email='" + email + '\'' +
				", phone='" + phone + '\'' +
				", driver_id_photo='" + driver_id_photo + '\'' +
				", car_mdodel='" + car_mdodel + '\'' +
				", company='" + company + '\'' +
				", status=" + status +
				'}';
	}
}

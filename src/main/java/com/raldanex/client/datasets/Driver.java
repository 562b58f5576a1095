/*
 * Holds a driver's status, id and name, read from a JSON object; any missing key stops parsing and
 * leaves the remaining fields unset.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {

	private int status;
	public int id;
	public String name;

	public Driver(JSONObject driver) {
		try {
			status = driver.getInt("status");
			id = driver.getInt("id");
			// The display name comes from the JSON key "nume", not "name".
			name = driver.getString("nume");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "Driver{" +
				"status=" + status +
				", id=" + id +
				", name='" + name + '\'' +
				'}';
	}
}

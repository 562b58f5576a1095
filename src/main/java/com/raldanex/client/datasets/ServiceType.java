/*
 * Holds one selectable service option from a JSON object and picks a local drawable for it by
 * name.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceType {
	public int id;
	public String service_image;
	public String service_name;
	public String service_price;
	public boolean isChecked;
	public int service_image_int;

	public ServiceType(JSONObject data) {
		try {
			id = data.getInt("id");
			service_name = data.getString("name");
			service_price = data.getString("price");
			service_image = data.getString("picture");
			// checked is optional, and only the value 1 marks the option as preselected.
			isChecked = data.optInt("checked") == 1;

			// The image is chosen by a case-insensitive substring test, so "Comfort PLUS" gets
			// meridian_plus and any name without "plus" gets meridian_logo. If parsing throws
			// before this line, service_image_int stays 0.
			service_image_int = service_name.toLowerCase().contains("plus") ? R.drawable.meridian_plus : R.drawable.meridian_logo;
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "ServiceType{" +
				"id=" + id +
				", service_image='" + service_image + '\'' +
				", service_name='" + service_name + '\'' +
				", service_price='" + service_price + '\'' +
				", isChecked=" + isChecked +
				'}';
	}
}

/*
 * Holds one order review read from a JSON object: reviewer name and surname, rating and text.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersReviews {

	public String surname;
	public float rating;
	public String review;
	public String name;

	public OrdersReviews(JSONObject or) {
		try {
			name = or.getString("name");
			// The rating is read as a double and narrowed to float, so 4.5 stays 4.5, but values
			// with many decimals lose precision.
			rating = (float) or.getDouble("rating");
			review = or.getString("review");
			surname = or.getString("surname");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	@Override
	public String toString() {
		return "OrdersReviews{" +
				"surname='" + surname + '\'' +
				", rating=" + rating +
				", review='" + review + '\'' +
				", name='" + name + '\'' +
				'}';
	}
}

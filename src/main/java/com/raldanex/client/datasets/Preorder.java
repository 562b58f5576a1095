/*
 * Holds a scheduled order. It is read from a JSON object, and toJSON turns it back into a request
 * body, so the two must stay consistent with the server's formats. Device fields (os, version,
 * model) are kept only so toJSON can send them again. dateOrder keeps the server's raw "yyyy-MM-dd
 * HH:mm:ss" text, and the two getters parse it on demand, each falling back on failure.
 */
package com.raldanex.client.datasets;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.components.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Preorder implements Serializable {

	public int id;
	private String os;
	private String version;
	public String address;
	private String model;
	public String nr;
	/**
	 * date is the local-time text of "dateCreated"; toJSON does not send it.
	 */
	private String date;
	public double lat = 0.0;
	public double lng = 0.0;
	public String unit;
	public String building;
	public int dest_type;
	public boolean opt_ac;
	public boolean opt_smoking;
	public boolean opt_animal;
	public String observations;
	/**
	 * dateOrder is required and read last, so any earlier missing key leaves it null, which is why
	 * both getters catch NullPointerException.
	 */
	public String dateOrder;

	public Preorder(JSONObject order) {
		try {
			id = order.getInt("id");
			os = order.getString("os");
			version = order.getString("version");
			model = order.getString("model");
			date = DateUtils.convertToLocalTime(order.getString("dateCreated"));
			address = order.getString("address");
			nr = order.getString("nr");
			unit = order.getString("unit");
			building = order.getString("building");
			dest_type = order.getInt("dest_type");
			lat = order.getDouble("lat");
			lng = order.getDouble("lng");
			opt_ac = order.getInt("opt_ac") == 1;
			opt_smoking = order.getInt("opt_smoking") == 1;
			opt_animal = order.getInt("opt_animal") == 1;
			observations = order.optString("observations");
			dateOrder = order.getString("dateOrder");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Reformats "yyyy-MM-dd HH:mm:ss" to "dd-MM-yyyy HH:mm", day first and without seconds. If
	 * parsing fails (dateOrder null included), the raw dateOrder string is returned unchanged.
	 */
	public String getDateOrder() {
		// New formatters are made on each call because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		try {
			Date d = sdf.parse(dateOrder);
			return sdf1.format(d);
		} catch (ParseException | NullPointerException e) {
			Log.printStackTrace(e);
			return dateOrder;
		}
	}

	/**
	 * If parsing fails (dateOrder null included), this returns the current time rather than null.
	 * Parsing uses the default time zone.
	 */
	public Date getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return sdf.parse(dateOrder);
		} catch (ParseException | NullPointerException e) {
			Log.printStackTrace(e);
			return new Date();
		}
	}

	/**
	 * The body is built in a different shape from the one the constructor reads: the destination
	 * type sits under "dest.type", the options under "opt" as 1/0 ints, and destination address
	 * and coordinates are sent as empty strings. id and date are left out, and order_type and
	 * payment_method_id are fixed at 1 and 0. If a put throws, the partly filled object is still
	 * returned.
	 */
	public String toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("os", os);
			jsonObject.put("version", version);
			jsonObject.put("model", model);
			jsonObject.put("lat", lat);
			jsonObject.put("lng", lng);
			jsonObject.put("address", address);
			jsonObject.put("nr", nr);
			jsonObject.put("building", building);
			jsonObject.put("unit", unit);
			JSONObject dest = new JSONObject();
			dest.put("type", dest_type);
			dest.put("address", "");
			dest.put("lat", "");
			dest.put("lng", "");
			jsonObject.put("dest", dest);
			jsonObject.put("destination", "");
			JSONObject opt = new JSONObject();
			opt.put("ac", opt_ac ? 1 : 0);
			opt.put("smoking", opt_smoking ? 1 : 0);
			opt.put("animal", opt_animal ? 1 : 0);
			jsonObject.put("opt", opt);
			jsonObject.put("order_type", 1);
			jsonObject.put("payment_method_id", 0);
			jsonObject.put("observations", observations);
			// dateOrder goes out in the raw form it was read in, not the reformatted getDateOrder
			// form.
			jsonObject.put("dateOrder", dateOrder);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		return jsonObject.toString();
	}

	@Override
	public String toString() {
		return "Preorder{" +
				"id=" + id +
				", os='" + os + '\'' +
				", version='" + version + '\'' +
				", address='" + address + '\'' +
				", model='" + model + '\'' +
				", nr='" + nr + '\'' +
				", date='" + date + '\'' +
				", lat=" + lat +
				", lng=" + lng +
				", unit='" + unit + '\'' +
				", building='" + building + '\'' +
				", dest_type=" + dest_type +
				", opt_ac=" + opt_ac +
				", opt_smoking=" + opt_smoking +
				", opt_animal=" + opt_animal +
				", observations='" + observations + '\'' +
				", dateOrder='" + dateOrder + '\'' +
				'}';
	}
}

package com.raldanex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.talnotix.conceptlib.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Keeps this installation's push subscription: the channel of the city the client is in and the
 * id of the logged-in client, stored in SharedPreferences "parsePrefs". The city is looked up
 * (off the main thread) only when the position moves into another ~1 km cell, so calling
 * subscribeChannelCity on every fix is cheap.
 */
public class ParseApplicationManager {

	private static final String PREFS = "parsePrefs";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_USER_ID = "userId";

	private static ParseApplicationManager instance;

	private SharedPreferences prefs;
	private String lastCell;

	public static ParseApplicationManager getInsntace() {
		if (instance == null)
			instance = new ParseApplicationManager();
		return instance;
	}

	public void subscribeChannelCity(Context context, final Location location) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (SessionManager.userId != -1 && prefs.getInt(KEY_USER_ID, -1) != SessionManager.userId) {
			prefs.edit().putInt(KEY_USER_ID, SessionManager.userId).apply();
			Log.d("push user id: " + SessionManager.userId);
		}

		String cell = String.format(Locale.US, "%.2f_%.2f", location.getLatitude(), location.getLongitude());
		if (cell.equals(lastCell))
			return;
		lastCell = cell;

		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveChannel(channelFor(appContext, location));
			}
		}).start();
	}

	/**
	 * Called on logout: the installation no longer belongs to a client.
	 */
	public void removeUserId() {
		if (prefs != null)
			prefs.edit().remove(KEY_USER_ID).apply();
	}

	private void saveChannel(String channel) {
		if (!channel.equals(prefs.getString(KEY_CHANNEL, ""))) {
			prefs.edit().putString(KEY_CHANNEL, channel).apply();
			Log.d("push channel: " + channel);
		}
	}

	/**
	 * The city's name with everything but letters and digits removed, or, when no city is known,
	 * the position rounded to about 10 km.
	 */
	private static String channelFor(Context context, Location location) {
		if (Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					String city = addresses.get(0).getLocality();
					if (city == null)
						city = addresses.get(0).getSubAdminArea();
					if (city != null) {
						city = city.replaceAll("[^\\p{L}\\p{N}]", "");
						if (city.length() > 0)
							return city;
					}
				}
			} catch (IOException | RuntimeException e) {
				Log.printStackTrace(e);
			}
		}
		return String.format(Locale.US, "loc_%.1f_%.1f", location.getLatitude(), location.getLongitude());
	}
}

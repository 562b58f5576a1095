package com.raldanex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.raldanex.client.datasets.City;
import com.raldanex.client.server.ServerData;
import com.talnotix.conceptlib.utils.Log;

/**
 * Keeps this installation's push subscription: the channel of the city the client is in and the
 * id of the logged-in client, stored in SharedPreferences "parsePrefs". The channel is the name of
 * the city ServerData loaded for the fix; until that city has arrived none is stored.
 */
public class ParseApplicationManager {

	private static final String PREFS = "parsePrefs";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_USER_ID = "userId";

	private static ParseApplicationManager instance;

	private SharedPreferences prefs;

	public static ParseApplicationManager getInstance() {
		if (instance == null)
			instance = new ParseApplicationManager();
		return instance;
	}

	public void subscribeChannelCity(Context context, Location location) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (SessionManager.userId != -1 && prefs.getInt(KEY_USER_ID, -1) != SessionManager.userId) {
			prefs.edit().putInt(KEY_USER_ID, SessionManager.userId).apply();
			Log.d("push user id: " + SessionManager.userId);
		}

		City city = ServerData.getInstance().getCity();
		if (city == null)
			return;
		// The city's name with everything but letters and digits removed.
		String channel = city.city.replaceAll("[^\\p{L}\\p{N}]", "");
		if (!channel.equals(prefs.getString(KEY_CHANNEL, ""))) {
			prefs.edit().putString(KEY_CHANNEL, channel).apply();
			Log.d("push channel: " + channel);
		}
	}

	/**
	 * Called on logout: the installation no longer belongs to a client.
	 */
	public void removeUserId() {
		if (prefs != null)
			prefs.edit().remove(KEY_USER_ID).apply();
	}
}

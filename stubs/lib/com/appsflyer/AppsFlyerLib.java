// Stand-in for the ad attribution SDK (not the real one): it only logs the calls.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

	private static final String TAG = "AppsFlyerLib";
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void startTracking(Context context, String devKey) {
		Log.d(TAG, "startTracking");
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
	}
}

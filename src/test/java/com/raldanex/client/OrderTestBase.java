package com.raldanex.client;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.server.ServerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.shadows.ShadowDialog;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import android.graphics.Point;

import backend.Backend;

/** Steps shared by the map and order tests: a signed-in main screen, drags, taps, results. */
public abstract class OrderTestBase extends AppTestBase {

	/** Ana's main screen, connected, with the address under the centre shown. */
	protected ClientTaxiClient mainScreen() throws Exception {
		signIn("token-ana");
		ClientTaxiClient main = startApp();
		waitUntil("socket ready", () -> ServerUtils.getInstance().ready());
		waitUntil("address under the centre", () -> text(main, R.id.reversGeocodingAddress).length() > 0);
		return main;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Drags the map by hand so that the given point comes under the centre. */
	protected static void dragTo(MapView map, double lat, double lng) {
		Point target = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
		Point centre = map.getProjection().toPixels(map.getMapCenter(), null);
		map.scrollBy(target.x - centre.x, target.y - centre.y);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static double distance(IGeoPoint p, double lat, double lng) {
		return Math.hypot(p.getLatitude() - lat, p.getLongitude() - lng);
	}

	/** The activity the app started for a result, run until it finishes; its result goes back to the caller. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = waitForStarted(from, type);
		return start(type, intent);
	}

	/** Taps a button of the dialog shown last. */
	protected static void tapInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
		dialog.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The last order the backend received. */
	protected static JSONObject lastOrder() throws Exception {
		JSONArray orders = new JSONObject(Backend.control("orders")).getJSONArray("data");
		return orders.length() == 0 ? null : orders.getJSONObject(orders.length() - 1);
	}

	protected static void giveResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}

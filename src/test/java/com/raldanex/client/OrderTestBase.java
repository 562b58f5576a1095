package com.raldanex.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.adapters.ChooseDriverAdapter;
import com.raldanex.client.fragments.ChooseDriverFragment;
import com.raldanex.client.server.ServerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

	/** The activity the app starts next, brought up as the system would. */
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

	private final List<ActivityController<ChooseDriverActivity>> searches = new ArrayList<>();

	@After
	public void closeSearches() {
		for (ActivityController<ChooseDriverActivity> c : searches) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already destroyed by the test
			}
		}
	}

	/**
	 * Opens the form, leaves out the start fee, toggles the given rows of the service question and
	 * places the order; returns the driver search the app opens.
	 */
	protected ActivityController<ChooseDriverActivity> placeOrder(ClientTaxiClient main, int... serviceRows) {
		tap(main, R.id.confirmAddress);
		tap(main, R.id.startAparat);
		tap(main, R.id.confirmAddress);
		ListView services = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		for (int row : serviceRows) services.performItemClick(services.getAdapter().getView(row, null, services), row, row);
		tapInDialog(R.id.btn_accept);
		return search(waitForStarted(main, ChooseDriverActivity.class));
	}

	protected ActivityController<ChooseDriverActivity> search(Intent intent) {
		ActivityController<ChooseDriverActivity> c = Robolectric.buildActivity(ChooseDriverActivity.class, intent).setup();
		searches.add(c);
		return c;
	}

	/** The offer card of a driver, brought into view as a person swipes to it; null when there is none. */
	protected static ChooseDriverFragment card(ChooseDriverActivity search, int driver) {
		ViewPager pager = search.findViewById(R.id.chooseDriverViewer);
		ChooseDriverAdapter cards = (ChooseDriverAdapter) pager.getAdapter();
		for (int i = 0; i < cards.getCount(); i++) {
			if (cards.getItem(i).driver_id == driver) {
				pager.setCurrentItem(i, false);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return cards.getItem(i);
			}
		}
		return null;
	}

	protected static int cards(ChooseDriverActivity search) {
		return ((ViewPager) search.findViewById(R.id.chooseDriverViewer)).getAdapter().getCount();
	}

	/** The last order the backend received. */
	protected static JSONObject lastOrder() {
		return order(-1);
	}

	/** The backend's orders by position; negative counts from the end. */
	protected static JSONObject order(int at) {
		try {
			JSONArray orders = new JSONObject(Backend.control("orders")).getJSONArray("data");
			return orders.optJSONObject(at < 0 ? orders.length() + at : at);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the result of a finished activity back to the one that started it for a result. */
	protected static void giveResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}

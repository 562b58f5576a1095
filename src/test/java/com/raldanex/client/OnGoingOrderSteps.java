package com.raldanex.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.adapters.ChooseDriverAdapter;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.fragments.OnGoingDetailsFragment;
import com.raldanex.client.server.ServerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the ongoing-order tests: reaching an ongoing order as a person does. */
public abstract class OnGoingOrderSteps extends AppTestBase {
	protected ClientTaxiClient main;
	protected ChooseDriverActivity chooser;
	protected int orderId;

	/** Signs in as Ana, waits for the address under the centre and opens the order form. */
	protected void openOrderForm() throws Exception {
		signIn("token-ana");
		main = startApp();
		TextView address = main.findViewById(R.id.reversGeocodingAddress);
		waitUntil("address under the centre", () -> address.getText().length() > 0 && ServerUtils.getInstance().ready());
		main.findViewById(R.id.confirmAddress).performClick();
	}

	/** Taps the order button on the open form, confirms the start fee and the service type. */
	protected void tapPlaceOrder() {
		main.findViewById(R.id.confirmAddress).performClick();
		tapInDialog(R.id.btn_accept);
		tapInDialog(R.id.btn_accept);
	}

	/** Waits for the driver search screen that placing the order opens. */
	protected ChooseDriverActivity openChooser() {
		chooser = start(ChooseDriverActivity.class, waitForStarted(main, ChooseDriverActivity.class));
		return chooser;
	}

	/** Waits for the offer of driver 1 (no favourite or block yet), swipes to its card and taps Accept, which closes the search screen. */
	protected OnGoingDetailsFragment acceptOffer() {
		ViewPager cards = chooser.findViewById(R.id.chooseDriverViewer);
		ChooseDriverAdapter adapter = (ChooseDriverAdapter) cards.getAdapter();
		int[] at = new int[1];
		waitUntil("driver 1's offer", () -> {
			for (at[0] = 0; at[0] < adapter.getCount(); at[0]++)
				if (adapter.getItem(at[0]).driver_id == 1) return true;
			return false;
		});
		cards.setCurrentItem(at[0]);
		waitUntil("the card shown", () -> adapter.getItem(at[0]).getView() != null);
		View offer = adapter.getItem(at[0]).getView();
		tap(offer.findViewById(R.id.acceptDriver));
		waitUntil("the ongoing order", () -> main.onGoingOrderController.isVisible() && card() != null && card().getView() != null);
		orderId = card().id_order;
		// The search screen finished itself; destroy it as the system does, which stops its cards' timers.
		assertTrue(chooser.isFinishing());
		ActivityController<?> finished = controllerOf(chooser);
		finished.pause().stop().destroy();
		controllers.remove(finished);
		return card();
	}

	/** Places an order from the map centre and accepts the first offer. */
	protected OnGoingDetailsFragment startOngoingOrder() throws Exception {
		openOrderForm();
		tapPlaceOrder();
		openChooser();
		return acceptOffer();
	}

	/** The activity's controller, to pause it as leaving the screen does. */
	protected ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> c : controllers)
			if (c.get() == activity) return c;
		throw new AssertionError("no controller");
	}

	/** Waits for the pickup alert and taps its OK, which offers the cost-control button. */
	protected void pickedUp(AlertDialog before) {
		driver("pickup");
		tap(waitForDialog("pickup alert", before).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Waits for a new dialog (not an AlertDialog) such as the review, that has the given view. */
	protected static Dialog waitForPlainDialog(String what, int id) {
		Dialog[] d = new Dialog[1];
		waitUntil(what, () -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].findViewById(id) != null && d[0].isShowing());
		return d[0];
	}

	/** The selected ongoing order's card. */
	protected OnGoingDetailsFragment card() {
		ViewPager pager = main.findViewById(R.id.onGoingOrdersViewer);
		if (pager.getAdapter().getCount() == 0) return null;
		return (OnGoingDetailsFragment) main.onGoingOrderController.onGoingPagerAdapter.getItem(pager.getCurrentItem());
	}

	/** Plays the order's driver, as the backend's control path does. */
	protected void driver(String type, String... more) {
		String[] args = new String[4 + more.length];
		args[0] = "order";
		args[1] = "" + orderId;
		args[2] = "type";
		args[3] = type;
		System.arraycopy(more, 0, args, 4, more.length);
		String reply = Backend.control("driver", args);
		assertTrue(reply, reply.contains("\"sent\":1"));
	}

	/** Taps a view and lets the app handle it (dialog buttons answer through the looper). */
	protected static void tap(View v) {
		assertNotNull(v);
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected void tapInDialog(int id) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		View v = dialog.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Waits for a new dialog after the given one, and returns it. */
	protected static AlertDialog waitForDialog(String what, AlertDialog after) {
		AlertDialog[] d = new AlertDialog[1];
		waitUntil(what, () -> {
			d[0] = ShadowAlertDialog.getLatestAlertDialog();
			return d[0] != null && d[0] != after && d[0].isShowing();
		});
		return d[0];
	}

	protected static String message(AlertDialog dialog) {
		return "" + shadowOf(dialog).getMessage();
	}

	protected static String title(AlertDialog dialog) {
		return "" + shadowOf(dialog).getTitle();
	}

	protected static JSONObject stored(String list, int id) throws Exception {
		JSONArray rows = new JSONObject(Backend.control(list)).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optInt("id") == id) return rows.getJSONObject(i);
		return null;
	}

	protected static int lastId(String list) throws Exception {
		JSONArray rows = new JSONObject(Backend.control(list)).getJSONArray("data");
		return rows.getJSONObject(rows.length() - 1).getInt("id");
	}

	/** Ana's stored choices of drivers: 1 favourite, 0 blocked. */
	protected static JSONObject favourites() throws Exception {
		JSONArray rows = new JSONObject(Backend.control("accounts")).getJSONArray("data");
		return rows.getJSONObject(0).getJSONObject("drivers");
	}

	/** Runs the countdown ahead until the shown time starts with the given text. */
	protected static void runUntil(TextView eta, String prefix) {
		for (int i = 0; i < 400 && !eta.getText().toString().startsWith(prefix); i++)
			runAhead(500);
		assertTrue(eta.getText().toString(), eta.getText().toString().startsWith(prefix));
	}

	/** Runs the app's clock ahead faster than the real one, letting the socket answer its pings. */
	protected static void runAhead(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		waitUntil("the socket, should a missed pong have made it reconnect", () -> ServerUtils.getInstance().ready());
	}
}

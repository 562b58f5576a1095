/*
 * Follows an ongoing order on the client while the test plays its driver through the backend: a
 * location update, late, buzz, pickup and drop with a review, a no-show, and the countdown's
 * one-minute and arrived alerts. Each driver event is expected as a new alert on the main screen.
 * waitForDialog is given the previous alert so each wait needs a fresh one. Map pins are found by
 * scanning the map's itemized overlays with a small tolerance, and countdown times are read from
 * the card's mm:ss text.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raldanex.client.components.ClientOrdersDriverReview;
import com.raldanex.client.contollers.DriverReviewManager;
import com.raldanex.client.fragments.OnGoingDetailsFragment;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.Backend;

public class OnGoingOrderTest extends OnGoingOrderSteps {

	@Test
	public void driverMessagesFromArrivalToReview() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		assertEquals("ongoing", stored("orders", orderId).getString("status"));
		// The client's pin sits at the pickup coordinates stored with the order.
		assertTrue("the client's pin at the pickup", hasPin(stored("orders", orderId).getDouble("lat"), stored("orders", orderId).getDouble("lng")));
		String name = card.getName();

		driver("location", "lat", "44.4351", "lng", "26.0957");
		waitUntil("the driver's pin", () -> hasPin(44.4351, 26.0957));

		TextView eta = card.getView().findViewById(R.id.estTime);
		int left = seconds(eta);
		driver("late");
		AlertDialog late = waitForDialog("late alert", null);
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(late));
		assertEquals(main.getString(R.string.TAXI_S_WILL_LATE, name), message(late));
		// A late message adds about a minute. The bound of left + 50 leaves slack for the seconds
		// that tick away while waiting.
		waitUntil("a minute more", () -> seconds(eta) > left + 50);

		driver("buzz");
		AlertDialog buzz = waitForDialog("buzz alert", late);
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(buzz));
		assertEquals(main.getString(R.string.BUZZ_ARRIVED), message(buzz));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the main screen is in front, a driver message gives an alert only, with no
		// notification under the order id.
		assertNull("no notification while the screen is in front", shadowOf(nm).getNotification(orderId));

		driver("pickup");
		AlertDialog pickup = waitForDialog("pickup alert", buzz);
		assertEquals(main.getString(R.string.C_PICKUP_TITLE, name), title(pickup));
		// Pickup removes the card before the alert is even answered; the alert's OK then shows the
		// cost-control button.
		assertNull(card());
		tap(pickup.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(main.findViewById(R.id.costControlBtn).isShown());

		driver("drop");
		Dialog review = waitForPlainDialog("review dialog", R.id.reviewSend);
		// The drop hides the cost-control button again and opens the review dialog, which is a
		// plain Dialog, not an AlertDialog.
		assertFalse(main.findViewById(R.id.costControlBtn).isShown());
		((RatingBar) review.findViewById(R.id.reviewRating)).setRating(4);
		((EditText) review.findViewById(R.id.reviewText)).setText("Foarte bine");
		tap(review.findViewById(R.id.favButton));
		tap(review.findViewById(R.id.reviewSend));
		waitUntil("review stored", () -> Backend.control("reviews").contains("Foarte bine"));
		org.json.JSONObject stored = stored("reviews", lastId("reviews"));
		assertEquals(4.0, stored.getDouble("rating"), 0);
		assertEquals(card.id_driver, stored.getInt("driver_id"));
		// Tapping favourite in the review stores the driver as a favourite (1).
		assertEquals(1, favourites().getInt("" + card.id_driver));
	}

	/** A drop's review whose driver answers after the main screen is gone shows nothing; the screen's timers are let go. */
	@Test
	public void reviewAnsweredAfterTheMainScreenIsGoneShowsNothing() throws Exception {
		startOngoingOrder();
		pickedUp(null);
		// Delays the driver lookup that the drop triggers by 1500 ms, so main can be destroyed
		// while the request is still unanswered.
		Backend.control("fault", "path", "/api/selected-driver-get.php", "delay", "1500");
		int asked = requests("/api/selected-driver-get.php");
		driver("drop");
		waitUntil("driver asked", () -> requests("/api/selected-driver-get.php") > asked);
		controllerOf(main).pause().stop().destroy();
		controllers.remove(controllerOf(main));
		// 2500 ms outlasts the 1500 ms delay, so the answer has arrived by the checks below. It
		// must not open a review, and the static reviewAlerts list must be empty.
		runFor(2500);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ClientOrdersDriverReview);
		assertTrue(((List<?>) ReflectionHelpers.getStaticField(DriverReviewManager.class, "reviewAlerts")).isEmpty());
	}

	@Test
	public void noShowAlertsRemovesTheCardAndOffersTheReport() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		driver("noshow");
		AlertDialog noshow = waitForDialog("no-show alert", null);
		assertEquals(main.getString(R.string.C_DRIVER_REPORT, card.getName()), message(noshow));
		assertNull(card());
		// The no-show alert's negative button leads to the report dialog.
		tap(noshow.getButton(AlertDialog.BUTTON_NEGATIVE));
		AlertDialog report = waitForDialog("report dialog", noshow);
		assertEquals(main.getString(R.string.REPORT_REASON_OF_REPORT), title(report));
		tap(report.getButton(AlertDialog.BUTTON_POSITIVE));
		waitUntil("abuse stored", () -> Backend.control("abuses").contains("\"orderId\":" + orderId));
		// The no-show leaves the order stored as "noshow", not cancelled.
		assertEquals("noshow", stored("orders", orderId).getString("status"));
	}

	/** The one-minute alert shows once per order, even when a late driver passes the minute again. */
	@Test
	public void oneMinuteAlertOnceThenArrivedAlert() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		String who = " " + card.getName().trim();
		driver("late");
		AlertDialog late = waitForDialog("late alert", null);
		tap(late.getButton(AlertDialog.BUTTON_POSITIVE));
		TextView eta = card.getView().findViewById(R.id.estTime);
		// With the late minute added, the countdown is run down to 00:5x, where the one-minute
		// alert appears.
		runUntil(eta, "00:5");
		AlertDialog oneMinute = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ARRIVE_ONE_MINUTE, who), message(oneMinute));
		tap(oneMinute.getButton(AlertDialog.BUTTON_POSITIVE));
		driver("late");
		AlertDialog lateAgain = waitForDialog("second late alert", oneMinute);
		tap(lateAgain.getButton(AlertDialog.BUTTON_POSITIVE));
		waitUntil("a minute more", () -> !eta.getText().toString().startsWith("00:"));
		runUntil(eta, "00:5");
		// The latest alert is still the second late alert, so passing the minute again showed no
		// second one-minute alert.
		assertEquals(lateAgain, ShadowAlertDialog.getLatestAlertDialog());
		runUntil(eta, "00:00");
		runAhead(1000);
		// The alert one second after 00:00 is the arrived message.
		assertEquals(main.getString(R.string.TAXI_ARRIVED, who), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	private static int seconds(TextView eta) {
		String[] mmss = eta.getText().toString().split(":");
		// Parses mm:ss into seconds: "02:35" gives 2 × 60 + 35 = 155.
		return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
	}

	private boolean hasPin(double lat, double lng) {
		for (Overlay o : ((MapView) main.findViewById(R.id.mapClient)).getOverlays()) {
			if (!(o instanceof ItemizedIconOverlay)) continue;
			ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) o;
			for (int i = 0; i < items.size(); i++) {
				org.osmdroid.views.overlay.OverlayItem item = (org.osmdroid.views.overlay.OverlayItem) items.getItem(i);
				// A pin matches when both coordinates are within 1e-5 degrees of the expected
				// point.
				if (Math.abs(item.getPoint().getLatitude() - lat) < 1e-5 && Math.abs(item.getPoint().getLongitude() - lng) < 1e-5)
					return true;
			}
		}
		return false;
	}
}

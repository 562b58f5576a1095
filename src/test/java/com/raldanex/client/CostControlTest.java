/*
 * Checks the in-ride price meter. After pickup it can be opened and started, it adds distance from
 * GPS fixes, and its price is the offer's start fee plus the driver's rate times the kilometres
 * covered. Stopping the meter, or the driver's drop, shows a summary dialog and closes the meter.
 * move feeds fixes four seconds apart on the elapsed-time clock, and km gives the expected
 * straight-line distance from the test's starting point. A further test checks that the meter
 * button is offered for five minutes only.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CostControlTest extends OnGoingOrderSteps {
	/**
	 * Counts the fixes sent, so that each fix gets a later elapsed time.
	 */
	private int fixes;

	@Test
	public void meterCountsFromFixesAndShowsSummaryWhenStopped() throws Exception {
		startOngoingOrder();
		pickedUp(null);
		tap(main.findViewById(R.id.costControlBtn));
		assertTrue(main.findViewById(R.id.costControlWrapper).isShown());
		assertFalse(main.findViewById(R.id.costControlBtn).isShown());
		tap(main.findViewById(R.id.startCostControl));
		TextView price = main.findViewById(R.id.costControlPrice);
		TextView distance = main.findViewById(R.id.costControlDistance);
		JSONObject order = stored("orders", orderId);
		int driver = order.getInt("id_driver");
		// The expected start fee is the initCost of the accepted driver's offer, and the rate per
		// km comes from that driver's stored record.
		double start = order.getJSONObject("offers").getJSONObject("" + driver).getLong("initCost"); // the start fee the order asked for
		double rate = stored("drivers", driver).getDouble("rate");
		assertEquals(main.getString(R.string.cost_control_price, start), price.getText().toString());

		// Two fixes at the start, then one 0.009 degrees north, about 1 km; the price must become
		// start plus rate times that distance.
		move(LAT, LNG, 5);
		move(LAT, LNG, 5);
		move(44.4422, LNG, 5);
		double km = km(44.4422, LNG);
		String d = main.getString(R.string.cost_control_distance, km);
		waitUntil("distance counted", () -> distance.getText().toString().equals(d));
		String p = main.getString(R.string.cost_control_price, start + rate * km);
		assertEquals(p, price.getText().toString());

		tap(main.findViewById(R.id.startCostControl));
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.cost_control), title(summary));
		assertTrue(message(summary), message(summary).startsWith(p + "\n" + d + "\n"));
		assertFalse(main.findViewById(R.id.costControlWrapper).isShown());
	}

	/** Poor fixes are held until three have come, and the best of them counts; a drop stops the meter. */
	@Test
	public void bestOfThreePoorFixesCountsAndDropShowsSummary() throws Exception {
		startOngoingOrder();
		pickedUp(null);
		tap(main.findViewById(R.id.costControlBtn));
		tap(main.findViewById(R.id.startCostControl));
		TextView distance = main.findViewById(R.id.costControlDistance);
		// Fixes with 40 m and 30 m accuracy are held, so the distance still reads 0.0 after 300
		// ms. The third poor fix, at 50 m, completes the set, and the 30 m fix at 44.4450 is
		// counted.
		move(LAT, LNG, 5);
		move(LAT, LNG, 5);
		move(44.4400, LNG, 40);
		move(44.4450, LNG, 30);
		runFor(300);
		assertEquals(main.getString(R.string.cost_control_distance, 0.0), distance.getText().toString());
		move(44.4500, LNG, 50);
		String d = main.getString(R.string.cost_control_distance, km(44.4450, LNG));
		waitUntil("best poor fix counted", () -> distance.getText().toString().equals(d));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		driver("drop");
		AlertDialog summary = waitForDialog("summary on drop", before);
		assertEquals(main.getString(R.string.cost_control), title(summary));
		assertTrue(message(summary), message(summary).contains(d));
		assertFalse(main.findViewById(R.id.costControlWrapper).isShown());
	}

	@Test
	public void offerOfTheMeterLastsFiveMinutes() throws Exception {
		startOngoingOrder();
		pickedUp(null);
		// The meter is still offered after four minutes; after 61 more seconds, past five minutes,
		// it is gone.
		runAhead(4 * 60 * 1000);
		assertTrue(main.findViewById(R.id.costControlBtn).isShown());
		runAhead(61 * 1000);
		assertFalse(main.findViewById(R.id.costControlBtn).isShown());
	}

	/** A fix from the GPS, each a few seconds after the one before, as the meter asks. */
	private void move(double lat, double lng, float accuracy) {
		Location l = fix(lat, lng);
		l.setAccuracy(accuracy);
		// Each fix is stamped 4 s after the one before.
		l.setElapsedRealtimeNanos(++fixes * 4_000_000_000L);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		runFor(50);
	}

	private static double km(double lat, double lng) {
		float[] m = new float[1];
		// Distance from the test's start point in metres, converted to kilometres.
		Location.distanceBetween(LAT, LNG, lat, lng, m);
		return m[0] / 1000.0;
	}
}

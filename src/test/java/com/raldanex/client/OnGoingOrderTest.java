package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raldanex.client.fragments.OnGoingDetailsFragment;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class OnGoingOrderTest extends OnGoingOrderSteps {

	@Test
	public void driverMessagesFromArrivalToReview() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		assertEquals("ongoing", stored("orders", orderId).getString("status"));
		String name = card.getName();

		driver("location", "lat", "44.4351", "lng", "26.0957");
		waitUntil("the driver's pin", () -> hasPin(44.4351, 26.0957));

		TextView eta = card.getView().findViewById(R.id.estTime);
		assertTrue(eta.getText().toString(), eta.getText().toString().startsWith("00:"));
		driver("late");
		AlertDialog late = waitForDialog("late alert", null);
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(late));
		assertEquals(main.getString(R.string.TAXI_S_WILL_LATE, name), message(late));
		waitUntil("a minute more", () -> eta.getText().toString().startsWith("01:"));

		driver("buzz");
		AlertDialog buzz = waitForDialog("buzz alert", late);
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(buzz));
		assertEquals(main.getString(R.string.BUZZ_ARRIVED), message(buzz));

		driver("pickup");
		AlertDialog pickup = waitForDialog("pickup alert", buzz);
		assertEquals(main.getString(R.string.C_PICKUP_TITLE, name), title(pickup));
		assertNull(card());
		tap(pickup.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(main.findViewById(R.id.costControlBtn).isShown());

		driver("drop");
		Dialog[] review = new Dialog[1];
		waitUntil("review dialog", () -> (review[0] = ShadowDialog.getLatestDialog()) != null
				&& review[0].findViewById(R.id.reviewSend) != null && review[0].isShowing());
		((RatingBar) review[0].findViewById(R.id.reviewRating)).setRating(4);
		((EditText) review[0].findViewById(R.id.reviewText)).setText("Foarte bine");
		tap(review[0].findViewById(R.id.favButton));
		tap(review[0].findViewById(R.id.reviewSend));
		waitUntil("review stored", () -> Backend.control("reviews").contains("Foarte bine"));
		org.json.JSONObject stored = stored("reviews", lastId("reviews"));
		assertEquals(4.0, stored.getDouble("rating"), 0);
		assertEquals(card.id_driver, stored.getInt("driver_id"));
		assertEquals(1, favourites().getInt("" + card.id_driver));
	}

	private boolean hasPin(double lat, double lng) {
		for (Overlay o : ((MapView) main.findViewById(R.id.mapClient)).getOverlays()) {
			if (!(o instanceof ItemizedIconOverlay)) continue;
			ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) o;
			for (int i = 0; i < items.size(); i++) {
				org.osmdroid.views.overlay.OverlayItem item = (org.osmdroid.views.overlay.OverlayItem) items.getItem(i);
				if (Math.abs(item.getPoint().getLatitude() - lat) < 1e-5 && Math.abs(item.getPoint().getLongitude() - lng) < 1e-5)
					return true;
			}
		}
		return false;
	}
}

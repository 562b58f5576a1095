/*
 * Drives the past-orders screen opened from the drawer against the backend replacement. openOrders
 * signs in and waits for the first page of 20 rows. openDetails taps a row and starts the details
 * screen the app asked for. The tests then compare what is shown with the backend's own lists,
 * read back through control. Paging is checked by making the page request fail, then clearing the
 * fault and scrolling again. The favourite toggle, call, review dialog and delete are each checked
 * both on screen and in the backend.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ToggleButton;

import com.raldanex.client.activities.ClientOrders;
import com.raldanex.client.activities.ClientOrdersDetails;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.components.ClientOrdersDriverReview;
import com.raldanex.client.datasets.Order;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Past orders from the drawer; token-ana has 25 finished orders (ids 525 newest .. 501). */
public class OrdersTest extends OrdersAndListsBase {

	private ClientOrders openOrders() throws Exception {
		signIn("token-ana");
		ClientTaxiClient main = startApp();
		ClientOrders orders = openFromDrawer(main, R.id.orders, ClientOrders.class);
		ListView list = orders.findViewById(R.id.orderList);
		// The first page holds 20 of the 25 orders; the other 5 arrive only after the list is
		// scrolled to its end.
		waitUntil("first page", () -> list.getAdapter().getCount() == 20);
		return orders;
	}

	private ClientOrdersDetails openDetails(ClientOrders orders, int position) {
		tapRow(orders.findViewById(R.id.orderList), position);
		ClientOrdersDetails details = start(ClientOrdersDetails.class, waitForStarted(orders, ClientOrdersDetails.class));
		// Waiting for the company text gives the details screen time to fill the profile fields
		// that the later asserts read.
		waitUntil("driver's profile", () -> text(details.getWindow().getDecorView(), R.id.detailsCompany).length() > 0);
		return details;
	}

	@Test
	public void ordersPageInAndShowDetailsFavouriteCallReviewAndDelete() throws Exception {
		ClientOrders orders = openOrders();
		ListView list = orders.findViewById(R.id.orderList);
		String path = "/api/client-orders-limit-get.php";
		// From here every request to the page endpoint answers 500, so the scroll below asks for
		// page two and must leave the list at 20 rows.
		Backend.control("fault", "path", path, "code", "500");
		scrollToEnd(list);
		// At least two requests are wanted, the first page and the failed second one, and the last
		// dialog must no longer be showing.
		waitUntil("failed page", () -> requests(path) >= 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(20, list.getAdapter().getCount());
		Backend.control("fault", "path", path, "clear", "1");
		// Returning to the top lets the next scrollToEnd drag down again and so ask for the second
		// page anew.
		list.setSelection(0);
		runFor(100);
		scrollToEnd(list);
		waitUntil("second page", () -> list.getAdapter().getCount() == 25);
		// Ids run newest first: position i holds 525 - i, so position 0 is 525 and position 24 is
		// 501.
		for (int i = 0; i < 25; i++)
			assertEquals(525 - i, ((Order) list.getAdapter().getItem(i)).id);

		// The newest order: driver 1, from the favourite address 1.
		View row = row(list, 0);
		assertEquals("Strada Castanilor 30", text(row, R.id.orderAddress));
		assertEquals("Andrei Popescu", text(row, R.id.orderDriver));
		String date = text(row, R.id.orderDate);
		ClientOrdersDetails details = openDetails(orders, 0);
		View screen = details.getWindow().getDecorView();
		assertEquals(date, text(screen, R.id.detailsDate));
		assertEquals("Andrei Popescu", text(screen, R.id.detailsName));
		assertEquals("Strada Castanilor 30", text(screen, R.id.detailsAddress));
		assertEquals("Dacia Logan", text(screen, R.id.detailsCar));
		assertEquals("Fulger Taxi", text(screen, R.id.detailsCompany));
		ImageView photo = details.findViewById(R.id.detailsPhoto);
		ListView reviews = details.findViewById(R.id.OrderReviewsList);
		waitUntil("photo and reviews", () -> photo.getDrawable() instanceof BitmapDrawable && reviews.getAdapter() != null);
		assertEquals("Recenzii: 1", text(screen, R.id.detailsReviews));
		assertEquals(1, reviews.getAdapter().getCount());

		ToggleButton fav = details.findViewById(R.id.favButton);
		waitUntil("favourite address shown", fav::isChecked);
		fav.performClick();
		// status(1) reads the favourite flag of address 1 in the backend: unchecking sets it to 0,
		// and checking again sets it back to 1.
		waitUntil("address removed from favourites", () -> status(1) == 0);
		fav.performClick();
		waitUntil("address favourite again", () -> status(1) == 1);

		details.findViewById(R.id.detailsCallLayer).performClick();
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+40733100001", dial.getDataString());

		details.findViewById(R.id.reviewsCallLayer).performClick();
		Dialog review = ShadowDialog.getLatestDialog();
		assertTrue(review instanceof ClientOrdersDriverReview && review.isShowing());
		assertEquals("Andrei", text(review.getWindow().getDecorView(), R.id.reviewName));
		review.findViewById(R.id.reviewCancel).performClick();
		assertFalse(review.isShowing());
		details.findViewById(R.id.topBack).performClick();
		assertTrue(details.isFinishing());

		// Deleting row 0 (order 525) asks first. After YES the list drops to 24 rows with 524 on
		// top, and the backend row for 525 stays but is marked deleted.
		row(list, 0).findViewById(R.id.delete_btn).performClick();
		assertTrue(answerAlert(YES).endsWith("Strada Castanilor 30"));
		waitUntil("order deleted", () -> list.getAdapter().getCount() == 24);
		assertEquals(524, ((Order) list.getAdapter().getItem(0)).id);
		assertTrue(byId(control("past"), 525).getBoolean("deleted"));
	}

	@Test
	public void deleteIsAskedFirstAndAReviewNeedsStars() throws Exception {
		ClientOrders orders = openOrders();
		ListView list = orders.findViewById(R.id.orderList);
		// Row 1 is order 524. Answering NO must leave the list at 20 rows and the backend row
		// without a deleted key.
		row(list, 1).findViewById(R.id.delete_btn).performClick();
		answerAlert(NO);
		// The pause gives a delete request, if one were sent, time to come back before the checks.
		runFor(500);
		assertEquals(20, list.getAdapter().getCount());
		assertFalse(byId(control("past"), 524).has("deleted"));

		// The review count before sending, so the new review is expected at index before.
		int before = control("reviews").length();
		ClientOrdersDetails details = openDetails(orders, 1);
		details.findViewById(R.id.reviewsCallLayer).performClick();
		Dialog review = ShadowDialog.getLatestDialog();
		// Sending with no stars shows the no-rating alert and keeps the dialog open. With 4 stars
		// the dialog closes and one row with rating 4.0 is stored.
		review.findViewById(R.id.reviewSend).performClick();
		assertEquals(details.getString(R.string.NO_STARS_NO_RATING), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(review.isShowing());
		((RatingBar) review.findViewById(R.id.reviewRating)).setRating(4);
		review.findViewById(R.id.reviewSend).performClick();
		assertFalse(review.isShowing());
		waitUntil("review stored", () -> control("reviews").length() == before + 1);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4.0, control("reviews").getJSONObject(before).getDouble("rating"), 0);
	}

	/**
	 * The favourite status of the backend address with that id; optLong gives 0 when the field is
	 * absent.
	 */
	private static long status(long address) {
		return byId(control("addresses"), address).optLong("status");
	}
}

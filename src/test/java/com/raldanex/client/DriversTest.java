/*
 * Exercises the drivers screen against the test backend for the token-ana account.
 * reviewNewestOrder rates the newest order's driver through the orders list and the details
 * screen, and can tap favourite or block in the review dialog. The tests then open the drivers
 * list from the drawer and check its rows and icons, and switch between the favourite and blocked
 * tabs. Rows are compared as one joined string of names. relation reads the backend's stored
 * choice for each driver, so the list and the server are checked side by side.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.raldanex.client.activities.ClientDrivers;
import com.raldanex.client.activities.ClientOrders;
import com.raldanex.client.activities.ClientOrdersDetails;
import com.raldanex.client.activities.ClientTaxiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Favourite and blocked drivers from the drawer. token-ana has driver 2 (Elena Ionescu) as a
 * favourite and driver 5 (Victor Stan) blocked; her newest order (525) had driver 1 (Andrei Popescu).
 */
public class DriversTest extends OrdersAndListsBase {

	/**
	 * Set by each test from startApp before any helper runs, because both helpers open their
	 * screens from this main screen's drawer.
	 */
	private ClientTaxiClient main;

	/** Reviews the driver of the newest order, tapping the review dialog's favourite and/or block. */
	private void reviewNewestOrder(int... toggles) {
		ClientOrders orders = openFromDrawer(main, R.id.orders, ClientOrders.class);
		ListView list = orders.findViewById(R.id.orderList);
		// Waits until all 20 rows are in the adapter, so row 0 is the loaded newest order and not
		// a row left over from an earlier load.
		waitUntil("orders", () -> list.getAdapter().getCount() == 20);
		tapRow(list, 0);
		ClientOrdersDetails details = start(ClientOrdersDetails.class, waitForStarted(orders, ClientOrdersDetails.class));
		// A non-empty detailsCompany shows that the driver's profile has loaded, and the review
		// layer is clicked only after that.
		waitUntil("driver's profile", () -> text(details.getWindow().getDecorView(), R.id.detailsCompany).length() > 0);
		details.findViewById(R.id.reviewsCallLayer).performClick();
		Dialog review = ShadowDialog.getLatestDialog();
		((RatingBar) review.findViewById(R.id.reviewRating)).setRating(5);
		for (int toggle : toggles)
			review.findViewById(toggle).performClick();
		// The review count is taken before sending, so the wait succeeds only on exactly one new
		// stored review: 3 before means waiting for 4.
		int before = control("reviews").length();
		review.findViewById(R.id.reviewSend).performClick();
		waitUntil("review stored", () -> control("reviews").length() == before + 1);
		// Both screens are closed so that the test, and openDrivers after it, carries on from the
		// main screen.
		details.finish();
		orders.finish();
	}

	private ClientDrivers openDrivers() {
		ClientDrivers drivers = openFromDrawer(main, R.id.drivers, ClientDrivers.class);
		ListView list = drivers.findViewById(R.id.driversList);
		// Any row at all means the first load of the list has finished, because the screen opens
		// on favourites and this account already has one.
		waitUntil("favourites", () -> list.getAdapter().getCount() > 0);
		return drivers;
	}

	private static String names(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i > 0 ? ", " : "").append(text(row(list, i), R.id.driver));
		return s.toString();
	}

	private static int relation(long driver) {
		// Looks up the driver id as a string key in the first stored account's drivers map. It
		// gives 1 for a favourite, 0 for a blocked driver and -1 when there is no entry.
		return control("accounts").optJSONObject(0).optJSONObject("drivers").optInt("" + driver, -1);
	}

	@Test
	public void driverFavouredInAReviewIsListedAndDeleteRemovesADriver() throws Exception {
		signIn("token-ana");
		main = startApp();
		reviewNewestOrder(R.id.favButton);
		// Tapping favourite in the review stored driver 1 as a favourite.
		assertEquals(1, relation(1));

		ClientDrivers drivers = openDrivers();
		ListView list = drivers.findViewById(R.id.driversList);
		// The newly favoured driver 1 is listed ahead of the existing favourite, driver 2.
		assertEquals("Andrei Popescu, Elena Ionescu", names(list));
		// The same blockButton view shows the filled star on a favourite row and block_selected on
		// a blocked row.
		assertEquals(R.drawable.star_big_filled,
				shadowOf(((ImageView) row(list, 0).findViewById(R.id.blockButton)).getDrawable()).getCreatedFromResId());
		drivers.findViewById(R.id.driverBlocked).performClick();
		waitUntil("blocked", () -> list.getAdapter().getCount() == 1);
		assertEquals("Victor Stan", names(list));
		assertEquals(R.drawable.block_selected,
				shadowOf(((ImageView) row(list, 0).findViewById(R.id.blockButton)).getDrawable()).getCreatedFromResId());

		drivers.findViewById(R.id.driverFav).performClick();
		waitUntil("favourites again", () -> list.getAdapter().getCount() == 2);
		// Deletes the second favourite, driver 2. answerAlert returns the alert's message, which
		// must be the delete prompt.
		row(list, 1).findViewById(R.id.delete_btn).performClick();
		assertEquals(drivers.getString(R.string.C_DEL_DRIVER), answerAlert(YES));
		waitUntil("driver removed", () -> list.getAdapter().getCount() == 1);
		assertEquals("Andrei Popescu", names(list));
		// A delete removes the driver's entry entirely instead of leaving it with a value.
		assertEquals(-1, relation(2));

		String path = "/api/client-fav-driver-limit-get.php";
		int before = requests(path);
		// The list request is delayed by 1000 ms, so the two tab taps below each start a request
		// before either answer arrives.
		Backend.control("fault", "path", path, "delay", "1000");
		drivers.findViewById(R.id.driverBlocked).performClick();
		drivers.findViewById(R.id.driverFav).performClick();
		// Waits for both answers and for the progress dialog to close. The favourites tab was
		// tapped last, so its result must be the one shown even if the blocked answer comes later.
		waitUntil("both answers", () -> requests(path) == before + 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Andrei Popescu", names(list));
	}

	@Test
	public void blockAfterFavouriteInAReviewBlocksAndACancelledDeleteKeepsTheDriver() throws Exception {
		signIn("token-ana");
		main = startApp();
		reviewNewestOrder(R.id.favButton, R.id.blockButton);
		// Tapping block after favourite leaves driver 1 blocked (0), not favoured.
		assertEquals(0, relation(1));

		ClientDrivers drivers = openDrivers();
		ListView list = drivers.findViewById(R.id.driversList);
		assertEquals("Elena Ionescu", names(list));
		drivers.findViewById(R.id.driverBlocked).performClick();
		waitUntil("blocked", () -> list.getAdapter().getCount() == 2);
		// The blocked tab now holds driver 1 alongside the already blocked driver 5.
		assertEquals("Andrei Popescu, Victor Stan", names(list));
		row(list, 0).findViewById(R.id.delete_btn).performClick();
		// Answering NO must leave the list unchanged; runFor(500) gives time for any request that
		// might wrongly have been sent.
		answerAlert(NO);
		runFor(500);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, relation(1));
		// The tab being shown is disabled, while the other tab stays enabled.
		assertFalse(drivers.findViewById(R.id.driverBlocked).isEnabled());
		assertTrue(drivers.findViewById(R.id.driverFav).isEnabled());
	}
}

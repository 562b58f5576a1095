/*
 * Robolectric tests of the driver search that follows a placed order: offers shown as cards,
 * accepting or rejecting one, cancelling the whole order, and the retries when a search ends
 * without a driver. Each test places the order from the main screen and then checks both the
 * ChooseDriverActivity views and the backend's orders, with lastOrder as the newest. Several tests
 * first tune the backend through Backend.control, for example with shorter search times, no offers
 * or a failing endpoint. A re-sent order is recognised by ChooseDriverActivity.orderId moving away
 * from the first order's id, while order(-2) is checked for the cancelled earlier order.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.raldanex.client.OrderTestBase;
import com.raldanex.client.R;
import com.raldanex.client.server.ServerUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class OrderPlaceTest extends OrderTestBase {

	@Test
	public void offersShowAsCardsAndAcceptMakesTheOrderOngoing() throws Exception {
		ClientTaxiClient main = mainScreen();
		ChooseDriverActivity search = placeOrder(main).get();
		// The countdown is already running when the search screen opens, before any offer has
		// arrived.
		assertTrue(search.countDown.isStarted());
		// Offers arrive asynchronously, so the card count is polled rather than read once.
		waitUntil("four offers", () -> cards(search) == 4);

		// Cards are looked up by driver id, not by position: the same id 2 is accepted below and
		// then comes back as the order's id_driver.
		View elena = card(search, 2).getView();
		assertEquals("Elena Ionescu", text(elena, R.id.driverName));
		assertEquals("Skoda Octavia", text(elena, R.id.carType));
		assertEquals("2.49", text(elena, R.id.cabFair));
		// The rating is compared with a 0.01 tolerance because RatingBar holds a float.
		assertEquals(4.8f, ((RatingBar) elena.findViewById(R.id.driverRating)).getRating(), 0.01);
		ListView reviews = elena.findViewById(R.id.driverReviewsList);
		// Reviews load by a separate request after the card is built, so the adapter may still be
		// null on the first checks.
		waitUntil("Elena's review", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 1);

		// Rejecting driver 1 removes its card at once, taking the count from 4 to 3. The backend
		// marks that offer cancelled only after the request, hence the wait below.
		card(search, 1).getView().findViewById(R.id.cancelDriver).performClick();
		assertEquals(3, cards(search));
		// The id is kept to show that accepting keeps this same order rather than placing a new
		// one.
		int id = lastOrder().getInt("id");
		waitUntil("driver 1 cancelled", () -> "cancelled".equals(offer(1)));

		card(search, 2).getView().findViewById(R.id.acceptDriver).performClick();
		waitUntil("search closed", search::isFinishing);
		// Accepting closes the search, and the main screen switches to the ongoing order view with
		// the address bar hidden.
		waitUntil("ongoing order on the main screen", () -> main.onGoingOrderController.isVisible());
		assertEquals(View.GONE, main.addressBarClient.getVisibility());
		JSONObject order = lastOrder();
		assertEquals(id, order.getInt("id"));
		assertEquals("ongoing", order.getString("status"));
		assertEquals(2, order.getInt("id_driver"));
	}

	@Test
	public void cancelOrderEndsTheSearch() throws Exception {
		ClientTaxiClient main = mainScreen();
		ChooseDriverActivity search = placeOrder(main).get();
		tap(search, R.id.cancelOrder);
		// Cancel finishes the search screen at once. The backend status changes only after the
		// request completes, hence the wait.
		assertTrue(search.isFinishing());
		waitUntil("order cancelled", () -> "cancelled".equals(lastOrder().optString("status")));
		assertEquals(View.GONE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());
		// The main screen is back at its first step: the form is hidden and the button reads
		// CONFIRM_PICKUP again.
		assertEquals(main.getString(R.string.CONFIRM_PICKUP), text(main, R.id.confirmAddress));
	}

	@Test
	public void noDriverOffersARetryThatSendsTheOrderAgain() throws Exception {
		// Offers are switched off so no driver answers, and the city search times are set low so
		// the search runs out within the test.
		Backend.control("offers", "enabled", "0");
		Backend.control("city", "searching_time_base_company", "1", "searching_time_second_company", "2", "max_switches", "1");
		ClientTaxiClient main = mainScreen();
		ActivityController<ChooseDriverActivity> search = placeOrder(main);
		int first = lastOrder().getInt("id");
		search.pause(); // the person leaves the search screen
		// With the screen paused, the question about extending the search is still expected,
		// recognised as the dialog holding the neverAsk view.
		waitUntil("asked to extend the search", () -> showing(R.id.neverAsk));
		tapInDialog(R.id.btn_cancel);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String noTaxi = main.getString(R.string.NO_TAXI_FOUND);
		// Notification 0 is polled until its text is NO_TAXI_FOUND. The null check comes first
		// because the notification may not be posted yet.
		waitUntil("no driver notification", () -> shadowOf(nm).getNotification(0) != null
				&& noTaxi.equals(String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		// The shown-dialog count is taken before the notification's saved intent is fed back to
		// the search activity, so exactly one more dialog proves the retry question came from the
		// notification.
		int dialogs = ShadowDialog.getShownDialogs().size();
		search.newIntent(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent()).resume();
		assertEquals("the retry dialog again, from the notification", dialogs + 1, ShadowDialog.getShownDialogs().size());

		tapInDialog(R.id.btn_accept);
		// Accepting the retry finishes this search screen, and the controller is then taken
		// through pause, stop and destroy.
		assertTrue(search.get().isFinishing());
		search.pause().stop().destroy();
		// The retry cancels the old order and sends a new one that is searching again, and a new
		// search screen is expected to start from the main screen.
		waitUntil("order sent again", () -> ChooseDriverActivity.orderId != first);
		assertEquals("cancelled", order(-2).getString("status"));
		assertEquals("searching", lastOrder().getString("status"));
		waitForStarted(main, ChooseDriverActivity.class);
	}

	@Test
	public void cancellingTheLastOfferAsksToSearchTheSecondCompany() throws Exception {
		ClientTaxiClient main = mainScreen();
		ChooseDriverActivity search = placeOrder(main, 0, 2).get(); // Monovolum only: driver 4
		waitUntil("one offer", () -> cards(search) == 1);
		int first = lastOrder().getInt("id");
		// Cancelling the only offer leaves no cards, and the question about extending the search
		// appears at once, without a wait.
		card(search, 4).getView().findViewById(R.id.cancelDriver).performClick();
		assertTrue("asked to extend the search", showing(R.id.neverAsk));
		tapInDialog(R.id.btn_accept);

		// Accepting moves the order to the second company. The first order ends up cancelled, and
		// the new one has confirm_driver "1" and points back to the first through
		// fk_order_id_meridian.
		waitUntil("order sent to the second company", () -> ChooseDriverActivity.orderId != first);
		assertEquals("cancelled", order(-2).getString("status"));
		assertEquals("1", lastOrder().getString("confirm_driver"));
		assertEquals("" + first, lastOrder().getString("fk_order_id_meridian"));
		assertEquals(ServerUtils.SECOND_COMPANY, ServerUtils.getInstance().connectedTo);
		waitUntil("offer from the second company", () -> cards(search) == 1);
		// A new offer from the second company shows on the same search screen, which reads
		// search_in_second_company.
		assertEquals(search.getString(R.string.search_in_second_company), text(search, R.id.looking_for_drivers));
		assertSecure("/api/client-register-merge.php");
	}

	@Test
	public void backOnTheSecondCompanyQuestionGoesOnSearching() throws Exception {
		ClientTaxiClient main = mainScreen();
		ChooseDriverActivity search = placeOrder(main, 0, 2).get();
		waitUntil("one offer", () -> cards(search) == 1);
		card(search, 4).getView().findViewById(R.id.cancelDriver).performClick();
		// Opening the question stops the countdown. Cancelling the question, as with the back key,
		// must start it again; runFor gives the cancel handling time to run.
		assertFalse(search.countDown.isStarted());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		runFor(100);
		assertTrue(search.countDown.isStarted());
	}

	@Test
	public void leftSearchSendsNothingWhenTheSocketComesBackAfterAFailedSwitch() throws Exception {
		// The merge endpoint answers 500, so the switch to the second company fails.
		Backend.control("fault", "path", "/api/client-register-merge.php", "code", "500");
		ClientTaxiClient main = mainScreen();
		ActivityController<ChooseDriverActivity> search = placeOrder(main, 0, 2); // Monovolum only: driver 4
		waitUntil("one offer", () -> cards(search.get()) == 1);
		card(search.get(), 4).getView().findViewById(R.id.cancelDriver).performClick();
		tapInDialog(R.id.btn_accept); // the second company, which fails
		// The person then cancels and the search screen is destroyed, so nothing from this search
		// should send an order after this point.
		tap(search.get(), R.id.cancelOrder);
		search.pause().stop().destroy();
		int last = lastOrder().getInt("id");

		// Stopping the server and broadcasting that connectivity is back brings the socket up
		// again. After 1.5 seconds more, the newest order id must be unchanged.
		ServerUtils.getInstance().stopServer(); // the network drops and comes back
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		waitUntil("socket back", () -> ServerUtils.getInstance().ready());
		runFor(1500);
		assertEquals("nothing sent from the closed search", last, lastOrder().getInt("id"));
	}

	@Test
	public void countdownEndSearchesAgainWithTheOffersDropped() throws Exception {
		// Short base and second company search times let the countdown run out on its own within
		// the test.
		Backend.control("city", "searching_time_base_company", "4", "searching_time_second_company", "1");
		ClientTaxiClient main = mainScreen();
		ChooseDriverActivity search = placeOrder(main).get();
		waitUntil("four offers", () -> cards(search) == 4);
		int first = lastOrder().getInt("id");

		// Nothing is tapped here: the countdown running out must by itself cancel the first order
		// and send a new one, while the same search screen stays open with a fresh countdown.
		waitUntil("order sent again", () -> ChooseDriverActivity.orderId != first);
		assertEquals("cancelled", order(-2).getString("status"));
		assertFalse("still searching", search.isFinishing());
		assertTrue(search.countDown.isStarted());
		waitUntil("offers for the new order", () -> cards(search) == 4);

		int second = lastOrder().getInt("id");
		// The second order turning cancelled marks the countdown's second end. Cancelling right
		// then and running 2.5 seconds must leave the second order as the newest, with the
		// countdown stopped.
		waitUntil("countdown ends again", () -> "cancelled".equals(lastOrder().optString("status")));
		tap(search, R.id.cancelOrder); // before the order would go out again
		runFor(2500);
		assertEquals("nothing sent after the cancel", second, lastOrder().getInt("id"));
		assertFalse(search.countDown.isStarted());
	}

	/**
	 * True only while the newest dialog is open and contains the given view, which is how one
	 * dialog is told from another.
	 */
	private static boolean showing(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(id) != null;
	}

	/**
	 * State of the newest order's offer for one driver, keyed by the driver id as a string; null
	 * when that driver has no offer.
	 */
	private static String offer(int driver) {
		JSONObject offer = lastOrder().optJSONObject("offers").optJSONObject("" + driver);
		return offer == null ? null : offer.optString("state");
	}

	private static String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}
}

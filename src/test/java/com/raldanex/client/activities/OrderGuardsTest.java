/*
 * Robolectric tests of what stops an order after the pickup button is tapped: a ban set on the
 * backend before sign-in, and the start fee and service dialogs. Each cancel path must leave the
 * pickup button enabled and no order in the backend's store, read through lastOrder.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.raldanex.client.OrderTestBase;
import com.raldanex.client.R;
import com.raldanex.client.server.AccountConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The checks before an order goes out: a ban, start fee and service questions (signing in and the SMS check are AccountJobsTest's). */
public class OrderGuardsTest extends OrderTestBase {

	@Test
	public void bannedAccountIsShownTheBan() throws Exception {
		// The ban is set on the backend before sign-in so the app gets it while starting. The same
		// date string must come back formatted into you_are_banned.
		Backend.control("ban", "token", "token-ana", "until", "2099-12-31 00:00:00");
		signIn("token-ana");
		ClientTaxiClient main = startApp();
		// Both conditions are awaited so the tap below happens only after the ban answer and a
		// reverse-geocoded address are both in.
		waitUntil("ban answered", () -> AccountConnection.isBanned() && text(main, R.id.reversGeocodingAddress).length() > 0);
		tap(main, R.id.confirmAddress);
		assertEquals(main.getString(R.string.you_are_banned, "2099-12-31 00:00:00"), message());
		// The order details panel stays hidden, so the ban stops the flow before the order form
		// opens.
		assertEquals(View.GONE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());
	}

	@Test
	public void startFeeAndServiceQuestionsCanStopTheOrder() throws Exception {
		ClientTaxiClient main = mainScreen();
		tap(main, R.id.confirmAddress);
		tap(main, R.id.confirmAddress);
		ShadowDialog.getLatestDialog().cancel(); // back on the start fee question
		// Idles the main looper so the dialog's cancel handling runs before the button state is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancelling must enable confirm again, so the person can start over.
		assertTrue(main.findViewById(R.id.confirmAddress).isEnabled());

		tap(main, R.id.confirmAddress);
		tapInDialog(R.id.btn_cancel); // no start fee, but the order goes on
		ListView services = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0); // none left
		tapInDialog(R.id.btn_accept);
		// Accepting with no service selected is refused with a toast, and the dialog stays open.
		assertEquals("Selectati cel putin o optiune", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tapInDialog(R.id.btn_cancel);
		assertTrue(main.findViewById(R.id.confirmAddress).isEnabled());
		// Runs the clock for a second so that an order sent late would already be in the backend
		// before lastOrder is checked for null.
		runFor(1000);
		assertNull(lastOrder());
	}

	/**
	 * Message of the newest alert dialog. String.valueOf turns a null message into the text
	 * "null", so assertEquals reports a mismatch instead of failing on null.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

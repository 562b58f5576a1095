/*
 * Tests cancelling an ongoing order from its card. A normal cancel asks for confirmation first,
 * then a reason from a list with optional text. The report is stored as an abuse on the backend
 * and the order becomes cancelled. Once the arrival countdown has passed zero and the arrived
 * alert is dismissed, cancelling opens the reason list directly. Choosing the "other" reason
 * without text is refused there.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.raldanex.client.fragments.OnGoingDetailsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class OnGoingCancelTest extends OnGoingOrderSteps {

	@Test
	public void cancelWithReasonStoresTheReport() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		tap(card.getView().findViewById(R.id.cancelOrderText));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.C_CANCEL_ORDER_TITLE), title(ask));
		tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog reasons = waitForDialog("reasons", ask);
		// The list position is zero-based while the stored reason is one-based: item 2 is checked
		// below as reason 3.
		shadowOf(reasons.getListView()).performItemClick(2);
		((EditText) shadowOf(reasons).getView()).setText("A cerut mai mult");
		tap(reasons.getButton(AlertDialog.BUTTON_POSITIVE));
		// The card is removed as soon as the reason is sent, before the backend has answered.
		assertNull(card());
		waitUntil("report stored", () -> Backend.control("abuses").contains("A cerut mai mult"));
		JSONObject abuse = stored("abuses", lastId("abuses"));
		assertEquals(orderId, abuse.getInt("orderId"));
		assertEquals(3, abuse.getInt("reason"));
		waitUntil("order cancelled", () -> status().equals("cancelled"));
	}

	/** "Other" needs a text; once the countdown has run out, cancelling goes straight to the report. */
	@Test
	public void otherReasonNeedsTextAndLateCancelAsksOnlyTheReason() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		TextView eta = card.getView().findViewById(R.id.estTime);
		runUntil(eta, "00:00");
		// One more second past 00:00 lets the arrived alert appear; it is dismissed before
		// cancelling.
		runAhead(1000);
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		tap(arrived.getButton(AlertDialog.BUTTON_POSITIVE));
		tap(card.getView().findViewById(R.id.cancelOrderText));
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.REPORT_REASON_OF_REPORT), title(reasons));
		shadowOf(reasons.getListView()).performItemClick(5);
		tap(reasons.getButton(AlertDialog.BUTTON_POSITIVE));
		// The refusal is a toast, and the dialog stays open for the missing text.
		assertEquals(main.getString(R.string.REPORT_EMPTY_REASON), ShadowToast.getTextOfLatestToast());
		assertTrue(reasons.isShowing());
		runFor(300);
		// After 300 ms the order is still ongoing, and no abuse report carrying an orderId was
		// stored.
		assertEquals("ongoing", status());
		assertFalse(Backend.control("abuses").contains("orderId"));
	}

	private String status() {
		try {
			// stored throws a checked exception; wrapping it lets status() be called inside
			// waitUntil lambdas.
			return stored("orders", orderId).getString("status");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

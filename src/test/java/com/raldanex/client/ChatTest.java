/*
 * Exercises chat on an ongoing order, using the driver actions provided by OnGoingOrderSteps. A
 * driver message opens a dialog that can be answered, and the answer must appear in the order's
 * chat at the backend. The call link must dial the phone stored for the driver. An empty outgoing
 * message is refused with the dialog left open, and a CALL_ME_REQUEST from the driver is shown as
 * the PLEASE_CALL text instead.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.raldanex.client.fragments.OnGoingDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends OnGoingOrderSteps {

	@Test
	public void driverMessageRepliedAndDriverCalled() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		driver("chat", "message", "Sunt la scara 2");
		AlertDialog got = waitForDialog("driver's message", null);
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, card.getName()), title(got));
		assertEquals("Sunt la scara 2", message(got));
		assertEquals(main.getString(R.string.CHAT_REPLY), got.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		tap(got.getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog reply = waitForDialog("reply dialog", got);
		((EditText) shadowOf(reply).getView()).setText("Cobor acum");
		tap(reply.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(main.getString(R.string.CHAT_ACK), ShadowToast.getTextOfLatestToast());
		waitUntil("message at the backend", () -> chat().contains("{\"from\":\"client\",\"message\":\"Cobor acum\"}"));

		tap(card.getView().findViewById(R.id.callText));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + stored("drivers", card.id_driver).getString("phone"), dial.getData().toString());
	}

	@Test
	public void emptyMessageIsNotSentAndCallRequestIsSpelledOut() throws Exception {
		OnGoingDetailsFragment card = startOngoingOrder();
		tap(card.getView().findViewById(R.id.messageText));
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.CHAT_TITLE_TO, card.getName()), title(send));
		// Sending empty text shows the refusal toast and keeps the dialog open; after 300 ms the
		// stored chat must still be an empty array.
		tap(send.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(main.getString(R.string.CHAT_NACK), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isShowing());
		runFor(300);
		assertEquals("[]", stored("orders", orderId).getJSONArray("chat").toString());

		// This code word is not shown as it stands; the dialog must show the PLEASE_CALL text.
		driver("chat", "message", "CALL_ME_REQUEST");
		assertEquals(main.getString(R.string.PLEASE_CALL), message(waitForDialog("call request", send)));
	}

	/**
	 * Turns checked JSON errors into an unchecked one so that the method can be used inside a
	 * waitUntil lambda.
	 */
	private String chat() {
		try {
			return stored("orders", orderId).getJSONArray("chat").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

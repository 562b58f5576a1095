/*
 * Checks the notifications posted while the app's screens are paused or stopped, read from
 * Robolectric's shadow NotificationManager by id. The offer and one-minute notices use id 0, and
 * the driver's messages use the order id. The steps follow one order from placing it to pickup,
 * using the OnGoingOrderSteps helpers. The test pauses screens through their controllers and plays
 * the driver through the backend.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.fragments.OnGoingDetailsFragment;

import org.junit.Test;

public class NotificationTest extends OnGoingOrderSteps {

	@Test
	public void pausedScreensPostNotifications() throws Exception {
		openOrderForm();
		tapPlaceOrder();
		openChooser();
		// With the search screen paused, a new offer is announced as a notification instead of
		// only on screen.
		controllerOf(chooser).pause();
		waitUntil("offer notification", () -> "Ai primit o noua oferta din partea soferilor.".equals(text(0)));
		controllerOf(chooser).resume();
		OnGoingDetailsFragment card = acceptOffer();
		String name = card.getName();

		// From here main is paused and stopped, so each driver message must appear as a
		// notification under the order id.
		controllerOf(main).pause().stop();
		driver("buzz");
		waitUntil("buzz notification", () -> main.getString(R.string.BUZZ_ARRIVED).equals(text(orderId)));
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(orderId));
		driver("chat", "message", "Am ajuns");
		// The chat notification has no text extra, which text() turns into "".
		waitUntil("chat notification", () -> "".equals(text(orderId)));
		assertEquals(main.getString(R.string.CHAT_TITLE_FROM, name), title(orderId));
		driver("late");
		waitUntil("late notification", () -> main.getString(R.string.TAXI_S_WILL_LATE, name).equals(text(orderId)));
		runUntil(card.getView().findViewById(R.id.estTime), "00:5");
		String oneMinuteText = main.getString(R.string.ARRIVE_ONE_MINUTE, " " + name.trim());
		waitUntil("one-minute notification", () -> oneMinuteText.equals(text(0)));
		// The content intent is kept now because the pickup comes next; sending it afterwards
		// checks that it still opens the main screen.
		PendingIntent oneMinute = posted(0).contentIntent;
		driver("pickup");
		waitUntil("pickup notification", () -> main.getString(R.string.C_PICKUP_TITLE, name).equals(title(orderId)));
		shadowOf(app).clearNextStartedActivities();
		oneMinute.send(); // the one-minute notification still opens the main screen
		assertEquals(ClientTaxiClient.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private Notification posted(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String text(int id) {
		Notification n = posted(id);
		// null when nothing is posted under the id; otherwise the text as a String, with "" when
		// the extra is absent.
		return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TEXT, "");
	}

	private String title(int id) {
		Notification n = posted(id);
		// Unlike text(), there is no default here, so a missing title reads as "null".
		return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
	}
}

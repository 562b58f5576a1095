/*
 * Checks the preorder part of the order form. Ticking the preorder box shows the date field and
 * changes the place-order label. A date picked in the dialog is shown, then stored by the backend
 * with seconds added. Dates outside the allowed window bring up an error alert and keep the date
 * shown before. pickDate fills the picker dialog's date and time children and confirms it;
 * inMinutes builds the target time.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PreorderTest extends OnGoingOrderSteps {

	@Test
	public void preorderIsStoredForTheChosenDate() throws Exception {
		openOrderForm();
		tap(main.findViewById(R.id.preorder_checkbox));
		assertTrue(main.findViewById(R.id.preorder_wrapper).isShown());
		assertEquals(main.getString(R.string.PLACE_ORDER2), text(R.id.confirmAddress));
		// Two hours ahead lies inside the window. inMinutes zeroes seconds and milliseconds so the
		// minute-precision formats match.
		Calendar when = inMinutes(120);
		pickDate(when);
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(when.getTime()), text(R.id.preorder_date));

		tapPlaceOrder();
		AlertDialog saved = waitForDialog("preorder saved", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.alert_preorder_save_success), message(saved));
		JSONObject pre = stored("preorders", lastId("preorders"));
		// The backend keeps yyyy-MM-dd HH:mm:ss, but the picker has no seconds, so ":00" completes
		// the expected text.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(when.getTime()) + ":00", pre.getString("dateOrder"));
		// Only the part after the last ", " of the stored address is compared.
		assertEquals("Bulevardul Teilor", pre.getString("address").replaceAll(".*, ", ""));
		tap(saved.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(main.findViewById(R.id.orderDetailsLayout2).isShown());
	}

	/** The date must lie between 15 minutes and two days from now; another keeps the one shown. */
	@Test
	public void dateOutOfRangeIsRefused() throws Exception {
		openOrderForm();
		tap(main.findViewById(R.id.preorder_checkbox));
		String shown = text(R.id.preorder_date);
		// 5 minutes is before the 15-minute lower bound, and 4320 minutes (three days) is past the
		// two-day upper bound.
		for (int minutes : new int[] { 5, 3 * 24 * 60 }) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			pickDate(inMinutes(minutes));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			// A different alert object proves this pick raised its own alert rather than leaving
			// an earlier one as the latest.
			assertTrue(error != before);
			assertEquals(main.getString(R.string.alert_preorder_date_error), message(error));
			assertEquals(shown, text(R.id.preorder_date));
			tap(error.getButton(AlertDialog.BUTTON_POSITIVE));
		}
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static Calendar inMinutes(int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** Opens the date box's picker, sets the day and time, and taps OK. */
	private void pickDate(Calendar when) {
		tap(main.findViewById(R.id.preorder_date));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker alert's view holds one group whose child 0 is the date picker and child 1 the
		// time picker; the casts below depend on that order.
		ViewGroup pickers = (ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
		((DatePicker) pickers.getChildAt(0)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) pickers.getChildAt(1)).setHour(when.get(Calendar.HOUR_OF_DAY));
		((TimePicker) pickers.getChildAt(1)).setMinute(when.get(Calendar.MINUTE));
		tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
	}
}

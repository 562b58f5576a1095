/*
 * Tests the preorder list and details screens opened from the drawer. openPreorders first posts a
 * preorder straight to the backend's add endpoint, so the list starts with exactly one row for
 * tomorrow 10:00. openDetails taps that row and starts the details screen, keeping its intent in
 * opened so a result can be handed back later. pick drives the date-time picker fragment, and find
 * walks the dialog's views to reach the date and time widgets. Each test checks the screens and
 * then the backend row read through control. The shown format is for what the screen shows, the
 * sent format for what is stored.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.raldanex.client.activities.ClientPreorders;
import com.raldanex.client.activities.ClientPreordersDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import backend.Backend;

/** Preorders from the drawer: a preorder token-ana placed earlier for tomorrow 10:00. */
public class PreordersTest extends OrdersAndListsBase {

	/**
	 * Fixed to Locale.US so the formatted text does not change with the device's default locale.
	 */
	private final SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
	private final SimpleDateFormat sent = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	/**
	 * Adding the day before setting the time lets Calendar carry over into the next month or year,
	 * e.g. from the last day of a month to the first of the next.
	 */
	private static Calendar tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Places the preorder as the order form did earlier (client-preorders-add.php) and opens the list. */
	private ClientPreorders openPreorders() throws Exception {
		// The fields copy what the order form sends: address parts, options with ac on,
		// destination type 2, a note, and dateOrder in the sent format.
		JSONObject data = new JSONObject().put("os", "Android").put("version", "1.0").put("model", "phone").put("lat", 44.4380)
				.put("lng", 26.0865).put("address", "Strada Castanilor").put("nr", "30").put("building", "1").put("unit", "B2")
				.put("dest", new JSONObject().put("type", 2)).put("opt", new JSONObject().put("ac", 1).put("smoking", 0).put("animal", 0))
				.put("observations", "la poartă").put("dateOrder", sent.format(tomorrowAt(10, 0).getTime()));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/client-preorders-add.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is form-encoded: the token, plus the whole JSON as one URL-encoded data
			// value.
			out.write(("token=token-ana&data=" + URLEncoder.encode(data.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// A 200 answer and exactly one stored preorder confirm the setup before any screen opens.
		assertEquals(200, c.getResponseCode());
		assertEquals(1, control("preorders").length());
		signIn("token-ana");
		ClientPreorders preorders = openFromDrawer(startApp(), R.id.preorders, ClientPreorders.class);
		ListView list = preorders.findViewById(R.id.orderList);
		waitUntil("preorder listed", () -> list.getAdapter().getCount() == 1);
		return preorders;
	}

	private ClientPreordersDetails openDetails(ClientPreorders preorders) {
		tapRow(preorders.findViewById(R.id.orderList), 0);
		// Kept in opened so the test can later hand a result back to the list with receiveResult.
		opened = waitForStarted(preorders, ClientPreordersDetails.class);
		return start(ClientPreordersDetails.class, opened);
	}

	/** Picks a day and time in the date picker that the date field opens. */
	private static void pick(ClientPreordersDetails details, Calendar when) {
		details.findViewById(R.id.preorder_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper first lets the click's work finish, so the picker fragment can be
		// found by its tag.
		DialogFragment picker = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker");
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		View root = dialog.getWindow().getDecorView();
		// find returns the first match of a depth-first walk, so this relies on the dialog holding
		// a single date picker and a single time picker.
		find(root, DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = find(root, TimePicker.class);
		time.setHour(when.get(Calendar.HOUR_OF_DAY));
		time.setMinute(when.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		// The node is checked before its children, so the result is the first match in pre-order;
		// null comes back when no view of that type is under root.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static JSONObject preorder() {
		return control("preorders").optJSONObject(0);
	}

	@Test
	public void preorderIsListedEditedAndDeleted() throws Exception {
		ClientPreorders preorders = openPreorders();
		ListView list = preorders.findViewById(R.id.orderList);
		assertEquals("Strada Castanilor 30", text(row(list, 0), R.id.preorderAddress));
		assertEquals(shown.format(tomorrowAt(10, 0).getTime()), text(row(list, 0), R.id.preorderDate));

		ClientPreordersDetails details = openDetails(preorders);
		View screen = details.getWindow().getDecorView();
		assertEquals("Strada Castanilor", text(screen, R.id.street));
		assertEquals("30", text(screen, R.id.order_number));
		assertEquals("B2", text(screen, R.id.order_block));
		assertEquals("1", text(screen, R.id.order_scara));
		assertEquals("la poartă", text(screen, R.id.messageDriver));
		// The stored ac option shows as a checked ac toggle, and destination type 2 as the checked
		// localitate button.
		assertTrue(((ToggleButton) details.findViewById(R.id.order_ac)).isChecked());
		assertTrue(((RadioButton) details.findViewById(R.id.localitate)).isChecked());

		((EditText) details.findViewById(R.id.order_number)).setText("32");
		// The edits set the number from 30 to 32, turn the animal option on, choose the other
		// destination and move the date to 12:30. The saved row must then hold nr 32, opt_animal
		// 1, opt_ac still 1 and dest_type 3.
		details.findViewById(R.id.order_animal).performClick();
		details.findViewById(R.id.alta_localitate).performClick();
		pick(details, tomorrowAt(12, 30));
		assertEquals(shown.format(tomorrowAt(12, 30).getTime()), text(screen, R.id.preorder_date));
		details.findViewById(R.id.savePreorder).performClick();
		waitUntil("saved and closed", details::isFinishing);
		JSONObject saved = preorder();
		assertEquals("32", saved.getString("nr"));
		assertEquals(1, saved.getInt("opt_animal"));
		assertEquals(1, saved.getInt("opt_ac"));
		assertEquals(3, saved.getInt("dest_type"));
		// The picker has no seconds, so ":00" completes the stored yyyy-MM-dd HH:mm:ss value.
		assertEquals(sent.format(tomorrowAt(12, 30).getTime()) + ":00", saved.getString("dateOrder"));

		// Handing RESULT_CANCELED back for the details intent makes the list load again, now with
		// the edited address and date.
		shadowOf(preorders).receiveResult(opened, Activity.RESULT_CANCELED, null);
		waitUntil("list reloaded", () -> list.getAdapter().getCount() == 1);
		assertEquals("Strada Castanilor 32", text(row(list, 0), R.id.preorderAddress));
		assertEquals(shown.format(tomorrowAt(12, 30).getTime()), text(row(list, 0), R.id.preorderDate));

		// Delete asks first, and the alert message ends with the edited address. After YES both
		// the list and the backend's preorders are empty.
		row(list, 0).findViewById(R.id.delete_btn).performClick();
		assertTrue(answerAlert(YES).endsWith("Strada Castanilor 32"));
		waitUntil("preorder deleted", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, control("preorders").length());
		assertSecure("/api/client-preorder-delete.php");
	}

	/** A preorder that comes without some of its fields (here its date) is listed and opens. */
	@Test
	public void aPreorderWithoutItsDateIsListedAndOpens() throws Exception {
		// The list endpoint is made to answer 200 with one row that holds only id and address, so
		// the screens must cope with the missing date.
		Backend.control("fault", "path", "/api/client-preorders-get.php", "code", "200",
				"body", "{\"status\":\"ok\",\"data\":[{\"id\":7,\"address\":\"Strada Castanilor\"}]}");
		signIn("token-ana");
		ClientPreorders preorders = openFromDrawer(startApp(), R.id.preorders, ClientPreorders.class);
		ListView list = preorders.findViewById(R.id.orderList);
		waitUntil("preorder listed", () -> list.getAdapter().getCount() == 1);
		// The missing date shows as an empty string, and the details screen opens without
		// finishing at once.
		assertEquals("", text(row(list, 0), R.id.preorderDate));
		assertFalse(openDetails(preorders).isFinishing());
	}

	@Test
	public void aDateOutsideTheWindowIsRefusedAndDeleteIsAskedFirst() throws Exception {
		ClientPreorders preorders = openPreorders();
		ListView list = preorders.findViewById(R.id.orderList);
		// Answering NO on the delete alert must leave one row both on screen and in the backend.
		row(list, 0).findViewById(R.id.delete_btn).performClick();
		answerAlert(NO);
		runFor(500);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, control("preorders").length());

		ClientPreordersDetails details = openDetails(preorders);
		String before = text(details.getWindow().getDecorView(), R.id.preorder_date);
		// Five minutes ahead is before the window. Tomorrow 10:00 plus two days, three days ahead,
		// is past it.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 5);
		Calendar late = tomorrowAt(10, 0);
		late.add(Calendar.DAY_OF_MONTH, 2);
		for (Calendar when : new Calendar[] { soon, late }) {
			pick(details, when);
			assertEquals(details.getString(R.string.alert_preorder_date_error),
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			// Dismissing each error alert makes the next pick's alert the latest one; the date
			// field must still hold its earlier text.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertEquals(before, text(details.getWindow().getDecorView(), R.id.preorder_date));
		}
		details.findViewById(R.id.savePreorder).performClick();
		waitUntil("saved and closed", details::isFinishing);
		// Neither refused pick changed the date, so saving stores the original tomorrow 10:00
		// again.
		assertEquals(sent.format(tomorrowAt(10, 0).getTime()) + ":00", preorder().getString("dateOrder"));
	}
}

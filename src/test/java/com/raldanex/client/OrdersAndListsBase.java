package com.raldanex.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.raldanex.client.activities.ClientTaxiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Helpers for the drawer's list screens: open an item, scroll a list with a finger, tap rows. */
public abstract class OrdersAndListsBase extends AppTestBase {

	/** The intent of the last screen opened from the drawer. */
	protected Intent opened;

	protected <T extends Activity> T openFromDrawer(ClientTaxiClient main, int item, Class<T> type) {
		main.findViewById(R.id.hamburgerWrapperClient).performClick();
		NavigationView nav = main.findViewById(R.id.navigationView);
		assertTrue(nav.getMenu().performIdentifierAction(item, 0));
		opened = waitForStarted(main, type);
		return start(type, opened);
	}

	/** One drag of a finger from low to high on the list, as a person scrolls down. */
	protected static void drag(ListView list) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() * 0.9f, top = list.getHeight() * 0.1f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - (y - top) * i / 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, top, 0));
		runFor(100);
	}

	/** Scrolls down until the list shows its last row. */
	protected static void scrollToEnd(ListView list) {
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++)
			drag(list);
	}

	/** The shown row of that position (the list is scrolled to it first). */
	protected static View row(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	protected static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a button of the alert dialog shown last and returns its message. */
	protected static String answerAlert(int which) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("an alert", alert);
		assertTrue(alert.isShowing());
		String message = String.valueOf(shadowOf(alert).getMessage());
		alert.getButton(which).performClick();
		return message;
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

	/** The backend's list of that name (orders, past, reviews, addresses ...). */
	protected static JSONArray control(String cmd, String... keyValues) {
		try {
			return new JSONObject(Backend.control(cmd, keyValues)).getJSONArray("data");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static JSONObject byId(JSONArray rows, long id) {
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i).optLong("id") == id) return rows.optJSONObject(i);
		return null;
	}
}

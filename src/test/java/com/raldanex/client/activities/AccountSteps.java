package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.raldanex.client.AppTestBase;
import com.raldanex.client.R;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** A person's steps on the account screens: taps, typing, dialogs and results handed back. */
abstract class AccountSteps extends AppTestBase {

	/** Waits for the screen that `from` starts next and brings it up. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		return start(type, waitForStarted(from, type));
	}

	/** Hands the finished child's result back to the parent, as Android does when `asked` was started for a result. */
	static void giveResult(Activity parent, Intent asked, Activity child) {
		waitUntil(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		ShadowActivity.IntentForResult started;
		do
			started = shadowOf(parent).getNextStartedActivityForResult();
		while (started != null && !started.intent.filterEquals(asked));
		assertTrue(asked + " started for a result", started != null && started.requestCode >= 0);
		shadowOf(parent).receiveResult(asked, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void pick(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		list.performItemClick(null, position, position);
	}

	static View drawerHeader(ClientTaxiClient main) {
		return ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
	}

	static void drawerItem(ClientTaxiClient main, int id) {
		((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
	}

	static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a new alert dialog on screen not a progress one (call ShadowAlertDialog.reset() before the step). */
	static AlertDialog waitForDialog() {
		waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs out from the profile, as a person does, and returns the login screen that the main screen opens. */
	Intent logOut(ClientTaxiClient main) {
		drawerHeader(main).performClick();
		Intent toProfile = waitForStarted(main, ClientProfile.class);
		ClientProfile profile = start(ClientProfile.class, toProfile);
		ShadowAlertDialog.reset();
		tap(profile, R.id.logout);
		press(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ClientProfile.LOG_OUT, shadowOf(profile).getResultCode());
		giveResult(main, toProfile, profile);
		assertFalse(SessionManager.getInstance(app).isLoggedIn());
		return waitForStarted(main, LoginActivity.class);
	}

	/** The backend's stored account with that email, or null. */
	static JSONObject account(String email) throws Exception {
		JSONArray accounts = new JSONObject(Backend.control("accounts")).getJSONArray("data");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString("email").equals(email))
				return accounts.getJSONObject(i);
		return null;
	}

	static String field(String email, String name) {
		try {
			JSONObject a = account(email);
			return a == null ? null : a.optString(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.raldanex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.activities.LoadingScreenActivity;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import backend.Backend;

/**
 * Runs the app as a person does: from LoadingScreenActivity, with the location permission and a
 * fix, against the backend replacement of stubs/backend, whose state is reset for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final double LAT = 44.4332;
	protected static final double LNG = 26.0913;

	protected Application app;
	protected final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void startBackend() {
		Backend.ensureStarted();
		Backend.control("reset");
		resetStatics();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(LAT, LNG));
	}

	@After
	public void stopApp() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		ServerUtils.getInstance().stopServer();
		resetStatics();
	}

	/** The app's singletons outlive a test in Robolectric's class loader: start each test afresh. */
	private static void resetStatics() {
		ReflectionHelpers.setStaticField(ServerUtils.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.raldanex.client.server.ServerData.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.raldanex.client.server.Messages.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.talnotix.conceptlib.net.OKHttpClientSingleton.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.raldanex.client.server.SocketConnection.class, "connectedTo", "");
		ReflectionHelpers.setStaticField(com.raldanex.client.server.SocketConnection.class, "connected", false);
		ReflectionHelpers.setStaticField(com.raldanex.client.components.ReviewTimer.class, "startedTimer", false);
		com.raldanex.client.server.AccountConnection.clearData();
		ReflectionHelpers.setStaticField(com.talnotix.conceptlib.utils.Log.class, "context", null);
		ReflectionHelpers.setStaticField(com.talnotix.conceptlib.utils.Log.class, "isInternalFileEnabled", false);
		SessionManager.userToken = "";
		ClientTaxiClient.orderLatLng = null;
		com.raldanex.client.activities.ChooseDriverActivity.isActive = false;
		com.raldanex.client.map.MapUtils.ready = false;
		com.raldanex.client.map.MapUtils.initCost = 0;
		com.raldanex.client.map.MapUtils.ratePerKm = 1.39;
	}

	protected static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Signs in as a seeded account of the backend replacement, as a saved session does. */
	protected void signIn(String token) throws Exception {
		JSONArray accounts = new JSONObject(Backend.control("accounts")).getJSONArray("data");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (a.getString("token").equals(token)) {
				SessionManager.getInstance(app).saveSession(a.getString("email"), token, a.getString("name"),
						a.getString("surname"), a.getString("phone"), a.getString("photo"), a.getInt("id"));
				return;
			}
		}
		fail("no seeded account " + token);
	}

	/** Starts the app from its launcher and returns the main screen once it is up. */
	protected ClientTaxiClient startApp() {
		return startApp(new Intent(Intent.ACTION_MAIN));
	}

	protected ClientTaxiClient startApp(Intent launch) {
		LoadingScreenActivity splash = start(LoadingScreenActivity.class, launch);
		Intent next = waitForStarted(splash, ClientTaxiClient.class);
		return start(ClientTaxiClient.class, next);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app, type));
		controllers.add(controller);
		return controller.setup().get();
	}

	/** Waits for the next activity that the app starts, which must be of the given class. */
	protected Intent waitForStarted(Activity from, Class<?> type) {
		Intent[] started = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			started[0] = shadowOf(app).getNextStartedActivity();
			return started[0] != null;
		});
		assertNotNull(started[0].getComponent());
		if (!started[0].getComponent().getClassName().equals(type.getName()))
			fail("started " + started[0].getComponent().getClassName() + " instead of " + type.getName());
		return started[0];
	}

	/** Runs the main looper in step with the real clock until the condition holds (20 s at most). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** How many requests to that /api/ path the backend had since the reset. */
	protected static int requests(String path) {
		return Backend.control("requests").split(Pattern.quote("\"path\":\"" + path + "\""), -1).length - 1;
	}

	/** Asserts that the backend got that /api/ path, each time over https. */
	protected static void assertSecure(String path) {
		String requests = Backend.control("requests");
		assertTrue(path, requests.contains("\"path\":\"" + path + "\",\"secure\":true"));
		assertFalse(path, requests.contains("\"path\":\"" + path + "\",\"secure\":false"));
	}

	/** Lets the app run for the given time, in step with the real clock. */
	protected static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil("time", () -> System.currentTimeMillis() >= end);
	}
}

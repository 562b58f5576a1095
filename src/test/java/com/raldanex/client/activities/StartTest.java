/*
 * Robolectric tests of app start against the backend. A signed-in start loads the city and profile
 * and opens the socket. Missed pongs lead to a reconnect that leaves one connection open. An empty
 * city list or a failing profile request does not stop the start.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanex.client.AppTestBase;
import com.raldanex.client.server.AccountConnection;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;
import com.talnotix.conceptlib.utils.Log;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;

public class StartTest extends AppTestBase {

	@Test
	public void signedInStartLoadsCityAndOpensTheSocket() throws Exception {
		signIn("token-ana");
		startApp();
		assertEquals("Arcadia", ServerData.getInstance().getCity().city);
		assertEquals("Ana", ServerData.getInstance().getProfile().name);
		// The socket init is acknowledged asynchronously, so ready() is awaited rather than
		// asserted.
		waitUntil("init acknowledged", () -> ServerUtils.getInstance().ready());
		assertTrue(AccountConnection.isValidated());
		// Today's log must contain the init frame, found by its udid key, but not the account's
		// token in that JSON form.
		String log = new String(Files.readAllBytes(Log.getTodayLog().toPath()), StandardCharsets.UTF_8);
		assertTrue("the init frame is logged", log.contains("\"udid\""));
		assertFalse("without its token", log.contains("\"token\":\"token-ana\""));
	}

	/** Unanswered pings make the socket reconnect, to one connection each time. */
	@Test
	public void missedPongsReconnectToASingleConnection() throws Exception {
		signIn("token-ana");
		startApp();
		waitUntil("init acknowledged", () -> ServerUtils.getInstance().ready());
		// Pongs are off for 6 seconds so that pings go unanswered, then back on. Once the socket
		// is ready again, the backend must count exactly one open connection, so earlier ones were
		// not left open beside the new one.
		Backend.control("sockets", "pongs", "0");
		runFor(6000);
		Backend.control("sockets", "pongs", "1");
		runFor(2000);
		waitUntil("init acknowledged again", () -> ServerUtils.getInstance().ready());
		assertEquals(1, new JSONObject(Backend.control("sockets")).getJSONObject("data").getInt("open"));
	}

	@Test
	public void aCityAnswerWithoutCitiesStillOpensTheMainScreen() {
		// The city answer is replaced with an ok status and an empty data array; the start must
		// still finish, with no city set.
		Backend.control("fault", "path", "/api/city-details-get.php", "code", "200", "body", "{\"status\":\"ok\",\"data\":[]}");
		startApp();
		assertNull(ServerData.getInstance().getCity());
	}

	@Test
	public void signedInStartGoesOnWhenTheProfileFails() throws Exception {
		// The profile request fails with 500, and the start still finishes with a null profile.
		Backend.control("fault", "path", "/api/profile-client-get.php", "code", "500");
		signIn("token-ana");
		startApp();
		assertNull(ServerData.getInstance().getProfile());
	}
}

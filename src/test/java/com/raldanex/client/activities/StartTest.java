package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanex.client.AppTestBase;
import com.raldanex.client.server.AccountConnection;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;

import org.junit.Test;

import backend.Backend;

public class StartTest extends AppTestBase {

	@Test
	public void signedInStartLoadsCityAndOpensTheSocket() throws Exception {
		signIn("token-ana");
		startApp();
		assertEquals("Arcadia", ServerData.getInstance().getCity().city);
		assertEquals("Ana", ServerData.getInstance().getProfile().name);
		waitUntil("init acknowledged", () -> ServerUtils.getInstance().ready());
		assertTrue(AccountConnection.isValidated());
	}

	@Test
	public void signedInStartGoesOnWhenTheProfileFails() throws Exception {
		Backend.control("fault", "path", "/api/profile-client-get.php", "code", "500");
		signIn("token-ana");
		startApp();
		assertNull(ServerData.getInstance().getProfile());
	}
}

// Stand-in for the sign-in service SDK (not the real one): a profile ("me") request answered locally with the test user's fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public interface GraphJSONObjectCallback {

		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	/**
	 * Accepted for the caller; the answer holds every field of the test user.
	 */
	public void setParameters(Bundle parameters) {
	}

	/**
	 * Answers on the main looper with the test user's fields, or null without a token.
	 */
	public void executeAsync() {
		final JSONObject user = accessToken == null ? null : testUser();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new GraphResponse());
			}
		});
	}

	private static JSONObject testUser() {
		try {
			JSONObject user = new JSONObject();
			user.put("id", "100000000000001");
			user.put("first_name", "Test");
			user.put("last_name", "User");
			user.put("name", "Test User");
			user.put("email", "test.user@example.com");
			return user;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

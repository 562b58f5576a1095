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
	private Bundle parameters = new Bundle();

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

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Answers on the main looper with the requested "fields" of the test user (all of them when
	 * none are named), or null without a token.
	 */
	public void executeAsync() {
		final JSONObject user = accessToken == null ? null : testUser(parameters.getString("fields"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new GraphResponse());
			}
		});
	}

	private static JSONObject testUser(String fields) {
		try {
			JSONObject user = new JSONObject();
			user.put("id", "100000000000001");
			user.put("first_name", "Test");
			user.put("last_name", "User");
			user.put("name", "Test User");
			user.put("email", "test.user@example.com");
			if (fields == null || fields.trim().isEmpty()) {
				return user;
			}
			JSONObject answer = new JSONObject();
			for (String field : fields.split(",")) {
				String name = field.trim();
				if (user.has(name)) {
					answer.put(name, user.get(name));
				}
			}
			return answer;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

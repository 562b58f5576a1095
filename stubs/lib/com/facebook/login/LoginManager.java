// Stand-in for the sign-in service SDK (not the real one): login succeeds at once as the local test user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/**
	 * The last registered callback receives the login results.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Signs in the local test user with no screen and reports success on the main looper.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken.setCurrentAccessToken(new AccessToken());
		final FacebookCallback<LoginResult> callback = this.callback;
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(new LoginResult());
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}

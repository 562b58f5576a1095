// Stand-in for the sign-in service SDK (not the real one): the token of the signed-in local test user.
package com.facebook;

public class AccessToken {

	private static AccessToken current;

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}

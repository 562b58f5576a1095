// Stand-in for the sign-in service SDK (not the real one): a successful login.
package com.facebook.login;

public class LoginResult {

	LoginResult() {
	}
}

// Stand-in for the sign-in service SDK (not the real one): a failed sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
}

package com.raldanex.client;

/**
 * Application-wide switches.
 */
public class Constants {

	/**
	 * When true, the client is asked before the search moves on to the second company.
	 */
	public static boolean SHOW_ALERT_SWITCH = true;
}

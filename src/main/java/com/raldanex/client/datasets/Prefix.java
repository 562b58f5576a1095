/*
 * Pairs a country with its dialling prefix, which always carries a leading plus.
 */
package com.raldanex.client.datasets;

public class Prefix {

	public final String country;
	public final String prefix;

	public Prefix(String country, String prefix) {
		this.country = country;
		// The plus is added here, so callers pass bare digits: "44" becomes "+44", and "+44" would
		// become "++44".
		this.prefix = "+" + prefix;
	}

	@Override
	public String toString() {
		return "Prefix{" +
				"country='" + country + '\'' +
				", prefix='" + prefix + '\'' +
				'}';
	}
}

// Replacement for the unavailable smart-location library: the wanted accuracy.
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
	HIGH
}

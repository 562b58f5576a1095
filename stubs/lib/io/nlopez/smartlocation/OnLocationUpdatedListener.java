// Replacement for the unavailable smart-location library: receives each fix.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {

	void onLocationUpdated(Location location);
}

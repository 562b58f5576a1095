// Replacement for the unavailable smart-location library: location updates over android.location.LocationManager.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One stream per Context: with(ctx) and new Builder(ctx) reach the same stream, so stop() and
 * getLastLocation() act on what was started for that Context.
 */
public class SmartLocation {

	private static final String TAG = "SmartLocation";
	private static final Map<Context, Stream> streams = new WeakHashMap<>();

	private final Context context;
	private final boolean logging;

	private SmartLocation(Context context, boolean logging) {
		this.context = context;
		this.logging = logging;
	}

	public static SmartLocation with(Context context) {
		return new Builder(context).build();
	}

	public LocationControl location() {
		Stream stream;
		synchronized (streams) {
			stream = streams.get(context);
			if (stream == null) {
				stream = new Stream(context);
				streams.put(context, stream);
			}
		}
		return new LocationControl(stream, logging);
	}

	public static class Builder {

		private final Context context;
		private boolean logging;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder logging(boolean logging) {
			this.logging = logging;
			return this;
		}

		public SmartLocation build() {
			return new SmartLocation(context, logging);
		}
	}

	public static class LocationControl {

		private final Stream stream;
		private final boolean logging;
		private LocationParams params = new LocationParams.Builder().build();

		private LocationControl(Stream stream, boolean logging) {
			this.stream = stream;
			this.logging = logging;
		}

		public LocationControl config(LocationParams params) {
			this.params = params;
			return this;
		}

		/**
		 * Replaces any running stream of this Context; fixes arrive on the main looper.
		 */
		public void start(OnLocationUpdatedListener listener) {
			stream.start(params, listener, logging);
		}

		public void stop() {
			stream.stop(logging);
		}

		public LocationControl get() {
			return this;
		}

		/**
		 * The last fix delivered, else the LocationManager's last known one (GPS, then network); may be null.
		 */
		public Location getLastLocation() {
			return stream.getLastLocation();
		}
	}

	private static class Stream implements LocationListener {

		private final LocationManager locationManager;
		private OnLocationUpdatedListener listener;
		private Location lastLocation;
		private boolean logging;

		Stream(Context context) {
			locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}

		void start(LocationParams params, OnLocationUpdatedListener listener, boolean logging) {
			locationManager.removeUpdates(this);
			this.listener = listener;
			this.logging = logging;
			// Unlike the library, whose default provider uses Google Play Services location and
			// falls back to LocationManager, this stub uses LocationManager only: it picks GPS if
			// that is enabled when start() runs, else network, and keeps that provider even if it
			// is later disabled, since onProviderDisabled does nothing.
			String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			if (logging) {
				Log.d(TAG, "start " + provider + " every " + params.getInterval() + " ms");
			}
			locationManager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(), this, Looper.getMainLooper());
		}

		void stop(boolean logging) {
			if (logging) {
				Log.d(TAG, "stop");
			}
			locationManager.removeUpdates(this);
			listener = null;
		}

		Location getLastLocation() {
			if (lastLocation != null) {
				return lastLocation;
			}
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		}

		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			if (logging) {
				Log.d(TAG, "fix " + location);
			}
			if (listener != null) {
				listener.onLocationUpdated(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}

// Replacement for the unavailable smart-location library: minimum distance (m) and interval (ms) of a stream.
package io.nlopez.smartlocation.location.config;

public class LocationParams {

	private final float distance;
	private final long interval;

	private LocationParams(float distance, long interval) {
		this.distance = distance;
		this.interval = interval;
	}

	public float getDistance() {
		return distance;
	}

	public long getInterval() {
		return interval;
	}

	public static class Builder {

		private float distance;
		private long interval;

		/**
		 * HIGH is the only accuracy: streams always prefer the GPS provider.
		 */
		public Builder setAccuracy(LocationAccuracy accuracy) {
			return this;
		}

		public Builder setDistance(float distance) {
			this.distance = distance;
			return this;
		}

		public Builder setInterval(long interval) {
			this.interval = interval;
			return this;
		}

		public LocationParams build() {
			return new LocationParams(distance, interval);
		}
	}
}

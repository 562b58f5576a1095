/*
 * Delivers high-accuracy location fixes from SmartLocation in two modes that share one update
 * stream. The constructor starts normal mode through connect, in which each fix is stored, marks
 * MapUtils.ready, subscribes to a city channel and is passed to the LocationResult.
 * startCostControl replaces this with a faster stream that adds up kilometres travelled and
 * seconds spent standing still. Fixes less accurate than DESIRED_ACCURACY are buffered in
 * weakLocations, and the best of each three is used. stopCostControl returns to normal mode.
 */
package com.raldanex.client.map;

import android.content.Context;
import android.location.Location;

import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.location.LocationListener;
import com.raldanex.client.utils.ParseApplicationManager;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.Vector;

public class GPSLocation implements LocationListener {
    /**
     * Update interval in milliseconds for normal mode (10 000 ms).
     */
    private final static int LOCATION_UPDATE_INTERVAL_DEFAULT = 10 * 1000;
    /**
     * Faster interval for cost control (3 000 ms), so distance and waiting time are sampled more
     * finely.
     */
    private final static int LOCATION_UPDATE_INTERVAL_COST_CONTROL = 3 * 1000;
    /**
     * Metres; a move shorter than this between counted fixes is added as waiting time, not as
     * distance.
     */
    private final static int MIN_DISTANCE = 10;
    /**
     * Metres of reported accuracy radius; a fix above this is treated as weak.
     */
    private final static int DESIRED_ACCURACY = 20;
    private final Context ctx;
    private final LocationResult locationResult;
    private Location lastLocation;
    /**
     * Wall-clock milliseconds of the last counted fix; 0 means the timer has not started yet.
     */
    private double lastAquire;
    private double totalTime;
    private double totalKm;
    /**
     * Holds up to three weak fixes; it is cleared after a pick and whenever a usable fix arrives.
     */
    private final Vector<Location> weakLocations = new Vector<>(3);

    public interface LocationResult {
        void gotLocation(Location location);
    }

    public GPSLocation(Context ctx, LocationResult locationResult) {
        this.ctx = ctx;
        this.locationResult = locationResult;
        connect();
        Log.d("new location instance");
    }

    public void connect() {
        // Stops any running updates, such as a cost-control stream, before the new configuration
        // starts.
        disconnect();
        Log.d("Location connect");
        SmartLocation.Builder builder = new SmartLocation.Builder(ctx);
        builder.logging(true);
        SmartLocation smartLocation = builder.build();
        // Distance 0 means updates are not filtered by movement, only paced by the interval.
        smartLocation.location().config(new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(0)
                .setInterval(LOCATION_UPDATE_INTERVAL_DEFAULT)
                .build()).start(new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                // Stores the fix and subscribes to its city before the caller's callback runs.
                onLocationChanged(location);
                if (locationResult != null) {
                    locationResult.gotLocation(location);
                }
            }
        });
        builder.build();
    }

    public void disconnect() {
        Log.d("Location disconnect");
        SmartLocation.with(ctx).location().get().stop();
        SmartLocation.with(ctx).location().stop();
    }

    /**
     * Reads the library's cached fix, not the lastLocation field.
     */
    public Location getLastLocation() {
        return SmartLocation.with(ctx).location().getLastLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Location changed");
        this.lastLocation = location;
        MapUtils.ready = true;

        if (location != null) {
            ParseApplicationManager.getInstance().subscribeChannelCity(ctx, location);
        }
    }

    /* Cost control */

    public interface CostControlInterface {
        public void onComplete(Location loc, double totalKm, double totalTime);
    }

    public void startCostControl(final CostControlInterface locationListener) {
        Log.d("CostControl connect");
        disconnect();
        totalTime = 0;
        totalKm = 0;
        lastLocation = null;
        lastAquire = 0;
        SmartLocation.Builder builder = new SmartLocation.Builder(ctx);
        builder.logging(true);
        SmartLocation smartLocation = builder.build();
        smartLocation.location().config(new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(0)
                .setInterval(LOCATION_UPDATE_INTERVAL_COST_CONTROL)
                .build()).start(new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                Location loc = location;
                // A fix with accuracy 35 m is weak (35 > 20) and goes to the buffer; the first two
                // weak fixes return null and the update is dropped.
                if (location != null && location.getAccuracy() > DESIRED_ACCURACY) {
                    loc = addBadLocation(location);
                }
                if (loc == null) {
                    return;
                }
                weakLocations.clear();

                // The first accepted fix sets the start point and the second only starts the
                // timer, so distance is first measured on the third fix, against the first.
                if (lastLocation == null) {
                    lastLocation = loc;
                    return;
                } else if (lastAquire == 0) {
                    lastAquire = System.currentTimeMillis();
                    return;
                }
                float[] results = new float[2];
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude(), results);
                double aquireIntervall = (System.currentTimeMillis() - lastAquire);
                // For example, 6 m moved over 3 000 ms adds 3.0 s to totalTime; 250 m moved adds
                // 0.25 km to totalKm and no time.
                if (results[0] < MIN_DISTANCE) {
                    totalTime += (aquireIntervall / 1000);
                } else {
                    totalKm += (results[0] / 1000.0F);
                }
                lastLocation = loc;
                lastAquire = System.currentTimeMillis();
                // Reports running totals on every counted fix, not only at the end.
                locationListener.onComplete(loc, totalKm, totalTime);
                Log.d("totalKM: " + totalKm + " totalTime: " + totalTime);
            }
        });
    }

    /**
     * Picks the best of three weak fixes: it starts from the newest and takes any fix with a
     * smaller accuracy radius, or one that has an accuracy when the current pick has none; on a
     * tie the newest is kept.
     */
    private Location addBadLocation(Location lastLoc) {
        weakLocations.add(lastLoc);
        Location mostAccurateWeakLocation = null;
        if (weakLocations.size() < 3) {
            return null;
        } else {
            mostAccurateWeakLocation = weakLocations.lastElement();
            for (Location location : weakLocations) {
                if ((location.hasAccuracy() && mostAccurateWeakLocation.hasAccuracy() && location.getAccuracy() < mostAccurateWeakLocation.getAccuracy())
                        || (location.hasAccuracy() && !mostAccurateWeakLocation.hasAccuracy())) {
                    mostAccurateWeakLocation = location;
                }
            }
            synchronized (weakLocations) {
                weakLocations.clear();
            }
            return mostAccurateWeakLocation;
        }
    }

    /**
     * Totals stay in the fields until the next startCostControl resets them.
     */
    public void stopCostControl() {
        disconnect();
        connect();
    }
}

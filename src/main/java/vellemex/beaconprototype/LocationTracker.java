/*
 * Lazily created singleton that decides whether a new location fix should be reported, using
 * thresholds read from the "Setttings" preferences. Above the speed threshold, a fix counts only
 * when it lies farther than the distance threshold from the last reported fix. At or below that
 * speed, a fix counts once at least 10 seconds have passed since the last report. The latest fix
 * is stored either way, so getCurrentLocation returns it.
 */
package vellemex.beaconprototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Classes.CurrentLocation;
import vellemex.beaconprototype.utils.ConversionUtil;
import vellemex.beaconprototype.utils.GlobalConstants;

public class LocationTracker {
    private static volatile LocationTracker sInstance;
    private final static Object lock = new Object();
    public static final String TAG = "LocationTracker";

    private float distanceThreshold;
    private float speedThreshold;
    private long lastUpdateTimestamp = 0;
    private Location previousUpdateLocation;
    private Location currentLocation;

    private LocationTracker() {
        loadValuesFromSettings();
    }

    /**
     * Double-checked locking on a volatile field. The constructor reads preferences through
     * IlomaApp.getInstance, so the first call must come after the application's onCreate.
     */
    public static LocationTracker getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new LocationTracker();
                }
            }
        }
        return sInstance;
    }


    /**
     * Can be called again to pick up changed settings. The speed setting is stored in km/h and
     * converted with ConversionUtil so it can be compared with Location.getSpeed.
     */
    public void loadValuesFromSettings() {
        SharedPreferences prefs = IlomaApp.getInstance().getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        distanceThreshold = prefs.getInt("meters", GlobalConstants.METERS_DEFAULT);
        int speedInKmh = prefs.getInt("speed_threshold", GlobalConstants.SPEED_THRESHOLD_DEFAULT);
        speedThreshold = ConversionUtil.kmhToMs(speedInKmh);
    }

    public boolean handleLocationUpdate(Location location) {
        Log.d(TAG, "handleOnLocationUpdate() called with: location = [" + location + "]");

        boolean doUpdate = false;
        currentLocation = location;
        // The first fix becomes the baseline, so its distance is 0. Because lastUpdateTimestamp
        // starts at 0, the first fix at or below the speed threshold always passes the time check.
        if (previousUpdateLocation == null) {
            previousUpdateLocation = location;
        }
        long currentTimeStamp = System.currentTimeMillis();
        if (location.getSpeed() > speedThreshold) {
            float dist = getDistance(previousUpdateLocation, location);
            if (dist > distanceThreshold) {
                doUpdate = true;
                Log.d(TAG, "VEHICLE DISTANCE THRESHOLD HIT = [" + location + "], distance = [" + dist + "]");
            }
        } else if ((currentTimeStamp - lastUpdateTimestamp) >= TimeUnit.SECONDS.toMillis(10)) {
            doUpdate = true;
            Log.d(TAG, "ON FOOT TIME THRESHOLD HIT = [" + location + "]");
        }

        if (doUpdate) {
            lastUpdateTimestamp = currentTimeStamp;
            previousUpdateLocation = location;
        }
        return doUpdate;
    }

    public boolean hasCurrentLocation() {
        return currentLocation != null;
    }

    public CurrentLocation getCurrentLocation() {
        return CurrentLocation.fromLocation(currentLocation);
    }

    /**
     * Null input or an IllegalArgumentException yields 0, which does not exceed a non-negative
     * distance threshold. Otherwise results[0] holds the distance in metres.
     */
    private float getDistance(Location from, Location to) {
        if (from == null || to == null) {
            Log.d(TAG, "getDistance() called with null values");
            return 0f;
        }
        float[] results = new float[3];
        try {
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "error occurred on distance calculation", e);
            return 0f;
        }

        return results[0];
    }
}

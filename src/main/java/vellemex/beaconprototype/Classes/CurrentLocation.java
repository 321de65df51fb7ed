package vellemex.beaconprototype.Classes;

import android.location.Location;

/**
 * The phone's position when a device was seen.
 */
public class CurrentLocation {
    private final double latitude;
    private final double longitude;

    private CurrentLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null for a null location.
     */
    public static CurrentLocation fromLocation(Location location) {
        return location == null ? null : new CurrentLocation(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }
}

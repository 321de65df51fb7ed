/*
 * Reports which runtime permissions are still missing and whether any location provider is
 * switched on.
 */
package vellemex.beaconprototype.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import vellemex.beaconprototype.IlomaApp;

public class PermissionsManager {

    private PermissionsManager() {
    }

    /**
     * The runtime permissions the app needs (the ones the login asks for) that are not granted.
     */
    public static List<String> getMissingPermissions() {
        List<String> needed = new ArrayList<>();
        // Bluetooth scan and connect are runtime permissions only from API level S, so older
        // versions never list them as missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        needed.add(Manifest.permission.READ_PHONE_STATE);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            // Checked against the application instance, so the result does not depend on any
            // activity being alive.
            if (ContextCompat.checkSelfPermission(IlomaApp.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean isLocationEnabled(LocationManager locationManager) {
        // Either provider suffices: with GPS off and network location on, this still returns true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}

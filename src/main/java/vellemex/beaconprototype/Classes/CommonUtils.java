/*
 * Groups static helpers: a check whether a given service class is running, a check for an active
 * network, date formatting, and opening a file in another app through the FileProvider. The
 * private constructor keeps the class from being instantiated.
 */
package vellemex.beaconprototype.Classes;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; Integer.MAX_VALUE asks for every running service
        // the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternetOn(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return network != null && network.isConnected();
    }

    /**
     * Formats a time in milliseconds with the given SimpleDateFormat pattern.
     */
    public static String getDateTime(long millis, String pattern) {
        // A new formatter is built on each call because SimpleDateFormat instances must not be
        // shared between threads. The device's locale and time zone apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Opens an exported text file with a viewer app, through the app's FileProvider.
     */
    public static void openFile(Context context, File file) {
        // The authority is the package name plus .fileprovider and must match the provider the app
        // declares. The read grant lets the viewer open the content URI, and NEW_TASK allows a
        // context that is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "text/plain")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("CommonUtils", "No app to open " + file, e);
        }
    }
}

package vellemex.beaconprototype.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class TelephonyManagerHelper {

    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The file name must match where the ID is saved, spelling included, or the cache is never
        // found.
        SharedPreferences settings = context.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        deviceId = settings.getString(GlobalConstants.IMEI, null);
        if (deviceId == null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Ανά συσκευή τιμή τύπου String, μοναδική για κάθε GSM και CDMA τηλέφωνο
            // GSM: Επιστρέφει το IMEI (International Mobile Station Equipment Identity).
            // CDMA: Επιστρέφει το MEID για CDMA (Mobile Equipment Identifier), ή το ESN (Electronic Serial Number) σε περίπτωση που ο
            // τύπος του τηλεφώνου είναι CDMA αλλά υπάρχει MEID
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || mTelephony == null) {
                // From Android 10 the device ID is restricted, so no query is made.
                return null;
            }
            deviceId = mTelephony.getDeviceId();

            // getPhoneCount and the slot overload need API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                if (deviceId == null && mTelephony.getPhoneCount() > 1) {

                    // Slot indices start at 0; the first slot is tried before the second.
                    if (mTelephony.getDeviceId(0) != null) deviceId = mTelephony.getDeviceId(0);
                    else if (mTelephony.getDeviceId(1) != null)
                        deviceId = mTelephony.getDeviceId(1);
                }


            }

        }
        // A queried ID is not written back to the cache.
        return deviceId;
    }
}

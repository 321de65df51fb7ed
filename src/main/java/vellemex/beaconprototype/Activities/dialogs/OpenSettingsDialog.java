package vellemex.beaconprototype.Activities.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.GlobalConstants;

/**
 * Asks for the device id, which Android 10 and later no longer give to apps, and stores it under
 * "IMEI" in the given preferences, where TelephonyManagerHelper reads it.
 */
public class OpenSettingsDialog {
    private final Activity activity;
    private final SharedPreferences preferences;

    public OpenSettingsDialog(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    public void showDialog() {
        final EditText deviceId = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.open_settings_dialog_title)
                .setMessage(R.string.open_settings_dialog_message)
                .setView(deviceId)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, (dialog, which) -> {
                    String id = deviceId.getText().toString().trim();
                    if (!id.isEmpty()) {
                        preferences.edit().putString(GlobalConstants.IMEI, id).apply();
                    }
                })
                .show();
    }
}

/*
 * Shows and edits the scan, display, timeout and upload settings kept in the private "Setttings"
 * preferences file. onCreate fills every checkbox, the seek bar and the number fields from stored
 * values or GlobalConstants defaults, and registers the activity as a preference listener.
 * saveSettings validates the input, writes all values through one editor, returns to the device
 * list, and restarts the upload job when its interval changed. resetDb is a separate action that
 * reruns the database helper's upgrade.
 */
package vellemex.beaconprototype.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import vellemex.beaconprototype.Activities.dialogs.OpenSettingsDialog;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.LocationTracker;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.GlobalConstants;
import vellemex.beaconprototype.utils.TelephonyManagerHelper;
import vellemex.beaconprototype.utils.Utility;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBox showAllDevicesCBX;
    private CheckBox scanInBackgroundCBX;
    private CheckBox showAdressesCBX;
    private CheckBox sendMobileAsVehicleCBX;
    private EditText etUploadBeacon;
    private EditText etBeaconInterval;
    private CheckBox debugModeCBX;
    private EditText meterTV;
    private EditText secondsTV;
    private SeekBar timeoutSB;
    private TextView timeoutTV;
    private EditText speedThreshold;
    private TextView imeiTV;
    /**
     * Device id shown in imeiTV; it stays null until the telephony helper or the preference
     * listener supplies it.
     */
    String imei;
    SharedPreferences userPrefs;

    /**
     * Public keys shared with other classes; Device and BeaconScanCallback read TIMEOUT with a
     * default of 30, while this screen defaults to 60.
     */
    public static final String SHOW_ALL_DEVICES = "show_all_devices";
    public static final String SCAN_IN_BACKGROUND = "scan_in_background";
    public static final String SHOW_ADRESSES = "show_adresses";
    public static final String SEND_MOBILE_AS_VEHICLE = "send_mobile_as_vehicle";
    public static final String LIFE_MODE = "life_mode";
    public static final String TIMEOUT = "timeout";
    public static final String DEBUG_MODE = "debug_mode";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings_activity_action_bar_title));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Device and BeaconScanCallback open the same file name, spelled exactly as here, so a
        // rename must be made in all three places.
        userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);

        showAllDevicesCBX = findViewById(R.id.show_all_devices);
        showAllDevicesCBX.setChecked(userPrefs.getBoolean(SHOW_ALL_DEVICES,false));
        scanInBackgroundCBX = findViewById(R.id.scan_in_background);
        scanInBackgroundCBX.setChecked(userPrefs.getBoolean(SCAN_IN_BACKGROUND,false));
        showAdressesCBX = findViewById(R.id.device_id_cbx);
        showAdressesCBX.setChecked(userPrefs.getBoolean(SHOW_ADRESSES,false));
        sendMobileAsVehicleCBX = findViewById(R.id.send_device_data_cbx);
        sendMobileAsVehicleCBX.setChecked(userPrefs.getBoolean(SEND_MOBILE_AS_VEHICLE,false));
        debugModeCBX = findViewById(R.id.debug_mode);
        debugModeCBX.setChecked(userPrefs.getBoolean(DEBUG_MODE,false));
        etUploadBeacon = findViewById(R.id.etUploadBeacon);
        etBeaconInterval = findViewById(R.id.etBeaconIntervalSeconds);
        meterTV = findViewById(R.id.meter);
        secondsTV = findViewById(R.id.seconds);
        speedThreshold = findViewById(R.id.speed_threshold);
        timeoutSB = findViewById(R.id.time_out);
        timeoutTV = findViewById(R.id.seekbar_text);

        imeiTV = findViewById(R.id.imei_show);

        // On Android 10 and later with no stored "IMEI", the id comes from the dialog writing it
        // into userPrefs. The listener updates imeiTV once that write happens, and makes
        // LocationTracker reload saved distance and speed values.
        userPrefs.registerOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !userPrefs.contains("IMEI")) {
            OpenSettingsDialog openSettingsDialog = new OpenSettingsDialog(this, userPrefs);
            openSettingsDialog.showDialog();
        } else {
            imei = TelephonyManagerHelper.getDeviceId(this);
        }
        // On the dialog path imei is still null here, so the label first shows an empty value
        // until the listener fills it in.
        imeiTV.setText(getString(R.string.settings_imei, imei== null?"":imei));

        // Progress holds the timeout minus one: a stored 60 becomes progress 59 and the label
        // reads 60. The max of 299, set first, gives the range 1 to 300.
        timeoutSB.setMax(299);
        timeoutSB.setProgress(userPrefs.getInt(TIMEOUT, 60)-1);
        timeoutTV.setText(String.format(getString(R.string.settings_activity_timeout_text_view_text), timeoutSB.getProgress()+1));

        timeoutSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the bar's current progress rather than the callback argument, which gives
                // the same value, and adds one as onCreate does.
                timeoutTV.setText(String.format(getString(R.string.settings_activity_timeout_text_view_text), timeoutSB.getProgress()+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // These literal keys must match the ones saveSettings writes, or saved values would never
        // be shown again.
        etUploadBeacon.setText(String.valueOf(userPrefs.getInt("beaconUploadInterval", GlobalConstants.BEACON_UPLOAD_DEFAULT)));
        etBeaconInterval.setText(String.valueOf(userPrefs.getInt("beaconInterval", GlobalConstants.BEACON_DEFAULT)));
        meterTV.setText(String.valueOf(userPrefs.getInt("meters", GlobalConstants.METERS_DEFAULT)));
        secondsTV.setText(String.valueOf(userPrefs.getInt("seconds", GlobalConstants.SECONDS_DEFAULT)));
        speedThreshold.setText(String.valueOf(userPrefs.getInt("speed_threshold", GlobalConstants.SPEED_THRESHOLD_DEFAULT)));
    }

    /**
     * Bound as a click handler from the layout, hence the View parameter. It runs the helper's
     * 1-to-2 upgrade on the current database. A failure is only logged, and no toast shows.
     */
    public void resetDb (View view){
        MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(this);
        try {
            mySQLiteHelper.onUpgrade(mySQLiteHelper.getReadableDatabase(), 1,2);
            Toast.makeText(SettingsActivity.this, getString(R.string.settings_activity_toast_history_reset), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after both the success and the failure path, so the helper is closed either way.
        mySQLiteHelper.close();
    }

    /**
     * Takes a View so it can serve as a click handler. It checks the upload interval first, then
     * parses the five number fields, and any failure shows a toast and returns with nothing saved.
     */
    public void saveSettings(View view){
        String enteredTime = etUploadBeacon.getText().toString();
        try {
            // The empty check comes first, so empty text skips this parse; it then fails the parse
            // below and shows the integers-only toast. Values below 15 are rejected, while 15
            // itself passes.
            if (!TextUtils.isEmpty(enteredTime) && Integer.parseInt(enteredTime) < 15){
                Toast.makeText(SettingsActivity.this, "Minimum Interval to upload data should be > 15 minutes", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.error_only_integers_allowed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Read before the editor writes, so the final comparison sees the stored interval and not
        // the one just entered.
        int oldMinute = this.userPrefs.getInt("beaconUploadInterval", GlobalConstants.BEACON_UPLOAD_DEFAULT);
        SharedPreferences userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(SHOW_ALL_DEVICES, showAllDevicesCBX.isChecked());
        editor.putBoolean(SHOW_ADRESSES, showAdressesCBX.isChecked());
        editor.putBoolean(SEND_MOBILE_AS_VEHICLE, sendMobileAsVehicleCBX.isChecked());
        editor.putBoolean(SCAN_IN_BACKGROUND, scanInBackgroundCBX.isChecked());
        editor.putBoolean(DEBUG_MODE, debugModeCBX.isChecked());
        // Undoes the minus-one offset, so the leftmost position saves 1 and the rightmost saves
        // 300.
        editor.putInt(TIMEOUT, timeoutSB.getProgress()+1);
        try {
            editor.putInt("meters", Integer.parseInt(meterTV.getText().toString()));
            editor.putInt("beaconInterval", Integer.parseInt(etBeaconInterval.getText().toString()));
            editor.putInt("beaconUploadInterval", Integer.parseInt(etUploadBeacon.getText().toString()));
            editor.putInt("seconds", Integer.parseInt(secondsTV.getText().toString()));
            editor.putInt("speed_threshold", Integer.parseInt(speedThreshold.getText().toString()));

            // Only reached after all five parses succeed; on an exception the editor is dropped
            // without apply, so no partial set is written. apply updates the in-memory values at
            // once, so the still-registered listener sees the changed keys.
            editor.apply();
            Toast.makeText(SettingsActivity.this, getString(R.string.settings_activity_toast_data_saved), Toast.LENGTH_SHORT).show();
            // finish() does not end this method, so the logging and the interval check below still
            // run after a successful save.
            openMainScreen();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_only_integers_allowed), Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("BeaconUpdateService", "JOb enter minute : " + Integer.parseInt(etUploadBeacon.getText().toString()));
        Log.d("BeaconUpdateService", "JOb upload minute : " + oldMinute);
        // Restart the upload job when its interval changed
        if (Integer.parseInt(etUploadBeacon.getText().toString()) != oldMinute){
            // Runs only when the value differs, for example stored 30 and entered 45. Entering 30
            // again leaves the job alone.
            Utility.stopStartAgain(this, 1);
        }
    }

    private void openMainScreen() {
        // NEW_TASK together with CLEAR_TASK empties the current task first, so Back from the
        // device list does not return to this screen.
        startActivity(new Intent(this, DeviceListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onStop(){
        // Preference writes after this no longer update the screen.
        userPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only reached while the listener is registered, from onCreate until onStop. A save makes
        // LocationTracker reload its distance and speed values.
        if ("IMEI".equals(key)) {
            imei = userPrefs.getString("IMEI", null);
            imeiTV.setText(getString(R.string.settings_imei, (imei == null) ? "" : imei));
        } else if ("meters".equals(key) || "speed_threshold".equals(key)) {
            LocationTracker.getInstance().loadValuesFromSettings();
        }
    }
}

/*
 * Registers a detected beacon as a device with the web service. The beacon address comes from the
 * launching intent, and the screen closes at once if it is absent. The user enters an inventory id
 * and a description and picks one of three device types. createBeacon takes a View so it can serve
 * as a click handler. It sends the colon-free address, the form values, the stored login data and
 * an access token from the "Credentials" preferences through BeaconWSClient. The isFetching flag
 * is shared by that method, the response handlers and the dialog's cancel button, and it keeps a
 * second request from starting while one is pending.
 */
package vellemex.beaconprototype.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {
    EditText inventoryIdTV;
    EditText descriptionTV;
    Spinner deviceType;
    /**
     * Kept exactly as received from the intent; colons are removed only at the moment it is sent.
     */
    String beaconId;
    /**
     * Label of the spinner item last reported as selected. It stays null until the spinner reports
     * a selection, and that null would be sent as the device type.
     */
    String selectedDeviceType;
    /**
     * True while a request is pending. createBeacon sets it, and the response handlers and the
     * cancel button clear it. While it is set, createBeacon returns without doing anything.
     */
    boolean isFetching;
    BeaconWSClient client;
    ProgressDialog progress;
    ArrayList<String> deviceTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.add_device_activity_toolbar_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        client = new BeaconWSClient(this);

        // There is nothing to register without this id, so the screen shows an error and closes.
        // The return keeps the rest of setup from running on a finishing activity.
        beaconId = getIntent().getStringExtra("ADDRESS_WITH_LOWST_RSSI");
        if (beaconId != null) {
            Log.d("LocationTracker", "Beacon ID: " + beaconId);
        } else {
            Log.e("LocationTracker", "No beacon ID found in intent");
            Toast.makeText(this, "Error: No beacon ID found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The spinner entries are plain resource strings, so the type sent to the server is the
        // displayed label text, not a separate code.
        deviceTypes = new ArrayList<>();

        deviceTypes.add(getString(R.string.add_device_activity_power_device));
        deviceTypes.add(getString(R.string.add_device_activity_small_appliance));
        deviceTypes.add(getString(R.string.add_device_activity_construction_site_equipment));

        inventoryIdTV = findViewById(R.id.inventory_id);
        descriptionTV = findViewById(R.id.description);
        deviceType = findViewById(R.id.device_type);
        // This must run before createBeacon can be used, because that method shows the dialog
        // without checking it.
        initProgressDialog();

        ArrayAdapter<String> deviceTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, deviceTypes);
        deviceType.setAdapter(deviceTypeAdapter);
        deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDeviceType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Example: "AA:BB:CC:11:22:33" becomes "AABBCC112233". A null argument would throw, but
     * onCreate closes the screen before a null beaconId could reach this.
     */
    public String formatAddressForServer(String unformattedAddress) {
        //strip the colons from the address for the server
        return unformattedAddress.replaceAll(":", "");
    }

    public void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.add_device_activity_progress_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Cancel only clears the flag and closes the dialog so the form can be submitted again; it
        // does not touch the request already handed to the client.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isFetching = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the form and the beacon id and sends one registration request. Calls made while a
     * request is pending are ignored.
     */
    public void createBeacon(View view) {
        if (!isFetching) {
            String deviceId = formatAddressForServer(beaconId);
            String deviceType = selectedDeviceType;
            String displayName = inventoryIdTV.getText().toString();
            String description = descriptionTV.getText().toString();

            // The dialog is shown and the flag set before sending, so a second tap during the call
            // finds isFetching true and does nothing.
            progress.show();
            isFetching = true;
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            // Null when no token has been stored, and it is passed on unchanged.
            String entraAccessToken = prefs.getString("entraAccessToken", null);
            try {
                client.createBeacon(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), deviceId, deviceType,
                        displayName, description, entraAccessToken, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Dismissed, as the activity finishes after a registration.
                                progress.dismiss();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);
                                // A reply without "result", or with a code other than 0 or -2,
                                // only closes the dialog and re-enables the form, with no message
                                // shown.
                                if (response.has("result")) {
                                    try {
                                        if (response.getInt("result") == 0) {
                                            Toast.makeText(AddDeviceActivity.this,
                                                    getString(R.string.add_device_activity_toast_beacon_successfully_created), Toast.LENGTH_SHORT).show();
                                            // FLAG_ACTIVITY_SINGLE_TOP reuses the device list if
                                            // it is already on top of the task instead of stacking
                                            // a copy, and finish removes this form from the back
                                            // stack.
                                            startActivity(new Intent(AddDeviceActivity.this, DeviceListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                            finish();
                                        } else if (response.getInt("result") == -2) {
                                            Toast.makeText(AddDeviceActivity.this,
                                                    getString(R.string.error_beacon_already_exists), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The JSON error body is turned into text and handed to the string
                                // variant so both failure kinds share one path; a null body
                                // becomes the text "null".
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(AddDeviceActivity.this,
                                        getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                // If building the request throws, the exception is only printed, and isFetching
                // stays true with the dialog open until the user presses cancel.
                e.printStackTrace();
            }
        }
    }
}

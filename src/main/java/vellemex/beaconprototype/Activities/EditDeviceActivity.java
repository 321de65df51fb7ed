/*
 * Edits one device record passed in through intent extras and sends either a save or an init
 * request through BeaconWSClient, using the logged-in account, user, password and the stored
 * access token. Both requests share one ProgressDialog and the isFetching flag. Each request shows
 * the dialog and sets the flag, and its success or failure callback hides the dialog and clears
 * the flag, so further taps are ignored until a reply or Cancel arrives. A successful init sets
 * isInit to 1, and every later save sends that value. The three navigation methods open another
 * screen and finish this one.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditDeviceActivity extends AppCompatActivity {
    BeaconWSClient client;
    /**
     * Form fields: saveDevice reads all six, initDevice reads only the inventory and vehicle
     * fields, and a successful init overwrites four of them.
     */
    EditText deviceIdTV, descriptionTV, licenseTV, uniqueIdTV, inventoryIdTV, deviceNumber;
    /**
     * Starts at 0 and becomes 1 only after an init reply with result 1, so a save made before a
     * successful init sends 0.
     */
    int isInit;
    /**
     * True while a save or init request is pending; saveDevice and initDevice do nothing while it
     * is set.
     */
    boolean isFetching;
    /**
     * Taken from the "isDevice" extra and passed unchanged to initDevice; it stays 0 when no
     * extras arrive, and Bundle.getInt also returns 0 for a missing key.
     */
    int isDevice;
    ProgressDialog progress;
    /**
     * Read once in onCreate, so a token stored later is not seen until the activity is created
     * again; it is null when nothing is stored under the key.
     */
    private String entraAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.edit_device_activity_toolbar_title));
        setSupportActionBar(toolbar);

        // getSupportActionBar only returns this toolbar after setSupportActionBar has run, so the
        // order of these two calls matters.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dialog must exist before saveDevice or initDevice can run, because both show it.
        initProgressDialog();

        // Read the access token from SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
        entraAccessToken = sharedPreferences.getString("entraAccessToken", null);

        client = new BeaconWSClient(this);
        isInit = 0;
        inventoryIdTV = findViewById(R.id.inventory_id);
        deviceIdTV = findViewById(R.id.device_id);
        deviceNumber = findViewById(R.id.device_number);
        licenseTV = findViewById(R.id.licensePlate);
        uniqueIdTV = findViewById(R.id.uniqueId);
        descriptionTV = findViewById(R.id.description);


        // Without extras the fields keep their layout text and isDevice keeps its default of 0.
        Bundle b = getIntent().getExtras();
        if(b != null){
            // Fill the fields from the passed device
            deviceIdTV.setText(b.getString("deviceId"), TextView.BufferType.EDITABLE);
            descriptionTV.setText(b.getString("description"), TextView.BufferType.EDITABLE);
            licenseTV.setText(b.getString("licensePlate"), TextView.BufferType.EDITABLE);
            uniqueIdTV.setText(b.getString("uniqueId"), TextView.BufferType.EDITABLE);
            // The inventory field is filled from "displayName" and the vehicle field from
            // "vehicleID", which are the keys FindDeviceActivity puts into the bundle.
            inventoryIdTV.setText(b.getString("displayName"), TextView.BufferType.EDITABLE);
            deviceNumber.setText(b.getString("vehicleID"), TextView.BufferType.EDITABLE);
            isDevice = b.getInt("isDevice");
        }
    }

    /**
     * Builds the dialog once; saveDevice and initDevice only replace its message before showing
     * it.
     */
    public void initProgressDialog(){
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.find_device_activity_progress_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog and allows a new request
                isFetching = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Removes every colon, e.g. "AA:BB:CC" becomes "AABBCC"; a null argument throws
     * NullPointerException.
     */
    public String formatAddressForServer(String unformattedAddress){
        return unformattedAddress.replaceAll(":","");
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is not used.
     */
    public void saveDevice(View view){
        if(!isFetching) {
            // Every value is trimmed, so surrounding spaces never reach the server, unlike the
            // untrimmed id that goToAddDocument and goToService pass on.
            final String deviceId = deviceIdTV.getText().toString().trim();
            final String inventoryId = inventoryIdTV.getText().toString().trim();
            final String vehicleID = deviceNumber.getText().toString().trim();
            final String description = descriptionTV.getText().toString().trim();
            final String uniqueId = uniqueIdTV.getText().toString().trim();
            final String license = licenseTV.getText().toString().trim();
            progress.setMessage(getString(R.string.edit_device_activity_progress_dialog_message_save));
            progress.show();
            // Set only after the dialog is shown, and cleared again in both callbacks below.
            isFetching = true;
            try {
                // isInit is sent with the value it has at the moment of the tap, so the server
                // learns whether an init succeeded earlier on this screen.
                client.saveDevice(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), inventoryId, deviceId, isInit, description, uniqueId, license, entraAccessToken, vehicleID, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The dialog and flag are cleared before the reply is inspected, so every
                        // successful HTTP reply, readable or not, frees the screen for the next
                        // request.
                        progress.hide();
                        isFetching = false;
                        super.onSuccess(statusCode, headers, response);
                        Log.e("Saving device", "success...");
                        Log.d("API Response", "onSuccess: " + response.toString());

                        // A reply without "result", or with a result other than 1, 0 or -2, shows
                        // no message at all.
                        if(response.has("result")){
                            try {
                                if(response.getInt("result") == 1){
                                    Toast.makeText(EditDeviceActivity.this, getString(R.string.content_edit_save_success), Toast.LENGTH_SHORT).show();
                                } else if(response.getInt("result") == 0){
                                    Toast.makeText(EditDeviceActivity.this, getString(R.string.content_edit_save_error), Toast.LENGTH_SHORT).show();
                                } else if(response.getInt("result") == -2){
                                    Toast.makeText(EditDeviceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e){
                                // Reached when "result" is not a number; the exception is only
                                // printed and no message is shown.
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Forwards to the String overload so that both failure shapes end in one
                        // place; String.valueOf turns a null error body into the text "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        progress.hide();
                        isFetching = false;
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    }

                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the server to initialise a device found by inventory id or vehicle id, and on success
     * fills the form from the first device in the reply.
     */
    public void initDevice(View view){
        if (!isFetching) {
            String inventoryId = inventoryIdTV.getText().toString().trim();
            String vehicleID = deviceNumber.getText().toString().trim();
            Log.i("InitDevice", "Initializing device with Inventory ID: " + inventoryId + " or Vehicle ID: " + vehicleID);

            progress.setMessage(getString(R.string.edit_device_activity_progress_dialog_message_init));
            progress.show();
            isFetching = true;

            try {
                // Ensure at least one ID is provided
                if (inventoryId.isEmpty() && vehicleID.isEmpty()) {
                    // The dialog is already shown at this point, so it is hidden and the flag
                    // cleared before returning; e.g. inventory "" with vehicle "" stops here,
                    // while inventory "A12" with vehicle "" goes on to the request.
                    progress.hide();
                    isFetching = false;
                    Toast.makeText(this, getString(R.string.content_edit_init_error), Toast.LENGTH_SHORT).show();
                    Log.e("InitDevice", "Neither Inventory ID nor Vehicle ID provided.");
                    return;
                }

                // Unlike saveDevice, this sends isDevice and no device id; the callbacks hand the
                // reply to handleInitDeviceResponse or handleInitDeviceFailure.
                client.initDevice(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), inventoryId, vehicleID, isDevice, entraAccessToken,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                Log.d("API Response", "onSuccess: " + response.toString());
                                handleInitDeviceResponse(statusCode, headers, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                handleInitDeviceFailure(statusCode, headers, responseString, throwable);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("InitDevice", "Exception during API call: " + e.getMessage());
            }
        }
    }

    /**
     * Clears the dialog and the flag first, so the screen is ready for the next request whatever
     * the reply holds.
     */
    private void handleInitDeviceResponse(int statusCode, Header[] headers, JSONObject response) {
        progress.hide();
        isFetching = false;
        Log.i("InitDevice", "API call successful. Status code: " + statusCode);
        Log.i("InitDevice", "Response: " + response.toString());

        if (response.has("result")) {
            try {
                int result = response.getInt("result");
                Log.i("InitDevice", "Result code: " + result);

                if (result == 1) {
                    // isInit and the success toast take effect before "devices" is read, so if
                    // that key is missing getJSONArray throws into the catch below and both have
                    // already happened.
                    isInit = 1;
                    Toast.makeText(EditDeviceActivity.this, getString(R.string.content_edit_init_success), Toast.LENGTH_SHORT).show();

                    // Take the first returned device, if any
                    JSONArray devices = response.getJSONArray("devices");
                    if (devices.length() > 0) {
                        JSONObject device = devices.getJSONObject(0);
                        // optString with "" as fallback leaves a field empty instead of showing
                        // "null" for a missing key; the device id and unique id fields are left
                        // unchanged.
                        descriptionTV.setText(device.optString("desc", ""), TextView.BufferType.EDITABLE);
                        licenseTV.setText(device.optString("license", ""), TextView.BufferType.EDITABLE);
                        inventoryIdTV.setText(device.optString("disp", ""), TextView.BufferType.EDITABLE);
                        deviceNumber.setText(device.optString("vehicleID", ""), TextView.BufferType.EDITABLE);

                        Log.i("InitDevice", "Device details set. Description: " + device.optString("desc") + ", License: " + device.optString("license"));
                    } else {
                        Log.e("InitDevice", "No devices found in response.");
                    }
                } else if (result == 0) {
                    Log.e("InitDevice", "Initialization failed. Response: " + response.toString());
                    Toast.makeText(EditDeviceActivity.this, getString(R.string.content_edit_init_error), Toast.LENGTH_SHORT).show();
                } else if (result == -2) {
                    Log.e("InitDevice", "Interface error. Response: " + response.toString());
                    Toast.makeText(EditDeviceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("InitDevice", "Exception processing response: " + e.getMessage());
            }
        }
    }

    /**
     * Any HTTP failure ends here: the dialog and flag are cleared and one generic error toast is
     * shown.
     */
    private void handleInitDeviceFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        progress.hide();
        isFetching = false;
        Log.e("InitDevice", "API call failed. Status code: " + statusCode + ", Response: " + responseString, throwable);
        Toast.makeText(EditDeviceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the id field untrimmed; the dialog is dismissed before finish so it is not left
     * attached to the closing activity's window.
     */
    public void goToAddDocument(View view){
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, AddDocumentActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        // setFlags replaces any flags already on the intent; SINGLE_TOP reuses the target activity
        // when it is already on top instead of stacking a second copy.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    public void goToFindDevice(View view){
        startActivity(new Intent(this, FindDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Same flow as goToAddDocument, but opens ServiceActivity.
     */
    public void goToService(View view){
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, ServiceActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }
}

/*
 * Shows and edits service data for one device: on start it fetches the device's identity and then
 * its service figures from a web service, and it can save the edited figures back. Three requests
 * share one progress dialog and one isFetching flag, so only one runs at a time. The device lookup
 * must finish before the service lookup starts: its success handler clears the flag and then calls
 * getServiceData. The navigation methods pass the on-screen device id to another screen, close the
 * dialog and finish this one.
 */
package vellemex.beaconprototype.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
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

public class ServiceActivity extends AppCompatActivity {
    /**
     * One dialog is reused by every request; each caller sets its message before show(), so the
     * text always matches the current request.
     */
    ProgressDialog progress;
    /**
     * Busy flag read by getDeviceData, getServiceData and saveData; each request sets it before
     * sending and its handlers clear it on success or failure, and the cancel button clears it
     * too.
     */
    boolean isFetching;
    TextView deviceIdTV = null;
    TextView inventoryIdTV = null;
    TextView licenseTV = null;
    TextView descriptionTV = null;
    EditText initialEngineDateTV = null;
    EditText initialEngineHoursTV = null;
    EditText serviceIntervalTV = null;
    EditText nextServiceInHTV = null;
    EditText nextServiceDateTV = null;
    EditText actualHoursTV = null;
    EditText actualEngineHoursTV = null;

    BeaconWSClient client;
    /**
     * Id taken from the launching intent; the lookups and Up navigation use it, while saveData and
     * the goTo methods use the text in deviceIdTV instead.
     */
    String deviceId;

    /**
     * Sets up the toolbar, dialog, client and views, reads the device id from the intent, and then
     * starts the device lookup at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.service_activity_toolbar_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The dialog must exist before getDeviceData runs at the end of onCreate, because that
        // method calls progress.show().
        initProgressDialog();
        client = new BeaconWSClient(this);


        this.deviceIdTV = this.findViewById(R.id.device_id);
        this.inventoryIdTV = this.findViewById(R.id.inventory_id);
        this.licenseTV = this.findViewById(R.id.license);
        this.descriptionTV = this.findViewById(R.id.description);
        this.initialEngineDateTV = this.findViewById(R.id.initialEngineDate);
        this.initialEngineHoursTV = this.findViewById(R.id.initialEngineHours);
        this.serviceIntervalTV = this.findViewById(R.id.serviceInterval);
        this.nextServiceInHTV = this.findViewById(R.id.nextServiceInH);
        this.nextServiceDateTV = this.findViewById(R.id.nextServiceDate);
        this.actualHoursTV = this.findViewById(R.id.actualHours);
        this.actualEngineHoursTV = this.findViewById(R.id.actualEngineHours);

        // With no extras, deviceId stays null and the lookup below still runs with a null id.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            this.deviceIdTV.setText(extras.getString("deviceId"), TextView.BufferType.EDITABLE);
            this.deviceId = extras.getString("deviceId");
        }

        // The root content view is passed only so the call matches the View signature;
        // getDeviceData forwards it to getServiceData and neither method reads it.
        getDeviceData(findViewById(android.R.id.content));
    }

    /**
     * Builds a spinner dialog whose negative button clears isFetching and closes the dialog.
     */
    public void initProgressDialog(){
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Cancel only flips the flag and dismisses; it does not stop the request, whose handler
        // still updates the views when the reply arrives, and a new request may start meanwhile.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isFetching = false;
                dialog.dismiss();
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
     * Removes every colon, so "AA:BB:CC" becomes "AABBCC"; a null argument throws
     * NullPointerException.
     */
    public String formatAddressForServer(String unformattedAddress){
        return unformattedAddress.replaceAll(":","");
    }

    /**
     * Looks up the device by deviceId and fills the id, description, license and inventory fields;
     * if the reply reports result 1 it chains into getServiceData. A call made while another
     * request is busy does nothing.
     */
    public void getDeviceData(View view){
        if(!this.isFetching){
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;

            // The token is read on each call, so a token stored after onCreate is still used; when
            // none is stored, null is passed.
            SharedPreferences settings = getSharedPreferences("Credentials", MODE_PRIVATE);
            String entraAccessToken = settings.getString("entraAccessToken", null);

            try{
                this.client.findDevice(this,
                        LoginUserInfoHelper.getAccount(),
                        LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(),
                        this.deviceId,
                        0,
                        entraAccessToken,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Hiding the dialog and clearing the flag come before parsing, so
                                // a reply that throws during parsing still leaves the screen
                                // usable.
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);

                                // A reply with no "result" key is ignored without any message.
                                if(response.has("result")){
                                    try {
                                        if(response.getInt("result") == 1){
                                            JSONArray devices = response.getJSONArray("devices");
                                            // Only the first device is shown; an empty array makes
                                            // getJSONObject(0) throw, which the catch below
                                            // swallows, leaving the fields unchanged.
                                            JSONObject device = devices.getJSONObject(0);

                                            // The id field is overwritten with the server's
                                            // "device" value, which later feeds saveData and the
                                            // goTo methods.
                                            deviceIdTV.setText(device.getString("device"), TextView.BufferType.EDITABLE);
                                            descriptionTV.setText(device.getString("desc"),TextView.BufferType.EDITABLE);
                                            licenseTV.setText(device.getString("license"), TextView.BufferType.EDITABLE);
                                            inventoryIdTV.setText(device.getString("disp"),TextView.BufferType.EDITABLE);
                                            progress.dismiss();
                                            // isFetching was already cleared on entry to this
                                            // handler, so the guard in getServiceData passes;
                                            // without that reset the chained lookup would silently
                                            // do nothing.
                                            getServiceData(view);
                                        }
                                        else if(response.getInt("result") == -2){
                                            Toast.makeText(ServiceActivity.this, getString(R.string.error_device_not_found), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    catch (Exception e){
                                        // Missing keys or wrong types in the device object land
                                        // here; fields set before the failing key keep their new
                                        // values.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // String.valueOf turns a null errorResponse into the text "null",
                                // and all failure handling then happens in the String overload.
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Every failure gets the same generic toast, whatever the status
                                // code.
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(ServiceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the service figures for deviceId into the seven edit fields, under the same busy guard
     * as getDeviceData.
     */
    public void getServiceData(View view){
        if(!this.isFetching){
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;

            SharedPreferences settings = getSharedPreferences("Credentials", MODE_PRIVATE);
            String entraAccessToken = settings.getString("entraAccessToken", null);

            try{
                this.client.getServiceData(this,
                        LoginUserInfoHelper.getAccount(),
                        LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(),
                        this.deviceId,
                        entraAccessToken,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);

                                if(response.has("result")){
                                    try {
                                        // getString("message") throws if the key is missing, and
                                        // then the catch skips all field updates even when result
                                        // is 1.
                                        Log.e("Getting device", response.getInt("result")+" "+response.getString("message"));
                                        if(response.getInt("result") == 1){

                                            JSONArray devices = response.getJSONArray("devices");
                                            JSONObject device = devices.getJSONObject(0);
                                            Log.d("ServiceDataResponse", response.toString());
                                            // getString returns a JSON null as the text "null";
                                            // the date fields show an empty string instead, so
                                            // saveData's validation later sees an empty field
                                            // rather than "null".
                                            initialEngineDateTV.setText("null".equals(device.getString("initialEngineDate"))?"":device.getString("initialEngineDate"),TextView.BufferType.EDITABLE);
                                            // The hour fields do not get this null check, so a
                                            // null value shows as the text "null".
                                            initialEngineHoursTV.setText(device.getString("initialEngineHours"));
                                            serviceIntervalTV.setText(device.getString("serviceInterval"), TextView.BufferType.EDITABLE);
                                            nextServiceInHTV.setText(device.getString("nextServiceInH"), TextView.BufferType.EDITABLE);
                                            nextServiceDateTV.setText("null".equals(device.getString("nextServiceDate"))?"":device.getString("nextServiceDate"),TextView.BufferType.EDITABLE);
                                            actualHoursTV.setText(device.getString("actualHours"), TextView.BufferType.EDITABLE);
                                            actualEngineHoursTV.setText(device.getString("actualEngineHours"), TextView.BufferType.EDITABLE);
                                            // dismiss() here follows the earlier hide(), so after
                                            // a full success the dialog is closed, not just
                                            // hidden.
                                            progress.dismiss();

                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(ServiceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts exactly two month digits 01 to 12, a dot and four year digits; "13.2000" and
     * "1.2000" fail, and the anchors reject any extra characters.
     */
    public boolean isValidMonthYear(String date) {
        String regex = "^(0[1-9]|1[0-2])\\.\\d{4}$";
        return date.matches(regex);
    }

    /**
     * Checks each field's range separately, not the calendar, so a day of 31 with month 02 passes.
     */
    public boolean isValidDayMonthYear(String date) {
        String regex = "^(0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[0-2])\\.\\d{4}$";
        return date.matches(regex);
    }

    /**
     * Validates the two date fields, sends four of the edited values with the on-screen id, and
     * refreshes the fields from the server's reply.
     */
    public void saveData(View view) {
        if (!this.isFetching) {

            // Gather data from EditText fields and log for debugging
            String deviceId = this.deviceIdTV.getText().toString();
            // nextServiceInH, actualHours and actualEngineHours are only displayed; they are not
            // read here and not sent.
            String initialEngineHours = this.initialEngineHoursTV.getText().toString();
            String initialEngineDate = this.initialEngineDateTV.getText().toString();
            String serviceInterval = this.serviceIntervalTV.getText().toString();
            String nextServiceDate = this.nextServiceDateTV.getText().toString();
            Log.d("API Parameters", "deviceId: " + deviceId);
            Log.d("API Parameters", "initialEngineHours: " + initialEngineHours);
            Log.d("API Parameters", "initialEngineDate: " + initialEngineDate);
            Log.d("API Parameters", "serviceInterval: " + serviceInterval);
            Log.d("API Parameters", "nextServiceDate: " + nextServiceDate);

            // An empty date skips validation and is sent as an empty string; only non-empty text
            // must match the pattern.
            if (!initialEngineDate.isEmpty() && !isValidDayMonthYear(initialEngineDate)) {
                Toast.makeText(this, "Invalid Initial Engine Date format. Use dd.mm.yyyy.", Toast.LENGTH_SHORT).show();
                return;  // Early return if the date format is invalid
            }

            if (!nextServiceDate.isEmpty() && !isValidMonthYear(nextServiceDate)) {
                Toast.makeText(this, "Invalid Next Service Date format. Use mm.yyyy.", Toast.LENGTH_SHORT).show();
                return;  // Early return if the next service date format is invalid
            }

            // Proceed with saving data if all validations pass
            this.progress.setMessage(this.getString(R.string.add_data_activity_progress_dialog_message_save));
            // The busy flag is set only after both checks pass, so a rejected date leaves the
            // screen free for another try.
            this.progress.show();
            this.isFetching = true;

            SharedPreferences preferences = this.getSharedPreferences("Credentials", MODE_PRIVATE);
            String entraAccessToken = preferences.getString("entraAccessToken", null);

            try {
                // Values go out as raw strings; the hour and interval fields are not checked here,
                // so any text typed is sent unchanged.
                this.client.saveServiceData(this,
                        LoginUserInfoHelper.getAccount(),
                        LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(),
                        deviceId,
                        initialEngineHours,
                        initialEngineDate,
                        serviceInterval,
                        nextServiceDate,
                        entraAccessToken,
                        new com.loopj.android.http.JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);

                                // Debugging: Print the complete response for inspection
                                Log.d("API Response", response.toString());

                                if (response.has("result")) {
                                    try {
                                        Log.e("Saving service data", response.getInt("result") + " " + response.getString("message"));
                                        if (response.getInt("result") == 1) {

                                            //After reloading the new data
                                            JSONArray devices = response.getJSONArray("devices");
                                            JSONObject device = devices.getJSONObject(0);
                                            // Replacing the fields from the reply shows any values
                                            // the server recalculated, with the same "null" to
                                            // empty rule for dates as getServiceData.
                                            initialEngineDateTV.setText("null".equals(device.getString("initialEngineDate")) ? "" : device.getString("initialEngineDate"), TextView.BufferType.EDITABLE);
                                            initialEngineHoursTV.setText(device.getString("initialEngineHours"));
                                            serviceIntervalTV.setText(device.getString("serviceInterval"), TextView.BufferType.EDITABLE);
                                            nextServiceInHTV.setText(device.getString("nextServiceInH"), TextView.BufferType.EDITABLE);
                                            nextServiceDateTV.setText("null".equals(device.getString("nextServiceDate")) ? "" : device.getString("nextServiceDate"), TextView.BufferType.EDITABLE);
                                            actualHoursTV.setText(device.getString("actualHours"), TextView.BufferType.EDITABLE);
                                            actualEngineHoursTV.setText(device.getString("actualEngineHours"), TextView.BufferType.EDITABLE);


                                            // Show success message to user
                                            Toast.makeText(ServiceActivity.this, getString(R.string.content_service_save_success), Toast.LENGTH_SHORT).show();
                                        } else if (response.getInt("result") == 0) {
                                            // Result 0 means the save was refused, and the edited
                                            // values stay in the fields.
                                            Toast.makeText(ServiceActivity.this, getString(R.string.content_service_save_error), Toast.LENGTH_SHORT).show();
                                        } else if (response.getInt("result") == -2) {
                                            // Here -2 gets the generic interface error toast, not
                                            // the device-not-found message used in getDeviceData.
                                            Toast.makeText(ServiceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // Same forwarding as in the lookups: a null body becomes "null"
                                // before the String overload handles it.
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // The dialog is only hidden here, so the same instance can be
                                // shown again by the next request.
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(ServiceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the document screen with the id shown on screen, which may be the server's value
     * rather than the intent's.
     */
    public void goToAddDocument(View view){

        String deviceId = this.deviceIdTV.getText().toString();

        Intent intent = new Intent(this, AddDocumentActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("deviceId", deviceId);

        intent.putExtras(bundle);

        // Dismissing the dialog before finish() stops a showing dialog from outliving this
        // activity's window.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Returns to the device search screen without passing any id.
     */
    public void goToFindDevice(View view){

        startActivity(new Intent(this, FindDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();

    }

    /**
     * Same hand-off as goToAddDocument but to the data entry screen, using the on-screen id.
     */
    public void goToAddData(View view){
        String deviceId = this.deviceIdTV.getText().toString();

        Intent intent = new Intent(this, AddDataActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("deviceId", deviceId);

        intent.putExtras(bundle);

        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();

    }

    /**
     * Menu items other than home go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation opens AddDocumentActivity with the id from the launching intent,
                // not the id on screen.
                Intent intent = new Intent(this, AddDocumentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", deviceId);
                intent.putExtras(bundle);
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                progress.dismiss();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

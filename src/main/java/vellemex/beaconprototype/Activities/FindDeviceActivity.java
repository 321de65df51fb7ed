/*
 * Looks up a device by the id typed or scanned into a single field, sending it to
 * BeaconWSClient.findDevice with the logged-in credentials and stored token. On result 1 it opens
 * EditDeviceActivity with the first returned device's fields as extras and finishes. scan starts
 * the zxing reader, and onActivityResult writes the code back into the field, from which a search
 * must still be started. searchDevice, its callbacks and the dialog's Cancel button share
 * isFetching and searchCount: each search takes a fresh searchCount value, Cancel raises it, and a
 * callback that carries an older value returns at once.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDeviceActivity extends AppCompatActivity {
    EditText deviceIdTV;
    BeaconWSClient client;

    /**
     * Set while a search is pending; searchDevice ignores calls while it is true.
     */
    boolean isFetching;
    /** Counts searches and cancels; a reply counts only for the latest search not cancelled. */
    int searchCount;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.find_device_activity_toolbar_title));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initProgressDialog();
        client = new BeaconWSClient(this);
        deviceIdTV = findViewById(R.id.device_id);
    }

    public void initProgressDialog(){
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.find_device_activity_progress_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog, drops the pending reply and allows a new request
                searchCount++;
                isFetching = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Puts the cursor back in the id field each time the screen returns to the foreground,
        // including on return from the scanner.
        deviceIdTV.requestFocus();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Removes every colon, e.g. "AA:BB:CC" becomes "AABBCC".
     */
    public String formatAddressForServer(String unformattedAddress){
        return unformattedAddress.replaceAll(":","");
    }

    //Find device by the entered id (via web service)
    public void searchDevice(View view){
        if(!isFetching) {
            // Sent as typed, without trimming.
            final String deviceId = deviceIdTV.getText().toString();
            // Pre-increment gives this search its own number; e.g. with searchCount at 2 this
            // search becomes 3, and only callbacks holding 3 act on the reply.
            final int search = ++searchCount;
            progress.show();
            isFetching = true;

            // Read the access token from SharedPreferences
            SharedPreferences sharedPreferences = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            // Read again on every search, so a token stored after onCreate is used.
            String entraAccessToken = sharedPreferences.getString("entraAccessToken", null);

            try {
                // The argument 1 is passed as is. Only the dialog and isFetching guard against
                // concurrent searches. Cancel resets them but does not stop the request; its
                // callback still arrives and is then ignored.
                client.findDevice(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), deviceId, 1, entraAccessToken, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A reply from a cancelled or older search stops here, before it can touch
                        // the dialog or open a screen.
                        if (search != searchCount) return;
                        progress.dismiss();
                        isFetching = false;
                        super.onSuccess(statusCode, headers, response);

                        // Check the result parameter
                        if (response.has("result")) {
                            // A reply without "result", or with a result other than 1 or -2, only
                            // closes the dialog and shows no message.
                            try {
                                if (response.getInt("result") == 1) {
                                    Intent intent = new Intent(FindDeviceActivity.this, EditDeviceActivity.class);
                                    Bundle b = new Bundle();

                                    // Only the first entry is used; an empty array or any missing
                                    // key makes these calls throw, the catch below prints the
                                    // exception, and no screen is opened.
                                    JSONArray devices = response.getJSONArray("devices");
                                    JSONObject device = devices.getJSONObject(0);

                                    // These keys match the ones EditDeviceActivity reads in
                                    // onCreate; "disp" travels as displayName and fills its
                                    // inventory id field.
                                    b.putString("deviceId", device.getString("device"));
                                    b.putString("displayName", device.getString("disp"));
                                    b.putString("uniqueId", device.getString("unique"));
                                    b.putString("description", device.getString("desc"));
                                    b.putString("licensePlate", device.getString("license"));
                                    b.putString("vehicleID", device.getString("vehicleID"));
                                    b.putInt("isDevice", device.getInt("isDevice"));

                                    intent.putExtras(b);
                                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    progress.dismiss();
                                    // Finishing removes the search screen, so going back from the
                                    // edit screen does not return to it.
                                    finish();
                                } else if (response.getInt("result") == -2) {
                                    Toast.makeText(FindDeviceActivity.this, getString(R.string.error_device_not_found), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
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
                        // super runs before the staleness check here, while onSuccess checks
                        // first.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // A stale failure returns here, so it cannot close the dialog or show a
                        // toast that belongs to a newer search.
                        if (search != searchCount) return;
                        progress.dismiss();
                        isFetching = false;
                        Toast.makeText(FindDeviceActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    // Read a device code with the zxing barcode reader
    public void scan(View view) {
        final String deviceId = deviceIdTV.getText().toString();
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Only QR codes and EAN-13 barcodes are read, with camera 0, no beep and no saved barcode
        // image.
        integrator.setDesiredBarcodeFormats("QR_CODE", "EAN_13");
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        // The scan result comes back through onActivityResult.
        integrator.initiateScan();
    }

    // Barcode reader result: puts the scanned code into the device id field
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if(result.getContents() == null) {
                Log.i("Scan*******", "Cancelled scan");

            } else {
                // Replaces any typed id; no search starts, so searchDevice must still be called.
                deviceIdTV.setText(result.getContents());
            }
        } else {
            // Not a scan result, let the base class handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

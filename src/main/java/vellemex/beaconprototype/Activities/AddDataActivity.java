/*
 * Screen that loads a device's identity fields and its inspection dates and kilometre values from
 * the web service, lets the user edit the dates and kilometres, and posts them back. onCreate
 * reads the "deviceId" extra and calls getDeviceData. The success handler of getDeviceData fills
 * the identity views and then chains into getAddDeviceData, which fills the editable fields.
 * saveData validates the edited values and sends them through saveAddData. All three requests
 * share one ProgressDialog and the isFetching flag, so a new request is refused while another one
 * is marked as running. The navigation methods pass a device id on to another screen and finish
 * this one.
 */
package vellemex.beaconprototype.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class AddDataActivity extends AppCompatActivity {

    ProgressDialog progress;
    /**
     * Set to true just before a request is sent. It is cleared in every success and failure
     * callback and by the dialog's cancel button. getDeviceData, getAddDeviceData and saveData do
     * nothing while it is true.
     */
    boolean isFetching;

    /**
     * Taken from the launching intent and used for both fetch requests. saveData and the goTo
     * methods read the id from deviceIdTV instead, which the server's "device" value may have
     * replaced.
     */
    String deviceId;

    TextView deviceIdTV, inventoryIdTV, licenseTV, descriptionTV;
    /**
     * In saveData, the "Last" fields must be empty or DD.MM.YYYY and the "Next" fields empty or
     * MM.YYYY. kmTV and serviceKMTV are not validated.
     */
    EditText bgvLastTV, bgvNextTV, uvvLastTV, uvvNextTV, secLastTV, secNextTV, tuvNextTV, tuvLastTV, kmTV, serviceKMTV;

    BeaconWSClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_data);

        // setting up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.add_data_activity_toolbar_title));
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which opens AddDocumentActivity rather
        // than simply going back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before getDeviceData, because that method calls setMessage and show on the
        // dialog.
        initProgressDialog();

        client = new BeaconWSClient(this);

        deviceIdTV = findViewById(R.id.device_id);
        inventoryIdTV = findViewById(R.id.inventory_id);
        licenseTV = findViewById(R.id.license);
        descriptionTV = findViewById(R.id.description);

        bgvLastTV = findViewById(R.id.bgvLast);
        bgvNextTV = findViewById(R.id.bgvNext);
        uvvLastTV = findViewById(R.id.uvvLast);
        uvvNextTV = findViewById(R.id.uvvNext);
        secLastTV = findViewById(R.id.secLast);
        secNextTV = findViewById(R.id.secNext);
        tuvNextTV = findViewById(R.id.tuvNext);
        tuvLastTV = findViewById(R.id.tuvLast);
        kmTV = findViewById(R.id.km);
        serviceKMTV = findViewById(R.id.serviceKM);

        Bundle b = getIntent().getExtras();
        // If the activity was started without extras, deviceId stays null and getDeviceData below
        // is still called with that null id.
        if (b != null)
        {
            deviceIdTV.setText(b.getString("deviceId"), TextView.BufferType.EDITABLE);
            deviceId = b.getString("deviceId");
        }

        // The root content view is passed only so it can be forwarded to getAddDeviceData, which
        // does not use it.
        getDeviceData(findViewById(android.R.id.content));
    }

    /**
     * Builds the single dialog that all requests reuse. Cancel only clears isFetching and
     * dismisses the dialog, so another request can be started afterwards.
     */
    public void initProgressDialog()
    {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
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

    /**
     * Checks the pattern only, with day 01–31 and month 01–12 tested independently. For example,
     * "15.03.2025" matches with onlyMonthAndYearNeed false, "03.2025" matches with it true, and
     * "32.01.2025" fails. dateStr must not be null.
     */
    private boolean isValidDate(String dateStr, boolean onlyMonthAndYearNeed) {
        String regexDDMMYYYY = "^(0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[0-2])\\.\\d{4}$";
        String regexMMYYYY = "^(0[1-9]|1[0-2])\\.\\d{4}$";
        if (onlyMonthAndYearNeed) {
            return dateStr.matches(regexMMYYYY);
        }
        return dateStr.matches(regexDDMMYYYY);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes every colon, e.g. "AA:BB:CC" becomes "AABBCC".
     */
    public String formatAddressForServer(String addressNeedsFormatting)
    {
        return addressNeedsFormatting.replaceAll(":", "");
    }

    /**
     * First of the two chained loads. It looks up the device by deviceId and, on result 1, fills
     * the identity views from the first entry of "devices". The access token comes from the
     * "Credentials" preferences and is null if it was never stored.
     */
    public void getDeviceData(View view)
    {
        if (!isFetching)
        {
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;
            String accessToken = getSharedPreferences("Credentials", MODE_PRIVATE).getString("entraAccessToken", null);
            try
            {
                client.findDevice(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), deviceId, 0, accessToken, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        progress.hide();
                        // Must be cleared before getAddDeviceData is called below, otherwise that
                        // method's isFetching guard would skip the second request.
                        isFetching = false;
                        super.onSuccess(statusCode, headers, response);
                        // A response without "result", or with a code other than 1 or -2, changes
                        // nothing and shows no message. A missing key or an empty "devices" array
                        // throws and is caught and printed.
                        if (response.has("result"))
                        {
                            try
                            {
                                if (response.getInt("result") == 1)
                                {
                                    JSONArray array = response.getJSONArray("devices");
                                    JSONObject object = array.getJSONObject(0);
                                    deviceIdTV.setText(object.getString("device"), TextView.BufferType.EDITABLE);
                                    descriptionTV.setText(object.getString("desc"), TextView.BufferType.EDITABLE);
                                    licenseTV.setText(object.getString("license"), TextView.BufferType.EDITABLE);
                                    inventoryIdTV.setText(object.getString("disp"), TextView.BufferType.EDITABLE);
                                    // The dialog is dismissed here only so that getAddDeviceData
                                    // can show it again with its own request running.
                                    progress.dismiss();
                                    getAddDeviceData(view);
                                }
                                else if (response.getInt("result") == -2)
                                    Toast.makeText(AddDataActivity.this, getString(R.string.error_device_not_found), Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        // The JSON failure variant is routed into the string variant so all
                        // failure handling happens in one place. A null errorResponse becomes the
                        // text "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        progress.hide();
                        isFetching = false;
                        Toast.makeText(AddDataActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second load, reached from getDeviceData's success handler. On result 1 it copies the dates
     * and kilometre values of the first "devices" entry into the editable fields.
     */
    public void getAddDeviceData(View view)
    {
        if (!isFetching)
        {
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;
            String accessToken = getSharedPreferences("Credentials", MODE_PRIVATE).getString("entraAccessToken", null);
            try
            {
                client.getAddData(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), deviceId, accessToken, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        progress.hide();
                        isFetching = false;
                        super.onSuccess(statusCode, headers, response);
                        if (response.has("result"))
                        {
                            try
                            {
                                // Reading "message" here means that a response with "result" but
                                // no "message" throws before any field is filled.
                                Log.e("Getting device", response.getInt("result") + " " + response.getString("message"));
                                if (response.getInt("result") == 1)
                                {
                                    JSONArray array = response.getJSONArray("devices");
                                    JSONObject object = array.getJSONObject(0);
                                    // JSON null values come back from getString as the text "null"
                                    // and are shown as empty. An empty field is then skipped by
                                    // saveData's validation. If a key is missing, getString
                                    // throws, and only the fields set before it keep their new
                                    // values.
                                    bgvLastTV.setText("null".equals(object.getString("bgvLastDate")) ? "" : object.getString("bgvLastDate"), TextView.BufferType.EDITABLE);
                                    bgvNextTV.setText("null".equals(object.getString("bgvDate")) ? "" : object.getString("bgvDate"), TextView.BufferType.EDITABLE);
                                    uvvLastTV.setText("null".equals(object.getString("uvvLastDate")) ? "" : object.getString("uvvLastDate"), TextView.BufferType.EDITABLE);
                                    uvvNextTV.setText("null".equals(object.getString("uvvDate")) ? "" : object.getString("uvvDate"), TextView.BufferType.EDITABLE);
                                    secLastTV.setText("null".equals(object.getString("secLastDate")) ? "" : object.getString("secLastDate"), TextView.BufferType.EDITABLE);
                                    secNextTV.setText("null".equals(object.getString("secDate")) ? "" : object.getString("secDate"), TextView.BufferType.EDITABLE);
                                    tuvNextTV.setText("null".equals(object.getString("tuvDate")) ? "" : object.getString("tuvDate"), TextView.BufferType.EDITABLE);
                                    tuvLastTV.setText("null".equals(object.getString("tuvLastDate")) ? "" : object.getString("tuvLastDate"), TextView.BufferType.EDITABLE);
                                    kmTV.setText("null".equals(object.getString("km")) ? "" : object.getString("km"), TextView.BufferType.EDITABLE);
                                    serviceKMTV.setText("null".equals(object.getString("serviceKM")) ? "" : object.getString("serviceKM"), TextView.BufferType.EDITABLE);

                                    // For result codes other than 1, the dialog has already been
                                    // hidden and no message is shown.
                                    progress.dismiss();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        progress.hide();
                        isFetching = false;
                        Toast.makeText(AddDataActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads every field, rejects badly formatted dates locally, and only then marks a request as
     * running and sends the values. The local deviceId shadows the field and comes from the id
     * view.
     */
    public void saveData(View view)
    {
        if (!isFetching)
        {
            String deviceId = deviceIdTV.getText().toString();
            String bgvLast = bgvLastTV.getText().toString();
            String bgvNext = bgvNextTV.getText().toString();
            String uvvLast = uvvLastTV.getText().toString();
            String uvvNext = uvvNextTV.getText().toString();
            String secLast = secLastTV.getText().toString();
            String secNext = secNextTV.getText().toString();
            String tuvLast = tuvLastTV.getText().toString();
            String tuvNext = tuvNextTV.getText().toString();
            String km = kmTV.getText().toString();
            String serviceKM = serviceKMTV.getText().toString();

            // Validate inputs
            if ((!bgvLast.isEmpty() && !isValidDate(bgvLast, false)) ||
                (!bgvNext.isEmpty() && !isValidDate(bgvNext, true)) ||
                (!uvvLast.isEmpty() && !isValidDate(uvvLast, false)) ||
                (!uvvNext.isEmpty() && !isValidDate(uvvNext, true)) ||
                (!secLast.isEmpty() && !isValidDate(secLast, false)) ||
                (!secNext.isEmpty() && !isValidDate(secNext, true)) ||
                (!tuvLast.isEmpty() && !isValidDate(tuvLast, false)) ||
                (!tuvNext.isEmpty() && !isValidDate(tuvNext, true)))
            {
                Toast.makeText(AddDataActivity.this, getString(R.string.content_add_data_invalid_format), Toast.LENGTH_SHORT).show();
                return;
            }

            progress.setMessage(getString(R.string.add_data_activity_progress_dialog_message_save));
            progress.show();
            isFetching = true;
            String accessToken = getSharedPreferences("Credentials", MODE_PRIVATE).getString("entraAccessToken", null);
            try
            {
                client.saveAddData(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), deviceId, bgvLast, bgvNext, uvvLast, uvvNext, secLast, secNext, tuvLast, tuvNext, km, serviceKM, accessToken, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        progress.hide();
                        isFetching = false;
                        super.onSuccess(statusCode, headers, response);
                        Log.e("Saving additional data","success...");
                        if (response.has("result")) {
                            try
                            {
                                Log.e("Saving additional data",response.getInt("result") + " " + response.getString("message"));
                                // Result 1 reports success, 0 a save error and -2 an interface
                                // error. Any other code shows nothing.
                                if (response.getInt("result") == 1)
                                {
                                    Toast.makeText(AddDataActivity.this, getString(R.string.content_add_data_save_success), Toast.LENGTH_SHORT).show();
                                }
                                else if (response.getInt("result") == 0)
                                {
                                    Toast.makeText(AddDataActivity.this, getString(R.string.content_add_data_save_error), Toast.LENGTH_SHORT).show();
                                }
                                else if (response.getInt("result") == -2)
                                    Toast.makeText(AddDataActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        progress.hide();
                        isFetching = false;
                        Toast.makeText(AddDataActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the id currently shown in deviceIdTV, not the id this screen was started with. The
     * dialog is dismissed before finish so it is not left attached to a finished activity.
     */
    public void goToAddDocument(View view)
    {
        String deviceId = deviceIdTV.getText().toString();

        Intent intent = new Intent(this, AddDocumentActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);

        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Same hand-over as goToAddDocument, but to ServiceActivity.
     */
    public void goToService(View view)
    {
        String deviceId = deviceIdTV.getText().toString();

        Intent intent = new Intent(this, ServiceActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);

        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Opens the search screen without passing any device id.
     */
    public void goToFindDevice(View view)
    {
        startActivity(new Intent(this, FindDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Unlike goToAddDocument, this passes the deviceId field received from the intent
            // rather than the text in deviceIdTV.
            case android.R.id.home:
                Intent intent = new Intent(this, AddDocumentActivity.class);
                Bundle b = new Bundle();
                b.putString("deviceId", deviceId);
                intent.putExtras(b);

                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}

/*
 * Shows one device's data, note and document list, and lets the user save the note or move on to
 * related screens. On creation it reads a device id from the intent and starts a chain of three
 * web-service calls through BeaconWSClient. The findDevice reply fills the id, inventory id,
 * license and description fields, the getAddData reply fills the note, and the getDocuments reply
 * appends one table row per document. All steps share one progress dialog and the isFetching flag;
 * each success handler clears the flag before starting the next step, because every step returns
 * at once while the flag is set. The navigation methods pass the displayed device id to the next
 * screen in a "deviceId" extra.
 */
package vellemex.beaconprototype.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class AddDocumentActivity extends AppCompatActivity {
    /**
     * Supplies the device id for every request and every navigation extra. It is first filled from
     * the intent, then replaced by the server's "device" value once the lookup succeeds.
     */
    TextView deviceIdTV;
    TextView inventoryIdTV;
    TextView licenseTV;
    TextView descriptionTV;
    /**
     * The only field the user edits here; saveNote sends its current text.
     */
    EditText noteTV;
    BeaconWSClient client;
    /**
     * True while any request of this screen is pending. Each request method returns without doing
     * anything while it is set. The response handlers and the dialog's cancel button clear it.
     */
    boolean isFetching;
    /**
     * Receives the document rows built in getDocuments. Rows are only ever added to it, never
     * removed.
     */
    TableLayout tl;
    /**
     * One dialog shared by every request; each request sets its own message before showing it.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_document);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.add_document_activity_toolbar_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dialog has to exist before getDeviceData runs below, since that call shows it
        // straight away.
        initProgressDialog();
        client = new BeaconWSClient(this);
        deviceIdTV = findViewById(R.id.device_id);
        inventoryIdTV = findViewById(R.id.inventory_id);
        licenseTV = findViewById(R.id.license);
        descriptionTV = findViewById(R.id.description);
        noteTV = findViewById(R.id.note);
        tl = findViewById(R.id.documentTable_layout);
        // Without extras the id field keeps whatever text it already has, and the lookup runs with
        // that text.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            deviceIdTV.setText(b.getString("deviceId"), TextView.BufferType.EDITABLE);
        }
        // The content root view is passed in because the chain hands this same view down to
        // getDocuments, which takes its context to build the table rows.
        getDeviceData(findViewById(android.R.id.content));
    }

    public void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Cancel clears the flag and closes the dialog but leaves the request alone. If a success
        // reply still arrives, its handler runs and can start the next step of the chain, which
        // shows the dialog again.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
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

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * First step of the load chain: looks up the device by the id in deviceIdTV and, on a result
     * of 1, fills the data fields and starts getAddDeviceData.
     */
    public void getDeviceData(View view) {
        if (!isFetching) {
            String deviceId = deviceIdTV.getText().toString();
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            String entraAccessToken = prefs.getString("entraAccessToken", null);
            try {
                client.findDevice(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), deviceId, 0, entraAccessToken, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                // The flag must be cleared here, before getAddDeviceData is called
                                // further down, or that method's guard would return without
                                // sending anything.
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);
                                if (response.has("result")) {
                                    try {
                                        // Result 1 continues the chain and -2 shows the not-found
                                        // message. Any other code, or a reply without "result",
                                        // only hides the dialog, and in each of these other cases
                                        // the chain stops here.
                                        if (response.getInt("result") == 1) {
                                            JSONArray devices = response.getJSONArray("devices");
                                            // Only the first entry is used. An empty array or a
                                            // missing key throws; the catch shows the interface
                                            // error, fields set so far keep their values, and the
                                            // chain stops.
                                            JSONObject device = devices.getJSONObject(0);
                                            // These server values replace the displayed ones,
                                            // including the device id that the next two requests
                                            // read back from this field.
                                            deviceIdTV.setText(device.getString("device"), TextView.BufferType.EDITABLE);
                                            descriptionTV.setText(device.getString("desc"), TextView.BufferType.EDITABLE);
                                            licenseTV.setText(device.getString("license"), TextView.BufferType.EDITABLE);
                                            inventoryIdTV.setText(device.getString("disp"), TextView.BufferType.EDITABLE);
                                            // The dialog is closed fully here, and
                                            // getAddDeviceData shows it again with the same
                                            // message.
                                            progress.dismiss();
                                            getAddDeviceData(view);
                                        } else if (response.getInt("result") == -2) {
                                            Toast.makeText(AddDocumentActivity.this,
                                                    getString(R.string.error_device_not_found), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(AddDocumentActivity.this,
                                                getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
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
                                Toast.makeText(AddDocumentActivity.this,
                                        getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second step of the chain: fetches the stored note for the device and then always hands on to
     * getDocuments after a success reply.
     */
    public void getAddDeviceData(View view) {
        if (!isFetching) {
            // This reads the id the lookup just wrote into the field, not necessarily the one from
            // the intent.
            String deviceId = deviceIdTV.getText().toString();
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            String entraAccessToken = prefs.getString("entraAccessToken", null);
            try {
                client.getAddData(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), deviceId, entraAccessToken, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);
                                if (response.has("result")) {
                                    try {
                                        // Only a result of 1 fills the note, taken from the first
                                        // entry's "comment". An empty array or a missing key
                                        // throws, and the exception is only printed.
                                        if (response.getInt("result") == 1) {
                                            JSONArray devices = response.getJSONArray("devices");
                                            JSONObject device = devices.getJSONObject(0);
                                            noteTV.setText(device.getString("comment"), TextView.BufferType.EDITABLE);
                                            progress.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // This sits outside the result check, so the documents load after
                                // every success reply of this step, even when no note was found or
                                // parsing failed.
                                getDocuments(view);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A failed note request ends the chain, so no document rows are
                                // added.
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(AddDocumentActivity.this,
                                        getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last step of the chain: fetches the device's documents and adds one table row per entry,
     * with the name on the left and the date on the right.
     */
    public void getDocuments(View view) {
        if (!isFetching) {
            String deviceId = deviceIdTV.getText().toString();
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_get));
            progress.show();
            isFetching = true;
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            String entraAccessToken = prefs.getString("entraAccessToken", null);
            try {
                client.getDocuments(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), deviceId, entraAccessToken, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);
                                if (response.has("result")) {
                                    try {
                                        if (response.getInt("result") == 1) {
                                            JSONArray docs = response.getJSONArray("docs");
                                            // Rows are appended without clearing the table first,
                                            // so each call adds the whole list again below any
                                            // rows already there.
                                            for (int i = 0; i < docs.length(); i++) {
                                                JSONObject doc = docs.getJSONObject(i);
                                                TableRow tr = new TableRow(view.getContext());
                                                tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                                // Even indices get the light grey background, so
                                                // rows 0, 2 and 4 are shaded and rows 1 and 3 stay
                                                // plain.
                                                if (i % 2 == 0) {
                                                    tr.setBackgroundResource(R.color.colorLightGrey);
                                                }
                                                TextView tv = new TextView(view.getContext());
                                                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(0, 0, 0, 10);
                                                tv.setLayoutParams(params);
                                                tv.setGravity(Gravity.LEFT);
                                                // View ids come from the index: for the document at
                                                // index 3 the name view gets id 203 and the date
                                                // view gets id 3.
                                                tv.setId(i + 200);
                                                tv.setText(doc.getString("name"));
                                                tr.addView(tv);
                                                tv = new TextView(view.getContext());
                                                tv.setId(i);
                                                tv.setText(doc.getString("date") + " ");
                                                tv.setGravity(Gravity.RIGHT);
                                                // The date column gets a fixed width of 180 pixels
                                                // with right alignment, while the name view only
                                                // wraps its content.
                                                params = new TableRow.LayoutParams(180, TableRow.LayoutParams.WRAP_CONTENT);
                                                tv.setLayoutParams(params);
                                                tr.addView(tv);
                                                tl.addView(tr);
                                            }
                                            // If building a row throws, the rows added so far stay
                                            // in the table and this dismiss is skipped; the dialog
                                            // was already hidden at the top of the handler.
                                            progress.dismiss();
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
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(AddDocumentActivity.this,
                                        getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current note text for the displayed device id. Result 1 shows the save-success
     * message, 0 the save-error message and -2 the interface error; other codes show nothing.
     */
    public void saveNote(View view) {
        if (!isFetching) {
            String deviceId = deviceIdTV.getText().toString();
            String note = noteTV.getText().toString();
            // The dialog message is switched to the save text here because the load chain left the
            // fetch text in place.
            progress.setMessage(getString(R.string.add_document_activity_progress_dialog_message_save));
            progress.show();
            isFetching = true;
            SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            String entraAccessToken = prefs.getString("entraAccessToken", null);
            try {
                client.saveNote(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                        LoginUserInfoHelper.getPassword(), deviceId, note, entraAccessToken, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                progress.hide();
                                isFetching = false;
                                super.onSuccess(statusCode, headers, response);
                                if (response.has("result")) {
                                    try {
                                        if (response.getInt("result") == 1) {
                                            Toast.makeText(AddDocumentActivity.this,
                                                    getString(R.string.content_add_document_save_success), Toast.LENGTH_SHORT).show();
                                        } else if (response.getInt("result") == 0) {
                                            Toast.makeText(AddDocumentActivity.this,
                                                    getString(R.string.content_add_document_save_error), Toast.LENGTH_SHORT).show();
                                        } else if (response.getInt("result") == -2) {
                                            Toast.makeText(AddDocumentActivity.this,
                                                    getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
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
                                super.onFailure(statusCode, headers, responseString, throwable);
                                progress.hide();
                                isFetching = false;
                                Toast.makeText(AddDocumentActivity.this,
                                        getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the photo screen for the displayed device id. This screen is not finished, so going
     * back returns to it with its loaded data.
     */
    public void goToPhotoActivity(View view) {
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, PhotoActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The dialog is closed before leaving so it is not left showing over this screen.
        progress.dismiss();
    }

    /**
     * Same as goToPhotoActivity, but opens the gallery screen; this screen also stays on the back
     * stack.
     */
    public void goToGalleryActivity(View view) {
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, GalleryActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
    }

    /**
     * Returns to the device search and removes this screen from the back stack, closing the dialog
     * first so it does not outlive the finishing activity.
     */
    public void goToFindDevice(View view) {
        startActivity(new Intent(this, FindDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Opens the extra-data screen for the displayed device id. This screen is finished, so it is
     * not on the back stack behind the new one.
     */
    public void goToAddData(View view) {
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, AddDataActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    /**
     * Opens the service screen for the displayed device id and, like goToAddData, finishes this
     * screen.
     */
    public void goToService(View view) {
        String deviceId = deviceIdTV.getText().toString();
        Intent intent = new Intent(this, ServiceActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceId", deviceId);
        intent.putExtras(b);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        progress.dismiss();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow leads explicitly to the device search rather than using the
            // default up handling, and this screen is closed.
            case android.R.id.home:
                startActivity(new Intent(this, FindDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                progress.dismiss();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

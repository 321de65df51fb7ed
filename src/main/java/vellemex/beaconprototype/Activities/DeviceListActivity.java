/*
 * Shows the Bluetooth LE devices seen near the phone, marks those that match the server's accepted
 * beacon list, and runs the uploads and exports of stored beacon and crash data. On each resume
 * the accepted list is reloaded from SQLite into the shared IlomaApp.serverBeaconList and location
 * updates are registered again. When online, the list is then refreshed from the server before the
 * scan starts; offline or on an error the scan starts at once. Scan results go to the shared
 * BeaconScanCallback instance, which is handed MyListAdapter, and the adapter uses
 * isDeviceAccepted to decide whether and how each device is shown. Pausing stops the fast scan and
 * may restart it in low-power mode, Bluetooth on/off broadcasts rerun the start-up path, and menu
 * items export rows to text files or post them through BeaconWSClient.
 */
package vellemex.beaconprototype.Activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Classes.AcceptedBeacon;
import vellemex.beaconprototype.Classes.BeaconScanCallback;
import vellemex.beaconprototype.Classes.BeaconStatus;
import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.Classes.CommonUtils;
import vellemex.beaconprototype.Classes.CurrentLocation;
import vellemex.beaconprototype.Classes.Device;
import vellemex.beaconprototype.Classes.DeviceManager;
import vellemex.beaconprototype.Classes.HistoryDevice;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.IlomaApp;
import vellemex.beaconprototype.LocationTracker;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.beaconService.MyBeaconModel;
import vellemex.beaconprototype.beaconService.MyCrashlogModel;
import vellemex.beaconprototype.utils.AlertDialogCallback;
import vellemex.beaconprototype.utils.GlobalConstants;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;
import vellemex.beaconprototype.utils.PermissionsManager;
import vellemex.beaconprototype.utils.TelephonyManagerHelper;
import vellemex.beaconprototype.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen on which all found devices are shown
 */
public class DeviceListActivity extends AppCompatActivity {
    /**
     * Login credentials copied once from LoginUserInfoHelper in onCreate. All three go into the
     * body of every server request made here, and a blank username hides the add_device menu item.
     */
    String account;
    String username;
    String password;

    private Toolbar toolbar;
    /**
     * Preferences file "Setttings", read for the location interval in startBeaconScanNLocation;
     * postMobilePhone reassigns the field to the same file.
     */
    private SharedPreferences userPrefs;
    /**
     * Set in onCreateOptionsMenu and read by updateCounter, so it is null until the options menu
     * has been created.
     */
    private Menu menu;
    /**
     * One spinner shared by the server fetch and both uploads; each response handler dismisses
     * whichever dialog this field holds at the moment it runs.
     */
    private ProgressDialog progress;
    public final String classTag = "deviceListData";
    /**
     * Created once in onCreate and kept for the activity's life. It is attached to the list view
     * and passed to BeaconScanCallback only when startBleScanning finds Bluetooth enabled.
     */
    private MyListAdapter listAdapter;
    public ListView deviceListUI;
    private BluetoothManager blManager;
    /**
     * Sends the three server calls made here: getBeacons, requestInsertLogs and
     * requestUpdateBeacon.
     */
    private BeaconWSClient client;
    /**
     * Menu item with id has_location: hidden when the menu is built and made visible by the first
     * location fix delivered to MyLocationListener.
     */
    private MenuItem gpsLocation;
    private LocationManager locationManager;
    /**
     * The single location listener registered with locationManager; startBeaconScanNLocation
     * unregisters it before creating a new one, so repeated calls leave one active registration.
     */
    private LocationListener listener;
    /**
     * Kept so that the Cancel button and onStop can dismiss the location prompt.
     */
    private AlertDialog locationDialog;

    /**
     * Local SQLite store used here for accepted beacons, recorded beacon sightings, crash logs,
     * upload-log lines and device history.
     */
    private MySQLiteHelper dbHelper;

    private BluetoothAdapter blAdapter;
    /**
     * Assigned only in scanLeDevice(true); onPause and onDestroy skip all scan calls while it is
     * still null.
     */
    private BluetoothLeScanner scanner;
    /**
     * Low-latency settings for scans while the screen is in front; the low-power set below is used
     * only for the scan restarted in onPause when background scanning is enabled.
     */
    private final ScanSettings foregroundSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    private final ScanSettings backgroundSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

    public ArrayList<BluetoothDevice> trackedBeacons = new ArrayList<>();

    /**
     * Intent extra keys that carry the tapped device's id and name to LocateActivity.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_NAME = "device_name";



    /**
     * Threads are made as needed and end after a minute idle. Here it only runs
     * scanLeDevice(true), which keeps scan start-up off the main thread.
     */
    private final Executor executor = Executors.newCachedThreadPool();


    /**
     * Sets up views, helpers, permission requests, the Bluetooth receiver and the background job,
     * but starts no scan; scanning and location updates begin in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both helpers must exist before onResume, which reads accepted beacons from dbHelper, and
        // before any menu action that uploads data.
        client = new BeaconWSClient(this);
        dbHelper = new MySQLiteHelper(this);

        account = LoginUserInfoHelper.getAccount();
        username = LoginUserInfoHelper.getUser();
        password = LoginUserInfoHelper.getPassword();
        Log.d("DeviceDebug", "Account: " + account);
        Log.d("DeviceDebug", "Username: " + username);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both branches of the ternary give the same private mode; the same expression recurs
        // wherever the "Setttings", "Credentials" or "isLogin" files are opened below.
        userPrefs = getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);

        // Each missing permission is requested on its own, both with request code 1340. The
        // results are not awaited here; startBeaconScanNLocation checks location access again
        // before it registers for updates. requestPermissions exists only from API 23, hence the
        // version guard.
        int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
        if (permissionCheck != PERMISSION_GRANTED) {
            String[] LOCATION_PERMS = {ACCESS_FINE_LOCATION,};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMS, 1340);
            }
        }
        if (permissionCheck2 != PERMISSION_GRANTED) {
            String[] LOCATION_PERMS = {READ_PHONE_STATE,};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMS, 1340);
            }
        }
        deviceListUI = findViewById(R.id.deviceList);
        listAdapter = new MyListAdapter();

        // The position indexes the adapter's own device list, which holds only the rows that
        // passed its filter, so the id and name sent belong to the tapped row.
        deviceListUI.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Intent i = new Intent(DeviceListActivity.this, LocateActivity.class);
            i.putExtra(DEVICE_ID, this.listAdapter.getDevice(position).getDeviceId());
            i.putExtra(DEVICE_NAME, this.listAdapter.getDevice(position).getDeviceName());
            DeviceListActivity.this.startActivity(i);
        });


        blManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth adapter the user only sees a toast and set-up goes on;
        // startBleScanning later never starts a scan, since it requires a present and enabled
        // adapter.
        blAdapter = blManager.getAdapter();

        // Check device for Bluetooth support
        if (blAdapter == null) {
            Toast.makeText(this, getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
        }


        // adding listener for Bluetooth state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver restarts scanning and location when Bluetooth turns on and handles the off
        // state; a failed registration is only logged. onDestroy unregisters it.
        try {
            registerReceiver(bluetoothBroadcastReceiver, filter);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Job id 1 is scheduled only when Utility reports it inactive, so re-creating the screen
        // does not queue it a second time; logout stops the same id.
        boolean jobActive = Utility.isJobActive(this, 1);

        if(!jobActive) {
            Utility.jobScheduler(this);
        } else {
            Log.d(classTag, "Already job is running : ");
        }

    }


    /**
     * Runs on first start and on every return to the screen, including coming back from the
     * location or overlay settings, so the whole start-up path is repeated each time.
     */
    @Override
    protected void onResume() {

        super.onResume();
        // Loads the accepted beacons stored by earlier server replies, so acceptance checks work
        // at once and also when the device is offline and the server is never asked.
        IlomaApp.serverBeaconList = dbHelper.getAcceptedBeacon();

        // The prompt does not block: the location and scan start below is attempted right after
        // it, whether or not the user has answered.
        if (!PermissionsManager.isLocationEnabled(locationManager)) {
            Log.d("Location", "Location is not enabled. Prompting user to enable it");
            promptForLocation();
        } else {
            Log.d("Location", "Location is enabled.");
        }

        Log.d("Location", "Starting beacon scan and location services.");
        startBeaconScanNLocation();
    }

    /**
     * Shows a non-cancelable spinner with the text "Laden..."; only a response handler or an error
     * path closes it, and a failure to show it is logged without stopping the caller.
     */
    void initProgressDialog() {
        // A dialog still shown for an earlier request is closed, as its reply may dismiss only the new one.
        if (progress != null) progress.dismiss();
        progress = new ProgressDialog(this);
        progress.setMessage("Laden...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setInverseBackgroundForced(true);

        progress.setCancelable(false);
        try {
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports every stored beacon sighting from getBeacon to a text file named from the current
     * time plus "_ilomaBeacon.txt". Storage permissions are requested through Dexter; with all
     * granted, an empty table gives the "Keine Daten gefunden" toast instead of a file, and a
     * permanent denial of any permission opens showSettingsDialog. The rationale callback
     * continues the request without showing an explanation, and onSameThread delivers the
     * callbacks on the calling thread.
     */
    private void writeDataPermission() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        Dexter.withContext(this)
                .withPermissions(PERMISSIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // check if all permissions are granted
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {

                            List<MyBeaconModel> beaconList = dbHelper.getBeacon();
                            if (beaconList.size() > 0) {
                                String fileName = CommonUtils.getDateTime(System.currentTimeMillis(), IlomaApp.myDateFormat) + "_ilomaBeacon.txt";
                                writeToFile(fileName, beaconList);
                            } else {
                                Toast.makeText(DeviceListActivity.this, "Keine Daten gefunden", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // check for permanent denial of any permission
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten! ", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();
    }

    /**
     * Same permission flow as writeDataPermission, but exports the upload-log rows from
     * getUpdateBeaconList to a file ending in "_uploadBeaconLog.txt". An exception while reading
     * them is logged and treated as an empty list, so the user then sees "Keine Daten gefunden".
     */
    private void logDataPermission() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        Dexter.withContext(this)
                .withPermissions(PERMISSIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // check if all permissions are granted
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {

                            List<MyBeaconModel> beaconList;
                            try {
                                beaconList = dbHelper.getUpdateBeaconList();
                            } catch (Exception e) {
                                beaconList = new ArrayList<>();
                                e.printStackTrace();
                            }
                            if (beaconList.size() > 0) {
                                String fileName = CommonUtils.getDateTime(System.currentTimeMillis(), IlomaApp.myDateFormat) + "_uploadBeaconLog.txt";
                                writeUploadLog(fileName, beaconList);
                            } else {
                                Toast.makeText(DeviceListActivity.this, "Keine Daten gefunden", Toast.LENGTH_SHORT).show();
                            }

                        }

                        // check for permanent denial of any permission
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten! ", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();
    }

    /**
     * Lets the user open this app's details page in the system settings, where permanently denied
     * permissions can still be granted; Cancel only closes the dialog.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 101);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Writes the sightings export in one of two ways by API level. From Android 11 a Downloads
     * entry is created through MediaStore and written via the content resolver, then saveReport
     * writes a second copy into the app's own files directory, shows the toast and opens that
     * copy. Below Android 11 the file goes straight into the public Downloads directory and is
     * opened from there. Each row is written after a newline, so a list of 2 gives the count line,
     * the header and 2 rows with no newline at the end.
     */
    private void writeToFile(String fileName, List<MyBeaconModel> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.e(classTag, "FileSave Android 11 Above : ");
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // insert returns the Uri of the new Downloads entry, which is opened for writing right
            // below.
            Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            try {
                OutputStream fos = contentResolver.openOutputStream(uri);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                myOutWriter.write("No of Records : " + data.size());
                myOutWriter.write("\n");
                myOutWriter.write("Date          MAC Address         Major      Minor      RSSI      Distance      Latitude      Longitude      Accuracy");

                // Fields follow the header's order (time, MAC, major, minor, RSSI, distance,
                // latitude, longitude, accuracy), separated by six spaces each.
                for (MyBeaconModel beacon : data) {
                    myOutWriter.write("\n");
                    myOutWriter.write(beacon.getBeaconTime() + "      " + beacon.getBeaconMac() + "      " + beacon.getBeaconMajor() + "      " +
                            beacon.getBeaconMinor() + "      " + beacon.getBeaconRSSI() + "      " + beacon.getBeaconDistance() + "      " + beacon.getBeaconLat() + "      " +
                            beacon.getBeaconLong() + "      " + beacon.getBeaconAccuracy());
                }

                // Closing the writer flushes its buffered text into the stream. An exception on
                // this path is only printed, with no toast, and saveReport is then skipped.
                myOutWriter.close();
                fos.flush();
                fos.close();
                saveReport(fileName, data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Writing the public Downloads directory directly depends on the storage permissions
            // requested by the caller; any failure is shown in a toast with the exception message.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            root = new File(root, fileName);

            try {

                FileOutputStream fOut = new FileOutputStream(root);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write("No of Records : " + data.size());
                myOutWriter.write("\n");
                myOutWriter.write("Date          MAC Address         Major      Minor      RSSI      Distance      Latitude      Longitude      Accuracy");
                for (MyBeaconModel beacon : data) {
                    myOutWriter.write("\n");
                    myOutWriter.write(beacon.getBeaconTime() + "      " + beacon.getBeaconMac() + "      " + beacon.getBeaconMajor() + "      " +
                            beacon.getBeaconMinor() + "      " + beacon.getBeaconRSSI() + "      " + beacon.getBeaconDistance() + "      " + beacon.getBeaconLat() + "      " +
                            beacon.getBeaconLong() + "      " + beacon.getBeaconAccuracy());
                }
                myOutWriter.close();
                fOut.close();
                Toast.makeText(this, "Gespeichert", Toast.LENGTH_LONG).show();
                CommonUtils.openFile(this, root);
            } catch (Exception e) {
                Log.e(classTag, "FileSave Exception : " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "FileNotFoundException : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the same count line, header and rows into the Downloads folder under
     * getExternalFilesDir, which belongs to the app, then shows "Gespeichert" and opens the file
     * through CommonUtils.openFile. On Android 11 and later this copy is the one the user sees
     * opened after an export.
     */
    void saveReport(String fileName, List<MyBeaconModel> data) {
        File root = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        root = new File(root, fileName);

        try {

            FileOutputStream fOut = new FileOutputStream(root);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write("No of Records : " + data.size());
            myOutWriter.write("\n");
            myOutWriter.write("Date          MAC Address         Major      Minor      RSSI      Distance      Latitude      Longitude      Accuracy");

            for (MyBeaconModel beacon : data) {
                myOutWriter.write("\n");
                myOutWriter.write(beacon.getBeaconTime() + "      " + beacon.getBeaconMac() + "      " + beacon.getBeaconMajor() + "      " +
                        beacon.getBeaconMinor() + "      " + beacon.getBeaconRSSI() + "      " + beacon.getBeaconDistance() + "      " + beacon.getBeaconLat() + "      " +
                        beacon.getBeaconLong() + "      " + beacon.getBeaconAccuracy());
            }

            myOutWriter.close();
            fOut.close();
            Toast.makeText(this, "Gespeichert", Toast.LENGTH_LONG).show();
            CommonUtils.openFile(this, root);
        } catch (Exception e) {
            Log.e(classTag, "FileSave Exception : " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "FileNotFoundException : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload-log counterpart of writeToFile, with the same split by API level and, on Android 11
     * and later, the same second copy written through saveUpdateReport. Each row holds
     * getBeaconID, getBeaconTime and getBeaconMajor under the headers ID, TIME and DEC; the time
     * is followed by five spaces instead of six.
     */
    private void writeUploadLog(String fileName, List<MyBeaconModel> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.e(classTag, "FileSave Android 11 Above : ");
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            try {
                OutputStream fos = contentResolver.openOutputStream(uri);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                myOutWriter.write("No of Records : " + data.size());
                myOutWriter.write("\n");
                myOutWriter.write("ID          TIME                        DEC      ");

                for (MyBeaconModel beacon : data) {
                    myOutWriter.write("\n");
                    myOutWriter.write(beacon.getBeaconID() + "      " + beacon.getBeaconTime() + "     " + beacon.getBeaconMajor() + "      ");
                }

                myOutWriter.close();
                fos.flush();
                fos.close();
                saveUpdateReport(fileName, data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            root = new File(root, fileName);

            try {

                FileOutputStream fOut = new FileOutputStream(root);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write("No of Records : " + data.size());
                myOutWriter.write("\n");
                myOutWriter.write("ID          TIME                        DEC      ");
                for (MyBeaconModel beacon : data) {
                    myOutWriter.write("\n");
                    myOutWriter.write(beacon.getBeaconID() + "      " + beacon.getBeaconTime() + "     " + beacon.getBeaconMajor() + "      ");
                }
                myOutWriter.close();
                fOut.close();
                Toast.makeText(this, "Gespeichert", Toast.LENGTH_LONG).show();
                CommonUtils.openFile(this, root);
            } catch (Exception e) {
                Log.e(classTag, "FileSave Exception : " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "FileNotFoundException : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the upload-log export into the app's own Downloads folder and opens it, as saveReport
     * does for the sightings export.
     */
    void saveUpdateReport(String fileName, List<MyBeaconModel> data) {
        File root = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        root = new File(root, fileName);

        try {

            FileOutputStream fOut = new FileOutputStream(root);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write("No of Records : " + data.size());
            myOutWriter.write("\n");
            myOutWriter.write("ID          TIME                        DEC      ");

            for (MyBeaconModel beacon : data) {
                myOutWriter.write("\n");
                myOutWriter.write(beacon.getBeaconID() + "      " + beacon.getBeaconTime() + "     " + beacon.getBeaconMajor() + "      ");
            }

            myOutWriter.close();
            fOut.close();
            Toast.makeText(this, "Gespeichert", Toast.LENGTH_LONG).show();
            CommonUtils.openFile(this, root);
        } catch (Exception e) {
            Log.e(classTag, "FileSave Exception : " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "FileNotFoundException : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks the user to turn location services on; the dialog cannot be closed by tapping outside
     * or pressing Back, only by its two buttons.
     */
    private void promptForLocation() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.location_services_disabled))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                    // The settings screen is started from the application context, which is not an
                    // activity, so FLAG_ACTIVITY_NEW_TASK is required. Returning from it triggers
                    // onResume, which checks location again.
                    Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    locationSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(locationSettingsIntent);
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> locationDialog.dismiss());

        locationDialog = dialogBuilder.create();
        locationDialog.show();
    }

    /**
     * Dismissing and dropping the prompt here keeps its window from outliving the visible
     * activity; the next onResume builds a new one if location is still off.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (locationDialog != null) {
            if (locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
            locationDialog = null;
        }

    }

    /**
     * Restarts location updates and then starts the beacon scan, fetching the accepted list first
     * when online. It runs from onResume and again whenever Bluetooth turns on, so each step has
     * to tolerate being repeated.
     */
    public void startBeaconScanNLocation() {
        Log.e(classTag, "startBeaconScanNLocation : ");
        if (listener != null) {
            try {
                // Removing the old registration first keeps repeated calls from stacking
                // listeners; an exception from removeUpdates is only logged.
                locationManager.removeUpdates(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        listener = new MyLocationListener();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        // With enabledOnly set to true, only an enabled provider matching the criteria is
        // returned, or null when none is. isEmpty covers null, in which case no updates are
        // requested but the beacon fetch and scan below still start.
        String provider = locationManager.getBestProvider(criteria, true);

        if (!TextUtils.isEmpty(provider)) {
            // The "seconds" preference is in seconds and becomes the minimum time between updates
            // in milliseconds: a stored 10 gives 10000 ms. A minDistance of 0 means time alone
            // limits how often updates arrive.
            long minTime = TimeUnit.SECONDS.toMillis(
                    userPrefs.getInt("seconds", GlobalConstants.SECONDS_DEFAULT));
            long minDistance = 0L;

            // Either fine or coarse access is enough. When both are missing the method returns
            // here, so neither the beacon fetch nor the scan below starts on this call.
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.device_list_activity_toast_no_permission) + "Location", Toast.LENGTH_LONG).show();
                return;
            }
            locationManager.requestLocationUpdates(provider,
                    minTime,
                    minDistance,
                    listener);
        }
        try {
            // When online the scan is started from the response handlers of getAcceptedBeaconIDs,
            // after the list is refreshed. Offline, or if the request throws, scanning starts
            // straight away with the list loaded in onResume.
            if (CommonUtils.isInternetOn(this)) {
                getAcceptedBeaconIDs();
            } else {
                startBleScanning();
            }
        } catch (Exception e) {
            e.printStackTrace();
            startBleScanning();
        }
    }

    /**
     * Starts scanning only with a present and enabled Bluetooth adapter: the adapter is attached
     * to the list, scanLeDevice(true) runs on the executor, and the shared BeaconScanCallback is
     * switched to foreground mode and given the adapter. With Bluetooth off the app's Bluetooth
     * dialog is shown when one exists and is not already showing; its callback does nothing, and
     * scanning resumes when the broadcast receiver sees STATE_ON.
     */
    private void startBleScanning() {
        // Reads serverBeaconList, which onResume sets before any path reaches this method.
        Log.d("Rob", "startBleScanning : " + IlomaApp.serverBeaconList.size());

        if (blAdapter != null && blAdapter.isEnabled()) {
            deviceListUI.setAdapter(listAdapter);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(true);

                }
            });
            Log.d(classTag, "startBleScanning");
            // setInBackground(false) undoes the flag that onPause sets on the same shared callback
            // instance.
            BeaconScanCallback.getBeaconScanCallbackInstance(this).setInBackground(false);
            BeaconScanCallback.getBeaconScanCallbackInstance(this).setListAdapter(listAdapter);


        } else {

            if (IlomaApp.mBluetoothDialog != null && !IlomaApp.mBluetoothDialog.isShowing()) {
                Utility.INSTANCE.bluetoothDialog(this, new AlertDialogCallback<String>() {
                    @Override
                    public void alertDialogCallback(String ret) {
                    }
                });
            }

        }
    }

    /**
     * Only onLocationChanged does work; the provider and status callbacks are left empty.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            Log.d(classTag, "Lat: " + location.getLatitude() + "--- Long: " + location.getLongitude());
            LocationTracker locationTracker = LocationTracker.getInstance();
            // The GPS menu icon becomes visible on the first fix; gpsLocation is null until the
            // options menu exists, so early fixes skip this.
            if (gpsLocation != null) {
                gpsLocation.setVisible(true);
            }
            // LocationTracker decides whether the fix counts as a new position; only then are
            // devices updated and postMobilePhone called.
            if (locationTracker.handleLocationUpdate(location)) {
                // location update was major enough to traverse the tracker...
                if (DeviceManager.getInstance() == null) {
                    // Without a DeviceManager instance there are no devices to update, and
                    // postMobilePhone is skipped as well.
                    return;
                }
                CurrentLocation currentLocation = locationTracker.getCurrentLocation();
                //update each device with the new Location
                for (Device device : DeviceManager.getInstance().getDevices()) {
                    // Only accepted devices whose expiration time is still above half the
                    // configured timeout get the new position.
                    if (device.isAccepted() && shouldFollowUp(device)) {
                        device.setLocation(currentLocation);
                    }
                }

                postMobilePhone(currentLocation);

            }
        }

        /**
         * When "send_mobile_as_vehicle" is on, builds an accepted Device named "mobilePhone" whose
         * id is the phone's id from TelephonyManagerHelper, or an empty string when that is null.
         * The object is not stored in any field here.
         */
        void postMobilePhone(CurrentLocation currentLocation) {
            userPrefs = getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
            if (userPrefs.getBoolean("send_mobile_as_vehicle", false)) {
                String deviceId;
                if (TelephonyManagerHelper.getDeviceId(getApplicationContext()) != null) {
                    deviceId = TelephonyManagerHelper.getDeviceId(getApplicationContext());
                } else {
                    deviceId = "";
                }

                Device d = new Device(deviceId, "mobilePhone", null, DeviceListActivity.this);
                d.setAccepted(true);
            }
        }

        /**
         * Indicates if the location of the given device should be updated.
         * This is the case if its expiration time is greater than half of the
         * configured timeout.
         *
         * @return boolean     Flag indicating if the device location should be updated.
         */
        public boolean shouldFollowUp(Device device) {
            // The timeout is divided as an int before it becomes a double: the default 30 gives
            // 15.0 and 31 also gives 15.0, so a device with expiration time 16 is followed up and
            // one with 15 is not.
            double followUpTime = (getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE).getInt("timeout", 30) / 2);
            return (device.getExpirationTime() > followUpTime);
        }
    }

    /**
     * Marks the shared scan callback as backgrounded and, when a scan was ever started, stops the
     * low-latency scan. If "scan_in_background" is on, a new scan with the low-power settings and
     * the same callback starts; otherwise no scan runs until onResume starts one again.
     */
    protected void onPause() {
        super.onPause();
        if (BeaconScanCallback.getBeaconScanCallbackInstance(this) != null) {
            BeaconScanCallback.getBeaconScanCallbackInstance(this).setInBackground(true);

        }

        if (scanner != null) {
            // On Android 12 and later stopping or starting a scan requires BLUETOOTH_SCAN; without
            // it the method returns after a toast and makes no scan call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.device_list_activity_toast_no_permission) + " bluetooth", Toast.LENGTH_LONG).show();
                return;
            }
            scanner.stopScan(BeaconScanCallback.getBeaconScanCallbackInstance(this));
            SharedPreferences pref = getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
            if (pref.getBoolean("scan_in_background", false)) {
                scanner.startScan(null, backgroundSettings, BeaconScanCallback.getBeaconScanCallbackInstance(this));
                Log.d("DeviceListActivity", " StartScanInBackground");

            }
        }

    }

    /**
     * Stops the scan if one was started, removes the location updates and unregisters the
     * Bluetooth receiver registered in onCreate.
     */
    protected void onDestroy() throws SecurityException {
        super.onDestroy();
        Log.d(classTag, "The onDestroy() event");
        if (scanner != null) {
            scanLeDevice(false);
        }
        locationManager.removeUpdates(listener);
        locationManager = null;
        unregisterReceiver(bluetoothBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * when activity is created and options Menu is called
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // has_location stays hidden until a location fix arrives and work_time is hidden at all
        // times; add_device appears only for a username that is not blank after trim. The menu is
        // kept for updateCounter.
        getMenuInflater().inflate(R.menu.device_list_menu, menu);
        gpsLocation = menu.findItem(R.id.has_location);
        gpsLocation.setVisible(false);
        menu.findItem(R.id.add_device).setVisible(!username.trim().isEmpty());

        MenuItem menuWorkTime = menu.findItem(R.id.work_time);
        menuWorkTime.setVisible(false);
        this.menu = menu;

        return true;
    }

    /**
     * when user selects a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection. Crash-log and beacon uploads
        // check for internet first; an offline beacon upload also writes a failure line to the
        // upload log, while an offline crash-log upload only shows a toast.
        switch (item.getItemId()) {
            case R.id.work_time:
                startActivity(new Intent(this, WorkTimeActivity.class));
                return true;
            case R.id.add_device:
                startActivity(new Intent(this, ScanBeaconActivity.class));
                return true;
            case R.id.history:
                startActivity(new Intent(this, History.class));
                return true;
            case R.id.find_device:
                startActivity(new Intent(this, FindDeviceActivity.class));
                return true;
            case R.id.config:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.logout:
                logout();
                return true;
            case R.id.menuReport:
                writeDataPermission();
                return true;
            case R.id.menuUpLoadCrashlog:
                if (CommonUtils.isInternetOn(this)) {
                    updateCrashlog();
                } else {
                    Toast.makeText(getApplicationContext(), "Kein Internet", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menuUpdate:
                if (CommonUtils.isInternetOn(this)) {
                    updateBeacon();
                } else {
                    dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason :  No Internet");
                    Toast.makeText(getApplicationContext(), "Kein Internet", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menuUpdateLog:
                logDataPermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts every stored crash log to the server and deletes them all when the reply's result is
     * 0. With no logs only a toast appears and no request is sent. Failures of this request are
     * written as lines to the beacon upload log, the same table the beacon upload uses.
     */
    private void updateCrashlog() {
        List<MyCrashlogModel> crashList = dbHelper.getCrash();
        Log.d("updateCrashlog", "crashList size: " + crashList.size());

        if (crashList.size() > 0) {
            initProgressDialog();
            try {
                JSONArray crashArray = new JSONArray();
                String imei;
                // When TelephonyManagerHelper yields null, the sender field of each entry is an
                // empty string.
                if (TelephonyManagerHelper.getDeviceId(getApplicationContext()) != null) {
                    imei = TelephonyManagerHelper.getDeviceId(getApplicationContext());
                } else {
                    imei = "";
                }

                for (MyCrashlogModel crashlog : crashList) {
                    JSONObject crashObj = new JSONObject();
                    crashObj.put("crashID", crashlog.getId());
                    crashObj.put("message", crashlog.getMessage());

                    String dateTime = crashlog.getCrashTime();
                    crashObj.put("crashTime", dateTime);
                    crashObj.put("sender", imei);
                    crashArray.put(crashObj);
                }

                JSONObject jsonParams = new JSONObject();

                // The token is null when none was stored; Android's JSONObject.put with a null
                // value removes the key, so the request then carries no entraAccessToken field.
                SharedPreferences prefs = getSharedPreferences("Credentials", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
                String entraAccessToken = prefs.getString("entraAccessToken", null);


                jsonParams.put("account", account)
                        .put("user", username)
                        .put("password", password)
                        .put("crashLogs", crashArray)
                        .put("entraAccessToken", entraAccessToken);
                client.requestInsertLogs(this, jsonParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The string-body failure overload forwards to the JSON overload with a
                        // null body, so both kinds of failure share one handling path.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statustCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statustCode, headers, throwable, errorResponse);

                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(classTag, "updateCrashlog : " + throwable.getMessage());
                        // String.valueOf turns a null message into "null", so the contains check
                        // cannot throw; a message naming UnknownHostException is treated as no
                        // connection to the server.
                        if (String.valueOf(throwable.getMessage()).contains("UnknownHostException")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_not_able_to_connect_with_server), Toast.LENGTH_LONG).show();
                            dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason :  Not able to connect with server. Please check your internet connection if it has limited connectivity");
                        } else {
                            dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason : " + throwable.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("API Response", "Response: " + response.toString());
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Crash logs are deleted only when result is 0; any other result shows the
                        // server's message and keeps them for a later upload. A reply without
                        // "result" only closes the dialog.
                        if (response.has("result")) {
                            try {
                                if (response.getInt("result") == 0) {
                                    dbHelper.deleteCrashLogs();
                                    Toast.makeText(getApplicationContext(), "Log update erfolgreich", Toast.LENGTH_SHORT).show();
                                    Log.d("updateCrashlog", "onSuccess true : " + response.getString("message"));
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                    Log.d("updateCrashlog", "onSuccess false : " + response.getString("message"));
                                }
                            } catch (Exception e) {
                                progress.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (IOException | JSONException e) {
                // Building the JSON or starting the request failed: the dialog is closed and
                // nothing is sent or deleted.
                try {
                    progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Keine Logs vorhanden", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends every stored beacon sighting to the server in one request together with the login
     * credentials and the stored token; the sent rows are deleted in the reply handler, bounded by
     * lastSentId.
     */
    private void updateBeacon() {

        SharedPreferences prefs = getSharedPreferences("Credentials", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
        List<MyBeaconModel> beaconList = dbHelper.getBeacon();

        Log.d("Checking", "Beacon list size: " + beaconList.size());
        if (beaconList.size() > 0) {
            initProgressDialog();
            try {

                JSONArray beaconArray = new JSONArray();
                // Rows stored while the request is in flight get higher ids and are kept by the reply.
                final String lastSentId = beaconList.get(0).getBeaconID();
                String imei;
                if (TelephonyManagerHelper.getDeviceId(getApplicationContext()) != null) {
                    imei = TelephonyManagerHelper.getDeviceId(getApplicationContext());
                } else {
                    imei = "";
                }

                for (MyBeaconModel beacon : beaconList) {
                    JSONObject beaconObj = new JSONObject();

                    // The stored time stamp is in milliseconds and the server receives whole
                    // seconds: 1234567 becomes 1234.
                    long timestamp = beacon.getBeaconTimeStamp() / 1000L;

                    // Appending values
                    beaconObj.put("beacon", beacon.getBeaconMac());
                    // Every row is reported with status BEACON_FOUND. Latitude, longitude and
                    // speed are stored as strings and sent as numbers, and RSSI as an int, so each
                    // stored value has to parse.
                    beaconObj.put("status", BeaconStatus.BEACON_FOUND);
                    beaconObj.put("latitude", Double.parseDouble(beacon.getBeaconLat()));
                    beaconObj.put("longitude", Double.parseDouble(beacon.getBeaconLong()));
                    beaconObj.put("timestamp", timestamp);
                    beaconObj.put("speed", Double.parseDouble(beacon.getBeaconSpeed()));
                    beaconObj.put("rssi", Integer.parseInt(beacon.getBeaconRSSI()));
                    beaconObj.put("sender", imei);

                    beaconArray.put(beaconObj);
                }


                JSONObject jsonParams = new JSONObject();
                // As in updateCrashlog, a missing token leaves the entraAccessToken key out of the
                // request.
                String entraAccessToken = prefs.getString("entraAccessToken", null);


                jsonParams.put("account", account)
                        .put("user", username)
                        .put("password", password)
                        .put("beacons", beaconArray)
                        .put("entraAccessToken", entraAccessToken);

                client.requestUpdateBeacon(this, jsonParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(classTag, "localData throwable : " + throwable.getMessage());
                        // A failed request keeps all beacon rows; only a line describing the
                        // failure is added to the upload log.
                        if (String.valueOf(throwable.getMessage()).contains("UnknownHostException")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_not_able_to_connect_with_server), Toast.LENGTH_LONG).show();
                            dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason :  Not able to connect with server. Please check your internet connection if it has limited connectivity");
                        } else {
                            dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason : " + throwable.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("API Response", "Response: " + response.toString());
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // The sent beacon rows are deleted whenever the reply has a "result"
                        // field, whether it is 0 or not, and also when reading the reply throws.
                        // Only an HTTP failure or a reply without "result" leaves them for the
                        // next upload.
                        if (response.has("result")) {
                            try {
                                if (response.getInt("result") == 0) {
                                    dbHelper.deleteBeacon(lastSentId);
                                    dbHelper.insertBeaconUpLoad("Manual API Success");
                                    Toast.makeText(getApplicationContext(), "Beacon update erfolgreich", Toast.LENGTH_SHORT).show();
                                    Log.d("deviceListData", "onSuccess true : " + response.getString("message"));
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                    dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason : " + response.getString("message"));
                                    dbHelper.deleteBeacon(lastSentId);
                                    Log.d("deviceListData", "onSuccess false : " + response.getString("message"));
                                }
                            } catch (Exception e) {
                                progress.dismiss();
                                dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason : " + e.getMessage());
                                dbHelper.deleteBeacon(lastSentId);
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (IOException | JSONException e) {
                // If building the JSON or starting the request fails, the failure is logged and
                // the no-argument deleteBeacon overload is called, not the id-bounded one used in
                // the reply handler.
                try {
                    dbHelper.insertBeaconUpLoad("Manual Upload Failed Reason : " + e.getMessage());
                    dbHelper.deleteBeacon();
                    progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_beacons_to_update), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Activates the Bluetooth scan or stops it.
     *
     * @param enable Flag indicating if the Bluetooth scan should be started or stopped.
     */
    public void scanLeDevice(final boolean enable) {

        if (enable) {
            // The scanner is fetched again on each start, and the stop branch uses the one from
            // the last start. From startBleScanning this runs on the executor thread, from
            // onDestroy on the main thread.
            scanner = blAdapter.getBluetoothLeScanner();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.e("KLH ", "Keine Bluetoothpermission");
                return;
            }
            // Stopping the shared callback first lets a restart reuse it: Android refuses to start
            // a scan with a callback that is already registered.
            scanner.stopScan(BeaconScanCallback.getBeaconScanCallbackInstance(this));

            try {
                // A null filter list reports every advertisement, so no filtering happens at the
                // scanner level.
                scanner.startScan(null, foregroundSettings, BeaconScanCallback.getBeaconScanCallbackInstance(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            scanner.stopScan(BeaconScanCallback.getBeaconScanCallbackInstance(this));
        }
    }

    /**
     * Saves the device with the current time in seconds to the history table; a return value of 1
     * from createOrUpdateDevice is logged as an update and any other value as an addition.
     */
    public void addDeviceToHistory(Device device, boolean trackedInBackground) {
        HistoryDevice hDev = new HistoryDevice(
                device.getDeviceName(),
                device.getDeviceId(),
                System.currentTimeMillis() / 1000);
        int added = dbHelper.createOrUpdateDevice(hDev);
        Log.i("DeviceHistory", device.toString() + (added == 1 ? " updated " : " added ")
                + " and it was in"
                + (trackedInBackground ? " background" : " foreground"));
    }

    /**
     * Shows the number of listed devices as the title of the device_counter menu item. It is
     * called from every adapter notifyDataSetChanged and needs the menu created in
     * onCreateOptionsMenu.
     */
    public void updateCounter() {
        MenuItem counter = menu.findItem(R.id.device_counter);
        counter.setTitle(String.valueOf(listAdapter.getCount()));
    }

    /**
     * Asks for confirmation before logging out; the Cancel button leaves every setting and job as
     * it was.
     */
    public void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.work_time_activity_logout_dialog_message))
                .setTitle(getString(R.string.logout_title));

        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences userPrefs = getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userPrefs.edit();
                // Resets the scan and upload intervals to their defaults and turns auto-login off,
                // then clears the login flag in the separate "isLogin" file.
                editor.putInt("beaconInterval", GlobalConstants.BEACON_DEFAULT);
                editor.putInt("beaconUploadInterval", GlobalConstants.BEACON_UPLOAD_DEFAULT);
                editor.putBoolean("autoLoginEnabled", false);
                editor.apply();

                SharedPreferences isLoginPref = getSharedPreferences("isLogin", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = isLoginPref.edit();
                editor1.putBoolean("isLogin", false);
                editor1.apply();
                // Stops job id 1, the one scheduled in onCreate, and cancels every WorkManager
                // request of the app.
                Utility.stopMyJob(DeviceListActivity.this, 1);
                WorkManager.getInstance().cancelAllWork();

                // NEW_TASK with CLEAR_TASK replaces the whole back stack with LoginActivity, so
                // Back cannot return to this screen.
                startActivity(new Intent(DeviceListActivity.this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reacts to Bluetooth adapter state broadcasts. Turning on reruns location set-up and
     * scanning; turning off first makes sure the app may draw overlays, then shows the app's
     * Bluetooth dialog, whose callback reruns the same start-up path. Intermediate states such as
     * turning on or turning off match no case and are ignored.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // ERROR is the fallback when the extra is missing, and it matches neither case
                // below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Without overlay permission the user is sent to the overlay settings for
                        // this package, with request code 1234, instead of seeing the Bluetooth
                        // dialog.
                        if (!Settings.canDrawOverlays(DeviceListActivity.this)) {
                            Intent mSettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(mSettingsIntent, 1234);
                        } else {
                            if (IlomaApp.mBluetoothDialog != null && !IlomaApp.mBluetoothDialog.isShowing()) {
                                Utility.INSTANCE.bluetoothDialog(DeviceListActivity.this, new AlertDialogCallback<String>() {
                                    @Override
                                    public void alertDialogCallback(String ret) {
                                        startBeaconScanNLocation();
                                    }
                                });
                            }

                        }

                        break;
                    case BluetoothAdapter.STATE_ON:
                        // With Bluetooth back on, the location listener, the server fetch and the
                        // scan are all started again.
                        startBeaconScanNLocation();
                        break;
                }
            }
        }
    };

    public MyListAdapter getListAdapter() {
        return listAdapter;
    }

    /** Requests the accepted beacons from the server and starts the BLE scan afterwards */
    private void getAcceptedBeaconIDs() throws IOException {
        Log.d("BecansEntra", "Request made with username: " + username);
        // The spinner shown here is closed by whichever response handler runs.
        initProgressDialog();

        // The token is read from the "Credentials" file and is null when none was stored.
        SharedPreferences prefs = getSharedPreferences("Credentials", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE);
        String entraAccessToken = prefs.getString("entraAccessToken", null);

        client.getBeacons(this, account, username, password, entraAccessToken, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progress.dismiss();

                // Parsing and the database writes run on a new single-thread executor so the main
                // thread is not blocked; startBleScanning is posted back to the UI thread because
                // it touches views.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                executor.execute(() -> {
                    try {
                        Log.d("BecansEntra", "Response: " + response.toString(2));

                        // Response Handling
                        if (response.has("result") && response.getInt("result") == 0) {
                            JSONArray beaconArray = response.getJSONArray("beacons");

                            dbHelper.insertAcceptBeacons(beaconArray);

                            IlomaApp.serverBeaconList = dbHelper.getAcceptedBeacon();
                            Log.d("RobinBecaon", "Retrieved beacons from DB: " + IlomaApp.serverBeaconList.toString());

                        }

                        // Ensuring UI updates run on the main thread
                        runOnUiThread(() -> startBleScanning());

                    } catch (Exception e) {
                        // A parse or database error still starts the scan, with whatever
                        // serverBeaconList holds at that moment.
                        runOnUiThread(() -> startBleScanning());
                        Log.d(classTag, "localData Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                // The thread ends once this task has run.
                executor.shutdown();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On a network or HTTP failure the scan starts at once with the stored list,
                // before the error toast is shown.
                progress.dismiss();
                startBleScanning();
                Log.d(classTag, "localData throwable: " + throwable.getMessage());

                if (String.valueOf(throwable.getMessage()).contains("UnknownHostException")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_not_able_to_connect_with_server), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Konnte keine Verbindung zum Server aufbauen: ." + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        });

    }

    /**
     * Compares the device id case-insensitively with each accepted beacon id, so "ab12" matches
     * "AB12". On a match the device is marked accepted and true is returned; with no match,
     * including an empty list, the method returns false and leaves the device's accepted flag as
     * it was.
     */
    public boolean isDeviceAccepted(Device device) {
        String deviceId = device.getDeviceId();
        if(IlomaApp.serverBeaconList.size() > 0) {
            for (AcceptedBeacon acceptedBeacon : IlomaApp.serverBeaconList) {
                if (deviceId.equalsIgnoreCase(acceptedBeacon.getId())) {
                    device.setAccepted(true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the server's name for the device, or null when its id is not in serverBeaconList.
     * isDeviceAccepted walks the list once, and the loop walks it a second time to fetch the
     * matching entry.
     */
    public String getServerNameForDevice(Device device) {
        //if device is allready an accepted one then update it from the list, otherwise check if the current device is an accepted one...
        if (isDeviceAccepted(device) && IlomaApp.serverBeaconList.size() > 0) {
            for (AcceptedBeacon acceptedBeacon : IlomaApp.serverBeaconList ) {
                    if (device.getDeviceId().equalsIgnoreCase(acceptedBeacon.getId())) {
                        device.setAccepted(true);
                        return acceptedBeacon.getName();
                    }
            }
        }
        return null;
    }

    /**
     * Same lookup as getServerNameForDevice, returning the server's description, or null when no
     * entry matches.
     */
    public String getServerDescriptionForDevice(Device device) {
        if (isDeviceAccepted(device) && IlomaApp.serverBeaconList.size() > 0) {
            for (AcceptedBeacon acceptedBeacon : IlomaApp.serverBeaconList) {
                if (device.getDeviceId().equalsIgnoreCase(acceptedBeacon.getId())) {
                    device.setAccepted(true);
                    return acceptedBeacon.getDescription();
                }
            }
        }
        return null;
    }


    /**
     * Adapter class for collection of all mirrored devices
     */
    public class MyListAdapter extends BaseAdapter {
        /**
         * The rows shown in the list; addDevice keeps each device id in it at most once, compared
         * case-insensitively.
         */
        private final ArrayList<Device> devices = new ArrayList<>();
        /**
         * Taken from the activity when the adapter is built in onCreate, after setContentView.
         */
        private final LayoutInflater inflater = getLayoutInflater();

        /**
         * lets user add a device
         *
         * @param device - device to be added
         */
        public void addDevice(Device device) {
            // Adds the device only when no listed device has the same id ignoring case, and only
            // when it is accepted or "show_all_devices" is on. Every call, including duplicates
            // and filtered devices, still writes the device to history and refreshes the list and
            // the counter.
            boolean doesDeviceExist = false;
            System.out.print(device.toString());
            for (Device d : devices) {
                if (d.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                    doesDeviceExist = true;
                }
            }
            if (!doesDeviceExist) {
                if (device.isAccepted() || getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE).getBoolean("show_all_devices", false)) {
                    devices.add(device);
                    Log.d("RobinAdapter", "Device added: " + device.getDeviceName() + " (ID: " + device.getDeviceId() + ")");

                }
                if (LocationTracker.getInstance().hasCurrentLocation() && device.isAccepted()) {
                    LocationTracker.getInstance().getCurrentLocation();
                }
            }
            addDeviceToHistory(device, false);
            notifyDataSetChanged();
        }

        /**
         * lets user remove a device
         *
         * @param device - device to be removed
         */
        public void removeDevice(Device device) {
            // Matches through Device equality rather than by id as addDevice does, and refreshes
            // only when something was removed.
            if (devices.contains(device)) {
                devices.remove(device);
                listAdapter.notifyDataSetChanged();
            }
        }

        /**
         * gets the device at given position
         */
        public Device getDevice(int position) {
            return devices.get(position);
        }

        /**
         * clear list of devices
         */
        public void clearList() {
            // Does not notify the list; the caller has to call notifyDataSetChanged for the view
            // and the counter to update.
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A new row is inflated without a parent and tags itself, so a recycled view's tag is
            // that same view; the cast requires listitem_device to have a RelativeLayout root.
            if (convertView == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                view.setTag(view);
            } else {
                view = (RelativeLayout) convertView.getTag();
            }

            TextView deviceNameTV = view.findViewById(R.id.device_name);
            TextView deviceDescriptionTV = view.findViewById(R.id.device_description);
            TextView deviceAddressTV = view.findViewById(R.id.device_id);
            TextView deviceRssiTV = view.findViewById(R.id.device_rssi);
            Device device  = devices.get(position);

            // Accepted devices show the server's name in green and the server's description;
            // otherwise, with "show_all_devices" on, the scanned name in black and no description.
            // In both cases the id is shown only when "show_adresses" is on.
            if (device.isAccepted()) {
                deviceNameTV.setText(getServerNameForDevice(device));
                if (getSharedPreferences("Setttings", MODE_PRIVATE).getBoolean("show_adresses", false)) {
                    deviceAddressTV.setText(device.getDeviceId());
                } else {
                    deviceAddressTV.setText("");
                }
                deviceDescriptionTV.setText(getServerDescriptionForDevice(device));
                deviceNameTV.setTextColor(Color.parseColor("#008800"));
            } else if (getSharedPreferences("Setttings", MODE_PRIVATE).getBoolean("show_all_devices", false)) {
                deviceNameTV.setText(device.getDeviceName());
                deviceNameTV.setTextColor(Color.parseColor("#000000"));
                deviceDescriptionTV.setText("");

                if (getSharedPreferences("Setttings", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MODE_PRIVATE : Context.MODE_PRIVATE).getBoolean("show_adresses", false)) {
                    deviceAddressTV.setText(device.getDeviceId());
                } else {
                    deviceAddressTV.setText("");
                }

            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every data change also refreshes the device counter in the toolbar menu.
            super.notifyDataSetChanged();
            updateCounter();
        }
    }

}

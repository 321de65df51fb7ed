/*
 * Runs a BLE scan of about three seconds, keeps the latest RSSI per device address, and, if the
 * strongest reading is above -75 dBm, asks the server through BeaconWSClient whether that beacon
 * may be added. The scan button toggles isScanning, and scanBeacon starts the scanner and a
 * ScanTask thread. The ScanCallback fills the beacons list, and ScanTask polls isScanning every
 * 100 ms so that a cancel or onPause ends the scan early. When the window ends, the UI thread
 * picks the beacon, shows its id and, on server result 1, opens AddDeviceActivity with that id.
 */
package vellemex.beaconprototype.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONObject;

public class ScanBeaconActivity extends AppCompatActivity {

    /**
     * Intent extra key under which AddDeviceActivity receives the chosen beacon id.
     */
    public final static String ADDRESS_WITH_LOWEST_RSSI = "ADDRESS_WITH_LOWST_RSSI";

    TextView beaconStatus;
    ProgressBar progressBar;
    /**
     * One entry per address, updated in place with the latest RSSI. It is emptied when a scan
     * starts, so only beacons seen in that scan count.
     */
    List<Beacon> beacons;
    BluetoothLeScanner scanner;
    TextView scanBeaconTV;
    BluetoothAdapter blAdapter;
    Beacon beaconWithLowestRssi;
    /**
     * isScanning is the cancel signal read by the ScanTask thread; isFetching gates the server
     * request and is cleared on response or dialog cancel.
     */
    volatile boolean isScanning, isFetching;
    BluetoothManager blManager;
    Button scanButton;
    /**
     * Low-latency mode scans continuously, giving the most readings within the short three-second
     * window.
     */
    private ScanSettings foregroundSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    private Thread scanThread;
    BeaconWSClient client;
    ProgressDialog progress;

    ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Colons are stripped, the same id format that LocateActivity compares against.
            String deviceId = result.getDevice().getAddress().replaceAll(":", "");
            if (TextUtils.isEmpty(deviceId)) return;
            Beacon beacon = new Beacon();
            beacon.deviceId = deviceId;
            beacon.rssi = result.getRssi();
            // A known address gets its RSSI replaced; a new one is appended.
            int position = beaconExists(beacon);
            if (position >= 0)
                renewRssi(position, result.getRssi());
            else
                beacons.add(beacon);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_beacon);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.scan_beacon_activity_action_bar_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        scanBeaconTV = findViewById(R.id.scan_beacon_tv);
        progressBar = findViewById(R.id.progressBar);
        scanButton = findViewById(R.id.scan_button);
        beaconStatus = findViewById(R.id.beacon_status);
        beaconStatus.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        beacons = new ArrayList<>();
        isScanning = false;
        initProgressDialog();
        client = new BeaconWSClient(this);
        blManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        blAdapter = blManager.getAdapter();
        if (blAdapter == null) {
            Toast.makeText(this, getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // Scan permission missing, the scan cannot be stopped
                return;
            }
            scanner.stopScan(callback);
        }
        isScanning = false;
    }

    public void scanBeacon(View view) {
        // A second press only clears the flag; ScanTask sees this within 100 ms and stops the
        // scanner on the UI thread.
        if (!isScanning) {
            isScanning = true;
            scanButton.setText(getText(R.string.btn_cancel));
            scanBeaconTV.setText(getString(R.string.scan_beacon_activity_scan_beacon_tv_do_not_remove));
            beacons.clear();
            // With Bluetooth off or absent, no scanner or thread starts, yet the button now reads
            // Cancel, so the next press just resets it.
            if (blAdapter != null && blAdapter.isEnabled()) {
                scanner = blAdapter.getBluetoothLeScanner();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                // A null filter list reports every advertising device.
                scanner.startScan(null, foregroundSettings, callback);
                scanThread = new Thread(new ScanTask());
                scanThread.start();
            }
            progressBar.setVisibility(View.VISIBLE);
        } else {
            isScanning = false;
            scanButton.setText(getText(R.string.scan_beacon_activity_scan_btn_text_scan));
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The field is cleared so the next scan builds a fresh thread.
        if (scanThread != null) {
            if (!scanThread.isInterrupted())
                scanThread.interrupt();
            scanThread = null;
        }
    }

    private class ScanTask implements Runnable {
        public void run() {
            // 30 ticks of 100 ms make a scan window of about 3 s.
            for (int i = 0; i < 30; i++) {
                if (!isScanning) {
                    ScanBeaconActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanner.stopScan(callback);
                            scanBeaconTV.setText(getString(R.string.scan_beacon_activity_scan_beacon_tv_place_the_beacon));
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only cuts one sleep short; the loop keeps counting toward 30.
                    e.printStackTrace();
                }
            }
            ScanBeaconActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    isScanning = false;
                    // The token is null when none was stored, and it is passed on as is.
                    String entraAccessToken = getSharedPreferences("Credentials", Context.MODE_PRIVATE).getString("entraAccessToken", null);
                    scanner.stopScan(callback);
                    progressBar.setVisibility(View.INVISIBLE);
                    // From readings of -82 and -64, the -64 beacon is chosen.
                    beaconWithLowestRssi = getBeaconWithLowestRssi();

                    // -70 passes and -80 fails; an empty list gives null and lands in the else
                    // branch.
                    if (beaconWithLowestRssi != null && !beaconWithLowestRssi.deviceId.equals("") && beaconWithLowestRssi.rssi > -75) {
                        beaconStatus.setText(getString(R.string.scan_beacon_activity_beacon_status_tv_beacon_found));
                        beaconStatus.setVisibility(View.VISIBLE);

                        scanBeaconTV.setText(beaconWithLowestRssi.deviceId);
                        if (!isFetching) {
                            progress.show();
                            isFetching = true;
                            try {
                                // The request is asynchronous; the handler below runs when the
                                // server answers.
                                client.checkBeacon(ScanBeaconActivity.this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(), LoginUserInfoHelper.getPassword(), entraAccessToken, formatAddressForServer(beaconWithLowestRssi.deviceId), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        // The dialog is hidden and the flag cleared before
                                        // parsing, so a reply without "result" still ends the
                                        // wait.
                                        progress.hide();
                                        isFetching = false;
                                        super.onSuccess(statusCode, headers, response);
                                        // Only handle responses that contain the property "result"
                                        if (response.has("result")) {
                                            try {
                                                System.out.println(response.getInt("result") + " Statuscode " + beaconWithLowestRssi.rssi);
                                                // If property result == 1, the user is redirected to the AddDeviceActivity with the Beacon's ID
                                                if (response.getInt("result") == 1) {

                                                    startActivity(new Intent(ScanBeaconActivity.this, AddDeviceActivity.class)
                                                            .putExtra(ADDRESS_WITH_LOWEST_RSSI, beaconWithLowestRssi.deviceId));
                                                }
                                                // If property result == -2, the beacon already exists and the button text is changed to scan again
                                                else if (response.getInt("result") == -2) {
                                                    beaconStatus.setText(getString(R.string.error_this_beacon_already_exists));
                                                    scanButton.setText(getText(R.string.scan_beacon_activity_scan_btn_text_scan));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //Beacon was not found or rssi not sufficient
                        if (beaconWithLowestRssi != null)
                            System.out.println(beaconWithLowestRssi.rssi + "RSSI");
                        beaconStatus.setText(getString(R.string.error_no_beacon_was_found));
                        beaconStatus.setVisibility(View.VISIBLE);
                        //reset scan button
                        scanBeaconTV.setText(getString(R.string.scan_beacon_activity_scan_beacon_tv_place_the_beacon));
                        scanButton.setText(getString(R.string.scan_beacon_activity_scan_btn_text_scan));
                    }
                }
            });
        }
    }

    public void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.scan_beacon_activity_progress_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // The Cancel button only dismisses the dialog and clears isFetching.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isFetching = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Linear search by deviceId that returns the index, or -1 when absent. indexOf finds the same
     * object because Beacon keeps the default identity equals.
     */
    public int beaconExists(Beacon b) {
        for (Beacon compareB : beacons)
            if (compareB.deviceId.equals(b.deviceId))
                return beacons.indexOf(compareB);
        return -1;
    }

    /**
     * No bounds check; position must come from beaconExists.
     */
    public void renewRssi(int position, int rssi) {
        beacons.get(position).rssi = rssi;
    }

    // Returns the beacon with the strongest signal
    public Beacon getBeaconWithLowestRssi() {
        // The comparison uses >, so the value nearest zero wins, e.g. -60 over -80; on ties the
        // earlier entry stays.
        if (beacons.size() > 0) {
            Beacon la = beacons.get(0);
            for (Beacon b : beacons) {
                if (b.rssi > la.rssi)
                    la = b;
            }
            return la;
        }
        return null;
    }

    public String formatAddressForServer(String unformattedAddress){
        // Ids from the scan callback already lack colons, so for them the result equals the input.
        return unformattedAddress.replaceAll(":", "");
    }

    /**
     * Scan entry holding the colon-free address and the last RSSI seen for it.
     */
    private class Beacon {
        public String deviceId;
        public int rssi;
    }
}

/*
 * Receives Bluetooth LE scan results, tries two AltBeacon layouts on each record and turns each
 * match into a tracked Device. Matches go through the shared DeviceManager and get the stored
 * timeout as their countdown. They are added to the activity's list adapter unless scanning runs
 * in the background, and are always passed to the activity's history. One instance is shared
 * through the static accessor, and its activity is swapped once the old one is destroyed.
 */
package vellemex.beaconprototype.Classes;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.SettingsActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

public class BeaconScanCallback extends ScanCallback {

    private DeviceListActivity activity;
    private DeviceListActivity.MyListAdapter listAdapter;
    private DeviceManager deviceManager;
    /**
     * While true, results skip the list adapter but still reach history, and a Device whose
     * countdown expires is not removed from the adapter.
     */
    private boolean inBackground = false;
    private static BeaconScanCallback beaconScanCallbackInstance = null;

    /**
     * Lazy singleton: the activity from the first call is kept until it is destroyed, e.g. when
     * the screen is recreated; the next activity that asks then takes its place.
     */
    public static BeaconScanCallback getBeaconScanCallbackInstance(DeviceListActivity activity){
        if (beaconScanCallbackInstance == null)
            beaconScanCallbackInstance = new BeaconScanCallback(activity);
        else if (beaconScanCallbackInstance.activity.isDestroyed()) {
            beaconScanCallbackInstance.activity = activity;
            beaconScanCallbackInstance.listAdapter = activity.getListAdapter();
        }
        return beaconScanCallbackInstance;
    }

    /**
     * Public, so callers can also build instances outside the shared one; each captures the
     * activity's current adapter.
     */
    public BeaconScanCallback(DeviceListActivity activity) {
        this.activity = activity;
        listAdapter = activity.getListAdapter();
        deviceManager = DeviceManager.getInstance();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public DeviceListActivity.MyListAdapter getListAdapter() {
        return listAdapter;
    }

    public void setListAdapter(DeviceListActivity.MyListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Log.d("deviceId", result.getDevice().getAddress());
        // Both parsers are rebuilt for every result and tried in order, Eddystone first.
        ArrayList<BeaconParser> beaconParsers = new ArrayList<>();
        beaconParsers.add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); // eddystone UID
        beaconParsers.add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")); // cc-rid beacon layout

        for (BeaconParser parser : beaconParsers) {
            // EddyStone-UID - "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"
            // CC-RID -  "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"
            Beacon beacon = parser.fromScanData(
                    result.getScanRecord().getBytes(),
                    result.getRssi(),
                    result.getDevice(),
                    result.getTimestampNanos()
            );
            if (beacon != null){
                if (beacon.getServiceUuid() == 65194){
                    beacon.getId1();
                    beacon.getId2();
                    // EDS
                } else {
                    beacon.getId1();
                    beacon.getId2();
                    beacon.getId3();
                    // CCRID
                }
            }

            if (beacon != null) {
                String bluetoothAddress;
                try {
                    bluetoothAddress = beacon.getBluetoothAddress();
                } catch (Exception e){
                    e.printStackTrace();
                    // return ends the whole callback, so the remaining parser is not tried for
                    // this result.
                    return;
                }
                if (bluetoothAddress != null) {
                    // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF";
                    // DeviceManager compares this form with server ids, ignoring case.
                    String deviceId = beacon.getBluetoothAddress().replaceAll(":","");
                    Log.d("onScanResult", "deviceId------"+deviceId);
                    Device d = deviceManager.addOrUpdateDevice(deviceId, result.getDevice(), activity);
                    // Resetting the countdown on every sighting keeps a device that is still being
                    // seen from expiring. The default is 30 when no timeout was saved.
                    d.setExpirationTime(activity.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getInt(SettingsActivity.TIMEOUT, 30));

                    if (!inBackground)
                        listAdapter.addDevice(d);
                    // Adding device in history
                    activity.addDeviceToHistory(d, inBackground);
                } else return;
            }
        }
    }

    /**
     * Linear search of the activity's trackedBeacons by address; it returns the index of the first
     * match, or -1 when there is none.
     */
    public int checkIfDeviceAlreadyExists(BluetoothDevice newDevice){
        for (BluetoothDevice bd : activity.trackedBeacons) {
            if(bd.getAddress().equals(newDevice.getAddress())){
                return activity.trackedBeacons.indexOf(bd);
            }
        }
        return -1;
    }
}

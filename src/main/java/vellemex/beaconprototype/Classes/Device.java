/*
 * Represents one scanned beacon: its id, name, latest location and accepted/lost flags, plus a
 * countdown that removes it once it goes unseen. The countdown starts at the stored timeout and is
 * started only by the two constructors that take an accepted flag. Each tick reposts itself on the
 * main looper while the device is accepted. Scans push the counter back up through
 * setExpirationTime. At zero the device is flagged lost and dropped from DeviceManager and, in the
 * foreground, from the list adapter.
 */
package vellemex.beaconprototype.Classes;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.SettingsActivity;

public class Device {

    private String mikId;
    private String deviceId;
    private String deviceName;
    private CurrentLocation location;
    private boolean accepted;
    private boolean lost;
    private BluetoothDevice bluetoothDevice;
    /**
     * Main-looper handler, so ticks run on the UI thread, where the adapter is changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay between ticks in milliseconds, so each unit of expirationTime lasts about one second.
     */
    private int expirationTimer = 1000;
    private DeviceListActivity activity;
    private int expirationTime;

    public Device(String deviceId, String deviceName, BluetoothDevice d, DeviceListActivity activity){
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.bluetoothDevice = d;
        this.activity = activity;
        expirationTime = activity.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getInt(SettingsActivity.TIMEOUT, 30);
    }

    public Device(String deviceId, String deviceName, BluetoothDevice d, DeviceListActivity activity, boolean accepted){
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.bluetoothDevice = d;
        this.activity = activity;
        expirationTime = activity.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getInt(SettingsActivity.TIMEOUT, 30);
        this.accepted  = accepted;
        this.lost = false;
        // run() is called directly, so the first tick happens inside the constructor; a timeout of
        // 30 is already 29 when the constructor returns.
        new AutoLost(this).run();
    }

    public Device(String mikId, String deviceId, String deviceName, BluetoothDevice d, DeviceListActivity activity, boolean accepted){
        this.mikId = mikId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.bluetoothDevice = d;
        this.activity = activity;
        expirationTime = activity.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getInt(SettingsActivity.TIMEOUT, 30);
        this.accepted  = accepted;
        this.lost = false;
        new AutoLost(this).run();
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean isLost() {
        return lost;
    }

    public void setLost(boolean lost) {
        this.lost = lost;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public CurrentLocation getLocation() {
        return location;
    }

    public void setLocation(CurrentLocation location) {
        this.location = location;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public String toString(){
        return "{" + getDeviceName() + ", " + getDeviceId() + "}";
    }

    private class AutoLost implements Runnable {
        Device device;

        public AutoLost(Device lostDevice) {
            device = lostDevice;
        }

        @Override
        public void run() {
            // Using <= also catches a negative value set from outside.
            if (expirationTime <= 0){
                device.setLost(true);
                // Goes through the shared accessor, which creates the callback with this activity
                // if none exists yet.
                if (!BeaconScanCallback.getBeaconScanCallbackInstance(activity).isInBackground())
                    activity.getListAdapter().removeDevice(device);
                DeviceManager.getInstance().removeDevice(device);
                if (getLocation() != null)
                    Log.i("AUTOLOST", "Device lost: "+device.getDeviceName() + "   " + getLocation().getLatitude());
            } else {
                // With 2 remaining, the immediate tick leaves 1, the tick after one second leaves
                // 0, and the tick after two seconds marks the device lost.
                expirationTime -= 1;
                // Once accepted is false the chain stops, and the device is never auto-removed.
                if (isAccepted())
                    handler.postDelayed(new AutoLost(device), expirationTimer);
            }
        }
    }
}

/*
 * Keeps the process-wide list of accepted devices, keyed by device id with case ignored.
 * addOrUpdateDevice either refreshes an existing entry's location from LocationTracker, or builds
 * a new Device and keeps it only when its id appears in IlomaApp.serverBeaconList, whose entry
 * also supplies the name. removeDevice drops an entry by id, as the Device countdown does when it
 * expires.
 */
package vellemex.beaconprototype.Classes;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.IlomaApp;
import vellemex.beaconprototype.LocationTracker;

public class DeviceManager {
    private static DeviceManager deviceManager = null;
    /**
     * getDevices returns this live list itself, so changes made by callers affect the manager.
     */
    private final ArrayList<Device> devices = new ArrayList<>();

    public static DeviceManager getInstance(){
        if (deviceManager == null)
            deviceManager = new DeviceManager();
        return deviceManager;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public Device addOrUpdateDevice(String deviceId, BluetoothDevice d, DeviceListActivity ctx){
        int position = checkIfDeviceExists(deviceId);
        Device dev;
        // For a known id only the location is refreshed; the BluetoothDevice and activity passed
        // in are ignored.
        if (position>-1){
            dev = devices.get(position);
            dev.setLocation(LocationTracker.getInstance().getCurrentLocation());
            devices.set(position, dev);
        } else {
            // An unaccepted device is still returned to the caller but is not stored here.
            dev = makeNewDevice(deviceId, d, ctx);
            if (isDeviceAccepted(dev)){
                devices.add(dev);
                postDevice(dev, ctx);
            }
        }
        return dev;
    }

    private void postDevice(Device dev, DeviceListActivity ctx) {
        if (LocationTracker.getInstance().hasCurrentLocation() && dev.isAccepted()){
            LocationTracker.getInstance().getCurrentLocation();
        }

    }

    private int checkIfDeviceExists(String deviceId){
        for (int i=0;i<devices.size(); i++){
            if (devices.get(i).getDeviceId().equalsIgnoreCase(deviceId)){
                return i;
            }
        }
        return -1;
    }

    private Device makeNewDevice(String deviceId, BluetoothDevice d, DeviceListActivity ctx) {
        // This first Device only serves the acceptance check and starts no countdown. When
        // accepted, it is replaced by one built with the server name through the constructor that
        // starts the countdown.
        Device dvc = new Device(deviceId, d.getName(), d, ctx);
        if (isDeviceAccepted(dvc)){
            dvc = new Device(deviceId, getServerNameForDevice(dvc), d, ctx, true);
            dvc.setLocation(LocationTracker.getInstance().getCurrentLocation());
        }
        return dvc;
    }

    public boolean isDeviceAccepted(Device device){
        String deviceId = device.getDeviceId();
        // With an empty server list nothing is accepted, so no device is stored.
        if (IlomaApp.serverBeaconList.size() > 0){
            for (AcceptedBeacon acceptedBeacon : IlomaApp.serverBeaconList) {
                // The match ignores case, so a scanned "aabbccddeeff" matches the server id
                // "AABBCCDDEEFF"; the first match wins and also sets the accepted flag.
                if (deviceId.equalsIgnoreCase(acceptedBeacon.getId())) {
                    device.setAccepted(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the first server entry with a matching id, or null when the id is not
     * listed.
     */
    public String getServerNameForDevice(Device device){
        if (isDeviceAccepted(device)) {
            if (IlomaApp.serverBeaconList.size() > 0){
                for (AcceptedBeacon acceptedBeacon : IlomaApp.serverBeaconList) {
                    if (device.getDeviceId().equalsIgnoreCase(acceptedBeacon.getId())) {
                        device.setAccepted(true);
                        return acceptedBeacon.getName();
                    }
                }
            }
        }
        return null;
    }

    public void removeDevice(Device device) {
        int position;
        // Removal is by id, so any stored Device with the same id is removed, whether or not it is
        // the same object.
        if (-1 < (position = checkIfDeviceExists(device.getDeviceId())))
            devices.remove(position);
    }
}

/*
 * Keeps two feeds running side by side. GPS updates store each fix and remember the latest one. A
 * low-power BLE scan parses each advertisement with two beacon layouts and stores accepted beacons
 * tagged with that latest fix. Bluetooth state broadcasts stop and restart the scan through the
 * BluetoothOnOffListener callbacks, and onDestroy tears down the receiver, the location updates
 * and the scan.
 */
package vellemex.beaconprototype.beaconService

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconParser
import vellemex.beaconprototype.Classes.MySQLiteHelper
import vellemex.beaconprototype.IlomaApp
import vellemex.beaconprototype.R
import vellemex.beaconprototype.utils.GlobalConstants

/**
 * Foreground service that logs beacons while the app is in the background: every location fix
 * goes to the location table, and every sighting of an accepted beacon is written with the
 * latest fix to the beacon table, from which BeaconUpdateService uploads.
 */
class MyServiceBeacon : Service(), BluetoothOnOffListener {
    private val classTag = "MyServiceBeacon"
    private lateinit var dbHelper: MySQLiteHelper
    private lateinit var locationManager: LocationManager
    private val bluetoothCheckReceiver = BluetoothCheckReceiver()
    private var scanner: BluetoothLeScanner? = null
    /**
     * Null until the first GPS fix arrives; until then every scan result is dropped.
     */
    private var lastLocation: Location? = null

    // the same two layouts as BeaconScanCallback: Eddystone-UID and CC-RID
    private val beaconParsers = listOf(
        BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"),
        BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
    )

    private val locationListener = LocationListener { location ->
        lastLocation = location
        dbHelper.insertNewLocation(location)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val location = lastLocation ?: return
            val bytes = result.scanRecord?.bytes ?: return
            for (parser in beaconParsers) {
                // fromScanData returns null when the record does not fit the layout, and the loop
                // then tries the next parser.
                val beacon = parser.fromScanData(bytes, result.rssi, result.device, result.timestampNanos) ?: continue
                // Removes the colons of the MAC address, so 01:23:45:67:89:AB becomes
                // 0123456789AB, the colon-free form of an accepted beacon id.
                val deviceId = beacon.bluetoothAddress.replace(":", "")
                // the accepted list as the app holds it from the database, not read again per advertisement
                if (dbHelper.containsObject(IlomaApp.serverBeaconList, deviceId) != null) {
                    dbHelper.insertBeacon(beacon, location)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        dbHelper = MySQLiteHelper(this)
        // The channel is created before startForeground because the notification must name an
        // existing channel. Low importance keeps the notification silent.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(getString(R.string.beacon_service_notification)).build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        startForeground(
            NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.beacon_service_notification))
                .setOngoing(true).build()
        )

        // The listener is set before registering, so every broadcast already has a target. ACL
        // connects and disconnects reach the receiver besides adapter state changes.
        bluetoothCheckReceiver.mBluetoothOnOffListener = this
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        registerReceiver(bluetoothCheckReceiver, filter)

        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The interval is a number of seconds from the Setttings preferences, converted to
            // milliseconds. A minimum distance of 0 delivers fixes even when the phone is standing
            // still. Without fine location permission no updates are requested, lastLocation stays
            // null, and no beacon is written.
            val seconds = getSharedPreferences("Setttings", MODE_PRIVATE).getInt(GlobalConstants.SECONDS, GlobalConstants.SECONDS_DEFAULT)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TimeUnit.SECONDS.toMillis(seconds.toLong()), 0f, locationListener)
        } else Log.e(classTag, "No location permission")
        startScan()
    }

    /**
     * START_STICKY has the system recreate the service after it is killed, calling onStartCommand
     * again with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startScan() {
        // The scanner is fetched anew on each start because the adapter gives none while Bluetooth
        // is off. A null adapter or scanner turns the start into a no-op.
        scanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        try {
            // Null filters deliver every advertisement to scanCallback. A missing scan permission
            // surfaces as a SecurityException and is only logged.
            scanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCallback)
        } catch (e: SecurityException) {
            Log.e(classTag, "No Bluetooth scan permission", e)
        }
    }

    private fun stopScan() {
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Log.e(classTag, "No Bluetooth scan permission", e)
        }
        // Cleared so that a later bluetoothOn fetches a fresh scanner and a second stop does
        // nothing.
        scanner = null
    }

    override fun bluetoothOn() = startScan()

    override fun bluetoothOff() = stopScan()

    override fun bluetoothTurningOff() = stopScan()

    override fun onDestroy() {
        // The receiver goes first so that a Bluetooth broadcast cannot restart the scan after
        // stopScan has run.
        unregisterReceiver(bluetoothCheckReceiver)
        locationManager.removeUpdates(locationListener)
        stopScan()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "beacon_service"
        private const val NOTIFICATION_ID = 1
    }
}

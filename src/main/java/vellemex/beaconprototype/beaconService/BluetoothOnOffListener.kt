/*
 * Callbacks that BluetoothCheckReceiver calls for the Bluetooth off, on and turning-off states.
 */
package vellemex.beaconprototype.beaconService

interface BluetoothOnOffListener {
    fun bluetoothOff()
    fun bluetoothOn()
    fun bluetoothTurningOff()
}

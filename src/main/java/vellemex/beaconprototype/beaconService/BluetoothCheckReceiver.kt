/*
 * Reacts to Bluetooth broadcasts. Adapter state changes are forwarded to an optional
 * BluetoothOnOffListener and drive the shared Bluetooth dialog held in IlomaApp, while link
 * connect and disconnect events are only logged.
 */
package vellemex.beaconprototype.beaconService

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import vellemex.beaconprototype.IlomaApp
import vellemex.beaconprototype.utils.Utility

open class BluetoothCheckReceiver : BroadcastReceiver() {
    val classTag = "BluetoothCheckReceiver"
    /**
     * Set by whoever owns the receiver. While it is null, state changes still update the dialog
     * but no callback runs.
     */
    var mBluetoothOnOffListener: BluetoothOnOffListener? = null


    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(classTag, "Action " + action + "received")
        when (action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing state extra reads as -1, which matches no branch, and STATE_TURNING_ON
                // matches none either.
                when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> {
                        Log.d(classTag, "Bluetooth is off")

                        // A dialog is requested only when IlomaApp already holds one that is not
                        // showing, so with no stored dialog nothing is shown. The callback passed
                        // in is empty.
                        if(IlomaApp.mBluetoothDialog!=null) {
                            if(!IlomaApp.mBluetoothDialog!!.isShowing)
                            Utility.bluetoothDialog(context) {

                            }
                        }
                        mBluetoothOnOffListener?.bluetoothOff()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        Log.d(classTag, "Bluetooth is on")
                        mBluetoothOnOffListener?.bluetoothOn()

                        // The listener hears bluetoothOn before the dialog is dismissed.
                        if(IlomaApp.mBluetoothDialog!=null) {
                            if(IlomaApp.mBluetoothDialog!!.isShowing)
                                IlomaApp.mBluetoothDialog!!.dismiss()
                        }

                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        Log.d(classTag, "Bluetooth is turning off")

                        mBluetoothOnOffListener?.bluetoothTurningOff()

                    }
                }
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // The device extra may be absent, and in that case the name is logged as "null".
                val device =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                Log.d(classTag, "Connected to " + device?.name)
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                Log.d(classTag, "Disconnected from " + device?.name)
            }
            else -> {
            }
        }
    }
}

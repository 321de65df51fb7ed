/*
 * Groups small helpers used across the app: a short toast, a Bluetooth prompt built into the
 * shared application dialog, and control of the periodic upload job through JobScheduler.
 * jobScheduler reads the upload interval from shared preferences and schedules job 1. isJobActive,
 * stopMyJob and stopStartAgain act on a job by id, and each of them reaches the system service
 * through the private scheduler accessor.
 */
package vellemex.beaconprototype.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.TimeUnit
import vellemex.beaconprototype.IlomaApp
import vellemex.beaconprototype.R
import vellemex.beaconprototype.beaconService.BeaconUpdateService

object Utility {

    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the app-wide Bluetooth dialog, an overlay window since it lives on the application
     * context. Its button switches Bluetooth on, closes the dialog and calls the callback.
     */
    fun bluetoothDialog(context: Context, callback: AlertDialogCallback<String>) {
        // Without the app-wide dialog nothing is shown and the callback never runs.
        val dialog = IlomaApp.mBluetoothDialog ?: return
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(context).apply { setText(R.string.bluetooth_dialog_message) })
        layout.addView(Button(context).apply {
            setText(R.string.bluetooth_dialog_button)
            setOnClickListener {
                try {
                    // apps targeting Android 13+ may not switch it on themselves: ask the system
                    if ((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.enable() != true)
                        // The condition also holds when there is no adapter, since null is not
                        // true. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the
                        // system request.
                        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: SecurityException) {
                    toast(context, e.message ?: "")
                }
                // This is reached whether enabling worked, failed or threw, so the dialog closes
                // and the callback receives "on" even when Bluetooth stays off.
                dialog.dismiss()
                callback.alertDialogCallback("on")
            }
        })
        dialog.setContentView(layout)
        // The dialog is not cancelable, so its button is the only way to close it.
        dialog.setCancelable(false)
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.show()
    }

    /**
     * Schedules job 1, the upload by BeaconUpdateService, every "beaconUploadInterval" minutes.
     */
    @JvmStatic
    fun jobScheduler(context: Context) {
        val minutes = context.getSharedPreferences("Setttings", Context.MODE_PRIVATE)
            .getInt(GlobalConstants.BEACON_UPLOAD_INTERVAL, GlobalConstants.BEACON_UPLOAD_DEFAULT)
        val job = JobInfo.Builder(1, ComponentName(context, BeaconUpdateService::class.java))
            .setPeriodic(TimeUnit.MINUTES.toMillis(minutes.toLong()))
            .build()
        scheduler(context).schedule(job)
    }

    @JvmStatic
    fun isJobActive(context: Context, jobId: Int): Boolean = scheduler(context).getPendingJob(jobId) != null

    @JvmStatic
    fun stopMyJob(context: Context, jobId: Int) {
        scheduler(context).cancel(jobId)
    }

    @JvmStatic
    fun stopStartAgain(context: Context, jobId: Int) {
        // Cancelling and then scheduling again picks up an interval that has changed in the
        // preferences since the last schedule.
        stopMyJob(context, jobId)
        jobScheduler(context)
    }

    private fun scheduler(context: Context) =
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
}

/*
 * Reacts to any broadcast it receives by checking a saved login flag; only for a logged-in user it
 * starts the beacon service if not running and schedules a job unless job 1 is active.
 */
package vellemex.beaconprototype.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import vellemex.beaconprototype.Classes.CommonUtils
import vellemex.beaconprototype.beaconService.MyServiceBeacon

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("isLogin", Context.MODE_PRIVATE)
        // A missing key reads as false, so nothing starts before the first login.
        val loginStatus = prefs.getBoolean("isLogin", false)
        if (loginStatus) {
            startBeaconService(context)
            // Checking job 1 first keeps a second schedule from being queued.
            if (!Utility.isJobActive(context, 1)) {
                Utility.jobScheduler(context)
            } else Log.e("BootCompleteReceiver", "Already job is running : ")
        } else Log.e("BootCompleteReceiver", "Not Login ")
    }

    private fun startBeaconService(context: Context) {
        Log.d("BootCompleteReceiver", "startService called")
        if (!CommonUtils.isServiceRunning(context, MyServiceBeacon::class.java)) {
            val serviceIntent = Intent(context, MyServiceBeacon::class.java)
            // From Android O, a background start needs startForegroundService, and the service
            // must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(
                serviceIntent
            ) else context.startService(serviceIntent)
        }
    }
}

/*
 * A WorkManager job that checks whether MyServiceBeacon is running and, if it is not, starts it as
 * a foreground service. It returns success either way, so WorkManager does not retry a run.
 */
package vellemex.beaconprototype.beaconService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import vellemex.beaconprototype.Classes.CommonUtils;

public class MyWorker extends Worker {

    /**
     * This context is used both to query the running services and to start MyServiceBeacon.
     */
    private final Context context;
    private String TAG = "MyWorker";

    public MyWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "doWork called for: " + getId());
        Log.d(TAG, "Service Running: " + CommonUtils.isServiceRunning(context, MyServiceBeacon.class));
        // isServiceRunning is queried a second time here, so the logged value and the tested value
        // can differ.
        if(!CommonUtils.isServiceRunning(context, MyServiceBeacon.class)) {
            // Restart the beacon service if it is no longer running
            Log.d(TAG, "starting service from doWork");
            Intent serviceIntent = new Intent(context, MyServiceBeacon.class);
            // A service started this way must call startForeground soon after starting, as Android
            // requires.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped called for: " + getId());
        super.onStopped();
    }
}

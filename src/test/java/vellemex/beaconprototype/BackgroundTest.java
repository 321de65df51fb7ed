/*
 * Robolectric tests of the app's background work against one SQLite helper per test. They cover
 * the beacon service logging location fixes and accepted sightings, the scheduled and the
 * menu-triggered uploads, crash logging and crash-log upload, file export, the boot receiver and
 * the restart worker. Upload outcomes are checked through the upload log rows; waitFor polls until
 * the asynchronous HTTP callbacks have written them. Each test starts logged in, and some
 * overwrite the password or the network state to reach failure branches.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.beaconService.BeaconUpdateService;
import vellemex.beaconprototype.beaconService.MyBeaconModel;
import vellemex.beaconprototype.beaconService.MyServiceBeacon;
import vellemex.beaconprototype.beaconService.MyWorker;
import vellemex.beaconprototype.utils.Utility;

public class BackgroundTest extends AppTestBase {
    private MySQLiteHelper db;

    @Before
    public void login() {
        loggedIn();
        db = new MySQLiteHelper(app);
    }

    private void storeSighting() {
        db.insertBeacon(beacon(-61), fix(48.1, 0f));
    }

    private List<String> uploadLog() {
        List<String> log = new java.util.ArrayList<>();
        // The upload log rows carry their message in the field that getBeaconMajor returns.
        for (MyBeaconModel row : db.getUpdateBeaconList()) log.add(row.getBeaconMajor());
        return log;
    }

    /** JobScheduler's parameters for job 1; the platform builds them, here its constructor with defaults. */
    private static JobParameters jobParameters() throws Exception {
        // Chooses the constructor with the most parameters and fills them by type: each int
        // becomes 1, so the job id is 1, each boolean becomes false and everything else is null.
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? (Object) 1 : types[i] == boolean.class ? (Object) false : null;
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    private void runUploadJob() throws Exception {
        Robolectric.buildService(BeaconUpdateService.class).create().get().onStartJob(jobParameters());
    }

    @Test
    public void serviceLogsFixesAndAcceptedBeaconSightings() throws Exception {
        db.insertAcceptBeacon("C4AC9F21E001", "Bohrhammer", "INV-1001");
        // The service compares sightings with this list of accepted beacons.
        IlomaApp.serverBeaconList = db.getAcceptedBeacon(); // as the device list does after storing them
        ServiceController<MyServiceBeacon> controller = Robolectric.buildService(MyServiceBeacon.class).create();
        // A foreground notification shows that the service started in the foreground.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(48.1, 0f));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor locations = db.getReadableDatabase().rawQuery("SELECT latitude FROM NewLocation", null)) {
            assertTrue(locations.moveToFirst());
            // Latitude is stored and read back as text.
            assertEquals("48.1", locations.getString(0));
        }
        // The accepted device is sighted twice and an unlisted device once, in Eddystone layout.
        // Only one row results, and it carries -50 from the later sighting.
        deliver(advertisement("C4:AC:9F:21:E0:01", -60, false));
        deliver(advertisement("0A:0B:0C:0D:0E:0F", -60, true));
        deliver(advertisement("C4:AC:9F:21:E0:01", -50, false));
        List<MyBeaconModel> rows = db.getBeacon();
        assertEquals(1, rows.size());
        assertEquals("C4AC9F21E001", rows.get(0).getBeaconMac());
        assertEquals("48.1", rows.get(0).getBeaconLat());
        assertEquals("-50", rows.get(0).getBeaconRSSI());

        controller.destroy();
        // Destroying the service must also stop its BLE scan.
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scheduledUploadSendsRowsAndLogsSuccess() throws Exception {
        // An interval of 30 minutes must appear as 1 800 000 ms on the pending job.
        app.getSharedPreferences("Setttings", Context.MODE_PRIVATE).edit().putInt("beaconUploadInterval", 30).commit();
        Utility.jobScheduler(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.getIntervalMillis());
        assertEquals(new ComponentName(app, BeaconUpdateService.class), job.getService());

        storeSighting();
        // Only onStartJob is called, on a freshly created service, as the platform would do when
        // the job is due.
        runUploadJob();
        // stored while the upload is in flight: not sent, so kept
        storeOtherSighting();
        // Once the success row exists, the upload has finished; the row stored in flight must
        // still be there.
        waitFor("upload", () -> uploadLog().contains("Schedule Upload Success"));
        assertOnlyOtherSightingLeft();
    }

    private void storeOtherSighting() {
        db.insertBeacon(new Beacon.Builder().setBluetoothAddress("0A:0B:0C:0D:0E:0F").setId1("1").setId2("2").setId3("3").setRssi(-70).build(), fix(48.1, 0f));
    }

    private void assertOnlyOtherSightingLeft() {
        List<MyBeaconModel> rows = db.getBeacon();
        assertEquals(1, rows.size());
        assertEquals("0A0B0C0D0E0F", rows.get(0).getBeaconMac());
    }

    @Test
    public void refusedScheduledUploadLogsReasonAndSchedulesAgain() throws Exception {
        // With this password the server refuses the login.
        app.getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit().putString("password", "falsch").commit();
        storeSighting();
        runUploadJob();
        waitFor("refusal", () -> uploadLog().contains("Schedule Upload Failed Reason: Anmeldung fehlgeschlagen"));
        assertTrue(Utility.isJobActive(app, 1));

        // a failing web service: the row stays, the reason is logged and the job comes again
        Utility.stopMyJob(app, 1);
        storeSighting();
        // With no actions named, every call gets this 500 reply.
        webServiceFails(500, "{\"result\":-1}");
        runUploadJob();
        // The expected text includes the status and the reason phrase that the proxy sends.
        waitFor("failure", () -> uploadLog().contains("Schedule Upload Failed Reason : status code: 500, reason phrase: Fehler"));
        assertTrue(Utility.isJobActive(app, 1));
        assertEquals(1, db.getBeacon().size());
    }

    @Test
    public void manualUploadFromMenuAndOfflineFailureRow() throws Exception {
        DeviceListActivity list = deviceList();
        storeSighting();
        shadowOf(list).clickMenuItem(R.id.menuUpdate);
        storeOtherSighting();
        waitForToast("Beacon update erfolgreich");
        assertTrue(uploadLog().contains("Manual API Success"));
        assertOnlyOtherSightingLeft();

        // With no active network the offline branch runs without HTTP, so its toast and log row
        // are checked without waiting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(list).clickMenuItem(R.id.menuUpdate);
        assertEquals("Kein Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(uploadLog().contains("Manual Upload Failed Reason :  No Internet"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndUploadedFromMenu() throws Exception {
        // Turns System.exit into a SecurityException, so the app's handler returns control to the
        // test; all other checks pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the app's own handler, saved by the base class, on the test thread.
            appCrashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("Testabsturz"));
            fail("the app's handler ends the process");
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The stored crash text starts with the message, a newline and the exception class.
        assertTrue(db.getCrash().get(0).getMessage().startsWith("Testabsturz\njava.lang.IllegalStateException"));

        // refused: crash logs and stored beacon rows stay
        storeSighting();
        app.getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit().putString("password", "falsch").commit();
        shadowOf(deviceList()).clickMenuItem(R.id.menuUpLoadCrashlog);
        waitForToast("Anmeldung fehlgeschlagen");
        assertEquals(1, db.getCrash().size());
        assertEquals(1, db.getBeacon().size());
        // Stops the first list's scans, so that the next deviceList call waits for a newly
        // registered scan.
        for (android.bluetooth.le.ScanCallback running : shadowOf(scanner()).getScanCallbacks()) scanner().stopScan(running);

        // Storing the credentials again puts back the correct password.
        loggedIn();
        DeviceListActivity list = deviceList();
        shadowOf(list).clickMenuItem(R.id.menuUpLoadCrashlog);
        waitForToast("Log update erfolgreich");
        assertTrue(db.getCrash().isEmpty());
    }

    private String exported(String suffix) throws Exception {
        // Exactly one exported file per suffix is expected in the app's Downloads folder.
        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    public void reportAndUploadLogAreExported() throws Exception {
        storeSighting();
        db.insertBeaconUpLoad("Manual API Success");
        DeviceListActivity list = deviceList();
        shadowOf(list).clickMenuItem(R.id.menuReport);
        String report = exported("_ilomaBeacon.txt");
        assertTrue(report.startsWith("No of Records : 1\n"));
        assertTrue(report.contains("C4AC9F21E001"));
        // After the export, the report is opened with a view intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        shadowOf(list).clickMenuItem(R.id.menuUpdateLog);
        String log = exported("_uploadBeaconLog.txt");
        assertTrue(log.startsWith("No of Records : 1\n"));
        assertTrue(log.contains("Manual API Success"));
    }

    @Test
    public void bootStartsServiceAndUploadOnlyWhenLoggedIn() {
        // With the login flag false, the boot broadcast must neither start the service nor
        // schedule job 1.
        app.getSharedPreferences("isLogin", Context.MODE_PRIVATE).edit().putBoolean("isLogin", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Utility.isJobActive(app, 1));

        loggedIn();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyServiceBeacon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Utility.isJobActive(app, 1));
    }

    @Test
    public void workerRestartsServiceOnlyWhenNotRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyServiceBeacon.class);
        // While the service is reported as running, the worker must not start it again.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // The work runs inline on the executors set up in the base class.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(MyWorker.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(MyWorker.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyServiceBeacon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

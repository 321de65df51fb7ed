package vellemex.beaconprototype;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import vellemex.beaconprototype.Classes.BeaconScanCallback;
import vellemex.beaconprototype.Classes.DeviceManager;

/**
 * Common set-up: the stand-in web service (started once per test run, on the port the app's URL
 * settings name), the host's part of app start (WorkManager's start-up provider), granted
 * permissions, and a reset of the app's static singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ACCOUNT = "demo", USER = "max", PASSWORD = "geheim";
    protected static final String ENTRA_TOKEN = "3f1c5b2e-7a40-4c1d-9e2b-5d8a6c0f1e24:User.Read";
    private static final int PORT = 8765;
    private static Process server;

    protected Application app;

    private static synchronized void startServer() throws Exception {
        if (server != null || portAnswers()) return;
        server = new ProcessBuilder("python3", new File("stubs/beaconws_server.py").getAbsolutePath(), String.valueOf(PORT))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("BeaconWS stand-in"));
    }

    private static boolean portAnswers() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUpHost() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void resetStatics() throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance();
        if (wm != null) wm.getWorkDatabase().close();
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(BeaconScanCallback.class, "beaconScanCallbackInstance", null);
        setStatic(DeviceManager.class, "deviceManager", null);
        setStatic(LocationTracker.class, "sInstance", null);
    }

    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper (where the HTTP callbacks arrive) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stores what a password login stores: credentials and the login flag. */
    protected void loggedIn() {
        app.getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit()
                .putString("account", ACCOUNT).putString("user", USER).putString("password", PASSWORD).commit();
        app.getSharedPreferences("isLogin", Context.MODE_PRIVATE).edit().putBoolean("isLogin", true).commit();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

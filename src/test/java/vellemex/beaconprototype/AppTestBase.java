/*
 * Base class for the Robolectric tests. Before each test it makes sure the web-service server
 * answers, builds a WorkManager that runs work inline, grants permissions and switches Bluetooth
 * and GPS on. An uncaught exception on any thread is recorded during the test and rethrown after
 * it; then static singletons are cleared by reflection, so the next test builds them against its
 * own application. The remaining helpers build location, beacon and BLE input, drive screens by
 * button label and poll the main looper until HTTP callbacks arrive. webServiceFails reroutes the
 * app's static HTTP client through a local proxy until webServiceRecovers runs, which the reset
 * after each test also does.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.Configuration;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.WorkManagerImpl;

import org.altbeacon.beacon.Beacon;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.loopj.android.http.AsyncHttpClient;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Classes.BeaconScanCallback;
import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.Classes.DeviceManager;

/**
 * Common set-up: the stand-in web service (started once per test run, on the port the app's URL
 * settings name), the host's part of app start (WorkManager's initialisation), granted
 * permissions, and a reset of the app's static singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These are the credentials that loggedIn stores; tests overwrite the password to make the
     * server refuse a login.
     */
    protected static final String ACCOUNT = "demo", USER = "max", PASSWORD = "geheim";
    protected static final String ENTRA_TOKEN = "3f1c5b2e-7a40-4c1d-9e2b-5d8a6c0f1e24:User.Read";
    /**
     * Both the server launch and the proxy's pass-through connect to this port.
     */
    private static final int PORT = 8765;
    /**
     * Static, so one server process serves every test class in the JVM.
     */
    private static Process server;

    protected Application app;
    /** IlomaApp's handler, which logs to the database and ends the process. */
    protected Thread.UncaughtExceptionHandler appCrashHandler;
    /**
     * Volatile because a crashing thread writes it while the test thread reads it in resetStatics.
     */
    private static volatile Throwable uncaught;
    /**
     * Non-null only while webServiceFails is in effect.
     */
    private static ServerSocket failingService;

    private static synchronized void startServer() throws Exception {
        // When something already answers on the port, no process is launched and server stays
        // null, so each later call probes the port again.
        if (server != null || portAnswers()) return;
        // Needs python3 on the PATH. The script path is resolved against the working directory of
        // the test run.
        server = new ProcessBuilder("python3", new File("stubs/beaconws_server.py").getAbsolutePath(), String.valueOf(PORT))
                .redirectErrorStream(true).start();
        // The shutdown hook kills the server when the JVM ends, not after each test.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first output line. Because stderr is merged into stdout, a start-up
        // error becomes the assertion message, and null means the process ended without output.
        String line = out.readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("BeaconWS stand-in"));
    }

    private static boolean portAnswers() {
        // Any failure to connect, refused or otherwise, counts as no server.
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
        // The app's own handler must be captured before it is replaced below, because tests call
        // it directly through appCrashHandler.
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Keeps only the latest exception instead of ending the process; resetStatics throws it so
        // that a failure on a background thread fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
        // what the manifest's start-up provider does, with WorkManager's work run inline, so no
        // worker outlives its test
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Installing a delegate makes WorkManager.getInstance return this instance, whose
        // executors run each task on the calling thread.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Bluetooth dialog is shown as an application overlay, which needs the draw-over-apps
        // permission reported as granted.
        ShadowSettings.setCanDrawOverlays(true);
        // The app's checks for Bluetooth and GPS must see both switched on before any screen or
        // service starts scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void resetStatics() throws Throwable {
        Throwable crash = uncaught;
        // Clearing before the throw means a crash fails only the test during which it happened.
        uncaught = null;
        if (crash != null) throw crash;
        WorkManagerImpl wm = WorkManagerImpl.getInstance();
        // The work database is closed before the instance is dropped, so the next test opens a
        // fresh one.
        if (wm != null) wm.getWorkDatabase().close();
        // These reflective resets null the singletons, so that the next test's code creates them
        // again for its new application object.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(BeaconScanCallback.class, "beaconScanCallbackInstance", null);
        setStatic(DeviceManager.class, "deviceManager", null);
        setStatic(LocationTracker.class, "sInstance", null);
        // Ends any failure proxy, so that the next test reaches the real server.
        webServiceRecovers();
    }

    /** Ends {@link #webServiceFails}. */
    protected static void webServiceRecovers() throws Exception {
        if (failingService != null) {
            failingService.close();
            failingService = null;
            // Removing the route parameter undoes setProxy. The client is a static field, so
            // without this the proxy would outlive the test.
            httpClient().getHttpClient().getParams().removeParameter("http.route.default-proxy");
        }
    }

    private static AsyncHttpClient httpClient() throws Exception {
        // The client is a static field of BeaconWSClient, which is why get(null) works.
        Field f = BeaconWSClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return (AsyncHttpClient) f.get(null);
    }

    /**
     * From now until the test ends, every call of the app's web-service client to the given actions
     * (to all, when none is given) gets the given HTTP status and body, as from a failing web
     * service. The client is routed through a proxy on this machine that answers those calls so
     * and passes the others on to the stand-in.
     */
    protected static void webServiceFails(int status, String body, String... actions) throws Exception {
        // Port 0 lets the system choose a free port, bound to loopback only; the port in use is
        // read back when the proxy is set.
        failingService = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket service = failingService;
        Thread answering = new Thread(() -> {
            // Runs until webServiceRecovers closes the socket; accept then throws, the catch
            // swallows it and the loop condition ends the thread.
            while (!service.isClosed()) {
                try (Socket call = service.accept()) {
                    InputStream in = call.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads byte by byte until the blank line that ends the headers, or until end
                    // of stream. Each byte becomes one char, so the text maps back to the same
                    // bytes.
                    for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) head.append((char) c);
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    // The body is read by its Content-Length; without that header it is taken as
                    // empty.
                    byte[] request = length.find() ? in.readNBytes(Integer.parseInt(length.group(1))) : new byte[0];
                    String target = head.substring(0, head.indexOf("\r\n"));
                    OutputStream out = call.getOutputStream();
                    // When actions are given and none matches, the call is forwarded; when no
                    // action is given, every call gets the failure reply.
                    if (actions.length > 0 && Arrays.stream(actions).noneMatch(action -> target.contains("/" + action + " "))) {
                        try (Socket standIn = new Socket("127.0.0.1", PORT)) {
                            // Removes the scheme and host, so that the server receives an ordinary
                            // path. ISO-8859-1 turns each char back into its original byte.
                            standIn.getOutputStream().write(head.toString().replaceFirst("http://[^/ ]+", "").getBytes(StandardCharsets.ISO_8859_1));
                            standIn.getOutputStream().write(request);
                            // Copies the server's reply to the app until the server closes its
                            // connection.
                            standIn.getInputStream().transferTo(out);
                        }
                        continue;
                    }
                    byte[] reply = body.getBytes(StandardCharsets.UTF_8);
                    // The reason phrase "Fehler" shows up in the app's logged failure text, which
                    // BackgroundTest matches. Connection: close makes the client open a new
                    // connection for each call.
                    out.write(("HTTP/1.1 " + status + " Fehler\r\nContent-Length: " + reply.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(reply);
                } catch (Exception closed) {
                    // the test has ended
                }
            }
        });
        // As a daemon thread, it never keeps the JVM alive after the tests.
        answering.setDaemon(true);
        answering.start();
        // The thread is already accepting connections when the client switches to the proxy.
        httpClient().setProxy("127.0.0.1", service.getLocalPort());
    }

    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        // Only static fields can be set this way, since the target object passed is null.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps on a device in Central European time, whose zone Date.toString() names "CET". */
    protected static void inCentralEuropeanTime(Steps steps) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            steps.run();
        } finally {
            // The previous default zone comes back even when the steps throw.
            TimeZone.setDefault(zone);
        }
    }

    /** Runs the main looper (where the HTTP callbacks arrive) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition, drains the main looper and sleeps 10 ms, giving the
        // HTTP threads time to post their callbacks. After 10 s the assertion fails with the
        // awaited name.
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
        // commit writes synchronously, so the flag is visible to the very next step.
        app.getSharedPreferences("isLogin", Context.MODE_PRIVATE).edit().putBoolean("isLogin", true).commit();
    }

    /** A GPS fix at the given latitude. */
    protected static Location fix(double latitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Only latitude and speed vary between fixes; longitude is fixed and the time is the
        // current wall-clock time.
        fix.setLongitude(11.5);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** A sighting of the seeded device C4AC9F21E001 as AltBeacon parses it. */
    protected static Beacon beacon(int rssi) {
        return new Beacon.Builder().setBluetoothAddress("C4:AC:9F:21:E0:01").setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("2").setRssi(rssi).build();
    }

    /** A BLE advertisement of the given device in the CC-RID ("beac") or the Eddystone-UID layout. */
    protected static ScanResult advertisement(String address, int rssi, boolean eddystone) {
        byte[] head = eddystone
                ? new byte[]{0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE}
                : new byte[]{0x02, 0x01, 0x06, 0x1B, (byte) 0xFF, 0x18, 0x01, (byte) 0xBE, (byte) 0xAC};
        // The identifier bytes are simply 1, 2, 3 and so on: 18 bytes for Eddystone, 22 for the
        // other layout.
        byte[] ids = new byte[eddystone ? 18 : 22];
        for (int i = 0; i < ids.length; i++) ids[i] = (byte) (i + 1);
        byte[] tail = eddystone ? new byte[0] : new byte[]{(byte) 0xC5, 0x00};
        ByteBuffer bytes = ByteBuffer.allocate(head.length + ids.length + tail.length).put(head).put(ids).put(tail);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The scan record is parsed from the assembled bytes and stamped with the current
        // elapsed-realtime clock.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    protected static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /** Opens the device list and waits until the accepted beacons are fetched and the scan runs. */
    protected static DeviceListActivity deviceList() throws InterruptedException {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Waits for a callback registered on the shadow scanner, which happens only after the
        // activity has fetched the accepted beacons.
        waitFor("scan start", () -> !shadowOf(scanner()).getScanCallbacks().isEmpty());
        return list;
    }

    /** Delivers an advertisement to every scan running on the shadow BLE scanner. */
    protected static void deliver(ScanResult result) {
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            // The callbacks are called directly, on the test thread, so a result is handled before
            // deliver returns.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Clicks the activity's button labelled with the given string, which its layout binds. */
    protected static void press(Activity activity, int label) {
        press(activity.getWindow().getDecorView(), label);
    }

    protected static void press(View root, int label) {
        // Matches on the displayed text of the resource string, taking the first button found
        // depth-first.
        Button button = findButton(root, root.getContext().getString(label));
        assertNotNull("no button " + root.getContext().getString(label), button);
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        // contentEquals compares text regardless of which CharSequence type the button holds.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier toast with this text does not count.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent nextStarted() {
        // Removes and returns the next recorded start, or null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

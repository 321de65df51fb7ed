/*
 * Robolectric tests of the device list screen and the screens it leads to. Beacon advertisements
 * go to the running scan, and the tests then check the list adapter, the toolbar counter, the
 * local history table and timed expiry. Further tests cover the locate screen's RSSI bands,
 * vibration and GATT reading, a failing fetch of accepted beacons, the Bluetooth-off dialog,
 * history order and logout. Each test starts logged in through the base class's loggedIn in the
 * @Before method. Most drive the main looper by hand with idle or idleFor, so posted work and
 * expiry run just before the assertions read the screen.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.List;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.History;
import vellemex.beaconprototype.Activities.LocateActivity;
import vellemex.beaconprototype.Activities.LoginActivity;
import vellemex.beaconprototype.Classes.HistoryDevice;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.beaconService.MyServiceBeacon;
import vellemex.beaconprototype.utils.Utility;

public class DeviceListTest extends AppTestBase {
    /**
     * BOHRHAMMER is the address the first test checks against the accepted-beacon table. UNKNOWN
     * is treated as not accepted, so it is listed only when show_all_devices is set.
     */
    private static final String BOHRHAMMER = "C4:AC:9F:21:E0:01", UNKNOWN = "0A:0B:0C:0D:0E:0F";

    @Before
    public void login() {
        loggedIn();
    }

    /**
     * The device counter and location items are read from the menu of the toolbar view, not from
     * the activity's options menu.
     */
    private static Menu menu(DeviceListActivity list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptedBeaconIsListedWithServerNameAndExpires() throws Exception {
        // setup() runs create, start and resume. The scan is registered later, so the test waits
        // until the scanner shadow holds a callback before delivering anything.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        waitFor("scan start", () -> !shadowOf(scanner()).getScanCallbacks().isEmpty());
        DeviceListActivity list = controller.get();
        // The accepted list stores addresses without colons, so C4:AC:9F:21:E0:01 is looked up as
        // C4AC9F21E001.
        assertTrue(new MySQLiteHelper(app).getAcceptedBeaconIDS().contains("C4AC9F21E001"));

        deliver(advertisement(BOHRHAMMER, -60, false));
        // The unknown address is delivered as well, so the count of 1 below shows it was filtered
        // out while show_all_devices is unset.
        deliver(advertisement(UNKNOWN, -60, true));
        // Runs the work the scan callbacks posted to the main looper, which fills the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceListActivity.MyListAdapter adapter = list.getListAdapter();
        assertEquals(1, adapter.getCount());
        // A null convertView makes the adapter inflate a fresh row, with the screen's own ListView
        // as parent.
        View row = adapter.getView(0, null, list.deviceListUI);
        assertEquals("INV-1001", text(row, R.id.device_name));
        assertEquals("Bohrhammer", text(row, R.id.device_description));
        // The counter item's title follows the number of listed beacons.
        assertEquals("1", menu(list).findItem(R.id.device_counter).getTitle().toString());
        // Seeing an accepted beacon also writes it to the local history table.
        assertNotNull(new MySQLiteHelper(app).getHistoryDevice("C4AC9F21E001"));

        // With no new advertisement for 31 seconds of looper time, the entry must already have
        // expired, so the expiry runs on the main looper's clock within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, adapter.getCount());

        // the screen recreated, as on rotation, lists and expires beacons in its own list
        controller.recreate();
        // recreate destroys the instance and builds a new one, which registers its own scan. The
        // test waits for that scan before delivering again.
        waitFor("scan restart", () -> !shadowOf(scanner()).getScanCallbacks().isEmpty());
        deliver(advertisement(BOHRHAMMER, -60, false));
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is fetched again from the new instance, because the earlier reference
        // belongs to the destroyed one.
        adapter = controller.get().getListAdapter();
        assertEquals(1, adapter.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void unknownBeaconIsListedOnlyWithShowAllDevices() throws Exception {
        // commit writes synchronously, so the screen created on the next line already sees
        // show_all_devices.
        app.getSharedPreferences("Setttings", Context.MODE_PRIVATE).edit().putBoolean("show_all_devices", true).commit();
        DeviceListActivity list = deviceList();
        deliver(advertisement(UNKNOWN, -60, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getListAdapter().getCount());
        // The listed id is the colon-free form of the delivered address.
        assertEquals("0A0B0C0D0E0F", list.getListAdapter().getDevice(0).getDeviceId());
    }

    @Test
    public void locationFixReachesTracker() throws Exception {
        DeviceListActivity list = deviceList();
        // The location shadow hands the fix to the listeners the screen registered, and idle runs
        // what they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(48.1, 0f));
        shadowOf(Looper.getMainLooper()).idle();
        // LocationTracker is a singleton that keeps the latest fix. A delta of 0 requires the
        // exact latitude.
        assertEquals(48.1, LocationTracker.getInstance().getCurrentLocation().getLatitude(), 0);
        // The has_location item becomes visible once a fix has arrived.
        assertTrue(menu(list).findItem(R.id.has_location).isVisible());
    }

    @Test
    public void tappedRowOpensLocateWhichShowsDistanceAndMutes() throws Exception {
        DeviceListActivity list = deviceList();
        deliver(advertisement(BOHRHAMMER, -60, false));
        shadowOf(Looper.getMainLooper()).idle();
        // A click at position 0 with a null view fires the list's item click listener for the
        // first row.
        list.deviceListUI.performItemClick(null, 0, 0);
        Intent locate = nextStarted();
        // The locate intent carries the colon-free id under DEVICE_ID.
        assertEquals("C4AC9F21E001", locate.getStringExtra(DeviceListActivity.DEVICE_ID));

        ActivityController<LocateActivity> controller = Robolectric.buildActivity(LocateActivity.class, locate).setup();
        LocateActivity activity = controller.get();
        // The locate screen scans through the older LeScanCallback API, unlike the list's
        // ScanCallback, so the callback is taken from the adapter shadow.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Only the RSSI matters here, so the scan record is empty.
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOHRHAMMER), -70, new byte[0]);
        TextView rssi = activity.findViewById(R.id.rssi_value);
        waitFor("distance band", () -> rssi.getText().length() > 0);
        // An RSSI of -70 falls in the near band. The label is followed by the raw value, and the
        // bar shows 30.
        assertEquals(app.getString(R.string.locate_activity_defined_value_near) + " -70", rssi.getText().toString());
        assertEquals(30, ((ProgressBar) activity.findViewById(R.id.distance_bar)).getProgress());
        // defineRssiValue is also checked directly: -40 maps to very close, and -5 is outside
        // every band, so it reads not calculable.
        assertEquals(app.getString(R.string.locate_activity_defined_value_very_close), activity.defineRssiValue(-40));
        assertEquals(app.getString(R.string.locate_activity_defined_value_not_calculable), activity.defineRssiValue(-5));
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A cycle with a fresh reading vibrates for 100 ms.
        waitFor("beep and vibration", () -> shadowOf(vibrator).getMilliseconds() == 100);

        activity.findViewById(R.id.toggle_vibration).performClick();
        // With vibration toggled off, the recorded duration is cleared so the next cycle's value
        // can be checked alone. The text ending in -45 marks that the cycle ran.
        ShadowVibrator.reset();
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOHRHAMMER), -45, new byte[0]);
        waitFor("next cycle", () -> rssi.getText().toString().endsWith("-45"));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // the menu connects over GATT; once connected, the RSSI is read from the link
        shadowOf(activity).clickMenuItem(R.id.connection_state);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOHRHAMMER);
        // The first BluetoothGatt is the one the menu click opened. Its RSSI is set before the
        // connection change, so the read after connecting returns -52.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).setRssi(-52);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor("GATT RSSI", () -> rssi.getText().toString().endsWith("-52"));

        // after a pause, which closes the link, and a resume the cycles and the GATT toggle work again
        controller.pause().resume();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -65, new byte[0]);
        waitFor("cycles after resume", () -> rssi.getText().toString().endsWith("-65"));
        shadowOf(activity).clickMenuItem(R.id.connection_state);
        // The second toggle opens a new BluetoothGatt instead of reusing the one closed on pause,
        // so the device holds two.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        controller.pause();
    }

    @Test
    public void repeatedOrFailedFetchOfAcceptedBeaconsLeavesNoDialogAndScans() throws Exception {
        DeviceListActivity list = deviceList();
        list.startBeaconScanNLocation();
        // The second call comes while the first request is still pending. No progress dialog may
        // stay showing after both finish.
        list.startBeaconScanNLocation(); // while the first fetch is pending
        waitFor("dialogs closed", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // a failure with a text body: the dialog closes and the scan goes on with the stored list
        webServiceFails(500, "Interner Fehler");
        list.startBeaconScanNLocation();
        waitFor("failure shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Konnte keine Verbindung zum Server"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failure the scan keeps running on the stored accepted list.
        assertFalse(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void historyListsNewestFirst() {
        MySQLiteHelper db = new MySQLiteHelper(app);
        db.createOrUpdateDevice(new HistoryDevice("Alt", "AAAAAAAAAAAA", 1_700_040_000L));
        // The second record has the larger timestamp, so it must be the first row.
        db.createOrUpdateDevice(new HistoryDevice("Neu", "BBBBBBBBBBBB", 1_700_050_000L));
        History history = start(History.class, new Intent());
        ListView rows = history.findViewById(R.id.history_device_list);
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Neu", text(first, R.id.device_name));
        assertEquals("BBBBBBBBBBBB", text(first, R.id.device_id));
        // The time stamp text ends with the day, month and year of the newer record.
        assertTrue(text(first, R.id.time_stamp).endsWith("15.11.2023"));
    }

    /**
     * Switches the shadow adapter on or off. When switching off, it stops each registered scan, so
     * a later non-empty callback list can only come from a restart. It then broadcasts
     * ACTION_STATE_CHANGED with the matching EXTRA_STATE and idles so the receivers run.
     */
    private static void bluetoothState(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        if (!on) for (ScanCallback running : shadowOf(scanner()).getScanCallbacks()) scanner().stopScan(running);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffShowsDialogAndSwitchingOnDismissesItAndRestartsScan() throws Exception {
        deviceList();
        // The beacon service is created as well, so both the screen and the service react to the
        // state changes.
        Robolectric.buildService(MyServiceBeacon.class).create();
        bluetoothState(false);
        // mBluetoothDialog is a static dialog on IlomaApp, shared app-wide rather than owned by
        // the screen.
        assertTrue(IlomaApp.mBluetoothDialog.isShowing());
        bluetoothState(true);
        assertFalse(IlomaApp.mBluetoothDialog.isShowing());
        // The restart is counted as two scan callbacks, matching the two scanners started above.
        waitFor("scan restart", () -> shadowOf(scanner()).getScanCallbacks().size() == 2);

        bluetoothState(false);
        // Pressing the dialog's button turns the adapter on by itself, without a broadcast from
        // the test.
        press(IlomaApp.mBluetoothDialog.getWindow().getDecorView(), R.string.bluetooth_dialog_button);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(IlomaApp.mBluetoothDialog.isShowing());
        waitFor("scan restart", () -> !shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void logoutResetsPreferencesStopsUploadAndWorkAndOpensLogin() throws Exception {
        start(LoginActivity.class, new Intent());
        // Starting the login screen while logged in starts the device list, whose intent is taken
        // from the queue.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, nextStarted()).setup().get();
        assertTrue(Utility.isJobActive(app, 1));
        // The interval is set away from its default, so the reset to 60 on logout is observable.
        app.getSharedPreferences("Setttings", Context.MODE_PRIVATE).edit().putInt("beaconInterval", 30).commit();

        shadowOf(list).clickMenuItem(R.id.logout);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("isLogin", Context.MODE_PRIVATE).getBoolean("isLogin", true));
        assertEquals(60, app.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getInt("beaconInterval", 0));
        assertFalse(Utility.isJobActive(app, 1));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("StartMyServiceViaWorker").get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        Intent next = nextStarted();
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName())) next = nextStarted();
        assertNotNull(next);
        assertTrue(list.isFinishing());
    }
}

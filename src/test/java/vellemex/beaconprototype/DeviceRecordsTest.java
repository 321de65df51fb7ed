/*
 * Robolectric tests of the screens that register, find, edit and document devices. The web service
 * they call is one that the base class's webServiceFails and webServiceRecovers control. A scan
 * registers a new beacon, while registered or weak beacons are refused. Devices are found by a
 * typed or scanned id, and the edit, document, photo, gallery, inspection and service screens load
 * and save their data. Each test starts logged in and follows the screens that others launch
 * through waitForStarted. Most tests end with a failing web service and check for the interface
 * error toast with no dialog left showing, sometimes followed by a retry that must still work.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import vellemex.beaconprototype.Activities.AddDataActivity;
import vellemex.beaconprototype.Activities.AddDeviceActivity;
import vellemex.beaconprototype.Activities.AddDocumentActivity;
import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.EditDeviceActivity;
import vellemex.beaconprototype.Activities.FindDeviceActivity;
import vellemex.beaconprototype.Activities.GalleryActivity;
import vellemex.beaconprototype.Activities.PhotoActivity;
import vellemex.beaconprototype.Activities.ScanBeaconActivity;
import vellemex.beaconprototype.Activities.ServiceActivity;
import vellemex.beaconprototype.Classes.BeaconWSClient;

public class DeviceRecordsTest extends AppTestBase {

    @Before
    public void login() {
        loggedIn();
    }

    /**
     * The wait condition peeks at the head of the started-activity queue. If the head is a
     * different screen, it is consumed so later starts come forward; the condition is true once
     * the head matches. Example: with the queue [DeviceListActivity, AddDeviceActivity] and
     * AddDeviceActivity wanted, the first check drops DeviceListActivity and returns false, and
     * the next check matches. Only then is the matching intent taken off the queue and returned.
     */
    private Intent waitForStarted(Class<? extends Activity> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(type.getName())) nextStarted();
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
        return nextStarted();
    }

    /**
     * Builds an explicit intent by class name within the app package and passes the device id
     * under the deviceId extra. That is the key the search screen's intent to the edit screen is
     * checked for.
     */
    private static Intent forDevice(Class<? extends Activity> type, String deviceId) {
        return new Intent().setClassName("vellemex.beaconprototype", type.getName()).putExtra("deviceId", deviceId);
    }

    /**
     * Presses scan and delivers one advertisement at the given RSSI. It returns without waiting,
     * so callers wait for the screen's reaction themselves.
     */
    private ScanBeaconActivity scanNear(String address, int rssi) throws InterruptedException {
        ScanBeaconActivity scan = start(ScanBeaconActivity.class, new Intent());
        press(scan, R.string.scan_beacon_activity_scan_btn_text_scan);
        deliver(advertisement(address, rssi, false));
        return scan;
    }

    /**
     * Asks the server for its beacon list with the base class's credentials. The handler stores
     * the reply's beacons array, and a reply without that array leaves the reference null, so the
     * wait is not satisfied. The beacon field of each entry is collected. optString gives an empty
     * string for an entry that lacks it.
     */
    private List<String> serverBeacons() throws InterruptedException {
        AtomicReference<JSONArray> beacons = new AtomicReference<>();
        new BeaconWSClient(app).getBeacons(app, ACCOUNT, USER, PASSWORD, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                beacons.set(response.optJSONArray("beacons"));
            }
        });
        waitFor("getBeacons", () -> beacons.get() != null);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < beacons.get().length(); i++) ids.add(beacons.get().optJSONObject(i).optString("beacon"));
        return ids;
    }

    /** With the web service failing, the screen shows the interface error and leaves no dialog open. */
    private void interfaceErrorShown() throws InterruptedException {
        // The failure arrives asynchronously, so the toast is awaited before the dialog state is
        // read.
        waitForToast(app.getString(R.string.error_interface_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scannedNewBeaconIsRegistered() throws Exception {
        // This address is not registered and -60 is strong enough, so the scan screen offers it by
        // starting AddDeviceActivity.
        scanNear("AA:BB:CC:00:11:22", -60);
        AddDeviceActivity add = start(AddDeviceActivity.class, waitForStarted(AddDeviceActivity.class));
        // The address is handed on in colon-free form.
        assertEquals("AABBCC001122", add.getIntent().getStringExtra(ScanBeaconActivity.ADDRESS_WITH_LOWEST_RSSI));
        setText(add, R.id.inventory_id, "INV-4711");
        setText(add, R.id.description, "Kettensäge");
        press(add, R.string.btn_create);
        // A successful create starts the device list and finishes the form. The server's beacon
        // list then confirms the registration.
        waitForStarted(DeviceListActivity.class);
        assertTrue(serverBeacons().contains("AABBCC001122"));
        assertTrue(add.isFinishing());

        webServiceFails(500, "{\"result\":-1}");
        // This form is started directly, with the extra the scan screen would pass.
        AddDeviceActivity failed = start(AddDeviceActivity.class, new Intent().putExtra(ScanBeaconActivity.ADDRESS_WITH_LOWEST_RSSI, "AABBCC001133"));
        press(failed, R.string.btn_create);
        interfaceErrorShown();
        webServiceRecovers();
        press(failed, R.string.btn_create); // the failure does not block a new try
        waitForStarted(DeviceListActivity.class);
    }

    @Test
    public void registeredOrWeakBeaconIsNotOffered() throws Exception {
        // The address used by the device list tests is already registered, so the status reports
        // that it exists.
        ScanBeaconActivity scan = scanNear("C4:AC:9F:21:E0:01", -60);
        waitFor("already exists", () -> text(scan, R.id.beacon_status).equals(app.getString(R.string.error_this_beacon_already_exists)));
        // At -80 the beacon counts as too weak, and the status reports that none was found,
        // whereas -60 above was accepted.
        ScanBeaconActivity weak = scanNear("AA:BB:CC:00:11:33", -80);
        waitFor("not found", () -> text(weak, R.id.beacon_status).equals(app.getString(R.string.error_no_beacon_was_found)));
        // Neither case starts another screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // a second scan counts only what it sees itself: the beacon has gone
        press(scan, R.string.scan_beacon_activity_scan_btn_text_scan);
        waitFor("gone", () -> text(scan, R.id.beacon_status).equals(app.getString(R.string.error_no_beacon_was_found)));

        // a phone without Bluetooth
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScanBeaconActivity without = start(ScanBeaconActivity.class, new Intent());
        press(without, R.string.scan_beacon_activity_scan_btn_text_scan);
        assertEquals(app.getString(R.string.btn_cancel), ((TextView) without.findViewById(R.id.scan_button)).getText().toString());
    }

    @Test
    public void deviceIsFoundByTypedOrScannedIdAndEditOpensFilled() throws Exception {
        FindDeviceActivity find = start(FindDeviceActivity.class, new Intent());
        // A typed inventory id finds the device, and the edit screen opens filled with its id,
        // inventory id and description.
        setText(find, R.id.device_id, "INV-1001");
        press(find, R.string.btn_search);
        EditDeviceActivity edit = start(EditDeviceActivity.class, waitForStarted(EditDeviceActivity.class));
        assertEquals("C4AC9F21E001", text(edit, R.id.device_id));
        assertEquals("INV-1001", text(edit, R.id.inventory_id));
        assertEquals("Bohrhammer", text(edit, R.id.description));

        FindDeviceActivity scanned = start(FindDeviceActivity.class, new Intent());
        press(scanned, R.string.btn_scan_code);
        // The scan-code button starts the ZXing SCAN intent for a result. The test answers it as
        // the scanner app would, with a QR code text.
        Intent capture = shadowOf(scanned).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", capture.getAction());
        shadowOf(scanned).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "M-AB 1234").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scanned text lands in the id field, and searching by it yields the device's
        // colon-free id.
        assertEquals("M-AB 1234", text(scanned, R.id.device_id));
        press(scanned, R.string.btn_search);
        assertEquals("D8F3A0B7C4E1", waitForStarted(EditDeviceActivity.class).getStringExtra("deviceId"));

        FindDeviceActivity unknown = start(FindDeviceActivity.class, new Intent());
        setText(unknown, R.id.device_id, "GIBT-ES-NICHT");
        press(unknown, R.string.btn_search);
        // An id the server does not know ends in the not-found toast, not an edit screen.
        waitForToast(app.getString(R.string.error_device_not_found));

        webServiceFails(500, "{\"result\":-1}");
        press(unknown, R.string.btn_search);
        interfaceErrorShown();
        // The toast count before the retry shows that the second press produced a new toast, so a
        // failed search does not lock the form.
        int toasts = ShadowToast.shownToastCount();
        press(unknown, R.string.btn_search); // the failed search does not block the next one
        waitFor("second search", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void editedDeviceIsSavedAndInitialisedByInventoryId() throws Exception {
        // The edit screen takes its fields from these extras, so no lookup is needed to open it.
        Intent intent = new Intent().putExtra("deviceId", "E2B41C9D0A37").putExtra("displayName", "INV-3001")
                .putExtra("description", "Rüttelplatte").putExtra("uniqueId", "RS-5543").putExtra("isDevice", 1);
        EditDeviceActivity edit = start(EditDeviceActivity.class, intent);
        setText(edit, R.id.description, "Rüttelplatte 90 kg");
        press(edit, R.string.btn_save);
        waitForToast(app.getString(R.string.content_edit_save_success));

        // The description is cleared before init, so its return to the saved text shows that init
        // reloads from the server what was saved.
        setText(edit, R.id.description, "");
        press(edit, R.string.btn_init);
        waitForToast(app.getString(R.string.content_edit_init_success));
        waitFor("init fills the form", () -> text(edit, R.id.description).equals("Rüttelplatte 90 kg"));

        // With both inventory id and device number empty, init is refused before any request. That
        // is why the toast is checked right after the press, without waiting.
        setText(edit, R.id.inventory_id, "");
        setText(edit, R.id.device_number, "");
        press(edit, R.string.btn_init);
        assertEquals(app.getString(R.string.content_edit_init_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The service screen is opened through the button labelled with the service screen's
        // title, and it receives the same device id.
        press(edit, R.string.service_activity_toolbar_title);
        assertEquals("E2B41C9D0A37", waitForStarted(ServiceActivity.class).getStringExtra("deviceId"));

        webServiceFails(500, "{\"result\":-1}");
        EditDeviceActivity failed = start(EditDeviceActivity.class, intent);
        press(failed, R.string.btn_save);
        interfaceErrorShown();
        // A second failure toast from init is awaited before the dialog check, so the check does
        // not pass on the save failure's toast alone.
        int toasts = ShadowToast.shownToastCount();
        press(failed, R.string.btn_init);
        waitFor("init failure", () -> ShadowToast.shownToastCount() > toasts);
        interfaceErrorShown();
    }

    /**
     * The rows are filled asynchronously, so this waits for the exact count. The table is returned
     * for name checks.
     */
    private TableLayout documents(AddDocumentActivity doc, int rows) throws InterruptedException {
        TableLayout table = doc.findViewById(R.id.documentTable_layout);
        waitFor(rows + " document rows", () -> table.getChildCount() == rows);
        return table;
    }

    /**
     * The document name is the first child of the given TableRow.
     */
    private static String documentName(TableLayout table, int row) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    @Test
    public void documentScreenShowsDeviceNoteAndDocumentsAndSavesNote() throws Exception {
        // This device has two documents on the server, and its inventory id, license and note are
        // shown alongside them.
        AddDocumentActivity doc = start(AddDocumentActivity.class, forDevice(AddDocumentActivity.class, "D8F3A0B7C4E1"));
        TableLayout table = documents(doc, 2);
        assertEquals("Fahrzeugschein.pdf", documentName(table, 0));
        assertEquals("INV-2001", text(doc, R.id.inventory_id));
        assertEquals("M-AB 1234", text(doc, R.id.license));
        assertEquals("Winterreifen montiert", text(doc, R.id.note));

        setText(doc, R.id.note, "Ölwechsel fällig");
        press(doc, R.string.btn_save);
        waitForToast(app.getString(R.string.content_add_document_save_success));
        // A fresh screen reloads the note from the server, which shows the save reached it.
        AddDocumentActivity again = start(AddDocumentActivity.class, forDevice(AddDocumentActivity.class, "D8F3A0B7C4E1"));
        documents(again, 2);
        assertEquals("Ölwechsel fällig", text(again, R.id.note));

        webServiceFails(500, "{\"result\":-1}");
        start(AddDocumentActivity.class, forDevice(AddDocumentActivity.class, "D8F3A0B7C4E1"));
        interfaceErrorShown();
    }

    @Test
    public void photoAndPickedImageBecomeDocuments() throws Exception {
        // This device starts without documents, so after a photo and an image it must list exactly
        // two.
        AddDocumentActivity doc = start(AddDocumentActivity.class, forDevice(AddDocumentActivity.class, "C4AC9F21E002"));
        documents(doc, 0);
        press(doc, R.string.btn_photo);
        PhotoActivity photo = start(PhotoActivity.class, waitForStarted(PhotoActivity.class));
        // The photo screen asks the camera for a result. A small bitmap under the data extra
        // stands in for a taken picture, and the screen finishes once the upload is done.
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitFor("photo upload", photo::isFinishing);

        // A small temporary .png file is handed to the gallery screen as a file Uri, the way a
        // content chooser would return it.
        File picked = File.createTempFile("Baustelle", ".png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        press(doc, R.string.btn_gallery);
        GalleryActivity gallery = start(GalleryActivity.class, waitForStarted(GalleryActivity.class));
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("image upload", gallery::isFinishing);

        TableLayout table = documents(start(AddDocumentActivity.class, forDevice(AddDocumentActivity.class, "C4AC9F21E002")), 2);
        // The photo is listed first with a Foto_ name and the picked image second with a Bild_
        // name.
        assertTrue(documentName(table, 0).startsWith("Foto_"));
        assertTrue(documentName(table, 1).startsWith("Bild_"));

        GalleryActivity cancelled = start(GalleryActivity.class, forDevice(GalleryActivity.class, "C4AC9F21E002"));
        // A cancelled chooser with no data finishes the gallery screen without an upload.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        webServiceFails(500, "{\"result\":-1}");
        // A failed upload shows the interface error and still finishes the photo screen.
        PhotoActivity failed = start(PhotoActivity.class, forDevice(PhotoActivity.class, "C4AC9F21E002"));
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitForToast(app.getString(R.string.error_interface_error));
        assertTrue(failed.isFinishing());
    }

    @Test
    public void inspectionDataLoadsRefusesMalformedDateAndSaves() throws Exception {
        AddDataActivity data = start(AddDataActivity.class, forDevice(AddDataActivity.class, "C4AC9F21E001"));
        // Loaded dates appear as day.month.year for the last inspection and month.year for the
        // next one.
        waitFor("inspection data", () -> text(data, R.id.bgvLast).equals("05.03.2025"));
        assertEquals("03.2026", text(data, R.id.bgvNext));

        // A one-digit month does not match the month.year format, so the save is refused before
        // any request and the toast is read at once.
        setText(data, R.id.uvvNext, "2.2026");
        press(data, R.string.btn_save);
        assertEquals(app.getString(R.string.content_add_data_invalid_format), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        setText(data, R.id.uvvLast, "14.02.2025");
        setText(data, R.id.uvvNext, "02.2026");
        press(data, R.string.btn_save);
        waitForToast(app.getString(R.string.content_add_data_save_success));
        AddDataActivity again = start(AddDataActivity.class, forDevice(AddDataActivity.class, "C4AC9F21E001"));
        // A new screen shows the saved date, which shows the save reached the server.
        waitFor("saved data", () -> text(again, R.id.uvvLast).equals("14.02.2025"));

        webServiceFails(500, "{\"result\":-1}");
        start(AddDataActivity.class, forDevice(AddDataActivity.class, "C4AC9F21E001"));
        interfaceErrorShown();
    }

    @Test
    public void serviceDataLoadsRefusesMalformedDateAndSaves() throws Exception {
        ServiceActivity service = start(ServiceActivity.class, forDevice(ServiceActivity.class, "D8F3A0B7C4E1"));
        // The form is filled asynchronously, so the interval field being non-empty marks that
        // loading is done. Saving the loaded values unchanged must succeed.
        waitFor("service data", () -> !text(service, R.id.serviceInterval).isEmpty());
        press(service, R.string.btn_save);
        waitForToast(app.getString(R.string.content_service_save_success));

        // A year-month form with a dash is refused with this fixed English message, before any
        // request.
        setText(service, R.id.nextServiceDate, "2026-07");
        press(service, R.string.btn_save);
        assertEquals("Invalid Next Service Date format. Use mm.yyyy.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        setText(service, R.id.nextServiceDate, "07.2026");
        setText(service, R.id.serviceInterval, "750");
        press(service, R.string.btn_save);
        waitForToast(app.getString(R.string.content_service_save_success));
        ServiceActivity again = start(ServiceActivity.class, forDevice(ServiceActivity.class, "D8F3A0B7C4E1"));
        // A new screen shows the saved interval and date.
        waitFor("saved service data", () -> text(again, R.id.serviceInterval).equals("750"));
        assertEquals("07.2026", text(again, R.id.nextServiceDate));

        webServiceFails(500, "{\"result\":-1}");
        start(ServiceActivity.class, forDevice(ServiceActivity.class, "D8F3A0B7C4E1"));
        interfaceErrorShown();
    }
}

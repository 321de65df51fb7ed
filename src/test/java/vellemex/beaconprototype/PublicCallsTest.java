/*
 * Checks public helpers and data classes directly, outside any screen. It covers beacon ids built
 * from raw advertisement bytes, device ids, speed units, the location tracker's reporting rule,
 * the work day JSON format and the beacon table's update-or-add decision. Each test builds its
 * input by hand and compares it with fixed expected values. The app context and the fix(latitude,
 * speed) helper are inherited from the base class.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import vellemex.beaconprototype.Activities.IlomaBeaconIdentifier;
import vellemex.beaconprototype.Activities.LoginActivity;
import vellemex.beaconprototype.Classes.AcceptedBeacon;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.Classes.WorkTime;
import vellemex.beaconprototype.utils.ConversionUtil;

/** The public calls that no screen makes, against what their comments state. */
public class PublicCallsTest extends AppTestBase {

    @Test
    public void beaconIdentifierTakesUuidTailMajorAndMinor() {
        // Thirty bytes hold the nine header bytes, sixteen bytes at 9 to 24, four id bytes at 25
        // to 28 and one spare byte.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The sixteen bytes run A0 to AF. The expected id keeps only the last twelve (a4 to af),
        // then adds 12 34 ab cd, all in lower-case hex.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (0xA0 + i);
        record[25] = 0x12; record[26] = 0x34; record[27] = (byte) 0xAB; record[28] = (byte) 0xCD;
        assertEquals("a4a5a6a7a8a9aaabacadaeaf1234abcd", IlomaBeaconIdentifier.generate(record));
        // Cut to 28 bytes, the record ends before its last id byte, so it gives no id. A
        // full-length record without the header bytes and a null array also give null.
        assertNull(IlomaBeaconIdentifier.generate(Arrays.copyOf(record, 28)));
        assertNull(IlomaBeaconIdentifier.generate(new byte[30]));
        assertNull(IlomaBeaconIdentifier.generate((byte[]) null));
    }

    @Test
    public void rawIdGetsColonsOnlyAtTwelveCharacters() {
        // Twelve characters become six upper-case pairs joined by colons. Any other length comes
        // back unchanged.
        assertEquals("AA:BB:CC:DD:EE:0F", LoginActivity.rawIdToId("aabbccddee0f"));
        assertEquals("aabbcc", LoginActivity.rawIdToId("aabbcc"));
    }

    @Test
    public void conversionsBetweenKmhAndMs() {
        // The factor is 3.6 both ways: 36 km/h is 10 m/s.
        assertEquals(10.0f, ConversionUtil.kmhToMs(36), 0.0001f);
        assertEquals(36.0f, ConversionUtil.msToKmh(10), 0.0001f);
    }

    @Test
    public void locationTrackerReportsByTimeOnFootAndByDistanceInVehicle() {
        LocationTracker tracker = LocationTracker.getInstance();
        // The first fix is always reported. The next slow one arrives within 10 s and is held
        // back.
        assertTrue("first slow fix", tracker.handleLocationUpdate(fix(48.0, 1f)));
        assertFalse("slow fix within 10 s", tracker.handleLocationUpdate(fix(48.001, 1f)));
        // 0.002 degrees of latitude is about 220 m, under the 500 m a fast fix needs.
        assertFalse("fast fix within 500 m", tracker.handleLocationUpdate(fix(48.002, 20f)));
        // 0.01 degrees is about 1.1 km, so this fix is reported and becomes the current location.
        assertTrue("fast fix beyond 500 m", tracker.handleLocationUpdate(fix(48.01, 20f)));
        assertEquals(48.01, tracker.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void workDayJsonRoundTrip() throws Exception {
        inCentralEuropeanTime(this::workDayJsonRoundTripInDefaultZone);
    }

    private void workDayJsonRoundTripInDefaultZone() throws Exception {
        // A new work day already holds one inner entry, which is given an end here. The pause
        // stays open.
        WorkTime day = new WorkTime(WorkTime.WorkTimeType.WORKDAY, "7");
        WorkTime pause = new WorkTime(WorkTime.WorkTimeType.PAUSE);
        pause.costCenter = "100";
        pause.location = new WorkTime.Location(48.1, 11.5);
        day.inner.get(0).tEnd = day.inner.get(0).mEnd = new Date().toString();
        day.inner.add(pause);
        // Only a work day converts. A pause on its own yields null.
        assertNull(WorkTime.WorkDayToJson(app, pause));

        JSONObject json = WorkTime.WorkDayToJson(app, day);
        // The outgoing form nests the day under worklog and carries no logId.
        assertFalse(json.getJSONObject("worklog").has("logId"));
        // the web service stores the day flat, with its logId, and lists it under "workLogs"
        JSONObject stored = new JSONObject(json.toString()).put("logId", 12)
                .put("logEntries", json.getJSONObject("worklog").getJSONArray("logEntries"));
        // The reader takes each element of the workLogs array. Here the logId 12 comes back as the
        // day's id.
        ArrayList<WorkTime> days = WorkTime.JsonToWorkDays(new JSONObject().put("workLogs", new JSONArray().put(stored)).toString());
        assertEquals(1, days.size());
        WorkTime back = days.get(0);
        assertEquals(12, back.id);
        assertEquals("7", back.userId);
        assertEquals(day.tStart, back.tStart);
        assertEquals(WorkTime.WorkTimeType.PAUSE, back.inner.get(1).type);
        assertEquals("100", back.inner.get(1).costCenter);
        // The open pause comes back with an empty end time, not null.
        assertEquals("", back.inner.get(1).tEnd);
        assertEquals(day.inner.get(0).mEnd, back.inner.get(0).mEnd);
        // An object without workLogs gives an empty list.
        assertTrue(WorkTime.JsonToWorkDays("{}").isEmpty());
    }

    @Test
    public void beaconRowsAreUpdatedWithinTheIntervalAndAddedAfterAMove() {
        MySQLiteHelper db = new MySQLiteHelper(app);
        // The codes as this test uses them: 0 for a beacon with no row, 2 when its stored row is
        // to be updated, and 1 when a new row is to be added.
        assertEquals(0, db.getLastBeacon("C4AC9F21E001", 48.1));
        db.insertBeacon(beacon(-70), fix(48.1, 0f));
        assertEquals(2, db.getLastBeacon("C4AC9F21E001", 48.2));
        db.insertBeacon(beacon(-60), fix(48.2, 0f));
        // The second insert replaced the first row's values instead of adding a row.
        assertEquals(1, db.getBeacon().size());
        assertEquals("-60", db.getBeacon().get(0).getBeaconRSSI());

        // once the interval has passed, the same latitude still updates, a new one adds a row
        app.getSharedPreferences("Setttings", Context.MODE_PRIVATE).edit().putInt("beaconInterval", 0).commit();
        // With the interval at 0, the same latitude still answers update, while a moved latitude
        // answers add.
        assertEquals(2, db.getLastBeacon("C4AC9F21E001", 48.2));
        assertEquals(1, db.getLastBeacon("C4AC9F21E001", 48.3));
        db.insertBeacon(beacon(-50), fix(48.3, 0f));
        assertEquals(2, db.getBeacon().size());

        // The null first entry is passed over. The lookup matches the id regardless of case, and
        // getName of the match gives its third constructor value.
        ArrayList<AcceptedBeacon> accepted = new ArrayList<>(Arrays.asList(null, new AcceptedBeacon("C4AC9F21E001", "Bohrhammer", "INV-1001")));
        assertEquals("INV-1001", db.containsObject(accepted, "c4ac9f21e001").getName());
        // An id with no entry gives null.
        assertNull(db.containsObject(accepted, "C4AC9F21E002"));
    }
}

/*
 * Stores the app's beacon sightings, phone locations, upload messages, accepted-beacon list,
 * device history and crash logs in one SQLite database through an SQLiteOpenHelper subclass. Most
 * methods open the helper's database, do one read or write, and close it again, so no handle is
 * carried from one call to the next. insertBeacon relies on that pattern because its lookups close
 * the shared handle and it has to take a fresh one before writing. Beacon sightings are folded per
 * MAC address: getLastBeacon decides from the age and latitude of the newest row whether
 * insertBeacon updates that row or appends a new one. The insert methods return true when the
 * insert produced no positive row id.
 */
package vellemex.beaconprototype.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import vellemex.beaconprototype.IlomaApp;
import vellemex.beaconprototype.beaconService.MyBeaconModel;
import vellemex.beaconprototype.beaconService.MyCrashlogModel;
import vellemex.beaconprototype.utils.GlobalConstants;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The column constants serve both as SQL identifiers and as ContentValues keys. onCreate runs only
 * when the database file is first created, so renaming a constant makes queries use a name that
 * existing tables do not have.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on any install that holds a lower
     * version.
     */
    static final int DATABASE_VERSION = 2;
    static final String TABLE_NAME = "HistoryDB";
    static final String LOCATION_TABLE = "NewLocation";
    static final String BEACON_UPDATE_TABLE = "beacon_update_table";
    static final String TABLE_NAME_BEACON = "Beacons";
    static final String TABLE_NAME_ACCEPT_BEACON = "AcceptBeacons";
    static final String LOCATION_ID = "id";
    static final String LOCATION_TIME = "time";
    static final String LOCATION_LAT = "latitude";
    static final String LOCATION_LONG = "longitude";

    static final String BEACON_CREATED_DATE = "beacon_created_date";
    static final String BEACON_MAC_ADDRESS = "beacon_mac_address";
    static final String BEACON_UUID = "beacon_uuid";
    static final String BEACON_MAJOR = "beacon_major";
    static final String BEACON_MINOR = "beacon_minor";
    static final String BEACON_RSSI = "beacon_rssi";
    static final String BEACON_DISTANCE = "beacon_distance";
    static final String BEACON_LAT = "beacon_latitude";
    static final String BEACON_LONG = "beacon_longitude";
    static final String BEACON_ACCURACY = "beacon_accuracy";
    static final String BEACON_TIMESTAMP = "beacon_timestamp";
    static final String BEACON_SPEED = "beacon_speed";

    static final String BEACON_UPDATE_ID = "id";


    static final String BEACON_UPDATE_TIME = "time";
    static final String BEACON_UPDATE_DEC = "dec";


    static final String ADDRESS_ID = "address";
    static final String NAME_ID = "name";
    static final String TIMESTAMP_ID = "timestamp";
    /**
     * This is the projection getHistoryDevice uses, so it limits which columns a single history
     * lookup can read.
     */
    static final String[] COLUMNS = {NAME_ID, ADDRESS_ID, TIMESTAMP_ID};
    static final String BEACON_ID = "beacon_id";
    static final String BEACON_ACCEPT_ID = "accept_beacon_id";
    static final String BEACON_ACCEPT_NAME = "accept_beacon_name";

    static final String BEACON_ACCEPT_DEC = "accept_beacon_dec";
    static final String LOGS_TABLE = "Logs";

    static final String LOG_ID = "id";
    static final String LOG_TIME = "crashTime";
    static final String LOG_MESSAGE = "message";

    /**
     * These are the two results of createOrUpdateDevice. ADDED (0) also serves as the default
     * answer of getLastBeacon when no row exists.
     */
    static final int ADDED = 0;
    static final int UPDATED = 1;


    /**
     * The database file takes the history table's name and uses the default cursor factory.
     */
    public MySQLiteHelper(Context context) {
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Because address is the primary key, the history table holds one row per address. The
        // LONG column type gets NUMERIC affinity in SQLite, so the millisecond timestamps are
        // stored as integers.
        String CREATE_HISTORY_DEVICES_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                NAME_ID + " varchar(255), " + ADDRESS_ID + " varchar(255) NOT NULL, " +
                TIMESTAMP_ID + " LONG," +
                "PRIMARY KEY(" + ADDRESS_ID + "))";

        // Latitude and longitude are kept as text, in the form insertNewLocation builds with
        // string concatenation.
        String CREATE_LOCATION_TABLE = "CREATE TABLE " + LOCATION_TABLE + " (" +
                LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + LOCATION_TIME + " TEXT," +
                LOCATION_LAT + " TEXT," + LOCATION_LONG + " TEXT)";


        String CREATE_BEACON_UPDATE_TABLE = "CREATE TABLE " + BEACON_UPDATE_TABLE + " (" +
                BEACON_UPDATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + BEACON_UPDATE_TIME + " TEXT," +
                BEACON_UPDATE_DEC + " TEXT)";


        // Every sighting field is text except beacon_timestamp. That field holds epoch
        // milliseconds, which getLastBeacon uses to compute the age of the newest row for an
        // address.
        String CREATE_BEACON_TABLE = "CREATE TABLE " + TABLE_NAME_BEACON + " (" +
                BEACON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + BEACON_CREATED_DATE + " TEXT," +
                BEACON_UUID + " TEXT," + BEACON_MAC_ADDRESS + " TEXT," + BEACON_MAJOR + " TEXT," +
                BEACON_MINOR + " TEXT," + BEACON_RSSI + " TEXT," + BEACON_DISTANCE + " TEXT," +
                BEACON_LAT + " TEXT," + BEACON_LONG + " TEXT," + BEACON_ACCURACY + " TEXT," +
                BEACON_TIMESTAMP + " LONG," + BEACON_SPEED + " TEXT)";


        // The accepted-beacon id is a text primary key. The CONFLICT_REPLACE inserts therefore
        // overwrite an existing entry with the same id instead of adding a second one.
        String CREATE_ACCEPT_BEACON_TABLE = "CREATE TABLE " + TABLE_NAME_ACCEPT_BEACON + " (" +
                BEACON_ACCEPT_ID + " TEXT PRIMARY KEY NOT NULL ," + BEACON_ACCEPT_NAME + " TEXT," +
                BEACON_ACCEPT_DEC + " TEXT)";


        String CREATE_LOG_TABLE = "CREATE TABLE " + LOGS_TABLE + " (" +
                LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + LOG_TIME + " TEXT," +
                LOG_MESSAGE + " TEXT)";

        db.execSQL(CREATE_HISTORY_DEVICES_TABLE);
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_BEACON_UPDATE_TABLE);
        db.execSQL(CREATE_BEACON_TABLE);
        db.execSQL(CREATE_ACCEPT_BEACON_TABLE);
        db.execSQL(CREATE_LOG_TABLE);

        Log.i(TABLE_NAME, "DB CREATED");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the log table is dropped and recreated; other tables are kept
        db.execSQL("DROP TABLE IF EXISTS " + LOGS_TABLE);
        // This must stay identical to CREATE_LOG_TABLE in onCreate, so that upgraded installs and
        // fresh installs end up with the same Logs schema.
        String CREATE_LOG_TABLE = "CREATE TABLE " + LOGS_TABLE + " (" +
                LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + LOG_TIME + " TEXT," +
                LOG_MESSAGE + " TEXT)";

        db.execSQL(CREATE_LOG_TABLE);

    }

    /**
     * Records one upload message in beacon_update_table, stamped with the current time.
     * getUpdateBeaconList reads these rows back.
     */
    public boolean insertBeaconUpLoad(String msg) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // The message goes into the dec column. getUpdateBeaconList later copies that column into
        // the major field of MyBeaconModel.
        values.put(BEACON_UPDATE_DEC, msg);
        // The time is stored as text formatted by CommonUtils.getDateTime with a day-first
        // pattern, not as epoch milliseconds.
        values.put(BEACON_UPDATE_TIME, CommonUtils.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss"));
        Log.d("SQL_DATA", "Update Beacon -- ");

        // 3. insert
        long result = db.insert(BEACON_UPDATE_TABLE, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column
        // values

        // 4. close
        db.close();
        // SQLiteDatabase.insert returns -1 on error and a positive row id on success. True
        // therefore means the row was not stored.
        return result <= 0;

    }

    /**
     * Appends one location row per call with no de-duplication. The time is formatted with the
     * app-wide IlomaApp.myDateFormat pattern.
     */
    public boolean insertNewLocation(Location mLocation) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // Concatenating with an empty string turns the double into its decimal text, for example
        // 60.1699 becomes "60.1699".
        values.put(LOCATION_LAT, mLocation.getLatitude() + "");
        values.put(LOCATION_LONG, mLocation.getLongitude() + "");
        values.put(LOCATION_TIME, CommonUtils.getDateTime(System.currentTimeMillis(), IlomaApp.myDateFormat));
        Log.d("MyServiceBeacon SQL_DATA", "InsertNewLocation -- ");

        // 3. insert
        long result = db.insert(LOCATION_TABLE, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column
        // values

        // 4. close
        db.close();
        return result <= 0;

    }


    /**
     * Either refreshes the newest row for this beacon's MAC address or appends a new row,
     * depending on getLastBeacon. The return value follows the same true-means-not-stored
     * convention as the other inserts.
     */
    public boolean insertBeacon(Beacon mBeacon, Location mLocation) {

        // Colons are stripped so the address matches the form used as a key, for example
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        String mac = mBeacon.getBluetoothAddress().replace(":", "");

        // The -1 remains only if neither branch writes. In that case the method returns true.
        long result = -1;
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // In the update branch, beacon_timestamp and beacon_created_date are never put. The row
        // keeps the time of its first insert, so later age checks in getLastBeacon count from when
        // the row was created, not from the last refresh.
        if (getLastBeacon(mac, mLocation.getLatitude()) == 2) {
            // getLastId runs the same newest-row query as getLastBeacon, so the row updated here
            // is the one that was just judged.
            int id = getLastId(mac);
            Log.d("MyServiceBeacon SQL_DATA", "UpdateData -- " + id);
            values.put(BEACON_MAC_ADDRESS, mac);
            values.put(BEACON_UUID, mBeacon.getId1() + "");
            values.put(BEACON_MAJOR, mBeacon.getId2() + "");
            // If reading the third identifier throws, the minor is stored as an empty string and
            // the rest of the row is still written.
            try {
                values.put(BEACON_MINOR, mBeacon.getId3() + "");
            } catch (Exception e) {
                values.put(BEACON_MINOR, "");
            }
            values.put(BEACON_RSSI, mBeacon.getRssi() + "");
            values.put(BEACON_DISTANCE, mBeacon.getDistance() + "");
            values.put(BEACON_LAT, mLocation.getLatitude() + "");
            values.put(BEACON_LONG, mLocation.getLongitude() + "");
            values.put(BEACON_ACCURACY, mLocation.getAccuracy() + "");
            // The speed is put as a float. The TEXT affinity of the column stores it as text,
            // which is how getBeacon reads it back.
            values.put(BEACON_SPEED, mLocation.getSpeed());
            // 3. update (getLastBeacon and getLastId close the shared handle, so take it again)
            db = this.getWritableDatabase();
            result = db.update(TABLE_NAME_BEACON, values, BEACON_ID + " = ?",
                    new String[]{String.valueOf(id)});
        }

        // The condition is evaluated again after any update, and each evaluation reopens and
        // closes the database. After an update, the stored latitude equals the current one, so
        // getLastBeacon ordinarily returns 2 and this insert is skipped. At most one of the two
        // branches then writes.
        if (getLastBeacon(mac, mLocation.getLatitude()) == 1 || getLastBeacon(mac, mLocation.getLatitude()) == 0) {

            // The timestamp is set only when a row is inserted. It anchors the age calculation for
            // all later sightings of this address.
            values.put(BEACON_TIMESTAMP, System.currentTimeMillis());
            values.put(BEACON_CREATED_DATE, CommonUtils.getDateTime(System.currentTimeMillis(), IlomaApp.myDateFormat));
            values.put(BEACON_MAC_ADDRESS, mac);
            values.put(BEACON_UUID, mBeacon.getId1() + "");
            values.put(BEACON_MAJOR, mBeacon.getId2() + "");
            try {
                values.put(BEACON_MINOR, mBeacon.getId3() + "");
            } catch (Exception e) {
                values.put(BEACON_MINOR, "");
            }
            values.put(BEACON_RSSI, mBeacon.getRssi() + "");
            values.put(BEACON_DISTANCE, mBeacon.getDistance() + "");
            values.put(BEACON_LAT, mLocation.getLatitude() + "");
            values.put(BEACON_LONG, mLocation.getLongitude() + "");
            values.put(BEACON_ACCURACY, mLocation.getAccuracy() + "");
            values.put(BEACON_SPEED, mLocation.getSpeed());
            Log.d("MyServiceBeacon SQL_DATA", "InsertData New ");
            // 3. insert
            db = this.getWritableDatabase();
            result = db.insert(TABLE_NAME_BEACON, // table
                    null, //nullColumnHack
                    values); // key/value -> keys = column names/ values = column
        }


        // 4. close
        db.close();
        return result <= 0;

    }

    // Returns 2 when the last stored row should be updated, 1 when a new row is needed,
    // 0 when no row for this address exists
    public int getLastBeacon(String nameQ, double latitude) {
        // The default of 0 stays in place when no row matches, or when reading the row throws
        // before a decision is made.
        int updateValue = ADDED;
        String selectQuery = "SELECT * FROM " + TABLE_NAME_BEACON + " WHERE " + BEACON_MAC_ADDRESS + " = ?" +
                " ORDER BY " + BEACON_ID + " DESC LIMIT 1";
        // This is the refresh window in seconds, read from the user preferences with
        // GlobalConstants.BEACON_DEFAULT as the fallback.
        int systemSec = IlomaApp.userPrefs.getInt("beaconInterval", GlobalConstants.BEACON_DEFAULT);

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // ORDER BY id DESC LIMIT 1 selects only the newest row for the address, so the do-while
        // loop runs at most once.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(nameQ)});
        // If the latitude column cannot be read, the "0" placeholder is kept and the comparison
        // below uses 0.0.
        String LatitudeDesc = "0";
        String beacon_Mac_address = "0";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        long myTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(BEACON_TIMESTAMP));
                        beacon_Mac_address = cursor.getString(cursor.getColumnIndexOrThrow(BEACON_MAC_ADDRESS));
                        try {
                            LatitudeDesc = cursor.getString(cursor.getColumnIndexOrThrow(BEACON_LAT));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Integer division truncates, for example a difference of 90500 ms gives
                        // 90 seconds.
                        long secs = (System.currentTimeMillis() - myTimeStamp) / 1000;
                        Log.d("SQL_DATA", "secs : ----- " + secs);
                        // With an interval of 60, a row created 30 s ago gives 2 (update). A row
                        // created 90 s ago gives 2 if its stored latitude equals the current one,
                        // for example 52.1 against 52.1, and gives 1 (new row) otherwise, for
                        // example 52.1 against 52.2.
                        if (secs >= systemSec) {
                            // The stored text is parsed back and compared with exact double
                            // equality. A value written through Double.toString parses back to the
                            // identical double, so the same fix compares equal. The MAC check
                            // always holds, because the query already filtered on this address.
                            if (latitude == Double.parseDouble(LatitudeDesc) && nameQ.equals(beacon_Mac_address)) {
                                updateValue = 2;
                                Log.d("My SQL_DATA", "update  : ----- ");
                            } else {
                                updateValue = 1;
                                Log.d("My SQL_DATA", "new   : ----- ");
                            }
                        } else {
                            updateValue = 2;
                            Log.d("My SQL_DATA", "update  : ----- ");
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return updateValue;

    }


    /**
     * Returns the autoincrement id of the newest row for the address, or 0 when none exists.
     * Autoincrement ids start at 1, so 0 cannot be a real row.
     */
    public int getLastId(String nameQ) {
        int id = 0;
        String selectQuery = "SELECT * FROM " + TABLE_NAME_BEACON + " WHERE " + BEACON_MAC_ADDRESS + " = ?" +
                " ORDER BY " + BEACON_ID + " DESC LIMIT 1";

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(nameQ)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        id = cursor.getInt(cursor.getColumnIndexOrThrow(BEACON_ID));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return id;

    }

    /**
     * Adds or overwrites one accepted beacon keyed by id. The id is stored exactly as given, with
     * no colon stripping, unlike insertAcceptBeacons.
     */
    public boolean insertAcceptBeacon(String id, String dec, String name) {

        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(BEACON_ACCEPT_ID, id);
        values.put(BEACON_ACCEPT_NAME, name);
        values.put(BEACON_ACCEPT_DEC, dec);
        long result = -1;
        try {
            // 3. insert
            result = db.insertWithOnConflict(TABLE_NAME_ACCEPT_BEACON, // table
                    null, //nullColumnHack
                    values, SQLiteDatabase.CONFLICT_REPLACE); // key/value -> keys = column names/ values = column// values
        } catch (SQLiteConstraintException e) {
            Log.e("insertAcceptBeacon", "This code doesn't show");
        } finally {
            db.close();
        }


        // insertWithOnConflict also returns -1 on error, so true means the row was not written.
        return result <= 0;

    }


    /**
     * Writes every element of the JSON array inside one transaction. Each element must carry the
     * string fields "beacon", "disp" and "desc", which map to id, name and description.
     */
    public boolean insertAcceptBeacons(JSONArray deviceJSONArray) {

        SQLiteDatabase db = this.getWritableDatabase();
        int totalRows = 0;

        // Batching all rows in one transaction means a single commit instead of one commit per
        // row.
        db.beginTransaction();
        try {
            for (int i = 0; i < deviceJSONArray.length(); i++) {
                JSONObject device = deviceJSONArray.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Colons are removed from the beacon id here as well, so these ids compare equal
                // to the MAC strings that insertBeacon stores.
                values.put(BEACON_ACCEPT_ID, device.getString("beacon").replace(":", ""));
                values.put(BEACON_ACCEPT_NAME, device.getString("disp"));
                values.put(BEACON_ACCEPT_DEC, device.getString("desc"));

                long result = db.insertWithOnConflict(TABLE_NAME_ACCEPT_BEACON, // table
                        null, //nullColumnHack
                        values, SQLiteDatabase.CONFLICT_REPLACE); // key/value -> keys = column names/ values = column// values
                // A replaced row still returns the new row id, so overwrites count towards
                // totalRows just like fresh inserts.
                if (result > 0) {
                    totalRows++;
                }
                Log.d("SQLHelper", "Got device: " + String.format("id: %s; description: %s; displayName: %s", device.getString("beacon").replace(":", ""), device.getString("desc"), device.getString("disp")));
            }
        } catch (Exception e) {

        } finally {
            // The transaction is marked successful even after an exception. If a JSONException
            // hits element i, elements 0 to i-1 are committed and the rest of the array is
            // skipped.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        // The result is true when at least one element was written, unlike the single-row methods,
        // where true means failure.
        return totalRows > 0;

    }

    /**
     * Loads every accepted beacon, ordered by id as text in descending order.
     */
    public ArrayList<AcceptedBeacon> getAcceptedBeacon() {
        ArrayList<AcceptedBeacon> beaconList = new ArrayList<>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_NAME_ACCEPT_BEACON + " ORDER BY " + BEACON_ACCEPT_ID + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        AcceptedBeacon acceptedBeacon = null;
        // 3. go over each row, build beacon and add it to list
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The constructor takes id, description, name, in that order. This matches the
                    // column reads below and the parameter order of insertAcceptBeacon.
                    acceptedBeacon = new AcceptedBeacon(
                            cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ACCEPT_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ACCEPT_DEC)),
                            cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ACCEPT_NAME)));


                    beaconList.add(acceptedBeacon);
                    Log.d("DatabaseLog", "Fetched Beacon: id = " + acceptedBeacon.getId() + ", description = "
                            + acceptedBeacon.getDescription() + ", name = " + acceptedBeacon.getName());
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The database is closed only inside the null check on the cursor.
            db.close();
        }


        return beaconList;
    }

    /**
     * Matches on getId with case-sensitive equals. For example, "aabb" does not match a stored
     * "AABB".
     */
    public boolean containsName(final List<AcceptedBeacon> list, final String name) {
        return list.stream().anyMatch(o -> o.getId().equals(name));
    }

    /**
     * Unlike containsName, this ignores case, skips null entries, and returns the first matching
     * element itself, or null when nothing matches.
     */
    public AcceptedBeacon containsObject(final List<AcceptedBeacon> list, final String name) {
        for (AcceptedBeacon o : list) {
            if (o != null && o.getId().equalsIgnoreCase(name)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns only the id column of the accepted-beacon table, in the same descending text order
     * as getAcceptedBeacon.
     */
    public ArrayList<String> getAcceptedBeaconIDS() {
        ArrayList<String> beaconList = new ArrayList<>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_NAME_ACCEPT_BEACON + " ORDER BY " + BEACON_ACCEPT_ID + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // 3. go over each row and add its id to list
        if (cursor.moveToFirst()) {
            do {

                beaconList.add(cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ACCEPT_ID)));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return beaconList;
    }


    /**
     * Reads all crash log rows into MyCrashlogModel objects. The list is empty when the table has
     * no rows.
     */
    public List<MyCrashlogModel> getCrash() {
        List<MyCrashlogModel> crashList = new LinkedList<>();

        // 1. build the query
        String query = "SELECT * FROM " + LOGS_TABLE + " ORDER BY " + LOG_TIME + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // LOG_TIME holds day-first text, so the DESC ordering compares day digits first. For
        // example, "05-03-..." is listed before "04-12-...".
        Cursor cursor = db.rawQuery(query, null);
        // 3. go over each row, build crash log and add it to list
        MyCrashlogModel myCrashlogModel = null;
        if (cursor.moveToFirst()) {
            do {

                myCrashlogModel = new MyCrashlogModel();
                myCrashlogModel.setId(cursor.getInt(cursor.getColumnIndexOrThrow(LOG_ID)));
                myCrashlogModel.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(LOG_MESSAGE)));
                myCrashlogModel.setCrashTime(cursor.getString(cursor.getColumnIndexOrThrow(LOG_TIME)));

                crashList.add(myCrashlogModel);


            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        Log.d("BeaconDB", "Total beacons in TABLE_NAME_BEACON: " + crashList.size());
        return crashList;

    }


    /**
     * A delete with no where clause removes every log row. The autoincrement counter is kept, so
     * new ids continue upward.
     */
    public void deleteCrashLogs() {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // 2. delete all rows

        db.delete(LOGS_TABLE, null, null);
        db.close();
    }


    /**
     * Returns every stored sighting, newest id first. All fields come back as strings except the
     * timestamp, which is read as a long.
     */
    public List<MyBeaconModel> getBeacon() {
        List<MyBeaconModel> beaconList = new LinkedList<>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_NAME_BEACON + " ORDER BY " + BEACON_ID + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // 3. go over each row, build beacon and add it to list
        MyBeaconModel mMyBeaconModel;
        if (cursor.moveToFirst()) {
            do {

                mMyBeaconModel = new MyBeaconModel();
                // The integer id is read as a string. deleteBeacon(String) can later take that
                // value as its upper bound.
                mMyBeaconModel.setBeaconID((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ID))));
                mMyBeaconModel.setBeaconMac((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_MAC_ADDRESS))));
                mMyBeaconModel.setBeaconTime((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_CREATED_DATE))));
                mMyBeaconModel.setBeaconMajor((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_MAJOR))));
                mMyBeaconModel.setBeaconMinor((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_MINOR))));
                mMyBeaconModel.setBeaconRSSI((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_RSSI))));
                mMyBeaconModel.setBeaconDistance((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_DISTANCE))));
                mMyBeaconModel.setBeaconLat((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_LAT))));
                mMyBeaconModel.setBeaconLong((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_LONG))));
                mMyBeaconModel.setBeaconAccuracy((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_ACCURACY))));
                mMyBeaconModel.setBeaconSpeed((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_SPEED))));
                mMyBeaconModel.setBeaconTimeStamp(cursor.getLong(cursor.getColumnIndexOrThrow(BEACON_TIMESTAMP)));


                beaconList.add(mMyBeaconModel);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        Log.d("BeaconDB", "Total beacons in TABLE_NAME_BEACON: " + beaconList.size());
        return beaconList;
    }

    /**
     * Maps each upload message row onto MyBeaconModel: id goes to beaconID, time to beaconTime,
     * and the message to beaconMajor. If any exception occurs, the rows read so far are returned.
     */
    public List<MyBeaconModel> getUpdateBeaconList() {
        List<MyBeaconModel> beaconList = new LinkedList<>();

        // 1. build the query
        String query = "SELECT * FROM " + BEACON_UPDATE_TABLE + " ORDER BY " + BEACON_UPDATE_ID + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // 3. go over each row, build beacon and add it to list
        MyBeaconModel mMyBeaconModel = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {

                    mMyBeaconModel = new MyBeaconModel();
                    mMyBeaconModel.setBeaconID((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_UPDATE_ID))));
                    mMyBeaconModel.setBeaconTime((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_UPDATE_TIME))));
                    mMyBeaconModel.setBeaconMajor((cursor.getString(cursor.getColumnIndexOrThrow(BEACON_UPDATE_DEC))));
                    System.out.println(mMyBeaconModel.toString());
                    beaconList.add(mMyBeaconModel);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }


        Log.d("BeaconDB", "Total beacons in BEACON_UPDATE_TABLE: " + beaconList.size());
        return beaconList;
    }


    /**
     * Empties the sighting table. insertBeacon then finds no previous row for any address and
     * starts appending again.
     */
    public void deleteBeacon() {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // 2. delete all rows

        db.delete(TABLE_NAME_BEACON, null, null);
        db.close();
    }

    /**
     * Deletes the rows up to the given id, which an upload has sent; rows stored since stay.
     */
    public void deleteBeacon(String lastId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The text bound to the INTEGER column is compared numerically because of SQLite affinity
        // rules. For example, "15" deletes ids 1 through 15, not the ids that would sort below
        // "15" as text.
        db.delete(TABLE_NAME_BEACON, BEACON_ID + " <= ?", new String[]{lastId});
        db.close();
    }

    /**
     * A plain insert with no conflict clause. If the address already exists, the primary key makes
     * the insert fail, and the existing row stays unchanged. Callers that may repeat an address go
     * through createOrUpdateDevice.
     */
    public void addHistoryDevice(HistoryDevice device) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(NAME_ID, device.getName());
        values.put(ADDRESS_ID, device.getId());
        values.put(TIMESTAMP_ID, device.getTimestamp());

        // 3. insert
        db.insert(TABLE_NAME, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column
        // values

        // 4. close
        db.close();

    }


    /**
     * Looks up the device by address. If a row exists, it delegates to updateHistoryDevice and
     * returns UPDATED. Otherwise it delegates to addHistoryDevice and returns ADDED, so one row
     * per address is kept.
     */
    public int createOrUpdateDevice(HistoryDevice hdevice) {
        String nameQ = hdevice.getId();
        // 1. build the query
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + ADDRESS_ID + " = ?;";


        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameQ)});

        if (cursor.moveToFirst()) {


            // 3. build device object
            HistoryDevice device = new HistoryDevice();
            device.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_ID)));
            device.setId(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS_ID)));
            device.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP_ID))));

            // This writes name and timestamp from the argument hdevice, not from the row just
            // read.
            updateHistoryDevice(hdevice);
            cursor.close();

            db.close();
            return UPDATED;
        }


        cursor.close();

        db.close();

        // The insert runs only after this method has closed its cursor and database.
        // addHistoryDevice then opens its own handle.
        addHistoryDevice(hdevice);
        return ADDED;

    }


    /**
     * Returns the row for the exact address, or null when none exists. The address is the primary
     * key, so at most one row can match.
     */
    public HistoryDevice getHistoryDevice(String address) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        Cursor cursor =
                db.query(TABLE_NAME, // a. table

                        COLUMNS, // b. column names

                        "address = ?", // c. selections

                        new String[]{address}, // d. selections args

                        null, // e. group by

                        null, // f. having

                        null, // g. order by

                        null); // h. limit


        // 3. if we got results get the first one
        if (cursor.moveToFirst()) {


            // 4. build device object
            HistoryDevice device = new HistoryDevice();
            device.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME_ID)));
            device.setId(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS_ID)));
            // The timestamp is read as text and parsed, which relies on the stored value being a
            // plain integer.
            device.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP_ID))));

            // 5. close
            cursor.close();

            db.close();
            return device;
        }

        cursor.close();
        db.close();

        // if we didn't got any results
        return null;
    }


    /**
     * Lists all history devices with the most recent timestamp first. Any exception ends the loop
     * silently, and the rows built so far are returned.
     */
    public List<HistoryDevice> getAllHistoryDevices() {
        List<HistoryDevice> historyDevices = new LinkedList<>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + TIMESTAMP_ID + " DESC";

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // 3. go over each row, build device and add it to list
        HistoryDevice device = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    device = new HistoryDevice(cursor.getString(cursor.getColumnIndexOrThrow(NAME_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS_ID)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP_ID)));
                    System.out.println(device.toString());

                    historyDevices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return historyDevices;

    }

    // Updating single history device
    public int updateHistoryDevice(HistoryDevice device) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The address is not put into values, so the row keeps its key. Only name and timestamp
        // change.
        values.put(NAME_ID, device.getName());
        values.put(TIMESTAMP_ID, device.getTimestamp()); // get timestamp

        // 3. updating row
        int i = db.update(TABLE_NAME, //table
                values, // column/value
                ADDRESS_ID + " = ?", // selections
                new String[]{String.valueOf(device.getId())}); //selection args

        // 4. close
        db.close();

        // This is the number of rows changed. Because address is the primary key, it is either 0,
        // when the address is not stored, or 1.
        return i;

    }

    // Deleting single history device
    public void deleteHistoryDevice(HistoryDevice device) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_NAME,
                ADDRESS_ID + " = ?",
                new String[]{String.valueOf(device.getId())});

        // 3. close
        db.close();
    }


    /**
     * Adds one row to the Logs table. getCrash reads these rows and deleteCrashLogs clears them.
     */
    public boolean insertLog(String msg) {// stores a local crash log entry

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        values.put(LOG_MESSAGE, msg);
        // The same day-first text pattern as insertBeaconUpLoad is used here. getCrash sorts on
        // this text.
        values.put(LOG_TIME, CommonUtils.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss"));

        Log.d("SQL_DATA", "Write crashLog to DB -- ");

        // 3. insert
        long result = db.insert(LOGS_TABLE, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column
        // values

        // 4. close
        db.close();
        // As with the other single-row inserts, true means the row was not stored.
        return result <= 0;

    }


}

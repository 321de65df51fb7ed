/*
 * Converts work days between in-memory objects and the JSON used by a server. A WORKDAY WorkTime
 * holds a list of inner WORK or PAUSE entries. Each entry has a planned start/end and an
 * m-prefixed start/end. WorkDayToJson writes a day as ISO-style JSON with a nested worklog, and
 * JsonToWorkDays reads a "workLogs" array back. Both directions keep times in memory as
 * Date.toString() text, so parseDate must be able to read every stored time.
 */
package vellemex.beaconprototype.Classes;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import vellemex.beaconprototype.Activities.WorkTimeActivity;
import vellemex.beaconprototype.utils.TelephonyManagerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTime {
    /**
     * WorkDayToJson only serializes WORKDAY values. It returns null for any other type.
     */
    public enum WorkTimeType{
        WORKDAY,
        WORK,
        PAUSE
    }

    /**
     * The no-arg constructor leaves lat and lon at 0.0. The fields are package-private and are
     * read directly by the JSON code.
     */
    public static class Location{
        double lat;
        double lon;

        public Location(){

        }

        public Location(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * -1 means no server log id is known. WorkDayToJson then leaves out logId, and JsonToWorkDays
     * overwrites this value from logId.
     */
    public int id = -1;
    /**
     * Times are kept as Date.toString() text. WorkDayToJson reads them back with parseDate, so any
     * value stored here must stay in that form.
     */
    public String tStart, mStart;
    /**
     * An empty string means the period has not ended. Both JSON methods pass "" through instead of
     * parsing it.
     */
    public String tEnd = "";
    public String mEnd = "";
    public WorkTimeType type;
    /**
     * For a WORKDAY, these entries become logEntries in list order.
     */
    public ArrayList<WorkTime> inner = new ArrayList<WorkTime>();
    public String costCenter = "";
    public Location location;
    public String comment = "";
    public String userId;
    /**
     * Only JsonToWorkDays fills this. WorkDayToJson writes the current device's id for every entry
     * instead.
     */
    public String deviceId = "";


    /**
     * A WORKDAY opens its first WORK entry at once and copies that entry's start time, so the day
     * and the entry start at the same instant. userId is stored only for WORKDAY.
     */
    public WorkTime(WorkTimeType t, String userId){
        this.type = t;
        if(t == WorkTimeType.WORKDAY){
            this.userId = userId;
            WorkTime w = new WorkTime(WorkTime.WorkTimeType.WORK, "");
            this.inner.add(w);
            this.mStart = this.tStart = this.inner.get(0).tStart;
        } else {
            this.mStart = this.tStart = new Date().toString();
        }
    }

    @Override
    public String toString() {
        return "WorkTime{" +
                "id='" + id + '\'' +
                ", tStart='" + tStart + '\'' +
                ", tEnd='" + tEnd + '\'' +
                ", type=" + type +
                ", inner=" + inner +
                ", costCenter='" + costCenter + '\'' +
                ", location=" + location +
                ", comment='" + comment + '\'' +
                '}';
    }

    /**
     * A WORKDAY built here starts with no inner entries. JsonToWorkDays depends on that and fills
     * inner from logEntries.
     */
    public WorkTime(WorkTimeType type) {
        this.type = type;
        this.mStart = this.tStart = new Date().toString();
    }

    /**
     * Reads back a time kept as Date.toString() text. Unlike new Date(String), this also reads
     * zone names such as "CET" or "GMT+01:00".
     */
    public static Date parseDate(String dateString) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateString);
        } catch (ParseException e) {
            // The exception is unchecked. WorkDayToJson catches only JSONException, so a malformed
            // time escapes to its caller.
            throw new IllegalArgumentException(dateString, e);
        }
    }

    public static JSONObject WorkDayToJson(Context ctx, WorkTime w){
        JSONObject o = new JSONObject();
        JSONObject l;
        JSONArray a;
        // Z prints the numeric zone offset of the device time zone, such as +0100.
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        String deviceID = "";
        // If the helper returns null, entries get an empty deviceId.
        if(TelephonyManagerHelper.getDeviceId(ctx) != null){
            deviceID = TelephonyManagerHelper.getDeviceId(ctx);
        }
        if(w.type == WorkTimeType.WORKDAY){
            try {
                o.put("type", w.type);
                // The day's own mStart, costCenter and comment are not written; only the entries
                // carry them.
                o.put("tStart", isoDate.format(parseDate(w.tStart)));
                if(w.tEnd != null && !w.tEnd.equals("")){
                    o.put("tEnd", isoDate.format(parseDate(w.tEnd)));
                } else {
                    o.put("tEnd", "");
                }

                o.put("driverId", w.userId);
                if(w.location != null){
                    l = new JSONObject();
                    l.put("lat", w.location.lat);
                    l.put("lon", w.location.lon);
                    o.put("location", l);
                }
                a = new JSONArray();

                JSONObject workLogInner = new JSONObject();
                // logId is sent only once the day has a server id, so a new day goes out without
                // one.
                if(w.id != -1){
                    workLogInner.put("logId", w.id);
                }

                for (WorkTime i: w.inner) {
                    JSONObject iObj = new JSONObject();
                    iObj.put("tStart", isoDate.format(parseDate(i.tStart)));
                    iObj.put("mStart", isoDate.format(parseDate(i.mStart)));
                    if(i.tEnd != null && !i.tEnd.equals("")){
                        iObj.put("tEnd", isoDate.format(parseDate(i.tEnd)));
                    } else {
                        iObj.put("tEnd", "");
                    }
                    if(i.mEnd != null && !i.mEnd.equals("")){
                        iObj.put("mEnd", isoDate.format(parseDate(i.mEnd)));
                    } else {
                        iObj.put("mEnd", "");
                    }
                    iObj.put("type", i.type);
                    if(i.costCenter != null){
                        iObj.put("costCenter", i.costCenter);
                    } else {
                        iObj.put("costCenter", "");
                    }
                    iObj.put("comment", i.comment);
                    // This is the id read once above, not i.deviceId.
                    iObj.put("deviceId", deviceID);

                    if(i.location != null){
                        JSONObject loc = new JSONObject();
                        loc.put("lat", i.location.lat);
                        loc.put("lon", i.location.lon);
                        iObj.put("location", loc);
                    } else {
                        // An entry without a location is sent with lat and lon 0.
                        JSONObject loc = new JSONObject();
                        loc.put("lat", 0);
                        loc.put("lon", 0);
                        iObj.put("location", loc);
                    }
                    a.put(iObj);
                }
                workLogInner.put("logEntries", a);
                o.put("worklog", workLogInner);
            } catch (JSONException e) {

                e.printStackTrace();
                // On a JSON error the caller gets null, the same as for a non-WORKDAY input.
                return null;
            }
        } else {
            return null;
        }
        return o;
    }

    public static ArrayList<WorkTime> JsonToWorkDays(String jsonWorkTimes) {
        ArrayList<WorkTime> result = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(jsonWorkTimes);
            // The input must be an object whose "workLogs" array holds one object per day.
            JSONArray wts = o.getJSONArray("workLogs");
            for (int i = 0; i < wts.length(); i++) {
                JSONObject jwt = wts.getJSONObject(i);

                // This constructor adds no placeholder entry. The day's mStart stays at the parse
                // time because it is never read from JSON.
                WorkTime wt = new WorkTime(WorkTimeType.WORKDAY);

                // Every "Z" in tEnd becomes "+000" before parsing with WorkTimeActivity.isoFormat,
                // so "12:00:00Z" becomes "12:00:00+000". tStart is parsed without this step.
                jwt.put("tEnd", jwt.getString("tEnd").replace("Z", "+000"));

                // Parsing and then calling toString() stores the time in the Date.toString() form
                // that parseDate reads when the day is sent again.
                wt.tStart = WorkTimeActivity.isoFormat.parse(jwt.getString("tStart")).toString();
                if (!jwt.getString("tEnd").equals("")) {
                    wt.tEnd = WorkTimeActivity.isoFormat.parse(jwt.getString("tEnd")).toString();
                } else {
                    wt.tEnd = "";
                }

                wt.type = WorkTimeType.valueOf(jwt.getString("type"));
                // getInt throws when logId is absent, which ends parsing of this day and of any
                // days after it.
                wt.id = jwt.getInt("logId");
                wt.userId = jwt.optString("driverId");

                JSONArray jsonArr = jwt.getJSONArray("logEntries");


                for (int j = 0; j < jsonArr.length(); j++) {

                    JSONObject jo_inside = jsonArr.getJSONObject(j);

                    // All four entry times must be present as strings, because getString throws on
                    // a missing key.
                    jo_inside.put("tStart", jo_inside.getString("tStart").replace("Z", "+000"));
                    jo_inside.put("tEnd", jo_inside.getString("tEnd").replace("Z", "+000"));
                    jo_inside.put("mStart", jo_inside.getString("mStart").replace("Z", "+000"));
                    jo_inside.put("mEnd", jo_inside.getString("mEnd").replace("Z", "+000"));

                    WorkTime w = new WorkTime(WorkTimeType.valueOf(jo_inside.getString("type")));


                    w.tStart = WorkTimeActivity.isoFormat.parse(jo_inside.getString("tStart")).toString();
                    w.mStart = WorkTimeActivity.isoFormat.parse(jo_inside.optString("mStart")).toString();
                    if (!jo_inside.getString("tEnd").equals("")) {
                        w.tEnd = WorkTimeActivity.isoFormat.parse(jo_inside.getString("tEnd")).toString();
                    } else {
                        w.tEnd = "";
                    }
                    if (!jo_inside.getString("mEnd").equals("")) {
                        w.mEnd = WorkTimeActivity.isoFormat.parse(jo_inside.optString("mEnd")).toString();
                    } else {
                        w.mEnd = "";
                    }
                    w.costCenter = jo_inside.optString("costCenter");
                    w.deviceId = jo_inside.optString("deviceId");
                    w.comment = jo_inside.optString("comment");
                    JSONObject loc = jo_inside.optJSONObject("location");
                    // Each entry needs a location object. Without one, loc is null, the getDouble
                    // call throws, and parsing stops.
                    w.location = new Location(loc.getDouble("lat"), loc.getDouble("lon"));
                    wt.inner.add(w);
                }

                result.add(wt);


            }

        } catch (
                Exception e) {
            // Any failure ends the loop. Days added before it stay in the returned list, so the
            // result is possibly partial but never null.
            e.printStackTrace();
            Log.e("WorkTimeError", "parsing worktime from string");
        }
        return result;
    }
}

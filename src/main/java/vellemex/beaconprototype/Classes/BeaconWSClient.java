/*
 * Builds each request body in two layers. credentials or storedCredentials creates a JSONObject
 * with the login fields, with appends the action's own fields, and post sends it asynchronously.
 * The result reaches the caller only through the passed ResponseHandlerInterface, and these
 * methods return at once. baseUrl is set per instance at construction and changes only when
 * setBaseUrl runs again. The HTTP client underneath is one static instance shared by every
 * BeaconWSClient.
 */
package vellemex.beaconprototype.Classes;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;

import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the BeaconWS web service. Every call POSTs a JSON body to the base URL followed by
 * the action, which is the method's name. The base URL is the live or the test URL from the
 * string resources, chosen by the "life_mode" preference.
 */
public class BeaconWSClient {

    /**
     * Static, so all instances share its configuration and thread pool; only baseUrl differs
     * between instances.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private String baseUrl;

    public BeaconWSClient(Context context) {
        setBaseUrl(context);
    }

    /**
     * Reads the preference afresh on every call, so calling it again after the setting changes
     * switches the target. A missing preference defaults to true and thus to the live URL.
     */
    public void setBaseUrl(Context context) {
        boolean lifeMode = context.getSharedPreferences("Setttings", Context.MODE_PRIVATE).getBoolean("life_mode", true);
        baseUrl = context.getString(lifeMode ? R.string.beacon_ws_url_live : R.string.beacon_ws_url_test);
    }

    private void post(Context context, String action, JSONObject body, ResponseHandlerInterface handler) {
        // The action is appended to baseUrl with no separator, so for the action login the URL is
        // exactly baseUrl followed by login. The body goes out as a JSON string entity, with
        // application/json as both the entity and the request content type.
        client.post(context, baseUrl + action, new StringEntity(body.toString(), ContentType.APPLICATION_JSON),
                ContentType.APPLICATION_JSON.getMimeType(), handler);
    }

    /**
     * Body with the credentials of a call; a null token leaves the key out.
     */
    private static JSONObject credentials(String account, String user, String password, String entraAccessToken) {
        JSONObject body = new JSONObject();
        try {
            // put with a null value removes the key, so a null account, user or password is also
            // left out, the same way as the token.
            body.put("account", account).put("user", user).put("password", password)
                    .put("entraAccessToken", entraAccessToken);
        } catch (JSONException e) {
            // put throws its checked JSONException only for a null key or a non-finite number. It
            // is rethrown unchecked so that no caller has to handle it.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /**
     * The work time calls get no credentials from their callers: the stored ones are sent.
     */
    private static JSONObject storedCredentials(String entraAccessToken) {
        // Read at call time, so a login that changes LoginUserInfoHelper takes effect on the next
        // work time call.
        return credentials(LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                LoginUserInfoHelper.getPassword(), entraAccessToken);
    }

    /**
     * Takes alternating keys and values, adds them to body in place and returns the same object,
     * so the calls can nest inside post. For example, with(body, "device", "D1", "search", 1) adds
     * two entries, with the int boxed to Integer. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static JSONObject with(JSONObject body, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    public void login(Context context, String account, String user, String password, ResponseHandlerInterface handler) {
        // Passes a null token, so a plain login body carries only account, user and password.
        post(context, "login", credentials(account, user, password, null), handler);
    }

    public void EntraLogin(Context context, String account, String user, String password, String entraAccessToken,
                           ResponseHandlerInterface handler) {
        // Differs from login only in the action name and the added token key.
        post(context, "EntraLogin", credentials(account, user, password, entraAccessToken), handler);
    }

    public void getBeacons(Context context, String account, String user, String password, String entraAccessToken,
                           ResponseHandlerInterface handler) {
        post(context, "getBeacons", credentials(account, user, password, entraAccessToken), handler);
    }

    public void checkBeacon(Context context, String account, String user, String password, String entraAccessToken,
                            String beacon, ResponseHandlerInterface handler) throws IOException {
        post(context, "checkBeacon", with(credentials(account, user, password, entraAccessToken), "beacon", beacon), handler);
    }

    public void createBeacon(Context context, String account, String user, String password, String beacon, String type,
                             String disp, String desc, String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "createBeacon", with(credentials(account, user, password, entraAccessToken),
                "beacon", beacon, "type", type, "disp", disp, "desc", desc), handler);
    }

    /**
     * search 1 looks the id up in every id field of the devices, 0 only as device id.
     */
    public void findDevice(Context context, String account, String user, String password, String device, int search,
                           String entraAccessToken, ResponseHandlerInterface handler) {
        // search is sent as a JSON number, not as a string.
        post(context, "findDevice", with(credentials(account, user, password, entraAccessToken),
                "device", device, "search", search), handler);
    }

    public void saveDevice(Context context, String account, String user, String password, String disp, String device,
                           int isInit, String desc, String unique, String license, String entraAccessToken,
                           String vehicleID, ResponseHandlerInterface handler) {
        // isInit travels as a number while the other device fields are strings. A null field is
        // left out of the body rather than sent as JSON null.
        post(context, "saveDevice", with(credentials(account, user, password, entraAccessToken), "disp", disp,
                "device", device, "isInit", isInit, "desc", desc, "unique", unique, "license", license,
                "vehicleID", vehicleID), handler);
    }

    public void initDevice(Context context, String account, String user, String password, String disp, String vehicleID,
                           int isDevice, String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "initDevice", with(credentials(account, user, password, entraAccessToken),
                "disp", disp, "vehicleID", vehicleID, "isDevice", isDevice), handler);
    }

    public void getAddData(Context context, String account, String user, String password, String device,
                           String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "getAddData", with(credentials(account, user, password, entraAccessToken), "device", device), handler);
    }

    public void saveAddData(Context context, String account, String user, String password, String device,
                            String bgvLastDate, String bgvDate, String uvvLastDate, String uvvDate, String secLastDate,
                            String secDate, String tuvLastDate, String tuvDate, String km, String serviceKM,
                            String entraAccessToken, ResponseHandlerInterface handler) {
        // All dates and kilometre values pass through exactly as the caller formatted them; this
        // client does no parsing or checking.
        post(context, "saveAddData", with(credentials(account, user, password, entraAccessToken), "device", device,
                "bgvLastDate", bgvLastDate, "bgvDate", bgvDate, "uvvLastDate", uvvLastDate, "uvvDate", uvvDate,
                "secLastDate", secLastDate, "secDate", secDate, "tuvLastDate", tuvLastDate, "tuvDate", tuvDate,
                "km", km, "serviceKM", serviceKM), handler);
    }

    public void saveNote(Context context, String account, String user, String password, String device, String comment,
                         String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "saveNote", with(credentials(account, user, password, entraAccessToken),
                "device", device, "comment", comment), handler);
    }

    public void getDocuments(Context context, String account, String user, String password, String device,
                             String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "getDocuments", with(credentials(account, user, password, entraAccessToken), "device", device), handler);
    }

    /**
     * data is the document's content in Base64.
     */
    public void uploadDocument(Context context, String account, String user, String password, String device, String name,
                               String data, String entraAccessToken, ResponseHandlerInterface handler) {
        // The Base64 text sits inside the JSON body, so the request is about a third larger than
        // the raw document: 300 KB of image data becomes about 400 KB of text.
        post(context, "uploadDocument", with(credentials(account, user, password, entraAccessToken),
                "device", device, "name", name, "data", data), handler);
    }

    public void getServiceData(Context context, String account, String user, String password, String device,
                               String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "getServiceData", with(credentials(account, user, password, entraAccessToken), "device", device), handler);
    }

    public void saveServiceData(Context context, String account, String user, String password, String device,
                                String initialEngineHours, String initialEngineDate, String serviceInterval,
                                String nextServiceDate, String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "saveServiceData", with(credentials(account, user, password, entraAccessToken), "device", device,
                "initialEngineHours", initialEngineHours, "initialEngineDate", initialEngineDate,
                "serviceInterval", serviceInterval, "nextServiceDate", nextServiceDate), handler);
    }

    /**
     * The callers build the whole body: credentials and "beacons".
     */
    public void requestUpdateBeacon(Context context, JSONObject body, ResponseHandlerInterface handler) throws IOException {
        // The body goes out unchanged, so these two calls carry credentials only if the caller put
        // them in.
        post(context, "requestUpdateBeacon", body, handler);
    }

    /**
     * The callers build the whole body: credentials and "crashLogs".
     */
    public void requestInsertLogs(Context context, JSONObject body, ResponseHandlerInterface handler) throws IOException {
        post(context, "requestInsertLogs", body, handler);
    }

    public void getWorkers(Context context, String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "getWorkers", storedCredentials(entraAccessToken), handler);
    }

    public void getCostCenters(Context context, String entraAccessToken, ResponseHandlerInterface handler) throws IOException {
        post(context, "getCostCenters", storedCredentials(entraAccessToken), handler);
    }

    public void getWorklog(Context context, String driverId, String entraAccessToken, ResponseHandlerInterface handler) {
        post(context, "getWorklog", with(storedCredentials(entraAccessToken), "driverId", driverId), handler);
    }

    /**
     * workDay is the day as WorkTime.WorkDayToJson writes it.
     */
    public void addWorkLog(Context context, JSONObject workDay, String entraAccessToken, ResponseHandlerInterface handler) {
        // workDay is nested as a JSON object rather than a string, because with puts the
        // JSONObject itself.
        post(context, "addWorkLog", with(storedCredentials(entraAccessToken), "workDay", workDay), handler);
    }

    public void updateWorkLog(Context context, int logId, JSONObject workDay, String entraAccessToken,
                              ResponseHandlerInterface handler) {
        // logId identifies the stored entry to replace and is sent as a number next to the new
        // workDay.
        post(context, "updateWorkLog", with(storedCredentials(entraAccessToken), "logId", logId, "workDay", workDay), handler);
    }

    public void deleteWorkLog(Context context, int logId, String driverId, String entraAccessToken,
                              ResponseHandlerInterface handler) {
        // A delete sends both logId and driverId, while an update identifies the entry by logId
        // alone.
        post(context, "deleteWorkLog", with(storedCredentials(entraAccessToken), "logId", logId, "driverId", driverId), handler);
    }
}

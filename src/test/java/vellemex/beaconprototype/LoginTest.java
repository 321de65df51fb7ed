/*
 * Robolectric tests of the login screen. Password and Entra logins must save the credentials, set
 * the isLogin flag and open the device list, along with the beacon service and the unique restart
 * worker. Refused, empty and failing logins must stay on the screen with their message. A plus
 * sign before the account clears life_mode, and the account is stored without the plus. Further
 * tests cover a permission prompt through Dexter leading to Entra sign-in, a user who is already
 * logged in, and an offline start.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.LoginActivity;
import vellemex.beaconprototype.beaconService.MyServiceBeacon;

public class LoginTest extends AppTestBase {

    /**
     * Fills the three fields without pressing login, so each test chooses the button.
     */
    private LoginActivity loginScreen(String account, String user, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.account)).setText(account);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String error(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.error_message)).getText().toString();
    }

    /** The device list opens, the beacon service starts and the worker that restarts it is queued. */
    private void assertMainScreenAndBackgroundWorkStarted() throws Exception {
        Intent next = nextStarted();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MyServiceBeacon.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("StartMyServiceViaWorker").get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertTrue(prefs("isLogin").getBoolean("isLogin", false));
    }

    @Test
    public void passwordLoginSavesCredentialsAndOpensDeviceList() throws Exception {
        LoginActivity login = loginScreen(ACCOUNT, USER, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // The reply arrives asynchronously, and the isLogin flag is the last sign that it was
        // handled.
        waitFor("login reply", () -> prefs("isLogin").getBoolean("isLogin", false));
        assertEquals(ACCOUNT, prefs("Credentials").getString("account", null));
        assertEquals(USER, prefs("Credentials").getString("user", null));
        assertEquals(PASSWORD, prefs("Credentials").getString("password", null));
        // A plain account sets life_mode to true.
        assertTrue(prefs("Setttings").getBoolean("life_mode", false));
        assertMainScreenAndBackgroundWorkStarted();
    }

    @Test
    public void refusedOrIncompleteLoginStaysWithItsMessage() throws Exception {
        LoginActivity login = loginScreen(ACCOUNT, USER, "falsch");
        login.findViewById(R.id.loginButton).performClick();
        waitFor("refusal", () -> !error(login).isEmpty());
        // The server's refusal text is shown as it stands.
        assertEquals("Benutzername oder Passwort falsch", error(login));
        assertFalse(prefs("isLogin").getBoolean("isLogin", false));
        // A null here means no screen was started.
        assertNull(nextStarted());

        LoginActivity empty = loginScreen(ACCOUNT, USER, "");
        empty.findViewById(R.id.loginButton).performClick();
        // An empty password is refused before any request, so the message is checked right away.
        assertEquals(app.getString(R.string.login_data_missing), error(empty));
        assertNull(nextStarted());

        // a failing web service: the spinner closes and the screen says so
        webServiceFails(500, "{\"result\":-1}");
        LoginActivity failed = loginScreen(ACCOUNT, USER, PASSWORD);
        failed.findViewById(R.id.loginButton).performClick();
        waitFor("failure", () -> error(failed).equals(app.getString(R.string.error_not_able_to_connect_with_server)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        failed.findViewById(R.id.loginEntraButton).performClick();
        // The Entra button also fails while the web service fails, and it reports this through a
        // toast instead of the error text.
        waitFor("Entra failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("API call failed"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs("isLogin").getBoolean("isLogin", false));
    }

    @Test
    public void plusBeforeAccountLogsIntoTestSystem() throws Exception {
        LoginActivity login = loginScreen("+" + ACCOUNT, USER, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        waitFor("login reply", () -> prefs("isLogin").getBoolean("isLogin", false));
        assertFalse(prefs("Setttings").getBoolean("life_mode", true));
        assertEquals(ACCOUNT, prefs("Credentials").getString("account", null));
    }

    @Test
    public void entraLoginSavesUserAndTokenAndOpensDeviceList() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.loginEntraButton).performClick();
        waitFor("EntraLogin reply", () -> prefs("isLogin").getBoolean("isLogin", false));
        assertEquals(ACCOUNT, prefs("Credentials").getString("account", null));
        assertEquals(USER, prefs("Credentials").getString("user", null));
        assertEquals(ENTRA_TOKEN, prefs("Credentials").getString("entraAccessToken", null));
        assertMainScreenAndBackgroundWorkStarted();
    }

    @Test
    public void permissionsGrantedAtStartLeadToEntraSignIn() throws Exception {
        // With location denied, the login screen asks through Dexter, whose activity is the next
        // started intent.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        start(LoginActivity.class, new Intent());
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, nextStarted()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission counts
        // as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // The result is handed to the Dexter activity, as the platform would after the user
        // answers.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        waitFor("EntraLogin reply", () -> prefs("isLogin").getBoolean("isLogin", false));
        assertEquals(ENTRA_TOKEN, prefs("Credentials").getString("entraAccessToken", null));
    }

    @Test
    public void loggedInUserGoesStraightToDeviceList() throws Exception {
        loggedIn();
        start(LoginActivity.class, new Intent());
        assertMainScreenAndBackgroundWorkStarted();
    }

    @Test
    public void offlineStartShowsConnectionTextAndAWorkingForm() {
        prefs("Credentials").edit().putString("account", ACCOUNT).commit();
        // A null active network makes the screen consider itself offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals(app.getString(R.string.check_internet_connection), error(login));
        // The stored account is filled into the form even offline.
        assertEquals(ACCOUNT, ((TextView) login.findViewById(R.id.account)).getText().toString());
        login.findViewById(R.id.loginButton).performClick();
        // With user and password still empty, the button reports missing data, which shows the
        // form responds offline.
        assertEquals(app.getString(R.string.login_data_missing), error(login));
    }
}

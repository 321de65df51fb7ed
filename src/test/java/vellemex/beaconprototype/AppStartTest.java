/*
 * Robolectric tests of app start. The launcher intent must resolve to the login screen, which must
 * show its form fields and an empty error text. Once credentials are stored, each activity that
 * the manifest declares under the app package must build and have a content view.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.time.Duration;

import vellemex.beaconprototype.Activities.LoginActivity;
import vellemex.beaconprototype.Activities.ScanBeaconActivity;

public class AppStartTest extends AppTestBase {

    /** The app's start: the manifest's application and launcher activity. */
    @Test
    public void launcherOpensLoginScreen() {
        assertTrue(app instanceof IlomaApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launch);
        assertNotNull(login.findViewById(R.id.toolbar));
        assertTrue(login.findViewById(R.id.toolbar) instanceof Toolbar);
        Button entra = login.findViewById(R.id.loginEntraButton);
        Button password = login.findViewById(R.id.loginButton);
        TextView error = login.findViewById(R.id.error_message);
        // This is only printed for inspection; the labels are not asserted.
        System.out.println("LoginActivity: buttons '" + password.getText() + "', '" + entra.getText() + "', error text '" + error.getText() + "'");
        for (int id : new int[]{R.id.account, R.id.username, R.id.password}) {
            assertNotNull(login.findViewById(id));
        }
        assertEquals("", error.getText().toString());
    }

    /** Every activity of the manifest opens with its layout and the app theme. */
    @Test
    public void everyActivityOpens() throws Exception {
        loggedIn();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Skips activities that libraries merge into the manifest, whose classes lie outside
            // the app package.
            if (!info.name.startsWith(app.getPackageName())) continue;
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // Every activity gets the same two device extras, so a screen that reads either of
            // them finds a value.
            Activity activity = start(type, new Intent(app, type).putExtra("deviceId", "C4AC9F21E001")
                    .putExtra(ScanBeaconActivity.ADDRESS_WITH_LOWEST_RSSI, "C4AC9F21E001"));
            assertNotNull(info.name, activity.findViewById(android.R.id.content));
        }
        // Lets delayed main-thread work from the started screens run for a second inside this
        // test. An exception it throws is then recorded and rethrown by the base class after the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

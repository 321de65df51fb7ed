package vellemex.beaconprototype;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import vellemex.beaconprototype.Activities.LoginActivity;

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
        System.out.println("LoginActivity: buttons '" + password.getText() + "', '" + entra.getText() + "', error text '" + error.getText() + "'");
        for (int id : new int[]{R.id.account, R.id.username, R.id.password}) {
            assertNotNull(login.findViewById(id));
        }
        assertEquals("", error.getText().toString());
    }
}

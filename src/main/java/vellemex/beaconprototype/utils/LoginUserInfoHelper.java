/*
 * Static readers for saved login data: each call fetches the app singleton's private "Credentials"
 * preferences and returns one stored string.
 */
package vellemex.beaconprototype.utils;

import vellemex.beaconprototype.IlomaApp;

public class LoginUserInfoHelper {
    /**
     * Yields an empty string, not null, when nothing was saved, so callers should test for
     * emptiness.
     */
    public static String getAccount() {
        return IlomaApp.getInstance().getSharedPreferences("Credentials",
                IlomaApp.getInstance().MODE_PRIVATE)
                .getString("account", "");
    }

    /**
     * Same preferences and empty-string fallback as getAccount, under the key "user".
     */
    public static String getUser() {
        return IlomaApp.getInstance().getSharedPreferences("Credentials",
                IlomaApp.getInstance().MODE_PRIVATE)
                .getString("user", "");
    }

    public static String getPassword() {
        return IlomaApp.getInstance().getSharedPreferences("Credentials",
                IlomaApp.getInstance().MODE_PRIVATE)
                .getString("password", "");
    }

}

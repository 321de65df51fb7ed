// Stand-in for the MSAL sign-in library (Microsoft Entra), for development and tests: see README.
package com.microsoft.identity.client;

import android.app.Activity;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);
}

// Stand-in for the MSAL sign-in library (Microsoft Entra), for development and tests: see README.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}

// Stand-in for the MSAL sign-in library (Microsoft Entra), for development and tests: see README.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}

// Stand-in for the MSAL sign-in library (Microsoft Entra), for development and tests: see README.
// No sign-in service is contacted: signIn succeeds at once with the token "<client_id>:<scopes>",
// which the stand-in web service (stubs/beaconws_server.py) maps to a user of its data file.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private final String clientId;

    private PublicClientApplication(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Reads the configuration (JSON with client_id, redirect_uri and authority) from the raw
     * resource; calls onError when it cannot be read or lacks one of them.
     */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            config = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (Exception e) {
            listener.onError(new MsalException("Invalid configuration: " + e.getMessage()));
            return;
        }
        for (String key : new String[]{"client_id", "redirect_uri", "authority"}) {
            if (config.optString(key).isEmpty()) {
                listener.onError(new MsalException("Configuration lacks " + key));
                return;
            }
        }
        listener.onCreated(new PublicClientApplication(config.optString("client_id")));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (scopes == null || scopes.length == 0) {
            callback.onError(new MsalException("No scopes"));
            return;
        }
        String token = clientId + ":" + String.join(",", scopes);
        callback.onSuccess(() -> token);
    }
}

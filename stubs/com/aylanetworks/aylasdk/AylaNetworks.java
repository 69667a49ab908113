// Stand-in for the Ayla Android SDK's entry: signs an account of the stand-in cloud in and gives its session.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

public class AylaNetworks {

    /** Tells the SDK which properties of a device the app manages; null means all of them. */
    public interface DeviceDetailProvider {
        String[] getManagedPropertyNames(AylaDevice device);
    }

    public static void signIn(final String email, final String password, final DeviceDetailProvider provider,
                              final Response.Listener<AylaSessionManager> successListener,
                              final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaCloud.Account account = AylaCloud.account(email);
                if (account == null || !account.password.equals(password)) {
                    errorListener.onErrorResponse(new ServerError(401, "Invalid email or password."));
                } else {
                    successListener.onResponse(new AylaSessionManager(account, provider));
                }
            }
        });
    }
}

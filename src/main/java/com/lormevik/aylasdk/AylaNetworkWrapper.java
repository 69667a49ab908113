/*
 * Keeps the one Ayla session manager that a successful sign-in produces in a static field and
 * serves the device manager and device lookups from it, all returning null until sign-in has
 * succeeded. signIn gives the SDK a provider of managed property names for each device, stores the
 * session, and only then passes it on to the caller.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.ErrorListener;

/**
 * Holds the signed-in Ayla session.
 */
public class AylaNetworkWrapper {

    private static final String TAG = "AylaNetworkWrapper";

    private static final String APPLICATION_SETTING_DATUM_NAME = "application-settings";

    /**
     * Written only by the sign-in success callback and null until then.
     */
    private static AylaSessionManager sSessionManager;

    public static AylaSessionManager getSessionManager() {
        return sSessionManager;
    }

    public static AylaDeviceManager getDeviceManager() {
        return sSessionManager == null ? null : sSessionManager.getDeviceManager();
    }

    /** The device of that DSN, or null when it isn't there or nobody is signed in. */
    public static AylaDevice deviceWithDSN(String dsn) {
        AylaDeviceManager deviceManager = getDeviceManager();
        return deviceManager == null ? null : deviceManager.deviceWithDSN(dsn);
    }

    public static String getApplicationSettingDatumName() {
        return APPLICATION_SETTING_DATUM_NAME;
    }

    public static void signIn(String email, String password,
                              final Response.Listener<AylaSessionManager> successListener,
                              ErrorListener errorListener) {
        AylaNetworks.signIn(email, password,
                new AylaNetworks.DeviceDetailProvider() {
                    @Override
                    public String[] getManagedPropertyNames(AylaDevice device) {
                        // The SDK asks this for each device, and the names come from
                        // FGLDeviceTemplateType for that device.
                        return FGLDeviceTemplateType.ManagedPropertyNames.getAllBy(device);
                    }
                },
                new Response.Listener<AylaSessionManager>() {
                    @Override
                    public void onResponse(AylaSessionManager sessionManager) {
                        AylaLog.i(TAG, "[#signIn] SUCCESS.");
                        // Stored before the caller's listener runs, so that listener can already
                        // use getDeviceManager.
                        sSessionManager = sessionManager;
                        successListener.onResponse(sessionManager);
                    }
                },
                errorListener);
    }
}

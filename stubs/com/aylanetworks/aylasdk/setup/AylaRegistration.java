// Stand-in for the Ayla Android SDK: registers units that are connected to the stand-in cloud on the phone's
// network to the signed-in account.
package com.aylanetworks.aylasdk.setup;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

public class AylaRegistration {
    private final AylaSessionManager mSessionManager;

    public AylaRegistration(AylaSessionManager sessionManager) {
        mSessionManager = sessionManager;
    }

    /** An unregistered unit on the phone's network: the one of that DSN, or any when the DSN is null. */
    public void fetchCandidate(final String dsn, final AylaDevice.RegistrationType registrationType,
                               final Response.Listener<AylaRegistrationCandidate> successListener,
                               final ErrorListener errorListener) {
        // This stub answers from AylaCloud rather than with a request to the Ayla cloud service,
        // which the SDK sends.
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                for (AylaCloud.Device device : AylaCloud.allDevices()) {
                    if (isCandidate(device) && (dsn == null || dsn.equals(device.dsn))) {
                        successListener.onResponse(new AylaRegistrationCandidate(device.dsn, registrationType));
                        return;
                    }
                }
                errorListener.onErrorResponse(new ServerError(404, "No registration candidate found."));
            }
        });
    }

    private static boolean isCandidate(AylaCloud.Device device) {
        return device != null && device.owner == null && device.inLan;
    }

    /** A unit set up through its access point is registered only with the setup token it was given. */
    public void registerCandidate(final AylaRegistrationCandidate candidate,
                                  final Response.Listener<AylaDevice> successListener,
                                  final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaCloud.Device device = AylaCloud.device(candidate.getDsn());
                if (!isCandidate(device)) {
                    errorListener.onErrorResponse(new ServerError(404, "Not a candidate: " + candidate.getDsn()));
                } else if (device.setupToken != null && !device.setupToken.equals(candidate.mSetupToken)) {
                    errorListener.onErrorResponse(new ServerError(422, "Setup token does not match."));
                } else {
                    successListener.onResponse(AylaCloud.register(device, mSessionManager));
                }
            }
        });
    }
}

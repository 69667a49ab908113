// Stand-in for the Ayla Android SDK (no registry serves it): an error of the SDK.
package com.aylanetworks.aylasdk.error;

public class AylaError extends Exception {
    public AylaError(String message) {
        super(message);
    }
}

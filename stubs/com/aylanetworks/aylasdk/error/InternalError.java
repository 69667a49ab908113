// Stand-in for the Ayla Android SDK: an error raised on the phone, not by the cloud.
package com.aylanetworks.aylasdk.error;

public class InternalError extends AylaError {
    public InternalError(String message) {
        super(message);
    }
}

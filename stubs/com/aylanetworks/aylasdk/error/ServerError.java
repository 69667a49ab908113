// Stand-in for the Ayla Android SDK: an error the (stand-in) cloud answered, with its HTTP status.
package com.aylanetworks.aylasdk.error;

public class ServerError extends AylaError {
    private final int mServerResponseCode;

    public ServerError(int serverResponseCode, String message) {
        super(message);
        mServerResponseCode = serverResponseCode;
    }

    public int getServerResponseCode() {
        return mServerResponseCode;
    }
}

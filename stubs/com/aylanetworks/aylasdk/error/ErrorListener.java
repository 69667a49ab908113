// Stand-in for the Ayla Android SDK: receives the error of a request.
package com.aylanetworks.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}

// Stand-in for the Ayla Android SDK: holds the answer type of requests that return nothing.
package com.aylanetworks.aylasdk;

public class AylaAPIRequest {
    public static class EmptyResponse {
    }
}

// Stand-in for the Ayla Android SDK: the phone's local server that units talk to in a LAN session.
package com.aylanetworks.aylasdk;

public class AylaHttpServer {
}

// Stand-in for the Ayla Android SDK: the unit's Wi-Fi state after it joined a router.
package com.aylanetworks.aylasdk.setup;

public class AylaWifiStatus {
}

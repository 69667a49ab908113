// Stand-in for the Ayla Android SDK: the access points a unit being set up sees.
package com.aylanetworks.aylasdk.setup;

import android.net.wifi.ScanResult;

public class AylaWifiScanResults {
    public Result[] results;

    AylaWifiScanResults(Result[] results) {
        this.results = results;
    }

    public static class Result {
        public String ssid;
        public int signal;
        public String security;

        Result(ScanResult scanResult) {
            ssid = scanResult.SSID;
            signal = scanResult.level;
            String capabilities = String.valueOf(scanResult.capabilities);
            security = capabilities.contains("WPA2") ? "WPA2" : capabilities.contains("WPA") ? "WPA"
                    : capabilities.contains("WEP") ? "WEP" : "NONE";
        }
    }
}

// Stand-in for the Ayla Android SDK: the unit being set up.
package com.aylanetworks.aylasdk.setup;

public class AylaSetupDevice {
    private final String mDsn;

    AylaSetupDevice(String dsn) {
        mDsn = dsn;
    }

    public String getDsn() {
        return mDsn;
    }
}

// Stand-in for the Ayla Android SDK: a unit that may be registered to the signed-in account.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaRegistrationCandidate {
    private final String mDsn;
    private AylaDevice.RegistrationType mRegistrationType;
    String mSetupToken;

    AylaRegistrationCandidate(String dsn, AylaDevice.RegistrationType registrationType) {
        mDsn = dsn;
        mRegistrationType = registrationType;
    }

    public String getDsn() {
        return mDsn;
    }

    public AylaDevice.RegistrationType getRegistrationType() {
        return mRegistrationType;
    }

    public void setRegistrationType(AylaDevice.RegistrationType registrationType) {
        mRegistrationType = registrationType;
    }

    public void setSetupToken(String setupToken) {
        mSetupToken = setupToken;
    }
}

// Stand-in for the Ayla Android SDK: a key and value the account keeps in the cloud.
package com.aylanetworks.aylasdk;

public class AylaDatum {
    private final String mKey;
    private final String mValue;

    public AylaDatum(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}

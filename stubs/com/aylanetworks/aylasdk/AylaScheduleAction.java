// Stand-in for the Ayla Android SDK: what a schedule sets on a property when it runs.
package com.aylanetworks.aylasdk;

public class AylaScheduleAction {
    final int mKey;
    private final String mName;
    private String mValue;
    private boolean mActive;

    AylaScheduleAction(int key, String name, String value, boolean active) {
        mKey = key;
        mName = name;
        mValue = value;
        mActive = active;
    }

    AylaScheduleAction copy() {
        return new AylaScheduleAction(mKey, mName, mValue, mActive);
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}

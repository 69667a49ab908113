// Stand-in for the Ayla Android SDK: one value of a property, when it was made, and whether the device echoed it.
package com.aylanetworks.aylasdk;

import java.util.Date;

public class AylaDatapoint {
    private final Object mValue;
    private final Date mCreatedAt;
    private final boolean mEcho;

    public AylaDatapoint(Object value, Date createdAt, boolean echo) {
        mValue = value;
        mCreatedAt = createdAt;
        mEcho = echo;
    }

    public Object getValue() {
        return mValue;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public boolean isEcho() {
        return mEcho;
    }
}

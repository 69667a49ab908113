// Stand-in for the Ayla Android SDK: a change the SDK tells its listeners of.
package com.aylanetworks.aylasdk.change;

public class Change {
    public enum ChangeType { Field, Property, List }

    private final ChangeType mType;

    protected Change(ChangeType type) {
        mType = type;
    }

    public ChangeType getType() {
        return mType;
    }
}

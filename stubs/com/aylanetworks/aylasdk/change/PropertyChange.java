// Stand-in for the Ayla Android SDK: a property of a device changed, with the datapoint that changed it
// (null when a fetch from the cloud brought the value).
package com.aylanetworks.aylasdk.change;

import com.aylanetworks.aylasdk.AylaDatapoint;

import java.util.Set;

public class PropertyChange extends FieldChange {
    private final String mPropertyName;
    private final AylaDatapoint mDatapoint;

    public PropertyChange(String propertyName, AylaDatapoint datapoint, Set<String> changedFieldNames) {
        super(ChangeType.Property, changedFieldNames);
        mPropertyName = propertyName;
        mDatapoint = datapoint;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public AylaDatapoint getDatapoint() {
        return mDatapoint;
    }
}

// Stand-in for the Ayla Android SDK: the names of the fields of an object that changed.
package com.aylanetworks.aylasdk.change;

import java.util.Set;

public class FieldChange extends Change {
    private final Set<String> mChangedFieldNames;

    public FieldChange(Set<String> changedFieldNames) {
        this(ChangeType.Field, changedFieldNames);
    }

    protected FieldChange(ChangeType type, Set<String> changedFieldNames) {
        super(type);
        mChangedFieldNames = changedFieldNames;
    }

    public Set<String> getChangedFieldNames() {
        return mChangedFieldNames;
    }
}

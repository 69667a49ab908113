// Stand-in for the Ayla Android SDK: the app's copy of a property of a unit; its datapoints, their history and
// the property's triggers live in the stand-in cloud.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;
import com.aylanetworks.aylasdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AylaProperty {
    private final AylaDevice mOwner;
    private final String mName;
    private final String mBaseType;
    private Object mValue;
    private Date mDataUpdatedAt;
    private AylaDevice.DataSource mLastUpdateSource = AylaDevice.DataSource.CLOUD;

    AylaProperty(AylaDevice owner, AylaCloud.Property record) {
        mOwner = owner;
        mName = record.name;
        mBaseType = record.baseType;
        mValue = record.value;
        mDataUpdatedAt = record.dataUpdatedAt;
    }

    public AylaDevice getOwner() {
        return mOwner;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the name in this stub; the library returns the property's display name from the
     * cloud, which can differ from the name.
     */
    public String getDisplayName() {
        return mName;
    }

    public String getBaseType() {
        return mBaseType;
    }

    public String getType() {
        return "Property";
    }

    public Object getValue() {
        return mValue;
    }

    public String getDataUpdatedAt() {
        return AylaCloud.timestamp(mDataUpdatedAt);
    }

    /** The stand-in units do not acknowledge datapoints. */
    public boolean isAckEnabled() {
        return false;
    }

    public String getAckedAt() {
        return null;
    }

    public Integer getAckStatus() {
        return null;
    }

    public Integer getAckMessage() {
        return null;
    }

    public AylaDevice.DataSource getLastUpdateSource() {
        return mLastUpdateSource;
    }

    /** Takes a value into this copy and tells the device's listeners which fields changed; a new datapoint
     * always updates the time. */
    void apply(Object value, Date dataUpdatedAt, AylaDevice.DataSource source, AylaDatapoint datapoint) {
        Set<String> changedFieldNames = new HashSet<>();
        if (!ObjectUtils.equals(mValue, value)) {
            changedFieldNames.add("value");
        }
        if (datapoint != null || !ObjectUtils.equals(mDataUpdatedAt, dataUpdatedAt)) {
            changedFieldNames.add("dataUpdatedAt");
        }
        mValue = value;
        mDataUpdatedAt = dataUpdatedAt;
        mLastUpdateSource = source;
        if (!changedFieldNames.isEmpty()) {
            mOwner.notifyChanged(new PropertyChange(mName, datapoint, changedFieldNames));
        }
    }

    /** Sets a value, over the LAN session when the device has one, else through the cloud. */
    public void createDatapoint(Object value, Response.Listener<AylaDatapoint> successListener,
                                ErrorListener errorListener) {
        save(value, mOwner.isLanModeActive(), successListener, errorListener);
    }

    public void createDatapointCloud(Object value, Response.Listener<AylaDatapoint> successListener,
                                     ErrorListener errorListener) {
        save(value, false, successListener, errorListener);
    }

    private void save(final Object value, final boolean overLan,
                      final Response.Listener<AylaDatapoint> successListener, final ErrorListener errorListener) {
        mOwner.withRegisteredRecord(errorListener, new Response.Listener<AylaCloud.Device>() {
            @Override
            public void onResponse(AylaCloud.Device record) {
                Object typedValue = typed(value);
                if (typedValue == null) {
                    errorListener.onErrorResponse(new ServerError(422, "Value " + value + " is not " + mBaseType));
                } else {
                    AylaDatapoint datapoint = record.properties.get(mName).save(typedValue, new Date(), false);
                    apply(typedValue, datapoint.getCreatedAt(),
                            overLan ? AylaDevice.DataSource.LAN : AylaDevice.DataSource.CLOUD, datapoint);
                    successListener.onResponse(datapoint);
                }
            }
        });
    }

    /** The value in the property's base type, or null when it does not fit. */
    private Object typed(Object value) {
        String text = String.valueOf(value);
        if ("integer".equals(mBaseType)) {
            return text.matches("-?\\d+") ? Integer.valueOf(text) : null;
        } else if ("boolean".equals(mBaseType)) {
            return text.matches("[01]") ? Integer.valueOf(text) : null;
        }
        return value == null ? null : text;
    }

    /** The cloud's datapoints made in the window (a null date leaves that side open), oldest first;
     * the latest count of them, or all when count is 0. */
    public void fetchDatapoints(final int count, final Date from, final Date to,
                                final Response.Listener<AylaDatapoint[]> successListener, ErrorListener errorListener) {
        // In this stub errorListener is never called; the library reports a failed request to it.
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                List<AylaDatapoint> datapoints = new ArrayList<>();
                for (AylaDatapoint datapoint : cloudProperty().datapoints) {
                    Date createdAt = datapoint.getCreatedAt();
                    if ((from == null || !createdAt.before(from)) && (to == null || !createdAt.after(to))) {
                        datapoints.add(datapoint);
                    }
                }
                if (count > 0 && datapoints.size() > count) {
                    datapoints = datapoints.subList(datapoints.size() - count, datapoints.size());
                }
                successListener.onResponse(datapoints.toArray(new AylaDatapoint[0]));
            }
        });
    }

    AylaCloud.Property cloudProperty() {
        return AylaCloud.device(mOwner.getDsn()).properties.get(mName);
    }

    public void fetchTriggers(final Response.Listener<AylaPropertyTrigger[]> successListener,
                              ErrorListener errorListener) {
        // In this stub errorListener is never called; the library reports a failed request to it.
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                List<AylaPropertyTrigger> triggers = cloudProperty().triggers;
                AylaPropertyTrigger[] copies = new AylaPropertyTrigger[triggers.size()];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = triggers.get(i).copyFor(AylaProperty.this);
                }
                successListener.onResponse(copies);
            }
        });
    }

    public void createTrigger(final AylaPropertyTrigger trigger,
                              final Response.Listener<AylaPropertyTrigger> successListener,
                              ErrorListener errorListener) {
        // In this stub errorListener is never called; the library reports a failed request to it.
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaPropertyTrigger created = trigger.copyFor(AylaProperty.this);
                created.mKey = AylaCloud.nextKey();
                cloudProperty().triggers.add(created);
                successListener.onResponse(created.copyFor(AylaProperty.this));
            }
        });
    }

    public void updateTrigger(final AylaPropertyTrigger trigger,
                              final Response.Listener<AylaPropertyTrigger> successListener,
                              final ErrorListener errorListener) {
        saveTrigger(trigger, false, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger cloudTrigger) {
                successListener.onResponse(cloudTrigger.copyFor(AylaProperty.this));
            }
        }, errorListener);
    }

    public void deleteTrigger(final AylaPropertyTrigger trigger,
                              final Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                              final ErrorListener errorListener) {
        saveTrigger(trigger, true, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger cloudTrigger) {
                successListener.onResponse(new AylaAPIRequest.EmptyResponse());
            }
        }, errorListener);
    }

    /** Replaces or deletes the cloud's trigger with the key of the given one, then hands the cloud's on. */
    private void saveTrigger(final AylaPropertyTrigger trigger, final boolean delete,
                             final Response.Listener<AylaPropertyTrigger> successListener,
                             final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                List<AylaPropertyTrigger> triggers = cloudProperty().triggers;
                for (int i = 0; i < triggers.size(); i++) {
                    if (triggers.get(i).mKey == trigger.mKey) {
                        AylaPropertyTrigger cloudTrigger = triggers.remove(i);
                        if (!delete) {
                            AylaPropertyTrigger updated = trigger.copyFor(AylaProperty.this);
                            updated.mApps.addAll(cloudTrigger.mApps);
                            triggers.add(i, updated);
                            cloudTrigger = updated;
                        }
                        successListener.onResponse(cloudTrigger);
                        return;
                    }
                }
                errorListener.onErrorResponse(new ServerError(404, "Trigger not found: " + trigger.mKey));
            }
        });
    }
}

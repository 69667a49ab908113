// Stand-in for the Ayla Android SDK: a trigger the cloud runs when a property's value meets it, and the apps
// (notifications) it sends then.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

public class AylaPropertyTrigger {
    int mKey;
    private AylaProperty mProperty;
    private String mBaseType;
    private Boolean mActive;
    private String mTriggerType;
    private String mCompareType;
    private String mValue;
    private String mDeviceNickname;
    private String mPropertyNickname;
    /** Held by the cloud's triggers only. */
    final List<AylaPropertyTriggerApp> mApps = new ArrayList<>();

    AylaPropertyTrigger copyFor(AylaProperty property) {
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.mKey = mKey;
        trigger.mProperty = property;
        trigger.mBaseType = mBaseType;
        trigger.mActive = mActive;
        trigger.mTriggerType = mTriggerType;
        trigger.mCompareType = mCompareType;
        trigger.mValue = mValue;
        trigger.mDeviceNickname = mDeviceNickname;
        trigger.mPropertyNickname = mPropertyNickname;
        return trigger;
    }

    public void setBaseType(String baseType) {
        mBaseType = baseType;
    }

    public Boolean isActive() {
        return mActive;
    }

    public void setActive(Boolean active) {
        mActive = active;
    }

    public void setTriggerType(String triggerType) {
        mTriggerType = triggerType;
    }

    public void setCompareType(String compareType) {
        mCompareType = compareType;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setDeviceNickname(String deviceNickname) {
        mDeviceNickname = deviceNickname;
    }

    public void setPropertyNickname(String propertyNickname) {
        mPropertyNickname = propertyNickname;
    }

    /** The apps of the cloud's trigger. */
    public List<AylaPropertyTriggerApp> getApps() {
        return mApps;
    }

    public void fetchApps(final Response.Listener<AylaPropertyTriggerApp[]> successListener,
                          final ErrorListener errorListener) {
        withCloudApps(errorListener, new Runnable() {
            @Override
            public void run() {
                List<AylaPropertyTriggerApp> apps = cloudTrigger().mApps;
                AylaPropertyTriggerApp[] copies = new AylaPropertyTriggerApp[apps.size()];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = apps.get(i).copy();
                }
                successListener.onResponse(copies);
            }
        });
    }

    public void createApp(final AylaPropertyTriggerApp app,
                          final Response.Listener<AylaPropertyTriggerApp> successListener,
                          ErrorListener errorListener) {
        withCloudApps(errorListener, new Runnable() {
            @Override
            public void run() {
                AylaPropertyTriggerApp created = app.copy();
                created.mKey = AylaCloud.nextKey();
                cloudTrigger().mApps.add(created);
                successListener.onResponse(created.copy());
            }
        });
    }

    public void updateApp(final AylaPropertyTriggerApp app,
                          final Response.Listener<AylaPropertyTriggerApp> successListener,
                          final ErrorListener errorListener) {
        withCloudApps(errorListener, new Runnable() {
            @Override
            public void run() {
                int index = cloudIndexOf(app);
                if (index < 0) {
                    errorListener.onErrorResponse(new ServerError(404, "Trigger app not found: " + app.mKey));
                } else {
                    cloudTrigger().mApps.set(index, app.copy());
                    successListener.onResponse(app.copy());
                }
            }
        });
    }

    public void deleteApp(final AylaPropertyTriggerApp app,
                          final Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                          final ErrorListener errorListener) {
        withCloudApps(errorListener, new Runnable() {
            @Override
            public void run() {
                int index = cloudIndexOf(app);
                if (index < 0) {
                    errorListener.onErrorResponse(new ServerError(404, "Trigger app not found: " + app.mKey));
                } else {
                    cloudTrigger().mApps.remove(index);
                    successListener.onResponse(new AylaAPIRequest.EmptyResponse());
                }
            }
        });
    }

    private AylaPropertyTrigger cloudTrigger() {
        for (AylaPropertyTrigger trigger : mProperty.cloudProperty().triggers) {
            if (trigger.mKey == mKey) {
                return trigger;
            }
        }
        return null;
    }

    private int cloudIndexOf(AylaPropertyTriggerApp app) {
        List<AylaPropertyTriggerApp> apps = cloudTrigger().mApps;
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).mKey == app.mKey) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the request later, when the cloud still holds this trigger; else answers 404. */
    private void withCloudApps(final ErrorListener errorListener, final Runnable request) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                if (mProperty == null || cloudTrigger() == null) {
                    errorListener.onErrorResponse(new ServerError(404, "Trigger not found: " + mKey));
                } else {
                    request.run();
                }
            }
        });
    }
}

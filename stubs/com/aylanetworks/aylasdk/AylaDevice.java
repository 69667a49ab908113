// Stand-in for the Ayla Android SDK: the app's copy of a unit of the stand-in cloud, with the properties the app
// manages, its LAN session, polling, schedules and registration.
package com.aylanetworks.aylasdk;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.FieldChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AylaDevice {
    private static final int POLLING_INTERVAL_MS = 15 * 1000;

    public enum RegistrationType { SameLan }

    public enum DataSource { CLOUD, LAN, DSS, CACHED }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error);
    }

    private final String mDsn;
    private final String mOemModel;
    private final String mMac;
    private final String mDeviceName;
    private final String mAccountEmail;
    private String mConnectionStatus;
    private String mConnectedAt;
    private final Map<String, AylaProperty> mProperties = new LinkedHashMap<>();
    private final List<DeviceChangeListener> mListeners = new ArrayList<>();
    private AylaHttpServer mLanServer;
    private final Handler mPollingHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPollingRunnable = new Runnable() {
        @Override
        public void run() {
            fetchPropertiesCloud(null, new Response.Listener<AylaProperty[]>() {
                @Override
                public void onResponse(AylaProperty[] properties) {
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    for (DeviceChangeListener listener : new ArrayList<>(mListeners)) {
                        listener.deviceError(AylaDevice.this, error);
                    }
                }
            });
            mPollingHandler.postDelayed(this, POLLING_INTERVAL_MS);
        }
    };

    /** Copies the unit from the cloud, with only the properties the session's app manages. */
    AylaDevice(AylaCloud.Device record, AylaSessionManager sessionManager) {
        mDsn = record.dsn;
        mOemModel = record.oemModel;
        mMac = record.mac;
        mDeviceName = record.deviceName;
        mAccountEmail = sessionManager.getAccount().email;
        mConnectionStatus = record.connectionStatus;
        mConnectedAt = AylaCloud.timestamp(record.connectedAt);
        AylaNetworks.DeviceDetailProvider provider = sessionManager.getDeviceDetailProvider();
        String[] names = provider == null ? null : provider.getManagedPropertyNames(this);
        for (AylaCloud.Property property : record.properties.values()) {
            if (names == null || Arrays.asList(names).contains(property.name)) {
                mProperties.put(property.name, new AylaProperty(this, property));
            }
        }
        AylaCloud.sAppCopies.add(this);
    }

    public String getDsn() {
        return mDsn;
    }

    public String getOemModel() {
        return mOemModel;
    }

    public String getMac() {
        return mMac;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getConnectedAt() {
        return mConnectedAt;
    }

    public List<AylaProperty> getProperties() {
        return new ArrayList<>(mProperties.values());
    }

    public AylaProperty getProperty(String propertyName) {
        return mProperties.get(propertyName);
    }

    public void addListener(DeviceChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        mListeners.remove(listener);
    }

    void notifyChanged(Change change) {
        for (DeviceChangeListener listener : new ArrayList<>(mListeners)) {
            listener.deviceChanged(this, change);
        }
    }

    void applyConnectionStatus(String connectionStatus) {
        mConnectionStatus = connectionStatus;
        mConnectedAt = AylaCloud.timestamp(AylaCloud.device(mDsn).connectedAt);
        notifyChanged(new FieldChange(Collections.singleton("connectionStatus")));
    }

    public void startLanSession(AylaHttpServer lanServer) {
        // This stub only keeps the server and never calls deviceLanStateChanged; the library
        // starts a LAN session with the unit and reports its state to the listeners.
        mLanServer = lanServer;
    }

    public void stopLanSession() {
        mLanServer = null;
    }

    boolean isLanModeActive() {
        return mLanServer != null;
    }

    /** Fetches the properties from the cloud every few seconds while on. */
    public void startPolling() {
        stopPolling();
        mPollingHandler.postDelayed(mPollingRunnable, POLLING_INTERVAL_MS);
    }

    public void stopPolling() {
        mPollingHandler.removeCallbacks(mPollingRunnable);
    }

    /** Brings the cloud's values of the named properties (all when null) into this copy. */
    public void fetchPropertiesCloud(final String[] propertyNames,
                                     final Response.Listener<AylaProperty[]> successListener,
                                     ErrorListener errorListener) {
        withRegisteredRecord(errorListener, new Response.Listener<AylaCloud.Device>() {
            @Override
            public void onResponse(AylaCloud.Device record) {
                List<AylaProperty> fetched = new ArrayList<>();
                for (AylaProperty property : getProperties()) {
                    if (propertyNames == null || Arrays.asList(propertyNames).contains(property.getName())) {
                        AylaCloud.Property cloudProperty = record.properties.get(property.getName());
                        property.apply(cloudProperty.value, cloudProperty.dataUpdatedAt, DataSource.CLOUD, null);
                        fetched.add(property);
                    }
                }
                successListener.onResponse(fetched.toArray(new AylaProperty[0]));
            }
        });
    }

    /** Takes the unit out of the account in the cloud. */
    public void unregister(final Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                           ErrorListener errorListener) {
        withRegisteredRecord(errorListener, new Response.Listener<AylaCloud.Device>() {
            @Override
            public void onResponse(AylaCloud.Device record) {
                record.owner = null;
                successListener.onResponse(new AylaAPIRequest.EmptyResponse());
            }
        });
    }

    /** Hands the unit in the cloud on later, while it is registered to this copy's account; else answers 404. */
    void withRegisteredRecord(final ErrorListener errorListener, final Response.Listener<AylaCloud.Device> request) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaCloud.Device record = AylaCloud.device(mDsn);
                if (mAccountEmail.equals(record.owner)) {
                    request.onResponse(record);
                } else {
                    errorListener.onErrorResponse(new ServerError(404, "Device not registered: " + mDsn));
                }
            }
        });
    }

    public void fetchSchedules(final Response.Listener<AylaSchedule[]> successListener, ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                // In this stub errorListener is never called; the library reports a failed request
                // to it.
                List<AylaSchedule> schedules = AylaCloud.device(mDsn).schedules;
                AylaSchedule[] copies = new AylaSchedule[schedules.size()];
                for (int i = 0; i < copies.length; i++) {
                    copies[i] = schedules.get(i).copyFor(AylaDevice.this);
                }
                successListener.onResponse(copies);
            }
        });
    }

    public void updateSchedule(final AylaSchedule schedule, final Response.Listener<AylaSchedule> successListener,
                               final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaSchedule cloudSchedule = AylaSchedule.find(AylaCloud.device(mDsn), schedule.getKey());
                if (cloudSchedule == null) {
                    errorListener.onErrorResponse(new ServerError(404, "Schedule not found: " + schedule.getKey()));
                } else {
                    cloudSchedule.assign(schedule);
                    successListener.onResponse(cloudSchedule.copyFor(AylaDevice.this));
                }
            }
        });
    }
}

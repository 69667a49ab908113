// Stand-in for the Ayla Android SDK: keeps the app's copies of the signed-in account's units. It starts by fetching
// them from the stand-in cloud, and tells its listeners what it finds.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.setup.AylaRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AylaDeviceManager {

    public enum DeviceManagerState { Uninitialized, FetchingDeviceList, Ready }

    public interface DeviceManagerListener {
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);

        void deviceListChanged(ListChange change);

        void deviceManagerError(AylaError error);

        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);
    }

    private final AylaSessionManager mSessionManager;
    private final List<DeviceManagerListener> mListeners = new ArrayList<>();
    private final List<AylaDevice> mDevices = new ArrayList<>();
    private final AylaHttpServer mLanServer = new AylaHttpServer();
    private final AylaRegistration mRegistration;
    private DeviceManagerState mState = DeviceManagerState.Uninitialized;

    AylaDeviceManager(AylaSessionManager sessionManager) {
        mSessionManager = sessionManager;
        mRegistration = new AylaRegistration(sessionManager);
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                setState(DeviceManagerState.FetchingDeviceList);
                for (AylaCloud.Device record : AylaCloud.devicesOf(mSessionManager.getAccount().email)) {
                    mDevices.add(new AylaDevice(record, mSessionManager));
                }
                setState(DeviceManagerState.Ready);
                for (DeviceManagerListener listener : new ArrayList<>(mListeners)) {
                    // This stub always passes an empty failure map and never calls
                    // deviceManagerInitFailure; the library reports the units, or the fetch, that
                    // failed.
                    listener.deviceManagerInitComplete(new HashMap<String, AylaError>());
                }
            }
        });
    }

    private void setState(DeviceManagerState state) {
        DeviceManagerState oldState = mState;
        mState = state;
        for (DeviceManagerListener listener : new ArrayList<>(mListeners)) {
            listener.deviceManagerStateChanged(oldState, state);
        }
    }

    public void addListener(DeviceManagerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceManagerListener listener) {
        mListeners.remove(listener);
    }

    public List<AylaDevice> getDevices() {
        return new ArrayList<>(mDevices);
    }

    public AylaDevice deviceWithDSN(String dsn) {
        for (AylaDevice device : mDevices) {
            if (device.getDsn().equals(dsn)) {
                return device;
            }
        }
        return null;
    }

    public AylaHttpServer getLanServer() {
        return mLanServer;
    }

    public AylaRegistration getAylaRegistration() {
        return mRegistration;
    }

    /** Fetches the account's units again and tells the listeners which were added and which removed. */
    public void fetchDevices() {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                Set<String> removed = new HashSet<>();
                for (AylaDevice device : mDevices) {
                    removed.add(device.getDsn());
                }
                List<AylaDevice> added = new ArrayList<>();
                for (AylaCloud.Device record : AylaCloud.devicesOf(mSessionManager.getAccount().email)) {
                    if (!removed.remove(record.dsn)) {
                        AylaDevice device = new AylaDevice(record, mSessionManager);
                        mDevices.add(device);
                        added.add(device);
                    }
                }
                for (String dsn : removed) {
                    AylaDevice device = deviceWithDSN(dsn);
                    device.stopPolling();
                    mDevices.remove(device);
                    AylaCloud.sAppCopies.remove(device);
                }
                if (!added.isEmpty() || !removed.isEmpty()) {
                    for (DeviceManagerListener listener : new ArrayList<>(mListeners)) {
                        listener.deviceListChanged(new ListChange(added, removed));
                    }
                }
            }
        });
    }
}

// Stand-in for the Ayla Android SDK's Wi-Fi setup of a new unit: it scans with the phone's WifiManager, joins the
// not-yet-set-up unit of the stand-in cloud that opens the chosen access point, and has it join a router and the
// cloud with a setup token and the phone's location.
package com.aylanetworks.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each request here is queued through AylaCloud.later and answered on the given listeners, and
 * none of them changes the phone's Wi-Fi connection. connectToNewDevice only records the cloud
 * device whose apSsid equals the given SSID. The calls that go through withSetupDevice fail with
 * the not-in-LAN-mode error until that record is set, and exitSetup clears it again.
 * connectDeviceToService marks the recorded device as in LAN and stores the token and location on
 * it. confirmDeviceConnected later checks for exactly that state.
 */
public class AylaSetup {
    private static final String NOT_IN_LAN_MODE = "Setup device is not in LAN mode";

    public enum WifiSecurityType { NONE, WEP, WPA, WPA2 }

    public interface DeviceWifiStateChangeListener {
        void wifiStateChanged(String state);
    }

    private final WifiManager mWifiManager;
    private final List<DeviceWifiStateChangeListener> mListeners = new ArrayList<>();
    private AylaCloud.Device mSetupDevice;

    public AylaSetup(Context context, AylaSessionManager sessionManager) throws AylaError {
        if (sessionManager == null) {
            throw new InternalError("Setup needs a signed-in session.");
        }
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void addListener(DeviceWifiStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceWifiStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /** The access points in the phone's scan whose SSID matches the regex. */
    public void scanAPsWithRegex(int timeoutInSeconds, final String regex,
                                 final Response.Listener<ScanResult[]> successListener, ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                List<ScanResult> matches = new ArrayList<>();
                for (ScanResult scanResult : mWifiManager.getScanResults()) {
                    if (Pattern.compile(regex).matcher(scanResult.SSID).find()) {
                        matches.add(scanResult);
                    }
                }
                successListener.onResponse(matches.toArray(new ScanResult[0]));
            }
        });
    }

    public void connectToNewDevice(final String ssid, String password, WifiSecurityType securityType,
                                   int timeoutInSeconds, final Response.Listener<AylaSetupDevice> successListener,
                                   final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                for (AylaCloud.Device device : AylaCloud.allDevices()) {
                    if (ssid.equals(device.apSsid)) {
                        mSetupDevice = device;
                        successListener.onResponse(new AylaSetupDevice(device.dsn));
                        return;
                    }
                }
                errorListener.onErrorResponse(new InternalError("No device found at " + ssid));
            }
        });
    }

    public void startDeviceScanForAccessPoints(final Response.Listener<EmptyResponse> successListener,
                                               final ErrorListener errorListener) {
        withSetupDevice(errorListener, new Runnable() {
            @Override
            public void run() {
                successListener.onResponse(new EmptyResponse());
            }
        });
    }

    /** The routers the unit sees (the scan's access points that are no unit's), as the filter keeps them. */
    public void fetchDeviceAccessPoints(final Predicate<AylaWifiScanResults.Result> filter,
                                        final Response.Listener<AylaWifiScanResults> successListener,
                                        ErrorListener errorListener) {
        withSetupDevice(errorListener, new Runnable() {
            @Override
            public void run() {
                List<AylaWifiScanResults.Result> results = new ArrayList<>();
                for (ScanResult scanResult : mWifiManager.getScanResults()) {
                    AylaWifiScanResults.Result result = new AylaWifiScanResults.Result(scanResult);
                    if (!isDeviceAccessPoint(scanResult.SSID) && filter.apply(result)) {
                        results.add(result);
                    }
                }
                successListener.onResponse(new AylaWifiScanResults(results.toArray(new AylaWifiScanResults.Result[0])));
            }
        });
    }

    private static boolean isDeviceAccessPoint(String ssid) {
        for (AylaCloud.Device device : AylaCloud.allDevices()) {
            if (ssid.equals(device.apSsid)) {
                return true;
            }
        }
        return false;
    }

    /** The unit joins the router and the cloud with the setup token and the phone's location (null when none). */
    public void connectDeviceToService(String ssid, String password, final String setupToken, final Double latitude,
                                       final Double longitude, int timeoutInSeconds,
                                       final Response.Listener<AylaWifiStatus> successListener,
                                       ErrorListener errorListener) {
        // This method ignores the router SSID, the password and the timeout. In the Ayla SDK, the
        // unit is sent those credentials so that it can join that router.
        withSetupDevice(errorListener, new Runnable() {
            @Override
            public void run() {
                mSetupDevice.inLan = true;
                mSetupDevice.setupToken = setupToken;
                mSetupDevice.latitude = latitude;
                mSetupDevice.longitude = longitude;
                for (DeviceWifiStateChangeListener listener : new ArrayList<>(mListeners)) {
                    listener.wifiStateChanged("connected");
                }
                successListener.onResponse(new AylaWifiStatus());
            }
        });
    }

    /** The stand-in phone never leaves its network. */
    public void reconnectToOriginalNetwork(int timeoutInSeconds, final Response.Listener<EmptyResponse> successListener,
                                           ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                successListener.onResponse(new EmptyResponse());
            }
        });
    }

    /** Answers when the cloud knows the unit as connected with that setup token. */
    public void confirmDeviceConnected(int timeoutInSeconds, final String dsn, final String setupToken,
                                       final Response.Listener<AylaSetupDevice> successListener,
                                       final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaCloud.Device device = AylaCloud.device(dsn);
                if (device != null && device.inLan && setupToken.equals(device.setupToken)) {
                    successListener.onResponse(new AylaSetupDevice(dsn));
                } else {
                    errorListener.onErrorResponse(new ServerError(404, "Device is not connected: " + dsn));
                }
            }
        });
    }

    public void exitSetup(final Response.Listener<EmptyResponse> successListener, ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                mSetupDevice = null;
                successListener.onResponse(new EmptyResponse());
            }
        });
    }

    /** Runs the request later when a unit has been joined; else fails. */
    private void withSetupDevice(final ErrorListener errorListener, final Runnable request) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                if (mSetupDevice == null) {
                    errorListener.onErrorResponse(new InternalError(NOT_IN_LAN_MODE));
                } else {
                    request.run();
                }
            }
        });
    }
}

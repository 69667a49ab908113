/*
 * Covers registering and setting up units: registering a unit already on the phone's LAN while a
 * device sync runs, manual setup by joining the unit's access point and then handing it the
 * router, and picking the latest location. Robolectric shadows supply the phone's current Wi-Fi,
 * scan results and location providers, and AylaCloud devices added with a null owner are the
 * unregistered units. Each step is checked by the OK flag and from field of the result recorded
 * under its callback id.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aylanetworks.aylasdk.AylaCloud;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private static final String DSN = "AC000W000000001";
    /**
     * The unit's own access point name, set as the device's apSsid and listed in the phone's scan.
     */
    private static final String UNIT_AP = "AP-WF1E-0123456789ab";

    /**
     * Asserts an OK result, showing its message on failure, checks the from field and returns the
     * JSON; failed does the same for a result that is not OK.
     */
    private static JSONObject ok(PluginHost host, String id, String from) throws Exception {
        assertTrue(host.last(id).getMessage(), host.lastIsOK(id));
        JSONObject json = host.lastJSON(id);
        assertEquals(from, json.getString("from"));
        return json;
    }

    private static JSONObject failed(PluginHost host, String id, String from) throws Exception {
        assertFalse(host.last(id).getMessage(), host.lastIsOK(id));
        JSONObject json = host.lastJSON(id);
        assertEquals(from, json.getString("from"));
        return json;
    }

    @Test
    public void sameLanUnitIsFetchedRegisteredAndReportedToTheRunningSync() throws Exception {
        PluginHost host = new PluginHost();
        // An unowned unit marked inLan is the candidate found on the phone's network.
        AylaCloud.addDevice(null, DSN, "AP-WF1E", "a0b1c2d3e4f5").inLan = true;
        host.signIn();
        // The sync callback stays open; it later receives deviceListChanged once the unit is
        // registered.
        String sync = host.run("startSyncDevice");

        // Registering before fetchCandidate fails with a null candidate and the unit keeps no
        // owner, so fetching must come first.
        String early = host.run("registCandidate");
        JSONObject refused = failed(host, early, "registCandidate");
        assertFalse(refused.getBoolean("isRegistedCandidate"));
        assertEquals("AylaRegistrationCandidate is null.", refused.getString("errorMessage"));
        assertNull(AylaCloud.device(DSN).owner);

        assertTrue(ok(host, host.run("fetchCandidate"), "fetchCandidate").getBoolean("isFetchedCandidate"));
        assertTrue(ok(host, host.run("registCandidate"), "registCandidate").getBoolean("isRegistedCandidate"));
        assertEquals(PluginHost.EMAIL, AylaCloud.device(DSN).owner);

        // The sync's last result lists the registered DSN as the one added device and no removed
        // DSNs.
        JSONObject changed = ok(host, sync, "deviceListChanged");
        assertEquals(1, changed.getJSONArray("addedDevices").length());
        assertEquals(DSN, changed.getJSONArray("addedDevices").getJSONObject(0).getString("dsn"));
        assertEquals(0, changed.getJSONArray("removedDsns").length());
    }

    /**
     * The phone is connected to HomeNet with a known BSSID; the scan holds two unit-like networks,
     * the router HomeNet and a stronger Other at -30.
     */
    private static PluginHost phoneOnHomeNetWithUnit() throws Exception {
        PluginHost host = new PluginHost();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        WifiManager wifi = host.application.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("AirCon-0123456789AB", -40), scan(UNIT_AP, -45),
                scan("HomeNet", -60), scan("Other", -30)));
        AylaCloud.addDevice(null, DSN, "AP-WF1E", "a0b1c2d3e4f5").apSsid = UNIT_AP;
        host.signIn();
        return host;
    }

    private static ScanResult scan(String ssid, int level) {
        // Every scan result shares one BSSID, a WPA2-PSK capability string and 2412 MHz, so only
        // SSID and signal level differ.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", level, 2412);
    }

    @Test
    public void manualSetupJoinsTheUnitToThePhonesWifiAndRegistersIt() throws Exception {
        PluginHost host = phoneOnHomeNetWithUnit();
        LocationManager locationManager = host.application.getSystemService(LocationManager.class);
        ShadowLocationManager shadowLocation = shadowOf(locationManager);
        // GPS is enabled with a last known position whose coordinates must end up on the unit
        // after the router step.
        shadowLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // Only the AirCon and unit networks come back, in scan order; HomeNet and Other are not
        // listed.
        JSONObject units = ok(host, host.run("getDeviceSSIDs", 10), "getDeviceSSIDs");
        assertTrue(units.getBoolean("isGotDeviceAccessPoints"));
        JSONArray aps = units.getJSONArray("accessPoints");
        assertEquals(2, aps.length());
        assertEquals("AirCon-0123456789AB", aps.getJSONObject(0).getString("ssid"));
        assertEquals(UNIT_AP, aps.getJSONObject(1).getString("ssid"));

        assertTrue(ok(host, host.run("connectDeviceAccessPoint", UNIT_AP, "unitpass", "WPA2", 10),
                "connectDeviceAccessPoint").getBoolean("isConnectedDeviceAccessPoint"));

        // Only HomeNet is listed as a router, although Other is stronger, with security "WPA2" and
        // signal -60; the phone's connection supplies mobileConnectedAccessPoint.
        JSONObject routers = ok(host, host.run("getRouterAccessPoints"), "getRouterAccessPoints");
        assertTrue(routers.getBoolean("isGotRouterAccessPoints"));
        JSONArray routerList = routers.getJSONArray("accessPoints");
        assertEquals(1, routerList.length());
        assertEquals("HomeNet", routerList.getJSONObject(0).getString("ssid"));
        assertEquals("WPA2", routerList.getJSONObject(0).getString("security"));
        assertEquals(-60, routerList.getJSONObject(0).getInt("signal"));
        assertEquals("HomeNet", routers.getJSONObject("mobileConnectedAccessPoint").getString("ssid"));
        assertEquals("00:11:22:33:44:55", routers.getJSONObject("mobileConnectedAccessPoint").getString("bssid"));

        // Handing over the router answers from confirmDeviceConnected; the unit then carries the
        // location and a setup token but no owner until registSetupCandidate.
        ok(host, host.run("connectRouterAccessPoint", "HomeNet", "homepass", 30, 30, 30), "confirmDeviceConnected");
        AylaCloud.Device unit = AylaCloud.device(DSN);
        assertEquals((Double) 35.6812, unit.latitude);
        assertEquals((Double) 139.7671, unit.longitude);
        assertNotNull(unit.setupToken);
        assertNull(unit.owner);
        ok(host, host.run("reconnectToOriginalNetwork", 30, 30), "confirmDeviceConnected");

        assertTrue(ok(host, host.run("fetchSetupCandidate"), "fetchCandidate").getBoolean("isFetchedCandidate"));
        assertTrue(ok(host, host.run("registSetupCandidate"), "registCandidate").getBoolean("isRegistedCandidate"));
        assertEquals(PluginHost.EMAIL, unit.owner);

        // After exitSetup the setup candidate is gone, so fetching it fails with status 1103.
        assertTrue(host.lastIsOK(host.run("exitSetup")));
        assertEquals(1103, failed(host, host.run("fetchSetupCandidate"), "fetchCandidate").getInt("status"));
    }

    @Test
    public void manualSetupRefusesRouterBeforeUnitAndOtherWifiThanThePhones() throws Exception {
        PluginHost host = phoneOnHomeNetWithUnit();

        // Sending the router before joining the unit's access point fails with 1107 and leaves no
        // setup token.
        JSONObject early = failed(host, host.run("connectRouterAccessPoint", "HomeNet", "homepass", 30, 30, 30),
                "connectRouterAccessPoint");
        assertEquals(1107, early.getInt("status"));
        assertEquals("Setup device is not in LAN mode", early.getJSONObject("error").getString("message"));
        assertNull(AylaCloud.device(DSN).setupToken);

        ok(host, host.run("connectDeviceAccessPoint", UNIT_AP, "unitpass", "WPA2", 10), "connectDeviceAccessPoint");
        // Joining Other passes the router step, but fetching fails with 1106 "SSID is not same."
        // since the phone is on HomeNet, and the unit stays unowned.
        ok(host, host.run("connectRouterAccessPoint", "Other", "otherpass", 30, 30, 30), "confirmDeviceConnected");
        JSONObject notSameLan = failed(host, host.run("fetchSetupCandidate"), "fetchCandidate");
        assertEquals(1106, notSameLan.getInt("status"));
        assertEquals("SSID is not same.", notSameLan.getString("errorMessage"));
        assertNull(AylaCloud.device(DSN).owner);
    }

    @Test
    public void latestLocationComesFromAnEnabledProviderWhileSatellitesAreOff() throws Exception {
        PluginHost host = new PluginHost();
        LocationManager locationManager = host.application.getSystemService(LocationManager.class);
        ShadowLocationManager shadowLocation = shadowOf(locationManager);
        // GPS is off and the network provider is on with a last known position, which must be the
        // one returned.
        shadowLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(34.7025);
        location.setLongitude(135.4959);
        shadowLocation.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        FGLLocation latest = FGLLocation.getLatestLocation(locationManager);
        assertEquals((Double) 34.7025, latest.getLatitude());
        assertEquals((Double) 135.4959, latest.getLongitude());
    }
}

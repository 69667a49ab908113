/*
 * Robolectric tests that follow the device sync callback while other actions change devices in the
 * AylaCloud model. startSync signs in and opens the sync callback, and seen counts the results
 * that callback has had. changed and unchanged compare against that count, so every event must be
 * claimed in order. Several tests end with saveFanViaCloudWithoutPolling, whose change must come
 * back with isUpdated true, to show that an earlier mark has ended.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aylanetworks.aylasdk.AylaCloud;

import java.util.Set;
import java.util.TreeSet;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private PluginHost host;
    /**
     * Callback id of the startSyncDevice call, on which all device events come back.
     */
    private String sync;
    /**
     * Number of results the sync callback has had so far; it starts at 1 for the initial
     * syncDevices answer.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    /**
     * Seeds a device on the host's account with a MAC built from its DSN, and each named property
     * as an integer starting at 0.
     */
    private static void dev(String dsn, String model, String... props) {
        AylaCloud.Device d = AylaCloud.addDevice(PluginHost.EMAIL, dsn, model, "mac-" + dsn);
        for (String p : props) {
            d.addProperty(p, "integer", 0);
        }
    }

    private void startSync() {
        host.signIn();
        sync = host.run("startSyncDevice");
        seen = 1;
    }

    private JSONObject changed() throws Exception {
        // Exactly one new result must have arrived since the last check, and the count moves on so
        // the next check expects one more.
        assertEquals(++seen, host.results(sync).size());
        JSONObject j = host.lastJSON(sync);
        assertEquals("deviceChanged", j.getString("from"));
        return j.getJSONObject("change");
    }

    private void unchanged() {
        assertEquals(seen, host.results(sync).size());
    }

    private void assertChange(JSONObject c, String property, int source, boolean updated) throws Exception {
        assertEquals("property", c.getString("type"));
        assertEquals(property, c.getString("propertyName"));
        assertEquals(source, c.getInt("dataSource"));
        assertEquals(updated, c.getBoolean("isUpdated"));
    }

    private JSONObject saveFanViaCloudWithoutPolling() throws Exception {
        // Saves fan_speed as 1 on A1 and claims the one change event it causes.
        assertTrue(host.lastIsOK(host.run("saveDatapoint", "A1", "fan_speed", "1", true, "0", true)));
        return changed();
    }

    /**
     * A sorted set, so the property names compare as a stable string.
     */
    private static Set<String> keys(JSONObject o) {
        Set<String> k = new TreeSet<>();
        o.keys().forEachRemaining(k::add);
        return k;
    }

    private static Object cloudValue(String dsn, String property) {
        return AylaCloud.device(dsn).properties.get(property).value;
    }

    @Test
    public void syncGivesManagedPropertiesByModelThenListChangesUntilStopped() throws Exception {
        // Four models with two properties each. The initial answer lists the devices in the order
        // seeded, keeping one property for A1, B1 and F1 but both for X1.
        dev("A1", "AP-WA1E", "operation_mode", "af_vertical_move_step1");
        dev("B1", "AP-WB1E", "fan_speed", "af_vertical_direction");
        dev("F1", "AP-WF2E-dev", "monitor1", "filter_sign_reset_display");
        dev("X1", "XX-9", "monitor1", "af_vertical_move_step1");
        startSync();

        JSONObject j = host.lastJSON(sync);
        assertEquals("syncDevices", j.getString("from"));
        assertTrue(j.getBoolean("isInitializeCompleted"));
        JSONArray devices = j.getJSONArray("devices");
        String[][] expected = {{"A1", "[operation_mode]"}, {"B1", "[fan_speed]"}, {"F1", "[monitor1]"},
                {"X1", "[af_vertical_move_step1, monitor1]"}};
        assertEquals(expected.length, devices.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject d = devices.getJSONObject(i);
            assertEquals(expected[i][0], d.getString("dsn"));
            assertEquals(expected[i][1], keys(d.getJSONObject("properties")).toString());
        }

        // Adding C1, clearing A1's owner and then resyncing yields one deviceListChanged event,
        // with C1 added and A1 removed.
        dev("C1", "AP-WA2E", "operation_mode");
        AylaCloud.device("A1").owner = null;
        assertTrue(host.lastJSON(host.run("resyncDevices")).getBoolean("resyncIsSuccess"));
        j = host.lastJSON(sync);
        assertEquals("deviceListChanged", j.getString("from"));
        assertEquals("C1", j.getJSONArray("addedDevices").getJSONObject(0).getString("dsn"));
        assertEquals(1, j.getJSONArray("addedDevices").length());
        assertEquals("[\"A1\"]", j.getJSONArray("removedDsns").toString());

        // The stop answer arrives on the sync callback with keepCallback false. Later status
        // changes, new devices and resyncs add nothing to it.
        host.run("stopSyncDevice");
        j = host.lastJSON(sync);
        assertEquals("stopSyncDevice", j.getString("from"));
        assertTrue(j.getBoolean("isSyncStopped"));
        assertFalse(host.last(sync).getKeepCallback());
        seen = host.results(sync).size();
        AylaCloud.setConnectionStatus("B1", "Offline");
        dev("D1", "AP-WA1E", "operation_mode");
        host.run("resyncDevices");
        unchanged();
    }

    @Test
    public void saveDatapointIsNotUpdatedWhilePollingUntilTheUnitEchoesOverLan() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode", "fan_speed");
        startSync();

        // Saving operation_mode 2 answers with the saved value, writes 2 to the cloud, and raises
        // a change with dataSource 1 and isUpdated false.
        JSONObject j = host.lastJSON(host.run("saveDatapoint", "A1", "operation_mode", "2", false, "0", true));
        assertEquals("saveDatapoint", j.getString("from"));
        assertTrue(j.getBoolean("saveIsSuccess"));
        assertEquals(2, j.getJSONObject("datapoint").getInt("value"));
        assertEquals(2, cloudValue("A1", "operation_mode"));
        assertChange(changed(), "operation_mode", 1, false);

        // Reporting the same value with the last flag true gives dataSource 2 and isUpdated true.
        AylaCloud.report("A1", "operation_mode", 2, true);
        host.idle();
        assertChange(changed(), "operation_mode", 2, true);

        // swing is not a property of A1, so the save fails with an error naming it and raises no
        // event.
        String r = host.run("saveDatapoint", "A1", "swing", "1", true, "0");
        assertFalse(host.lastIsOK(r));
        j = host.lastJSON(r);
        assertFalse(j.getBoolean("saveIsSuccess"));
        assertTrue(j.getString("errorMessage").contains("swing"));
        unchanged();
    }

    @Test
    public void refusedValueAnswersTheErrorAndEndsTheUpdatingMark() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode", "fan_speed");
        startSync();

        // A value the cloud refuses is answered as a ServerError whose message holds the value;
        // the cloud value stays 0 and no event is raised.
        String r = host.run("saveDatapoint", "A1", "operation_mode", "abc", false, "0", true);
        assertFalse(host.lastIsOK(r));
        JSONObject j = host.lastJSON(r);
        assertEquals("saveDatapoint", j.getString("from"));
        assertFalse(j.getBoolean("saveIsSuccess"));
        assertEquals("ServerError", j.getJSONObject("error").getString("type"));
        assertTrue(j.getJSONObject("error").getString("message").contains("abc"));
        assertEquals(0, cloudValue("A1", "operation_mode"));
        unchanged();

        // The next save comes back with isUpdated true, so the refused save left no mark behind.
        assertChange(saveFanViaCloudWithoutPolling(), "fan_speed", 1, true);
    }

    @Test
    public void pollDatapointHoldsCloudChangesUntilTheValueDiffersThenStops() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode", "fan_speed");
        startSync();

        // pollDatapoint first answers NO_RESULT. A cloud report of 3, which differs from the given
        // 0, shows up within 5 seconds with dataSource 1 and isUpdated false.
        String p = host.run("pollDatapoint", "A1", "operation_mode", "0");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.last(p).getStatus());
        AylaCloud.report("A1", "operation_mode", 3, false);
        host.idleFor(5);
        assertChange(changed(), "operation_mode", 1, false);

        // After that the poll has stopped, since a further report of 4 raises nothing within 10
        // seconds.
        AylaCloud.report("A1", "operation_mode", 4, false);
        host.idleFor(10);
        unchanged();
        assertChange(saveFanViaCloudWithoutPolling(), "fan_speed", 1, true);

        // An unknown DSN answers pollIsSuccess false with an error naming it.
        p = host.run("pollDatapoint", "Z9", "operation_mode", "0");
        assertFalse(host.lastIsOK(p));
        JSONObject j = host.lastJSON(p);
        assertEquals("pollDatapoint", j.getString("from"));
        assertFalse(j.getBoolean("pollIsSuccess"));
        assertTrue(j.getString("errorMessage").contains("Z9"));
    }

    @Test
    public void unregistDeviceByTakesTheDeviceOutOfTheAccount() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode");
        dev("B1", "AP-WB1E", "operation_mode");
        startSync();

        // Unregistering clears A1's owner and leaves one device on the account, and A1 going
        // offline afterwards raises no event.
        String u = host.run("unregistDeviceBy", "A1");
        assertTrue(host.lastIsOK(u));
        assertEquals("unregistDeviceBy", host.lastJSON(u).getString("from"));
        assertTrue(host.lastJSON(u).getBoolean("isUnregistered"));
        assertNull(AylaCloud.device("A1").owner);
        assertEquals(1, AylaCloud.devicesOf(PluginHost.EMAIL).size());
        AylaCloud.setConnectionStatus("A1", "Offline");
        host.idle();
        unchanged();

        // A second unregister of A1 fails, while a DSN the account never had is answered OK with
        // isUnregistered true.
        u = host.run("unregistDeviceBy", "A1");
        assertFalse(host.lastIsOK(u));
        assertFalse(host.lastJSON(u).getBoolean("isUnregistered"));

        u = host.run("unregistDeviceBy", "Z9");
        assertTrue(host.lastIsOK(u));
        assertTrue(host.lastJSON(u).getBoolean("isUnregistered"));
    }

    @Test
    public void fieldAndLanChangesAreUpdatedWhilePollingAndLanEndsTheMark() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode", "fan_speed");
        startSync();
        host.run("pollDatapoint", "A1", "operation_mode", "0");

        // While the poll runs, a connection status change comes as a field change with isUpdated
        // true and the device's new connection_status.
        AylaCloud.setConnectionStatus("A1", "Offline");
        host.idle();
        JSONObject c = changed();
        assertEquals("field", c.getString("type"));
        assertEquals("[\"connectionStatus\"]", c.getJSONArray("fieldNames").toString());
        assertTrue(c.getBoolean("isUpdated"));
        assertEquals("Offline", host.lastJSON(sync).getJSONObject("device").getString("connection_status"));

        // A report with the last flag true comes as dataSource 2 with isUpdated true and ends the
        // mark, so the next report with the flag false also comes with isUpdated true.
        AylaCloud.report("A1", "operation_mode", 0, true);
        host.idle();
        assertChange(changed(), "operation_mode", 2, true);

        AylaCloud.report("A1", "operation_mode", 3, false);
        host.idleFor(5);
        assertChange(changed(), "operation_mode", 1, true);
    }

    @Test
    public void pollingStopsAtTheDefaultTimeoutAndEndsTheMark() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode", "fan_speed");
        startSync();
        host.run("pollDatapoint", "A1", "operation_mode", "0");

        // A report equal to the polled 0, made after 55 seconds, still shows up within 3 more
        // seconds with dataSource 1 and isUpdated false.
        host.idleFor(55);
        AylaCloud.report("A1", "operation_mode", 0, false);
        host.idleFor(3);
        assertChange(changed(), "operation_mode", 1, false);

        // By about 63 seconds a report of 5 raises nothing within 10 seconds, and the fan save
        // then shows that the mark has ended.
        host.idleFor(5);
        AylaCloud.report("A1", "operation_mode", 5, false);
        host.idleFor(10);
        unchanged();
        assertChange(saveFanViaCloudWithoutPolling(), "fan_speed", 1, true);
    }

    @Test
    public void syncAndUnregisterBeforeSignInAnswerWithoutCrashing() throws Exception {
        dev("A1", "AP-WA1E", "operation_mode");
        // Before sign-in, stopSyncDevice sends no result at all, while startSyncDevice and
        // unregistDeviceBy answer errors and A1 keeps its owner.
        String stop = host.run("stopSyncDevice");
        assertTrue(host.results(stop).isEmpty());

        String early = host.run("startSyncDevice");
        assertFalse(host.lastIsOK(early));
        assertEquals("startSyncDevice", host.lastJSON(early).getString("from"));
        assertFalse(host.lastJSON(early).getBoolean("isSyncStarted"));

        String u = host.run("unregistDeviceBy", "A1");
        assertFalse(host.lastIsOK(u));
        assertEquals("unregistDeviceBy", host.lastJSON(u).getString("from"));
        assertFalse(host.lastJSON(u).getBoolean("isUnregistered"));
        assertEquals(PluginHost.EMAIL, AylaCloud.device("A1").owner);

        // Signing in afterwards still lets sync start normally.
        startSync();
        assertTrue(host.lastJSON(sync).getBoolean("isInitializeCompleted"));
    }
}

/*
 * Drives the plugin's refreshDevice, finishRefreshDevice and getHistory actions through PluginHost
 * against devices seeded into AylaCloud, then checks both the property values held in the cloud
 * model and the JSON results recorded under each callback id. Simulated time from idleFor steps
 * past the waits: a refresh holds until the unit reports refresh back to 0, and a device lacking a
 * needed property answers nothing for 75 seconds and gives its status by 85. History tests plant
 * error_code datapoints at known hour offsets and check which of them come back, in what order and
 * with what timestamps.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshHistoryJobsTest {
    /**
     * One hour in milliseconds, used to place datapoints at whole-hour offsets before now.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * The device is owned by the seeded account and gets the MAC "mac" plus its DSN, so D1 has
     * macD1, the ending of the expected name "AC-UTY-macD1". Properties whose names end in "name"
     * (device_name, building_name) are strings starting at "Old"; all others, such as refresh and
     * error_code, are integers starting at 0.
     */
    private static AylaCloud.Device seed(String dsn, String model, String... props) {
        AylaCloud.Device d = AylaCloud.addDevice(PluginHost.EMAIL, dsn, model, "mac" + dsn);
        for (String p : props) {
            boolean text = p.endsWith("name");
            d.addProperty(p, text ? "string" : "integer", text ? "Old" : 0);
        }
        return d;
    }

    /**
     * Reads the value from the cloud model rather than through the plugin's device manager, so it
     * shows what the plugin wrote to the cloud.
     */
    private static Object value(String dsn, String property) {
        return AylaCloud.device(dsn).properties.get(property).value;
    }

    /**
     * Checks an answer that has exactly one result for the callback, the given status, from
     * refreshDevice and a non-empty errorMessage; the OK flag is not checked here, so the same
     * helper serves the 1001 to 1003 failures and the 1004 answer that lacks error_code.
     */
    private static void assertStatus(PluginHost host, String id, int status) throws Exception {
        JSONObject json = host.lastJSON(id);
        assertEquals(1, host.results(id).size());
        assertEquals(status, json.getInt("status"));
        assertEquals("refreshDevice", json.getString("from"));
        assertTrue(json.getString("errorMessage").length() > 0);
    }

    @Test
    public void refreshDeviceResetsTheUnitOnceItReportsTheRefreshDone() throws Exception {
        PluginHost host = new PluginHost();
        // error_code starts with two triggers; after the refresh exactly one must remain, active,
        // with one app carrying the account's email.
        seed("D1", "AP-WA1E", "refresh", "device_name", "building_name", "error_code");
        List<AylaPropertyTrigger> triggers = AylaCloud.device("D1").properties.get("error_code").triggers;
        triggers.add(new AylaPropertyTrigger());
        triggers.add(new AylaPropertyTrigger());
        host.signIn();
        host.run("updateOwnerContact", true);

        // The action writes 1 to refresh at once; for the next 10 simulated seconds, while refresh
        // stays 1, device_name is left at "Old" and no result is sent.
        String id = host.run("refreshDevice", "D1", "tpl", "Error", "<p>body</p>");
        assertEquals(1, value("D1", "refresh"));
        host.idleFor(10);
        assertEquals("Old", value("D1", "device_name"));
        assertTrue(host.results(id).isEmpty());

        // The unit reporting refresh as 0 is what lets the refresh go on: within 3 seconds
        // device_name becomes the model-based prefix plus the MAC, building_name becomes "NoGroup"
        // and the error_code triggers are cut to one.
        AylaCloud.report("D1", "refresh", 0, false);
        host.idleFor(3);
        assertEquals("AC-UTY-macD1", value("D1", "device_name"));
        assertEquals("NoGroup", value("D1", "building_name"));
        assertEquals(1, triggers.size());
        assertTrue(triggers.get(0).isActive());
        assertEquals(1, triggers.get(0).getApps().size());
        assertEquals(PluginHost.EMAIL, triggers.get(0).getApps().get(0).getEmailAddress());
        JSONObject json = host.lastJSON(id);
        assertTrue(host.lastIsOK(id));
        // Status 1004 with OK and no errorMessage is the complete success answer.
        assertEquals(1004, json.getInt("status"));
        assertEquals("refreshDevice", json.getString("from"));
        assertFalse(json.has("errorMessage"));

        // After finishRefreshDevice, a building_name change reported by the unit must reach the
        // plugin's device manager within 15 seconds.
        String finish = host.run("finishRefreshDevice");
        assertTrue(host.lastIsOK(finish));
        AylaCloud.report("D1", "building_name", "Home", false);
        host.idleFor(15);
        assertEquals("Home", AylaNetworkWrapper.getDeviceManager().deviceWithDSN("D1")
                .getProperty("building_name").getValue());

        // An unknown DSN fails at once, with an errorMessage naming that DSN.
        String unknown = host.run("refreshDevice", "NOPE", "tpl", "Error", "<p>body</p>");
        assertFalse(host.lastIsOK(unknown));
        assertEquals("refreshDevice", host.lastJSON(unknown).getString("from"));
        assertTrue(host.lastJSON(unknown).getString("errorMessage").contains("NOPE"));
    }

    @Test
    public void aMissingPropertyIsRetriedEveryTenSecondsEightTimesThenAnswersItsStatus() throws Exception {
        PluginHost host = new PluginHost();
        // Each device lacks one property: NR has no refresh, ND has no device_name and NB has no
        // building_name.
        seed("NR", "AP-WA1E", "device_name", "building_name", "error_code");
        seed("ND", "AP-WA1E", "refresh", "building_name", "error_code");
        seed("NB", "AP-WA1E", "refresh", "device_name", "error_code");
        host.signIn();
        String noRefresh = host.run("refreshDevice", "NR", "tpl", "s", "b");
        String noName = host.run("refreshDevice", "ND", "tpl", "s", "b");
        String noGroup = host.run("refreshDevice", "NB", "tpl", "s", "b");
        // ND and NB report refresh as 0 so they get past the wait and stop at their missing name;
        // NR stops at refresh itself.
        AylaCloud.report("ND", "refresh", 0, false);
        AylaCloud.report("NB", "refresh", 0, false);

        // With ten-second retries eight times over, 80 seconds pass before giving up: at 75
        // nothing has answered, by 85 each has, with 1001 for missing refresh, 1002 for
        // device_name and 1003 for building_name.
        host.idleFor(75);
        assertTrue(host.results(noRefresh).isEmpty());
        assertTrue(host.results(noName).isEmpty());
        assertTrue(host.results(noGroup).isEmpty());
        host.idleFor(10);
        assertStatus(host, noRefresh, 1001);
        assertStatus(host, noName, 1002);
        assertStatus(host, noGroup, 1003);
        assertFalse(host.lastIsOK(noName));
    }

    @Test
    public void withoutErrorCodeTheRefreshStillFinishesAndNamesFollowTheModel() throws Exception {
        PluginHost host = new PluginHost();
        // The models differ from D1's AP-WA1E: F1's "AP-WF2E-dev" must give the name
        // "AP-WF2E-macF1" and G1's "AP-WG1E" gives "AP-WG1E-macG1".
        seed("F1", "AP-WF2E-dev", "refresh", "device_name", "building_name");
        seed("G1", "AP-WG1E", "refresh", "device_name", "building_name");
        host.signIn();
        String f = host.run("refreshDevice", "F1", "tpl", "s", "b");
        String g = host.run("refreshDevice", "G1", "tpl", "s", "b");
        AylaCloud.report("F1", "refresh", 0, false);
        AylaCloud.report("G1", "refresh", 0, false);
        host.idleFor(3);

        assertEquals("AP-WF2E-macF1", value("F1", "device_name"));
        assertEquals("AP-WG1E-macG1", value("G1", "device_name"));
        assertEquals("NoGroup", value("G1", "building_name"));
        // Without error_code the answer still has status 1004, but with an errorMessage that
        // mentions error_code; for G1 it is still OK.
        assertStatus(host, f, 1004);
        assertTrue(host.lastIsOK(g));
        assertTrue(host.lastJSON(g).getString("errorMessage").contains("error_code"));
    }

    /**
     * Code n is dated (20 - n) hours before now, so code 1 is 19 hours old and code 14 is 6 hours
     * old, making higher codes newer. Codes divisible by 4 are stored as 0, so 4, 8 and 12 never
     * appear in the expected lists.
     */
    private static void addError(AylaCloud.Device d, Date now, int code) {
        d.properties.get("error_code").datapoints.add(new AylaDatapoint(code % 4 == 0 ? 0 : code,
                new Date(now.getTime() - (20 - code) * HOUR), true));
    }

    /**
     * Expected codes are given newest first; each createdAt is rebuilt from the same hour offset
     * and formatted as yyyy-MM-dd HH:mm in Asia/Tokyo, the zone passed to getHistory.
     */
    private static void assertHistory(PluginHost host, String id, Date now, int... codes) throws Exception {
        JSONObject json = host.lastJSON(id);
        assertTrue(host.lastIsOK(id));
        assertEquals("getHistory", json.getString("from"));
        assertTrue(json.getBoolean("isGotHistory"));
        JSONArray list = json.getJSONArray("list");
        assertEquals(codes.length, list.length());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], list.getJSONObject(i).getInt("errorCode"));
            assertEquals(format.format(new Date(now.getTime() - (20 - codes[i]) * HOUR)),
                    list.getJSONObject(i).getString("createdAt"));
        }
    }

    @Test
    public void getHistoryGivesTheLatestTenErrorsOfThirtyDaysNewestFirst() throws Exception {
        PluginHost host = new PluginHost();
        AylaCloud.Device d = seed("H1", "AP-WA1E", "error_code");
        Date now = new Date();
        // A value of 99 dated 31 days back lies outside the thirty days and must never be listed.
        d.properties.get("error_code").datapoints.add(new AylaDatapoint(99, new Date(now.getTime() - 31 * 24 * HOUR), true));
        for (int code = 1; code <= 12; code++) {
            addError(d, now, code);
        }
        host.signIn();

        String id = host.run("getHistory", "H1", "Asia/Tokyo");
        // Of codes 1 to 12, the zeros 4, 8 and 12 and the old 99 drop out, leaving nine codes from
        // 11 down to 1.
        assertHistory(host, id, now, 11, 10, 9, 7, 6, 5, 3, 2, 1);
        addError(d, now, 13);
        addError(d, now, 14);
        // Adding 13 and 14 makes eleven nonzero recent errors; only ten are kept, so the oldest,
        // code 1, drops off.
        id = host.run("getHistory", "H1", "Asia/Tokyo");
        assertHistory(host, id, now, 14, 13, 11, 10, 9, 7, 6, 5, 3, 2);

        // An unknown DSN answers with OK unset, isGotHistory false and the message "property is
        // not found.".
        String unknown = host.run("getHistory", "NOPE", "Asia/Tokyo");
        assertFalse(host.lastIsOK(unknown));
        assertFalse(host.lastJSON(unknown).getBoolean("isGotHistory"));
        assertEquals("property is not found.", host.lastJSON(unknown).getString("errorMessage"));
        assertEquals("getHistory", host.lastJSON(unknown).getString("from"));
    }
}

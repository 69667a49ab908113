/*
 * Robolectric tests that drive the plugin's account actions through PluginHost and check both the
 * JSON answers and the state left in the AylaCloud model. Each test builds its own host. Tests
 * that need a device call signedInWithDevice, which seeds one device with an integer error_code
 * property before signing in. The helpers read the cloud side directly, so the assertions see what
 * the actions stored, not only what they answered.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;
import com.aylanetworks.aylasdk.AylaPropertyTriggerApp;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String DSN = "AC000W000000001";

    /**
     * Set at the start of each test, and the helpers below use whichever host that test made.
     */
    private PluginHost host;

    /**
     * Fails with the result's own message when the last answer for that callback id is not OK;
     * otherwise it returns the answer's JSON.
     */
    private JSONObject ok(String id) throws Exception {
        assertTrue(host.last(id).getMessage(), host.lastIsOK(id));
        return host.lastJSON(id);
    }

    private JSONObject run(String action, Object... args) throws Exception {
        return ok(host.run(action, args));
    }

    private PluginHost signedInWithDevice() throws Exception {
        host = new PluginHost();
        // The device belongs to the host's account and error_code starts at 0, so the trigger
        // tests have a property to put triggers on.
        AylaCloud.addDevice(PluginHost.EMAIL, DSN, "AP-WA1E", "aabbccddeeff").addProperty("error_code", "integer", 0);
        host.signIn();
        return host;
    }

    /**
     * Reads error_code's triggers from the cloud side, not through the SDK, so they show what was
     * saved.
     */
    private List<AylaPropertyTrigger> triggers() {
        return AylaCloud.device(DSN).properties.get("error_code").triggers;
    }

    private List<AylaContact> contacts() {
        return AylaCloud.account(PluginHost.EMAIL).contacts;
    }

    private void assertOneTrigger(boolean active, String appEmail) {
        assertEquals(1, triggers().size());
        AylaPropertyTrigger trigger = triggers().get(0);
        assertEquals(active, trigger.isActive());
        assertEquals(1, trigger.getApps().size());
        assertEquals(appEmail, trigger.getApps().get(0).getEmailAddress());
    }

    /**
     * Creates a trigger with the given active flag through the SDK, then adds one email app per
     * address. idle lets the asynchronous calls finish between steps, because the apps need the
     * created trigger.
     */
    private void seedTrigger(boolean active, String... appEmails) {
        AylaProperty property = AylaNetworkWrapper.getDeviceManager().deviceWithDSN(DSN).getProperty("error_code");
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setActive(active);
        // A one-slot array, because the lambda can only write to an effectively final local.
        final AylaPropertyTrigger[] created = new AylaPropertyTrigger[1];
        property.createTrigger(trigger, t -> created[0] = t, null);
        host.idle();
        for (String email : appEmails) {
            AylaPropertyTriggerApp app = new AylaPropertyTriggerApp();
            app.setEmailAddress(email);
            created[0].createApp(app, a -> { }, null);
        }
        host.idle();
    }

    /**
     * The args are DSN, on or off, then email template id, subject and body; each call must answer
     * OK with isUpdatedPropertyTrigger true.
     */
    private JSONObject updateTrigger(String dsn, boolean on) throws Exception {
        JSONObject json = run("updatePropertyTrigger", dsn, on, "tpl1", "Error", "<p>error</p>");
        assertEquals("updatePropertyTrigger", json.getString("from"));
        assertTrue(json.getBoolean("isUpdatedPropertyTrigger"));
        return json;
    }

    @Test
    public void currentAndPreferredLocaleNames() throws Exception {
        host = new PluginHost();
        // Worked example: ja-JP, zh-TW, zh-CN, en-US and zh-HK are answered as ja, zh-Hant,
        // zh-Hans, en and zh, and current is the first of them.
        LocaleList.setDefault(new LocaleList(Locale.JAPAN, Locale.TAIWAN, Locale.CHINA, Locale.US,
                new Locale("zh", "HK")));
        JSONObject json = run("currentAndPreferredLocaleNames");
        assertEquals("ja", json.getString("current"));
        assertEquals("[\"ja\",\"zh-Hant\",\"zh-Hans\",\"en\",\"zh\"]", json.getJSONArray("preferredList").toString());
    }

    @Test
    public void confirmFirstStartUpTakesOverDataOnce() throws Exception {
        host = new PluginHost();
        // With a saved country GB and temperature_units 0, the first call takes both over and
        // answers unit 0 as celsius. The second call is no longer a first start-up and takes
        // nothing over.
        host.application.getSharedPreferences("region_prefs", 0).edit().putString("country_selected", "GB").commit();
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putInt("temperature_units", 0).commit();
        JSONObject json = run("confirmFirstStartUp");
        assertEquals("confirmFirstStartUp", json.getString("from"));
        assertTrue(json.getBoolean("isFirstStartUp"));
        assertTrue(json.getBoolean("hasTakenOverData"));
        assertEquals("{\"country\":\"GB\",\"temperatureUnit\":\"celsius\"}",
                json.getJSONObject("takenOverData").toString());

        json = run("confirmFirstStartUp");
        assertFalse(json.getBoolean("isFirstStartUp"));
        assertFalse(json.getBoolean("hasTakenOverData"));
        assertEquals(0, json.getJSONObject("takenOverData").length());
    }

    @Test
    public void firstStartUpTakesOverOnlyWhatWasSaved() throws Exception {
        host = new PluginHost();
        JSONObject json = run("confirmFirstStartUp");
        assertTrue(json.getBoolean("isFirstStartUp"));
        assertFalse(json.getBoolean("hasTakenOverData"));
        assertEquals(0, json.getJSONObject("takenOverData").length());

        // Clearing this preference file makes the next call count as a first start-up again. Only
        // temperature_units is saved now, so the taken-over data holds just the unit, and 1 is
        // answered as fahrenheit.
        host.application.getSharedPreferences("com.fujitusgeneral.aylasdk.fglaylasdkplugin", Context.MODE_PRIVATE)
                .edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putInt("temperature_units", 1).commit();
        json = run("confirmFirstStartUp");
        assertTrue(json.getBoolean("isFirstStartUp"));
        assertTrue(json.getBoolean("hasTakenOverData"));
        assertEquals("{\"temperatureUnit\":\"fahrenheit\"}", json.getJSONObject("takenOverData").toString());
    }

    @Test
    public void signIn() throws Exception {
        host = new PluginHost();
        // A wrong password answers ERROR with isSignedIn false and a ServerError; the right one
        // answers OK and leaves a device manager behind.
        String id = host.run("signIn", PluginHost.EMAIL, "wrong");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.last(id).getStatus());
        JSONObject json = host.lastJSON(id);
        assertEquals("signIn", json.getString("from"));
        assertFalse(json.getBoolean("isSignedIn"));
        assertEquals("ServerError", json.getJSONObject("error").getString("type"));
        assertEquals("Invalid email or password.", json.getJSONObject("error").getString("message"));

        json = run("signIn", PluginHost.EMAIL, PluginHost.PASSWORD);
        assertEquals("signIn", json.getString("from"));
        assertTrue(json.getBoolean("isSignedIn"));
        assertTrue(AylaNetworkWrapper.getDeviceManager() != null);
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        host = new PluginHost();
        // signOut is not in execute's switch, so exactly one INVALID_ACTION result comes back.
        String id = host.run("signOut");
        assertEquals(1, host.results(id).size());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.last(id).getStatus());
    }

    @Test
    public void getNotificationSettingsCreatesThenFindsOwnerContact() throws Exception {
        signedInWithDevice();
        // The first call creates one owner contact for the account email and writes its id as
        // owner-contact-id into the application-settings datum; sms and email both start false.
        JSONObject json = run("getNotificationSettings");
        assertEquals("getNotificationSettings", json.getString("from"));
        assertTrue(json.getBoolean("isGotNotificationSettings"));
        assertEquals("{\"sms\":false,\"email\":false}", json.getJSONObject("settings").toString());
        assertEquals(1, contacts().size());
        AylaContact contact = contacts().get(0);
        assertEquals(PluginHost.EMAIL, contact.getEmail());
        assertEquals("Taro", contact.getFirstname());
        String datum = AylaCloud.account(PluginHost.EMAIL).datums.get("application-settings");
        assertEquals((int) contact.getId(), new JSONObject(datum).getInt("owner-contact-id"));

        // The second call finds that contact, so there is still one contact and the datum is
        // unchanged.
        run("getNotificationSettings");
        assertEquals(1, contacts().size());
        assertEquals(datum, AylaCloud.account(PluginHost.EMAIL).datums.get("application-settings"));
    }

    @Test
    public void ownerContactIsRecreatedWhenLostAndBadSettingsAreAnError() throws Exception {
        signedInWithDevice();
        run("getNotificationSettings");
        Integer lostId = contacts().get(0).getId();
        // Removing the contact on the cloud side makes the next call create one with a different
        // id and point the datum at it.
        contacts().clear();
        run("getNotificationSettings");
        assertEquals(1, contacts().size());
        Integer newId = contacts().get(0).getId();
        assertFalse(newId.equals(lostId));
        assertEquals((int) newId, new JSONObject(AylaCloud.account(PluginHost.EMAIL).datums
                .get("application-settings")).getInt("owner-contact-id"));

        // A datum without owner-contact-id is answered as an InternalError with
        // isGotNotificationSettings false.
        AylaCloud.account(PluginHost.EMAIL).datums.put("application-settings", "{}");
        String id = host.run("getNotificationSettings");
        assertFalse(host.lastIsOK(id));
        JSONObject json = host.lastJSON(id);
        assertFalse(json.getBoolean("isGotNotificationSettings"));
        assertEquals("InternalError", json.getJSONObject("error").getString("type"));
    }

    @Test
    public void updateOwnerContact() throws Exception {
        signedInWithDevice();
        // Passing true turns on email notification for the owner contact, and
        // getNotificationSettings then reports email as true.
        JSONObject json = run("updateOwnerContact", true);
        assertEquals("updateOwnerContact", json.getString("from"));
        assertTrue(json.getBoolean("isUpdatedOwnerContact"));
        assertEquals(1, contacts().size());
        assertTrue(contacts().get(0).getWantsEmailNotification());
        assertTrue(run("getNotificationSettings").getJSONObject("settings").getBoolean("email"));
    }

    @Test
    public void updatePropertyTrigger() throws Exception {
        signedInWithDevice();
        // Run first so the owner contact and datum exist before any trigger is touched.
        run("getNotificationSettings");
        // Turning on creates one active trigger with a single app for the account email, and the
        // answer has no isNotUpdatePropertyTrigger key. Turning off keeps that trigger and only
        // deactivates it.
        assertFalse(updateTrigger(DSN, true).has("isNotUpdatePropertyTrigger"));
        assertOneTrigger(true, PluginHost.EMAIL);

        updateTrigger(DSN, false);
        assertOneTrigger(false, PluginHost.EMAIL);

        // An unknown DSN still answers OK, but it sets isNotUpdatePropertyTrigger and leaves the
        // one trigger as it was.
        assertTrue(updateTrigger("AC000W999999999", true).getBoolean("isNotUpdatePropertyTrigger"));
        assertEquals(1, triggers().size());
    }

    @Test
    public void updateKeepsOnlyTheFirstOfSeveralTriggers() throws Exception {
        signedInWithDevice();
        run("getNotificationSettings");
        // With three triggers seeded, turning off deletes all but the first and keeps that first
        // trigger's app address unchanged.
        seedTrigger(true, "first@example.com");
        seedTrigger(true, "second@example.com");
        seedTrigger(false, "third@example.com");
        updateTrigger(DSN, false);
        assertOneTrigger(false, "first@example.com");
    }

    @Test
    public void updateOnLeavesOneEmailAppOnTheTrigger() throws Exception {
        signedInWithDevice();
        run("getNotificationSettings");
        // Turning on replaces the three seeded apps with a single app for the account email. After
        // the apps are cleared on the cloud side, turning on adds that one app again.
        seedTrigger(false, "a@example.com", "b@example.com", "c@example.com");
        updateTrigger(DSN, true);
        assertOneTrigger(true, PluginHost.EMAIL);

        triggers().get(0).getApps().clear();
        updateTrigger(DSN, true);
        assertOneTrigger(true, PluginHost.EMAIL);
    }
}

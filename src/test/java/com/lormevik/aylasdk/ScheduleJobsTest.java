/*
 * Checks the plugin's schedule actions against one unit seeded with three weekly schedules,
 * w1_sched1, w1_sched2 and w2_sched1, plus an outdoor_low_noise schedule named oln_sched. Most
 * tests go through PluginHost and then read the schedules back from the AylaCloud device to see
 * what the plugin wrote: action values and active flags, start dates, times and days. The last
 * test calls FGLScheduleCommand directly, running a successful outdoor-low-noise fetch before each
 * failing command, to check that every failure reports its own not-found message.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aylanetworks.aylasdk.AylaCloud;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    private static final String DSN = "AC000W000000001";
    /**
     * Action names each weekly schedule carries, in the order the assertions index them: 0
     * operation mode, 1 temperature, 2 min heat.
     */
    private static final String[] WEEKLY_ACTIONS = {"operation_mode", "adjust_temperature", "min_heat"};

    private PluginHost mHost;
    private AylaCloud.Device mUnit;

    /**
     * The oln_sched is either active with today's start date or inactive with no start date,
     * chosen by olnActive.
     */
    private void seed(boolean olnActive) throws Exception {
        mHost = new PluginHost();
        mUnit = AylaCloud.addDevice(PluginHost.EMAIL, DSN, "AP-WF1E", "a0b1c2d3e4f5");
        for (String name : new String[] {"w1_sched1", "w1_sched2", "w2_sched1"}) {
            mUnit.addSchedule(name, WEEKLY_ACTIONS);
        }
        AylaSchedule oln = mUnit.addSchedule("oln_sched", "outdoor_low_noise");
        oln.setStartDate(olnActive ? new Date() : null);
        oln.setActive(olnActive);
        mHost.signIn();
    }

    /**
     * Searches the cloud device's schedules by name and throws AssertionError with that name, so a
     * missing schedule fails the test.
     */
    private AylaSchedule cloud(String name) {
        for (AylaSchedule schedule : mUnit.schedules) {
            if (schedule.getName().equals(name)) {
                return schedule;
            }
        }
        throw new AssertionError(name);
    }

    private List<AylaScheduleAction> actions(String name) {
        return cloud(name).getActions();
    }

    /**
     * The action's name is the assertion message, so a failure tells which action was wrong.
     */
    private void assertAction(String schedule, int index, String value, boolean active) throws Exception {
        AylaScheduleAction action = actions(schedule).get(index);
        assertEquals(action.getName(), value, action.getValue());
        assertEquals(action.getName(), active, action.isActive());
    }

    /**
     * The OK flag must equal ok, with the result's message shown on failure, and the answer's from
     * field must match before the JSON is returned.
     */
    private JSONObject run(boolean ok, String from, String action, Object... args) throws Exception {
        String id = mHost.run(action, args);
        assertEquals(mHost.last(id).getMessage(), ok, mHost.lastIsOK(id));
        JSONObject json = mHost.lastJSON(id);
        assertEquals(from, json.getString("from"));
        return json;
    }

    /**
     * The last six arguments pair each action's value with its active flag in WEEKLY_ACTIONS
     * order, as the assertions on the created schedule show: opMode with true, temp with true,
     * then 0 with false.
     */
    private JSONObject create(boolean ok, String startDate, int opMode, int temp) throws Exception {
        return run(ok, "createScheduleBy", "createScheduleBy", DSN, "w1_", startDate, "08:00:00", "09:30:00",
                new JSONArray(Arrays.asList(1, 3, 5)), opMode, true, temp, true, 0, false);
    }

    @Test
    public void weeklySchedulesFillFreeSlotsAreListedAndGiveTheirActions() throws Exception {
        seed(true);
        // The first create fills the first free w1_ slot, w1_sched1, activates it and echoes its
        // date, times and days.
        JSONObject first = create(true, "2024-05-01", 2, 24).getJSONObject("schedule");
        assertEquals("w1_sched1", first.getString("name"));
        assertTrue(first.getBoolean("active"));
        assertEquals("2024-05-01", first.getString("startDate"));
        assertEquals("08:00:00", first.getString("startTime"));
        assertEquals("09:30:00", first.getString("endTime"));
        assertEquals("[1,3,5]", first.getJSONArray("daysOfWeek").toString());
        assertTrue(cloud("w1_sched1").isActive());
        assertAction("w1_sched1", 0, "2", true);
        assertAction("w1_sched1", 1, "24", true);
        assertAction("w1_sched1", 2, "0", false);

        // The second create takes w1_sched2; with both w1_ slots used, the third fails with
        // isSaved false and "Not found. -- w1_", leaving w2_sched1 untouched since its prefix
        // differs.
        assertEquals("w1_sched2", create(true, "2024-05-02", 1, 26).getJSONObject("schedule").getString("name"));
        JSONObject full = create(false, "2024-05-03", 1, 26);
        assertFalse(full.getBoolean("isSaved"));
        assertEquals("Not found. -- w1_", full.getJSONObject("error").getString("message"));

        // Only the two created weekly schedules are listed, in name order; oln_sched is left out
        // even though seed(true) made it active.
        JSONArray active = run(true, "getActiveWeeklySchedulesBy", "getActiveWeeklySchedulesBy", DSN)
                .getJSONArray("schedules");
        assertEquals(2, active.length());
        assertEquals("w1_sched1", active.getJSONObject(0).getString("name"));
        assertEquals("w1_sched2", active.getJSONObject(1).getString("name"));

        // Actions are looked up by the schedule's key and come back as strings under
        // operationMode, temperature and isMinHeat.
        JSONObject actions = run(true, "getWeeklyScheduleActionsBy", "getWeeklyScheduleActionsBy", DSN,
                cloud("w1_sched2").getKey()).getJSONObject("actions");
        assertEquals("1", actions.getString("operationMode"));
        assertEquals("26", actions.getString("temperature"));
        assertEquals("0", actions.getString("isMinHeat"));
    }

    @Test
    public void weeklySchedulesAreUpdatedDeletedAndResetSparingOutdoorLowNoise() throws Exception {
        seed(true);
        create(true, "2024-05-01", 2, 24);
        create(true, "2024-05-02", 1, 26);

        // Arguments after the name follow the create layout; the pairs 3/true, 20/false and 1/true
        // land on actions 0, 1 and 2.
        JSONObject updated = run(true, "updateScheduleBy", "updateScheduleBy", DSN, "w1_sched1", "2024-06-01",
                "22:00:00", "23:00:00", new JSONArray(Arrays.asList(0, 6)), 3, true, 20, false, 1, true)
                .getJSONObject("schedule");
        assertEquals("2024-06-01", updated.getString("startDate"));
        assertEquals("22:00:00", cloud("w1_sched1").getStartTimeEachDay());
        assertEquals("[0,6]", Arrays.toString(cloud("w1_sched1").getDaysOfWeek()).replace(" ", ""));
        assertAction("w1_sched1", 0, "3", true);
        assertAction("w1_sched1", 1, "20", false);
        assertAction("w1_sched1", 2, "1", true);

        // An unknown schedule name fails with a message carrying that name.
        JSONObject missing = run(false, "updateScheduleBy", "updateScheduleBy", DSN, "w1_sched9", "2024-06-01",
                "22:00:00", "23:00:00", new JSONArray(), 3, true, 20, false, 1, true);
        assertEquals("Not found. -- w1_sched9", missing.getJSONObject("error").getString("message"));

        // Deleting one schedule makes it inactive and clears its start date while w1_sched1 stays
        // active.
        assertTrue(run(true, "deleteScheduleBy", "deleteScheduleBy", DSN, "w1_sched2").getBoolean("isDeleted"));
        assertFalse(cloud("w1_sched2").isActive());
        assertNull(cloud("w1_sched2").getStartDate());
        assertTrue(cloud("w1_sched1").isActive());

        // Resetting weekly schedules deactivates and clears all three, including the never-used
        // w2_sched1, while oln_sched stays active and the active weekly list is empty.
        String reset = mHost.run("deleteWeeklySchedulesBy", DSN);
        assertTrue(mHost.lastIsOK(reset));
        for (String name : new String[] {"w1_sched1", "w1_sched2", "w2_sched1"}) {
            assertFalse(name, cloud(name).isActive());
            assertNull(name, cloud(name).getStartDate());
        }
        assertTrue(cloud("oln_sched").isActive());
        assertEquals(0, run(true, "getActiveWeeklySchedulesBy", "getActiveWeeklySchedulesBy", DSN)
                .getJSONArray("schedules").length());
    }

    @Test
    public void outdoorLowNoiseScheduleIsReadAndSwitchedWithItsActionsActivated() throws Exception {
        // oln_sched starts inactive with no start date, so switching it on is visible.
        seed(false);
        JSONObject before = run(true, "getOutdoorLowNoiseScheduleBy", "getOutdoorLowNoiseScheduleBy", DSN);
        assertTrue(before.getBoolean("isGot"));
        assertEquals("oln_sched", before.getJSONObject("schedule").getString("name"));
        assertFalse(before.getJSONObject("schedule").getBoolean("active"));

        // The value 1 switches the schedule on, writes both times and activates its single action
        // with value "0"; 0 later switches it off while still writing the new times.
        JSONObject on = run(true, "updateOutdoorLowNoiseScheduleBy", "updateOutdoorLowNoiseScheduleBy", DSN, 1,
                "22:00:00", "06:00:00").getJSONObject("schedule");
        assertTrue(on.getBoolean("active"));
        assertEquals("22:00:00", on.getString("startTime"));
        assertEquals("06:00:00", on.getString("endTime"));
        assertTrue(cloud("oln_sched").isActive());
        assertEquals("06:00:00", cloud("oln_sched").getEndTimeEachDay());
        assertAction("oln_sched", 0, "0", true);

        JSONObject read = run(true, "getOutdoorLowNoiseScheduleBy", "getOutdoorLowNoiseScheduleBy", DSN)
                .getJSONObject("schedule");
        assertTrue(read.getBoolean("active"));
        assertEquals("22:00:00", read.getString("startTime"));

        run(true, "updateOutdoorLowNoiseScheduleBy", "updateOutdoorLowNoiseScheduleBy", DSN, 0, "21:00:00",
                "05:00:00");
        assertFalse(cloud("oln_sched").isActive());
        assertEquals("21:00:00", cloud("oln_sched").getStartTimeEachDay());
    }

    @Test
    public void aCommandAnswersNotFoundInsteadOfReusingTheScheduleItFoundBefore() throws Exception {
        // Before any device is seeded or anyone signed in, the command fails with "Target device
        // is not found.".
        mHost = new PluginHost();
        JSONObject early = run(false, "getActiveWeeklySchedulesBy", "getActiveWeeklySchedulesBy", DSN);
        assertEquals("Target device is not found.", early.getJSONObject("error").getString("message"));

        seed(true);
        // The bare device has no schedules at all; it is added after sign-in and resyncDevices is
        // called before commands target it.
        String bare = "AC000W000000002";
        AylaCloud.addDevice(PluginHost.EMAIL, bare, "AP-WF1E", "a0b1c2d3e4f6");
        mHost.run("resyncDevices");
        FGLScheduleCommand command = new FGLScheduleCommand();
        String[] notFound = {"Not found. -- w1_sched9", "Not found. -- w1_", "Not found. -- oln_sched",
                "oln_sched is not found."};
        // Each round first fetches the seeded unit's oln_sched successfully, so a schedule has
        // just been found; the failing command after it must still answer its own message:
        // deleting w1_sched9, creating in a w1_ slot on the bare device, then fetching and
        // updating oln_sched there, which use two different wordings.
        for (int i = 0; i < notFound.length; i++) {
            command.fetchForOutdoorLowNoiseBy(new JSONArray().put(DSN), mHost.callback());
            mHost.idle();
            CallbackContext callback = mHost.callback();
            if (i == 0) {
                command.deleteBy(new JSONArray(Arrays.asList(DSN, "w1_sched9")), callback);
            } else if (i == 1) {
                command.createBy(new JSONArray(Arrays.asList(bare, "w1_", "2024-05-01", "08:00:00", "09:30:00",
                        new JSONArray(Arrays.asList(1)), 2, true, 24, true, 0, false)), callback);
            } else if (i == 2) {
                command.fetchForOutdoorLowNoiseBy(new JSONArray().put(bare), callback);
            } else {
                command.updateForOutdoorLowNoiseBy(new JSONArray(Arrays.asList(bare, 0, "21:00:00", "05:00:00")),
                        callback);
            }
            mHost.idle();
            String id = callback.getCallbackId();
            assertFalse(mHost.last(id).getMessage(), mHost.lastIsOK(id));
            assertEquals(notFound[i], mHost.lastJSON(id).getJSONObject("error").getString("message"));
        }
        // The seeded unit's oln_sched is still active with its start date, so the failed update
        // aimed at the bare device did not change it.
        assertTrue(cloud("oln_sched").isActive());
        assertNotNull(cloud("oln_sched").getStartDate());
    }
}

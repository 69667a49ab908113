/*
 * Bridges Cordova plugin calls to schedule operations on a device through the Ayla SDK, and
 * reports each outcome as JSON through a CallbackContext. Each public entry point reads positional
 * arguments, resolves the device by DSN, fetches the device's schedule list and picks target
 * schedules by name. It then either serializes them, or changes them and saves them. A save runs
 * as a callback chain in which each step starts only on the previous step's success: fetch
 * actions, rewrite them, push the actions, push the schedule. The instance fields mDevice,
 * mSchedule and mActionsParams carry state from an entry point into the private helpers.
 * "Deleting" a schedule resets its fields and deactivates it rather than removing it.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLScheduleCommand {
    private static final String TAG = "FGLScheduleCommand";

    /**
     * Response keys that carry the outcome flag. Each is set to true on success and to false by
     * sendErrorResult, so callers check the key that matches the operation kind.
     */
    private static final String RESPONSE_GET_SUCCESS = "isGot";
    private static final String RESPONSE_SAVE_SUCCESS = "isSaved";
    private static final String RESPONSE_DELETE_SUCCESS = "isDeleted";

    /**
     * Positional indices into the Cordova args array. For createBy and updateBy the layout is
     * [dsn, name or prefix, startDate, startTime, endTime, wdays array, opMode, opModeActive,
     * temperature, temperatureActive, minHeat, minHeatActive].
     */
    private static final Integer ARGS_DEVICE_DSN = 0;
    private static final Integer ARGS_SCHEDULE_NAME = 1;
    private static final Integer ARGS_SCHEDULE_START_DATE = 2;
    private static final Integer ARGS_SCHEDULE_START_TIME = 3;
    private static final Integer ARGS_SCHEDULE_END_TIME = 4;
    private static final Integer ARGS_SCHEDULE_WDAYS = 5;
    private static final Integer ARGS_SCHEDULE_OP_MODE_VALUE = 6;
    private static final Integer ARGS_SCHEDULE_OP_MODE_ACTIVE = 7;
    private static final Integer ARGS_SCHEDULE_TEMP_VALUE = 8;
    private static final Integer ARGS_SCHEDULE_TEMP_ACTIVE = 9;
    private static final Integer ARGS_SCHEDULE_MIN_HEAT_VALUE = 10;
    private static final Integer ARGS_SCHEDULE_MIN_HEAT_ACTIVE = 11;
    /**
     * Index 1 is shared by several constants because each command uses its own layout. Here slot 1
     * is a name prefix for createBy and a numeric schedule id for fetchWeeklyActionsBy.
     */
    private static final Integer ARGS_CREATE_SCHEDULE_NAME_PREFIX = 1;
    private static final Integer ARGS_ACTIONS_SCHEDULE_ID = 1;
    /**
     * Layout for updateForOutdoorLowNoiseBy: [dsn, active as an integer, startTime, endTime].
     */
    private static final Integer ARGS_UPDATE_OLN_ACTIVE = 1;
    private static final Integer ARGS_UPDATE_OLN_START_TIME = 2;
    private static final Integer ARGS_UPDATE_OLN_END_TIME = 3;

    /**
     * Shared across entry points and helpers. The private helpers read these fields instead of
     * taking parameters, so they act on whatever the most recent entry point stored here.
     */
    private AylaDevice mDevice = null;
    private AylaSchedule mSchedule = null;
    /**
     * Set by updateBy and createBy before the schedule fetch starts. Read later, inside the
     * asynchronous chain, by updateScheduleActionsBy.
     */
    private ActionsParams mActionsParams;

    /**
     * Returns every schedule that is both weekly (name contains "w1_" or "w2_") and active (has a
     * start date and the active flag set), serialized under "schedules".
     */
    public void fetchActiveWeeklyAllBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("getActiveWeeklySchedulesBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            // A missing or wrong-typed argument throws JSONException here, before any network
            // call. The outer catch turns it into a JSON_EXCEPTION plugin result.
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchActiveWeeklyAllBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            // Asynchronous: this method returns right away, and the callback result is sent later
            // from either the listener or errorListener.
            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    JSONArray actives = new JSONArray();

                    try {
                        for (AylaSchedule schedule : schedules) {
                            ScheduleWrapper scheduleWrapper = new ScheduleWrapper(schedule);
                            // Example: schedules "w1_a" (active, start date set), "w2_b" (active,
                            // no start date) and "oln_sched" give a result holding only "w1_a".
                            if (scheduleWrapper.isAnyWeeklySchedule() && scheduleWrapper.isActiveSchedule()) {
                                actives.put(scheduleWrapper.toJSON());
                            }
                        }
                        // When nothing matches, the result is still a success, with an empty
                        // "schedules" array.
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("schedules", actives);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Fetches the actions of a schedule known only by its numeric id. It builds a placeholder
     * AylaSchedule instead of fetching the schedule list first.
     */
    public void fetchWeeklyActionsBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("getWeeklyScheduleActionsBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // getInt throws JSONException when slot 1 is not numeric, so a schedule name in that
            // slot fails here.
            Integer scheduleId = args.getInt(ARGS_ACTIONS_SCHEDULE_ID);

            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchWeeklyActionsBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            // ダミーのスケジュールに scheduleId と mDevice を紐づけてアクションを取得する
            final ScheduleWrapper scheduleWrapper = new ScheduleWrapper(new AylaSchedule());
            // setKey writes the private "key" field and setDevice calls the private setDevice
            // method through reflection. fetchActions therefore runs on a schedule object that was
            // never returned by the SDK.
            scheduleWrapper.setKey(scheduleId).setDevice(mDevice);
            scheduleWrapper.getSchedule().fetchActions(new Response.Listener<AylaScheduleAction[]>() {
                @Override
                public void onResponse(AylaScheduleAction[] scheduleActions) {
                    JSONObject actions = new JSONObject();

                    try {
                        for (AylaScheduleAction scheduleAction : scheduleActions) {
                            String name = scheduleAction.getName();
                            // Only three action names are mapped, and others are skipped.
                            // JSONObject.put overwrites, so if a name appears twice the last
                            // action's value is kept, and a name that never appears leaves its key
                            // absent.
                            if (name.equals("operation_mode")) {
                                actions.put("operationMode", scheduleAction.getValue());
                            }
                            else if (name.equals("adjust_temperature")) {
                                actions.put("temperature", scheduleAction.getValue());
                            }
                            else if (name.equals("min_heat")) {
                                actions.put("isMinHeat", scheduleAction.getValue());
                            }
                        }
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("actions", actions);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites an existing schedule matched by exact name. It sets its dates, times, weekdays and
     * the three action settings, then saves actions and schedule in that order.
     */
    public void updateBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("updateScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // Matched with equals against schedule names, unlike createBy, which matches a prefix
            // with contains.
            final String scheduleName = args.getString(ARGS_SCHEDULE_NAME);
            final String startDateString = args.getString(ARGS_SCHEDULE_START_DATE);
            final String startTime = args.getString(ARGS_SCHEDULE_START_TIME);
            final String endTime = args.getString(ARGS_SCHEDULE_END_TIME);
            final JSONArray wdaysJSON = args.getJSONArray(ARGS_SCHEDULE_WDAYS);
            Integer operationModeValue = args.getInt(ARGS_SCHEDULE_OP_MODE_VALUE);
            Boolean operationModeActive = args.getBoolean(ARGS_SCHEDULE_OP_MODE_ACTIVE);
            Integer temperatureValue = args.getInt(ARGS_SCHEDULE_TEMP_VALUE);
            Boolean temperatureActive = args.getBoolean(ARGS_SCHEDULE_TEMP_ACTIVE);
            Integer isMinHeatValue = args.getInt(ARGS_SCHEDULE_MIN_HEAT_VALUE);
            Boolean isMinHeatActive = args.getBoolean(ARGS_SCHEDULE_MIN_HEAT_ACTIVE);

            // Copies the JSON weekday array into an int array for setDaysOfWeek. A non-integer
            // entry throws JSONException and stops the call before any request.
            final int[] wdays = new int[wdaysJSON.length()];
            for (int i = 0; i < wdaysJSON.length(); i++) {
                wdays[i] = wdaysJSON.getInt(i);
            }
            // The pattern is year-month-day. A string that does not fit throws ParseException,
            // caught below and reported as an InternalError.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            final Date startDate = format.parse(startDateString);
            // Stored in a field rather than passed along, because updateScheduleActionsBy reads it
            // after two asynchronous hops.
            mActionsParams = new ActionsParams(operationModeValue, operationModeActive,
                                                temperatureValue, temperatureActive,
                                                isMinHeatValue, isMinHeatActive);

            // The device lookup comes after all argument parsing, so malformed input is rejected
            // without touching the device.
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#updateBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    AylaLog.d(TAG, scheduleName);

                    AylaSchedule targetSchedule = null;
                    for (AylaSchedule schedule : schedules) {
                        // Takes the first schedule whose name equals the argument. With duplicate
                        // names, later ones are never updated.
                        if (schedule.getName().equals(scheduleName)) {
                            targetSchedule = schedule;
                            break;
                        }
                    }
                    if (targetSchedule == null) {
                        sendErrorResult(RESPONSE_SAVE_SUCCESS,
                                        new InternalError("Not found. -- " + scheduleName),
                                        response, callbackContext);
                    }
                    else {
                        // mSchedule is assigned only on a match. The helpers started below read
                        // this field, not targetSchedule.
                        mSchedule = targetSchedule;

                        mSchedule.setStartDate(startDate);
                        mSchedule.setStartTimeEachDay(startTime);
                        mSchedule.setEndTimeEachDay(endTime);
                        mSchedule.setDaysOfWeek(wdays);
                        // Each save marks the times with setUtc(true) and forces the schedule
                        // active, whatever its prior state.
                        mSchedule.setUtc(true);
                        mSchedule.setActive(true);

                        // Starts the chain fetchScheduleActions → updateScheduleActionsBy →
                        // updateActions → updateSchedule. The success listener receives the
                        // schedule as returned by the device's updateSchedule.
                        fetchScheduleActions(new ScheduleUpdatedListener() {
                            @Override
                            public void onResponse(AylaSchedule savedSchedule) {
                                try {
                                    ScheduleWrapper savedScheduleWrapper = new ScheduleWrapper(savedSchedule);
                                    response.set(RESPONSE_SAVE_SUCCESS, true);
                                    response.set("schedule", savedScheduleWrapper.toJSON());
                                    callbackContext.success(response.toJSON());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AylaLog.e(TAG, e.getMessage());
                                    sendJsonExceptionResult(callbackContext);
                                }
                            }
                        }, new ScheduleErrorListener() {
                            @Override
                            public void onErrorResponse(Exception error) {
                                // Any failing step of the chain lands here. Its error is reported
                                // under the "isSaved" key with the value false.
                                sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
                            }
                        });
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (ParseException e) {
            e.printStackTrace();
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }
    }

    /**
     * "Creates" a schedule by taking over an unused existing one. It picks the first schedule
     * whose name contains the prefix and that is not active, then fills and saves it exactly as
     * updateBy does.
     */
    public void createBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("createScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            final String scheduleNamePrefix = args.getString(ARGS_CREATE_SCHEDULE_NAME_PREFIX);
            final String startDateString = args.getString(ARGS_SCHEDULE_START_DATE);
            final String startTime = args.getString(ARGS_SCHEDULE_START_TIME);
            final String endTime = args.getString(ARGS_SCHEDULE_END_TIME);
            final JSONArray wdaysJSON = args.getJSONArray(ARGS_SCHEDULE_WDAYS);
            Integer operationModeValue = args.getInt(ARGS_SCHEDULE_OP_MODE_VALUE);
            Boolean operationModeActive = args.getBoolean(ARGS_SCHEDULE_OP_MODE_ACTIVE);
            Integer temperatureValue = args.getInt(ARGS_SCHEDULE_TEMP_VALUE);
            Boolean temperatureActive = args.getBoolean(ARGS_SCHEDULE_TEMP_ACTIVE);
            Integer isMinHeatValue = args.getInt(ARGS_SCHEDULE_MIN_HEAT_VALUE);
            Boolean isMinHeatActive = args.getBoolean(ARGS_SCHEDULE_MIN_HEAT_ACTIVE);

            final int[] wdays = new int[wdaysJSON.length()];
            for (int i = 0; i < wdaysJSON.length(); i++) {
                wdays[i] = wdaysJSON.getInt(i);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            final Date startDate = format.parse(startDateString);
            mActionsParams = new ActionsParams(operationModeValue, operationModeActive,
                    temperatureValue, temperatureActive,
                    isMinHeatValue, isMinHeatActive);

            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#createBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    // Cleared first so that a schedule left in the field by an earlier call is not
                    // mistaken for a match.
                    mSchedule = null;
                    for (AylaSchedule schedule : schedules) {
                        ScheduleWrapper scheduleWrapper = new ScheduleWrapper(schedule);
                        // Example: prefix "w1_" with "w1_1" (active, start date set) and "w1_2"
                        // (inactive) picks "w1_2". If every matching slot is active, the call
                        // fails with "Not found".
                        if (scheduleWrapper.isScheduleBy(scheduleNamePrefix) && !scheduleWrapper.isActiveSchedule()) {
                            mSchedule = scheduleWrapper.getSchedule();
                            break;
                        }
                    }

                    if (mSchedule == null) {
                        sendErrorResult(RESPONSE_SAVE_SUCCESS,
                                        new InternalError("Not found. -- " + scheduleNamePrefix),
                                        response, callbackContext);
                    }
                    else {
                        mSchedule.setStartDate(startDate);
                        mSchedule.setStartTimeEachDay(startTime);
                        mSchedule.setEndTimeEachDay(endTime);
                        mSchedule.setDaysOfWeek(wdays);
                        mSchedule.setUtc(true);
                        // The chosen slot becomes active here, so the next createBy with the same
                        // prefix skips it and takes the next free slot.
                        mSchedule.setActive(true);

                        fetchScheduleActions(new ScheduleUpdatedListener() {
                            @Override
                            public void onResponse(AylaSchedule savedSchedule) {
                                try {
                                    ScheduleWrapper savedScheduleWrapper = new ScheduleWrapper(savedSchedule);
                                    response.set(RESPONSE_SAVE_SUCCESS, true);
                                    response.set("schedule", savedScheduleWrapper.toJSON());
                                    callbackContext.success(response.toJSON());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AylaLog.e(TAG, e.getMessage());
                                    sendJsonExceptionResult(callbackContext);
                                }
                            }
                        }, new ScheduleErrorListener() {
                            @Override
                            public void onErrorResponse(Exception error) {
                                sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
                            }
                        });
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (ParseException e) {
            e.printStackTrace();
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }
    }

    /**
     * Clears a schedule matched by exact name: start and end dates are nulled, the start time is
     * zeroed and the schedule is deactivated. The schedule itself is kept on the device.
     */
    public void deleteBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("deleteScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_DELETE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            final String dsn = args.getString(ARGS_DEVICE_DSN);
            final String scheduleName = args.getString(ARGS_SCHEDULE_NAME);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#deleteBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    // Cleared before the search so the null check below reflects only this fetch.
                    mSchedule = null;
                    for (AylaSchedule schedule : schedules) {
                        if (schedule.getName().equals(scheduleName)) {
                            mSchedule = schedule;
                            break;
                        }
                    }
                    if (mSchedule == null) {
                        sendErrorResult(RESPONSE_DELETE_SUCCESS,
                                        new InternalError("Not found. -- " + scheduleName),
                                        response, callbackContext);
                    }
                    else {
                        // The same field values ScheduleWrapper.reset applies. Actions are left as
                        // they are, so updateSchedule is called directly, without the action step.
                        mSchedule.setStartDate(null);
                        mSchedule.setStartTimeEachDay("00:00:00");
                        mSchedule.setEndDate(null);
                        mSchedule.setEndTimeEachDay(null);
                        mSchedule.setActive(false);
                        updateSchedule(new ScheduleUpdatedListener() {
                            @Override
                            public void onResponse(AylaSchedule savedSchedule) {
                                try {
                                    // A delete reports only the flag, with no schedule payload.
                                    response.set(RESPONSE_DELETE_SUCCESS, true);
                                    callbackContext.success(response.toJSON());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AylaLog.e(TAG, e.getMessage());
                                    sendJsonExceptionResult(callbackContext);
                                }
                            }
                        }, new ScheduleErrorListener() {
                            @Override
                            public void onErrorResponse(Exception error) {
                                sendErrorResult(RESPONSE_DELETE_SUCCESS, error, response, callbackContext);
                            }
                        });
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Resets every schedule except the outdoor low-noise one, one after another, and then reports
     * success with no payload.
     */
    public void deleteWeeklyAllBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("deleteWeeklySchedulesBy");
        final ScheduleUpdatedListener successListener = new ScheduleUpdatedListener() {
            @Override
            public void onResponse(AylaSchedule savedSchedule) {
                AylaLog.d(TAG, "[#deleteWeeklyAllBy] finish.");
                // Both listeners call success, so the caller sees the same result whether the last
                // reset worked or not. Failures appear only in the log.
                callbackContext.success();
            }
        };
        final ScheduleErrorListener errorListener = new ScheduleErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                AylaLog.d(TAG, "[#deleteWeeklyAllBy] finish but error: " + error.getMessage());
                callbackContext.success();
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#deleteWeeklyAllBy] Fail.Target device is not found. -- " + dsn);
                // Because errorListener reports success, an unknown DSN also ends in a success
                // callback.
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    List<ScheduleWrapper> wrappers = new ArrayList<>();
                    for (AylaSchedule schedule : schedules) {
                        ScheduleWrapper scheduleWrapper = new ScheduleWrapper(schedule);
                        // The filter excludes only names containing "oln_sched". Any other
                        // schedule is reset, not just the w1_/w2_ ones.
                        if (!scheduleWrapper.isOLN()) {
                            wrappers.add(scheduleWrapper);
                        }
                    }

                    // Needed because deleteScheduleAfterLoop reads index 0 unconditionally and
                    // would throw on an empty list.
                    if (wrappers.isEmpty()) {
                        successListener.onResponse(null);
                    }
                    else {
                        deleteScheduleAfterLoop(wrappers, 0, successListener, errorListener);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    sendErrorResult(RESPONSE_DELETE_SUCCESS, error, response, callbackContext);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Returns the schedule named exactly "oln_sched", serialized under "schedule", or an error if
     * the device has none.
     */
    public void fetchForOutdoorLowNoiseBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("getOutdoorLowNoiseScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            final String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchForOutdoorLowNoiseBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    mSchedule = null;
                    for (AylaSchedule schedule : schedules) {
                        // Exact match, whereas deleteWeeklyAllBy excludes by contains. A name like
                        // "x_oln_sched" is skipped here but still spared there.
                        if (schedule.getName().equals("oln_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }
                    if (mSchedule == null) {
                        sendErrorResult(RESPONSE_GET_SUCCESS,
                                        new InternalError("Not found. -- oln_sched"),
                                        response, callbackContext);
                    }
                    else {
                        ScheduleWrapper scheduleWrapper = new ScheduleWrapper(mSchedule);
                        try {
                            response.set(RESPONSE_GET_SUCCESS, true);
                            response.set("schedule", scheduleWrapper.toJSON());
                            callbackContext.success(response.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());
                            sendJsonExceptionResult(callbackContext);
                        }
                    }
                }
            }, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Sets the times and active flag of the "oln_sched" schedule, makes all of its actions active,
     * and saves it.
     */
    public void updateForOutdoorLowNoiseBy(JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("updateOutdoorLowNoiseScheduleBy");
        try {
            final String dsn = args.getString(ARGS_DEVICE_DSN);
            final Integer active = args.getInt(ARGS_UPDATE_OLN_ACTIVE);
            final String startTime = args.getString(ARGS_UPDATE_OLN_START_TIME);
            final String endTime = args.getString(ARGS_UPDATE_OLN_END_TIME);

            // Only the value 1 activates. Example: 1 → true; 0, 2 or -1 → false.
            final boolean isActive = (active == 1);
            final ScheduleUpdatedListener listener = new ScheduleUpdatedListener() {
                @Override
                public void onResponse(AylaSchedule savedSchedule) {
                    try {
                        ScheduleWrapper savedScheduleWrapper = new ScheduleWrapper(savedSchedule);
                        response.set(RESPONSE_SAVE_SUCCESS, true);
                        response.set("schedule", savedScheduleWrapper.toJSON());
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            };
            // This listener takes any Exception, so both InternalError and the SDK's AylaError can
            // be routed here. The anonymous ErrorListener adapters below forward into it.
            final ScheduleErrorListener errorListener = new ScheduleErrorListener() {
                @Override
                public void onErrorResponse(Exception error) {
                    sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
                }
            };
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#updateForOutdoorLowNoiseBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            mDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    mSchedule = null;
                    for (AylaSchedule schedule : schedules) {
                        if (schedule.getName().equals("oln_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    if (mSchedule == null) {
                        errorListener.onErrorResponse(new InternalError("oln_sched is not found."));
                    }
                    else {
                        // Start and end dates are cleared while the daily times are kept. Weekdays
                        // are not touched, so the schedule keeps its existing days.
                        mSchedule.setStartDate(null);
                        mSchedule.setStartTimeEachDay(startTime);
                        mSchedule.setEndDate(null);
                        mSchedule.setEndTimeEachDay(endTime);
                        mSchedule.setUtc(true);
                        mSchedule.setActive(isActive);

                        // Saves the actions before the schedule, so the schedule is updated only
                        // after its actions are active.
                        updateOutdoorLowNoiseScheduleAndDeactiveActions(listener, errorListener);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    errorListener.onErrorResponse(error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Turns on every inactive action of mSchedule, then saves the schedule. The updateActions
     * request is made only when at least one action changed.
     */
    private void updateOutdoorLowNoiseScheduleAndDeactiveActions(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        mSchedule.fetchActions(new Response.Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] actions) {
                Boolean isAnyDeactive = false;
                for (AylaScheduleAction action : actions) {
                    if (!action.isActive()) {
                        isAnyDeactive = true;
                        // Actions are changed in place on the fetched array, and that same array
                        // is sent back by updateActions.
                        action.setActive(true);
                    }
                }
                // Example: three actions that are all active skip straight to updateSchedule; if
                // one is inactive, all three are sent, then the schedule is saved.
                if (!isAnyDeactive) {
                    updateSchedule(listener, errorListener);
                }
                else {
                    mSchedule.updateActions(actions, new Response.Listener<AylaScheduleAction[]>() {
                        @Override
                        public void onResponse(AylaScheduleAction[] updatedActions) {
                            updateSchedule(listener, errorListener);
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            errorListener.onErrorResponse(error);
                        }
                    });
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * First step of the create/update chain. It needs mSchedule and mActionsParams set, and
     * forwards the fetched actions to updateScheduleActionsBy.
     */
    private void fetchScheduleActions(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        mSchedule.fetchActions(new Response.Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] scheduleActions) {
                updateScheduleActionsBy(scheduleActions, listener, errorListener);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                errorListener.onErrorResponse(error);
            }
        });

    }

    /**
     * Writes the active flag and value from mActionsParams into the matching actions. The whole
     * array, including actions with other names left unchanged, is then saved, followed by the
     * schedule.
     */
    private void updateScheduleActionsBy(AylaScheduleAction[] scheduleActions, final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        for (AylaScheduleAction scheduleAction : scheduleActions) {
            String actionName = scheduleAction.getName();
            if (actionName.equals("operation_mode")) {
                scheduleAction.setActive(mActionsParams.isOperationModeActive());
                // Values are sent as strings: a temperature argument of 24 becomes "24", and a
                // mode of 3 becomes "3".
                scheduleAction.setValue(mActionsParams.getOperationMode());
            }
            else if (actionName.equals("adjust_temperature")) {
                scheduleAction.setActive(mActionsParams.isAdjustTemperatureActive());
                scheduleAction.setValue(mActionsParams.getAdjustTemperature());
            }
            else if (actionName.equals("min_heat")) {
                scheduleAction.setActive(mActionsParams.isMinHeatActive());
                scheduleAction.setValue(mActionsParams.getMinHeat());
            }
        }

        // updateSchedule runs only after the action update succeeds. If it fails, the schedule
        // fields set by the caller are never pushed.
        mSchedule.updateActions(scheduleActions, new Response.Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] updatedActions) {
                updateSchedule(listener, errorListener);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Pushes mSchedule to mDevice and adapts the SDK listeners to this class's listener types.
     * Both fields must already be set by the calling entry point.
     */
    private void updateSchedule(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        mDevice.updateSchedule(mSchedule, new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule updatedSchedule) {
                listener.onResponse(updatedSchedule);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Resets and saves the schedules one at a time by recursing from each response, so only one
     * request is in flight. A failure on any item but the last is logged and skipped, and the last
     * item's outcome decides which listener runs.
     */
    private void deleteScheduleAfterLoop(final List<ScheduleWrapper> scheduleWrappers, final int index, final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        // Example: with 3 wrappers, isLastIndex is true only for index 2. If index 0 fails and
        // index 2 succeeds, listener runs with schedule 2.
        final boolean isLastIndex = (scheduleWrappers.size() - 1 == index);
        ScheduleWrapper wrapper = scheduleWrappers.get(index);
        // reset changes the wrapped AylaSchedule in place, and that same object is then sent to
        // the device.
        wrapper.reset();
        mDevice.updateSchedule(wrapper.getSchedule(), new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule aylaSchedule) {
                AylaLog.d(TAG, "SUCCESS: delete schedule.");
                if (isLastIndex) {
                    listener.onResponse(aylaSchedule);
                }
                else {
                    int nextIndex = index + 1;
                    deleteScheduleAfterLoop(scheduleWrappers, nextIndex, listener, errorListener);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, "ERROR: delete schedule. -- " + error.getMessage());
                if (isLastIndex) {
                    errorListener.onErrorResponse(error);
                }
                else {
                    int nextIndex = index + 1;
                    deleteScheduleAfterLoop(scheduleWrappers, nextIndex, listener, errorListener);
                }
            }
        });
    }

    /**
     * Signals a JSON problem with an empty message and no response body, so the operation's result
     * key is not set.
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }

    /**
     * Sends an error callback with the result key set to false, and chooses among three shapes: a
     * generic message for null, a JSON_EXCEPTION result for JSONException, and otherwise the
     * wrapped AylaError details under "error".
     */
    private void sendErrorResult(String responseKey, Exception error, FGLCallbackResponse response, CallbackContext callbackContext) {
        // Produces a response with an error message even when the listener passed no error object.
        if (error == null) {
            String errorMessage = "Occurred UNKNOWN Error. -- error is NULL.";
            AylaLog.e(TAG, errorMessage);

            try {
                response.set(responseKey, false);
                response.setErrorMessage(errorMessage);
                callbackContext.error(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
                sendJsonExceptionResult(callbackContext);
            }
        }
        else {
            error.printStackTrace();
            AylaLog.e(TAG, error.getMessage());

            if (error instanceof JSONException) {
                sendJsonExceptionResult(callbackContext);
            }
            else {
                // The cast holds for every error this class produces, since each comes from an SDK
                // ErrorListener or is an InternalError that the code also passes as an AylaError.
                AylaErrorWrapper errorWrapper = new AylaErrorWrapper((AylaError) error);
                try {
                    response.set(responseKey, false);
                    response.set("error", errorWrapper.toResponse());
                    callbackContext.error(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    sendJsonExceptionResult(callbackContext);
                }
            }
        }
    }

    /**
     * Holds the three action settings parsed from the arguments until updateScheduleActionsBy
     * applies them. Values are kept as integers and returned as strings.
     */
    private static class ActionsParams {
        private Integer mOperationMode;
        private Boolean mOperationModeActive;
        private Integer mAdjustTemperature;
        private Boolean mAdjustTemperatureActive;
        private Integer mMinHeat;
        private Boolean mMinHeatActive;

        public ActionsParams(Integer operationMode, Boolean operationModeActive, Integer adjustTemperature, Boolean adjustTemperatureActive, Integer minHeat, Boolean minHeatActive) {
            mOperationMode = operationMode;
            mOperationModeActive = operationModeActive;
            mAdjustTemperature = adjustTemperature;
            mAdjustTemperatureActive = adjustTemperatureActive;
            mMinHeat = minHeat;
            mMinHeatActive = minHeatActive;
        }

        /**
         * String.valueOf gives the decimal text of the integer. The value comes from getInt, so it
         * is never null here.
         */
        public String getOperationMode() {
            return String.valueOf(mOperationMode);
        }

        /**
         * Unboxes the Boolean. The constructor receives values from getBoolean, so the field is
         * always set.
         */
        public boolean isOperationModeActive() {
            return mOperationModeActive;
        }

        public String getAdjustTemperature() {
            return String.valueOf(mAdjustTemperature);
        }

        public boolean isAdjustTemperatureActive() {
            return mAdjustTemperatureActive;
        }

        public String getMinHeat() {
            return String.valueOf(mMinHeat);
        }

        public boolean isMinHeatActive() {
            return mMinHeatActive;
        }
    }

    /**
     * Success callback for the save chains. deleteWeeklyAllBy also calls it with null when nothing
     * needed resetting.
     */
    public interface ScheduleUpdatedListener {
        void onResponse(AylaSchedule schedule);
    }

    /**
     * Error callback that takes any Exception, so both SDK errors and locally built InternalErrors
     * can reach sendErrorResult.
     */
    public interface ScheduleErrorListener {
        void onErrorResponse(Exception error);
    }

    /**
     * Wraps an AylaSchedule with name-based classification, a reset to the inactive state,
     * reflection setters and JSON output.
     */
    private static class ScheduleWrapper {
        private AylaSchedule mSchedule;

        public ScheduleWrapper(AylaSchedule schedule) {
            mSchedule = schedule;
        }

        public AylaSchedule getSchedule() {
            return mSchedule;
        }

        /**
         * Substring match, not a prefix or exact match: "w1_" matches both "w1_mon" and
         * "sched_w1_mon".
         */
        public boolean isScheduleBy(String name) {
            return mSchedule.getName().contains(name);
        }

        public boolean isOLN() {
            return isScheduleBy("oln_sched");
        }

        /**
         * Weekly schedules are told apart only by the "w1_" and "w2_" markers in their names.
         */
        public boolean isWeeklySchedule1() {
            return isScheduleBy("w1_");
        }

        public boolean isWeeklySchedule2() {
            return isScheduleBy("w2_");
        }

        public boolean isAnyWeeklySchedule() {
            return (isWeeklySchedule1() || isWeeklySchedule2());
        }

        /**
         * Both conditions are required. A schedule flagged active but with no start date counts as
         * inactive, which lets createBy reuse it.
         */
        public boolean isActiveSchedule() {
            return (mSchedule.getStartDate() != null && mSchedule.isActive());
        }

        /**
         * Writes the private field "key" declared on AylaSchedule. If the SDK has no field of that
         * name, NoSuchFieldException reaches the caller.
         */
        public ScheduleWrapper setKey(Integer key) throws NoSuchFieldException, IllegalAccessException {
            Field keyField = AylaSchedule.class.getDeclaredField("key");
            keyField.setAccessible(true);
            keyField.set(mSchedule, key);
            return this;
        }

        /**
         * Invokes AylaSchedule's declared setDevice(AylaDevice) method. Failures come back as
         * reflection exceptions for the caller to handle.
         */
        public ScheduleWrapper setDevice(AylaDevice device) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            Method setDeviceMethod = AylaSchedule.class.getDeclaredMethod("setDevice", AylaDevice.class);
            setDeviceMethod.setAccessible(true);
            setDeviceMethod.invoke(mSchedule, device);
            return this;
        }

        /**
         * Clears the schedule to its unused state: no dates, start time "00:00:00", no end time
         * and inactive. The change is local until the caller saves it.
         */
        public void reset() {
            mSchedule.setStartDate(null);
            mSchedule.setStartTimeEachDay("00:00:00");
            mSchedule.setEndDate(null);
            mSchedule.setEndTimeEachDay(null);
            mSchedule.setActive(false);
        }

        /**
         * Builds the JSON sent back to the app. daysOfWeek is turned into a JSON array, and
         * startDate is put in as the Date object the schedule holds.
         */
        public JSONObject toJSON() throws JSONException {
            JSONArray daysOfWeekJSON = new JSONArray(mSchedule.getDaysOfWeek());
            JSONObject json = new JSONObject();
            json.put("active", mSchedule.isActive());
            json.put("id", mSchedule.getKey());
            json.put("name", mSchedule.getName());
            json.put("daysOfWeek", daysOfWeekJSON);
            // Always an empty string. The device is not written into the schedule JSON.
            json.put("deviceId", "");
            json.put("startDate", mSchedule.getStartDate());
            json.put("startTime", mSchedule.getStartTimeEachDay());
            json.put("endTime", mSchedule.getEndTimeEachDay());
            return json;
        }
    }
}

/*
 * Bridges the Ayla device manager to a Cordova plugin callback, turning device and device-manager
 * events into JSON plugin results. startSync stores a long-lived callback context, and the
 * listener methods push results through it with keepCallback true; stopSync or an init failure
 * sends the final result that closes it. saveDatapoint and pollDatapoint look up a device by DSN
 * and a property by name, then record that pair in FGLUpdatingPropertySet while a datapoint
 * service works. responseTo reads that set to report non-echo, non-LAN property changes as not
 * updated while any property of the same device is pending. The integer init state is written by
 * the init callbacks and read by startSync, so a caller that syncs after init has finished still
 * gets the device list at once.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.FieldChange;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces, so one instance receives manager-level and per-device
 * events and forwards them all over the same stored callback context.
 */
public class FGLDeviceCommand implements
        AylaDeviceManager.DeviceManagerListener,
        AylaDevice.DeviceChangeListener
{
    private static final String TAG = "FGLDeviceCommand";
    /**
     * Assigned only in startSync. Every listener method checks it through isExistsCallbackContext
     * before sending, so events that arrive before startSync are logged and dropped.
     */
    private CallbackContext mContextCallback;
    /**
     * Holds DSN-to-property-name pairs with a datapoint save or poll in flight. saveDatapoint and
     * pollDatapoint add to it. The reset listeners, the save error listener and responseTo remove
     * from it.
     */
    private FGLUpdatingPropertySet mPropertySet;
    /**
     * Holds one of the DEVICE_MANAGER_INIT_STATE codes. It starts at NONE, is set by
     * deviceManagerInitComplete or deviceManagerInitFailure, and is read by startSync to decide
     * which reply to send.
     */
    private Integer mDeviceManagerInitState;

    /**
     * Keys of the JSON objects sent to the JS side for sync start, stop and init results.
     */
    private static final String RESPONSE_IS_SYNC_STARTED = "isSyncStarted";
    private static final String RESPONSE_IS_SYNC_STOPPED = "isSyncStopped";
    private static final String RESPONSE_DEVICE_MANAGER_INIT_STATE = "deviceManagerInitState";
    private static final String RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS = "isInitializeCompleted";
    private static final String RESPONSE_SYNC_DEVICES_DEVICES = "devices";
    private static final String RESPONSE_SYNC_DEVICES_ERRORS = "errors";

    /**
     * Positions in the JSONArray passed to saveDatapoint. Index 5 is optional and is read only
     * when the array has more than five entries.
     */
    private static final Integer ARGS_SAVE_DATAPOINT_DSN = 0;
    private static final Integer ARGS_SAVE_DATAPOINT_PROP_NAME = 1;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE = 2;
    private static final Integer ARGS_SAVE_DATAPOINT_IS_DISABLE_POLLING = 3;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE_TO_NOT_STOP_POLLING = 4;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD = 5;

    private static final String RESPONSE_SAVE_DATAPOINT_SUCCESS = "saveIsSuccess";

    /**
     * Positions in the JSONArray passed to pollDatapoint; it takes no value and no polling flag.
     */
    private static final Integer ARGS_POLL_DATAPOINT_DSN = 0;
    private static final Integer ARGS_POLL_DATAPOINT_PROP_NAME = 1;
    private static final Integer ARGS_POLL_DATAPOINT_VALUE_TO_NOT_STOP_POLLING = 2;

    private static final String RESPONSE_POLL_DATAPOINT_SUCCESS = "pollIsSuccess";

    private static final String RESPONSE_RESYNC_LIST_SUCCESS = "resyncIsSuccess";

    /**
     * Position of the DSN in the arguments of unregistBy.
     */
    private static final Integer ARGS_DEVICE_DSN = 0;

    private static final String RESPONSE_UNREGISTER_SUCCESS = "isUnregistered";

    /**
     * Codes sent to JS as deviceManagerInitState. NONE means neither init callback has run on this
     * instance yet.
     */
    private static final Integer DEVICE_MANAGER_INIT_STATE_NONE = 1000;
    private static final Integer DEVICE_MANAGER_INIT_STATE_COMPLETE = 1100;
    private static final Integer DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR = 1101;
    private static final Integer DEVICE_MANAGER_INIT_STATE_FAILURE = 1200;

    /**
     * Registers this instance as a device-manager listener only if both a session manager and a
     * device manager exist when it is built; otherwise this constructor leaves it unregistered.
     */
    public FGLDeviceCommand()
    {
        AylaLog.d(TAG, "FGLDeviceCommand initialized.");
        mPropertySet = new FGLUpdatingPropertySet();
        mDeviceManagerInitState = DEVICE_MANAGER_INIT_STATE_NONE;

        AylaDeviceManager deviceManager = getDeviceManager();
        if (deviceManager != null) {
            deviceManager.addListener(this);
        }
    }

    /**
     * Stores the callback for later events and answers at once. If init has completed, it sends
     * syncDevices with the current device list. If init failed, it sends syncDevices with
     * isInitializeCompleted false. While the state is still NONE, it sends startSyncDevice with an
     * empty list, and the list follows later from deviceManagerInitComplete.
     */
    public void startSync(CallbackContext callbackContext)
    {
        // Stored before the device-manager check, so the field is replaced even when the reply
        // below turns out to be an error.
        mContextCallback = callbackContext;

        AylaDeviceManager deviceManager = getDeviceManager();
        if (deviceManager != null) {
            FGLCallbackResponse response = new FGLCallbackResponse("startSyncDevice");
            try {
                AylaLog.d(TAG, "DeviceManagerInitState: " + mDeviceManagerInitState);

                JSONArray devices = new JSONArray();
                JSONObject errors = new JSONObject();

                // Both completed states report success. COMPLETE_WITH_ERROR only adds a fixed
                // "any" entry to errors, because the per-device failures from the init callback
                // are not kept.
                if (mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE)
                        || mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR)
                ) {
                    AylaLog.d(TAG, "DeviceMangaer is already initialized.");

                    response = new FGLCallbackResponse("syncDevices");

                    response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, true);

                    // Besides serializing the devices, this restarts each device's LAN session and
                    // re-registers this instance as its listener.
                    devices = getRespondifyDevicesFor(deviceManager);
                    if (mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR)) {
                        errors.put("any", "has Any error.");
                    }
                } else if (mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_FAILURE)) {
                    AylaLog.d(TAG, "DeviceManager init is fail.");

                    response = new FGLCallbackResponse("syncDevices");
                    response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, false);
                }

                // These four keys are set after the branches, so every variant of the reply
                // carries them; in the NONE case devices and errors stay empty.
                response.set(RESPONSE_IS_SYNC_STARTED, true);
                response.set(RESPONSE_DEVICE_MANAGER_INIT_STATE, mDeviceManagerInitState.intValue());
                response.set(RESPONSE_SYNC_DEVICES_DEVICES, devices);
                response.set(RESPONSE_SYNC_DEVICES_ERRORS, errors);

                PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
                // keepCallback true keeps the JS callback registered, so the later deviceChanged,
                // deviceListChanged and error results can reach it.
                result.setKeepCallback(true);
                mContextCallback.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                // Here the JSON_EXCEPTION result keeps the callback registered, unlike every other
                // use of sendJsonExceptionResult in this class.
                sendJsonExceptionResult(mContextCallback, true);
            }
        } else {
            // Without a device manager, error() sends a result without keepCallback, which ends
            // this callback on the JS side.
            FGLCallbackResponse response = new FGLCallbackResponse("startSyncDevice");
            try {
                response.set(RESPONSE_IS_SYNC_STARTED, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                sendJsonExceptionResult(callbackContext, false);
            }
        }
    }

    /**
     * Detaches this instance from the manager and from every device it currently lists, then sends
     * a last result with keepCallback false, which closes the JS sync callback. It reads the
     * device manager straight from AylaNetworkWrapper, without the session-manager check in
     * getDeviceManager.
     */
    public void stopSync()
    {
        AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceManager();
        if (deviceManager != null) {
            deviceManager.removeListener(this);
            for (AylaDevice device : deviceManager.getDevices()) {
                device.removeListener(this);
            }
        }

        // If startSync never ran there is no one to notify; the listeners are still removed above.
        if (!isExistsCallbackContext()) {
            return;
        }
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("stopSyncDevice");
            response.set(RESPONSE_IS_SYNC_STOPPED, true);

            PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
            result.setKeepCallback(false);
            mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(mContextCallback, false);
        }
    }

    /**
     * Calls fetchDevices and answers success right away. The reply does not wait on any outcome of
     * the fetch, so resyncIsSuccess only means the fetch was requested.
     */
    public void resyncList(CallbackContext callbackContext)
    {
        FGLCallbackResponse response = new FGLCallbackResponse("resyncDevices");
        try {
            AylaDeviceManager deviceManager = getDeviceManager();
            if (deviceManager == null) {
                response.set(RESPONSE_RESYNC_LIST_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
            } else {
                deviceManager.fetchDevices();
                response.set(RESPONSE_RESYNC_LIST_SUCCESS, true);
                callbackContext.success(response.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());

            // Uses the shared helper instead of the local sendJsonExceptionResult; both send a
            // JSON_EXCEPTION result.
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Arguments are [dsn, propertyName, valueToNotStopPolling]. A missing manager, device or
     * property each ends the call with an error. Otherwise it marks the pair as updating, starts a
     * poll with polling enabled, and replies NO_RESULT. Its success and error listeners only log,
     * so the pair is cleared only by the reset listener or by responseTo.
     */
    public void pollDatapoint(JSONArray args, final CallbackContext callbackContext)
    {
        try {
            AylaDeviceManager deviceManager = getDeviceManager();
            if (deviceManager == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
            } else {
                AylaLog.d(TAG, args.toString());

                // A missing index makes getString throw JSONException, which the catch at the end
                // reports as a JSON_EXCEPTION result.
                final String dsn = args.getString(ARGS_POLL_DATAPOINT_DSN);
                final String propertyName = args.getString(ARGS_POLL_DATAPOINT_PROP_NAME);

                String valueToNotStopPolling = args.getString(ARGS_POLL_DATAPOINT_VALUE_TO_NOT_STOP_POLLING);
                AylaLog.d(TAG, "valueToNotStopPolling: " + valueToNotStopPolling);

                // search target device and property.
                AylaDevice device = deviceManager.deviceWithDSN(dsn);
                if (device == null) {
                    FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                    response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                    response.setErrorMessage("device is not found -- dsn: " + dsn);
                    callbackContext.error(response.toJSON());
                } else {
                    AylaProperty property = device.getProperty(propertyName);
                    if (property == null) {
                        FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                        response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                        response.setErrorMessage("property is not found -- property name: " + propertyName);
                        callbackContext.error(response.toJSON());
                    } else {
                        // keep target DSN and property name for ignoring onDeviceChange event.
                        mPropertySet.addBy(dsn, propertyName);

                        // Polling is always enabled for this path, unlike saveDatapoint, where the
                        // caller chooses.
                        FGLAylaDatapointService.DatapointOptions options = new FGLAylaDatapointService.DatapointOptions();
                        options.isDisablePolling = false;
                        options.valueToNotStopPolling = valueToNotStopPolling;

                        FGLAylaDatapointService service = new FGLAylaDatapointService(property, options,
                                new FGLAylaDatapointService.SuccessListener() {
                                    @Override
                                    public void onResponse(AylaDatapoint newDatapoint)
                                    {
                                        AylaLog.d(TAG, "[SUCCESS] FINISH poll datapoint.");
                                    }
                                },
                                new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error)
                                    {
                                        AylaLog.e(TAG, "[ERROR] CANNOT poll datapoint.");
                                        AylaLog.e(TAG, error.getMessage());
                                    }
                                },
                                new FGLAylaDatapointService.ResetPropertySetListener() {
                                    @Override
                                    public void onResponse()
                                    {
                                        AylaLog.d(TAG, "RESET property set.");
                                        // Runs from the service's callback. Once the pair is gone
                                        // and no other property of this DSN is pending, responseTo
                                        // reports this device's non-echo changes as updated again.
                                        mPropertySet.removeBy(dsn, propertyName);
                                    }
                                });
                        service.pollBy();

                        // The caller gets no completion result for the poll itself; the outcome
                        // appears only in the log.
                        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                        callbackContext.sendPluginResult(result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext, false);
        }
    }

    /**
     * Arguments are [dsn, propertyName, value, isDisablePolling, valueToNotStopPolling, optional
     * isForceCloud]. After validation, the reply is sent asynchronously by the service listeners:
     * a datapoint on success, or the wrapped AylaError on failure.
     */
    public void saveDatapoint(JSONArray args, final CallbackContext callbackContext)
    {
        try {
            AylaDeviceManager deviceManager = getDeviceManager();
            if (deviceManager == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
            } else {
                AylaLog.d(TAG, args.toString());

                final String dsn = args.getString(ARGS_SAVE_DATAPOINT_DSN);
                final String propertyName = args.getString(ARGS_SAVE_DATAPOINT_PROP_NAME);
                String value = args.getString(ARGS_SAVE_DATAPOINT_VALUE);
                // getBoolean throws JSONException for a value it cannot read as a boolean; that is
                // caught at the end and reported as JSON_EXCEPTION.
                Boolean isDisablePolling = args.getBoolean(ARGS_SAVE_DATAPOINT_IS_DISABLE_POLLING);
                String valueToNotStopPolling = args.getString(ARGS_SAVE_DATAPOINT_VALUE_TO_NOT_STOP_POLLING);

                AylaLog.d(TAG, "isDisablePolling: " + isDisablePolling);
                AylaLog.d(TAG, "valueToNotStopPolling: " + valueToNotStopPolling);

                // search target device and property.
                AylaDevice device = deviceManager.deviceWithDSN(dsn);
                if (device == null) {
                    FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                    response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                    response.setErrorMessage("device is not found -- dsn: " + dsn);
                    callbackContext.error(response.toJSON());
                } else {
                    AylaProperty property = device.getProperty(propertyName);
                    if (property == null) {
                        FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                        response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                        response.setErrorMessage("property is not found -- property name: " + propertyName);
                        callbackContext.error(response.toJSON());
                    } else {
                        // With polling disabled the pair is not tracked, so responseTo does not
                        // hold back this device's non-echo updates because of this save.
                        if (!isDisablePolling) {
                            // keep target DSN and property name for ignoring onDeviceChange event.
                            mPropertySet.addBy(dsn, propertyName);
                        }

                        FGLAylaDatapointService.DatapointOptions options = new FGLAylaDatapointService.DatapointOptions();
                        options.isDisablePolling = isDisablePolling;
                        options.valueToNotStopPolling = valueToNotStopPolling;

                        // Example: with five arguments isForceCloud keeps its DatapointOptions
                        // default; with six, index 5 is read as a boolean.
                        if (args.length() > ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD) {
                            options.isForceCloud = args.getBoolean(ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD);
                            AylaLog.d(TAG, "isForceCloud option set. " + options.isForceCloud);
                        }

                        FGLAylaDatapointService service = new FGLAylaDatapointService(property, options,
                                new FGLAylaDatapointService.SuccessListener() {
                                    @Override
                                    public void onResponse(AylaDatapoint newDatapoint)
                                    {
                                        AylaLog.d(TAG, "[SUCCESS] CREATED datapoint.");
                                        try {
                                            FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                                            response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, true);
                                            response.set("datapoint", jsonifyDatapointFor(newDatapoint));
                                            callbackContext.success(response.toJSON());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            sendJsonExceptionResult(callbackContext, false);
                                        }
                                    }
                                },
                                new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error)
                                    {
                                        AylaLog.e(TAG, "[ERROR] CANNOT create datapoint.");
                                        AylaLog.e(TAG, error.getMessage());
                                        // Removed unconditionally, even when the pair was never
                                        // added because polling was disabled. removeBy does
                                        // nothing when the DSN has no set or the name is absent.
                                        mPropertySet.removeBy(dsn, propertyName);

                                        AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);

                                        try {
                                            FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                                            response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                                            response.set("error", errorWrapper.toResponse());
                                            callbackContext.error(response.toJSON());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            sendJsonExceptionResult(callbackContext, false);
                                        }
                                    }
                                },
                                new FGLAylaDatapointService.ResetPropertySetListener() {
                                    @Override
                                    public void onResponse()
                                    {
                                        AylaLog.d(TAG, "RESET property set.");
                                        mPropertySet.removeBy(dsn, propertyName);
                                    }
                                });
                        // No reply is sent here; the JS caller waits for the success or error
                        // listener above to answer through callbackContext.
                        service.saveWith(value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext, false);
        }
    }

    /**
     * Unregisters the device with the given DSN. A DSN the manager does not know is treated as
     * already unregistered and reported as success. Otherwise it stops listening before the
     * request, and on success stops polling and the LAN session. On failure it re-adds the
     * listener and reports isUnregistered false.
     */
    public void unregistBy(JSONArray args, final CallbackContext callbackContext)
    {
        try {
            // Declared final because the anonymous listeners below fill in and send this same
            // response object.
            final FGLCallbackResponse response = new FGLCallbackResponse("unregistDeviceBy");
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // Reads the manager directly from the wrapper, skipping the session-manager check that
            // getDeviceManager adds.
            AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceManager();
            if (deviceManager == null) {
                response.set(RESPONSE_UNREGISTER_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
                return;
            }

            final AylaDevice device = deviceManager.deviceWithDSN(dsn);
            if (device == null) {
                AylaLog.i(TAG, "[#unregistBy] FINISH: Target device is not found.");
                try {
                    response.set(RESPONSE_UNREGISTER_SUCCESS, true);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());

                    sendJsonExceptionResult(callbackContext, false);
                }
            } else {
                AylaLog.i(TAG, "[#unregistBy] Target device remove listener.");
                // The listener is removed before the request, so no device events are forwarded
                // while it runs; the error path puts it back.
                device.removeListener(this);
                device.unregister(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse)
                    {
                        AylaLog.i(TAG, "[#unregistBy] SUCCESS. Target device stop polling and stop LAN session.");
                        device.stopPolling();
                        device.stopLanSession();

                        try {
                            response.set(RESPONSE_UNREGISTER_SUCCESS, true);
                            callbackContext.success(response.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());

                            sendJsonExceptionResult(callbackContext, false);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error)
                    {
                        AylaLog.e(TAG, "[#unregistBy] Fail. Target device add listener again.");
                        // FGLDeviceCommand.this is needed because a plain this here would refer to
                        // the anonymous ErrorListener.
                        device.addListener(FGLDeviceCommand.this);

                        try {
                            response.set(RESPONSE_UNREGISTER_SUCCESS, false);
                            callbackContext.error(response.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());

                            sendJsonExceptionResult(callbackContext, false);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());

            sendJsonExceptionResult(callbackContext, false);
        }
    }

    /**
     * Returns true once startSync has stored a context; nothing in this class sets it back to
     * null.
     */
    private boolean isExistsCallbackContext()
    {
        boolean isExists = true;
        if (mContextCallback == null) {
            AylaLog.d(TAG, "callbackContext is null.");
            isExists = false;
        }

        return isExists;
    }

    /**
     * Returns null when there is no session manager, even if a device manager could be obtained,
     * so callers treat a missing session like a missing device manager.
     */
    private AylaDeviceManager getDeviceManager()
    {
        AylaDeviceManager deviceManager;
        if (AylaNetworkWrapper.getSessionManager() == null) {
            AylaLog.d(TAG, "session manager is null.");
            deviceManager = null;
        } else {
            deviceManager = AylaNetworkWrapper.getDeviceManager();
            if (deviceManager == null) {
                AylaLog.d(TAG, "device manager is null.");
            }
        }
        return deviceManager;
    }

    /**
     * Only the datapoint's value and echo flag are passed back to JS after a save.
     */
    private JSONObject jsonifyDatapointFor(AylaDatapoint datapoint) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("value", datapoint.getValue());
        json.put("echo", datapoint.isEcho());

        return json;
    }

    /**
     * Sends a JSON_EXCEPTION status with an empty message. isKeepCallback decides whether the JS
     * callback stays registered; only startSync passes true.
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext, boolean isKeepCallback)
    {
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        result.setKeepCallback(isKeepCallback);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Restarts the LAN session of every device and re-registers this instance as its listener,
     * then serializes the device list. Removing the listener before adding it back means repeated
     * calls, from startSync and deviceManagerInitComplete, do not depend on addListener ignoring
     * duplicates. A null manager yields an empty array.
     */
    private JSONArray getRespondifyDevicesFor(AylaDeviceManager deviceManager) throws JSONException
    {
        JSONArray devices = new JSONArray();
        if (deviceManager == null) {
            AylaLog.d(TAG, "return empty device list -- AylaDeviceManager is null.");
        } else {
            for (AylaDevice device : deviceManager.getDevices()) {
                device.removeListener(this);
                device.stopLanSession();
                device.startLanSession(deviceManager.getLanServer());
                device.addListener(this);
            }

            // getDevices is read again after the loop, so the list is serialized after the LAN
            // sessions were restarted.
            devices = DeviceWrapper.jsonifyForList(deviceManager.getDevices());
        }

        return devices;
    }

    /* **********************************************************
     * DeviceManagerListener
     */
    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceFailures)
    {
        AylaLog.d(TAG, "RUN deviceManagerInitComplete");

        // Example: an empty failure map gives 1100 (COMPLETE), and a map with one entry gives 1101
        // (COMPLETE_WITH_ERROR). The state is stored even when no callback exists, so a later
        // startSync can answer from it.
        mDeviceManagerInitState = deviceFailures.isEmpty() ? DEVICE_MANAGER_INIT_STATE_COMPLETE : DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR;

        if (isExistsCallbackContext()) {
            AylaDeviceManager deviceManager = getDeviceManager();
            if (deviceManager != null) {
                try {
                    JSONArray devices = getRespondifyDevicesFor(deviceManager);

                    JSONObject errors = new JSONObject();
                    // Each failure becomes one entry in errors, under the same key as in
                    // deviceFailures, with the wrapped AylaError as its value.
                    for (Map.Entry<String, AylaError> entry : deviceFailures.entrySet()) {
                        AylaErrorWrapper errorWrapper = new AylaErrorWrapper(entry.getValue());
                        errors.put(entry.getKey(), errorWrapper.toResponse());
                    }

                    FGLCallbackResponse response = new FGLCallbackResponse("syncDevices");
                    response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, true);
                    response.set(RESPONSE_SYNC_DEVICES_DEVICES, devices);
                    response.set(RESPONSE_SYNC_DEVICES_ERRORS, errors);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
                    // Kept open because device and list events keep arriving on this same callback
                    // after init.
                    result.setKeepCallback(true);
                    mContextCallback.sendPluginResult(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState failureState)
    {
        AylaLog.d(TAG, "RUN deviceManagerInitFailure");

        // Set before the callback check, so a later startSync also replies syncDevices with
        // isInitializeCompleted false.
        mDeviceManagerInitState = DEVICE_MANAGER_INIT_STATE_FAILURE;

        if (isExistsCallbackContext()) {
            try {
                FGLCallbackResponse response = new FGLCallbackResponse("syncDevices");
                response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, false);
                response.set("error", new AylaErrorWrapper(error).toResponse());
                response.set("status", failureState.name());

                // ERROR with keepCallback false ends the sync callback on the JS side; the
                // response also carries the name of the manager state in which init failed, as
                // "status".
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, response.toJSON());
                result.setKeepCallback(false);
                mContextCallback.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());

                // The JSON_EXCEPTION result is also sent with keepCallback false, so the callback
                // ends on either path.
                sendJsonExceptionResult(mContextCallback, false);
            }
        }
    }

    @Override
    public void deviceListChanged(ListChange change)
    {
        AylaLog.d(TAG, "RUN deviceListChanged");

        if (isExistsCallbackContext()) {
            AylaDeviceManager deviceManager = getDeviceManager();
            if (deviceManager != null) {
                if (change == null) {
                    AylaLog.d(TAG, "SKIP: change is null.");
                } else {
                    try {
                        JSONArray respondAddedDevices = new JSONArray();
                        if (change.getAddedItems() != null && !change.getAddedItems().isEmpty()) {
                            List<AylaDevice> addedDevices = change.getAddedItems();
                            for (AylaDevice device : addedDevices) {
                                // Starting the session and adding the listener here means changes
                                // from newly added devices reach deviceChanged without a new
                                // startSync.
                                device.startLanSession(deviceManager.getLanServer());
                                device.addListener(this);
                            }

                            respondAddedDevices = DeviceWrapper.jsonifyForList(addedDevices);
                        }

                        JSONArray respondRemovedDsns = new JSONArray();
                        if (change.getRemovedIdentifiers() != null && !change.getRemovedIdentifiers().isEmpty()) {
                            for (String dsn : change.getRemovedIdentifiers()) {
                                respondRemovedDsns.put(dsn);
                            }
                        }

                        // An event with no added and no removed entries is not sent, so JS never
                        // receives an empty deviceListChanged.
                        if (respondAddedDevices.length() == 0 && respondRemovedDsns.length() == 0) {
                            AylaLog.d(TAG, "SKIP: addedItems and removeIdentifilers are empty.");
                        } else {
                            FGLCallbackResponse response = new FGLCallbackResponse("deviceListChanged");
                            response.set("addedDevices", respondAddedDevices);
                            response.set("removedDsns", respondRemovedDsns);
                            AylaLog.d(TAG, response.toJSON().toString());

                            PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
                            result.setKeepCallback(true);
                            mContextCallback.sendPluginResult(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void deviceManagerError(AylaError error)
    {
        AylaLog.d(TAG, "RUN deviceManagerError");

        if (isExistsCallbackContext()) {
            try {
                FGLCallbackResponse response = new FGLCallbackResponse("deviceManagerError");
                response.set("error", new AylaErrorWrapper(error).toResponse());

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, response.toJSON());
                // ERROR with keepCallback true makes the JS error callback fire while the same
                // callback stays registered for further events.
                result.setKeepCallback(true);
                mContextCallback.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState)
    {
        // State transitions are only logged; nothing is sent to JS.
        AylaLog.d(TAG, "RUN deviceManagerStateChanged");
        AylaLog.d(TAG, "oldState: " + oldState + " / newState: " + newState);
    }

    /* **********************************************************
     * DeviceChangeListener
     */
    @Override
    public void deviceChanged(AylaDevice device, Change change)
    {
        AylaLog.d(TAG, "RUN deviceChanged");
        // change is dereferenced here for logging before responseTo runs.
        AylaLog.d(TAG, "change: " + change.getType().name());

        if (isExistsCallbackContext()) {
            try {
                // A null result means the change had no changed field names or was neither a
                // Property nor a Field change; nothing is sent for it.
                JSONObject respondChange = responseTo(device, change);
                if (respondChange != null) {
                    FGLCallbackResponse response = new FGLCallbackResponse("deviceChanged");
                    response.set("change", respondChange);
                    // Each event carries a full snapshot of the device with all its properties,
                    // not only the changed one.
                    response.set("device", new DeviceWrapper(device).toResponse());
                    AylaLog.d(TAG, response.toJSON().toString());

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
                    result.setKeepCallback(true);
                    mContextCallback.sendPluginResult(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
            }
        }
    }

    private boolean isDeviceChangeFor(Change change)
    {
        // Returns true only when the change is of Property or Field type and names at least one
        // changed field; any other type returns false before the field names are read.
        boolean isChanged = false;

        Set<String> fieldNames = null;
        if (change.getType() == Change.ChangeType.Property) {
            PropertyChange propertyChange = (PropertyChange) change;
            fieldNames = propertyChange.getChangedFieldNames();
        } else if (change.getType() == Change.ChangeType.Field){
            FieldChange fieldChange = (FieldChange) change;
            fieldNames = fieldChange.getChangedFieldNames();
        } else {
            AylaLog.d(TAG, "SKIP: change type is not property or field.");
            return isChanged;
        }

        if (fieldNames == null || fieldNames.isEmpty()) {
            AylaLog.d(TAG, "SKIP: all fields are not change.");
        } else {
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Make response to device changed event.
     *
     * device changed event.
     * +-- field change event.
     *   +-- property change event.
     *     +-- property's field. etc...
     *
     * @param change device's change
     * @return the change response, or null when no field has changed.
     */
    private JSONObject responseTo(AylaDevice device , Change change) throws JSONException
    {
        // For property changes, isUpdated is chosen as follows. A LAN source, or an echo
        // datapoint, means true, and the pair is cleared. A null or non-echo datapoint means false
        // while any property of the device is pending, and true otherwise.
        JSONObject result = null;

        if (!isDeviceChangeFor(change)) {
            return result;
        }

        // Both change types that isDeviceChangeFor lets through are handled through this
        // FieldChange reference.
        FieldChange fieldChange = (FieldChange) change;

        result = new JSONObject();
        JSONArray fieldNames = new JSONArray();
        Set<String> changedFieldNames = fieldChange.getChangedFieldNames();
        if (changedFieldNames != null) {
            fieldNames = new JSONArray(changedFieldNames);
        }
        // changedFieldNames cannot be empty here, because isDeviceChangeFor already required at
        // least one name.
        result.put("fieldNames", fieldNames);

        if (fieldChange.getType() == Change.ChangeType.Field) {
            result.put("type", "field");
            // org.json's put with a null value removes the key, so field changes carry no
            // propertyName key at all.
            result.put("propertyName", null);
            result.put("isUpdated", true);
        } else {
            PropertyChange propertyChange = (PropertyChange) fieldChange;

            result.put("type", "property");
            String propertyName = propertyChange.getPropertyName();
            result.put("propertyName", propertyName);

            AylaProperty property = device.getProperty(propertyName);
            // The source is sent as a number: CLOUD 1, LAN 2, DSS 4, CACHED 16, anything else 0.
            result.put("dataSource", integerFromDataSource(property.getLastUpdateSource()));

            if (property.getLastUpdateSource().equals(AylaDevice.DataSource.LAN)) {
                AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- DataSource is LAN.");
                // Only this property's pair is cleared; other pending properties of the same DSN
                // keep the device marked as updating.
                mPropertySet.removeBy(device.getDsn(), propertyName);
                result.put("isUpdated", true);
            } else {
                AylaDatapoint datapoint = propertyChange.getDatapoint();
                if (datapoint == null) {
                    // The check is by DSN only. Example: with a save pending on property "a" of
                    // device X, a null-datapoint change to "b" on X is reported with isUpdated
                    // false.
                    if (mPropertySet.isExistBy(device.getDsn())) {
                        AylaLog.d(TAG, "[[[deviceChanged]]] NOT Update. -- Datapoint is null / target device's any properties is updating.");
                        result.put("isUpdated", false);
                    } else {
                        AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint is null / target device is NOT updating.");
                        result.put("isUpdated", true);
                    }
                } else {
                    if (!datapoint.isEcho()) {
                        // Same DSN-wide check as above, applied to a datapoint whose echo flag is
                        // false.
                        if (mPropertySet.isExistBy(device.getDsn())) {
                            AylaLog.d(TAG, "[[[deviceChanged]]] NOT Update. -- Datapoint:: "
                                    + "value " + datapoint.getValue()
                                    + " / isEcho: " + String.valueOf(datapoint.isEcho()
                                    + " / datasource: " + property.getLastUpdateSource())
                            );
                            result.put("isUpdated", false);
                        } else {
                            AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint:: "
                                    + "value " + datapoint.getValue()
                                    + " / isEcho: " + String.valueOf(datapoint.isEcho()
                                    + " / datasource: " + property.getLastUpdateSource())
                            );
                            result.put("isUpdated", true);
                        }
                    } else {
                        AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint:: "
                                + "value " + datapoint.getValue()
                                + " / isEcho: " + String.valueOf(datapoint.isEcho()
                                + " / datasource: " + property.getLastUpdateSource())
                        );
                        // An echo datapoint clears the pending entry for this property only and is
                        // always reported as updated.
                        mPropertySet.removeBy(device.getDsn(), propertyName);
                        result.put("isUpdated", true);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps a data source to the number sent as dataSource: CLOUD 1, LAN 2, DSS 4, CACHED 16. For
     * example, LAN gives 2, and any source not listed gives 0.
     */
    private Integer integerFromDataSource(AylaDevice.DataSource dataSource)
    {
        return dataSource.equals(AylaDevice.DataSource.CLOUD) ? 1
                : dataSource.equals(AylaDevice.DataSource.LAN) ? 2
                : dataSource.equals(AylaDevice.DataSource.DSS) ? 4
                : dataSource.equals(AylaDevice.DataSource.CACHED) ? 16
                : 0;
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error)
    {
        AylaLog.d(TAG, "RUN deviceError");

        if (isExistsCallbackContext()) {
            try {
                FGLCallbackResponse response = new FGLCallbackResponse("deviceError");
                response.set("error", new AylaErrorWrapper(error).toResponse());
                response.set("device", new DeviceWrapper(device).toResponse());

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, response.toJSON());
                // ERROR with keepCallback true keeps the sync callback open after a device error;
                // the device snapshot lets JS tell which device failed.
                result.setKeepCallback(true);
                mContextCallback.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error)
    {
        // LAN state changes are only logged; nothing is forwarded to JS.
        AylaLog.d(TAG, "RUN deviceLanStateChanged");
        AylaLog.d(TAG, "device: " + device.toString());
        AylaLog.d(TAG, "lanModeEnabled: " + lanModeEnabled);
        if (error != null) {
            AylaLog.d(TAG, "error: " + error.toString());
        }
    }

    /**
     * Keeps the DSNs and property names whose datapoints are being updated.
     */
    public static class FGLUpdatingPropertySet
    {
        private Map<String, HashSet<String>> mMap;

        public FGLUpdatingPropertySet()
        {
            mMap = new HashMap<String, HashSet<String>>();
        }

        /**
         *
         * @param dsn dsn
         * @return when not found. return false otherwise return true.
         */
        public boolean isExistBy(String dsn)
        {
            // Example: after addBy("X", "a") and then removeBy("X", "a"), this returns false for
            // "X".
            return mMap.containsKey(dsn);
        }

        /**
         * Search by dsn.
         *
         * @param dsn dsn
         * @return when not found. return null, otherwise return a property name set.
         */
        public HashSet<String> fetchBy(String dsn)
        {
            // Because empty sets are removed and null is never stored, this gives the same result
            // as calling get alone.
            return !mMap.containsKey(dsn) ? null : mMap.get(dsn);
        }

        public void removeBy(String dsn)
        {
            // Drops every pending name for the DSN at once; a DSN that is absent is ignored.
            mMap.remove(dsn);
        }


        /* **********************************************************
         * target dsn and property name.
         */
        public boolean isExistBy(String dsn, String propertyName)
        {
            // Unlike isExistBy(dsn), this checks one specific property name under the DSN.
            HashSet<String> set = fetchBy(dsn);
            return set == null ? false : set.contains(propertyName);
        }

        /**
         * The set for a DSN is created on first use. Because it is a HashSet, adding the same pair
         * twice and then removing it once leaves it gone: addBy("X","p") twice, then
         * removeBy("X","p"), removes X.
         */
        public void addBy(String dsn, String propertyName)
        {
            HashSet<String> set = fetchBy(dsn);
            if (set == null) {
                set = new HashSet<String>();
                mMap.put(dsn, set);
            }
            set.add(propertyName);
        }

        /**
         * Example: from {X=[a, b]}, removing (X, a) leaves {X=[b]}, and then removing (X, b)
         * leaves {}. A DSN or name that is absent changes nothing.
         */
        public void removeBy(String dsn, String propertyName)
        {
            HashSet<String> set = fetchBy(dsn);
            if (set != null) {
                set.remove(propertyName);

                // If set.size equals 0, remove target dsn.
                if (set.size() == 0) {
                    removeBy(dsn);
                }
            }
        }

        @Override
        public String toString() {
            return mMap.toString();
        }
    }

    /**
     * Serializes an AylaDevice and its properties into the JSON shape used by the sync, list and
     * change responses.
     */
    private static class DeviceWrapper
    {
        private AylaDevice mDevice;

        /**
         * Keeps the order of the input list, and an empty list gives an empty array.
         */
        public static JSONArray jsonifyForList(List<AylaDevice> devices) throws JSONException
        {
            JSONArray results = new JSONArray();
            DeviceWrapper deviceWrapper;

            for (AylaDevice device : devices) {
                deviceWrapper = new DeviceWrapper(device);
                results.put(deviceWrapper.toResponse());
            }

            return results;
        }

        public DeviceWrapper(AylaDevice device)
        {
            this.mDevice = device;
        }

        /**
         * Device fields together with its properties.
         */
        public JSONObject toResponse() throws JSONException
        {
            JSONObject data = new JSONObject();
            // A getter that returns null drops its key, because JSONObject.put with a null value
            // removes the mapping.
            data.put("dsn", mDevice.getDsn());
            data.put("oem_model", mDevice.getOemModel());
            data.put("mac", mDevice.getMac());
            data.put("connection_status", mDevice.getConnectionStatus());
            data.put("connection_at", mDevice.getConnectedAt());
            data.put("device_name", mDevice.getDeviceName());
            data.put("properties", getJsonifyProperties());
            return data;
        }

        /**
         * Builds a JSON object keyed by property name. If two properties share a name, the later
         * one overwrites the earlier.
         */
        private JSONObject getJsonifyProperties() throws JSONException
        {
            JSONObject results = new JSONObject();

            for (AylaProperty property : mDevice.getProperties()) {
                String name = property.getName();

                JSONObject result = new JSONObject();
                result.put("name", name);
                result.put("acked_at", property.getAckedAt());
                result.put("ack_status", property.getAckStatus());
                result.put("ack_message", property.getAckMessage());
                result.put("base_type", property.getBaseType());
                result.put("display_name", property.getDisplayName());
                result.put("data_updated_at", property.getDataUpdatedAt());
                result.put("type", property.getType());
                result.put("value", property.getValue());
                result.put("is_ack_enabled", property.isAckEnabled());

                results.put(name, result);
            }

            return results;
        }
    }
}

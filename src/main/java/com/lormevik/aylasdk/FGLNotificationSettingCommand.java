/*
 * Handles three Cordova calls for notification settings. getSettings reads the owner contact
 * through FGLStore and returns its sms and email flags. updateOwnerContact saves the
 * email-notification flag through FGLStore. updatePropertyTrigger builds an
 * FGLPropertyTriggerService for a device's "error_code" property and calls update on it. All store
 * and service calls report back through listeners. The private helpers build an
 * FGLCallbackResponse named after the call, with a boolean success key, and send JSON_EXCEPTION
 * when the JSON cannot be built.
 */
package com.lormevik.aylasdk;

import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLNotificationSettingCommand {

    private static final String TAG = "FGLNotificationSettingCommand";

    // args for update_owner_contact
    private static final Integer ARGS_UPDATE_OWNER_CONTACT_IS_ENABLED = 0;

    // args for update_property_trigger
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_DEVICE_DSN = 0;
    /**
     * These are positions in the args array for updatePropertyTrigger. All five are read before
     * any device lookup, so a missing one ends in a JSON_EXCEPTION result.
     */
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_IS_ENABLED = 1;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_TEMPLATE_ID = 2;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_SUBJECT = 3;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_BODY = 4;

    private static final String RESPONSE_GET_SETTINGS_SUCCESS = "isGotNotificationSettings";
    private static final String RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS = "isUpdatedOwnerContact";
    private static final String RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS = "isUpdatedPropertyTrigger";
    /**
     * This key is added with the value true next to a true success key when no device or property
     * was found, so nothing was changed.
     */
    private static final String RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS_BUT_NOT_UPDATE = "isNotUpdatePropertyTrigger";


    public void getSettings(final CallbackContext callbackContext) {
        final String from = "getNotificationSettings";
        FGLStore store = FGLStore.getInstance();
        // fetchOwnerContact delivers either the contact or an exception. Each branch ends in
        // exactly one callback to the JavaScript side.
        store.fetchOwnerContact(new FGLStore.OwnerContactSuccessListener() {
            @Override
            public void onResponse(AylaContact response) {
                JSONObject settings = new JSONObject();
                try {
                    // The settings object maps "sms" and "email" to the contact's notification
                    // wishes.
                    settings.put("sms", response.getWantsSmsNotification());
                    settings.put("email", response.getWantsEmailNotification());

                    FGLCallbackResponse callbackResponse =
                            new FGLCallbackResponse(from);
                    callbackResponse.set(RESPONSE_GET_SETTINGS_SUCCESS, true);
                    callbackResponse.set("settings", settings);
                    callbackContext.success(callbackResponse.toJSON());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    sendJsonExceptionResult(callbackContext);
                }
            }
        }, new FGLStore.StoreErrorListener() {
            @Override
            public void onErrorResponse(Exception e) {
                sendErrorResult(from, RESPONSE_GET_SETTINGS_SUCCESS, e, callbackContext);
            }
        });
    }

    public void updateOwnerContact(JSONArray args, final CallbackContext callbackContext) {
        final String from = "updateOwnerContact";
        try {
            Boolean isEnabled = args.getBoolean(ARGS_UPDATE_OWNER_CONTACT_IS_ENABLED);

            FGLStore store = FGLStore.getInstance();
            // Only the email notification flag is saved here. The listener ignores the returned
            // contact and sends a bare success.
            store.saveEmailNotificationOwnerContact(isEnabled,
                    new FGLStore.OwnerContactSavedListener() {
                        @Override
                        public void onResponse(AylaContact ownerContact) {
                            sendSuccessResult(from, RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS,
                                    callbackContext);
                        }
                    }, new FGLStore.StoreErrorListener() {
                        @Override
                        public void onErrorResponse(Exception e) {
                            sendErrorResult(from, RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS,
                                    e, callbackContext);
                        }
                    });
        }
        catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    public void updatePropertyTrigger(JSONArray args, final CallbackContext callbackContext) {
        final String from = "updatePropertyTrigger";
        try {
            String deviceDsn = args.getString(ARGS_UPDATE_PROP_TRIGGER_DEVICE_DSN);
            Boolean isEnabled = args.getBoolean(ARGS_UPDATE_PROP_TRIGGER_IS_ENABLED);

            String emailTemplateId = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_TEMPLATE_ID);
            String emailSubject = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_SUBJECT);
            String emailBody = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_BODY);

            AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceManager();
            AylaDevice device = deviceManager.deviceWithDSN(deviceDsn);
            // A missing device is reported as a success with isNotUpdatePropertyTrigger true, not
            // as an error, so the caller can tell "nothing changed" apart from a failure.
            if (device == null) {
                // generally it should not occur the case
                sendSuccessResultButNotUpdated(from, callbackContext);
                return;
            }

            AylaProperty prop = device.getProperty("error_code");
            if (prop == null) {
                // generally it should not occur the case
                sendSuccessResultButNotUpdated(from, callbackContext);
                return;
            }

            // The service holds the email template ID, subject and body together with both
            // listeners. Its outcome arrives through onResponse or onErrorResponse, never as a
            // return value.
            FGLPropertyTriggerService notifier =
                    new FGLPropertyTriggerService(device, prop, emailTemplateId, emailSubject,
                            emailBody, new FGLPropertyTriggerService.TriggerSavedListener() {
                        @Override
                        public void onResponse() {
                            sendSuccessResult(from, RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS,
                                    callbackContext);
                        }
                    }, new FGLPropertyTriggerService.TriggerErrorListener() {
                        @Override
                        public void onErrorResponse(Exception e) {
                            sendErrorResult(from, RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS,
                                    e, callbackContext);
                        }
                    });
            // The enabled flag is passed to update, which starts the work. This method returns
            // before any result is sent.
            notifier.update(isEnabled);
        }
        catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }



    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        final PluginResult result =
                new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }

    /**
     * A JSONException becomes a JSON_EXCEPTION result. Any other exception is cast to AylaError,
     * so callers may pass only AylaError or JSONException here.
     */
    private void sendErrorResult(String from, String responseKey, Exception e,
                                 CallbackContext callbackContext) {
        AylaLog.e(TAG, e.getMessage());

        if (e instanceof JSONException) {
            sendJsonExceptionResult(callbackContext);
        }
        else {
            FGLCallbackResponse response = new FGLCallbackResponse(from);
            AylaErrorWrapper errorWrapper = new AylaErrorWrapper((AylaError)e);
            try {
                response.set(responseKey, false);
                response.set("error", errorWrapper.toResponse());
                callbackContext.error(response.toJSON());
            } catch (JSONException e1) {
                e1.printStackTrace();
                sendJsonExceptionResult(callbackContext);
            }
        }
    }

    /**
     * Sends a success whose only key is the given responseKey set to true. A JSON failure here
     * falls back to JSON_EXCEPTION.
     */
    private void sendSuccessResult(String from, String responseKey,
                                   CallbackContext callbackContext) {

        FGLCallbackResponse response = new FGLCallbackResponse(from);
        try {
            response.set(responseKey, true);
            callbackContext.success(response.toJSON());
        }
        catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Both the property-trigger success key and isNotUpdatePropertyTrigger are set to true,
     * marking a call that finished without updating anything.
     */
    private void sendSuccessResultButNotUpdated(String from,
                                                CallbackContext callbackContext) {
        FGLCallbackResponse response = new FGLCallbackResponse(from);
        try {
            response.set(RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS, true);
            response.set(RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS_BUT_NOT_UPDATE, true);
            callbackContext.success(response.toJSON());
        }
        catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }
}

/*
 * Cordova plugin that maps each action name from the JavaScript side onto a command object and
 * answers through the CallbackContext. The device sync, same-LAN registration and manual setup
 * commands live for the whole plugin, but the device command is replaced on each successful
 * sign-in. A refresh command lives from refreshDevice until finishRefreshDevice, and the other
 * commands are built per call. Many commands answer later, so execute returning true only means
 * the action was taken, while false makes Cordova report an invalid action.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.location.LocationManager;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The plugin: hands each action of the JavaScript side to its command.
 */
public class FGLAylaSDKPlugin extends CordovaPlugin {

    private static final String TAG = "FGLAylaSDKPlugin";

    /**
     * Positions in the args array for signIn; a missing position makes getString throw
     * JSONException out of execute.
     */
    private static final Integer ARGS_SIGN_IN_EMAIL = 0;
    private static final Integer ARGS_SIGN_IN_PASSWORD = 1;

    private static final String RESPONSE_IS_SIGNED_IN = "isSignedIn";

    /**
     * Positions in the args array for refreshDevice, in the order DSN, email template id, subject
     * and body.
     */
    private static final Integer ARGS_REFRESH_DEVICE_DSN = 0;
    private static final Integer ARGS_REFRESH_DEVICE_EMAIL_TEMPLATE_ID = 1;
    private static final Integer ARGS_REFRESH_DEVICE_EMAIL_SUBJECT = 2;
    private static final Integer ARGS_REFRESH_DEVICE_EMAIL_BODY = 3;

    private FGLDeviceCommand mDeviceCommand;
    private FGLDeviceCandidateRegistCommand mCandidateRegistCommand;
    private FGLDeviceManualConnectCommand mManualConnectCommand;
    /**
     * Set only while a refresh runs; finishRefreshDevice destroys it and sets it back to null.
     */
    private FGLDeviceRefreshCommand mRefreshCommand;

    /**
     * Shared by both registration paths, it asks the device manager to fetch devices again after
     * each registration.
     */
    private final FGLDeviceCandidateRegistCommand.DeviceRegistedListener mDeviceRegistedListener =
            new FGLDeviceCandidateRegistCommand.DeviceRegistedListener() {
                @Override
                public void deviceRegisted(AylaDevice newDevice) {
                    AylaLog.d(TAG, "[#deviceRegisted] fetch devices. -- " + newDevice.getDsn());
                    AylaNetworkWrapper.getDeviceManager().fetchDevices();
                }
            };

    @Override
    protected void pluginInitialize() {
        // Built once when Cordova loads the plugin, and the manual setup command is given the
        // Cordova interface.
        mDeviceCommand = new FGLDeviceCommand();
        mCandidateRegistCommand = new FGLDeviceCandidateRegistCommand();
        mManualConnectCommand = new FGLDeviceManualConnectCommand(cordova);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        AylaLog.d(TAG, "[#execute] " + action);
        // Commands that need a Context get the application context, not the activity.
        Context context = cordova.getActivity().getApplicationContext();

        // Each case answers through callbackContext itself, often later, so a case that breaks may
        // only have started the work.
        switch (action) {
            case "signIn":
                signIn(args, callbackContext);
                break;
            case "currentAndPreferredLocaleNames":
                FGLLocale.currentAndPreferredLocaleNames(callbackContext);
                break;
            case "confirmFirstStartUp":
                new FGLFirstStartUpCommand(context).confirmFirstStartUp(callbackContext);
                break;

            // device sync
            case "startSyncDevice":
                // The callback context given here keeps receiving device events after this
                // returns.
                mDeviceCommand.startSync(callbackContext);
                break;
            case "stopSyncDevice":
                // stopSync gets no callback context, so nothing is sent back from here for this
                // action.
                mDeviceCommand.stopSync();
                break;
            case "resyncDevices":
                mDeviceCommand.resyncList(callbackContext);
                break;
            case "saveDatapoint":
                mDeviceCommand.saveDatapoint(args, callbackContext);
                break;
            case "pollDatapoint":
                mDeviceCommand.pollDatapoint(args, callbackContext);
                break;
            case "unregistDeviceBy":
                mDeviceCommand.unregistBy(args, callbackContext);
                break;

            // registration on the same LAN
            case "fetchCandidate":
                mCandidateRegistCommand.fetchCandidate(callbackContext);
                break;
            case "registCandidate":
                mCandidateRegistCommand.registCandidate(callbackContext, mDeviceRegistedListener);
                break;

            // manual setup
            case "getDeviceSSIDs":
                // setWifiInfoFrom returns the command that lists the access points, so the Wi-Fi
                // information is set before the listing.
                mManualConnectCommand.setWifiInfoFrom(cordova).getDeviceAccessPoints(context, args, callbackContext);
                break;
            case "connectDeviceAccessPoint":
                mManualConnectCommand.connectDeviceAccessPoint(context, args, callbackContext);
                break;
            case "getRouterAccessPoints":
                mManualConnectCommand.getRouterAccessPoints(context, callbackContext);
                break;
            case "connectRouterAccessPoint":
                // The latest known location is read at call time and handed to the connect step
                // along with the args.
                FGLLocation latestLocation = FGLLocation.getLatestLocation(
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                mManualConnectCommand.connectRouterAccessPoint(context, latestLocation, args, callbackContext);
                break;
            case "reconnectToOriginalNetwork":
                mManualConnectCommand.reconnectToOriginalNetwork(args, callbackContext);
                break;
            case "fetchSetupCandidate":
                mManualConnectCommand.fetchCandidate(callbackContext);
                break;
            case "registSetupCandidate":
                mManualConnectCommand.registCandidate(callbackContext, mDeviceRegistedListener);
                break;
            case "exitSetup":
                mManualConnectCommand.onDestroy(callbackContext);
                break;

            // refresh
            case "refreshDevice":
                refreshDevice(args, callbackContext);
                break;
            case "finishRefreshDevice":
                // Answers success even when no refresh is running, so the call can be repeated.
                if (mRefreshCommand != null) {
                    mRefreshCommand.onDestroy();
                    mRefreshCommand = null;
                }
                callbackContext.success();
                break;

            // history
            case "getHistory":
                // The history, notification and schedule commands are made new for each action, so
                // nothing carries over between calls in these objects.
                new FGLErrorCodeHistoryCommand().getLatestHistory(args, callbackContext);
                break;

            // notification
            case "getNotificationSettings":
                new FGLNotificationSettingCommand().getSettings(callbackContext);
                break;
            case "updateOwnerContact":
                new FGLNotificationSettingCommand().updateOwnerContact(args, callbackContext);
                break;
            case "updatePropertyTrigger":
                new FGLNotificationSettingCommand().updatePropertyTrigger(args, callbackContext);
                break;

            // schedule
            case "getActiveWeeklySchedulesBy":
                new FGLScheduleCommand().fetchActiveWeeklyAllBy(args, callbackContext);
                break;
            case "getWeeklyScheduleActionsBy":
                new FGLScheduleCommand().fetchWeeklyActionsBy(args, callbackContext);
                break;
            case "createScheduleBy":
                new FGLScheduleCommand().createBy(args, callbackContext);
                break;
            case "updateScheduleBy":
                new FGLScheduleCommand().updateBy(args, callbackContext);
                break;
            case "deleteScheduleBy":
                new FGLScheduleCommand().deleteBy(args, callbackContext);
                break;
            case "deleteWeeklySchedulesBy":
                new FGLScheduleCommand().deleteWeeklyAllBy(args, callbackContext);
                break;
            case "getOutdoorLowNoiseScheduleBy":
                new FGLScheduleCommand().fetchForOutdoorLowNoiseBy(args, callbackContext);
                break;
            case "updateOutdoorLowNoiseScheduleBy":
                new FGLScheduleCommand().updateForOutdoorLowNoiseBy(args, callbackContext);
                break;

            default:
                // Returning false lets Cordova send the invalid-action answer; no result is sent
                // here.
                AylaLog.w(TAG, "[#execute] unknown action. -- " + action);
                return false;
        }
        return true;
    }

    /**
     * Signs in through AylaNetworkWrapper and answers with a response from "signIn" whose
     * isSignedIn is true on success, or false plus the wrapped Ayla error on failure.
     */
    private void signIn(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String email = args.getString(ARGS_SIGN_IN_EMAIL);
        String password = args.getString(ARGS_SIGN_IN_PASSWORD);

        AylaNetworkWrapper.signIn(email, password,
                new Response.Listener<AylaSessionManager>() {
                    @Override
                    public void onResponse(AylaSessionManager sessionManager) {
                        // listens to the new device manager before it finishes starting.
                        mDeviceCommand = new FGLDeviceCommand();
                        try {
                            FGLCallbackResponse response = new FGLCallbackResponse("signIn");
                            response.set(RESPONSE_IS_SIGNED_IN, true);
                            callbackContext.success(response.toJSON());
                        } catch (JSONException e) {
                            // If the JSON cannot be built, the helper sends its JSON-exception
                            // result, so the callback still gets an answer.
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());
                            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        AylaLog.e(TAG, "[#signIn] " + error.getMessage());
                        try {
                            FGLCallbackResponse response = new FGLCallbackResponse("signIn");
                            response.set(RESPONSE_IS_SIGNED_IN, false);
                            // AylaErrorWrapper turns the SDK error into the error object; for a
                            // wrong password its type is ServerError and it carries the server's
                            // message.
                            response.set("error", new AylaErrorWrapper(error).toResponse());
                            callbackContext.error(response.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());
                            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                        }
                    }
                });
    }

    /**
     * Looks the device up by DSN. Null covers both an unknown DSN and no session, and either case
     * is answered with an error that names the DSN.
     */
    private void refreshDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String dsn = args.getString(ARGS_REFRESH_DEVICE_DSN);
        String emailTemplateId = args.getString(ARGS_REFRESH_DEVICE_EMAIL_TEMPLATE_ID);
        String emailSubject = args.getString(ARGS_REFRESH_DEVICE_EMAIL_SUBJECT);
        String emailBody = args.getString(ARGS_REFRESH_DEVICE_EMAIL_BODY);

        AylaDevice device = AylaNetworkWrapper.deviceWithDSN(dsn);
        if (device == null) {
            AylaLog.e(TAG, "[#refreshDevice] device is not found -- dsn: " + dsn);
            FGLCallbackResponse response = new FGLCallbackResponse("refreshDevice");
            response.setErrorMessage("device is not found -- dsn: " + dsn);
            callbackContext.error(response.toJSON());
            return;
        }

        // The command gets the callback context and answers the caller itself; keeping it in the
        // field lets finishRefreshDevice destroy it later.
        mRefreshCommand = new FGLDeviceRefreshCommand(device, emailTemplateId, emailSubject, emailBody, callbackContext);
        mRefreshCommand.refresh();
    }
}

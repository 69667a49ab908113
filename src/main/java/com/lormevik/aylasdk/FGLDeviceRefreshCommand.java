/*
 * Resets one Ayla device through a fixed series of property writes and reports the outcome through
 * a Cordova CallbackContext. refresh() registers this object as the device's change listener,
 * stops polling and writes "1" to the refresh property. deviceChanged then waits for a non-LAN
 * update that moves refresh away from "1" before starting the chain device_name, building_name and
 * the error_code property trigger; each step starts the next from its success callback. The three
 * write steps retry failures on a main-looper Handler with their own counters. onDestroy cancels
 * pending retries, restarts polling and detaches the listener, so callers should call it once the
 * result has arrived.
 */
package com.lormevik.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Deviceリフレッシュコマンド管理
 */
public class FGLDeviceRefreshCommand implements AylaDevice.DeviceChangeListener {

    private static final String TAG = "FGLDeviceRefreshCommand";

    // --- for set property
    private static final String PROPERTY_NAME_REFRESH = "refresh";
    /**
     * Written in this order after the refresh property has been answered: device_name first, then
     * building_name, then a property trigger on error_code.
     */
    private static final String PROPERTY_NAME_DEVICE_NAME = "device_name";
    private static final String PROPERTY_NAME_GROUP_NAME = "building_name";
    private static final String PROPERTY_NAME_ERROR_CODE = "error_code";

    // --- for set retry property
    private static final int NEXT_RETRY_WAITING_MS = 10 * 1000; // [msec]
    /**
     * Retries allowed per step on top of the first attempt. A step gives up on its ninth failure:
     * the first try plus eight retries spaced NEXT_RETRY_WAITING_MS apart, about 80 seconds of
     * waiting in all.
     */
    private static final int API_RETRY_COUNT_MAX = 8;
    /**
     * Each step has its own counter, so retries spent on one step do not shorten the next one;
     * refresh() and onDestroy() reset all three.
     */
    private int mRetriedCountForRefresh = 0;
    private int mRetriedCountForDeviceName = 0;
    private int mRetriedCountForBuildingName = 0;
    /**
     * Bound to the main looper, so delayed retries run on the main thread; onDestroy clears every
     * pending retry through this handler.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    // ---
    private Boolean mRefreshPropertyIsUpdating = false;

    // ---
    private static final String RESPONSE_STATUS_CODE = "status";
    /**
     * Values put under the "status" key. 1001 to 1003 name the step whose retries ran out and go
     * out with an ERROR result. 1004 goes out with an OK result whenever the last step ends, even
     * when an error message is attached.
     */
    private static final int RESPONSE_STATUS_CODE_UPDATE_REFRESH_PROP_START_ERROR = 1001;
    private static final int RESPONSE_STATUS_CODE_RESET_DEVICE_NAME_PROP_START_ERROR = 1002;
    private static final int RESPONSE_STATUS_CODE_RESET_GROUP_NAME_PROP_START_ERROR = 1003;
    private static final int RESPONSE_STATUS_CODE_ALL_FINISH = 1004;

    /**
     * Value written to building_name by resetGroupNameProperty.
     */
    private static final String DEFAULT_GROUP_NAME = "NoGroup";

    /**
     * Receives the OK, ERROR or JSON_EXCEPTION result built by the send methods below.
     */
    private CallbackContext mContextCallback;
    private AylaDevice mDevice;
    /**
     * These three values pass unchanged to FGLPropertyTriggerService in the last step.
     */
    private String mEmailTemplateId;
    private String mEmailSubject;
    private String mEmailBody;


    /**
     * コンストラクター
     * @param device To Refresh device
     * @param emailTemplateId ProperyTrigger email template id
     * @param emailSubject ProperyTrigger email subject
     * @param emailBody ProperyTrigger email body
     * @param callbackContext CallbackContext
     */
    public FGLDeviceRefreshCommand(AylaDevice device, String emailTemplateId, String emailSubject, String emailBody, CallbackContext callbackContext) {
        // Only stores its arguments; no listener is attached and no write starts until refresh()
        // is called.
        this.mContextCallback = callbackContext;
        this.mDevice = device;
        this.mEmailTemplateId = emailTemplateId;
        this.mEmailSubject = emailSubject;
        this.mEmailBody = emailBody;
    }

    /**
     * コマンド実行メインメソッド
     */
    public void refresh() {

        // 再開済み状態を解除
        this.mRefreshPropertyIsUpdating = false;

        // リトライカウンタ初期化
        resetRetriedCount();

        // 対象デバイスのポーリングを停止
        this.mDevice.addListener(this);
        // The listener is attached before the refresh write begins, so changes that arrive after
        // the write are seen. Polling stays stopped for the whole sequence and is restarted only
        // by onDestroy.
        this.mDevice.stopPolling();

        // とりあえず最初にrefreshプロパティの更新を行う
        updateRefreshProperty();
    }

    /**
     * オブジェクトの解放
     */
    public void onDestroy() {
        // A null token removes every pending retry Runnable, so no step restarts after teardown.
        mRetryHandler.removeCallbacksAndMessages(null);
        resetRetriedCount();
        this.mRefreshPropertyIsUpdating = false;
        // Polling restarts here whether or not the sequence finished.
        if (this.mDevice != null) {
            // 対象デバイスのポーリングを開始
            this.mDevice.startPolling();
            this.mDevice.removeListener(this);
        }
    }

    /**
     * リトライカウントを初期化
     */
    private void resetRetriedCount() {
        // Called at the start of every run and on teardown, so a second refresh() gets the full
        // retry budget for each step again.
        this.mRetriedCountForRefresh = 0;
        this.mRetriedCountForDeviceName = 0;
        this.mRetriedCountForBuildingName = 0;
    }

    /**
     * refreshプロパティを更新
     */
    private void updateRefreshProperty() {

        // Set before the write so that deviceChanged accepts refresh updates from now on. It is
        // cleared again when the device answers or when retries run out.
        this.mRefreshPropertyIsUpdating = true;

        // Error handling
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                final String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#updateRefreshProperty] " + errorMessage);
                // A missing property also arrives here, synchronously from getPropertyBy, and is
                // retried the same way as a failed write.
                if (mRetriedCountForRefresh >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#updateRefreshProperty] ERROR: Reached max retry count.");
                    mRefreshPropertyIsUpdating = false;
                    sendErrorResult(RESPONSE_STATUS_CODE_UPDATE_REFRESH_PROP_START_ERROR, errorMessage);
                } else {
                    mRetriedCountForRefresh += 1;
                    AylaLog.e(TAG, "[#updateRefreshProperty] RUN Retry. -- current retry count: " + mRetriedCountForRefresh);
                    // next retry
                    AylaLog.i(TAG, "[#updateRefreshProperty] Waiting next retry...");
                    // Each retry rebuilds the listener and the service and looks the property up
                    // again. The counter lives in a field, not in the listener, so it keeps
                    // growing across attempts.
                    mRetryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateRefreshProperty();
                        }
                    }, NEXT_RETRY_WAITING_MS);
                }
            }
        };

        // get property
        AylaProperty targetProperty = getPropertyBy(PROPERTY_NAME_REFRESH, errorListener);

        // If can't found property, going to do error process.
        if (targetProperty == null) { return; }

        // These options go to FGLAylaDatapointService together with the property, and that service
        // decides what each field does.
        FGLAylaDatapointService.DatapointOptions refreshOptions = new FGLAylaDatapointService.DatapointOptions();
        refreshOptions.isForceCloud = true;
        refreshOptions.valueToNotStopPolling = "1";
        refreshOptions.timeoutSecondsPolling = 600;

        FGLAylaDatapointService service = new FGLAylaDatapointService(
                targetProperty,
                refreshOptions,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint newDatapoint) {
                        // Success here only ends the write. The next step is started by
                        // deviceChanged, once the device reports a refresh value other than "1".
                        AylaLog.i(TAG, "[#updateRefreshProperty] SUCCESS.");
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }
        );
        // Writes "1". deviceChanged treats any later non-null value other than "1" as the device's
        // answer.
        service.saveWith("1");
    }

    /**
     * device_nameプロパティをリセット
     */
    private void resetDeviceNameProperty() {

        // Error handling
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                final String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetDeviceNameProperty] " + errorMessage);
                // When retries run out, 1002 is reported and the chain stops, so building_name and
                // the trigger are never attempted.
                if (mRetriedCountForDeviceName >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#resetDeviceNameProperty] ERROR: Reached max retry count.");
                    sendErrorResult(RESPONSE_STATUS_CODE_RESET_DEVICE_NAME_PROP_START_ERROR, errorMessage);
                } else {
                    mRetriedCountForDeviceName += 1;
                    AylaLog.e(TAG, "[#resetDeviceNameProperty] RUN Retry. -- current retry count: " + mRetriedCountForDeviceName);
                    // next retry
                    AylaLog.i(TAG, "[#resetDeviceNameProperty] Waiting next retry...");
                    mRetryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetDeviceNameProperty();
                        }
                    }, NEXT_RETRY_WAITING_MS);
                }
            }
        };

        // get property
        AylaProperty targetProperty = getPropertyBy(PROPERTY_NAME_DEVICE_NAME, errorListener);

        // If can't found property, going to do error process.
        if (targetProperty == null) { return; }

        // Recomputed on every attempt from the device's model and MAC; see getDefaultDeviceName.
        final String defaultDeviceName = getDefaultDeviceName();

        FGLAylaDatapointService.DatapointOptions refreshOptions = new FGLAylaDatapointService.DatapointOptions();
        refreshOptions.isForceCloud = true;
        refreshOptions.isDisablePolling = true;

        FGLAylaDatapointService service = new FGLAylaDatapointService(
                targetProperty,
                refreshOptions,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint newDatapoint) {
                        AylaLog.i(TAG, "[#resetDeviceNameProperty] SUCCESS. ---> NEXT: resetGroupNameProperty");
                        // Called from the success callback, so building_name is written only after
                        // device_name succeeds.
                        resetGroupNameProperty();    // NEXT proc.
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }
        );
        service.saveWith(defaultDeviceName);
    }

    /**
     * building_nameプロパティをリセット
     */
    private void resetGroupNameProperty() {

        // Error handling
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                final String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetGroupNameProperty] " + errorMessage);
                // When retries run out, 1003 is reported and the error_code trigger is never
                // attempted.
                if (mRetriedCountForBuildingName >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#resetGroupNameProperty] ERROR: Reached max retry count.");
                    sendErrorResult(RESPONSE_STATUS_CODE_RESET_GROUP_NAME_PROP_START_ERROR, errorMessage);
                } else {
                    mRetriedCountForBuildingName += 1;
                    AylaLog.e(TAG, "[#resetGroupNameProperty] RUN Retry. -- current retry count: " + mRetriedCountForBuildingName);
                    // next retry
                    AylaLog.i(TAG, "[#resetGroupNameProperty] Waiting next retry...");
                    mRetryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetGroupNameProperty();
                        }
                    }, NEXT_RETRY_WAITING_MS);
                }
            }
        };

        // get property
        AylaProperty targetProperty = getPropertyBy(PROPERTY_NAME_GROUP_NAME, errorListener);

        // If can't found property, going to do error process.
        if (targetProperty == null) { return; }

        FGLAylaDatapointService.DatapointOptions refreshOptions = new FGLAylaDatapointService.DatapointOptions();
        refreshOptions.isForceCloud = true;
        refreshOptions.isDisablePolling = true;

        FGLAylaDatapointService service = new FGLAylaDatapointService(
                targetProperty,
                refreshOptions,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint newDatapoint) {
                        AylaLog.i(TAG, "[#resetGroupNameProperty] SUCCESS. ---> NEXT: resetErrorPropertyTrigger");
                        // The last step runs only after building_name succeeds.
                        resetErrorPropertyTrigger();    // NEXT proc.
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }
        );
        // Resets building_name to the fixed DEFAULT_GROUP_NAME.
        service.saveWith(DEFAULT_GROUP_NAME);
    }

    /**
     * error_codeプロパティをリセット
     */
    private void resetErrorPropertyTrigger() {

        // Error handling
        final ErrorListener errorListener = new ErrorListener() {
            // Unlike the other steps, this listener never retries. It reports OK with status 1004
            // and the message. It is reached only through getPropertyBy, when error_code is
            // missing from the device.
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.i(TAG, "[#resetErrorPropertyTrigger] FINISH refresh");
                String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);
                sendSuccessResult(errorMessage);
            }
        };

        // get property
        final AylaProperty targetProperty = getPropertyBy(PROPERTY_NAME_ERROR_CODE, errorListener);

        // If can't found property, going to do error process.
        if (targetProperty == null) { return; }

        // The owner's contact record decides whether the trigger is created with email
        // notification turned on. The template id, subject and body come from the constructor.
        FGLStore.getInstance().fetchOwnerContact(
                new FGLStore.OwnerContactSuccessListener() {
                    @Override
                    public void onResponse(AylaContact ownerContact) {
                        Boolean isEmailEnabled = ownerContact.getWantsEmailNotification();
                        FGLPropertyTriggerService propertyTriggerService = new FGLPropertyTriggerService(
                                mDevice,
                                targetProperty,
                                mEmailTemplateId,
                                mEmailSubject,
                                mEmailBody,
                                new FGLPropertyTriggerService.TriggerSavedListener() {
                                    @Override
                                    public void onResponse() {
                                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                                        // A null message makes sendSuccessResult send status 1004
                                        // with no error text.
                                        sendSuccessResult(null);
                                    }
                                },
                                new FGLPropertyTriggerService.TriggerErrorListener() {
                                    @Override
                                    public void onErrorResponse(Exception error) {
                                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                                        String errorMessage = getErrorMessageFor(error);
                                        AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);
                                        // A failure to save the trigger still ends the run as OK
                                        // with status 1004 and only adds the message.
                                        sendSuccessResult(errorMessage);
                                    }
                                }
                        );
                        propertyTriggerService.create(isEmailEnabled);
                    }
                },
                new FGLStore.StoreErrorListener() {
                    @Override
                    public void onErrorResponse(Exception error) {
                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                        String errorMessage = getErrorMessageFor(error);
                        AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);
                        // A failure to fetch the contact also ends the run as OK with status 1004
                        // and the error message, and no trigger is created.
                        sendSuccessResult(errorMessage);
                    }
                }
        );
    }

    /**
     * デバイスの初期名を取得
     * @return device name
     */
    private String getDefaultDeviceName() {
        final String oemModel = mDevice.getOemModel();
        String defaultName = "";

        // Tests with contains, not a prefix check. For "AP-WF2E-dev" the "-dev" is removed and the
        // name is "AP-WF2E-" followed by the MAC. A model with neither "AP-WF" nor "AP-WG", such
        // as "AP-WA1E", gets "AC-UTY-" followed by the MAC.
        if (oemModel.contains("AP-WF") || oemModel.contains("AP-WG")) {
            String defaultNamePrefix = oemModel.replace("-dev", "");
            defaultName = defaultNamePrefix + "-" + mDevice.getMac();
        } else {
            defaultName = "AC-UTY-" + mDevice.getMac();
        }

        return defaultName;
    }

    /**
     * プロパティを取得
     * @param propertyName Target property name
     * @param errorListener error handling
     * @return device property
     */
    private AylaProperty getPropertyBy(String propertyName, ErrorListener errorListener) {

        // get property
        AylaProperty property = this.mDevice.getProperty(propertyName);

        // A missing property becomes an InternalError that is fed to the caller's listener before
        // null is returned. The caller's retry or reporting path therefore runs inside this call,
        // and callers must stop on null.
        if (property == null) {
            AylaLog.e(TAG, "Not found property -- " + propertyName);
            AylaError error = new InternalError("target property is null. -- " + propertyName);
            errorListener.onErrorResponse(error);
            return null;
        }

        return property;
    }

    /**
     * AylaAPIから返されたエラーメッセージを取得
     * @param error error
     * @return error message
     */
    private String getErrorMessageFor(Exception error){
        // A non-null error returns getMessage() as is, which may be null. sendSuccessResult treats
        // null and empty alike through TextUtils.isEmpty.
        if(error == null){
            return "Unknown error. -- error object is null.";
        }
        return error.getMessage();
    }

    /**
     * CallbackContextにsuccess結果を返す
     */
    private void sendSuccessResult(String errorMessage) {
        FGLCallbackResponse response = new FGLCallbackResponse("refreshDevice");
        try {
            // The status is always 1004 here. An error message, when present, is the only sign
            // that the last step did not complete.
            response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_ALL_FINISH);
            if (!TextUtils.isEmpty(errorMessage)) {
                response.setErrorMessage(errorMessage);
            }
            // toJSON can throw JSONException, which falls back to a JSON_EXCEPTION result.
            PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(this.mContextCallback);
        }
    }

    /**
     * CallbackContextにerror結果を返す
     * @param statusCode result status code
     * @param errorMessage error message
     */
    private void sendErrorResult(int statusCode, String errorMessage) {
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("refreshDevice");
            response.set(RESPONSE_STATUS_CODE, statusCode);
            response.setErrorMessage(errorMessage);

            // Ends the run with an ERROR result carrying the failing step's status code and its
            // message.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, response.toJSON());
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(this.mContextCallback);
        }
    }

    /**
     * CallbackContextにerror結果を返す
     * @param callbackContext CallbackContext
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        // Fallback used when the response cannot be serialized; it carries an empty message.
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }

    /*
     * Listener
     */

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {

        // The checks run in this order, and each one returns early: not waiting for refresh, no
        // device, another device by DSN, not a property change, not the refresh property, property
        // not found, last update from LAN, null value, value still "1".
        AylaLog.i(TAG, "RUN deviceChanged.");

        // マネージャーがrefresh中以外はスキップ
        if (!this.mRefreshPropertyIsUpdating) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: current refresh property is not refresh.");
            return;
        }

        // Device
        if (this.mDevice == null) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: refresh device is null.");
            return;
        }

        // 対象デバイスでなければ何もしない
        if (!TextUtils.equals(aylaDevice.getDsn(), this.mDevice.getDsn())) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: updated device is not equal refresh device. -- " + aylaDevice.getDsn() + " / " + this.mDevice.getDsn());
            return;
        }

        // プロパティの更新でなければ何もしない
        if (change.getType() != Change.ChangeType.Property) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: update target is not property.");
            return;
        }

        // The cast relies on the ChangeType.Property check just above.
        final PropertyChange propertyChange = (PropertyChange) change;

        // 更新されたプロパティがrefresh以外なら何もしない
        if (!propertyChange.getPropertyName().equals(PROPERTY_NAME_REFRESH)) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: changed property is not refresh.");
            return;
        }

        // perperty check
        final AylaProperty targetProperty = aylaDevice.getProperty(PROPERTY_NAME_REFRESH);
        if (targetProperty == null) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: not found refresh property.");
            return;
        }

        // ---

        // 通信経路によっては無視する
        AylaDevice.DataSource dataSource = targetProperty.getLastUpdateSource();
        // LAN updates are ignored, so only a value whose last update source is not LAN can move
        // the sequence on.
        if (dataSource.equals(AylaDevice.DataSource.LAN)) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: dataSource is LAN. -- " + dataSource);
            return;
        }

        // refreshプロパティが更新されたかどうかチェック
        // refresh property value is null?
        if (targetProperty.getValue() == null) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: refresh value is null.");
            return;
        }

        // 値が1のままなら何もしない
        // value is no changed?
        if (targetProperty.getValue().toString().equals("1")) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: refresh value is still " + targetProperty.getValue());
            return;
        }

        // 次の処理へ
        AylaLog.i(TAG, "[#deviceChanged] refresh property updated. ---> NEXT: resetDeviceNameProperty");
        // Cleared before continuing, so further refresh changes cannot start
        // resetDeviceNameProperty a second time.
        this.mRefreshPropertyIsUpdating = false;
        resetDeviceNameProperty();
    }

    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

        // Device errors are only logged; they neither stop the sequence nor send a result.
        AylaLog.e(TAG, "[#deviceError] " + aylaError.getMessage());
    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError error) {
        // LAN state changes are only logged.
        AylaLog.d(TAG, "[#deviceLanStateChanged]");
    }

}

/*
 * Writes a value to an Ayla property and then, unless told not to, watches the cloud until the
 * value differs from a given one or a time limit passes. saveWith creates the datapoint, through
 * the cloud only when isForceCloud is set, reports it to the success listener and starts polling;
 * pollBy starts polling at once without saving. Polling runs on the main looper: every 3 seconds
 * fetchProperty asks the owning device for this one property from the cloud, and a fetch error
 * counts the same as an unchanged value. The reset listener is called when polling ends, whether
 * by a change or by timeout, or right after the save when polling is disabled.
 */
package com.lormevik.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

/**
 * Saves a datapoint of a property, then polls the property from the cloud
 * while its value still equals valueToNotStopPolling.
 */
public class FGLAylaDatapointService {

    private static final String TAG = "FGLAylaDatapointService";

    /**
     * Gap between fetches; the first fetch also waits this long after polling starts.
     */
    private static final int POLLING_INTERVAL_MS = 3 * 1000; // [msec]
    private static final int DEFAULT_TIMEOUT_SECONDS_POLLING = 60; // [sec]

    public static class DatapointOptions {
        public boolean isDisablePolling = false;
        public String valueToNotStopPolling;
        public boolean isForceCloud = false;
        public Integer timeoutSecondsPolling; // null: DEFAULT_TIMEOUT_SECONDS_POLLING
    }

    public interface SuccessListener {
        void onResponse(AylaDatapoint newDatapoint);
    }

    public interface ResetPropertySetListener {
        void onResponse();
    }

    private AylaProperty mProperty;
    private DatapointOptions mOptions;
    private SuccessListener mSuccessListener;
    private ErrorListener mErrorListener;
    private ResetPropertySetListener mResetPropertySetListener;

    private Handler mHandler;
    /**
     * True when polling came from pollBy; only then does a detected change reach the success
     * listener, with null, because saveWith has already reported its datapoint.
     */
    private boolean mIsPollOnly;
    /**
     * Uptime in ms after which the next check ends polling instead of scheduling another fetch;
     * uptime does not advance while the device is in deep sleep.
     */
    private long mPollingDeadlineMs;

    public FGLAylaDatapointService(AylaProperty property, DatapointOptions options,
                                   SuccessListener successListener, ErrorListener errorListener,
                                   ResetPropertySetListener resetPropertySetListener) {
        mProperty = property;
        mOptions = options;
        mSuccessListener = successListener;
        mErrorListener = errorListener;
        mResetPropertySetListener = resetPropertySetListener;
        // Bound to the main looper, so the delayed fetches start on the main thread whichever
        // thread built this object.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void saveWith(String value) {
        Response.Listener<AylaDatapoint> successListener = new Response.Listener<AylaDatapoint>() {
            @Override
            public void onResponse(AylaDatapoint datapoint) {
                AylaLog.d(TAG, "[#saveWith] SUCCESS. -- " + mProperty.getName());
                // The new datapoint is reported before polling begins, so with polling on, the
                // caller hears of success first and gets the reset call later.
                mSuccessListener.onResponse(datapoint);
                if (mOptions.isDisablePolling) {
                    mResetPropertySetListener.onResponse();
                } else {
                    startPolling(false);
                }
            }
        };

        AylaLog.d(TAG, "[#saveWith] " + mProperty.getName() + ": " + value
                + " / isForceCloud: " + mOptions.isForceCloud);
        if (mOptions.isForceCloud) {
            mProperty.createDatapointCloud(value, successListener, mErrorListener);
        } else {
            mProperty.createDatapoint(value, successListener, mErrorListener);
        }
    }

    public void pollBy() {
        startPolling(true);
    }

    /**
     * Each call overwrites the mode and deadline; a call made while a fetch is still pending
     * starts a second chain of fetches that shares them.
     */
    private void startPolling(boolean isPollOnly) {
        mIsPollOnly = isPollOnly;
        int timeoutSeconds = mOptions.timeoutSecondsPolling == null
                ? DEFAULT_TIMEOUT_SECONDS_POLLING : mOptions.timeoutSecondsPolling;
        // Example: the default 60 s gives a deadline 60000 ms from now, so with 3 s gaps at most
        // about 20 fetches start; the 1000L keeps the product in long arithmetic.
        mPollingDeadlineMs = SystemClock.uptimeMillis() + timeoutSeconds * 1000L;

        AylaLog.d(TAG, "[#startPolling] " + mProperty.getName()
                + " / valueToNotStopPolling: " + mOptions.valueToNotStopPolling
                + " / timeout: " + timeoutSeconds);
        pollLater();
    }

    private void pollLater() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchProperty();
            }
        }, POLLING_INTERVAL_MS);
    }

    private void fetchProperty() {
        final String propertyName = mProperty.getName();
        mProperty.getOwner().fetchPropertiesCloud(new String[]{propertyName},
                new Response.Listener<AylaProperty[]>() {
                    @Override
                    public void onResponse(AylaProperty[] properties) {
                        // The listener's array is not read; the value comes from mProperty,
                        // relying on the owning device to update its property objects in place.
                        // String.valueOf turns a null value into "null".
                        String value = String.valueOf(mProperty.getValue());
                        // A null valueToNotStopPolling never matches, since the left side is at
                        // least "null", so polling then ends on the first successful fetch.
                        if (value.equals(mOptions.valueToNotStopPolling)) {
                            pollLaterOrTimeout();
                        } else {
                            AylaLog.d(TAG, "[#fetchProperty] value changed. -- " + propertyName + ": " + value);
                            finishPolling(true);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        AylaLog.e(TAG, "[#fetchProperty] " + propertyName + " -- " + error.getMessage());
                        // A failed fetch is not passed to the error listener; it only uses up time
                        // until the deadline.
                        pollLaterOrTimeout();
                    }
                });
    }

    private void pollLaterOrTimeout() {
        // Checked only after a fetch returns, so polling can end up to one 3 s gap plus one fetch
        // after the deadline.
        if (SystemClock.uptimeMillis() >= mPollingDeadlineMs) {
            AylaLog.w(TAG, "[#pollLaterOrTimeout] polling timed out. -- " + mProperty.getName());
            finishPolling(false);
        } else {
            pollLater();
        }
    }

    private void finishPolling(boolean isValueChanged) {
        // After saveWith, a change sends nothing more to the success listener; after pollBy it
        // gets null as the sign of change. A timeout reports nothing to either listener.
        if (isValueChanged && mIsPollOnly) {
            mSuccessListener.onResponse(null);
        }
        mResetPropertySetListener.onResponse();
    }
}

/*
 * Serves a Cordova call that returns a device's recent non-zero error codes. It reads a DSN and a
 * time zone name from the args, finds that device's "error_code" property through
 * AylaNetworkWrapper, and asks for its datapoints from 30 days ago until now. The newest ten
 * non-zero values are then turned into errorCode/createdAt objects, with times formatted in the
 * given zone. Every reply carries "isGotHistory": success adds "list", and error adds a message or
 * a wrapped AylaError. A JSON failure at any step sends a JSON_EXCEPTION plugin result instead.
 * The fetch is asynchronous, so getLatestHistory returns before any callback fires.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLErrorCodeHistoryCommand {

    private static final String TAG = "FGLErrorCodeHistoryCommand";

    /**
     * These are positions in the Cordova args array. A missing entry makes args.getString throw
     * JSONException, which the outer catch turns into a JSON_EXCEPTION result.
     */
    private static final Integer ARGS_GET_HISTORY_DSN = 0;
    private static final Integer ARGS_GET_HISTORY_TIME_ZONE_NAME = 1; // ex. "Asia/Tokyo"

    /**
     * This key is sent on every path: true only when the list was built, and false for a missing
     * property or a fetch error.
     */
    private static final String RESPONSE_GET_HISTORY_SUCCESS = "isGotHistory";


    public void getLatestHistory(JSONArray args, final CallbackContext callbackContext) {
        final String from = "getHistory";
        try {
            String dsn = args.getString(ARGS_GET_HISTORY_DSN);
            String timeZoneName = args.getString(ARGS_GET_HISTORY_TIME_ZONE_NAME);

            // The range is computed in the caller's zone. "today" is the current instant, and
            // fromDate is 30 calendar days earlier in that zone, for example the 31st of one month
            // back to the 1st.
            Calendar calendar = getCalendarWithTimeZone(timeZoneName);
            Date today = calendar.getTime();
            calendar.add(Calendar.DATE, -30);
            Date fromDate = calendar.getTime();

            AylaProperty prop = getErrorCodePropertyWithDSN(dsn);
            if (prop == null) {
                FGLCallbackResponse response = new FGLCallbackResponse(from);
                response.set(RESPONSE_GET_HISTORY_SUCCESS, false);
                response.setErrorMessage("property is not found.");
                callbackContext.error(response.toJSON());
            }
            else {
                // 30 days
                int count = 0;
                // The listeners below run later. The calendar they capture has already been moved
                // back 30 days, but only its time zone is read from it.
                prop.fetchDatapoints(count, fromDate,
                        today, new Response.Listener<AylaDatapoint[]>() {
                            @Override
                            public void onResponse(AylaDatapoint[] response) {
                                try {
                                    // The calendar's zone is passed so that createdAt strings
                                    // match the zone the caller asked for.
                                    JSONArray list = getLatestHistoryFrom(response, calendar.getTimeZone());

                                    FGLCallbackResponse callbackResponse =
                                            new FGLCallbackResponse(from);
                                    callbackResponse.set(RESPONSE_GET_HISTORY_SUCCESS, true);
                                    callbackResponse.set("list", list);
                                    callbackContext.success(callbackResponse.toJSON());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AylaLog.e(TAG, e.getMessage());
                                    sendJsonExceptionResult(callbackContext);
                                }
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                AylaLog.e(TAG, error.getMessage());
                                // The AylaError is wrapped so its details go out under the "error"
                                // key instead of a plain message.
                                AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
                                FGLCallbackResponse response = new FGLCallbackResponse(from);
                                try {
                                    response.set(RESPONSE_GET_HISTORY_SUCCESS, false);
                                    response.set("error", errorWrapper.toResponse());
                                    callbackContext.error(response.toJSON());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AylaLog.e(TAG, e.getMessage());
                                    sendJsonExceptionResult(callbackContext);
                                }
                            }
                        });

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    private Calendar getCalendarWithTimeZone(String timeZoneName) {
        // A null name falls back to "UTC". TimeZone.getTimeZone also returns GMT for any ID it
        // does not recognise, so a bad name silently gives GMT times.
        String timeZoneID = timeZoneName == null? "UTC" : timeZoneName;
        TimeZone tz = TimeZone.getTimeZone(timeZoneID);
        Calendar calendar = GregorianCalendar.getInstance(tz);
        return calendar;
    }

    /**
     * Each lookup step returns null at the first missing link (session manager, device manager,
     * device, then the "error_code" property) and logs which one failed. The caller reports all of
     * these cases the same way, as "property is not found."
     */
    private AylaProperty getErrorCodePropertyWithDSN(String dsn) {
        // get AylaSessionManager
        if (AylaNetworkWrapper.getSessionManager() == null) {
            AylaLog.e(TAG, "session manager is null.");
            return null;
        }

        // get AylaDeviceManager
        AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceManager();
        if (deviceManager == null) {
            AylaLog.e(TAG, "device manager is null.");
            return null;
        }

        // get AylaDevice
        AylaDevice device = deviceManager.deviceWithDSN(dsn);
        if (device == null) {
            AylaLog.e(TAG, "device is null. -- dsn :" + dsn);
            return null;
        }

        // get AylaProperty
        AylaProperty prop = device.getProperty("error_code");
        if (prop == null) {
            AylaLog.e(TAG, "error_code property is null.");
            return null;
        }

        return prop;
    }

    /**
     * get latest not normal error code from AylaDatapoint array
     * @param datapoints an array of AylaDatapoint
     * @param timeZone the time zone that createdAt is written in
     *
     * @return JSONArray - the array includes only not normal error code (at most 10)
     *                     ex. JSONArray:
     *                         [ JSONObject{"errorCode":1, "createdAt":"yyyy-MM-dd HH:mm"},
     *                           JSONObject{"errorCode":11, "createdAt":"yyyy-MM-dd HH:mm"}, ...]
     * @throws JSONException
     */
    private JSONArray getLatestHistoryFrom(AylaDatapoint[] datapoints, TimeZone timeZone) throws JSONException {
        JSONArray list = new JSONArray();

        // no error code datapoints
        if (datapoints == null || datapoints.length == 0) {
            return list;
        }

        List<AylaDatapoint> filteredList = new ArrayList<>();
        for (AylaDatapoint pnt: datapoints) {
            // Values are parsed as integers, so "00" and "0" both give 0 and are dropped. Only
            // values above zero count as errors.
            int intValue = Integer.parseInt(pnt.getValue().toString());
            if (intValue > 0) { // filter value such as "00"
                filteredList.add(pnt);
            }
        }
        // Reversing puts the last datapoints of the response first. Together with the cap below,
        // 15 non-zero points p1..p15 become p15..p6.
        Collections.reverse(filteredList);

        int listsize = 10;
        if (filteredList.size() > listsize) {
            // subList returns a view of the reversed list limited to its first ten entries, and
            // only that view is iterated below.
            filteredList = filteredList.subList(0, listsize);
        }

        // A new formatter is made on each call and set to the caller's zone, so createdAt is local
        // time to the minute, with no seconds or zone suffix.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        df.setTimeZone(timeZone);
        for (AylaDatapoint pnt: filteredList) {
            JSONObject obj = new JSONObject();
            obj.put("errorCode", Integer.parseInt(pnt.getValue().toString()));
            obj.put("createdAt", df.format(pnt.getCreatedAt()));

            list.put(obj);
        }

        return list;
    }

    /**
     * JSON_EXCEPTION is sent with an empty message, so the JavaScript side gets only the status.
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        final PluginResult result =
                new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }
}

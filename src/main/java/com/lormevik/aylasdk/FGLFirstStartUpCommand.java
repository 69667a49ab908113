/*
 * Tells the app whether this is its first start and, on that first start, passes over settings
 * left by earlier app data. A flag in a private SharedPreferences file marks that the first start
 * has happened. On the first call the country code is read from "region_prefs" and the temperature
 * unit from the default preferences, after which the flag is set. Later calls report false with an
 * empty takenOverData object.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLFirstStartUpCommand {

    private static final String TAG = "FGLFirstStartUpCommand";

    /**
     * This file name is the only record of the first start. Renaming it or the key would make
     * every existing install look new again.
     */
    private static final String PREFS_FIRST_START_UP = "com.fujitusgeneral.aylasdk.fglaylasdkplugin";
    /**
     * The flag is stored as an int: absent or 0 means no first start yet, and 1 means it has been
     * done.
     */
    private static final String KEY_IS_ALREADY_FIRST_START_UP = "isAlreadyFirstStartUp";

    private static final String RESPONSE_IS_FIRST_START_UP = "isFirstStartUp";

    /**
     * These keys are only read, from preferences written elsewhere, to carry over the country
     * choice and temperature unit.
     */
    private static final String PREFS_REGION = "region_prefs";
    private static final String KEY_COUNTRY_SELECTED = "country_selected";

    private static final String KEY_TEMP_UNIT_SELECTED = "temperature_units";

    private static final String RESPONSE_TAKEN_OVER_DATA = "takenOverData";
    private static final String RESPONSE_HAS_TAKEN_OVER_DATA = "hasTakenOverData";

    private Context mContext = null;

    public FGLFirstStartUpCommand(Context _context) {
        this.mContext = _context;
    }

    public void confirmFirstStartUp(CallbackContext callbackContext) {
        FGLCallbackResponse response =
                new FGLCallbackResponse("confirmFirstStartUp");
        try {
            if (isAlreadyFirstStartUp()) {
                response.set(RESPONSE_IS_FIRST_START_UP, false);
                response.set(RESPONSE_HAS_TAKEN_OVER_DATA, false);
                response.set(RESPONSE_TAKEN_OVER_DATA, new JSONObject());
                callbackContext.success(response.toJSON());
            }
            else {
                response.set(RESPONSE_IS_FIRST_START_UP, true);

                JSONObject takeOverData = getTakeOverData();
                response.set(RESPONSE_TAKEN_OVER_DATA, takeOverData);
                // hasTakenOverData is true when at least one of "country" or "temperatureUnit" was
                // found.
                response.set(RESPONSE_HAS_TAKEN_OVER_DATA, takeOverData.length() > 0);

                // The flag is written only after getTakeOverData succeeds, so a JSONException
                // there leaves it unset and the next call is treated as the first start again.
                completeFirstStartUp();
                callbackContext.success(response.toJSON());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }


    private SharedPreferences getFirstStartUpPreferences() {
        return mContext.getSharedPreferences(PREFS_FIRST_START_UP, Context.MODE_PRIVATE);
    }

    private boolean isAlreadyFirstStartUp() {
        // A missing key reads as 0, which means not yet started.
        int value = getFirstStartUpPreferences().getInt(KEY_IS_ALREADY_FIRST_START_UP, 0);
        return value != 0;
    }

    private void completeFirstStartUp() {
        SharedPreferences.Editor editor = getFirstStartUpPreferences().edit();
        editor.putInt(KEY_IS_ALREADY_FIRST_START_UP, 1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later call in the same process already sees 1.
        editor.apply();
    }

    private JSONObject getTakeOverData() throws JSONException {
        JSONObject data = new JSONObject();

        SharedPreferences countrySelectedPrefs =
                mContext.getSharedPreferences(PREFS_REGION, Context.MODE_PRIVATE);
        // The empty default and the isEmpty check treat a missing or empty country as no data, so
        // "country" is left out.
        String countryCode = countrySelectedPrefs.getString(KEY_COUNTRY_SELECTED, "");
        if (!TextUtils.isEmpty(countryCode)) {
            data.put("country", countryCode);
        }

        SharedPreferences defaultSharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key reads as -1. Only 0 and 1 are mapped, and any other stored value also
        // leaves "temperatureUnit" out.
        int tempUnit = defaultSharedPref.getInt(KEY_TEMP_UNIT_SELECTED, -1);

        switch (tempUnit) {
            case 0: // Celsius
                data.put("temperatureUnit", "celsius");
                break;

            case 1: // Fahrenheit
                data.put("temperatureUnit", "fahrenheit");
                break;

            default: // -1
                // no data
                break;
        }

        return data;
    }
}

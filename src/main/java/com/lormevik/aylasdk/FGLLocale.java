/*
 * Reports the device's languages to Cordova. "current" is the default locale's language code.
 * "preferredList" holds every locale in the system LocaleList on API 24 and above, or just the
 * default locale on older versions. List entries pass through getLanguageByLocale, which adds a
 * script suffix for Chinese in China or Taiwan.
 */
package com.lormevik.aylasdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLLocale {

    public static void currentAndPreferredLocaleNames(CallbackContext callbackContext) {
        // This value skips getLanguageByLocale, so for zh_TW "current" is "zh" while the list
        // entry is "zh-Hant".
        String currentLocale = Locale.getDefault().getLanguage();
        ArrayList<String> preferredLocales;
        // LocaleList exists only from API 24 (N). This check keeps the N-only method from running
        // on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android N
            preferredLocales = getPreferredLocaleNamesForUpperN();
        }
        else {
            // lower version
            preferredLocales = getPreferredLocaleNamesForUnderN();
        }

        JSONObject values = new JSONObject();
        try {
            values.put("current", currentLocale);
            JSONArray ja = new JSONArray(preferredLocales); // containing getLanguageByLocale(item)
            values.put("preferredList", ja);

            callbackContext.success(values);
        } catch (JSONException e) {
            e.printStackTrace();
            PluginResult pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
            callbackContext.sendPluginResult(pr);
        }
    }

    /**
     * Before N there is only one default locale, so the list always has exactly one entry.
     */
    private static ArrayList<String> getPreferredLocaleNamesForUnderN() {
        ArrayList<String> ret = new ArrayList<>();
        String item = getLanguageByLocale(Locale.getDefault());
        ret.add(item);
        return ret;
    }

    /**
     * TargetApi only silences the lint API warning. The SDK check in the caller keeps this method
     * from running below N.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static ArrayList<String> getPreferredLocaleNamesForUpperN() {
        ArrayList<String> ret = new ArrayList<>();

        LocaleList localeList = LocaleList.getDefault();
        final int size = localeList.size();
        for (int i=0; i < size; i++) {
            String item = getLanguageByLocale(localeList.get(i));
            ret.add(item);
        }
        return ret;
    }

    /**
     * get language string of the locale
     *
     * Note: If language is "zh", a script suffix is added for simple Chinese (CN) or tradition Chinese (TW).
     */
    private static String getLanguageByLocale(Locale locale) {
        // Example: zh_CN gives "zh-Hans" and zh_TW gives "zh-Hant". zh_HK and bare "zh" stay "zh",
        // and any other language is returned as is.
        String lang = locale.getLanguage();

        // language "zh" is complex.
        if (lang.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("CN")) {
                lang += "-Hans";
            }
            else if (country.equals("TW")) {
                lang += "-Hant";
            }
        }
        return lang;
    }
}

/*
 * Sends the given Cordova callback a result with status JSON_EXCEPTION and an empty string as its
 * message.
 */
package com.lormevik.aylasdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class FGLCallbackContextHelper {

    public static void sendJsonExceptionResultFor(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }
}

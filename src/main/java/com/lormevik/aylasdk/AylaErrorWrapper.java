/*
 * Wraps an AylaError so it can be sent back as a two-key JSON object.
 */
package com.lormevik.aylasdk;

import com.aylanetworks.aylasdk.error.AylaError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AylaError as JSON: its kind and its message.
 */
public class AylaErrorWrapper {

    private static final String RESPONSE_TYPE = "type";
    private static final String RESPONSE_MESSAGE = "message";

    private AylaError mError;

    public AylaErrorWrapper(AylaError error) {
        mError = error;
    }

    public JSONObject toResponse() throws JSONException {
        JSONObject response = new JSONObject();
        // The type is the runtime class's simple name, so each AylaError subclass is reported
        // under its own name, not as AylaError.
        response.put(RESPONSE_TYPE, mError.getClass().getSimpleName());
        response.put(RESPONSE_MESSAGE, mError.getMessage());
        return response;
    }
}

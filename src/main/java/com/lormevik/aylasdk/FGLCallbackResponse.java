package com.lormevik.aylasdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON answer to the JavaScript side: the action it answers ("from"),
 * the keys set, and the error message when one was set.
 */
public class FGLCallbackResponse {

    private static final String RESPONSE_FROM = "from";
    private static final String RESPONSE_ERROR_MESSAGE = "errorMessage";

    private String mFrom;
    private JSONObject mResponse;

    public FGLCallbackResponse(String from) {
        mFrom = from;
        mResponse = new JSONObject();
    }

    public void set(String key, Object value) throws JSONException {
        mResponse.put(key, value);
    }

    public void setErrorMessage(String errorMessage) throws JSONException {
        mResponse.put(RESPONSE_ERROR_MESSAGE, errorMessage);
    }

    public JSONObject toJSON() throws JSONException {
        mResponse.put(RESPONSE_FROM, mFrom);
        return mResponse;
    }
}

package com.jalvotec.android.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's Android library: the error a server returned, built from its error
 * body ({"error_type": .., "error_message" or "message": .., other keys for placeholders}).
 */
public class BaseErrorModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    // Kept as text so the model stays Serializable.
    private final String errorJson;

    public BaseErrorModel(int errorCode, JSONObject json) {
        this.errorCode = errorCode;
        JSONObject j = json != null ? json : new JSONObject();
        this.errorType = j.optString("error_type", null);
        this.errorMessage = j.has("error_message") ? j.optString("error_message", null) : j.optString("message", null);
        this.errorJson = j.toString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getErrorJson() {
        try {
            return new JSONObject(errorJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "BaseErrorModel{" + errorCode + ", " + errorType + ", " + errorMessage + "}";
    }
}

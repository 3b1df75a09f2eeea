package com.pelverex.musicsearch.b;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    /**
     * Starts at -1 so an unparsed response is never read as success.
     */
    public int code = -1;
    public String message;
    public String data;

    /**
     * Reads code (default -1), message and data (the answer's "content" as a string). Always
     * returns this, even when the text is not valid JSON.
     */
    public ApiResponse parse(String json) {
        try {
            JSONObject jsObj = new JSONObject(json);
            code = jsObj.optInt("code", -1);
            message = jsObj.optString("message", null);
            data = jsObj.optString("content", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}

package com.facebook;

/*
 * Stand-in for the Facebook SDK's Graph response (see GraphRequest): the JSON body, null for an
 * error, and the raw text.
 */

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;
    private final String mRawResponse;

    GraphResponse(JSONObject jsonObject, String rawResponse) {
        mJsonObject = jsonObject;
        mRawResponse = rawResponse;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}

package com.belteren.postil;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Request to the tracking service, answering its body as a JSONObject
 */
public class JsonRequest extends JsonObjectRequest {

    /**
     * Adds nothing to JsonObjectRequest: the listener gets the parsed JSON body, and the
     * errorListener gets any failure.
     */
    public JsonRequest(int method, String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}

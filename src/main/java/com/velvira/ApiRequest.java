/*
 * Extends Volley's JSON object request so that the headers of the response it parses are kept and
 * can be read after delivery, for example by the listener that TagApi links to the request.
 */
package com.velvira;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequest extends JsonObjectRequest {

    private Map<String, String> headers;

    public ApiRequest(int method, String path, JSONObject jsonObject, Response.Listener<JSONObject> jsonResponseListener, Response.ErrorListener errorListener) {
        super (method, path, jsonObject, jsonResponseListener, errorListener);
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
        // The headers are stored before the body is parsed, so they stay readable even when the
        // body is not valid JSON.
        headers = response.headers;
        return super.parseNetworkResponse(response);
    }

    /**
     * Headers of the last parsed response.
     */
    public Map<String, String> getResponseHeaders() {
        // Returns null until a response has been parsed.
        return headers;
    }
}

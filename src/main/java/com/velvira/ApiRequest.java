package com.velvira;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequest extends c.a.a.v.j {

    private Map<String, String> headers;

    public ApiRequest(int method, String path, JSONObject jsonObject, c.a.a.o.b_2<JSONObject> jsonResponseListener, c.a.a.o.a_2 errorListener) {
        super (method, path, jsonObject, jsonResponseListener, errorListener);
    }
    @Override
    protected c.a.a.o<JSONObject> I(final c.a.a.j response) {
        headers = response.c;
        return super.I(response);
    }

    /**
     * Headers of the last parsed response.
     */
    public Map<String, String> getResponseHeaders() {
        return headers;
    }
}

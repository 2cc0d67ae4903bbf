/*
 * Base for JSON response listeners that can reach the ApiRequest they answer; TagApi.sendRequest
 * sets it before queueing, so getRequest is null before that.
 */
package com.velvira;

import com.android.volley.Response;

import org.json.JSONObject;

public abstract class JsonResponseListener implements Response.Listener<JSONObject> {

    private ApiRequest request;

    public ApiRequest getRequest() {
        return request;
    }

    void setRequest(ApiRequest request) {
        this.request = request;
    }

}

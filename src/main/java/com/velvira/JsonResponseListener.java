package com.velvira;

import org.json.JSONObject;

public class JsonResponseListener implements c.a.a.o.b_2<JSONObject> {

    private ApiRequest request;

    public ApiRequest getRequest() {
        return request;
    }

    void setRequest(ApiRequest request) {
        this.request = request;
    }

}

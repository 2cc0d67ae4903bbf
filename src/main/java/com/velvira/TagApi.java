package com.velvira;

import android.graphics.Bitmap;
import android.location.Location;
import android.widget.ImageView;

import c.a.a.t;
import c.a.a.u;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the tag endpoints of the API.
 */
public class TagApi {

    public static TagApi getInstance() {
        return TagApi.SingletonHolder.instance;
    }

    /**
     * Authenticate the tag with the server
     */
    public void authenticateTag(String serialNumber, String token, String signature, Location sourceLocation, JsonResponseListener listener, c.a.a.o.a_2 errorListener) {
        JSONObject jsonRequestObject = new JSONObject();

        try {
            jsonRequestObject.put("serialNumber", serialNumber);
            jsonRequestObject.put("token", token);
            jsonRequestObject.put("signature", SecurityUtils.hexToBase64(signature));

            if (sourceLocation != null) {
                JSONObject locationObj = new JSONObject();
                locationObj.put("latitude", sourceLocation.getLatitude());
                locationObj.put("longitude", sourceLocation.getLongitude());
                jsonRequestObject.put("sourceLocation", locationObj);
            }
        } catch (JSONException ex) {
            Logger2.logException(ex);
        }

        sendRequest(1, "/tags/authenticate", jsonRequestObject, listener, errorListener);
    }

    /**
     * Confirm the seal and submit it to the server
     */
    public void confirmTag(String serialNumber, String d, boolean isAuthentic, String c, String signature, String token, Location sourceLocation, JsonResponseListener listener, c.a.a.o.a_2 errorListener) {
        JSONObject jsonRequestObject = new JSONObject();

        try {
            jsonRequestObject.put("serialNumber", serialNumber);
            jsonRequestObject.put("token", token);
            jsonRequestObject.put("D", d);
            jsonRequestObject.put("signature", SecurityUtils.hexToBase64(signature));
            jsonRequestObject.put("isAuthentic", isAuthentic);
            jsonRequestObject.put("C", c);
            if (sourceLocation != null) {
                JSONObject locationObj = new JSONObject();
                locationObj.put("latitude", sourceLocation.getLatitude());
                locationObj.put("longitude", sourceLocation.getLongitude());
                jsonRequestObject.put("sourceLocation", locationObj);
            }
        } catch (JSONException ex) {
            Logger2.logException(ex);
        }

        sendRequest(1, "/tags/confirm", jsonRequestObject, listener, errorListener);
    }

    /**
     * Load product image
     * @param imagePath The path of the product image.
     * @param imageView The imageView component to set the image on.
     * @param callback Receives the loaded bitmap.
     */
    public void loadImage(String imagePath, final ImageView imageView, final BitmapCallback callback) {
        c.a.a.n requestQueue = c.a.a.v.m.a(VelviRa.getAppContext());

        String url = "http://cdn.example" + imagePath;

        c.a.a.v.h imageLoader = new c.a.a.v.h(requestQueue,
                new c.a.a.v.h.e() {
                    public Bitmap a(String url) {
                        return null;
                    }
                    public void b(String url, Bitmap bitmap) {
                    }
                });

        imageLoader.d(url, new c.a.a.v.h.g() {
            @Override
            public void a(t error) {
                imageView.setImageResource(R.drawable.empty_icon);
            }

            @Override
            public void b(c.a.a.v.h.f response, boolean isImmediate) {
                if (response.c() != null) {
                    Bitmap bitmap = response.c();
                    imageView.setImageBitmap(bitmap);
                    callback.onBitmap(bitmap);
                }
                else
                    imageView.setImageResource(R.drawable.empty_icon);
            }
        });
    }

    /**
     * Sends a JSON request to the API.
     * @param method Request method
     * @param path Path of the endpoint below the API base URL
     * @param jsonRequestObject The request body
     * @param listener Listener for the response
     * @param errorListener Listener for errors
     */
    void sendRequest(int method, String path, JSONObject jsonRequestObject, JsonResponseListener listener, c.a.a.o.a_2 errorListener) {
        c.a.a.n requestQueue = c.a.a.v.m.a(VelviRa.getAppContext());

        u.a = false;

        path = "https://service.example/api" + path;

        if (jsonRequestObject != null) {
            Logger2.logDebug("TAG", "jsonRequestObject: " + jsonRequestObject.toString());
        }

        ApiRequest jsonObjectRequest = new ApiRequest(method, path, jsonRequestObject, listener, errorListener);
        listener.setRequest(jsonObjectRequest);
        requestQueue.a(jsonObjectRequest);
    }

    private static class SingletonHolder {
        static final TagApi instance = new TagApi();
    }

}

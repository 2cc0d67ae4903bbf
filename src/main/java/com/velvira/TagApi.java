/*
 * Singleton client that builds JSON bodies for the tag authenticate and confirm endpoints, posts
 * them with Volley, and loads product images from a CDN. Both base URLs are read from the
 * "SETTINGS" shared preferences on every call, with built-in fallbacks, so a changed URL applies
 * from the next request. sendRequest attaches each ApiRequest to its JsonResponseListener before
 * queueing, which lets the response handler read the headers. Every call creates its own
 * RequestQueue.
 */
package com.velvira;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the tag endpoints of the API.
 */
public class TagApi {

    public static TagApi getInstance() {
        // The holder class is loaded only on first use, which gives lazy initialization that is
        // thread-safe through class loading.
        return TagApi.SingletonHolder.instance;
    }

    /**
     * Authenticate the tag with the server
     */
    public void authenticateTag(String serialNumber, String token, String signature, Location sourceLocation, JsonResponseListener listener, Response.ErrorListener errorListener) {
        JSONObject jsonRequestObject = new JSONObject();

        try {
            jsonRequestObject.put("serialNumber", serialNumber);
            jsonRequestObject.put("token", token);
            // The signature arrives as hex and is sent as Base64. A string that is not hex throws
            // IllegalArgumentException, which the JSONException catch below does not handle, so it
            // reaches the caller.
            jsonRequestObject.put("signature", SecurityUtils.hexToBase64(signature));

            // The location is optional, and the key is left out entirely when it is null.
            if (sourceLocation != null) {
                JSONObject locationObj = new JSONObject();
                locationObj.put("latitude", sourceLocation.getLatitude());
                locationObj.put("longitude", sourceLocation.getLongitude());
                jsonRequestObject.put("sourceLocation", locationObj);
            }
        } catch (JSONException ex) {
            // After a JSON error the request is still sent, carrying whatever fields were added
            // before the failure.
            Logger2.logException(ex);
        }

        sendRequest(Request.Method.POST, "/tags/authenticate", jsonRequestObject, listener, errorListener);
    }

    /**
     * Confirm the seal and submit it to the server
     */
    public void confirmTag(String serialNumber, String d, boolean isAuthentic, String c, String signature, String token, Location sourceLocation, JsonResponseListener listener, Response.ErrorListener errorListener) {
        JSONObject jsonRequestObject = new JSONObject();

        try {
            jsonRequestObject.put("serialNumber", serialNumber);
            jsonRequestObject.put("token", token);
            // "D" and "C" are sent unchanged, exactly as the caller passed them.
            jsonRequestObject.put("D", d);
            jsonRequestObject.put("signature", SecurityUtils.hexToBase64(signature));
            // Sent as a JSON boolean, not a string.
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

        sendRequest(Request.Method.POST, "/tags/confirm", jsonRequestObject, listener, errorListener);
    }

    /**
     * Load product image
     * @param imagePath The path of the product image.
     * @param imageView The imageView component to set the image on.
     * @param callback Receives the loaded bitmap.
     */
    public void loadImage(String imagePath, final ImageView imageView, final BitmapCallback callback) {
        RequestQueue requestQueue = Volley.newRequestQueue(VelviRa.getAppContext());

        // The path is appended with no separator added, so imagePath must supply its own leading
        // slash.
        String url = VelviRa.getAppContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("CDN_URL", "http://cdn.example") + imagePath;

        // This cache never returns a bitmap and stores nothing, so each call fetches the image
        // again.
        ImageLoader imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    public Bitmap getBitmap(String url) {
                        return null;
                    }
                    public void putBitmap(String url, Bitmap bitmap) {
                    }
                });

        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                imageView.setImageResource(R.drawable.empty_icon);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may call this first with isImmediate true and a null bitmap while the
                // load runs. The placeholder shows until a second call brings the real bitmap, and
                // the callback fires only for a non-null bitmap.
                if (response.getBitmap() != null) {
                    Bitmap bitmap = response.getBitmap();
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
    void sendRequest(int method, String path, JSONObject jsonRequestObject, JsonResponseListener listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = Volley.newRequestQueue(VelviRa.getAppContext());

        // VolleyLog.DEBUG is a global static, so setting it affects every Volley queue in the
        // process.
        VolleyLog.DEBUG = false;

        // The endpoint path is concatenated directly onto the configured base URL.
        path = VelviRa.getAppContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("API_URL", "https://service.example/api") + path;

        if (jsonRequestObject != null) {
            // Logger2.logDebug currently writes nothing, so this only builds the string.
            Logger2.logDebug("TAG", "jsonRequestObject: " + jsonRequestObject.toString());
        }

        ApiRequest jsonObjectRequest = new ApiRequest(method, path, jsonRequestObject, listener, errorListener);
        // Set before queueing, so the listener already holds the request when its response
        // arrives. A null listener throws here.
        listener.setRequest(jsonObjectRequest);
        requestQueue.add(jsonObjectRequest);
    }

    private static class SingletonHolder {
        static final TagApi instance = new TagApi();
    }

}

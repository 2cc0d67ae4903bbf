/*
 * Application class that keeps a static reference to itself for app-wide context access. onCreate
 * sets that reference first, then creates the device token on a background thread, starts location
 * updates and turns off Volley's debug logging. The device token is created once, stored in
 * private preferences, and decoded on each read.
 */
package com.velvira;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.VolleyLog;

import java.util.UUID;

public class VelviRa extends Application {
    public static boolean debugEnabled = true;
    public static boolean trackingEnabled = false;
    /**
     * Set in onCreate; getAppContext and getInstance return null before that.
     */
    private static VelviRa instance;
    private String deviceToken;

    private String newDeviceId() {
        return UUID.randomUUID().toString();
    }

    public static Context getAppContext() {
        return instance;
    }

    public static VelviRa getInstance() {
        return instance;
    }

    private void initDeviceTokenAsync() {
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                // Calling this early on a worker thread creates and stores the token if it is
                // missing.
                getDeviceToken();
            }
        });
    }

    public String getDeviceToken() {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // Each call rereads the stored token into the field.
        deviceToken = prefs.getString("DEVICE_TOKEN", null);
        if (deviceToken == null) {
            // First run: a random UUID, encoded, becomes the stored token; commit writes
            // synchronously.
            deviceToken = SecurityUtils.uuidToEncodedString(newDeviceId());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DEVICE_TOKEN", deviceToken);
            editor.commit();
        }
        // Decoded on each call, so callers receive the UUID form, not the stored encoded form.
        return SecurityUtils.decryptToUuid(deviceToken);
    }

    public String getAppVersion() {
        try {
            PackageInfo packageInfo = instance.getPackageManager()
                    .getPackageInfo(instance.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returned when the package lookup fails.
        return "";
    }

    @Override
    public void onCreate() {
        // Set before anything else, since LocationHelper's constructor reads it through
        // getInstance.
        instance = this;
        super.onCreate();

        initDeviceTokenAsync();
        LocationHelper.getInstance().startUpdates();
        VolleyLog.DEBUG = false;
    }
}

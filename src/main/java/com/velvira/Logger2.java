package com.velvira;

import android.util.Log;

/**
 * Shows errors if the app is not in debug mode.
 */
public class Logger2 {

    /**
     * Logs error to the console
     **/
    public static void logError(String tag, String msg) {
        if (!VelviRa.debugEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Debug logging; currently writes nothing.
     **/
    public static void logDebug(String tag, String msg) {
        // Intentionally empty. Callers still pay for building the message string.
        if (VelviRa.debugEnabled) {
            // debug output is switched off
        }
    }

    /**
     * Prints only when debug mode is off, matching logError.
     */
    public static void logException(Exception ex) {
        if (!VelviRa.debugEnabled)
            ex.printStackTrace();
    }

}

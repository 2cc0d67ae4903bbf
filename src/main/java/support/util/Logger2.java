/*
 * Logging helper with two routes: static methods that append a timestamp, tag and message as three
 * consecutive strings to one process-wide list, and interface log methods that write ERROR level
 * to Android Log. error does both; errorThrowable and logIfEnabled only append to the list.
 */
package support.util;

import android.util.Log;

import app.crypto.api.Logger2.LogLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class Logger2 implements app.crypto.api.Logger2 {

    /**
     * Grows by three strings per recorded message, in timestamp, tag, message order; nothing shown
     * removes entries.
     */
    private static ArrayList<String> entries = new ArrayList<String>();

    private static boolean debugEnabled = true;
    private static boolean loggingEnabled = true;


    static{

        // Runs once on class load; loggingEnabled is already true from its initializer.
        enableLogging();
    }

    public Logger2() {

    }

    public static void debug(String tag, String message) {

        if (debugEnabled) {

        }
    }

    public static void debugThrowable(String tag, String message, Throwable ex) {

        if (debugEnabled) {

        }
    }

    public static void error(String tag, String message) {

        Log.e(tag, message);
        // A new formatter per call means no SimpleDateFormat is shared across calls; Locale.US
        // fixes the digits, and the pattern separates time fields with hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
        entries.add(sdf.format(new Date()));
        entries.add(tag);
        entries.add(message);
    }

    public static void errorThrowable(String tag, String message, Throwable ex) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
        entries.add(sdf.format(new Date()));
        entries.add(tag);
        entries.add(message);
    }

    public static void enableLogging(){

        loggingEnabled = true;
    }

    public static void logIfEnabled(String tag, String message) {

        if (loggingEnabled) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
            entries.add(sdf.format(new Date()));
            entries.add(tag);
            entries.add(message);

        }

    }

    @Override
    public final void log(LogLevel level, String tag, String message) {
        // Only ERROR reaches Android Log; instance calls never add to entries.
        switch (level) {

            case ERROR:
                Log.e(tag, message);
                break;

            case DEBUG:

                if (debugEnabled) {

                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void logThrowable(LogLevel level, String tag, String message, Throwable ex) {
        switch (level) {
            case ERROR:
                // The throwable goes to Log.e so its stack trace is logged with the message.
                Log.e(tag, message, ex);

                break;

            case DEBUG:

                if (debugEnabled) {

                }
                break;

            default:

                break;
        }
    }

}

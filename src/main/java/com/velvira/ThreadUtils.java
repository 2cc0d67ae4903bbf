package com.velvira;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Run something on different thread.
     * @param runnable What needs to run
     */
    public static Thread startThread(Runnable runnable) {
        // A new, unpooled thread for every call.
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    /**
     * Run something on main thread.
     * @param runnable What needs to run
     */
    public static void runOnMainThread(Runnable runnable) {
        // Posts even when already on the main thread, so runnable always runs later, never inline.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }


    /**
     * Run something delayed on main thread.
     * @param runnable What needs to run
     * @param delayMs The amount of milliseconds the thread waits before running the code
     */
    public static void runDelayed(final Runnable runnable, final long delayMs) {
        // Sleeps on a separate thread, then posts. If interrupted, the runnable still runs, just
        // sooner.
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                }
                catch (InterruptedException ex) {
                    Logger2.logException(ex);
                }
                ThreadUtils.runOnMainThread(runnable);
            }
        });
    }

}

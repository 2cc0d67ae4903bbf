/*
 * Static readiness queries: the NTAG, presence, enable and read/write checks all return the
 * dispatcher's isReady, while isReady and isDisabled return fixed values.
 */
package app.nfc.status;

import app.nfc.TagDispatcher;

public final class NfcStatus {

    /** Synchronizes on the class, then always reports ready. */
    public static boolean isReady() {
        synchronized (NfcStatus.class) { }
        return true;
    }

    /**
     * These six queries each ask TagDispatcher on every call; none stores the answer.
     */
    public static boolean isNtagReady()       { return TagDispatcher.getInstance().isReady(); }

    public static boolean isNtagPresent()     { return TagDispatcher.getInstance().isReady(); }
    public static boolean isTagEnabled()      { return TagDispatcher.getInstance().isReady(); }
    public static boolean isTagPresent()      { return TagDispatcher.getInstance().isReady(); }
    public static boolean isTagReadable()     { return TagDispatcher.getInstance().isReady(); }
    public static boolean isTagWritable()     { return TagDispatcher.getInstance().isReady(); }
    /**
     * Constant; never consults the dispatcher.
     */
    public static boolean isDisabled()        { return false; }
}

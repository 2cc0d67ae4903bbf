/*
 * Exception wrapping another exception, stored in its own field and returned by getCause.
 */
package com.velvira;

public class NfcException extends Exception {
    private Exception cause;

    public NfcException(Exception ex) {
        cause = ex;
    }

    @Override
    public Throwable getCause() {
        if (cause != null)
            return cause;

        // With a null wrapped exception, falls back to Throwable's own cause.
        return super.getCause();
    }
}

/*
 * Receives the outcome of tag detection: a supported tag, a cancelled or unsupported read, or an
 * error.
 */
package com.velvira;

import android.nfc.Tag;

public interface TagCallback {
    void onTagDetected(Tag tag);
    void onCancelled();
    void onError(Exception error);
}

/*
 * Callback that receives a Bitmap produced by an asynchronous operation.
 */
package com.velvira;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}

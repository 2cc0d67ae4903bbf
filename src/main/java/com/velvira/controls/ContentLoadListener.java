/*
 * Callback that TWebView fires when invalidated with nonzero content height.
 */
package com.velvira.controls;

public interface ContentLoadListener {
    void onContentLoaded();
}

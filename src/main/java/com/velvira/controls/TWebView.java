/*
 * WebView that reports loaded content: each invalidate, after the normal redraw request, calls the
 * registered listener when content height is above zero.
 */
package com.velvira.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TWebView extends WebView {

  private ContentLoadListener loadContentListener;

  public TWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContentLoadListener getLoadContentListener() {
    return this.loadContentListener;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // This fires on every such invalidate, so the listener may run many times per page.
    if (this.getContentHeight() > 0) {
      if (this.loadContentListener != null) {
        this.loadContentListener.onContentLoaded();
      }
    }
  }

  public void setLoadContentListener(ContentLoadListener listener) {
    this.loadContentListener = listener;
  }
}

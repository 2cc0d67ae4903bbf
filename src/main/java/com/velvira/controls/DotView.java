/*
 * One spinner dot: a light-grey rounded background whose corner radius is the given diameter,
 * shown at half opacity until the spinner brightens it.
 */
package com.velvira.controls;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class DotView extends RelativeLayout {

  private float diameter;

  public DotView(Context context, float diameter) {
    super(context);
    this.diameter = diameter;
    applyStyle();
  }

  public void applyStyle() {
    setBackground(ShapeDrawables.createRoundedDrawable(Color.argb(255, 204, 204, 204), diameter));
    setAlpha(0.5f);
  }
}

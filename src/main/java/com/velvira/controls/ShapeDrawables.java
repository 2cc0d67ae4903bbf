/*
 * Factory for solid rounded-rectangle drawables used as dot backgrounds.
 */
package com.velvira.controls;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class ShapeDrawables {

  public static ShapeDrawable createRoundedDrawable(int color, float radius) {
    float[] f = new float[] { radius, radius, radius, radius,
        radius, radius, radius, radius };
    // Eight equal radii, an x and a y per corner, with null inset and inner radii give a solid
    // shape with no hole.
    RoundRectShape roundRect = new RoundRectShape(f, null, null);
    ShapeDrawable d = new ShapeDrawable();
    d.getPaint().setColor(color);
    d.setShape(roundRect);
    return d;
  }
}

/*
 * Draws an optional foreground drawable over a LinearLayoutCompat's children. The constructor
 * reads the gravity, drawable and padding flag from XML attributes. onLayout and onSizeChanged set
 * foregroundBoundsChanged, and the next draw call clears it and fits the drawable's bounds into
 * the view with Gravity.apply. State, hotspot and jump-to-state calls are forwarded to the
 * drawable, and verifyDrawable accepts it so its invalidations reach this view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.velvira.R;

// Layout that draws a foreground drawable on top of its children.
public class ForegroundLinearLayout extends LinearLayoutCompat {
   /**
    * Painted after the children; null means nothing extra is drawn, and each forwarding method
    * checks for null first.
    */
   private Drawable foreground;
   /**
    * selfBounds is the area the foreground may use, and overlayBounds is the rect placed inside
    * it; both are reused on each recompute, so draw allocates nothing.
    */
   private final Rect selfBounds = new Rect();
   private final Rect overlayBounds = new Rect();
   /**
    * Gravity for placing the foreground inside the bounds; FILL is the default and also triggers
    * the padding lookups in setForeground and setForegroundGravity.
    */
   private int foregroundGravity = Gravity.FILL;
   /**
    * When true, draw uses the whole view rect; when false, draw insets the rect by the view's
    * padding.
    */
   protected boolean foregroundInsidePadding = true;
   /**
    * Only draw clears this, right after recomputing the bounds, so the bounds are rebuilt only
    * after the geometry may have changed.
    */
   boolean foregroundBoundsChanged = false;

   public ForegroundLinearLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      // No default style resource is passed, so values come only from the XML attributes,
      // defStyleAttr and the theme.
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
      this.foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
      // When the attribute is absent this is null, and setForeground is skipped so willNotDraw
      // keeps its default.
      Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
      if (drawable != null) {
         this.setForeground(drawable);
      }

      // Read after setForeground; the order does not matter because bounds are only computed
      // later, in draw.
      this.foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
      array.recycle();
   }

   public void draw(Canvas canvas) {
      // Children are drawn first, so the foreground covers them.
      super.draw(canvas);
      Drawable foreground = this.foreground;
      if (foreground != null) {
         if (this.foregroundBoundsChanged) {
            this.foregroundBoundsChanged = false;
            // Bounds are in local coordinates, so only the size matters: a view with left 10 and
            // right 110 gets width 100.
            int width = this.getRight() - this.getLeft();
            int height = this.getBottom() - this.getTop();
            if (this.foregroundInsidePadding) {
               selfBounds.set(0, 0, width, height);
            } else {
               // Example: a 200x100 view with padding 8 on each side gives the rect (8, 8, 192,
               // 92).
               selfBounds.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
            }

            // Places a rectangle of the drawable's intrinsic size inside selfBounds by foregroundGravity;
            // a negative intrinsic size means the drawable has none.
            Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
            // Setting bounds only when the flag is set keeps draw from recomputing them on every
            // frame.
            foreground.setBounds(overlayBounds);
         }

         foreground.draw(canvas);
      }

   }

   @TargetApi(21)
   public void drawableHotspotChanged(float x, float y) {
      super.drawableHotspotChanged(x, y);
      Drawable foreground = this.foreground;
      if (foreground != null) {
         // Passes the touch point on so a hotspot-aware drawable, such as a ripple, centers its
         // effect there.
         foreground.setHotspot(x, y);
      }

   }

   protected void drawableStateChanged() {
      super.drawableStateChanged();
      Drawable foreground = this.foreground;
      // Only stateful drawables get the view's state, for example pressed or focused, so they can
      // change their look.
      if (foreground != null && foreground.isStateful()) {
         this.foreground.setState(this.getDrawableState());
      }

   }

   public Drawable getForeground() {
      return this.foreground;
   }

   public int getForegroundGravity() {
      return this.foregroundGravity;
   }

   public void jumpDrawablesToCurrentState() {
      super.jumpDrawablesToCurrentState();
      Drawable foreground = this.foreground;
      if (foreground != null) {
         // Makes the foreground skip any running state-change animation, as the children's
         // drawables do.
         foreground.jumpToCurrentState();
      }

   }

   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // OR keeps a pending true from an earlier onSizeChanged when this layout pass reports no
      // change.
      this.foregroundBoundsChanged |= changed;
   }

   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // A new size always needs new foreground bounds, whatever onLayout reports.
      this.foregroundBoundsChanged = true;
   }

   public void setForeground(Drawable drawable) {
      Drawable current = this.foreground;
      // Setting the same drawable again does nothing, including no relayout.
      if (current != drawable) {
         if (current != null) {
            // Removing the callback and unscheduling stop the old drawable from invalidating this
            // view or running scheduled frames.
            current.setCallback(null);
            this.unscheduleDrawable(this.foreground);
         }

         this.foreground = drawable;
         if (drawable != null) {
            // ViewGroups skip their own drawing by default; clearing the flag makes draw run so
            // the foreground gets painted.
            this.setWillNotDraw(false);
            drawable.setCallback(this);
            if (drawable.isStateful()) {
               // Copies the current state right away; otherwise the drawable would keep its old
               // state until the view's state next changes.
               drawable.setState(this.getDrawableState());
            }

            if (this.foregroundGravity == Gravity.FILL) {
               drawable.getPadding(new Rect());
            }
         } else {
            this.setWillNotDraw(true);
         }

         // Relayout plus invalidate makes the new drawable appear, or the old one vanish, on the
         // next frame.
         this.requestLayout();
         this.invalidate();
      }
   }

   public void setForegroundGravity(int gravity) {
      if (this.foregroundGravity != gravity) {
         int adjusted = gravity;
         // Missing axes get defaults: 0 becomes START|TOP, and CENTER_HORIZONTAL keeps its
         // horizontal bits and gains TOP.
         if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            adjusted = gravity | Gravity.START;
         }

         gravity = adjusted;
         if ((adjusted & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity = adjusted | Gravity.TOP;
         }

         this.foregroundGravity = gravity;
         if (gravity == Gravity.FILL && this.foreground != null) {
            Rect padding = new Rect();
            this.foreground.getPadding(padding);
         }

         this.requestLayout();
      }

   }

   protected boolean verifyDrawable(Drawable drawable) {
      // Without this, invalidate and schedule calls coming from the foreground's callback would be
      // rejected.
      return super.verifyDrawable(drawable) || drawable == this.foreground;
   }
}

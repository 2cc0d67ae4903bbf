/*
 * Tests ForegroundLinearLayout. First it checks the foreground drawable and gravity read from XML
 * attributes. Then it swaps in a recording drawable with an intrinsic size of 10×20 and adds a
 * recording child. It sets a padding of 5, measures and lays out the layout at exactly 100×100,
 * and draws it to a bitmap canvas. The test asserts that the child draws before the foreground,
 * and pins the bounds the gravity gives the drawable.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.velvira.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLayoutTest {
    @Test
    public void drawsForegroundOverChildrenWithItsGravity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ForegroundLinearLayout layout = new ForegroundLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/empty_icon")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .addAttribute(R.attr.foregroundInsidePadding, "false")
                .build());
        // The drawable resource given in the attribute comes back as a BitmapDrawable.
        assertTrue(layout.getForeground() instanceof BitmapDrawable);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, layout.getForegroundGravity());

        // Shared by the child and the drawable, so its order is the order of drawing.
        final List<String> drawn = new ArrayList<>();
        layout.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) { drawn.add("child"); }
        }, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 30));
        // Fixed intrinsic size of 10 by 20, so placing it by gravity gives bounds that can be
        // checked.
        Drawable foreground = new Drawable() {
            public void draw(Canvas canvas) { drawn.add("foreground"); }
            public int getIntrinsicWidth() { return 10; }
            public int getIntrinsicHeight() { return 20; }
            public void setAlpha(int alpha) { }
            public void setColorFilter(ColorFilter filter) { }
            public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        layout.setForeground(foreground);
        layout.setPadding(5, 5, 5, 5);
        // EXACTLY 100 for both dimensions, whatever the children ask for.
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        layout.measure(exactly, exactly);
        layout.layout(0, 0, 100, 100);
        // A real bitmap-backed canvas, so draw runs its full pass.
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        // Child before foreground means the foreground is drawn over the children.
        assertEquals("[child, foreground]", drawn.toString());
        // These are bottom-right bounds inside the 5 px padding: right = 100 − 5 = 95, left = 95 −
        // 10 = 85, bottom = 95, top = 95 − 20 = 75.
        assertEquals(new Rect(85, 75, 95, 95), foreground.getBounds());
    }
}

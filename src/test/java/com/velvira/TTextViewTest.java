/*
 * Tests that TTextView loads the font named in its fontName attribute, and keeps the default
 * typeface when that font cannot be found. The first case reads the status view of the inflated
 * scan layout. The second builds a view whose attribute names a font that does not exist and
 * compares its typeface with a plain TextView's.
 */
package com.velvira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TTextViewTest {
    @Test
    public void showsNamedFontAndKeepsDefaultForMissingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_scan, null);
        TTextView status = root.findViewById(R.id.status);
        ShadowLegacyTypeface font = (ShadowLegacyTypeface) shadowOf(status.getTypeface());
        // The family name the shadow records is the asset path the font was loaded from.
        assertEquals("fonts/DejaVuSans.ttf", font.getFontDescription().getFamilyName());

        TTextView missing = new TTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "Missing.ttf").build());
        // A missing font leaves the same typeface as a plain TextView.
        assertEquals(new TextView(activity).getTypeface(), missing.getTypeface());
    }
}

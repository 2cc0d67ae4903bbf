/*
 * Text view that applies a typeface from the app's assets, named by the custom fontName attribute.
 * The constructor reads the attribute and loads the file under "fonts/".
 */
package com.velvira;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TTextView extends TextView {
    public TTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFontFromAttributes(context, attrs);
    }

    private void loadFontFromAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, StyleAttrs.FONT_ATTRS);
        // An unset attribute yields null, which builds the path "fonts/null".
        setFontFromAsset(context, values.getString(0));
        values.recycle();
    }

    public boolean setFontFromAsset(Context context, String fontName) {
        Typeface font;
        try {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        } catch (Exception e) {
            Logger2.logError("TextView", "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(font);
        return true;
    }
}

/*
 * Attribute arrays passed to obtainStyledAttributes by custom views.
 */
package com.velvira;

public final class StyleAttrs {
    //TextView attributes
    public static final int[] FONT_ATTRS = new int[] {
            R.attr.fontName
    };
}

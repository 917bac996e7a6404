/*
 * Reads theme values through static helpers. resolveThemeRes finds the style an attribute names.
 * getThemeStyle layers that style over a copy of the context's theme. The colour methods read one
 * attribute from a theme through getColor, each with its own fallback.
 */
package com.elvavex.iwanfals;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from theme overlays such as toolbar_theme.
 */
public class ThemeHelper {

    /**
     * The style resource an attribute of the context's theme points to, or 0 when the theme does
     * not set it.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final style and not an attribute
        // that points at it.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied on top, as an overlay is applied.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, so applying the style never
        // changes the activity's own theme.
        theme.setTo(context.getTheme());
        // true lets the style replace attributes the base theme already set.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The primary text colour of the theme, which stands out on its background.
     */
    public static int getContrastColor(Resources.Theme theme) {
        // The fixed default is used only when the theme lacks textColorPrimary.
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The active colour mixed half and half with the theme's colorPrimary, so it looks dimmer on
     * a colorPrimary background.
     */
    public static int tintedColor(Resources.Theme theme, int activeColor) {
        // With a ratio of 0.5 each channel is the average of the two colours; for example
        // 0xFFFFFFFF over a colorPrimary of 0xFF000000 gives 0xFF7F7F7F. When the theme has no
        // colorPrimary, the active colour is blended with itself and comes back unchanged.
        return ColorUtils.blendARGB(activeColor, getColor(theme, R.attr.colorPrimary, activeColor), 0.5f);
    }

    public static int resolveColor(Context context, int attr) {
        // Returns 0 when the attribute is not set in the theme.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        // Recycled only after the colour has been read: a recycled TypedArray must not be read
        // again.
        a.recycle();
        return color;
    }
}

/*
 * Static helpers: resolveAccent reads colorAccent from the context's theme through ThemeHelper,
 * and getAppName returns the application label that the PackageManager loads.
 */
package com.elvavex.iwanfals;

import android.content.Context;

/**
 * App-wide values read from the theme and the application info.
 */
public class AppResources {

    public static int resolveAccent(Context context) {
        return ThemeHelper.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label. The accent colour is not needed for the text.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

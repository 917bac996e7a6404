/*
 * Hides whatever ad container a screen passes to loadContentAd, skipping a null one; GONE rather
 * than INVISIBLE means the container also takes no layout space.
 */
package com.elvavex.iwanfals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: ad services are not part of this app, so it shows no ad. The ad
 * container is hidden, and refresh has nothing to reload.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}

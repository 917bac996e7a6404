/*
 * Gives the audio screens one shared onCreate and Up handling. The subclass supplies its layout
 * through setContentView and answers the abstract questions, and the base turns those answers into
 * an Up button. onCreate decides whether Up is shown and onOptionsItemSelected acts on it; both
 * depend on isParentReachable and on getParentClassName, which picks the first usable entry of
 * getParentClassNamesArray. Up starts the parent by class name and finishes this screen.
 */
package com.elvavex.iwanfals;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's content view, shows Up in the theme's action
 * bar when a parent from getParentClassNamesArray() is reachable, and takes Up back to that
 * parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ActivityHelper {
        /**
         * "material" is reachable from API 21 on, where the action bar shows the Up arrow.
         */
        public boolean isReachable(Context context, String feature) {
            // Any other feature string, and any device below API 21, gives false.
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before getSupportActionBar is asked, so the bar queried is the one in
        // place once the subclass's layout exists.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // All four checks must hold, so a reachable parent whose array yields no usable name shows
        // no arrow, matching onOptionsItemSelected, where the same null falls through.
        if (actionBar != null && isToolbarEnabled() && isParentReachable() && getParentClassName() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * For colours taken from a swatch: -1 means none. The action bar here has the theme's colours,
     * which the music controls already use (they tint themselves from toolbar_theme in onCreate),
     * so no swatch is made and the base does not call it.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * The stand-in AdManager loads no ad, so nothing delays a load and there is nothing to do
     * here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The subclass has inflated its own menu; the base adds no items, whatever the flag says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the home item goes to the
        // default handling below.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parentClassName = getParentClassName();
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
                // the screens above it instead of stacking a new copy; finish then closes this
                // screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class name in getParentClassNamesArray() other than this screen's own, or null.
     */
    private String getParentClassName() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                // Empty names and this screen's own name are skipped so Up never restarts the same
                // screen; for {null, "", own name, "P"} the result is "P".
                if (className != null && className.length() > 0 && !className.equals(getClass().getName())) {
                    return className;
                }
            }
        }
        return null;
    }
}

package com.evrazo.babk.music;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the title
 * and up-navigation on the action bar, and hands the theme's toolbar colour to
 * onToolbarSwatchReady once the screen is created.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs right after super.onCreate, so the views exist before the action bar is set up
        // and before the subclass's onCreate goes on.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar() is null when the theme has no action bar, and then neither up-navigation
        // nor hiding applies.
        if (actionBar != null) {
            // With the toolbar disabled the bar is hidden; otherwise the up arrow shows only when
            // a parent is reachable.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour is the theme's colorPrimary; -1 lets the screen take its text colours
        // from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    // sets the screen's views; called from onCreate before the subclass looks them up
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Called by the subclass after it has filled the menu. Nothing is added here; true shows it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int primaryColor, int baseToolbarColor) {
    }

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    // the app's activity class names (within the package) this screen may go up to
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    public static class NavigationHelper {
        /**
         * True when the activity names a parent class other than itself.
         */
        public boolean canNavigateUp(Activity activity, String theme) {
            // An activity not derived from this class never navigates up.
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parents != null) {
                    String self = activity.getClass().getName();
                    for (String name : parents) {
                        // Null and empty names are skipped, and so is a name that resolves to this
                        // activity's own class. For example, entry "Foo" is compared as
                        // getPackageName() + ".Foo".
                        if (name != null && name.length() > 0 && !self.equals(activity.getPackageName() + "." + name))
                            return true;
                    }
                }
            }
            // This is also false for a null array or one naming only this activity.
            return false;
        }
    }
}

package com.zalveto.bili;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's Toolbar the action
 * bar, shows the up arrow when a parent screen can be reached, and goes up by finishing.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go up to: one that its manifest entry names
     * as its parent activity.
     */
    public static class ParentChecker {
        /**
         * @param activity the activity asking
         * @param style    the app's navigation style; every style is answered the same way
         * @return true if the manifest names a parent activity for this activity
         */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the action bar's title.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes an options menu that the subclass has inflated.
     *
     * @param inflater  the inflater the menu was built with
     * @param menu      the menu
     * @param tintIcons not used by this base
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back to the screen below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads ads once the screen's content is showing. This base shows no ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's preferred background and text colors; -1 means no color. This base
     * has no use for them.
     */
    protected void onToolbarSwatchReady(int preferredBackgroundColor, int preferredTextColor) {
    }

    /**
     * Sets the activity's layout, which holds a Toolbar with the id toolbar when
     * isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    /**
     * The screen's title as analytics report it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as analytics report it, for example "Audio".
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the up arrow is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * True for a screen that shows the detail of one item of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the layout's Toolbar is made the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colors its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();
}

/*
 * Base for the app's screens. onCreate calls the subclass's setContentView hook, installs the
 * layout's toolbar as the support action bar and turns on the up arrow for detail or
 * parent-reachable screens. onPostCreate reads the toolbar's background colour and passes it to
 * onToolbarSwatchReady. A home press either finishes the screen or navigates up to the manifest
 * parent. Subclasses override the boolean hooks to change toolbar, up and colour behaviour. The
 * three-argument onCreateOptionsMenu trims the preferences item from their menus.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the content view through the setContentView() hook, puts the
 * layout's toolbar in place of the action bar, offers up navigation and hands the toolbar's
 * colour to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout, which holds a toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A detail screen goes up by finishing.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Loads the screen's ads again some time after it started; the ad stand-in has none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after the screen is built with the toolbar's colour, or -1 when it has none, and
     * the colour for its text and icons (-1: from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before findViewById, because the toolbar exists only once the layout
        // is set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When isToolbarEnabled returns false, or the layout has no R.id.toolbar, the theme's own
        // action bar stays and this method adds no up arrow.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The up arrow shows only for detail screens or when isParentReachable returns true;
            // both default to false.
            if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onRestoreInstanceState have finished, so the
        // subclass has built its screen before the swatch callback.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable background yields a colour. A gradient, an image or a missing
        // toolbar gives -1, and the second argument is always -1 here.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        // Falls back to the activity title when no support action bar was installed, for example
        // when the toolbar is disabled.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes the subclasses' menus: the preferences item stays only when asked for.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        // Always returns true, so the menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens, and screens whose manifest names no parent, simply finish, because
            // navigateUpFromSameTask needs a declared parent to build its up intent.
            if (isDetailActivity() || NavUtils.getParentActivityName(this) == null) {
                finish();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the manifest names a parent activity for the screen. The theme name is not
         * needed for that.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}

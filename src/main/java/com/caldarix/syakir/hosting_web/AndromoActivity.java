/*
 * Common base for the app's screens. onCreate has the subclass inflate its layout; when the
 * toolbar is enabled, it then installs the toolbar view as the support action bar and shows Up
 * only when isParentReachable() is true. onPostCreate later resolves the theme's primary colour
 * and the toolbar theme's text colour and passes both to onToolbarSwatchReady, so a subclass can
 * style views that already exist. Up in onOptionsItemSelected finishes the screen rather than
 * starting its parent. ParentChecker lets a subclass decide reachability by testing whether any
 * listed parent class loads.
 */
package com.caldarix.syakir.hosting_web;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A subclass supplies its layout through setContentView(), which must
 * hold a Toolbar with id toolbar when isToolbarEnabled() is true; that toolbar becomes the support
 * action bar, with Up shown when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Inflates the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may return to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Gets the toolbar's background and text colours; -1 stands for a colour the theme lacks. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below can find the toolbar.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            // A layout without the toolbar view leaves the screen without an action bar instead of
            // failing.
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so views it inflated there (such as a ViewStub's content)
     * exist when onToolbarSwatchReady sees them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled()) {
            // A zero result from resolveColor is passed on as -1, the value onToolbarSwatchReady
            // reads as a missing colour.
            int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (backgroundColor == 0) {
                backgroundColor = -1;
            }

            // The text colour stays -1 unless the theme names a toolbar_theme; a themed context
            // built from that theme then supplies the colour.
            int textColor = -1;
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }

            this.onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        // Both titles are set; without an action bar, only the activity title changes.
        this.setTitle(resId);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by a subclass's onCreateOptionsMenu after it inflated its own items with the given
     * inflater. This app adds no shared items, whatever withSharedItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean withSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen, which is still below this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up is handled here only when a parent is reachable; otherwise it falls through to the
        // framework, as every other item does.
        if (menuItem.getItemId() == android.R.id.home && this.isParentReachable()) {
            this.finish();
            // Returning true stops any other handler from acting on the same Up press.
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /** Hook for ads that load after the screen shows; the ad stand-in has nothing to do here. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether any of an activity's parent screens exists in this app. */
    public static class ParentChecker {
        /**
         * Returns true on the first non-empty name whose class loads, so one present parent is
         * enough. A null array, an array of only empty names, or names that all fail to load give
         * false.
         */
        public boolean isReachable(AndromoActivity activity, String flavour) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }

            for (String className : classNames) {
                if (className == null || className.length() == 0) {
                    continue;
                }

                try {
                    // Loading the class is the whole test; the Class object is discarded.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }

            return false;
        }
    }
}

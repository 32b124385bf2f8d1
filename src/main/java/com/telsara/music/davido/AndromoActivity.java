package com.telsara.music.davido;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, sets up
 * the toolbar, hands the toolbar's colours to onToolbarSwatchReady and loads the ad once the screen
 * is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    static class ParentChecker {

        /**
         * True when one of the activity's parent classes, other than the activity itself, exists
         * in the app. The navigation style is not consulted.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    try {
                        if (Activity.class.isAssignableFrom(Class.forName(prefix + name))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known: its background colour and the colour for
     * controls on it, -1 meaning the toolbar theme's text colour.
     */
    protected abstract void onToolbarSwatchReady(int color, int accentColor);

    public void onDelayedAdLoad() {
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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The menu is already inflated by the caller; commonItems asks for the app's shared items,
     * which this app has none of.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}

package com.cynelor.laguratihpurwasih;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, and offers the hooks each
 * screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's parent can be reached from it.
     */
    static class ActivityHelper {
        /**
         * True when the screen names a parent other than itself. The navigation style does not
         * change the answer.
         */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String self = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives this toolbar a swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}

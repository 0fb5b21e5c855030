package com.norridex.de.passaros.offline.bara;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content view hook, toolbar, up navigation to the parent screen and
 * retained instance.
 */
public abstract class AndromoActivity extends Activity {

    private Object lastCustomNonConfigurationInstance;

    /**
     * Tells whether a screen's parent (activity 000, the dashboard) is a screen of this app.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = false;
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        reachable = true;
                        break;
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastCustomNonConfigurationInstance = getLastNonConfigurationInstance();
        setContentView();
        ActionBar actionBar = getActionBar();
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
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            int color = getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true) ? value.data : -1;
            if (color != -1 && getActionBar() != null) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(color));
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    /** Called once the toolbar's colour is known; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int recommendedTextColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return lastCustomNonConfigurationInstance;
    }
}

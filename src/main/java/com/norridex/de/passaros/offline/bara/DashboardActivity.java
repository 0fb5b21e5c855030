/*
 * Fixes AndromoActivity's hooks for the top screen: toolbar on, no custom window color, not a
 * detail screen, no reachable parent, and the analytics type "Dashboard".
 */
package com.norridex.de.passaros.offline.bara;

/**
 * Base of the dashboard: the top screen, with no parent.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * An empty array rather than null, matching isParentReachable's false.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}

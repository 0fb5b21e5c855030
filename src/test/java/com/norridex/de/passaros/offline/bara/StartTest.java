/*
 * Starts the app's dashboard under Robolectric and gives other tests a user's route to a screen:
 * entryIndex finds a class name in the dashboard's item array, and pick clicks that row and
 * returns the intent it started. The tests check that the title and item arrays match the list and
 * name only classes that exist, and that the store link follows MarketHelper.store. That field is
 * static, so resetStore puts it back to "google" after every test to keep the Amazon case from
 * leaking into later ones.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void resetStore() {
        MarketHelper.store = "google";
    }

    static MainActivity startDashboard() {
        // setup() runs create, start, post-create, resume and visible, so the list is filled
        // before anyone reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int entryIndex(MainActivity dashboard, String className) {
        // pick uses the position of the class name in this array as the list row, so the array
        // order must match the rows.
        String[] items = dashboard.getResources().getStringArray(R.array.activity_000_items);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(className)) {
                return i;
            }
        }
        // Throws rather than returning -1, so a screen missing from the dashboard fails with its
        // name.
        throw new AssertionError("not listed: " + className);
    }

    /** Picks the dashboard entry that opens the given class and returns the intent it started. */
    static Intent pick(MainActivity dashboard, String className) {
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        int index = entryIndex(dashboard, className);
        // A row view is built for the click because performItemClick hands it to the listener; the
        // index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        ShadowLooper.idleMainLooper();
        // Null if the click started no activity.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void appStartsAndDashboardListsEntries() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        MainActivity dashboard = startDashboard();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (String title : titles) {
            System.out.println("dashboard: " + title);
        }
        String[] items = dashboard.getResources().getStringArray(R.array.activity_000_items);
        assertEquals(titles.length, items.length);
        // The dashboard must hold exactly 25 entries; adding or removing one means updating this
        // count.
        assertEquals(25, items.length);
        for (String className : items) {
            try {
                // Each listed name must load as a class, so an entry for a screen that isn't built
                // fails here.
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("the dashboard lists a screen that isn't built: " + className);
            }
        }
    }

    @Test
    public void storeLinkStartsMarketIntent() {
        Intent intent = pick(startDashboard(), Market143208.class.getName());
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The default store opens a market details link for the app's package.
        assertEquals("market://details?id=com.norridex.de.passaros.offline.bara", intent.getDataString());
    }

    @Test
    public void amazonStoreOpensItsOwnLink() {
        MarketHelper.store = "amazon";
        Intent intent = pick(startDashboard(), Market143208.class.getName());
        assertEquals("amzn://apps/com.norridex.de.passaros.offline.bara", intent.getDataString());
    }
}

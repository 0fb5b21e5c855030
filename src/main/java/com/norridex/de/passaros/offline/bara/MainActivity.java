/*
 * Fills the dashboard list from activity_000_titles and, on a tap, takes the class name at the
 * same position in activity_000_items: the store entry runs Market143208's intent, and any other
 * name is started as an activity of this app.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the dashboard (activity 000) lists the audio screens and the store link and
 * opens the one picked.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        // This activity is the click listener, so taps reach onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are matched by position, so a title beyond the end of the items array
        // throws here.
        String className = getResources().getStringArray(R.array.activity_000_items)[position];
        if (className.equals(Market143208.class.getName())) {
            new Market143208().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}

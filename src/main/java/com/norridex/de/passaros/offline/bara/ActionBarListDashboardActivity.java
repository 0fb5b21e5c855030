/*
 * Abstract dashboard activity base that also listens for list item clicks.
 */
package com.norridex.de.passaros.offline.bara;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}

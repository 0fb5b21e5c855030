// Stand-in for the support library's MenuItemCompat under its shrunk name: the refresh item's
// spinner shown (b) and removed (a) as its action view, handed on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

import com.norridex.de.passaros.offline.bara.R;

public final class g {

    private g() {
    }

    /** Removes the spinner. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Shows the spinner. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}

// Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose
// shrunk hook a() (onCreatePreferences) is called when it is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Creates the preferences. */
    public abstract void a();
}

/*
 * Preference fragment with a public no-argument constructor and an empty final override of a.
 */
package com.norridex.de.passaros.offline.bara;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  public AndromoPreferencesFragment() {
    super();
  }

  @Override
  public final void a() {
  }
} // class AndromoPreferencesFragment

package com.welronor.com;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty body, so nothing is done there.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
	}
}

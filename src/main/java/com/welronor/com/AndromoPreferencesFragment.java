package com.welronor.com;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences with an empty body, so nothing is done there.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}

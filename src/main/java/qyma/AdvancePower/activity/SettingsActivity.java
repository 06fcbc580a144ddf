/*
 * Settings screen: preferences loaded from the resource are stored in the default shared
 * preferences, which MainActivity reads on resume. Finishing on stop removes it from the back
 * stack.
 */
package qyma.AdvancePower.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import qyma.AdvancePower.R;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
}

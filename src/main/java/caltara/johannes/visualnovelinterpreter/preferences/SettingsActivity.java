/*
 * Places SettingsFragment over the content area and, only while in front, listens on the default
 * SharedPreferences that the fragment writes.
 */
package caltara.johannes.visualnovelinterpreter.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import caltara.johannes.visualnovelinterpreter.SystemMode;

/**
 * Shows SettingsFragment. Every change is handed to SystemMode at once, so a running game takes it.
 */
public class SettingsActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the listener is attached only while
        // this screen is visible.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored; all preferences are reread on each change.
        SystemMode.UpdatePreferences(sharedPreferences);
    }
}

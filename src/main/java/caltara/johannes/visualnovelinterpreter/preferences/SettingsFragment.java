package caltara.johannes.visualnovelinterpreter.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //load preferences from xml
        addPreferencesFromResource(R.xml.preferences_grouped);

        // get reference to clear settings button
        Preference reset = findPreference("pref_reset");
        // findPreference returns null if the XML lacks "pref_reset", which would throw here.
        reset.setOnPreferenceClickListener(this);
    }

    // on click listener for preferences
    @Override
    public boolean onPreferenceClick(Preference preference) {

        // only the reset preference uses this listener
        ResetSettings();

        // return true to say that we handled the click
        return true;
    }

    // clears settings and color preferences
    private void ResetSettings(){
        // clear default (normal) sharedpreferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit() is synchronous, so the cleared values are in place before UpdatePreferences
        // reads them.
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();

        // update default preferences
        SystemMode.UpdatePreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));

        // clear color preferences sharedpreferences
        editor = getActivity().getSharedPreferences(getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).edit();
        // Colors live in a separate file, so clearing the default preferences leaves them
        // untouched. Once this file is empty, the color dialog falls back to its built-in
        // defaults.
        editor.clear();
        editor.commit();

        // update colors from the cleared color preferences
        SystemMode.UpdateColorPrefereces(getActivity());



        // create confirmation toast
        Context context = getActivity();
        CharSequence text = "Settings restored";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

}

/*
 * Robolectric tests of the settings screen, checking that each change lands both in the stored
 * preferences and in SystemMode's static fields. Find locates a preference's row in the list, and
 * Click taps that row and runs what the tap posted. RestoreDefaults clears the default preferences
 * and reloads SystemMode after every test.
 */
package caltara.johannes.visualnovelinterpreter.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
    private final SharedPreferences colors = settings.getSharedPreferences(settings.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE);

    /** Position of the preference in the settings list. */
    private int Find(String key) {
        // Idling first lets the preference fragment fill its list before rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Counts up until the adapter item is the same Preference object the fragment returns for
        // the key.
        for (int i = 0; ; i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
                return i;
    }

    private void Click(String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        list.performItemClick(null, Find(key), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void RestoreDefaults() {
        preferences.edit().clear().commit();
        SystemMode.UpdatePreferences(preferences);
        SystemMode.UpdateColorPrefereces(settings);
    }

    @Test
    public void choosingAPrivacyModeReachesSystemMode() {
        Click("pref_privacyMode");
        // Item 1 of the privacy list is expected to select HIDE_BACKGROUNDS.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemMode.PrivacyMode.HIDE_BACKGROUNDS, SystemMode.PRIVACY_MODE);
    }

    @Test
    public void movingTheTextSizeBarStoresTheSize() {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // ListView only has child views for visible rows, so the position is offset by the first
        // visible one.
        SeekBar bar = (SeekBar) list.getChildAt(Find("textSize") - list.getFirstVisiblePosition()).findViewById(R.id.preference_seekbar);
        // One right-arrow press raises the size to 22, two above the 20 the reset test expects as
        // the default.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(22, preferences.getInt("textSize", 0));
        assertEquals(22, SystemMode.TEXT_SIZE);
    }

    @Test
    public void resetClearsBothFilesAndRestoresTheDefaults() {
        // Stores non-default values in both files and loads the colour into SystemMode so the
        // reset has something to undo.
        preferences.edit().putInt("textSize", 35).putString("pref_privacyMode", "4").commit();
        colors.edit().putInt("pref_textColor", Color.RED).commit();
        SystemMode.UpdateColorPrefereces(settings);

        Click("pref_reset");
        assertTrue(preferences.getAll().isEmpty() && colors.getAll().isEmpty());
        assertEquals(20, SystemMode.TEXT_SIZE);
        assertEquals(SystemMode.PrivacyMode.SHOW_ALL, SystemMode.PRIVACY_MODE);
        assertEquals(Color.WHITE, SystemMode.TEXT_COLOR);
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aColourEntryOpensThePickerForItsKey() {
        Click("pref_textColor");
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ColorPickerDialogActivity.class.getName(), picker.getComponent().getClassName());
        // The picker learns which key to save under from the ORIGIN extra.
        assertEquals("pref_textColor", picker.getStringExtra("ORIGIN"));
    }
}

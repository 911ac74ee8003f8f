/*
 * Robolectric tests of the colour picker opened for the text colour key. A typed hex value is
 * saved under the origin key, six digits give full alpha, and non-hex text is undone. Each test
 * gets a fresh picker from the field initialisers.
 */
package caltara.johannes.visualnovelinterpreter.preferences;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private final ColorPickerDialogActivity picker = Robolectric.buildActivity(ColorPickerDialogActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ColorPickerDialogActivity.class).putExtra("ORIGIN", "pref_textColor")).setup().get();
    private final EditText input = (EditText) picker.findViewById(R.id.color_input);

    @After
    public void RestoreColours() {
        // Clears the colour file and reloads SystemMode's static colours so a saved value does not
        // carry into later tests.
        picker.getSharedPreferences(picker.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).edit().clear().commit();
        SystemMode.UpdateColorPrefereces(picker);
    }

    @Test
    public void savesATypedHexColourUnderItsOrigin() {
        input.requestFocus();
        input.setText("80112233");
        // The view after the input holds the buttons; its second child saves and closes the
        // picker.
        ViewGroup form = (ViewGroup) input.getParent();
        ((ViewGroup) form.getChildAt(form.indexOfChild(input) + 1)).getChildAt(1).performClick();

        int saved = picker.getSharedPreferences(picker.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).getInt("pref_textColor", 0);
        // Eight digits read as alpha, red, green, blue: 0x80 alpha, then 0x11, 0x22 and 0x33.
        assertEquals(0x80112233, saved);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void sixHexDigitsGiveAnOpaqueColour() {
        // Focus is taken first so the clearFocus below is a real loss of focus, which is when the
        // typed text is applied.
        input.requestFocus();
        input.setText("#00ff00");
        input.clearFocus();
        assertEquals(0xFF00FF00, ((ColorPicker) picker.findViewById(R.id.picker)).getColor());
    }

    @Test
    public void textThatIsNotHexRevertsWhenTheFieldLosesFocus() {
        String shown = input.getText().toString();
        input.requestFocus();
        input.setText("red");
        input.clearFocus();
        assertEquals(shown, input.getText().toString());
    }
}

/*
 * Edits one colour preference, whose key arrives as the "ORIGIN" intent extra, through a colour
 * wheel with four linked bars and a hex text field. onCreate loads the stored colour, or a per-key
 * default, into the picker. After that, each picker change rewrites the text field, and leaving
 * the field parses its text back into the picker through saveInputState. onSave writes the picker
 * colour under the same key in the app's private preferences file, refreshes SystemMode's colours
 * and closes; onCancel closes without writing.
 */
package caltara.johannes.visualnovelinterpreter.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import java.util.regex.Pattern;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;

public class ColorPickerDialogActivity extends Activity {
    ColorPicker picker;
    SVBar svBar;
    OpacityBar opacityBar;
    SaturationBar saturationBar;
    ValueBar valueBar;
    EditText textInput;
    /**
     * Preference key being edited, used both to read the starting colour and to save.
     * GetDefaultValue switches on it, so it must be non-null.
     */
    String origin;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_dialog);

        origin = getIntent().getStringExtra("ORIGIN");
        picker = (ColorPicker) findViewById(R.id.picker);
        svBar = (SVBar) findViewById(R.id.svbar);
        opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
        saturationBar = (SaturationBar) findViewById(R.id.saturationbar);
        valueBar = (ValueBar) findViewById(R.id.valuebar);
        textInput = (EditText) findViewById(R.id.color_input);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_file), MODE_PRIVATE);
        picker.setColor(sharedPreferences.getInt(origin, GetDefaultValue(origin)));
        // Marks the loaded colour as the old centre colour, so the picker can show the original
        // next to the new choice.
        picker.setOldCenterColor(picker.getColor());
        // Integer.toHexString writes no leading zeros: 0x78000000 shows as "78000000", but an
        // alpha below 0x10 gives fewer than 8 digits.
        textInput.setText(Integer.toHexString(picker.getColor()));

        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                System.out.println("clicked, focus is: "+ hasFocus);
                // Typed text is applied only when the field loses focus, and the soft keyboard is
                // hidden then.
                if(!hasFocus)
                {
                    saveInputState();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                }
            }
        });

        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                System.out.println("color changed");
                textInput.setText(Integer.toHexString(picker.getColor()));
                // Puts the cursor at the end of the rewritten text.
                textInput.setSelection(textInput.length());
            }
        });

        // Phones are locked to portrait; tablets keep any orientation.
        if(!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void onSave(View view){
        /*
        * save color to shared preferences
        *
        * */
        if(textInput.hasFocus())
        saveInputState();

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_file), MODE_PRIVATE);
        // Written before SystemMode.UpdateColorPrefereces runs, so the refresh comes after the new
        // value is stored.
        sharedPreferences.edit().putInt(origin, picker.getColor()).commit();

        SystemMode.UpdateColorPrefereces(this);

        finish();
    }

    public void saveInputState()
    {
        String inputColor = textInput.getText().toString();
        System.out.println("focus changed");
        // Accepts exactly 8 (AARRGGBB) or 6 hex digits, with an optional leading '#'. Six digits
        // are an opaque RGB colour, e.g. "ff0000" becomes 0xFFFF0000.
        if(Pattern.matches("#?[A-Fa-f0-9]{8}|#?[A-Fa-f0-9]{6}", inputColor))
        {
            try{
                String hex = inputColor.replace("#", "");
                // Parsed as a long because "ff0000ff" exceeds Integer.MAX_VALUE; the int cast
                // keeps the low 32 bits, giving 0xFF0000FF.
                picker.setColor((int)Long.parseLong(hex.length() == 6 ? "FF" + hex : hex, 16));
            }catch(NumberFormatException e){
                picker.setColor(Color.WHITE);
            }
        }
        else
        {
            // Text that fails the pattern, such as "red", is replaced by the picker's current
            // colour.
            textInput.setText(Integer.toHexString(picker.getColor()));
        }
    }

    public void onCancel(View view){finish();}

    /**
     * White is returned for the text colour and text history keys; every other key, listed or not,
     * gets 0x78000000.
     */
    private int GetDefaultValue(String origin){
        int value = Color.WHITE;
        switch (origin){
            case "pref_textColor":
            case "text_history_color": break;
            case "pref_textboxTransparency": value = 0x78000000; break;
            case "pref_choiceBoxColor": value = 0x78000000; break;
            default: value = 0x78000000; break;
        }

        return value;
    }
}

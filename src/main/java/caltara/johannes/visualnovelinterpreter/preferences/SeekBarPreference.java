/*
 * Holds an int that the user sets by dragging a SeekBar in the preference's own layout. The
 * constructor takes the max, onSetInitialValue picks the stored or XML default value, onBindView
 * pushes both into the bar each time the view is bound, and only moves made by the user are
 * written back.
 */
package caltara.johannes.visualnovelinterpreter.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import caltara.johannes.visualnovelinterpreter.R;

/**
 * An int preference set with a SeekBar. Its max is android:max, its default android:defaultValue.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int max, value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read straight from the android namespace attribute; 100 when absent.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A preference with no android:defaultValue starts at 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.preference_seekbar);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in onBindView also reports a change, with fromUser false, so binding does
        // not rewrite the stored value.
        if (fromUser) {
            value = progress;
            persistInt(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

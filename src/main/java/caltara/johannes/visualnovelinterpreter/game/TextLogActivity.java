/*
 * Shows the game's accumulated text history in a scrollable log and lets the reader change its
 * font size and color. onCreate pulls the history from SystemMode.GAME, restores the saved size
 * offset from shared preferences and registers a global layout listener that keeps scrolling the
 * log to its end. The seek bar previews a new size on a separate view while it is dragged and
 * applies it to the log when the drag stops; onBackPressed saves the offset. Text color is read
 * again in every onResume, so a color chosen in the color picker shows on return. Music and sound
 * pause in onStop unless the activity is leaving through back, and resume in onResume.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.preferences.ColorPickerDialogActivity;

public class TextLogActivity extends ActionBarActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private ScrollView scrollView;
    private TextView textView, previewFontSize;
    /**
     * Displayed size equals seek bar progress plus 10; the preference stores only the offset (the
     * progress).
     */
    private int textSize;
    private SeekBar sb;
    /**
     * Set only in onBackPressed, so onStop can tell leaving through back, where audio keeps
     * playing, from being covered or backgrounded, where it pauses.
     */
    private boolean aboutToFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_log);

        ArrayList<String> history = SystemMode.GAME.GetTextHistory();

        scrollView = (ScrollView) findViewById(R.id.text_history_scrollView);
        textView = (TextView) findViewById(R.id.text_log_TextView);
        previewFontSize = (TextView) findViewById(R.id.preview_font_size);
        sb = (SeekBar) findViewById(R.id.text_history_font_size_seekbar);
        final TextView fontSizeTV = (TextView) findViewById(R.id.text_history_font_size_textview);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences_file), MODE_PRIVATE);
        // Stored offset defaults to 6, which the next line turns into size 16, with the seek bar
        // at 6.
        textSize = prefs.getInt("text_history_fontSize", 6);
        textSize += 10;
        textView.setTextSize(textSize);
        sb.setProgress(textSize - 10);
        fontSizeTV.setText(Integer.toString(textSize));

        ViewTreeObserver vto = findViewById(R.id.mainLayout).getViewTreeObserver();
        // The listener stays registered, so later layout passes, such as those after a text size
        // change or a clear, also scroll to the bottom.
        vto.addOnGlobalLayoutListener(this);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives size 10, so the font can never be smaller than 10.
                textSize = progress + 10;
                previewFontSize.setTextSize(textSize);
                fontSizeTV.setText(Integer.toString(textSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The log itself changes size only here, at the end of a drag; while dragging only
                // the preview view changes.
                textView.setTextSize(textSize);
            }
        });

        // Each history entry becomes its own line in the log.
        for (String s : history)
            textView.append(s + "\n");
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences_file), MODE_PRIVATE);
        // Stores the raw progress so that onCreate's +10 restores the same size; leaving any other
        // way than back does not save a changed size.
        prefs.edit().putInt("text_history_fontSize", sb.getProgress()).commit();

        aboutToFinish = true;
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!aboutToFinish) {
            MusicManager.PauseMusic();
            MusicManager.PauseSound();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences_file), MODE_PRIVATE);
        // White is used when no color has been stored yet.
        textView.setTextColor(prefs.getInt("text_history_color", Color.WHITE));
        MusicManager.ResumeMusic();
        MusicManager.ResumeSound();
    }

    public void onTextColorClicked(View view) {
        Intent i = new Intent(this, ColorPickerDialogActivity.class);
        // Passes the preference key that onResume reads the color from.
        i.putExtra("ORIGIN", "text_history_color");
        startActivity(i);
    }

    public void onToBottomClicked(View view) {
        // Targets the height of the scroll view's only child, the end of the content.
        scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight());
    }

    public void onToTopClicked(View view) {
        scrollView.smoothScrollTo(0, 0);
    }

    public void onClearLog(View view) {
        textView.setText("");
        // Empties the game's buffer as well as the view, so reopening the log starts empty.
        SystemMode.GAME.ClearTextBuffer();
    }

    @Override
    public void onGlobalLayout() {
        onToBottomClicked(scrollView);
    }
}

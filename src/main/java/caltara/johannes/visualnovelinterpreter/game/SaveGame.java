/*
 * Builds one row per slot at runtime, each with a screenshot and a label read from the app's files
 * folder, from names made of the game name, ".save" and the slot number with .jpg and .vne
 * endings. Every row gets a SaveClickListener holding its slot, this activity and the mode.
 * RequestSaveGame asks before overwriting a slot whose .vne exists and then saves through
 * SystemMode.QuickSave. LoadGame refuses a slot without one and otherwise hands it to
 * VariableStore.LoadGame. Both close this screen once done, returning to the game.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.listeners.SaveClickListener;

/**
 * Lists the save slots of the current game with screenshot and date. SAVE_MODE decides whether a
 * click saves into a slot or loads from it.
 */
public class SaveGame extends ActionBarActivity {

    private static final int SLOT_COUNT = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_game);

        // Without the extra the screen loads.
        boolean saveMode = getIntent().getBooleanExtra("SAVE_MODE", false);
        setTitle(saveMode ? R.string.save : R.string.load);
        LinearLayout parent = (LinearLayout) findViewById(R.id.save_slots_parent);

        for (int slot = 1; slot <= SLOT_COUNT; slot++) {
            // E.g. game "game", slot 3 gives "game.save3".
            String stem = SystemMode.CURRENTGAME + ".save" + slot;

            ImageView screenshot = new ImageView(this);
            screenshot.setLayoutParams(new LinearLayout.LayoutParams(HelperMethods.ConvertDpToPx(128, this), HelperMethods.ConvertDpToPx(96, this)));
            // decodeFile returns null for a missing or unreadable file, leaving an empty slot's
            // image blank.
            screenshot.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/" + stem + ".jpg"));

            // The first line of a save holds its date
            ArrayList<String> contents = VariableStore.GetSaveFileContents(stem + ".vne");
            TextView description = new TextView(this);
            // A missing or empty save reads as "Empty".
            description.setText("Slot " + slot + ": " + (contents != null && !contents.isEmpty() ? contents.get(0) : "Empty"));
            description.setPadding(HelperMethods.ConvertDpToPx(10, this), 0, 0, 0);

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Raw pixels here, unlike the dp-converted sizes above.
            row.setPadding(0, 10, 0, 10);
            row.setClickable(true);
            row.setOnClickListener(new SaveClickListener(slot, this, saveMode));
            row.addView(screenshot);
            row.addView(description);
            parent.addView(row);
        }
    }

    public void RequestSaveGame(final int slot) {
        // Only the .vne decides whether a slot is taken; a screenshot alone does not.
        if (HelperMethods.ApplicationFileExists(SystemMode.CURRENTGAME + ".save" + slot + ".vne")) {
            new AlertDialog.Builder(this).setTitle("Overwrite")
                    .setMessage("Slot " + slot + " holds a save. Overwrite it?")
                    .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Saving waits for the confirmation; Cancel leaves the list open.
                            Save(slot);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else
            Save(slot);
    }

    private void Save(int slot) {
        SystemMode.QuickSave(slot);
        finish();
    }

    public void LoadGame(int slot) {
        if (!HelperMethods.ApplicationFileExists(SystemMode.CURRENTGAME + ".save" + slot + ".vne")) {
            Toast.makeText(this, "Slot " + slot + " is empty", Toast.LENGTH_SHORT).show();
        } else {
            VariableStore.LoadGame(slot);
            finish();
        }
    }
}

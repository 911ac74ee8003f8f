package caltara.johannes.visualnovelinterpreter.lobby;

import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.TestGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFinderTest {

    private final DirectoryFinderActivity finder = Robolectric.buildActivity(DirectoryFinderActivity.class).setup().get();

    private String SavedPath() {
        return finder.getSharedPreferences(finder.getString(R.string.directory_preference_file), Context.MODE_PRIVATE)
                .getString("NOVEL_SEARCH_PATH", null);
    }

    @Test
    public void typedPathsThatAreMissingOrEmptyGetTheirMessages() {
        EditText path = (EditText) finder.findViewById(R.id.current_directory_editText);
        TextView error = (TextView) finder.findViewById(R.id.directory_error_textView);
        path.setText("/no/such/folder");
        assertEquals("/no/such/folder is not a valid directory!", error.getText().toString());
        path.setText("");
        assertEquals("Could not find any visual novels!", error.getText().toString());
    }

    @Test
    public void searchFindsTheFolderHoldingAGameAndSavesIt() throws Exception {
        File novels = new File(Environment.getExternalStorageDirectory(), "vnds/novels");
        TestGames.MakeGame(novels, "game", "Game", Collections.singletonMap("main.scr", "text hi"));

        finder.findViewById(R.id.changeDirectoryButton).performClick();
        TestGames.WaitFor(finder::isFinishing);
        assertEquals(novels.getPath(), SavedPath());
    }

    @Test
    public void selectSavesATypedExistingPath() throws Exception {
        String folder = Files.createTempDirectory("novels").toFile().getPath();
        ((EditText) finder.findViewById(R.id.current_directory_editText)).setText(folder);

        finder.findViewById(R.id.selectDirectoryButton).performClick();
        assertEquals(folder, SavedPath());
        assertTrue(finder.isFinishing());
    }
}

/*
 * Robolectric tests of the screen that picks the folder games are searched in. Typed paths are
 * checked as they change, the search button scans external storage, and the select button stores a
 * typed folder. Results are read back from the NOVEL_SEARCH_PATH entry in the directory preference
 * file. JUnit makes a new instance per test, so each test gets its own activity from the field
 * initialisers.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.TestGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFinderTest {

    private final ActivityController<DirectoryFinderActivity> controller = Robolectric.buildActivity(DirectoryFinderActivity.class).setup();
    private final DirectoryFinderActivity finder = controller.get();

    private String SavedPath() {
        // Returns null when no path has been stored yet.
        return finder.getSharedPreferences(finder.getString(R.string.directory_preference_file), Context.MODE_PRIVATE)
                .getString("NOVEL_SEARCH_PATH", null);
    }

    @Test
    public void typedPathsThatAreMissingOrEmptyGetTheirMessages() {
        EditText path = (EditText) finder.findViewById(R.id.current_directory_editText);
        TextView error = (TextView) finder.findViewById(R.id.directory_error_textView);
        // Messages are asserted straight after setText with no looper idle, so the check has to
        // run as the text changes.
        path.setText("/no/such/folder");
        assertEquals("/no/such/folder is not a valid directory!", error.getText().toString());
        // Empty text gets the same message the search shows when it finds nothing.
        path.setText("");
        assertEquals("Could not find any visual novels!", error.getText().toString());
    }

    @Test
    public void searchFindsTheFolderHoldingAGameAndSavesIt() throws Exception {
        File novels = new File(Environment.getExternalStorageDirectory(), "vnds/novels");
        TestGames.MakeGame(novels, "game", "Game", Collections.singletonMap("main.scr", "text hi"));

        finder.findViewById(R.id.changeDirectoryButton).performClick();
        TestGames.WaitFor(finder::isFinishing);
        // The stored path is the novels folder that holds the game folder, not the game folder
        // itself.
        assertEquals(novels.getPath(), SavedPath());
    }

    @Test
    public void searchOnUnreadableStorageFindsNothing() {
        // Pointing external storage at a missing path leaves the search nothing to find.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/such/storage"));
        finder.findViewById(R.id.changeDirectoryButton).performClick();
        TextView error = (TextView) finder.findViewById(R.id.directory_error_textView);
        TestGames.WaitFor(() -> error.getText().toString().equals("Could not find any visual novels!"));
    }

    @Test
    public void aRotationDuringASearchLeavesOneWorkingFinder() throws Exception {
        TestGames.MakeGame(new File(Environment.getExternalStorageDirectory(), "novels"), "game", "Game", Collections.singletonMap("main.scr", "text hi"));
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the search is still pending when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        finder.findViewById(R.id.changeDirectoryButton).performClick();
        View searching = finder.findViewById(R.id.auto_directory_loading);
        DirectoryFinderActivity rotated = controller.recreate().get();
        // The search runs only now, after the rotation; the test waits for the first instance's
        // loading view to hide.
        tasks.get(0).run();
        TestGames.WaitFor(() -> searching.getVisibility() == View.INVISIBLE);

        String folder = Files.createTempDirectory("novels").toFile().getPath();
        ((EditText) rotated.findViewById(R.id.current_directory_editText)).setText(folder);
        // The recreated activity must still save a typed path, so the finder left after the
        // rotation works.
        rotated.findViewById(R.id.selectDirectoryButton).performClick();
        assertEquals(folder, SavedPath());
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

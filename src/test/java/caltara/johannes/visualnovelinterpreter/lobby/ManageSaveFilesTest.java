/*
 * Robolectric tests of the save-file manager. They check which files in the app's files folder it
 * lists as checkboxes, the select-all control, and deleting checked entries. StartWith writes
 * one-byte files with the given names, then sets up the activity, and ForgetContext clears the
 * shared context after each test.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.TestGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManageSaveFilesTest {

    private ManageSaveFiles StartWith(String... names) throws Exception {
        // As Lobby.onCreate does.
        Context app = RuntimeEnvironment.getApplication();
        SystemMode.GAMECONEXT = app;
        for (String name : names)
            TestGames.Write(new File(app.getFilesDir(), name), new byte[]{1});
        return Robolectric.buildActivity(ManageSaveFiles.class).setup().get();
    }

    @After
    public void ForgetContext() {
        // GAMECONEXT is static, so it is reset here to keep one test's context from reaching the
        // next.
        SystemMode.GAMECONEXT = null;
    }

    @Test
    public void listsEveryFileButScreenshotsAndSelectAllChecksThem() throws Exception {
        // The first child of the top row is then clicked, which is expected to act as select all.
        ManageSaveFiles screen = StartWith("g.save1.vne", "g.save1.jpg", "g.global.vne");
        ((ViewGroup) screen.findViewById(R.id.manage_save_files_top_parent)).getChildAt(0).performClick();

        ViewGroup list = (ViewGroup) screen.findViewById(R.id.manage_save_files_scroll_parent);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView box = (CheckedTextView) list.getChildAt(i);
            assertTrue(box.isChecked());
            shown.add(box.getText().toString());
        }
        // Compared as sets, so the order of entries does not matter.
        assertEquals(new HashSet<>(Arrays.asList("g.save1.vne", "g.global.vne")), shown);
    }

    @Test
    public void deleteRemovesACheckedSaveWithItsScreenshotOnly() throws Exception {
        ManageSaveFiles screen = StartWith("g.save1.vne", "g.save1.jpg", "g.save2.vne", "g.save2.jpg");
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.manage_save_files_scroll_parent);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckedTextView) list.getChildAt(i)).getText().toString().equals("g.save1.vne"))
                list.getChildAt(i).performClick();

        ((ViewGroup) screen.findViewById(R.id.manage_save_files_bottom_parent)).getChildAt(0).performClick();
        // The bottom row's first child deletes what is checked: g.save1.jpg, though never listed,
        // goes with its .vne, the save2 pair stays, and the screen closes.
        assertEquals(new HashSet<>(Arrays.asList("g.save2.vne", "g.save2.jpg")), new HashSet<>(Arrays.asList(screen.getFilesDir().list())));
        assertTrue(screen.isFinishing());
    }
}

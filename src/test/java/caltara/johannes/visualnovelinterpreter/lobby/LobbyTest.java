/*
 * Robolectric tests of the lobby, which lists the games found under the saved search path. They
 * cover the game cards and their play time, the prompt shown when no path is saved, the hand-off
 * to the directory finder when the path holds no games, and the help screen. Games and paths are
 * prepared with TestGames before the lobby is set up. Later changes are picked up through the
 * refresh menu item.
 */
package caltara.johannes.visualnovelinterpreter.lobby;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.TestGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    @Test
    public void showsACardForEachGameAndNoneForAnIncompleteOrEmptyFolder() throws Exception {
        File novels = Files.createTempDirectory("novels").toFile();
        TestGames.MakeGame(novels, "first", "The First Game", Collections.singletonMap("main.scr", "text hi"));
        File broken = TestGames.MakeGame(novels, "broken", "Broken", Collections.singletonMap("main.scr", "text hi"));
        // Deleting sound.zip leaves this game incomplete, so it must get no card.
        new File(broken, "sound.zip").delete();
        TestGames.SetSearchPath(novels.getPath());

        Lobby lobby = Robolectric.setupActivity(Lobby.class);
        // Written after setup, so the refresh below is what makes the lobby read it.
        TestGames.Write(new File(lobby.getFilesDir(), "first.global.vne"), "3725\n".getBytes());
        shadowOf(lobby).clickMenuItem(R.id.refresh_action);

        LinearLayout cards = (LinearLayout) lobby.findViewById(R.id.gameViewParent);
        assertEquals(1, cards.getChildCount());
        LinearLayout card = (LinearLayout) cards.getChildAt(0);
        assertEquals("The First Game", ((TextView) card.getChildAt(1)).getText().toString());
        // The stored 3725 seconds are 1 hour (3600), 2 minutes (120) and 5 seconds.
        assertEquals("Play Time: 01:02:05", ((TextView) card.getChildAt(2)).getText().toString());

        // An empty play-time file must show zero rather than fail.
        TestGames.Write(new File(lobby.getFilesDir(), "first.global.vne"), new byte[0]);
        shadowOf(lobby).clickMenuItem(R.id.refresh_action);
        assertEquals("Play Time: 00:00:00", ((TextView) ((LinearLayout) cards.getChildAt(0)).getChildAt(2)).getText().toString());
        TestGames.SetSearchPath(Files.createTempDirectory("empty").toFile().getPath());
        shadowOf(lobby).clickMenuItem(R.id.refresh_action);
        assertEquals(0, cards.getChildCount());
    }

    @Test
    public void withoutASavedPathAsksForADirectory() {
        // Robolectric starts each test with empty preferences, so no search path is saved here.
        Lobby lobby = Robolectric.setupActivity(Lobby.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(lobby.getString(R.string.first_time_launch_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so anything the click posted has run before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DirectoryFinderActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPathWithoutGamesOpensTheFinderWithItsMessage() throws Exception {
        TestGames.SetSearchPath(Files.createTempDirectory("empty").toFile().getPath());
        Lobby lobby = Robolectric.setupActivity(Lobby.class);

        Intent finder = shadowOf(lobby).getNextStartedActivity();
        assertEquals(DirectoryFinderActivity.class.getName(), finder.getComponent().getClassName());
        // Built from the lobby's intent, the finder shows this message instead of the one it gives
        // for typed empty text.
        DirectoryFinderActivity activity = Robolectric.buildActivity(DirectoryFinderActivity.class, finder).setup().get();
        assertEquals("No visual novels found in given directory!",
                ((TextView) activity.findViewById(R.id.directory_error_textView)).getText().toString());
    }

    @Test
    public void helpOpensFromTheMenuAndShowsItsText() {
        // Saving any path avoids the first-launch prompt tested above.
        TestGames.SetSearchPath("/");
        Lobby lobby = Robolectric.setupActivity(Lobby.class);
        shadowOf(lobby).clickMenuItem(R.id.help_actionButton);

        Intent help = shadowOf(lobby).getNextStartedActivity();
        // The lobby may have started other activities before help, so intents are taken from the
        // queue until help's appears or the queue is empty.
        while (help != null && !help.getComponent().getClassName().equals(HelpActivity.class.getName()))
            help = shadowOf(lobby).getNextStartedActivity();
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(activity.getString(R.string.help_text), ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
    }
}

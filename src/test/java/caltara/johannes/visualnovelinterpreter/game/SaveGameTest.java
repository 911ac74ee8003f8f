/*
 * Robolectric tests of saving and loading a running game through the slot screen, and of how the
 * save-file manager lists the result. Setup plays a two-script game whose first script stops at
 * "Hello there" with a background, a sprite, x = 5 and theme music. Its second script, reached by
 * one tap, changes all of those. Tests open the slot screen with Slots, pick a row with Row or
 * Click, and compare the game before and after.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.TestGames;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.lobby.ManageSaveFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GameActivity> game;
    private GameActivity activity;

    @Before
    public void Play() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each MediaPlayer in creation order; after a load the newest one is the restored
        // music.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Map<String, String> scripts = new HashMap<>();
        scripts.put("main.scr", "bgload room.png\nsetimg girl.png c b\nsetvar x = 5\nmusic theme\ntext Hello there\njump two.scr");
        scripts.put("two.scr", "bgload hall.png\nsetvar x = 7\nsetvar y = 1\nmusic beep\ntext After");
        TestGames.MakeSearchedGame("g", scripts);
        game = TestGames.StartGame("g");
        activity = game.get();
        TestGames.WaitForIdleGame();
    }

    @After
    public void Quit() {
        activity.QuitGame();
    }

    private SaveGame Slots(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Paused as Android would pause the game once the slot screen covers it; the slot activity
        // is then built from the intent the game started.
        game.pause();
        return Robolectric.buildActivity(SaveGame.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static LinearLayout Row(SaveGame slots, int slot) {
        // Slots are numbered from 1 but children from 0, so slot 1 is child 0.
        return (LinearLayout) ((LinearLayout) slots.findViewById(R.id.save_slots_parent)).getChildAt(slot - 1);
    }

    private void Click(SaveGame slots, int slot) {
        Row(slots, slot).performClick();
        // Resumes the game as returning from the slot screen would, then waits for it to go idle
        // before the test asserts.
        game.resume();
        TestGames.WaitForIdleGame();
    }

    private int BackgroundPixel() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void savingWritesTheSlotFilesAndTheRowShowsTheDate() {
        Click(Slots(R.id.save_action), 1);
        assertTrue(new File(activity.getFilesDir(), "g.save1.vne").exists());
        assertTrue(new File(activity.getFilesDir(), "g.save1.jpg").length() > 0);

        String row = ((TextView) Row(Slots(R.id.load_action), 1).getChildAt(1)).getText().toString();
        // The row text must be "Slot 1: " followed by a four-digit year, two-digit month and day,
        // then hours and minutes.
        assertTrue(row, row.matches("Slot 1: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void loadingBringsBackScriptLineBackgroundSpriteMusicAndVariables() throws Exception {
        Click(Slots(R.id.save_action), 1);
        // The tap runs two.scr up to "After" and leaves no sprite, so the sprite counted after the
        // load can only come from the save.
        TestGames.Tap(activity);
        assertEquals("After", TestGames.Text(activity));
        assertEquals(0, TestGames.Sprites(activity));

        Click(Slots(R.id.load_action), 1);
        assertEquals("Hello there", TestGames.Text(activity));
        // Blue is the colour the test expects from room.png, which tells it apart from two.scr's
        // hall.png.
        assertEquals(Color.BLUE, BackgroundPixel());
        assertEquals(1, TestGames.Sprites(activity));
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isPlaying());
        assertArrayEquals(new byte[]{1, 2, 3}, TestGames.SoundBytes(music));
        assertEquals("5", VariableStore.GetValue("x"));
        // y was set only after the save, so after the load the test expects it to read "0" rather
        // than 1.
        assertEquals("0", VariableStore.GetValue("y"));
    }

    @Test
    public void savingOverAUsedSlotWritesOnlyWhenConfirmed() throws Exception {
        Click(Slots(R.id.save_action), 1);
        File save = new File(activity.getFilesDir(), "g.save1.vne");
        byte[] first = Files.readAllBytes(save.toPath());
        // After this tap the game is in two.scr, so a new save would name that script.
        TestGames.Tap(activity);

        Row(Slots(R.id.save_action), 1).performClick();
        // Clicking a used row only asks for confirmation; the file must still hold the first save.
        assertArrayEquals(first, Files.readAllBytes(save.toPath()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the overwrite is written before the file is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new String(Files.readAllBytes(save.toPath())).contains("two.scr"));
    }

    @Test
    public void loadingAnEmptySlotLeavesTheGame() {
        SaveGame slots = Slots(R.id.load_action);
        Row(slots, 2).performClick();
        assertEquals("Slot 2 is empty", ShadowToast.getTextOfLatestToast());
        // An empty slot shows a toast and keeps the slot screen open, and the game behind it is
        // untouched.
        assertFalse(slots.isFinishing());
        assertEquals("Hello there", TestGames.Text(activity));
        assertEquals(1, TestGames.Sprites(activity));
    }

    @Test
    public void manageSaveFilesListsTheSaveButNotItsScreenshot() {
        Click(Slots(R.id.save_action), 1);
        ManageSaveFiles manage = Robolectric.setupActivity(ManageSaveFiles.class);
        ViewGroup list = (ViewGroup) manage.findViewById(R.id.manage_save_files_scroll_parent);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        assertTrue(names.contains("g.save1.vne"));
        // The .jpg written beside the save must not get an entry of its own.
        assertFalse(names.contains("g.save1.jpg"));
    }
}

/*
 * Plays small generated games through GameActivity and checks text animation, images, choices and
 * conditions, jumps, delays, variables, saved globals, video, fast skip, skip to choice, the text
 * log, settings and single-line paging. Start builds a game from script name and content pairs and
 * waits until the script idles. QuitGame runs after each test and quits the game, because
 * SystemMode, VariableStore and the other game state are static and would carry over into the next
 * test.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.TestGames;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;
import caltara.johannes.visualnovelinterpreter.lobby.Lobby;
import caltara.johannes.visualnovelinterpreter.preferences.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private GameActivity activity;

    /**
     * Arguments alternate file name and script, e.g. Start("main.scr", "text hi") makes one
     * script; an odd count throws.
     */
    private GameActivity Start(String... scripts) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < scripts.length; i += 2)
            map.put(scripts[i], scripts[i + 1]);
        TestGames.MakeSearchedGame("game", map);
        activity = TestGames.StartGame("game").get();
        // A game that quit while starting never becomes idle, so waiting would only time out.
        if (!activity.isFinishing())
            TestGames.WaitForIdleGame();
        return activity;
    }

    private String Text() {
        return TestGames.Text(activity);
    }

    private void Tap() {
        TestGames.Tap(activity);
    }

    @After
    public void QuitGame() {
        // Long skip is turned off first so it does not carry into the next test.
        FastSkipper.SetLongSkip(false);
        if (activity != null && !activity.isFinishing())
            activity.QuitGame();
    }

    /**
     * Launches through the Lobby's first card to check the intent the lobby builds, not one made
     * by hand.
     */
    @Test
    public void textAnimatesATapShowsItAllAndTheNextTapAdvances() throws Exception {
        String line = "A line long enough to watch it being written";
        TestGames.MakeSearchedGame("game", java.util.Collections.singletonMap("main.scr", "text " + line + "\ntext Next"));
        Lobby lobby = Robolectric.setupActivity(Lobby.class);
        ((ViewGroup) lobby.findViewById(R.id.gameViewParent)).getChildAt(0).performClick();
        Intent game = shadowOf(lobby).getNextStartedActivity();
        activity = Robolectric.buildActivity(GameActivity.class, game).setup().get();

        // Text must be non-empty while animating, so the shorter length below shows a part-written
        // line.
        TestGames.WaitFor(() -> SystemMode.ANIMATING_TEXT && !Text().isEmpty());
        assertTrue(Text().length() < line.length());
        Tap();
        assertEquals(line, Text());
        Tap();
        assertEquals("Next", Text());
    }

    @Test
    public void bgloadAndSetimgShowABackgroundAndASprite() throws Exception {
        // Width 640 proves room.png was loaded; alpha 1 means its fade is over.
        Start("main.scr", "bgload room.png\nsetimg girl.png c b\ntext hi");

        ImageView background = (ImageView) activity.findViewById(R.id.background);
        assertEquals(640, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertEquals(1f, background.getAlpha(), 0.01f);
        assertEquals(1, TestGames.Sprites(activity));
    }


    @Test
    public void aChoiceSetsSelectedAndIfBranchesOnIt() throws Exception {
        // Trace: x is 5, s is "abc" and button two sets selected to 2, so the first if shows
        // "right", the second is skipped, the third adds 1 to the unset n, giving 1, and s == 1 is
        // false for "abc", so n stays 1.
        Start("main.scr", "setvar x = 5\nsetvar s = \"abc\"\nchoice Left|Right\nif selected == 2 && x == 5\ntext right\nfi\nif selected == 1\ntext left\nfi\n"
                + "if selected == 2 || x == 5\nsetvar n + 1\nfi\nif s == 1\nsetvar n + 10\nfi\ntext end");
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.choice_buttons);
        assertEquals(2, buttons.getChildCount());

        // While a choice waits, the first tap hides the foreground and the second shows it again.
        Tap();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.foreground).getVisibility());
        Tap();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.foreground).getVisibility());

        buttons.getChildAt(1).performClick();
        TestGames.WaitForIdleGame();
        assertEquals("2", VariableStore.GetValue("selected"));
        assertEquals("right", Text());
        Tap();
        assertEquals("end", Text());
        assertEquals("1", VariableStore.GetValue("n"));
    }

    @Test
    public void jumpGotoAndTheEndOfAScriptReturnToTheTitle() throws Exception {
        // The tap after "one" jumps to label there, unset a and b compare equal to 0 so c becomes
        // 1, and goto skips "skipped too"; the tap after "finished" ends the script and main.scr
        // starts over.
        Start("main.scr", "text one\njump second.scr there",
                "second.scr", "text skipped\nlabel there\nif a == 0 && b == 0\nsetvar c = 1\nfi\ngoto done\ntext skipped too\nlabel done\ntext finished");
        Tap();
        assertEquals("second.scr", ScriptInterpreter.GetCurrentScript());
        assertEquals("finished", Text());
        assertEquals("1", VariableStore.GetValue("c"));
        Tap();
        assertEquals("main.scr", ScriptInterpreter.GetCurrentScript());
        assertEquals("one", Text());
    }

    @Test
    public void cleartextDelayRandomAndQuittingDuringADelay() throws Exception {
        Start("main.scr", "text a\ncleartext\ndelay 300\nrandom r 4 5\ntext r is $r\ndelay 300\ntext b");
        // This tap reaches cleartext and the first delay, so the text is empty while DELAYED
        // holds.
        activity.findViewById(R.id.background).performClick();
        assertTrue(SystemMode.DELAYED);
        assertEquals("", Text());
        TestGames.WaitForIdleGame();
        // random r 4 5 is accepted as either bound.
        assertTrue(Text().equals("r is 4") || Text().equals("r is 5"));

        activity.findViewById(R.id.background).performClick();
        // Quits during the second delay; the 400 ms sleep outlasts its 300 ms, and one looper run
        // then lets any leftover delayed work fire after the quit, which must not fail the test.
        activity.onBackPressed();
        Thread.sleep(400);
        TestGames.WaitFor(() -> true);
    }

    @Test
    public void variablesInTextTakeBothForms() throws Exception {
        // $coinsLost must be read whole, not as $coins followed by "Lost", or the text would read
        // "5Lost".
        Start("main.scr", "setvar coins = 5\nsetvar coinsLost = 2\ntext You have ${coins} coins, $coins in all, $coinsLost lost");
        assertEquals("You have 5 coins, 5 in all, 2 lost", Text());
    }

    @Test
    public void globalsAndPlayTimeAreKeptPerGameAndShownInTheLobby() throws Exception {
        TestGames.MakeSearchedGame("game", java.util.Collections.singletonMap("main.scr", "gsetvar seen = 1\ntext $old"));
        File global = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.global.vne");
        TestGames.Write(global, "3600\ngsetvar old=\"7\"\n".getBytes());
        activity = TestGames.StartGame("game").get();
        TestGames.WaitForIdleGame();
        assertEquals("7", Text());
        String saved = new String(Files.readAllBytes(global.toPath()));
        // The file is rewritten with the new global while keeping the old one and the time.
        assertTrue(saved.startsWith("3600\n") && saved.contains("gsetvar seen=\"1\"") && saved.contains("gsetvar old=\"7\""));

        activity.onBackPressed();
        assertNull(SystemMode.GAME);
        Lobby lobby = Robolectric.buildActivity(Lobby.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        LinearLayout card = (LinearLayout) ((ViewGroup) lobby.findViewById(R.id.gameViewParent)).getChildAt(0);
        // 3600 seconds shows as 01:00:0x; the last digit is left open for the seconds of this run.
        assertTrue(((TextView) card.getChildAt(2)).getText().toString().startsWith("Play Time: 01:00:0"));
    }

    @Test
    public void aGameWithoutMainScrQuitsToTheLobbyAndTheNextGameStarts() throws Exception {
        // With no main.scr the game quits at once and opens the Lobby.
        Start("other.scr", "text never");
        assertTrue(activity.isFinishing());
        assertNull(SystemMode.GAME);
        assertEquals(Lobby.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A global file whose first line is no number must not stop the next game from starting.
        TestGames.Write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.global.vne"), "abc\n".getBytes());
        Start("main.scr", "text next game");
        assertEquals("next game", Text());
    }

    @Test
    public void videoShowsAndItsEndLetsTheScriptGoOn() throws Exception {
        File game = TestGames.MakeSearchedGame("game", java.util.Collections.singletonMap("main.scr", "video intro.mp4\ntext after"));
        // video.zip is added after the other zips, under the "video/" prefix like them.
        TestGames.Zip(new File(game, "video.zip"), "video/intro.mp4", new byte[]{1, 2, 3});
        activity = TestGames.StartGame("game").get();

        VideoView video = (VideoView) activity.findViewById(R.id.video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoURIString().endsWith(".mp4"));
        assertEquals("", Text());
        // Robolectric plays nothing, so the end of the video is signalled by calling its listener
        // by hand.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        TestGames.WaitForIdleGame();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals("after", Text());
    }

    @Test
    public void aLongPressFastSkipsUntilTheFingerLifts() throws Exception {
        StringBuilder script = new StringBuilder();
        // 500 lines keep the skip from reaching the end before the finger lifts.
        for (int i = 0; i < 500; i++)
            script.append("text line ").append(i).append('\n');
        Start("main.scr", script.toString());
        View background = activity.findViewById(R.id.background);

        background.performLongClick();
        TestGames.WaitFor(() -> ScriptInterpreter.GetLinePosition() > 10);
        // ACTION_UP ends the long press; the unchanged position 100 ms later shows skipping
        // stopped.
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestGames.WaitForIdleGame();
        int stopped = ScriptInterpreter.GetLinePosition();
        Thread.sleep(100);
        TestGames.WaitForIdleGame();
        assertEquals(stopped, ScriptInterpreter.GetLinePosition());
        assertTrue(stopped < 500);
    }

    @Test
    public void skipToNextChoiceStopsThereWithTheLatestBackgroundAndSpriteAlsoAfterTheTitle() throws Exception {
        // Skipping passes both bgloads and the sprite, so the choice shows hall.png, 800 wide,
        // with one sprite and no text.
        Start("main.scr", "bgload room.png\ntext a\nbgload hall.png\nsetimg girl.png c b\ntext b\ntext c\nchoice x|y\ntext after");
        shadowOf(activity).clickMenuItem(R.id.skip_to_next_choice_action);
        TestGames.WaitForIdleGame();

        assertTrue(SystemMode.WAITING_FOR_CHOICE);
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.choice_buttons)).getChildCount());
        assertEquals("", Text());
        ImageView background = (ImageView) activity.findViewById(R.id.background);
        assertEquals(800, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertEquals(1, TestGames.Sprites(activity));

        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.choice_buttons);
        buttons.getChildAt(0).performClick();
        TestGames.WaitForIdleGame();
        // After "after" a tap ends the script and it restarts at "a", so the second skip starts
        // from the title.
        Tap();
        assertEquals("a", Text());
        shadowOf(activity).clickMenuItem(R.id.skip_to_next_choice_action);
        TestGames.WaitForIdleGame();
        assertTrue(SystemMode.WAITING_FOR_CHOICE);
        assertEquals("", Text());
        buttons.getChildAt(1).performClick();
        TestGames.WaitForIdleGame();
        assertEquals("after", Text());
    }

    @Test
    public void theTextLogShowsTheLinesKeepsItsFontSizeAndClears() throws Exception {
        Start("main.scr", "text one\ntext two");
        Tap();
        shadowOf(activity).clickMenuItem(R.id.text_log_action);
        Intent logIntent = shadowOf(activity).getNextStartedActivity();
        TextLogActivity log = Robolectric.buildActivity(TextLogActivity.class, logIntent).setup().get();
        TextView text = (TextView) log.findViewById(R.id.text_log_TextView);
        // Each line in the log ends in a newline.
        assertEquals("one\ntwo\n", text.getText().toString());

        ((SeekBar) log.findViewById(R.id.text_history_font_size_seekbar)).setProgress(12);
        log.onBackPressed();
        log = Robolectric.buildActivity(TextLogActivity.class, logIntent).setup().get();
        assertEquals(12, ((SeekBar) log.findViewById(R.id.text_history_font_size_seekbar)).getProgress());
        // Progress 12 is shown as 22, and both survive closing and reopening the log.
        assertEquals("22", ((TextView) log.findViewById(R.id.text_history_font_size_textview)).getText().toString());

        // The third child of the log's layout holds its buttons: the first opens the colour
        // picker, the fourth clears the log.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) log.findViewById(R.id.mainLayout)).getChildAt(2);
        buttons.getChildAt(0).performClick();
        Intent picker = shadowOf(log).getNextStartedActivity();
        assertEquals("text_history_color", picker.getStringExtra("ORIGIN"));
        buttons.getChildAt(3).performClick();
        assertEquals("", ((TextView) log.findViewById(R.id.text_log_TextView)).getText().toString());
        // Clearing empties the game's own history too, not just the view.
        assertTrue(SystemMode.GAME.GetTextHistory().isEmpty());
    }

    @Test
    public void settingsChangesTakeEffectAndKeepOneCopyOfEachSprite() throws Exception {
        Start("main.scr", "bgload room.png\nsetimg girl.png c b\ntext hi");
        shadowOf(activity).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference("singleLine")).setChecked(true);
        // Switching single-line mode must not add a second copy of the sprite.
        assertEquals(1, TestGames.Sprites(activity));
        ListPreference privacy = (ListPreference) fragment.findPreference("pref_privacyMode");
        // Value 2 empties the background bitmap, 3 leaves no sprite and 1 brings the sprite back.
        privacy.setValue("2");
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background)).getDrawable()).getBitmap());
        privacy.setValue("3");
        assertEquals(0, TestGames.Sprites(activity));
        privacy.setValue("1");
        assertEquals(1, TestGames.Sprites(activity));
    }

    /**
     * Native graphics give real text measurement, which the paging below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void singleLineModePagesLongText() throws Exception {
        // Set before the start so onCreate reads it through SystemMode.UpdatePreferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("singleLine", true).commit();
        // 300 x characters make one word longer than a line, then 30 short words follow.
        String line = new String(new char[300]).replace('\0', 'x');
        for (int i = 0; i < 30; i++)
            line += " word" + i;
        // A Hebrew first line gets a layout that the next text does not reuse; a word longer than a line comes first.
        Start("main.scr", "text \u05e9\u05dc\u05d5\u05dd\ntext " + line + "\ntext next");
        Tap();
        String shown = Text();
        assertTrue(SystemMode.MORE_TEXT && shown.length() < line.length());
        while (SystemMode.MORE_TEXT) {
            Tap();
            shown += Text();
        }
        // The pages joined together must give back the line exactly, with no character lost or
        // added.
        assertEquals(line, shown);
        Tap();
        assertEquals("next", Text());
    }
}

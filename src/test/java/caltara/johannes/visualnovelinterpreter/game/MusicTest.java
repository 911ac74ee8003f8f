/*
 * Robolectric tests that run short scripts through the game activity and check the MediaPlayer
 * objects it creates. They cover looping music, sounds played a set number of times, the "~" stop
 * commands, the music volume setting, and music pausing while the text log is open. Each test
 * builds and starts a game with Play, then moves the script on with taps and moves playback time
 * on with Elapse. Assertions read playing, looping, volume and lifecycle state from Robolectric's
 * media player shadows.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.TestGames;
import caltara.johannes.visualnovelinterpreter.preferences.SettingsActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GameActivity> game;

    @Before
    public void RegisterMedia() {
        // Every source reports a 1000 ms duration with no preparation delay, so one play of a
        // sound ends after one second of looper time; the timings below rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each player the game creates is recorded in creation order, so index 0 is the first one
        // a script opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void Quit() {
        if (game != null)
            game.get().QuitGame();
    }

    private void Play(String script) throws Exception {
        TestGames.MakeSearchedGame("g", Collections.singletonMap("main.scr", script));
        game = TestGames.StartGame("g");
        TestGames.WaitForIdleGame();
    }

    private static void Elapse(int ms) {
        // Advances the paused main looper's clock by ms and runs the messages that fall due, which
        // is what lets playback reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void musicLoopsTheZipFileUntilTilde() throws Exception {
        Play("music theme\ntext One\nmusic ~\ntext Two");
        MediaPlayer music = players.get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, TestGames.SoundBytes(music));
        // 2500 ms is well past the 1000 ms duration, so the player can still be playing only
        // because looping is on.
        Elapse(2500);
        assertTrue(music.isPlaying() && music.isLooping());

        // The tap moves past "text One" to "music ~", which must release the player; END is the
        // shadow's state after release.
        TestGames.Tap(game.get());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void soundPlaysItsCountThenIsReleased() throws Exception {
        Play("sound beep 2\ntext One");
        MediaPlayer beep = players.get(0);
        // With a count of 2 and 1000 ms per play, one second in the sound is on its second play;
        // at 2000 ms both are done.
        Elapse(1000);
        assertTrue(beep.isPlaying());
        Elapse(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
    }

    @Test
    public void soundTildeStopsEndlessSounds() throws Exception {
        Play("sound beep -1\ntext One\nsound ~\ntext Two");
        Elapse(2500);
        assertTrue(players.get(0).isPlaying());
        TestGames.Tap(game.get());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void musicVolumeFromSettingsReachesPlayingMusic() throws Exception {
        Play("music theme\ntext One");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceManager.getDefaultSharedPreferences(game.get()).edit().putInt("musicVolume", 25).commit();
        // A stored volume of 25 is expected to reach the player as 25 / 100 = 0.25.
        assertEquals(0.25f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
    }

    @Test
    public void textLogPausesMusicWhenLeftAndGameResumesIt() throws Exception {
        Play("music theme\ntext One");
        MediaPlayer music = players.get(0);
        // The calls below replay the order Android uses when one activity opens another: the game
        // pauses, the log is created, then the game stops.
        shadowOf(game.get()).clickMenuItem(R.id.text_log_action);
        game.pause();
        assertFalse(music.isPlaying());
        ActivityController<TextLogActivity> log = Robolectric.buildActivity(TextLogActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        game.stop();
        log.pause().stop();
        assertFalse(music.isPlaying());

        // Going back from the log: the log pauses, the game returns to the front, and the log is
        // torn down last; by the end the music must be playing again.
        log.restart().start().resume().get().onBackPressed();
        log.pause();
        game.restart().start().resume();
        log.stop().destroy();
        assertTrue(music.isPlaying());
    }
}

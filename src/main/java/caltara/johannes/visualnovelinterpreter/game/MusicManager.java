/*
 * Keeps one looping music player and a list of sound players in static fields, so every screen
 * shares them. Each file comes from DecodeZip.GetSoundFromZip, is prepared synchronously and gets
 * a 0 to 100 volume from SystemMode, scaled to MediaPlayer's 0 to 1. PauseSound records only the
 * sounds that were playing, so ResumeSound restarts just those. Reset stops the music and releases
 * every sound.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.game.interpreter.DecodeZip;

/**
 * Plays the looping music and the sound effects of sound.zip, at the volumes from the settings.
 */
public class MusicManager {

    /**
     * The music last asked for; "~" when none plays. A save writes it as its "music" line.
     */
    public static String previousMusicFile = "~";

    private static MediaPlayer musicPlayer;
    /**
     * True only after PauseMusic paused a playing player; StopMusic clears it, so whenever it is
     * true musicPlayer is non-null for ResumeMusic.
     */
    private static boolean musicPaused;
    /**
     * Sounds not yet finished; the completion listener removes and releases each one when its
     * repeats run out.
     */
    private static ArrayList<MediaPlayer> soundPlayers = new ArrayList<MediaPlayer>();
    private static ArrayList<MediaPlayer> pausedSounds = new ArrayList<MediaPlayer>();

    public static void PlayMusic(String name) {
        // StopMusic sets previousMusicFile to "~", so the new name has to be stored after it.
        StopMusic();
        previousMusicFile = name;
        musicPlayer = CreatePlayer(name, SystemMode.MUSIC_VOLUME);
        if (musicPlayer != null) {
            musicPlayer.setLooping(true);
            musicPlayer.start();
        }
    }

    public static void StopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        musicPaused = false;
        previousMusicFile = "~";
    }

    /**
     * @param loops Repeats after the first play: 0 plays once, -1 forever.
     */
    public static void PlaySound(String name, final int loops) {
        MediaPlayer player = CreatePlayer(name, SystemMode.SOUND_EFFECT_VOLUME);
        if (player == null)
            return;
        // -1 uses the player's own looping, so completion never fires; a positive count is
        // replayed by the listener, e.g. loops 2 plays three times before release.
        player.setLooping(loops == -1);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Each sound keeps its own counter inside its listener.
            private int repeatsLeft = loops;

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                    mp.seekTo(0);
                    mp.start();
                } else {
                    soundPlayers.remove(mp);
                    mp.release();
                }
            }
        });
        soundPlayers.add(player);
        player.start();
    }

    public static void StopAllSounds() {
        for (MediaPlayer player : soundPlayers) {
            player.stop();
            player.release();
        }
        soundPlayers.clear();
        // Paused players were also in soundPlayers and are released above, so their list is
        // emptied too.
        pausedSounds.clear();
    }

    public static void PauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
            musicPaused = true;
        }
    }

    public static void ResumeMusic() {
        if (musicPaused) {
            musicPlayer.start();
            musicPaused = false;
        }
    }

    public static void PauseSound() {
        for (MediaPlayer player : soundPlayers) {
            if (player.isPlaying()) {
                player.pause();
                pausedSounds.add(player);
            }
        }
    }

    public static void ResumeSound() {
        for (MediaPlayer player : pausedSounds)
            player.start();
        // Cleared so a second resume does not restart them again.
        pausedSounds.clear();
    }

    public static void SetMediaPlayerVolume() {
        if (musicPlayer != null)
            SetVolume(musicPlayer, SystemMode.MUSIC_VOLUME);
        for (MediaPlayer player : soundPlayers)
            SetVolume(player, SystemMode.SOUND_EFFECT_VOLUME);
    }

    public static void Reset() {
        StopMusic();
        StopAllSounds();
    }

    /**
     * Returns a prepared player for the sound file of that name, or null when there is none.
     */
    private static MediaPlayer CreatePlayer(String name, int volume) {
        File file = DecodeZip.GetSoundFromZip(name);
        if (file == null)
            return null;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            // prepare runs synchronously; an IOException from it or from setDataSource releases
            // the player and returns null, as a missing file does.
            player.prepare();
        } catch (IOException e) {
            System.out.println("Failed to play " + name + " : " + e.getMessage());
            player.release();
            return null;
        }
        SetVolume(player, volume);
        return player;
    }

    private static void SetVolume(MediaPlayer player, int volume) {
        // Float division: a volume of 75 gives 0.75 on both channels, where int division would
        // give 0.
        player.setVolume(volume / 100f, volume / 100f);
    }
}

/*
 * Writes real game folders on disk and drives GameActivity under Robolectric. A test makes a game
 * in a temp search path, stored under the preference file and key that GameActivity reads, then
 * starts it with GAME_NAME and waits. Waiting alternates running the main looper with short
 * sleeps, so AsyncTask threads keep working while posted UI work runs, until a condition holds or
 * ten seconds pass. The other helpers tap the screen, read its text, count sprites or read back
 * the bytes given to a MediaPlayer.
 */
package caltara.johannes.visualnovelinterpreter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import caltara.johannes.visualnovelinterpreter.game.GameActivity;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Makes game folders for the tests and waits on the app's background work.
 */
public class TestGames {

    /**
     * Writes a game folder with two backgrounds (room.png 640x480, hall.png 800x600), a sprite (girl.png), two
     * sounds (theme.ogg, beep.ogg), the given scripts and info.txt.
     */
    public static File MakeGame(File searchPath, String folder, String title, Map<String, String> scripts) throws IOException {
        File game = new File(searchPath, folder);
        game.mkdirs();
        // Entry names carry the folder prefix, e.g. "background/room.png"; tests tell the
        // backgrounds apart by width, 640 or 800.
        Zip(new File(game, "background.zip"), "background/room.png", Png(640, 480, Color.BLUE), "background/hall.png", Png(800, 600, Color.RED));
        Zip(new File(game, "foreground.zip"), "foreground/girl.png", Png(100, 200, Color.GREEN));
        // These bytes are no real audio; SoundBytes can tell the two files apart by them.
        Zip(new File(game, "sound.zip"), "sound/theme.ogg", new byte[]{1, 2, 3}, "sound/beep.ogg", new byte[]{4, 5, 6});
        // Pairs of name and bytes as Zip expects: two scripts fill four slots.
        Object[] entries = new Object[scripts.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> script : scripts.entrySet()) {
            entries[i++] = "script/" + script.getKey();
            entries[i++] = script.getValue().getBytes("UTF-8");
        }
        Zip(new File(game, "script.zip"), entries);
        Write(new File(game, "info.txt"), ("title=" + title + "\n").getBytes("UTF-8"));
        return game;
    }

    /** Makes the game in a new folder and saves that folder as the lobby's search path. */
    public static File MakeSearchedGame(String folder, Map<String, String> scripts) throws IOException {
        // A new folder per call keeps the games of different tests apart.
        File novels = Files.createTempDirectory("novels").toFile();
        SetSearchPath(novels.getPath());
        return MakeGame(novels, folder, "Game", scripts);
    }

    public static void SetSearchPath(String path) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the path is stored before the activity reads it.
        context.getSharedPreferences(context.getString(R.string.directory_preference_file), Context.MODE_PRIVATE)
                .edit().putString("NOVEL_SEARCH_PATH", path).commit();
    }

    /** Starts the game screen as the lobby's card does and waits until the script has begun. */
    public static ActivityController<GameActivity> StartGame(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("GAME_NAME", folder);
        // setup drives the activity through create, start and resume to visible, which gives the
        // layout pass that builds the Game.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // A game that quits while starting never sets GAME, so finishing ends the wait too.
        WaitFor(() -> SystemMode.GAME != null || controller.get().isFinishing());
        return controller;
    }

    /** Runs the main looper until the condition holds, letting background tasks go on. */
    public static void WaitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread; background threads go on during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt leaves the loop and falls through to the failure.
                break;
            }
        }
        // The message dumps the SystemMode state to show which flag never settled.
        fail("condition not reached: " + SystemMode.DebugSystemMode() + " bgIsFading: " + ScriptInterpreter.bgIsFading);
    }

    /** Waits until no background task runs and the script waits for a tap or a choice. */
    public static void WaitForIdleGame() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Idle means no AsyncTask running or queued, no text animation, fade or delay, and the
        // script waiting for a tap or a choice.
        BooleanSupplier idle = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !SystemMode.ANIMATING_TEXT
                && !ScriptInterpreter.bgIsFading && !SystemMode.DELAYED && (SystemMode.WAITING_FOR_TOUCH || SystemMode.WAITING_FOR_CHOICE);
        // Idle can hold for a moment between two steps, so it must be reached again after three
        // short pauses before the wait ends.
        for (int i = 0; i < 3; i++) {
            WaitFor(idle);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        WaitFor(idle);
    }

    /** Taps the game screen and waits until the game waits again. */
    public static void Tap(Activity game) {
        game.findViewById(R.id.background).performClick();
        WaitForIdleGame();
    }

    public static String Text(Activity game) {
        return ((TextView) game.findViewById(R.id.text_box)).getText().toString();
    }

    /** Counts the sprites that show on the game screen. */
    public static int Sprites(Activity game) {
        ViewGroup layout = (ViewGroup) game.findViewById(R.id.mainLayout);
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The layout's own views have ids, so an id-less ImageView with a non-null bitmap is
            // taken as a sprite; a sprite whose bitmap was emptied is not counted.
            if (child.getId() == View.NO_ID && child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap() != null)
                count++;
        }
        return count;
    }

    /** The bytes of the file a player was given. */
    public static byte[] SoundBytes(MediaPlayer player) throws IOException {
        // Reads the path from Robolectric's recorded data source through its "dataSource" field.
        String path = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        return Files.readAllBytes(Paths.get(path));
    }

    public static byte[] Png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Writes a zip of name, bytes pairs. */
    public static void Zip(File file, Object... entries) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // Entries alternate name and bytes, so their count must be even.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
            zip.closeEntry();
        }
        zip.close();
    }

    public static void Write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}

/*
 * Runs one game screen. onCreate fills the static SystemMode fields with the app context, the game
 * name and a root folder built from the lobby's saved search path plus that name. It then clears
 * leftover flags, prepares the zip decoders and loads settings, and waits for the first layout
 * pass to build the Game. Everything later in this class reaches that game only through
 * SystemMode.GAME: pausing halts music and sounds, records video time and saves globals, and
 * resuming adds the paused seconds to totalPauseTime. QuitGame saves globals, resets each shared
 * store and the game, and opens the Lobby.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import caltara.johannes.visualnovelinterpreter.R;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.interpreter.DecodeZip;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;
import caltara.johannes.visualnovelinterpreter.lobby.Lobby;
import caltara.johannes.visualnovelinterpreter.preferences.SettingsActivity;

/**
 * Plays the game whose folder name comes as GAME_NAME. The Game is made once the layout has its
 * size, because it scales everything to the background's true width.
 */
public class GameActivity extends ActionBarActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    // Seconds spent paused, which Game takes off the play time
    public long totalPauseTime;
    /**
     * Wall-clock seconds at the last onPause; it stays 0 until the first pause, so the resume that
     * follows onCreate adds nothing.
     */
    private long pauseStart;
    private RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);

        String gameName = getIntent().getStringExtra("GAME_NAME");
        SystemMode.GAMECONEXT = getApplicationContext();
        SystemMode.CURRENTGAME = gameName;
        // Same preference file and key that TestGames.SetSearchPath writes; a search path of
        // /x/novels and the game folder "game" give /x/novels/game.
        SystemMode.ROOTFOLDER = getSharedPreferences(getString(R.string.directory_preference_file), MODE_PRIVATE)
                .getString("NOVEL_SEARCH_PATH", "") + "/" + gameName;
        // QuitGame leaves this flag true, so a new game must clear it before anything runs.
        SystemMode.QUIT_REQUEST = false;
        // A game that quit while starting may have left its flags behind
        SystemMode.Reset();

        DecodeZip.InitializeZipDecoders();
        SystemMode.UpdatePreferences(PreferenceManager.getDefaultSharedPreferences(this));
        SystemMode.UpdateColorPrefereces(this);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        // Fires after the layout pass that gives the views their sizes; onGlobalLayout builds the
        // Game then.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Removed first because the listener would otherwise fire on every later layout pass and
        // build another Game each time.
        mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        new Game((TextView) findViewById(R.id.text_box), (ImageView) findViewById(R.id.background),
                (ImageView) findViewById(R.id.background_copy), (ScrollView) findViewById(R.id.choices),
                (LinearLayout) findViewById(R.id.choice_buttons), (ImageView) findViewById(R.id.foreground),
                mainLayout, (VideoView) findViewById(R.id.video), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseStart = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        MusicManager.PauseMusic();
        MusicManager.PauseSound();
        if (SystemMode.GAME != null) {
            SystemMode.GAME.RecordVideoTime();
            VariableStore.SaveGlobalVariables();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // E.g. paused at 1000 s and resumed at 1030 s adds 30; each onPause overwrites pauseStart,
        // so every pause counts once.
        if (pauseStart > 0)
            totalPauseTime += TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - pauseStart;
        if (SystemMode.GAME != null)
            SystemMode.GAME.onResume();
        MusicManager.ResumeMusic();
        MusicManager.ResumeSound();
    }

    @Override
    public void onBackPressed() {
        QuitGame();
    }

    public void QuitGame() {
        SystemMode.QUIT_REQUEST = true;
        // Kept in a local because GAME is set to null below while game.Reset must still run.
        Game game = SystemMode.GAME;
        // Globals are written before VariableStore.Reset throws them away; after it there would be
        // nothing to save.
        if (game != null)
            VariableStore.SaveGlobalVariables();

        // MusicManager.Reset stops the music and every sound
        SystemMode.Reset();
        VariableStore.Reset();
        ScriptInterpreter.Reset();
        DecodeZip.Reset();
        Texter.Reset();
        MusicManager.Reset();
        if (game != null)
            game.Reset();
        SystemMode.GAME = null;

        startActivity(new Intent(this, Lobby.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_action:
                // The screenshot is taken while the game screen is still in front, before SaveGame
                // covers it.
                SystemMode.GAME.screenShot();
                startActivity(new Intent(this, SaveGame.class).putExtra("SAVE_MODE", true));
                break;
            case R.id.load_action:
                startActivity(new Intent(this, SaveGame.class).putExtra("SAVE_MODE", false));
                break;
            case R.id.text_log_action:
                startActivity(new Intent(this, TextLogActivity.class));
                break;
            case R.id.skip_to_next_choice_action:
                // Runs in place; GameTest shows the script stops at the choice with text cleared
                // and the latest background and sprite shown.
                ScriptInterpreter.JumpToNextChoice();
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

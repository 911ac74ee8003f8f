/*
 * Keeps the app's shared runtime state as static fields: flags that track loading, text animation,
 * skipping and choices, plus paths, the context, the running Game and user settings.
 * UpdatePreferences reads the settings from preferences and then calls SetAllPreferences to apply
 * them to the Game. UpdateColorPrefereces does the same for colours through SetColorPreferences.
 * Both apply steps do nothing while GAME is null. QuickSave writes a screenshot and then has
 * VariableStore write the matching save file.
 */
package caltara.johannes.visualnovelinterpreter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;

import caltara.johannes.visualnovelinterpreter.game.Game;
import caltara.johannes.visualnovelinterpreter.game.MusicManager;
import caltara.johannes.visualnovelinterpreter.game.Texter;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

/**
 * Enum for handling the system state
 * The system will always be in only one state
 */
public enum SystemMode
{

    IN_GAME,
    IN_LOBBY;

    /**
     * Reset leaves this flag unchanged, so a quit request survives a reset of the other flags.
     */
    public static boolean QUIT_REQUEST = false;

    //If true, the app will load a background image
    public static boolean BG_LOAD = false;
    //If true, the app will load a foreground image
    public static boolean FG_LOAD = false;
    //If true, text is being animated into the text box
    public static boolean ANIMATING_TEXT = false;
    public static boolean MORE_TEXT = false;
    public static boolean FAST_SKIPPING = false;
    //Same as FAST_SKIPPING, but stops once it reaches the next set of choices
    public static boolean SKIPPING_TO_NEXT_CHOICE = false;
    //If true, user will be able to choose between options
    public static boolean WAITING_FOR_CHOICE = false;
    public static boolean DELAYED = false;
    /**
     * This flag starts true, and Reset also sets it back to true, unlike the other state flags.
     */
    public static boolean WAITING_FOR_TOUCH = true;
    public static boolean PLAYING_VIDEO = false;

    /**
     * Every save file name begins with this value, so saves from different novels do not overwrite
     * each other.
     */
    public static String CURRENTGAME = "";
    public static String ROOTFOLDER = "";
    public static String NOVEL_SEARCHPATH = "/vnds/novels/";
    /**
     * This context must be set before QuickSave runs, because QuickSave opens its output file
     * through it.
     */
    public static Context GAMECONEXT;
    public static SharedPreferences SYSTEM_PREFERENCES;

    public static PrivacyMode PRIVACY_MODE;

    //References to the current application
    public static Game GAME;

    public static boolean IS_TABLET;

    //SETTING VARIABLES
    public static int ANIMATION_SPEED;
    public static int TEXT_SIZE;
    public static int TEXTBOX_COLOR, TEXT_COLOR, CHOICE_COLOR;

    public static int MAX_SPRITES_ON_SCREEN;

    public static boolean SINGLE_LINE;

    public static int MUSIC_VOLUME;
    public static int SOUND_EFFECT_VOLUME;

    //Access to system privileges
    public static boolean HAS_LOAD_PERMISSION;

    /**
     * Only the play-state flags are reset here; QUIT_REQUEST, the paths, the context and the
     * settings keep their values.
     */
    public static void Reset()
    {
        BG_LOAD = false;
        FG_LOAD = false;
        ANIMATING_TEXT = false;
        MORE_TEXT = false;
        FAST_SKIPPING = false;
        SKIPPING_TO_NEXT_CHOICE = false;
        WAITING_FOR_CHOICE = false;
        DELAYED = false;
        WAITING_FOR_TOUCH = true;
        PLAYING_VIDEO = false;
    }

    public static String DebugSystemMode()
    {
        String debugMessage = "";

        debugMessage += "BGLOAD: " + BG_LOAD + " ";
        debugMessage += "FG_LOAD: " + FG_LOAD + " ";
        debugMessage += "ANIMATING_TEXT: " + ANIMATING_TEXT + " ";
        debugMessage += "MORE_TEXT: " + MORE_TEXT + " ";
        debugMessage += "FAST_SKIPPING: " + FAST_SKIPPING + " ";
        debugMessage += "SKIPPING_TO_NEXT_CHOICE: " + SKIPPING_TO_NEXT_CHOICE + " ";
        debugMessage += "WAITING_FOR_CHOICE: " + WAITING_FOR_CHOICE + " ";
        debugMessage += "DELAYED: " + DELAYED + " ";
        debugMessage += "WAITING_FOR_TOUCH: " + WAITING_FOR_TOUCH + " ";

        return debugMessage;
    }

    /**
     * Only the reference is stored here, so the setting fields keep their old values until
     * UpdatePreferences reads them again.
     */
    public static void onPreferencesChanged(SharedPreferences preferences)
    {
        SystemMode.SYSTEM_PREFERENCES = preferences;
    }

    public static void QuickSave(int customSlot)
    {
        // For example, game "novel" and slot 2 give "novel.save2.jpg", which matches the
        // "novel.save2.vne" written by VariableStore.SaveGame.
        String screenshotFileName = CURRENTGAME + ".save" + customSlot + ".jpg";
        // The stream is closed also when writing fails.
        try (FileOutputStream fileOutputStream = GAMECONEXT.openFileOutput(screenshotFileName, Context.MODE_PRIVATE))
        {
            // The screenshot is compressed as a JPEG at quality 50. Any failure, including a null
            // Game.SCREENSHOT, is printed and then ignored.
            Game.SCREENSHOT.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream );

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The variables are saved even when the screenshot could not be written.
        VariableStore.SaveGame(customSlot);
    }

    public static void UpdatePreferences(SharedPreferences preferences)
    {
        /**
         * Method for ensuring that all user preferences are up to date with the system
         * Will also set the other main screen elements accordingly, if a Game is running
         */

        //Access to current preference settings
        SystemMode.SYSTEM_PREFERENCES = preferences;

        //Setting up all shared preferences
        ANIMATION_SPEED = SYSTEM_PREFERENCES.getInt("animateTextSpeed", 80);
        TEXT_SIZE = SYSTEM_PREFERENCES.getInt("textSize", 20);
        SINGLE_LINE = SYSTEM_PREFERENCES.getBoolean("singleLine", false);
        MUSIC_VOLUME = SYSTEM_PREFERENCES.getInt("musicVolume", 60);
        SOUND_EFFECT_VOLUME = SYSTEM_PREFERENCES.getInt("soundEffectVolume", 80);
        // Unlike the other settings, this value is fixed at 10 and is not read from the
        // preferences.
        MAX_SPRITES_ON_SCREEN = 10;

        // The mode is stored as a string, so a non-numeric value makes parseInt throw. A number
        // outside 1 to 4 matches no case and leaves PRIVACY_MODE unchanged, which is null on the
        // first call.
        int selectedPrivacyMode = Integer.parseInt(SYSTEM_PREFERENCES.getString("pref_privacyMode", "1"));

        switch (selectedPrivacyMode)
        {
            case 1:
                PRIVACY_MODE = PrivacyMode.SHOW_ALL;
                break;

            case 2:
                PRIVACY_MODE = PrivacyMode.HIDE_BACKGROUNDS;
                break;

            case 3:
                PRIVACY_MODE = PrivacyMode.HIDE_FOREGROUNDS;
                break;

            case 4:
                PRIVACY_MODE = PrivacyMode.HIDE_ALL;
                break;
        }

        SetAllPreferences();


    }


    /**
     * The declaration order differs from the preference numbers, where 2 is HIDE_BACKGROUNDS and 4
     * is HIDE_ALL, so ordinal() cannot be used to convert between them.
     */
    public enum PrivacyMode
    {
        SHOW_ALL,
        HIDE_ALL,
        HIDE_BACKGROUNDS,
        HIDE_FOREGROUNDS
    }



    public static void SetAllPreferences()
    {
        if (GAME != null)
        {
            // A higher speed gives a shorter interval: for example, ANIMATION_SPEED 80 gives 20.
            Texter.defaultSleepInterval = 100 - ANIMATION_SPEED;

            //Setting all privacy settings

            if (PRIVACY_MODE == PrivacyMode.SHOW_ALL)
            {
                // At most one of the four privacy blocks runs. Each layer is either restored
                // through ScriptInterpreter or blanked through GAME, and nothing changes while
                // PRIVACY_MODE is null.
                ScriptInterpreter.SetPreviousBackground();
                ScriptInterpreter.SetPreviousForegrounds();

            }

            if (PRIVACY_MODE == PrivacyMode.HIDE_BACKGROUNDS)
            {
                GAME.SetBlankBackground();
                ScriptInterpreter.SetPreviousForegrounds();

            }

            if (PRIVACY_MODE == PrivacyMode.HIDE_FOREGROUNDS)
            {
                ScriptInterpreter.SetPreviousBackground();
                GAME.SetBlankForegrounds();
            }

            if (PRIVACY_MODE == PrivacyMode.HIDE_ALL)
            {
                GAME.SetBlankBackground();
                GAME.SetBlankForegrounds();
            }

            MusicManager.SetMediaPlayerVolume();

            GAME.SetTextBoxSingleLine(SINGLE_LINE);

            GAME.SetTextBoxSize(TEXT_SIZE);
        }
    }

    public static void UpdateColorPrefereces(Context context)
    {
        // The colours come from the named preferences file, not from the SharedPreferences passed
        // to UpdatePreferences. The default 0x78000000 is an ARGB value: black with alpha 0x78, so
        // partly transparent.
        TEXTBOX_COLOR = context.getSharedPreferences(context.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).getInt("pref_textboxTransparency", 0x78000000);
        CHOICE_COLOR = context.getSharedPreferences(context.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).getInt("pref_choiceBoxColor", 0x78000000);
        TEXT_COLOR = context.getSharedPreferences(context.getString(R.string.shared_preferences_file), Context.MODE_PRIVATE).getInt("pref_textColor", Color.WHITE);

        SetColorPreferences();
    }

    public static void SetColorPreferences()
    {
        if (GAME != null)
        {
            GAME.SetTextBoxColor();
            GAME.UpdateButtonColor();
            GAME.SetTextColor(TEXT_COLOR);
        }

    }


}

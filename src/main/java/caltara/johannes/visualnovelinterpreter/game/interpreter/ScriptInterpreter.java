package caltara.johannes.visualnovelinterpreter.game.interpreter;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;
import caltara.johannes.visualnovelinterpreter.game.Game;
import caltara.johannes.visualnovelinterpreter.game.MusicManager;
import caltara.johannes.visualnovelinterpreter.game.Texter;

public class ScriptInterpreter {

    private static String scriptDirectory;
    private static Game game;
    private static String currentScript;
    private static int linePosition = 0;
    private static ArrayList<String> scriptBuffer = new ArrayList<>();
    private static int falseConditionalJumpPos;
    public static boolean bgIsFading = false;
    public static boolean isReadingScript = false;

    //This is for reloading the current scene when user loads a save state.
    public static String[] previousBGCall;
    private static ArrayList<String[]> previousFGCall = new ArrayList<>();
    private static String previousText;
    private static String[] previousMusic, previousSound;

    private static boolean skipToNextChoiceInterupt = false;

    private static HashMap<String, Integer> labels = new HashMap<>(); //Labels used for jumping to a specific part of the script.

    /**
     * Resets all necessary data.
     */
    public static void Reset() {
        game = null;
        scriptDirectory = null;
        currentScript = null;
        linePosition = 0;
        scriptBuffer.clear();
        falseConditionalJumpPos = 0;
        bgIsFading = false;
        isReadingScript = false;

        previousBGCall = null;
        previousFGCall.clear();
        previousText = null;
        previousMusic = null;
        previousSound = null;
        skipToNextChoiceInterupt = false;

        labels.clear();
    }

    /**
     * Reads a new script into the main reader.
     *
     * @param script The path to the new script
     * @throws IOException
     */
    public static void ReadScript(String script) throws IOException {
        currentScript = script;

        File scriptFile = DecodeZip.GetScriptFromZip(script);
        if (scriptFile != null) {
            FileReader scriptReader = new FileReader(scriptFile);
            BufferedReader scriptRead = new BufferedReader(scriptReader);

            scriptBuffer.clear();

            //Add all the lines of the script into the buffer.
            String line;
            labels.clear();
            linePosition = 0;

            try {
                while ((line = scriptRead.readLine()) != null) {
                    if (!line.isEmpty()) {

                        scriptBuffer.add(line.trim());
                    }
                }
            } finally {
                scriptRead.close();
            }

            ManipulateScript();

            // Labels are counted once ManipulateScript has added the lines of split if statements.
            for (int i = 0; i < scriptBuffer.size(); i++) {
                if (scriptBuffer.get(i).startsWith("label"))
                    labels.put(RegexMethods.LabelRegex(scriptBuffer.get(i)), i + 1);
            }
        } else {
            if (script.equals("main.scr"))
                game.gameActivity.QuitGame();
            else
                ReturnToTitle();
        }
    }

    /**
     * Manipulatse the script if an if statement contains more than one conditional.
     */
    public static void ManipulateScript() {
        ArrayList<String> convertedSequence = new ArrayList<>();
        ArrayList<String> commands = new ArrayList<>();

        for (int i = 0; i < scriptBuffer.size(); i++) {
            commands.clear();
            convertedSequence.clear();

            String line = scriptBuffer.get(i);

            if (line.startsWith("if") && (line.contains("&&") || line.contains("||"))) {
                int start = i;
                int IF_COUNT = 0, FI_COUNT = 0;
                int counter = i;

                //will extract all lines from the if statement's condition to the fi statement.
                while (FI_COUNT <= IF_COUNT) {
                    counter++;

                    if (scriptBuffer.get(counter).startsWith("if")) {
                        IF_COUNT++;
                    } else if (scriptBuffer.get(counter).startsWith("fi")) {
                        FI_COUNT++;
                    }

                    commands.add(scriptBuffer.get(counter));
                }

                //Removes the final fi.
                commands.remove(commands.size() - 1);
                int length = counter - i;

                //Split the || conditions into sections and divides them into && statements
                line = line.replaceFirst("if\\s+", "");
                final String[] OR_PARTS = line.split("\\|\\|");
                //After its commands, each section jumps past the others, so the commands run once.
                final String END_LABEL = "or_end_" + start;
                for (String or_part : OR_PARTS) {
                    final String[] AND_PARTS = or_part.split("&&");
                    ArrayList<String> temp_list = new ArrayList<>();
                    temp_list.addAll(commands);
                    temp_list.add("goto " + END_LABEL);

                    //No operator checking is done, so statements could be incorrect.
                    for (String and_part : AND_PARTS) {
                        temp_list.add(0, "if " + and_part);
                        temp_list.add("fi");
                    }

                    convertedSequence.addAll(temp_list);
                }
                convertedSequence.add("label " + END_LABEL);

                for (int j = 0; j <= length; j++) {
                    scriptBuffer.remove(start);
                }

                scriptBuffer.addAll(start, convertedSequence);
            }
        }
    }

    /**
     * Basecally triggers the execution part, since this method will be thriggered whenever the user touches the screen(except buttons).
     */
    public static void ReadNextLine() {
        if (SystemMode.WAITING_FOR_CHOICE) {
            SystemMode.GAME.ToggleChoices();
        } else if (!SystemMode.DELAYED && !SystemMode.PLAYING_VIDEO && !SystemMode.BG_LOAD && !SystemMode.FG_LOAD) {
            if (SystemMode.ANIMATING_TEXT) {
                Texter.Skip();
            } else if (SystemMode.MORE_TEXT) {
                game.SetMoreText();
            } else if (SystemMode.SKIPPING_TO_NEXT_CHOICE) {
                AdvanceInScript();
            } else //If none of the above conditions are reached, interpreter will begin executing again.
                if (!SystemMode.FAST_SKIPPING && SystemMode.WAITING_FOR_TOUCH) {
                    AdvanceInScript();
                }
        }
    }

    /**
     * Advances one statement at a time until any of the breaking conditions are met.
     */
    public static void AdvanceInScript() {
        SystemMode.WAITING_FOR_TOUCH = false;

        try {
            isReadingScript = true;

            while ((!SystemMode.WAITING_FOR_TOUCH || SystemMode.SKIPPING_TO_NEXT_CHOICE) && !bgIsFading
                    && !SystemMode.WAITING_FOR_CHOICE && !SystemMode.DELAYED && !SystemMode.PLAYING_VIDEO) {

                Log.d("Reading line", scriptBuffer.get(linePosition));

                RegexMethods.StatementHandler(scriptBuffer.get(linePosition));
                linePosition++;
            }

            isReadingScript = false;

        } catch (IndexOutOfBoundsException e) {
            if (scriptBuffer.size() == linePosition) { //Safe exit in case user forgets to end their script with exit.
                ReturnToTitle();
                skipToNextChoiceInterupt = true;
            } else
                linePosition++;
        }
    }

    public static boolean SetBackground(String[] bgParameters) {
        if (bgParameters != null) {
            //If transition is null, it defaults to 16.
            if (bgParameters[1] == null)
                bgParameters[1] = "16";

            if (!SystemMode.WAITING_FOR_CHOICE) {
                previousBGCall = bgParameters;
                previousFGCall.clear();
            }

            if (!SystemMode.SKIPPING_TO_NEXT_CHOICE) {
                //if background hiding is active.
                if (SystemMode.PRIVACY_MODE == SystemMode.PrivacyMode.HIDE_ALL || SystemMode.PRIVACY_MODE == SystemMode.PrivacyMode.HIDE_BACKGROUNDS) {
                    game.SetBlankBackground();
                } else
                    return game.SetBackground(bgParameters);
            }

            return true;
        }

        return false;
    }

    /**
     * Loads last background used.
     */
    public static void SetPreviousBackground() {
        if (previousBGCall != null)
            game.SetPreviousBackground(previousBGCall);
    }

    public static void SetForeground(String[] fgParameters) {
        if (!SystemMode.WAITING_FOR_CHOICE)
            previousFGCall.add(fgParameters);

        if (!SystemMode.SKIPPING_TO_NEXT_CHOICE) {
            //If foregound hiding is active.
            if (SystemMode.PRIVACY_MODE == SystemMode.PrivacyMode.HIDE_ALL || SystemMode.PRIVACY_MODE == SystemMode.PrivacyMode.HIDE_FOREGROUNDS)
                return;
            else
                game.SetForeground(fgParameters[0], fgParameters[1], fgParameters[2]);
        }
    }

    /**
     * Reloads any saved foregrounds.
     */
    public static void SetPreviousForegrounds() {
        game.SetBlankForegrounds(); //Replaces the sprites on screen instead of stacking on them.
        if (previousFGCall.size() != 0)
            for (String[] s : previousFGCall)
                game.SetForeground(s[0], s[1], s[2]);

        if (SystemMode.WAITING_FOR_CHOICE)
                game.BringChoicesToFront();
    }

    public static void PlayVideo(String[] strings) {
        if (!SystemMode.SKIPPING_TO_NEXT_CHOICE) {
            game.PlayVideo(strings[0]);
            SystemMode.PLAYING_VIDEO = true;
        }
    }

    public static void SetText(String[] textParams) {
        if (textParams[1] != null) { //in case a line is completly empty.
            previousText = textParams[1];
            game.AddToTextBuffer(previousText);
        }
        if (!SystemMode.SKIPPING_TO_NEXT_CHOICE)
            game.SetText(textParams);
    }

    public static void SetChoices(String[] choiceParamters) {
        game.DisplayChoices(choiceParamters);
    }

    public static void GotoLabel(String[] label) {
        linePosition = labels.get(label[0]) - 1; //-1 since linePosition will increase after executing
    }

    public static void PlayMusic(String[] musicParams) {
        previousMusic = musicParams;

        if (musicParams[0].equals("~")) //'~' is for stopping music.
            MusicManager.StopMusic();
        else if (!SystemMode.SKIPPING_TO_NEXT_CHOICE)
            MusicManager.PlayMusic(musicParams[0]);
    }

    public static void PlaySound(String[] soundParams) {
        int loops = 0;

        if (soundParams[1] != null) {
            loops = Integer.parseInt(soundParams[1]);

            if (loops == 0 || loops < -1)
                return;
            else if (loops != -1)
                loops--; //The script counts plays, Android counts repeats, so decrease by 1. -1 loops forever in both.
            else
                previousSound = soundParams;
        }

        if (soundParams[0].equals("~")) { //'~' stops all currently played sound
            MusicManager.StopAllSounds();
            previousSound = null;
        } else if (!SystemMode.SKIPPING_TO_NEXT_CHOICE) {
            MusicManager.PlaySound(soundParams[0], loops);
        }
    }

    /**
     * Delays the game for a certain time. While delaying, the waiting is done in a background task.
     * @param milliseconds How long to wait.
     */
    public static void Delay(String[] milliseconds) {
        final int ms = Integer.parseInt(milliseconds[0]);

        if (!SystemMode.SKIPPING_TO_NEXT_CHOICE && ms > 0) {
            SystemMode.DELAYED = true;

            //Starts a background task in which the game will wait.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {}

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    SystemMode.DELAYED = false;
                    if (!SystemMode.QUIT_REQUEST) //A game that quit during the delay stays quit.
                        AdvanceInScript();
                }
            }.execute();
        }
    }


    public static void Random(String[] params) {
        String var = params[0];

        try {
            int min = Integer.parseInt(params[1]);
            int max = Integer.parseInt(params[2]);

            if (max >= min) {
                Random r = new Random();
                int result = r.nextInt((max - min) + 1) + min; //Bound of nextInt is exclusive

                VariableStore.AddVariable(new String[]{var, "=", Integer.toString(result)}, "local");
            }
        } catch (NumberFormatException e) {
        }
    }

    public static void JumpToScript(String[] params) {
        try {
            ReadScript(params[0]);
            linePosition--;
        } catch (IOException e) {
            ReturnToTitle(); //An unreadable script is handled like a missing one.
            linePosition--;
            return;
        }

        if (params[1] != null) //Labels in the new script
            GotoLabel(new String[]{params[1]});
    }

    /**
     * Returns to title screen.
     */
    public static void ReturnToTitle() {
        try {
            ReadScript("main.scr");

            SystemMode.GAME.RemoveChoices(false);
            SystemMode.GAME.StopVideo();
            SystemMode.Reset();

            ReadNextLine();

        } catch (IOException e) {
            game.gameActivity.QuitGame(); //As when main.scr is missing.
        }
    }

    public static void ConditionalJump(String[] jumpParams) {
        try {
            boolean evaluatedValue = false;

            LocateIfEscapeLine();

            Double rightValue;

            if (VariableStore.isNumeric(jumpParams[2]))//If next value is a number.
                rightValue = Double.parseDouble(jumpParams[2]);
            else
                rightValue = Double.parseDouble(VariableStore.GetValue(jumpParams[2])); //if the next value is a variable.

            switch (jumpParams[1]) {
                case "==":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) == rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
                case "!=":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) != rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
                case ">=":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) >= rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
                case "<=":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) <= rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
                case "<":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) < rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
                case ">":
                    if (Double.parseDouble(VariableStore.GetValue(jumpParams[0])) > rightValue)
                        evaluatedValue = true;
                    else
                        evaluatedValue = false;
                    break;
            }

            if (!evaluatedValue)
                linePosition = falseConditionalJumpPos;

        } catch (Exception e) {
            linePosition = falseConditionalJumpPos; //A condition that can't be evaluated counts as false.
        }
    }

    /**
     * Used for visual skip when the player wants to skeep to a new line where it can make choices.
     * The method clears the text and restores the most recent background, foregrounds, music and sound.
     */
    public static void JumpToNextChoice() {
        SystemMode.SKIPPING_TO_NEXT_CHOICE = true;
        skipToNextChoiceInterupt = false; //Only an end of a script met during this skip counts.

        if (SystemMode.PLAYING_VIDEO)
            SystemMode.GAME.StopVideo();

        while (SystemMode.SKIPPING_TO_NEXT_CHOICE)
            ReadNextLine();

        SystemMode.WAITING_FOR_CHOICE = true;

        final boolean backgroundChanged = SetBackground(previousBGCall);

        //If background failed to load, foregrounds can be made visible.
        if (!backgroundChanged)
            SetQueuedForegrounds();

        if (previousMusic != null)
            PlayMusic(previousMusic);

        if (previousSound != null)
            PlaySound(previousSound);

        game.ClearText();

        game.BringChoicesToFront();

        if (skipToNextChoiceInterupt)
            SystemMode.WAITING_FOR_CHOICE = false;

        skipToNextChoiceInterupt = false;
    }

    public static void SetQueuedForegrounds() {
        for (String[] s : previousFGCall) {
            SetForeground(s);
            game.BringChoicesToFront();
        }
    }

    public static void LocateIfEscapeLine() {
        int pos = linePosition;
        int ifCount = 0, escapeIfCount = 0;

        //Without a closing fi, the if statement runs to the end of the script.
        while (escapeIfCount <= ifCount && pos < scriptBuffer.size() - 1) {
            pos++;

            String line = scriptBuffer.get(pos).trim();

            if (line.startsWith("if"))
                ifCount++;
            else if (line.startsWith("fi")) {
                escapeIfCount++;
            }
        }

        falseConditionalJumpPos = pos;
    }

    public static String GetCurrentScript() {
        return currentScript;
    }

    public static void SetScriptDirectory(String scriptDirectory) {
        ScriptInterpreter.scriptDirectory = scriptDirectory;
    }

    public static int GetLinePosition() {
        return linePosition;
    }

    public static void SetLinePosition(int val) {
        linePosition = val;
    }

    public static String[] GetLastBGCall() {
        if (previousBGCall == null)
            return new String[]{"", "0"};
        else
            return previousBGCall;
    }

    public static ArrayList<String[]> GetLastFGCalls() {
        return previousFGCall;
    }

    public static void SetGame(Game g) {
        game = g;
    }
}

/*
 * Turns one script line into an interpreter action. StatementHandler picks a handler by the line's
 * leading keyword; each handler pulls arguments out with a regex into a String array and passes it
 * to FilterAndRedirectExpression, which substitutes variables (or filters text) and calls the
 * matching ScriptInterpreter method. Conditionals go straight to ScriptInterpreter.ConditionalJump
 * and variable assignments straight to VariableStore, skipping the redirect. LabelRegex only
 * returns a label name and is not reached from StatementHandler.
 */
package caltara.johannes.visualnovelinterpreter.game.interpreter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.VariableStore;

/**
 * All regex pattern handlers reside within this class.
 */
public class RegexMethods {


    /**
     * Keyword checks are case-sensitive even though most patterns are not, so "BGLOAD x" matches
     * no branch; a line matching no keyword does nothing. Because startsWith is used, "gsetvar"
     * never reaches the setvar branch and "cleartext" never reaches text.
     */
    public static void StatementHandler(String s) {

        s = s.trim();
        if (s.startsWith("setimg")) {
            ForegroundRegex(s);
            return;
        }

        if (s.startsWith("bgload")) {
            BGRegex(s);
            return;
        }

        if (s.startsWith("if")) {
            IfRegex(s);
            return;
        }

        if (s.startsWith("sound")) {
            SoundRegex(s);
            return;
        }

        if (s.startsWith("music")) {
            MusicRegex(s);
            return;
        }

        if (s.startsWith("text")) {
            TextRegex(s);
            return;
        }

        if (s.startsWith("choice")) {
            ChoiceRegex(s);
            return;
        }

        // Must come before the general setvar branch and only matches this exact spacing.
        if (s.equals("setvar ~ ~")) {
            VariableStore.ResetLocalVariables();
            return;
        }

        if (s.startsWith("setvar")) {
            String[] varParams = VariableRegex(s);
            if (varParams != null)
                VariableStore.AddVariable(varParams, "local");
            return;
        }

        if (s.startsWith("gsetvar")) {
            String[] varParams = VariableRegex(s);
            if (varParams != null)
                VariableStore.AddVariable(varParams, "global");
            return;
        }

        if (s.startsWith("jump")) {
            JumpRegex(s);
            return;
        }

        if (s.startsWith("goto")) {
            GotoRegex(s);
            return;
        }

        if (s.startsWith("random")) {
            RandomRegex(s);
            return;
        }

        if (s.startsWith("delay")) {
            DelayRegex(s);
            return;
        }

        if (s.startsWith("video")) {
            VideoRegex(s);
            return;
        }

        if (s.startsWith("cleartext")) {
            // Sends the marker "#" with no text instead of going through TextRegex.
            SystemMode.GAME.SetText(new String[]{"#", null});
            return;
        }

    }
    /**
     * TEXT is the only type that skips variable substitution, and it needs both a params array and
     * a text; any type not listed here, such as IF or LABEL, is ignored.
     */
    public static void FilterAndRedirectExpression(String[] params, Commands type) {

        if (type == Commands.TEXT) {
          if (params != null ) {
              if (params[1] != null) {
                  // params[0] is the optional prefix character or null; only the text is filtered.
                  ScriptInterpreter.SetText(new String[]{params[0], HelperMethods.FilterText(params[1])});
              }
          }
        }
        else if (type == Commands.BGLOAD) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.SetBackground(params);
        }
        else if (type == Commands.SETIMG) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.SetForeground(params);
        }
        else if (type == Commands.CHOICE) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.SetChoices(params);
        }
        else if (type == Commands.GOTO) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.GotoLabel(params);
        }
        else if (type == Commands.JUMP) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.JumpToScript(params);
        }
        else if (type == Commands.MUSIC) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.PlayMusic(params);
        }
        else if (type == Commands.SOUND) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.PlaySound(params);
        }
        else if (type == Commands.DELAY) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.Delay(params);
        }
        else if (type == Commands.RANDOM) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.Random(params);
        }
        else if (type == Commands.VIDEO) {
            params = HelperMethods.DetectAndReplaceVariables(params);
            ScriptInterpreter.PlayVideo(params);
        }

    }

    public static void BGRegex(String line) {

        // E.g. "bgload bg.jpg 16" gives {"bg.jpg", "16"}; without a number the second item is
        // null.
        Pattern p =  Pattern.compile("\\s*bgload\\s+(\\S+)\\s*(\\d+)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        // find runs again after each match, so every match found in the line triggers its own
        // action.
        while (m.find()) {
            FilterAndRedirectExpression(new String[] {m.group(1), m.group(2)}, Commands.BGLOAD);
        }

    }

    public static void IfRegex(String line) {

        // two-character operators are tried first so ">=" and "<=" are not split
        Pattern p =  Pattern.compile("\\s*if\\s+(\\S+)\\s+(==|!=|>=|<=|<|>)\\s*(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            // Operands are passed raw, with no variable substitution here; e.g. "if x >= 3" gives
            // {"x", ">=", "3"}.
            ScriptInterpreter.ConditionalJump(new String[] {m.group(1), m.group(2), m.group(3)});
        }

    }

    public static void ForegroundRegex(String line) {

        // The image name must contain a dot; x is an integer or c/l/r/lc/cr, y an integer or
        // m/t/b. Backtracking lets "lc" and "cr" match although "l" and "c" come first; e.g.
        // "setimg hero.png lc b" gives {"hero.png", "lc", "b"}.
        Pattern p =  Pattern.compile("\\s*setimg\\s+(\\S+\\.\\S+)\\s+(-?\\d+|c|l|r|lc|cr)\\s+(-?\\d+|m|t|b)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            try {
                FilterAndRedirectExpression(new String[] {m.group(1), m.group(2), m.group(3)}, Commands.SETIMG);
            } catch (IndexOutOfBoundsException e) {};
        }
    }

    public static void ChoiceRegex(String line) {

        // Only the keyword and the spaces after it are removed; spaces around "|" stay, e.g.
        // "choice Yes | No" gives {"Yes ", " No"}.
        line = line.replaceFirst("choice\\s*", "");

        FilterAndRedirectExpression(line.split("\\|"), Commands.CHOICE);
    }

    public static String[] VariableRegex(String line) {

        // The lazy name ends at the first +, = or -; e.g. "setvar score + 5" gives {"score", "+",
        // "5"}, while "setvar a-b = 1" gives {"a", "-", "b = 1"}. Returns null when the line
        // doesn't match.
        Pattern p =  Pattern.compile("\\s*g?setvar\\s+(.+?)\\s*(\\+|=|-)\\s*(.+)");
        Matcher m = p.matcher(line);
        while (m.find()) {
            try {
                return new String[] {m.group(1), m.group(2), m.group(3)};
            } catch (IndexOutOfBoundsException e){}
        }
        return null;
    }

    public static void MusicRegex(String line) {

        // Needs whitespace after the keyword, so a bare "music" matches nothing and does nothing.
        Pattern p =  Pattern.compile("\\s*music\\s+(\\S*)\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            try {
                FilterAndRedirectExpression(new String[] {m.group(1)}, Commands.MUSIC);
            } catch (IndexOutOfBoundsException e) {};
        }
    }

    public static void SoundRegex(String line) {

        Pattern p =  Pattern.compile("\\s*sound\\s+(\\S+)\\s*(-?\\d+)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        String[] result = null;
        while (m.find()) {
            // The array is {name, number}, with the number null when absent, e.g. "sound hit.ogg"
            // gives {"hit.ogg", null}.
            if (m.groupCount() == 1) {
                result = new String[] {m.group(1), null};
            }
            if (m.groupCount() == 2) {
                result = new String[] {m.group(1), m.group(2)};
            }
        }
        // Passed on even when the line didn't match, in which case result is still null.
        FilterAndRedirectExpression(result, Commands.SOUND);
    }

    public static void TextRegex(String line) {

        // An optional leading @, ~ or ! is split off: "text @Hi" gives {"@", "Hi"}, "text Hi"
        // gives {null, "Hi"}. A bare "text" doesn't match, so params stays null and no text is
        // set.
        Pattern p =  Pattern.compile("\\s*text\\s+(@|~|!)?(.*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        String[] params = null;
        while (m.find()) {
            if (m.groupCount() == 1) {
                params = new String[] {m.group(1), null};
            }
            if (m.groupCount() == 2) {
                params = new String[] {m.group(1), m.group(2)};
            }
        }
        FilterAndRedirectExpression(params, Commands.TEXT);
    }

    public static void JumpRegex(String line) {

        // E.g. "jump ch2.scr start" gives {"ch2.scr", "start"}; the second item is null when only
        // a file is named.
        Pattern p =  Pattern.compile("\\s*jump\\s+(\\S+)\\s*(\\S+)?\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        String[] params = null;
        while (m.find()) {
            if (m.groupCount() == 1) {
                params = new String[] {m.group(1), null};
            }
            if (m.groupCount() == 2) {
                params = new String[] {m.group(1), m.group(2)};
            }
        }
        FilterAndRedirectExpression(params, Commands.JUMP);
    }

    public static void DelayRegex(String line) {

        // Every non-digit is removed: "delay 120" gives "120", "delay -5" gives "5", and a line
        // without digits gives "".
        FilterAndRedirectExpression(new String[] {line.replaceAll("\\D*", "")}, Commands.DELAY);
    }

    public static void RandomRegex(String line) {

        // Only optional whitespace separates the two numbers, so backtracking splits "random r
        // 110" into {"r", "11", "0"}.
        Pattern p =  Pattern.compile("\\s*random\\s+(\\S+)\\s+(-?\\d+)\\s*(-?\\d+)\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            FilterAndRedirectExpression(new String[] {m.group(1), m.group(2), m.group(3)}, Commands.RANDOM);
        }
    }

    public static String LabelRegex(String line) {

        Pattern p =  Pattern.compile("\\s*label\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            // Returns the first label name found, or null below when the line doesn't match.
            return m.group(1);
        }
        return null;

    }
    public static void GotoRegex(String line) {

        // E.g. "goto start" gives {"start"}.
        Pattern p =  Pattern.compile("\\s*goto\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            FilterAndRedirectExpression(new String[] {m.group(1)}, Commands.GOTO);
        }
    }

    public static void VideoRegex(String line) {

        // E.g. "video intro.mp4" gives {"intro.mp4"}.
        Pattern p =  Pattern.compile("\\s*video\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            FilterAndRedirectExpression(new String[] {m.group(1)}, Commands.VIDEO);
        }
    }
}

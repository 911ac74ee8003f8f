package caltara.johannes.visualnovelinterpreter.game;

import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

public class FastSkipper implements Runnable {

    private static boolean longSkip = false;

    @Override
    public void run() {
        // Reads lines back to back until SetLongSkip(false) is called; each run resets the flag to
        // true first.
        longSkip = true;
        while (longSkip) {
            ScriptInterpreter.ReadNextLine();
        }
    }

    public static void SetLongSkip(boolean longSkip){ FastSkipper.longSkip = longSkip; }

}

package caltara.johannes.visualnovelinterpreter.game;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

public class FastSkipper implements Runnable {

    private static volatile boolean longSkip = false;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable readNextLine = new Runnable() {
        @Override
        public void run() {
            ScriptInterpreter.ReadNextLine();
        }
    };

    @Override
    public void run() {
        // Reads lines back to back until SetLongSkip(false) is called or choices show; each run
        // resets the flag to true first. Each line is read on the UI thread, which owns the views,
        // and the next waits until it is done.
        longSkip = true;
        while (longSkip && !SystemMode.WAITING_FOR_CHOICE) {
            FutureTask<Void> step = new FutureTask<Void>(readNextLine, null);
            uiHandler.post(step);
            try {
                step.get();
            } catch (Exception e) {
                longSkip = false;
            }
        }
    }

    public static void SetLongSkip(boolean longSkip){ FastSkipper.longSkip = longSkip; }

}

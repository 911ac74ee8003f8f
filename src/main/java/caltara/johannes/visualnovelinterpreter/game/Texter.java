/*
 * Animates a line of text into a TextView one character at a time on a background thread.
 * doInBackground publishes the number of characters shown after each sleep, onProgressUpdate
 * renders prevText plus that prefix, and cancellation shows the whole text at once. State shared
 * through static fields links successive lines: Skip drops the delay of the running animation, and
 * a skip followed by auto-continue lines keeps them instant. When an auto-continue animation
 * finishes and no quit is requested, it calls ScriptInterpreter.AdvanceInScript to start the next
 * script step; Reset clears the shared flags.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.os.AsyncTask;
import android.widget.TextView;

import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

/**
 * Class responsible for text animation. Controls animation speed and keeps track of all necessary information.
 */
public class Texter extends AsyncTask<Void, Integer, Void> {


    private String text, prevText;
    private TextView text_View;
    /**
     * sleepInterval is static and read on every loop step, so Skip takes effect on an animation
     * already running.
     */
    public static int defaultSleepInterval = 1, sleepInterval;
    public static boolean previousWasSkipped, emptyLineCreated;
    public boolean autoContinue;
    private static boolean previousWasAutoContinue;

    public Texter(String text, TextView text_View, String type) {
        prevText = "";
        this.text = text;
        this.text_View = text_View;
        // Any non-null type, whatever its value, makes the line continue on its own.
        this.autoContinue = type != null;
    }

    public Texter(String text, TextView text_View, String type, String prevText) {
        this.prevText = "";
        this.text = text;
        this.text_View = text_View;
        this.autoContinue = type != null;
        // Only auto-continue lines keep earlier text, so consecutive ones pile up on screen
        // separated by newlines.
        if (autoContinue && !prevText.equals(""))
            this.prevText = prevText + "\n";

        // A pending empty-line marker overrides the above: the screen starts fresh and the skip
        // state is dropped, and the marker is consumed.
        if (emptyLineCreated) {
            this.prevText = "";
            emptyLineCreated = false;
            previousWasSkipped = false;
        }
    }

    public static void Reset() {
        emptyLineCreated = false;
        previousWasSkipped = false;
        previousWasAutoContinue = false;
    }

    protected void onProgressUpdate(Integer... pos) {
        text_View.setText(prevText + text.substring(0, pos[0]));
    }

    protected void onCancelled() {
        text_View.setText(prevText + text);
    }

    protected void onPostExecute(Void result) {
        if (!SystemMode.QUIT_REQUEST) {
            previousWasAutoContinue = autoContinue;
            // A skipped animation runs at interval 0, so previousWasSkipped survives only when
            // this line was skipped too.
            if (sleepInterval > 0)
                previousWasSkipped = false;

            if (autoContinue)
                ScriptInterpreter.AdvanceInScript();
        }
    }

    public static void Skip() {
        sleepInterval = 0;
        previousWasSkipped = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        sleepInterval = defaultSleepInterval;
        if (autoContinue) {
            // After a skip, a chain of auto-continue lines shows each line instantly, as long as
            // the line before also auto-continued.
            if (previousWasSkipped && previousWasAutoContinue) {
                sleepInterval = 0;
            }
        }
        SystemMode.ANIMATING_TEXT = true;
        int length = text.length();
        // an interrupted sleep retries the same position
        for (int i = 1; i <= length; ) {
            try {
                Thread.sleep(sleepInterval);
                publishProgress(i);
                i++;
            } catch (InterruptedException e) {
                // The message is printed and the same position is slept for again, so an interrupt
                // never ends the loop.
                System.out.println("Thread interupted");
            }
        }
        SystemMode.ANIMATING_TEXT = false;
        return null;
    }
}

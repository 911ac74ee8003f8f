/*
 * Fades a background image view in from transparent to opaque, then lets the script move on. The
 * constructor clears the foregrounds first, doInBackground raises the alpha in steps on a worker
 * thread, and each value reaches onProgressUpdate on the UI thread. When the loop ends, the
 * ScriptInterpreter.bgIsFading flag is cleared, and onPostExecute advances the script unless a
 * quit was requested.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.os.AsyncTask;
import android.widget.ImageView;

import caltara.johannes.visualnovelinterpreter.HelperMethods;
import caltara.johannes.visualnovelinterpreter.SystemMode;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

public class BackgroundFader extends AsyncTask<Void, Float, Void> {

    private ImageView mainView;
    Game game;
    private int fadeTime;

    public BackgroundFader(ImageView backgroundView, int fadeTime, Game game) {
        game.ClearForegrounds();
        this.mainView = backgroundView;
        this.fadeTime = HelperMethods.GetSleepTime(fadeTime + 30);
        this.game = game;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        float alphaVal = 0f;
        while (alphaVal < 1f) {
            // Steps of 0.05 from 0 reach 1 after about twenty passes, each followed by one sleep.
            alphaVal += 0.05f;
            publishProgress(alphaVal);
            try {
                Thread.sleep(fadeTime);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps fading.
                System.out.println("Image fader was interupted : " + e.getMessage());
            }
        }
        ScriptInterpreter.bgIsFading = false;
        return null;
    }

    protected void onProgressUpdate(Float... alphaVal) {
        mainView.setAlpha(alphaVal[0]);
    }

    protected void onPostExecute(Void unused) {
        if (!SystemMode.QUIT_REQUEST) {
            if (!SystemMode.WAITING_FOR_CHOICE) {
                ScriptInterpreter.AdvanceInScript();
            }
            // This is checked again after advancing, so a choice reached by that advance also sets
            // the queued foregrounds.
            if (SystemMode.WAITING_FOR_CHOICE) {
                ScriptInterpreter.SetQueuedForegrounds();
            }
        }
    }

}

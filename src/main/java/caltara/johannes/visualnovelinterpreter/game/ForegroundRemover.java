/*
 * Fades a foreground image view out on its own thread, which the constructor starts at once. After
 * a 300 ms delay it lowers the alpha step by step. Each value is posted to the UI thread, with a
 * 20 ms sleep between steps.
 */
package caltara.johannes.visualnovelinterpreter.game;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class ForegroundRemover extends Thread {

    private ImageView mainView;
    Game game;
    private final int fadeTime = 20;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ForegroundRemover(ImageView image, Game game) {
        this.mainView = image;
        this.game = game;
        // The thread is started here, so calling start again on this object would throw
        // IllegalThreadStateException.
        this.start();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300);
            float alphaVal = 1f;
            float alphaDecrement = 0.05f;
            while (alphaVal > 0f) {
                // The first ten steps of 0.05 bring alpha to about 0.5, then steps of 0.1 make the
                // second half fade about twice as fast.
                if (alphaVal < .5f) alphaDecrement = 0.1f;
                alphaVal -= alphaDecrement;
                // The view is changed on the UI thread, which owns it.
                final float alpha = alphaVal;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainView.setAlpha(alpha);
                    }
                });
                Thread.sleep(fadeTime);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the fade early and leaves the last posted alpha in place.
            System.out.println("Image fader was interupted : " + e.getMessage());
        }
    }

}

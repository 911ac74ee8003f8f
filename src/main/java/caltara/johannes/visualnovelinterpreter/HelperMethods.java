package caltara.johannes.visualnovelinterpreter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelperMethods
{
    /**
     * Returns the on-screen width of the view's drawable in pixels, or 0 for a null view. A
     * drawable must be set, because getDrawable() is used without a check.
     */
    public static int CalculateTrueBackgroundWidth(ImageView myImageView)
    {
        /**
         * Method for finding the actual size of a scrolled background image
         * This is called to find a ratio by which all layouts must be scaled
         */
        RectF drawableRect = null;

        int trueImageWidth = 0;

        if (myImageView != null)
        {
            drawableRect = new RectF();

            drawableRect.right = myImageView.getDrawable().getIntrinsicWidth();
            drawableRect.bottom = myImageView.getDrawable().getIntrinsicHeight();

            Matrix m = myImageView.getImageMatrix();
            // Applies the view's current scaling to the intrinsic bounds. An 800 px wide image
            // drawn at scale 1.5 maps to 1200.
            m.mapRect(drawableRect);
            trueImageWidth = (int) drawableRect.width();

        }
        else return 0;

        return trueImageWidth;

    }

    public static float ScaleLayouts(ImageView backgroundImageView, ScrollView choiceButtons, TextView textView, int trueBackgroundWidth, Context gameContext)
    {
        /**
         * We use the difference between the intrinsic width and actual image width of the background image to determine
         * how big the text box and choice buttons must be
         */

        float layoutRatio = 0;

        // Continuing the example, 1200 / 800 gives a ratio of 1.5. A zero intrinsic width yields
        // Infinity or NaN here instead of throwing.
        layoutRatio = (float)trueBackgroundWidth / (float)backgroundImageView.getDrawable().getIntrinsicWidth();

        textView.getLayoutParams().width = (trueBackgroundWidth);

        System.out.println("FIXING LAYOUT");

        return layoutRatio;

    }

    /**
     *
     * @param text The string that must be cut
     * @return a queue of Strings that each fits inside the window of the TextView window
     */
    public static Queue<String> CutStrings(String text, TextView textView)
    {

        Queue<String> messageQueue = new LinkedList<String>();

        int visibleLineLength = 0;
        int caretStartPos = 0;
        int caretEndPos = 0;

        // A null layout means the view has not been laid out yet, so the text is returned whole as
        // one piece.
        Layout layout = textView.getLayout();

        if (layout == null)
        {
            messageQueue.add(text);
        }

        else
        {
            int currentTextColor = textView.getCurrentTextColor();

            ColorDrawable textboxBackground = (ColorDrawable) textView.getBackground();

            /*
            Doing this to prevent the system from drawing the text
            for a split-second, before putting the caret back.
            I apologize to the devs that may have to read this
            */
            textView.setTextColor(textboxBackground.getColor());

            textView.setText(text);
            // The layout fetched above may belong to the previous text, so it is fetched again.
            layout = textView.getLayout();

                // Relies on the view ellipsizing its first line. The ellipsis start is then the
                // number of characters that fit.
                if (layout.getEllipsisCount(0) > 0)
                {
                    visibleLineLength = layout.getEllipsisStart(0);

                    // With 10 visible characters, "hello world again here" yields "hello", "
                    // world", " again" and " here".
                    while (text.length() > caretEndPos + visibleLineLength)
                    {
                        // Jumps a full visible line ahead, then steps back to the last space so no
                        // word is split. Every piece after the first therefore begins with that
                        // space. A word longer than a whole line is split where the line ends.
                        caretEndPos += visibleLineLength;
                        int lineEndPos = caretEndPos;

                        while (caretEndPos > caretStartPos && text.charAt(caretEndPos) != ' ')
                        {
                            caretEndPos--;
                        }

                        if (caretEndPos == caretStartPos)
                        {
                            caretEndPos = lineEndPos;
                        }

                        String subText = text.substring(caretStartPos, caretEndPos);
                        messageQueue.add(subText);

                        caretStartPos = caretEndPos;

                    }
                    messageQueue.add(text.substring(caretEndPos));

                }

                else
                {
                    messageQueue.add(text);
                }

                // The text is cleared before the colour is restored, so the measured text never
                // shows in the visible colour.
                textView.setText("");
                textView.setTextColor(currentTextColor);

        }

        return messageQueue;
    }

    public static String[] DetectAndReplaceVariables(String[] input)
    {
        String regex = "\\$(\\S+)";
        ArrayList<String> output = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regex);

        for (int i = 0; i < input.length; i++)
        {
            // Null entries are kept so the output stays index-aligned with the input.
            String entry = input[i];

            if (entry != null)
            {
                entry = FilterText(entry);
                Matcher matcher = pattern.matcher(entry);

                if (matcher.find())
                {
                    // \S+ stops only at whitespace, so punctuation right after a name becomes part
                    // of the name.
                    output.add(entry.replace("$" + matcher.group(1), VariableStore.GetValue(matcher.group(1))));

                } else
                {
                    output.add(entry);
                }
            }

            else
            {
                output.add(entry);
            }
        }

        return output.toArray(new String[output.size()]);
    }

    public static String FilterText(String text)
    {
        String original = text;

        ArrayList<String> matches = new ArrayList<String>();

        int nextIndex = 0;
        int endIndex = 0;
        int endOfLineIndex = 0;

        // Each token runs from '$' to the nearer of the next space or '}'. For example, "You have
        // ${coins} coins" with coins = 5 becomes "You have 5 coins".
        while (text.contains("$"))
        {
            nextIndex = text.indexOf("$");

            endOfLineIndex = text.indexOf(" ", nextIndex);

            endIndex = text.indexOf("}", nextIndex);

            if (endOfLineIndex == -1 && endIndex != -1)
            {
                matches.add(text.substring(nextIndex, endIndex));
            }

            else if (endIndex == -1 && endOfLineIndex != -1)
            {
                matches.add(text.substring(nextIndex, endOfLineIndex));
            }

            else if (endIndex == endOfLineIndex)
            {
                //Neither a space nor a bracket follows, so the token runs to the end of the text
                matches.add(text.substring(nextIndex));
                break;
            }

            else
            {
                //Always returns the lowest of the two
                int chosenEndIndex = endIndex < endOfLineIndex ? endIndex : endOfLineIndex;

                matches.add(text.substring(nextIndex,chosenEndIndex));
            }

            // Cuts just past this '$' so the next pass finds the following one. Tokens are kept as
            // text, so the shifting indices do not matter.
            text = text.substring(nextIndex + 1);
        }

        // Longer tokens are replaced first, so "$a" cannot replace the start of "$ab".
        Collections.sort(matches, new Comparator<String>()
        {
            @Override
            public int compare(String a, String b)
            {
                return b.length() - a.length();
            }
        });

        for (String s : matches)
        {
            // GetValue falls back to "0", so an unknown name is replaced by 0. The '{' of "${name}"
            // is not part of the name; its '}' goes with the other braces below.
            String value = VariableStore.GetValue(s.replace("$", "").replace("{", ""));

            if (value != null)
            {
                // Dollar signs are stripped from values so a later token in the list cannot match
                // inside an inserted value.
                original = original.replace(s, value.replace("$", ""));
            }

        }

        // Removes every brace, including braces that were not around a variable.
        return original.replaceAll("\\{|\\}", "");
    }

    public static void ListApplicationFiles()
    {
        SystemMode.GAMECONEXT.fileList();
    }

    public static boolean ApplicationFileExists(String fileName)
    {
        String[] applicationsFiles = SystemMode.GAMECONEXT.fileList();
        boolean found = false;

        for (String fname : applicationsFiles )
        {
            if (fname.equals(fileName))
            {
                found = true;
                break;
            }
        }
        return found;

    }

    public static boolean FolderContains(File folder, String filename)
    {
        boolean found = false;

        // listFiles() returns null when the path is not a readable directory, and the result is
        // then false.
        if (folder.listFiles() != null) {
            for (File f : folder.listFiles())
            {
                if (f.getName().equals(filename)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Multiplies by display density, so 10 at density 2.0 gives 20. Adding 0.5 before the cast
     * rounds non-negative results to the nearest integer.
     */
    public static int ConvertDpToPx(int value, Context context)
    {
        final float scale = context.getResources().getDisplayMetrics().density;

        return (int)(value * scale + 0.5f);

    }

    public static int GetSleepTime(int defaultSleepTime)
    {
        //Decreases the default time for sleep if the user has manually set a faster animation speed
        int animationSpeed = PreferenceManager.getDefaultSharedPreferences(SystemMode.GAMECONEXT).getInt("animation_offset", 80);

        // With the default offset of 80 the factor is 0.2, so 100 becomes 20. An offset of 100
        // gives 0, and larger offsets give negative times.
        float speedModifier = (100 - animationSpeed) * 0.01f;

        defaultSleepTime = Math.round(defaultSleepTime * speedModifier);

        return defaultSleepTime;

    }
}

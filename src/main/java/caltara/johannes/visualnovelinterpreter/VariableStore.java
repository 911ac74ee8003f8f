package caltara.johannes.visualnovelinterpreter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import caltara.johannes.visualnovelinterpreter.game.MusicManager;
import caltara.johannes.visualnovelinterpreter.game.interpreter.RegexMethods;
import caltara.johannes.visualnovelinterpreter.game.interpreter.ScriptInterpreter;

/**
 * Stores variables. These are set in the visual novel scripts with lines like:
 * var=name
 */
public class VariableStore
{

    /**
     * Locals go into slot saves. Globals are rewritten to CURRENTGAME.global.vne after every
     * change.
     */
    private static HashMap<String,String> localVariables = new HashMap<String, String>();
    private static HashMap<String,String> globalVariables = new HashMap<String, String>();

    public static void Reset()
    {
        System.out.println("clearing variablestores");
        localVariables.clear();
        globalVariables.clear();

    }

    public static void ResetLocalVariables()
    {
        localVariables.clear();
    }

    /**
     * Any type other than "local" or "global" is ignored.
     */
    public static void AddVariable(String[] tokens, String type)
    {
        if (type.equals("local"))
        {
            AddVariable(tokens,localVariables);

        }
        else if (type.equals("global"))
        {
            AddVariable(tokens, globalVariables);
            SaveGlobalVariables();
        }
    }

    //Applies an assignment, increment or decrement to the given store
    private static void AddVariable(String[] tokens, HashMap<String, String> varStore)
    {
        // Expects tokens as name, operator and operand. Fewer than three tokens throws
        // ArrayIndexOutOfBoundsException.
        if (tokens[1].equals("="))
        {
            //Quoted values are stored as strings
            if (tokens[2].contains("\""))
            {
                varStore.put(tokens[0], tokens[2].replace("\"", ""));
            }
            //Here we add a value for an int
            else if (isNumeric(tokens[2]))
            {
                varStore.put(tokens[0], tokens[2]);
            }
            else
            {
                // Any other operand is read as a variable name, and an unknown name stores "0".
                varStore.put(tokens[0], GetValue(tokens[2]));
            }

        }
        else
        {

            try
            {
                String key, operator, value;

                key = tokens[0];
                operator = tokens[1];
                value = tokens[2];

                //We use 0 as default if this is a new value
                int currentValue = 0;

                // The current value is read from this store, so a global shadowed by a local of
                // the same name starts from its own value.
                if (varStore.containsKey(tokens[0]))
                {
                    currentValue = Integer.parseInt(varStore.get(key));

                    if (operator.equals("+"))
                    {
                        // The operand is a variable if either store holds it, otherwise a literal.
                        // With x = 5 and y = 3, "x + y" gives 8 and "x - 2" gives 3.
                        if (localVariables.containsKey(value) || globalVariables.containsKey(value))
                        {
                            currentValue += Integer.parseInt(GetValue(value));
                        }

                        else
                        {
                            currentValue += Integer.parseInt(value);
                        }
                    }

                    else if (operator.equals("-"))
                    {
                        if (localVariables.containsKey(value) || globalVariables.containsKey(value))
                        {
                            currentValue -= Integer.parseInt(GetValue(value));
                        }

                        else
                        {
                            currentValue -= Integer.parseInt(value);
                        }
                    }
                }

                else
                {
                    //We tried to do increment or decrement with a new value that doesn't exist, so we simply set it to the specified value
                    currentValue = Integer.parseInt(value);
                }

                // Any operator other than + or - on an existing key stores its value back
                // unchanged.
                varStore.put(key, Integer.toString(currentValue));

            } catch (NumberFormatException e)
            {
                e.printStackTrace();
                System.out.println("Illegal Operation. " + varStore.get(tokens[0]) + " " + tokens[1] + " " + tokens[2] + " is not a valid expression.");
            }

        }

    }

    /**
     * Locals shadow globals of the same name. A missing key or a stored null both yield "0", so
     * the result is never null.
     */
    public static String GetValue(String key)
    {
        System.out.println("LOOKING UP VALUE " + key);

        //If the key doesn't exist, we always return 0 which is the default value for a non-existent variable
        String value = "0";

        if (localVariables.containsKey(key))
        {
            value = localVariables.get(key);
        }
        //If there's no local variable, then we see if there's a global variable
        else if (globalVariables.containsKey(key))
        {
            value = globalVariables.get(key);
        }

        System.out.println("LOOKING UP VALUE |" + key + "| FOUND |" + value + "|" );

        if (value == null)
        {
            value = "0";
        }

        return value;
    }

    //Saves local variables to the save file of the given slot
    public static void SaveGame(int slot)
    {

        //Make sure to use one new line symbol between each line of code
        String fileName = SystemMode.CURRENTGAME + ".save" + slot + ".vne";

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String formattedDate = simpleDateformat.format(new Date()) + "\n";


        // LoadGame reads this layout by index: 0 date, 1 script, 2 line position, 3 bgload, 4
        // text, 5 music, then setimg lines, then setvar lines.
        String lastScriptFile = ScriptInterpreter.GetCurrentScript() + "\n";

        // Stored one below the current position. LoadGame sets it back and then calls
        // AdvanceInScript.
        String linePosition = ScriptInterpreter.GetLinePosition() - 1 + "\n";

        String[] prevBGCall = ScriptInterpreter.GetLastBGCall();

        //The text being displayed at the time...
        String prevText = "text ~";

        //The song being played at the time
        String prevMusic = "music " + MusicManager.previousMusicFile;

        //Variables that exist at the time
        String variables = GetStoreContent("local");


        String BGCallCode = "bgload " + prevBGCall[0] + " " + prevBGCall[1];


        //Creates a new file, or overwrites it. The file is closed on success and on failure.
        try (FileOutputStream fos = SystemMode.GAMECONEXT.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            //Writing metadata
            //We use new lines as seperators between the different data entries
            fos.write(formattedDate.getBytes());
            fos.write(lastScriptFile.getBytes());
            fos.write(linePosition.getBytes());
            fos.write(BGCallCode.getBytes());

            // BGCallCode has no trailing newline, so the separator is written here to keep the
            // fixed line indexes.
            fos.write('\n');

            fos.write(prevText.getBytes());

            fos.write('\n');

            fos.write(prevMusic.getBytes());

            fos.write('\n');


            //Then the FG calls that are saved need to be written to the file
            ArrayList<String[]> fgCalls = ScriptInterpreter.GetLastFGCalls();

            for (String[] call : fgCalls)
            {
                fos.write("setimg ".getBytes());
                fos.write(call[0].getBytes());
                fos.write(" ".getBytes());
                fos.write(call[1].getBytes());
                fos.write(" ".getBytes());
                fos.write(call[2].getBytes());
                fos.write("\n".getBytes());
            }

            fos.write(variables.getBytes());

            System.out.println("Saved file: " + fileName);


        } catch (FileNotFoundException e)
        {
            System.out.println("Save local variables: " +  e.getMessage());
        } catch (IOException e)
        {
            // Failures are only printed, and the caller is not told that the save did not happen.
            System.out.println("Save local variables: " + e.getMessage());
        }

    }

    /**
     * @param RelativeName The file name without path information
     * @return A list of all lines found in the save file or null, if the file could not be read
     */
    public static ArrayList<String> GetSaveFileContents(String RelativeName)
    {

        //The index of each line in the save file
        ArrayList<String> scriptLines = new ArrayList<String>();

        String line;

        String fileName = SystemMode.GAMECONEXT.getFilesDir() + "/" + RelativeName;

        BufferedReader br;

        try
        {
            br = new BufferedReader(new FileReader(fileName));

            while ((line = br.readLine()) != null)
            {
                scriptLines.add(line);
            }
            br.close();

        } catch (IOException e)
        {
            System.out.println("Failed to open local save file " + fileName);
            // A null result, not an empty list, signals an unreadable file.
            scriptLines = null;

        }

        return  scriptLines;

    }

    public static boolean LoadGame(int slot)
    {
        boolean success = false;
        String relativeName = SystemMode.CURRENTGAME + ".save" + slot + ".vne";

        //For reading all lines from the saved file
        ArrayList<String> scriptLines = GetSaveFileContents(relativeName);

        if (scriptLines != null)
        {
            /*
            Use the formatting found in SaveGame() to see what line holds what information
            */
            SystemMode.GAME.ClearForegrounds();

            //If we load the savefile from the middle of a Thread.sleep call, or if we load a savefile from within a choice, we may have to remove these
            //choices from the screen
            SystemMode.GAME.RemoveChoices(false);

            MusicManager.Reset();

            ResetLocalVariables();

            //Load bgImage
            RegexMethods.StatementHandler(scriptLines.get(3));

            int savedVarCount = scriptLines.size();

            //We skip 4 index levels because of the other pieces of info we receive lines 0-3
            for (int i = 4; i < savedVarCount; i++)
            {
                System.out.println(scriptLines.get(i));
                RegexMethods.StatementHandler(scriptLines.get(i));

            }

            //Load script
            try
            {
                // An unreadable script ends the load as failed, before the line position is applied.
                ScriptInterpreter.ReadScript(scriptLines.get(1));
            } catch (IOException e)
            {
                System.out.println("Failed to load script from save file " + relativeName);
                return false;
            }

            // A non-numeric position line throws NumberFormatException, which is not caught here.
            ScriptInterpreter.SetLinePosition(Integer.parseInt(scriptLines.get(2)));
            ScriptInterpreter.AdvanceInScript();

            System.out.println("Loaded file " + relativeName);

            success = true;
        }

        return success;

    }

    public static void SaveGlobalVariables()
    {
        String globalVariables = GetStoreContent("global");
        String fileName = SystemMode.CURRENTGAME + ".global.vne";
        try
        {
            //Creates a new file, or overwrites it
            FileOutputStream fos = SystemMode.GAMECONEXT.openFileOutput(fileName, Context.MODE_PRIVATE);

            //Writing metadata
            fos.write(SystemMode.GAME.GetTimePlayedInSeconds().getBytes());
            // LoadGlobalVariables treats the first line as play time, so the play-time text must
            // end with a line break. GAME must be set for this call.
            fos.write(globalVariables.getBytes());
            fos.close();

        } catch (FileNotFoundException e)
        {
            System.out.println("Save global variables: " +  e.getMessage());
        } catch (IOException e)
        {
            System.out.println("Save global variables: " + e.getMessage());
        }
    }

    public static void LoadGlobalVariables(String basePath)
    {
        //If we are running the program for the first ever time, we're going to fail to locate the global save
        String line;

        BufferedReader br;

        try
        {
            br = new BufferedReader(new FileReader(SystemMode.GAMECONEXT.getFilesDir() + "/" + SystemMode.CURRENTGAME + ".global.vne"));

            int lineCount = 0;

            while ((line = br.readLine()) != null)
            {
                //We always associate the first line of the global save with play time, rather than with a variable
                if (lineCount == 0)
                {
                    // The first line is also passed to StatementHandler below. A non-numeric first
                    // line ends the load like an unreadable file.
                    SystemMode.GAME.totalPlayTime = Integer.parseInt(line);
                }

                RegexMethods.StatementHandler(line);
                System.out.println(line);

                lineCount++;
            }
            br.close();

        } catch (IOException | NumberFormatException e)
        {
            // basePath is used only in this message. On a first run the file is missing and
            // nothing is loaded.
            System.out.println("Failed to open global save file at " + basePath);

        }

    }


    private static String GetStoreContent(String storeType)
    {
        String variables = "";

        HashMap<String, String> usedStore = null;

        String saveType = "";

        if (storeType.equals("local"))
        {
            usedStore = localVariables;
            saveType = "setvar";

        }

        else if (storeType.equals("global"))
        {
            usedStore = globalVariables;
            saveType = "gsetvar";
        }

        else
        {
            // Any other store type returns null.
            return null;
        }

        // HashMap order is unspecified, so line order may differ between saves.
        for (String key : usedStore.keySet())
        {
            //Adding a line of code to set this variable. Every value is quoted, so x = 5 becomes setvar x="5",
            //and a value that is itself the name of a stored variable is reloaded as that text.
            variables += saveType + " " + key + "=\"" + usedStore.get(key) + "\"\n";

        }

        return variables;
    }

    //For debugging, we print out all our variables
    public static void DebugVariableStore()
    {
        for (String key : localVariables.keySet())
        {
            System.out.println("KEY:" + key + "\nVALUE:" + localVariables.get(key));
        }

        for (String key : globalVariables.keySet())
        {
            System.out.println("GLOBAL:" + key + "\nVALUE:" + globalVariables.get(key));
        }
    }

    public static boolean isNumeric(String string) {

        boolean numeric = true;

        try

        {
            // Surrounding whitespace is ignored, and forms like "1e3" or "NaN" count as numeric. A
            // null string throws NullPointerException, which is not caught.
            Double.parseDouble(string);
        } catch (NumberFormatException e)
        {
            numeric = false;
        }

        return numeric;

    }

}

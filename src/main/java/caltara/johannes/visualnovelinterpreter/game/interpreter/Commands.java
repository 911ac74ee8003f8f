package caltara.johannes.visualnovelinterpreter.game.interpreter;

/**
 * Enumeration of all possible entries.
 */
public enum Commands {
    /**
     * Each constant selects a branch in RegexMethods.FilterAndRedirectExpression.
     */
    BGLOAD, SETIMG, SOUND, MUSIC, TEXT, CHOICE, SETVAR, GSETVAR, IF, JUMP, DELAY, RANDOM, LABEL, GOTO, CLEARTEXT, VIDEO
}

/*
 * Static helpers shared by many call sites. The concat and appendToString forms return finished
 * text, the builderOf forms return a builder for further appends, and the two logging forms turn
 * their input into one message for Logger.
 */
package androidx.activity.result;

import app.opex.common.Logger;

/**
 * The app's own string and logging outlines (not androidx): each joins its arguments in the order
 * given, or logs through Logger.
 */
public final class TextOutlines {
    private TextOutlines() {
    }

    /** Linear step from start to end: (end - start) * fraction + base. */
    public static float interpolate(float end, float start, float fraction, float base) {
        // With base equal to start this is a plain linear blend: interpolate(10, 4, 0.5, 4) gives
        // (10 - 4) * 0.5 + 4 = 7.
        return ((end - start) * fraction) + base;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concat(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    /**
     * The caller's builder is changed in place and keeps the appended text after the call.
     */
    public static String appendToString(StringBuilder sb, long value, String str) {
        sb.append(value);
        sb.append(str);
        return sb.toString();
    }

    public static String appendToString(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * The int comes first in the parameters but lands between the strings: builderOf(5, "id=",
     * ";") holds "id=5;".
     */
    public static StringBuilder builderOf(int value, String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(value);
        sb.append(str2);
        return sb;
    }

    public static StringBuilder builderOf(String str, long value, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(value);
        sb.append(str2);
        return sb;
    }

    public static StringBuilder builderOf(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        return sb;
    }

    public static StringBuilder builderOf(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb;
    }

    /** Logs an exception at error level. */
    public static void logException(Exception e, String level, String tag) {
        // String.valueOf gives the exception's toString, its class name and message, or "null" for
        // a null exception.
        Logger.logError(level, tag, String.valueOf(e));
    }

    /** Appends the value to the builder and logs the line at debug level. */
    public static void appendAndLogDebug(StringBuilder sb, long value, String level, String tag) {
        // The builder keeps the value afterwards, so reusing it repeats the earlier text.
        sb.append(value);
        Logger.logDebug(level, tag, sb.toString());
    }

    /** The opex_pref key prefix for an opex task type. */
    public static String opexTaskPrefix(int type) {
        // opexTaskPrefix(3) gives "opex_task_3".
        return "opex_task_" + type;
    }
}

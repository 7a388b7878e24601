/*
 * Logs helpers that add the stack trace to the message, and only print entries at WARN level or
 * higher.
 */
package se.bratato.ui;

import android.util.Log;

public class Logs {

    public static void logError(Class clazz, String message, Throwable error) {
        logWithStackTrace(Log.ERROR, clazz.getSimpleName(), message, error);
    }

    public static void logWithStackTrace(int level, String tag, String message, Throwable e) {
        log(level, tag, message + "\n" + Log.getStackTraceString(e));
    }

    public static void log(int level, String tag, String message) {
        // Messages below WARN, such as DEBUG or INFO, are dropped without printing.
        if (level >= Log.WARN) {
            Log.println(level, tag, message);
        }
    }
}

/*
 * The SDK's log. Lines go to android.util.Log and to a buffer of the latest lines, which
 * LayerClient.sendLogs hands on. Lines below ERROR are written only while logging is enabled.
 */
package com.calroto.sdk.internal.logging;

import android.util.Log;

import java.util.LinkedList;

public final class Logger {
    /**
     * keep appends first and then drops the oldest line, so the 501st line pushes out the first.
     */
    private static final int MAX_LINES = 500;
    /**
     * LinkedList is not thread-safe. keep and getLines both synchronize on the Logger class, so
     * writers on the worker and main threads take turns.
     */
    private static final LinkedList<String> lines = new LinkedList<String>();
    private static volatile boolean enabled;

    private Logger() {
    }

    public static Tag tag(Class<?> type) {
        // Named by the simple class name, so LayerClient logs under "LayerClient".
        return new Tag(type.getSimpleName());
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static boolean isLoggable(int level) {
        // Disabled, WARN (5) is below ERROR (6) and gives false, while ERROR and ASSERT give true.
        return enabled || level >= Log.ERROR;
    }

    public static void verbose(Tag tag, String message) {
        Log.v(tag.name, message);
        keep("V/" + tag.name + ": " + message);
    }

    public static void error(Tag tag, String message) {
        error(tag, message, null);
    }

    public static void error(Tag tag, String message, Throwable throwable) {
        Log.e(tag.name, message, throwable);
        // Buffered as "E/Tag: message: throwable", using the throwable's toString. Without a
        // throwable, nothing follows the message.
        keep("E/" + tag.name + ": " + message + (throwable == null ? "" : ": " + throwable));
    }

    public static synchronized String getLines() {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    private static synchronized void keep(String line) {
        lines.add(line);
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    public static final class Tag {
        private final String name;

        private Tag(String name) {
            this.name = name;
        }
    }
}

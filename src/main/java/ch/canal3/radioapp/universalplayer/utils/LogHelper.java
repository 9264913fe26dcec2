/*
 * Joins any number of parts into one log line under a tag that is the class's simple name. The
 * parts go through StringBuilder.append with no separator, so a null part prints as "null", and
 * ("Could not play ", uri) logs the text directly followed by uri.toString().
 */
package ch.canal3.radioapp.universalplayer.utils;

import android.util.Log;

/**
 * Logs a message joined from its parts.
 */
public class LogHelper {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    public static void e(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }

    private static String join(Object[] messages) {
        StringBuilder sb = new StringBuilder();
        for (Object message : messages) {
            sb.append(message);
        }
        return sb.toString();
    }
}

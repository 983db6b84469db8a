/*
 * Thin wrappers over android.util.Log that log at info, warning and error levels under fixed tags.
 */
package com.peldedex.android.videos.util;

public class Log {
    public static void add(String content) {
        android.util.Log.i("INFO", content);
    }

    public static void debug(String content) {
        android.util.Log.w("DEBUG", content);
    }

    /**
     * The exception is passed on only when present, so its stack trace appears in the log.
     */
    public static void error(String content,
                             Exception except) {
        if (except != null) {
            android.util.Log.e("ERROR", content, except);
        } else {
            android.util.Log.e("ERROR", content);
        }
    }
}

/*
 * Reads and writes string settings in one private SharedPreferences file named "SettingsActivity",
 * keyed by the text of a string resource. Both accessors open the same file, so setString and
 * getString with the same resource id refer to the same stored value.
 */
package com.peldedex.android.videos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    private static final String TAG = PreferencesUtils.class
            .getSimpleName();

    private PreferencesUtils() {

    }

    /**
     * Resolves the resource id to its text, which becomes the preference key; an id with no string
     * resource makes Context.getString throw.
     */
    public static String getKey(Context context, int keyId) {
        return context.getString(keyId);
    }

    public static String getString(Context context, int keyId, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(
                "SettingsActivity", Context.MODE_PRIVATE);
        return settings.getString(getKey(context, keyId), defValue);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setString(Context context, int keyId, String value) {
        SharedPreferences settings = context.getSharedPreferences(
                "SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = settings.edit();
        prefsPrivateEditor.putString(getKey(context, keyId), value);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        prefsPrivateEditor.commit();
    }

}

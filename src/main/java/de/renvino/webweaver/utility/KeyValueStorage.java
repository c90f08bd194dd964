/*
 * Static helpers that read and write string, int and boolean settings in one private
 * SharedPreferences file named by KEY_SHARED_PREFS, using the key constants declared here or any
 * caller-supplied key. Each call looks up the preferences from the given Context, so no state is
 * held between calls.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
public class KeyValueStorage {
    /**
     * Keys callers can pass to the helpers below; the file itself only uses KEY_SHARED_PREFS, as
     * the preferences file name.
     */
    public static final String KEY_USER_LOGIN = "KEY_USER_LOGIN";
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    public static final String KEY_MODERATOR_LOGIN = "KEY_MODERATOR_LOGIN";
    public static final String KEY_MODERATOR_NAME = "KEY_MODERATOR_NAME";

    public static final String KEY_SHARED_PREFS = "KEY_SHARED_PREFS";
    public static final String KEY_MIGRATE_VERSION = "KEY_MIGRATE_VERSION";
    public static final String KEY_TEXT_TO_SPEECH = "KEY_TEXT_TO_SPEECH";

    /* Methods for storing string setting manually */
    public static void storeStringSetting(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory value is visible to a
        // following get call at once.
        preferences.edit().putString(key, value).apply();
    }

    public static String getStringSetting(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        // A key that was never stored reads as "", so callers can't tell a missing value from an
        // empty one.
        return preferences.getString(key, "");
    }

    /* Methods for storing int setting manually */
    public static int getIntSetting(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static void storeIntSetting(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putInt(key, value).apply();
    }

    /* Methods for storing boolean setting manually */
    public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void storeBooleanSetting(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, value).apply();
    }
}
